package dev.lanmenia.fondo;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;

/**
 * Servicio en primer plano: mantiene el programa vivo con la app cerrada o la pantalla apagada,
 * con una notificación fija cuyo titular y texto pone la app y se pueden cambiar en vivo.
 */
public class FondoService extends Service {
  private static final String CANAL = "fondo";
  private static final int ID = 4242;
  /**
   * Static and volatile so the static helpers can read it from any thread. It is set only after
   * startForeground succeeds.
   */
  private static volatile boolean enMarcha = false;
  private static final String EXTRA_TITULO = "titulo";
  private static final String EXTRA_TEXTO = "texto";
  // Botón de la notificación para apagar el programa desde la barra de avisos. EXTRA_BOTON trae
  // la etiqueta; al pulsarlo se crea el fichero MARCA_BOTON en el directorio de la app.
  private static final String EXTRA_BOTON = "boton";
  private static final String ACCION_BOTON = "dev.lanmenia.fondo.BOTON";
  private static final String MARCA_BOTON = "fondo_apagar";
  private static String boton = null; // etiqueta del botón: lo fija la app; sin esto, sin botón
  private PowerManager.WakeLock cpu;
  private WifiManager.WifiLock wifi;

  public static void arrancar(Context ctx, String titulo, String texto) {
    Intent i = new Intent(ctx, FondoService.class);
    i.putExtra(EXTRA_TITULO, titulo);
    i.putExtra(EXTRA_TEXTO, texto);
    // From API 26 the service must be started with startForegroundService and must then call
    // startForeground promptly, or the system stops the app.
    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
    else ctx.startService(i);
  }

  /** Cambia titular y detalle en vivo (re-postea la notificación con el mismo id). */
  public static boolean actualizar(Context ctx, String titulo, String texto) {
    // With no running service there is no foreground notification to replace, so nothing is
    // posted.
    if (!enMarcha) return false;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return false;
    // Using the same ID as startForeground replaces the foreground notification in place. The
    // button comes from the static label, so it stays.
    nm.notify(ID, construir(ctx, titulo, texto));
    return true;
  }

  public static void parar(Context ctx) {
    ctx.stopService(new Intent(ctx, FondoService.class));
  }

  public static boolean estaEnMarcha() { return enMarcha; }

  /** Pide el permiso de mostrar avisos (Android 13+). Sin él la notificación no pinta. */
  public static void pedirNotificaciones(Activity act) {
    // Below API 33 this permission is granted at install time.
    if (Build.VERSION.SDK_INT < 33) return;
    if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
      return;
    act.runOnUiThread(new Runnable() {
      public void run() {
        // Request code 4243 is not handled in this class, and a failure to ask is ignored.
        try { act.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 4243); } catch (Exception ignored) {}
      }
    });
  }

  /** ¿Está esta app fuera de la optimización de batería? */
  public static boolean sinOptimizarBateria(Context ctx) {
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
  }

  /** Abre la hoja donde se le permite a esta app saltarse la optimización de batería. */
  public static void pedirSinOptimizarBateria(Activity act) {
    // Si ya lo tiene, no hay nada que pedir.
    if (sinOptimizarBateria(act)) return;
    act.runOnUiThread(new Runnable() {
      public void run() {
        try {
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          // The system sheet needs a "package:" URI that names this app.
          i.setData(Uri.parse("package:" + act.getPackageName()));
          act.startActivity(i);
        } catch (Exception ignored) {}
      }
    });
  }

  private static Notification construir(Context ctx, String titulo, String texto) {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) { // a partir de Oreo, la notificación cuelga de un canal
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // The channel is created only once. After that its importance is kept by the system, so
      // changing IMPORTANCE_LOW here does not affect devices where the channel already exists.
      if (nm.getNotificationChannel(CANAL) == null)
        nm.createNotificationChannel(
            new NotificationChannel(CANAL, "Fondo", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(ctx, CANAL);
    } else {
      b = new Notification.Builder(ctx);
    }
    // Al tocar la notificación vuelves a la app.
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (launch != null) {
      // FLAG_IMMUTABLE is required from API 31 and is accepted on earlier versions.
      PendingIntent pi = PendingIntent.getActivity(
          ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE);
      b.setContentIntent(pi);
    }
    if (boton != null) {
      Intent apagar = new Intent(ctx, FondoService.class).setAction(ACCION_BOTON);
      // Request code 1 keeps this separate from the content intent (code 0). The intent targets
      // this service, so a tap arrives in onStartCommand with ACCION_BOTON.
      PendingIntent pa = PendingIntent.getService(ctx, 1, apagar,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      b.addAction(new Notification.Action.Builder(
          Icon.createWithResource(ctx, android.R.drawable.ic_lock_power_off),
          boton, pa).build());
    }
    b.setContentTitle(titulo)
        .setContentText(texto)
        .setSmallIcon(android.R.drawable.stat_notify_sync) // icono del sistema
        .setOngoing(true) // no se desliza para quitarla
        .setOnlyAlertOnce(true); // solo avisa la primera vez
    // Mostrar la notificación al momento, sin el retraso de Android 12+.
    if (Build.VERSION.SDK_INT >= 31)
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    return b.build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  // Se baja la bandera y se sueltan CPU y WiFi si aún se tienen.
  @Override public void onDestroy() {
    enMarcha = false;
    if (cpu != null && cpu.isHeld()) cpu.release();
    if (wifi != null && wifi.isHeld()) wifi.release();
    cpu = null;
    wifi = null;
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Botón de la notificación: deja la marca sin tocar la app.
    if (intent != null && ACCION_BOTON.equals(intent.getAction())) {
      // The app learns of the tap only through this file. Nothing here deletes it, so repeated
      // taps still leave a single file. The notification and locks are left as they are.
      try { new File(getFilesDir(), MARCA_BOTON).createNewFile(); } catch (Exception ignored) {}
      return START_NOT_STICKY;
    }
    String titulo = null, texto = null;
    if (intent != null) {
      titulo = intent.getStringExtra(EXTRA_TITULO);
      texto = intent.getStringExtra(EXTRA_TEXTO);
      // The label changes only when the extra is present. Null or empty removes the button, and an
      // intent without the extra keeps the last label. arrancar never sets this extra.
      if (intent.hasExtra(EXTRA_BOTON)) {
        String b = intent.getStringExtra(EXTRA_BOTON);
        boton = (b != null && !b.isEmpty()) ? b : null;
      }
    }
    Notification n = construir(
        this,
        titulo != null ? titulo : "En marcha",
        texto != null ? texto : "");
    // On API 34 the type passed must match the one declared for the service. If startForeground
    // throws, the flag stays down and the service stops without taking any lock.
    try {
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(ID, n);
    } catch (Exception e) {
      enMarcha = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    enMarcha = true;
    // The null checks stop repeated start commands from taking a second lock. Because locks are
    // not reference counted, one release in onDestroy frees each one.
    if (cpu == null) { // que la CPU no se duerma
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fondo:cpu");
      cpu.setReferenceCounted(false);
      cpu.acquire();
    }
    if (wifi == null) { // que la WiFi siga activa con la pantalla apagada
      WifiManager wm =
          (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        // Low-latency mode exists from API 29, where the high-performance mode is deprecated.
        int modo = (Build.VERSION.SDK_INT >= 29)
            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        wifi = wm.createWifiLock(modo, "fondo:wifi");
        wifi.setReferenceCounted(false);
        wifi.acquire();
      }
    }
    return START_NOT_STICKY; // que no reviva a solas sin la app detrás
  }
}
