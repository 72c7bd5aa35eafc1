/*
 * Robolectric tests of the update flow. Each test writes a client.json feed and starts
 * MainActivity, whose onResume runs the check. It then drains the main looper and joins the
 * threads whose names start with update- before checking the dialog, toast or install intent. The
 * archive under target/updates and the key store under target/keys must exist before the tests
 * run. Updater's static askedVersion and the app's installed signature outlive an activity, so
 * both are reset before every test.
 */
package ru.dortaro.taxi.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class UpdaterTest {
    /**
     * The archive that the downloading tests fetch; its bytes fix both the size written to
     * client.json and the digest that sha256() computes.
     */
    private static final Path APK = Path.of("target/updates/lime-client-v2.apk");
    /**
     * A well-formed lowercase digest that matches no file, used where a test never downloads.
     */
    private static final String SHA = "ab".repeat(32);

    /** A new process for each test: nothing offered yet, the app installed with its signing key. */
    @Before
    public void newProcess() throws Exception {
        // askedVersion is static, so without this reset an offer made in one test would suppress
        // the dialog in the next.
        Field asked = Updater.class.getDeclaredField("askedVersion");
        asked.setAccessible(true);
        asked.setInt(null, 0);
        // The download test passes only if the archive is signed with this same certificate, under
        // alias mykey.
        KeyStore keys = KeyStore.getInstance(new File("target/keys/app.p12"), "changeit".toCharArray());
        sign(new Signature(keys.getCertificate("mykey").getEncoded()));
    }

    /**
     * Replaces the signatures reported for the app's own package;
     * rejectsADownloadThatFailsItsChecks expects a mismatch once these differ from the archive's.
     */
    private static void sign(Signature signature) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ru.dortaro.taxi.client").signatures = new Signature[] {signature};
    }

    /** Writes the client.json that the stand-in serves. */
    private static void publish(int version, String name, String sha256) throws Exception {
        // The size always comes from the v2 archive whatever name is passed, so only feeds naming
        // lime-client-v2.apk describe a file that downloads.
        Files.writeString(Path.of("target/updates/client.json"), String.format(
                "{\"version\": %d, \"name\": \"%s\", \"sha256\": \"%s\", \"size\": %d}", version, name, sha256, Files.size(APK)));
    }

    /** Runs the main thread's queue, waits for Updater's threads, then runs what they posted. */
    private static void await() throws Exception {
        // The first idle runs work already queued, which may start Updater's threads; joining them
        // and idling again delivers what they post back, so assertions see the finished outcome.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("update-")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity, its window focused before the answer comes, as on a device. */
    private static MainActivity start() throws Exception {
        // visible() and windowFocusChanged(true) come before resume(), so onResume already runs
        // with a shown, focused window.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().visible().windowFocusChanged(true).resume().get();
        await();
        return activity;
    }

    /** Starts the app and taps «Обновить» in the dialog it shows. */
    private static MainActivity update() throws Exception {
        MainActivity activity = start();
        // getLatestAlertDialog gives null when no dialog was shown, so this line then fails with a
        // NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
        return activity;
    }

    @Test
    public void offersANewerVersionOnStart() throws Exception {
        publish(2, "lime-client-v2.apk", SHA);
        start();
        assertEquals("Версия 2. Android попросит подтвердить установку. После обновления войдите в службу снова.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void offersOnlyAValidStrictlyNewerVersionOnce() throws Exception {
        // The first three feeds must all be refused: a name with a parent-directory segment, an
        // uppercase digest, and version 1.
        publish(5, "../lime-client-v5.apk", SHA);
        start();
        publish(6, "lime-client-v6.apk", "AB".repeat(32));
        start();
        publish(1, "lime-client-v1.apk", SHA);
        start();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        publish(7, "lime-client-v7.apk", SHA);
        start();
        // A second start with the same version 7 feed must not show another dialog, since
        // askedVersion persists across activities.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void opensTheInstallerOnTheVerifiedDownload() throws Exception {
        // The archive's real digest passes the hash check, so the flow reaches the installer
        // intent.
        publish(2, "lime-client-v2.apk", sha256());
        MainActivity activity = update();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer gets a content URI rather than a file path, with read permission granted
        // by flag, and reading it must give exactly the archive's bytes.
        assertEquals("content://ru.dortaro.taxi.client.apk/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(APK), in.readAllBytes());
        }
    }

    @Test
    public void rejectsADownloadThatFailsItsChecks() throws Exception {
        assertRejected(3, "0".repeat(64), "Проверка файла не пройдена");
        assertRejected(4, sha256(), "Подпись приложения не совпадает");
        // With the installed signature replaced by unrelated bytes, even the version 2 download
        // that otherwise installs is refused.
        sign(new Signature("0102"));
        assertRejected(2, sha256(), "Подпись приложения не совпадает");
    }

    private static void assertRejected(int version, String sha256, String reason) throws Exception {
        publish(version, "lime-client-v2.apk", sha256);
        MainActivity activity = update();
        assertEquals("Обновление не установлено: " + reason, ShadowToast.getTextOfLatestToast());
        // Every rejected download must be deleted, leaving ApkProvider nothing to serve.
        assertFalse(Updater.apkFile(activity).exists());
    }

    private static String sha256() throws Exception {
        // The signum 1 makes BigInteger read the digest as unsigned, and %064x pads with leading
        // zeros: a digest whose first byte is 0x0f still prints as 64 digits beginning 0f.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK))));
    }
}
