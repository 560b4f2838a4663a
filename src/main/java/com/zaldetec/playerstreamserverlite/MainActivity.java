/*
 * Flutter host activity that inherits everything from FlutterFragmentActivity and adds no code.
 */
package com.zaldetec.playerstreamserverlite;

import io.flutter.embedding.android.FlutterFragmentActivity;

public final class MainActivity extends FlutterFragmentActivity {
}
