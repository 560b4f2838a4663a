// Stand-in for the Flutter engine's FlutterFragmentActivity, which no registry here serves: an
// activity that makes an engine, registers the app's plugins with it and detaches them on destroy.
// It draws no Flutter screen.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    // As Flutter does, the app's generated registrant is found by name.
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      // A registrant that is missing or fails throws here; Flutter's own lookup logs the error and
      // goes on without plugins.
      throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
    }
  }

  public FlutterEngine getFlutterEngine() { return flutterEngine; }

  @Override protected void onDestroy() {
    flutterEngine.getPlugins().removeAll();
    super.onDestroy();
  }
}
