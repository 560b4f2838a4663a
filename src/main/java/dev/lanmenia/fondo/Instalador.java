package dev.lanmenia.fondo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/** Instala un APK con una sesión de PackageInstaller: sus bytes, commit, y el aviso de Android
 * para confirmar la instalación. */
public class Instalador {
  public static final String ACCION = "dev.lanmenia.fondo.INSTALACION";

  /** Estado corto de lo último, para que la app pueda pintarlo. Se recuerda en fichero también,
   * que Android puede cerrarlo todo entre un aviso y el otro. */
  static volatile String estado = "";
  public static String estado() { return estado; }
  /**
   * This writes both memory and file, replacing the previous text. Write errors are ignored, so
   * the file can lag behind. instalar sets only the field.
   */
  public static void poner(Context ctx, String s) {
    estado = s;
    try {
      java.io.FileOutputStream f = new java.io.FileOutputStream(
          new java.io.File(ctx.getFilesDir(), "instalacion.txt"));
      try {
        f.write(s.getBytes("UTF-8"));
      } finally {
        f.close();
      }
    } catch (Throwable ignorado) {}
  }

  /** Versión instalada de esta app, o "" si no se sabe. */
  public static String version(Context ctx) {
    try {
      android.content.pm.PackageInfo v =
          ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      return v.versionName == null ? "" : v.versionName;
    } catch (Throwable t) {
      return "";
    }
  }

  /** Mete el APK en una sesión y manda el aviso de Android. Devuelve "" si ha salido, o el
   * motivo si no. El resto pasa fuera, al volver el aviso. */
  public static String instalar(Context ctx, String ruta, String appPackageName) {
    try {
      ctx = ctx.getApplicationContext();
      PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // A null or empty name defaults to this app. The session then rejects an APK whose package
      // is different.
      params.setAppPackageName(appPackageName == null || appPackageName.isEmpty()
          ? ctx.getPackageName() : appPackageName);
      java.io.File apk = new java.io.File(ruta);
      // The declared size lets the installer check space before writing. A missing file gives 0
      // here, and the stream below then throws, which is reported as an error.
      params.setSize(apk.length());
      int idSesion = installer.createSession(params);
      PackageInstaller.Session sesion = installer.openSession(idSesion);
      try {
        java.io.InputStream entrada = new java.io.FileInputStream(apk);
        java.io.OutputStream salida = null;
        try {
          salida = sesion.openWrite("app.apk", 0, apk.length());
          byte[] buf = new byte[65536];
          int n;
          while ((n = entrada.read(buf)) > 0) salida.write(buf, 0, n);
          // fsync makes sure the bytes are on disk before the session is committed.
          sesion.fsync(salida);
        } finally {
          entrada.close();
          if (salida != null) salida.close();
        }
        Intent aviso = new Intent(ctx, Aviso.class)
            .setAction(ACCION)
            .setPackage(ctx.getPackageName());
        int fl = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) fl |= PendingIntent.FLAG_MUTABLE;
        // Using the session id as request code gives each session its own PendingIntent. MUTABLE
        // is needed from API 31 because the system adds the status extras.
        PendingIntent cuando = PendingIntent.getBroadcast(ctx, idSesion, aviso, fl);
        estado = "esperando";
        // The commit is asynchronous, and the outcome arrives later in Aviso.
        sesion.commit(cuando.getIntentSender());
      } catch (Throwable t) {
        // A session that was not committed is abandoned, so failed tries don't pile up.
        sesion.abandon();
        throw t;
      } finally {
        sesion.close();
      }
      return "";
    } catch (Throwable t) {
      estado = "error: " + t;
      return String.valueOf(t);
    }
  }

  /** El aviso de Android sobre la sesión: si pide confirmación abre la pantalla de Android, y
   * deja el resultado en el estado. */
  public static class Aviso extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
      // -999 is not a PackageInstaller status. If the status is missing, the message ends up as
      // "codigo -999" unless a message extra is present.
      int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
      if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirmar != null) {
          // The receiver context is not an activity, so the activity needs a new task. If there is
          // no intent, the state is left unchanged.
          confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            ctx.startActivity(confirmar);
            poner(ctx, "confirmar");
          } catch (Throwable t) {
            poner(ctx, "error: no se ha podido abrir el aviso de Android (" + t + ")");
          }
        }
        return;
      }
      if (estado == PackageInstaller.STATUS_SUCCESS) {
        poner(ctx, "hecho");
        return;
      }
      String motivo = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      String msg = "error: ";
      if (estado == PackageInstaller.STATUS_FAILURE_ABORTED) {
        msg += "cancelado";
      } else {
        if (estado == PackageInstaller.STATUS_FAILURE_CONFLICT) msg += "otra firma o paquete ("
            + motivo + ")";
        else if (estado == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) msg += "no vale para este aparato ("
            + motivo + ")";
        else if (estado == PackageInstaller.STATUS_FAILURE_STORAGE) msg += "sin sitio (" + motivo + ")";
        else msg += motivo != null ? motivo : ("codigo " + estado);
      }
      poner(ctx, msg);
    }
  }
}
