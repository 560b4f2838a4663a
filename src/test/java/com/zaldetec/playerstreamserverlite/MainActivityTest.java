/*
 * Checks that the app's package has a launch intent and that starting MainActivity with it
 * registers FondoPlugin on the activity's engine once the activity is set up. It also checks that
 * taking the activity through to destroy removes the plugin again, while the engine object stays
 * reachable from the activity.
 */
package com.zaldetec.playerstreamserverlite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import dev.lanmenia.fondo.FondoPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherStartsMainActivityWithFondoPluginAttached() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull(launch);

    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    MainActivity activity = controller.get();
    assertTrue(activity.getFlutterEngine().getPlugins().has(FondoPlugin.class));

    // The lifecycle is driven in Android's order; only destroy clears the registry, so the
    // assertion below is about the detach step and not about pausing or stopping.
    controller.pause().stop().destroy();
    assertFalse(activity.getFlutterEngine().getPlugins().has(FondoPlugin.class));
  }
}
