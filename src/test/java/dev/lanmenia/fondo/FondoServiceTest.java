/*
 * Robolectric tests that drive FondoService only through its static helpers and read the results
 * from the shadows of the notification, power, wifi and package managers. Robolectric records a
 * started service but does not run it, so correrSiguiente takes each recorded intent and passes it
 * to one ServiceController as a start command. That controller is built on the first start and
 * then shared by every later command in the same test, as Android reuses a running service. The
 * @After hook destroys it, so that locks and the running mark do not carry over into the next
 * test.
 */
package dev.lanmenia.fondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import com.zaldetec.playerstreamserverlite.MainActivity;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FondoServiceTest {
  /**
   * Its shadow records the services started and stopped and the activities started, which the
   * helpers below read.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<FondoService> servicio;

  @After public void pararServicio() {
    if (servicio != null) servicio.destroy();
  }

  /** Does Android's part: runs the next started intent through the service's start command. */
  private void correrSiguiente() {
    // Each call consumes one recorded intent, so every start, update or sent notification action
    // needs its own correrSiguiente before its effects can be asserted.
    Intent i = shadowOf(app).getNextStartedService();
    // The service is only created on the first intent; later intents reach the same instance
    // through withIntent.
    if (servicio == null) servicio = Robolectric.buildService(FondoService.class, i).create();
    // The flags are 0 and the startId is 1 on every command; the tests never check startId.
    servicio.withIntent(i).startCommand(0, 1);
  }

  private Notification aviso() {
    // Returns null when nothing is posted under this id, which the actualizar test uses to prove
    // that nothing was shown before the start.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4242);
  }

  private static String texto(Notification n, String extra) {
    // String.valueOf turns a missing extra into "null" instead of throwing, so an empty text
    // showing as "" proves that the extra was actually set.
    return String.valueOf(n.extras.getCharSequence(extra));
  }

  private int wifiLocks() {
    // The count of wifi locks held at this moment: 1 while the service runs, 0 once it is
    // destroyed.
    return shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount();
  }

  /** The manifest asks for these permissions, without which a device refuses the call. */
  static void assertDeclared(String... permisos) throws Exception {
    // Reads requestedPermissions from the app's merged manifest; containsAll passes when the
    // manifest asks for more than these.
    Application app = RuntimeEnvironment.getApplication();
    String[] pedidos = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    assertTrue(Arrays.asList(pedidos).containsAll(Arrays.asList(permisos)));
  }

  @Test public void arrancarRunsInForegroundWithNotificationAndLocks() throws Exception {
    FondoService.arrancar(app, "Servidor", "Escuchando");
    // arrancar only records a start request, and this step runs it through the service.
    correrSiguiente();
    // On API 34+ the type passed to startForeground must be the one the manifest declares.
    ServiceInfo declarado = app.getPackageManager()
        .getServiceInfo(new ComponentName(app, FondoService.class), 0);
    // The type comes from the manifest entry for FondoService, so changing one side without the
    // other fails here.
    assertEquals(declarado.getForegroundServiceType(),
        servicio.get().getForegroundServiceType());
    assertDeclared(Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC, Manifest.permission.WAKE_LOCK);

    Notification n = aviso();
    assertEquals("Servidor", texto(n, Notification.EXTRA_TITLE));
    assertEquals("Escuchando", texto(n, Notification.EXTRA_TEXT));
    // The ongoing flag keeps the notification from being swiped away while the service runs.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // getSavedIntent unwraps the PendingIntent, which shows that a tap opens MainActivity.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // This test makes no other wake lock, so the latest one is the service's.
    PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
    assertTrue(cpu.isHeld());
    assertEquals("fondo:cpu", shadowOf(cpu).getTag());
    assertEquals(1, wifiLocks());
    assertTrue(FondoService.estaEnMarcha());
  }

  /**
   * A null title falls back to "En marcha" and a null text falls back to an empty string, not to
   * the missing extra that texto would show as "null".
   */
  @Test public void arrancarWithoutTitleOrTextShowsDefaults() {
    FondoService.arrancar(app, null, null);
    correrSiguiente();

    assertEquals("En marcha", texto(aviso(), Notification.EXTRA_TITLE));
    assertEquals("", texto(aviso(), Notification.EXTRA_TEXT));
  }

  @Test public void actualizarReplacesTheNotificationOnlyWhileRunning() {
    // Before any start, actualizar reports false and posts no notification.
    assertFalse(FondoService.actualizar(app, "Servidor", "2 clientes"));
    assertNull(aviso());

    FondoService.arrancar(app, "Servidor", "Escuchando");
    correrSiguiente();
    assertTrue(FondoService.actualizar(app, "Servidor", "2 clientes"));
    assertEquals("2 clientes", texto(aviso(), Notification.EXTRA_TEXT));
    // One notification in total shows that the update replaced the first one under the same id.
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  @Test public void pararStopsTheServiceAndReleasesLocks() {
    FondoService.arrancar(app, "Servidor", "Escuchando");
    correrSiguiente();

    FondoService.parar(app);
    // parar only records a stop request, so the destroy below plays the system's part.
    assertEquals(FondoService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    servicio.destroy(); // Android's part: the stopped service is destroyed
    // Cleared so that @After does not destroy the same controller again.
    servicio = null;

    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(0, wifiLocks());
    assertFalse(FondoService.estaEnMarcha());
  }

  /**
   * The "boton" extra controls the notification's action: a label adds a button, a missing extra
   * keeps the current one, and an empty string removes it.
   */
  @Test public void offButtonLeavesTheMarkAndFollowsTheLabel() throws Exception {
    Intent inicio = new Intent(app, FondoService.class).putExtra("boton", "Apagar");
    app.startForegroundService(inicio);
    correrSiguiente();
    Notification.Action[] acciones = aviso().actions;
    assertEquals(1, acciones.length);
    assertEquals("Apagar", acciones[0].title.toString());

    acciones[0].actionIntent.send();
    // Sending the action starts the service again, so the send is consumed as the next start
    // command.
    correrSiguiente();
    // Pressing the button only leaves the fondo_apagar file; the notification and both locks stay
    // in place.
    assertTrue(new File(app.getFilesDir(), "fondo_apagar").exists());
    assertNotNull(aviso());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(1, wifiLocks());

    FondoService.arrancar(app, "Servidor", "Sin etiqueta"); // no extra: the button stays
    correrSiguiente();
    assertEquals(1, aviso().actions.length);

    app.startForegroundService(new Intent(app, FondoService.class).putExtra("boton", ""));
    correrSiguiente();
    // With no buttons left, actions is null rather than an empty array.
    assertNull(aviso().actions);
  }

  @Test public void pedirNotificacionesAsksOnlyWhenNotGranted() throws Exception {
    assertDeclared(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    FondoService.pedirNotificaciones(act);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);

    // A second activity is used because getLastRequestedPermission on the first one would still
    // return its earlier request.
    MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    FondoService.pedirNotificaciones(otra);
    assertNull(shadowOf(otra).getLastRequestedPermission());
  }

  @Test public void batteryOptimisationSheetOpensOnlyWhenNotExempt() throws Exception {
    assertDeclared(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A fresh application is not exempt from battery optimisation in Robolectric.
    assertFalse(FondoService.sinOptimizarBateria(app));
    FondoService.pedirSinOptimizarBateria(act);
    Intent hoja = shadowOf(act).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, hoja.getAction());
    // The sheet targets this app through a package: URI.
    assertEquals("package:" + app.getPackageName(), hoja.getDataString());

    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertTrue(FondoService.sinOptimizarBateria(app));
    FondoService.pedirSinOptimizarBateria(act);
    // Once the app is exempt, no settings sheet is opened.
    assertNull(shadowOf(act).getNextStartedActivity());
  }
}
