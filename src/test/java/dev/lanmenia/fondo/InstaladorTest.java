/*
 * Robolectric tests for Instalador, which writes an APK into a PackageInstaller session and
 * commits it for a named package or for this app's own. instalar returns an empty string on
 * success, and otherwise a message. The outcome is kept as a status string in Instalador.estado()
 * and in instalacion.txt in the files directory: "esperando" after the commit, then whatever Aviso
 * makes of the status broadcast. avisar plays the system's part by sending that broadcast and
 * running the main looper, and it checks that the file and estado() agree.
 */
package dev.lanmenia.fondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstaladorTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Does Android's part: sends Aviso the session's status, as the system does. */
  private String avisar(Intent estado) throws Exception {
    // An explicit broadcast to Aviso carrying Instalador.ACCION, the same shape as the status that
    // a committed session delivers.
    app.sendBroadcast(estado.setClass(app, Instalador.Aviso.class).setAction(Instalador.ACCION));
    // sendBroadcast only queues the delivery on the main looper; idle runs Aviso before the file
    // is read.
    shadowOf(Looper.getMainLooper()).idle();
    String guardado = new String(Files.readAllBytes(
        new File(app.getFilesDir(), "instalacion.txt").toPath()), StandardCharsets.UTF_8);
    assertEquals(Instalador.estado(), guardado);
    return guardado;
  }

  private String avisar(int status, String mensaje) throws Exception {
    // mensaje may be null, which exercises the fallback that reports only the numeric code.
    return avisar(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, mensaje));
  }

  @Test public void instalarCommitsASessionForTheNamedPackage() throws Exception {
    File apk = new File(app.getFilesDir(), "nueva.apk");
    // The file holds 1000 zero bytes; it is copied into the session, and nothing here checks that
    // it is a valid APK.
    try (FileOutputStream f = new FileOutputStream(apk)) { f.write(new byte[1000]); }

    FondoServiceTest.assertDeclared(Manifest.permission.REQUEST_INSTALL_PACKAGES);
    // A null package name makes the session target this app, as sesiones.get(0) shows; the empty
    // return means the session was committed without error.
    assertEquals("", Instalador.instalar(app, apk.getPath(), null));
    assertEquals("esperando", Instalador.estado());
    assertEquals("", Instalador.instalar(app, apk.getPath(), "com.otra.app"));
    List<PackageInstaller.SessionInfo> sesiones =
        app.getPackageManager().getPackageInstaller().getAllSessions();
    // Sessions are listed in the order they were created, so index 0 is the first instalar call.
    assertEquals(app.getPackageName(), sesiones.get(0).getAppPackageName());
    assertEquals("com.otra.app", sesiones.get(1).getAppPackageName());

    // The commit's status reaches Aviso; Robolectric's installer sends it without EXTRA_STATUS.
    shadowOf(Looper.getMainLooper()).idle();
    // With no EXTRA_STATUS, the outcome reads as code -999 and uses the same "error: codigo"
    // wording as a failure that has no message.
    assertEquals("error: codigo -999", Instalador.estado());
  }

  @Test public void instalarReportsAMissingFile() {
    // A path that does not exist gives a non-empty message, and the same error is recorded as an
    // "error: " status.
    assertNotEquals("", Instalador.instalar(app, "/no/existe.apk", null));
    assertTrue(Instalador.estado().startsWith("error: "));
    // The failed session is abandoned, not left behind.
    assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test public void avisoOpensTheConfirmationAndReportsSuccess() throws Exception {
    // Aviso starts whatever intent arrives in EXTRA_INTENT; ACTION_SETTINGS only makes the started
    // activity easy to identify.
    Intent confirmar = new Intent(Settings.ACTION_SETTINGS);
    assertEquals("confirmar", avisar(new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirmar)));
    Intent abierta = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_SETTINGS, abierta.getAction());
    // The activity is started from a receiver and not from an activity, so Android requires
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((abierta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // Success ignores the message and is recorded as "hecho".
    assertEquals("hecho", avisar(PackageInstaller.STATUS_SUCCESS, null));
  }

  @Test public void avisoNamesEachFailure() throws Exception {
    // Cancelled drops the message, the named failures add it in parentheses, and plain
    // STATUS_FAILURE shows only the message, or the code when the message is null.
    assertEquals("error: cancelado", avisar(PackageInstaller.STATUS_FAILURE_ABORTED, "x"));
    assertEquals("error: otra firma o paquete (x)",
        avisar(PackageInstaller.STATUS_FAILURE_CONFLICT, "x"));
    assertEquals("error: no vale para este aparato (x)",
        avisar(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "x"));
    assertEquals("error: sin sitio (x)", avisar(PackageInstaller.STATUS_FAILURE_STORAGE, "x"));
    assertEquals("error: x", avisar(PackageInstaller.STATUS_FAILURE, "x"));
    assertEquals("error: codigo " + PackageInstaller.STATUS_FAILURE,
        avisar(PackageInstaller.STATUS_FAILURE, null));
  }

  @Test public void versionIsTheManifestVersionName() {
    // The value is the versionName declared in the app's manifest.
    assertEquals("1.0.0", Instalador.version(app));
  }
}
