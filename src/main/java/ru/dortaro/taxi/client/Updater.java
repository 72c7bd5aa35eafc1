/*
 * Checks a remote JSON manifest for a newer build of this app and, if the user agrees, downloads
 * the package, verifies it and hands it to the system installer. check runs on a background thread
 * and fetches the manifest through open and read. It validates the manifest fields, compares the
 * version with the installed versionCode and posts a dialog to the UI thread. install downloads
 * the named file with a size cap, checks its exact length and SHA-256, writes it to the apkFile
 * path, compares package name, version and signatures, then launches an install intent. Failures
 * during check are dropped silently, while failures during install delete the cached file and show
 * a toast.
 */
package ru.dortaro.taxi.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class Updater {
    /**
     * Last version offered in a dialog; it starts at 0 and is read and written only inside the
     * UI-thread runnable.
     */
    private static volatile int askedVersion;

    /**
     * Fixed cache path that each download overwrites; the content URI built in install ends with
     * the same file name.
     */
    public static File apkFile(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }

    public static void check(Activity activity) {
        check(activity, true);
    }

    /**
     * Passing false for requireFocus lets the dialog appear even when the activity window lacks
     * focus; the one-argument overload passes true.
     */
    public static void check(final Activity activity, final boolean requireFocus) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String pkg = activity.getPackageName();
                    // Package names ending in .client fetch the client manifest; any other package
                    // name fetches the driver manifest.
                    String file = pkg.endsWith(".client") ? "client" : "driver";
                    HttpURLConnection connection = open("https://updates.example/downloads/" + file + ".json");
                    byte[] body;
                    // The manifest is capped at 16 KiB, and the finally block disconnects even if
                    // reading throws.
                    try { body = read(connection.getInputStream(), 16 * 1024); } finally { connection.disconnect(); }
                    JSONObject manifest = new JSONObject(new String(body, "UTF-8"));
                    final int version = manifest.getInt("version");
                    final String name = manifest.getString("name");
                    final String hash = manifest.getString("sha256");
                    final long size = manifest.getLong("size");
                    // The name must match a fixed pattern, so it cannot add path segments to the
                    // download URL. The hash must be 64 lowercase hex characters, the same form
                    // install computes. Keeping size between 1 and 30,000,000 also keeps the int
                    // cast in install from overflowing.
                    if (!name.matches("lime-(taxi|client)-v[0-9]+\\.apk")
                            || !hash.matches("[0-9a-f]{64}") || size < 1 || size > 30_000_000L) return;
                    PackageInfo pi = activity.getPackageManager().getPackageInfo(pkg, 0);
                    // Equal or older versions end the check without any prompt.
                    if (version <= pi.versionCode) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Offer each new version only once per process
                            if (!activity.isFinishing()
                                    && (!requireFocus || activity.hasWindowFocus())
                                    && askedVersion != version) {
                                askedVersion = version;
                                new AlertDialog.Builder(activity).setTitle("Доступно обновление")
                                    .setMessage("Версия " + version +
                                            ". Android попросит подтвердить установку. После обновления войдите в службу снова.")
                                    .setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            install(activity, name, hash, size, version);
                                        }
                                    }).setNegativeButton("Позже", null).show();
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        }, "update-check").start();
    }

    /**
     * Any URL outside the update directory prefix is refused, and redirects are disabled so the
     * request stays on that address. getResponseCode sends the request, so callers get a
     * connection whose body is ready to read; a non-200 status disconnects and throws.
     */
    private static HttpURLConnection open(String url) throws IOException {
        if (!url.startsWith("https://updates.example/downloads/")) throw new IOException("Invalid update address");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Update unavailable"); }
        return connection;
    }

    private static byte[] read(InputStream in, int max) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                // The limit is checked before writing, so exactly max bytes pass and one more
                // throws; with max 16384 and 16000 bytes buffered, a 500-byte read fails.
                if (out.size() + count > max) throw new IOException("Update too large");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private static void install(final Activity activity, final String name, final String expected,
                                final long size, final int expectedVersion) {
        Toast.makeText(activity, "Скачиваем обновление…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = open("https://updates.example/downloads/" + name);
                    byte[] apk;
                    // The limit is the announced size, so a longer body fails inside read; a
                    // shorter one is caught by the length check below.
                    try { apk = read(connection.getInputStream(), (int) size); } finally { connection.disconnect(); }
                    if (apk.length != size) throw new IOException("Размер файла не совпадает");
                    final StringBuilder hex = new StringBuilder();
                    // Masking with 0xff turns a signed byte such as -1 into 255, formatted as ff,
                    // which yields the lowercase 64-character form compared with the manifest
                    // hash.
                    for (byte value : MessageDigest.getInstance("SHA-256").digest(apk))
                        hex.append(String.format("%02x", value & 0xff));
                    if (!expected.equals(hex.toString())) throw new IOException("Проверка файла не пройдена");
                    File out = apkFile(activity);
                    try (FileOutputStream stream = new FileOutputStream(out)) { stream.write(apk); }
                    // The downloaded package must match this app's name, the announced version and the signing certificates
                    PackageManager pm = activity.getPackageManager();
                    // The archive is parsed from the file just written, so the bytes inspected
                    // here are the ones that passed the hash check.
                    PackageInfo candidate = pm.getPackageArchiveInfo(out.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                    PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                    if (candidate == null || !current.packageName.equals(candidate.packageName)
                            || candidate.versionCode != expectedVersion
                            || !Arrays.equals(current.signatures, candidate.signatures))
                        throw new IOException("Подпись приложения не совпадает");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The URI uses the authority packageName plus .apk, and the read
                                // grant lets the installer open it; if starting the intent throws,
                                // a toast asks the user to open the file manually.
                                intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".apk/update.apk"),
                                        "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(intent);
                            } catch (Exception ignored) { Toast.makeText(activity, "Откройте скачанную сборку вручную", Toast.LENGTH_LONG).show(); }
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, including a hash or signature mismatch, removes the cached file
                    // so a rejected package is not left behind.
                    apkFile(activity).delete();
                    activity.runOnUiThread(new Runnable() {
                        public void run() { Toast.makeText(activity, "Обновление не установлено: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
                    });
                }
            }
        }, "update-download").start();
    }
}
