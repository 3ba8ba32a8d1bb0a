/*
 * Runs the in-app update flow for one activity: a background manifest check, a prompt, a download
 * with a progress dialog, package verification, and handing the APK to the system installer.
 * Network and file work runs on one single-thread executor, and the results are posted back with
 * runOnUiThread. The state fields are changed on the UI thread, except connection and destroyed,
 * which are volatile because the worker also uses them. The activity must forward onResume,
 * onPause and close. Deferrals are stored in SharedPreferences so that a declined version stays
 * hidden until its time runs out.
 */
package com.example.myapplication;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
    private final AppCompatActivity activity;
    private final SharedPreferences preferences;
    private final ActivityResultLauncher<Intent> installPermission;
    /**
     * One thread means that a check, a download and an install re-verification never overlap;
     * close interrupts the running task through shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The prompt currently tracked by trackDialog; while it is non-null, checkAutomatically and
     * showUpdate do nothing, so only one prompt is on screen at a time.
     */
    private AlertDialog dialog;
    private AppUpdate available;
    /**
     * Set only after a download has passed the hash and package checks; defer and a failed install
     * check clear it.
     */
    private File readyApk;
    /**
     * Written by the worker in open and read on the UI thread by cancel and close, which
     * disconnect it to break a blocking read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean destroyed;
    private boolean resumed, busy, waitingForInstallPermission;
    /**
     * Time in elapsedRealtime milliseconds, so changes to the wall clock do not affect the
     * throttling.
     */
    private long nextCheck;

    AppUpdater(AppCompatActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        installPermission = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                // Posted: the result arrives before onResume, and showError shows nothing
                // until the activity is resumed.
                result -> activity.getMainExecutor().execute(() -> {
                    // The settings screen has returned, so automatic checks may run again; the
                    // outcome depends only on whether the permission is now granted.
                    waitingForInstallPermission = false;
                    if (activity.getPackageManager().canRequestPackageInstalls()) {
                        installReadyApk();
                    } else {
                        if (available != null) {
                            // Refusing the permission hides this version for 24 hours.
                            defer(available, 24L * 60 * 60 * 1000);
                        }
                        showError("Installation non autorisee. Vous pouvez continuer a utiliser l'application.");
                    }
                }));
    }

    void onResume() {
        resumed = true;
        checkAutomatically();
    }

    void onPause() {
        resumed = false;
    }

    void checkAutomatically() {
        // available is tested after these guards, so an update that is already known is shown
        // again with no new request.
        if (!resumed || destroyed || busy || waitingForInstallPermission || dialog != null) {
            return;
        }
        if (available != null) {
            showUpdate();
            return;
        }
        if (SystemClock.elapsedRealtime() < nextCheck) {
            return;
        }
        busy = true;
        // Set one minute ahead before the request, so a failing check is retried at most once a
        // minute; success replaces it with 15 minutes.
        nextCheck = SystemClock.elapsedRealtime() + 60_000;
        executor.execute(() -> {
            try {
                AppUpdate update = readManifest();
                PackageInfo installed = installedPackage();
                // Skipped only when the deferral is for this same versionCode and has not expired,
                // so a newer version ignores an older deferral; deferred_until is wall-clock time
                // so it survives restarts.
                boolean deferred = preferences.getLong("deferred_version", 0) == update.versionCode &&
                        System.currentTimeMillis() < preferences.getLong("deferred_until", 0);
                activity.runOnUiThread(() -> {
                    busy = false;
                    nextCheck = SystemClock.elapsedRealtime() + 15L * 60 * 1000;
                    if (destroyed || deferred ||
                            !update.isAvailable(installed.getLongVersionCode(), Build.VERSION.SDK_INT)) {
                        return;
                    }
                    available = update;
                    // If the activity paused meanwhile, the update stays in available and the next
                    // onResume shows it.
                    if (resumed) showUpdate();
                });
            } catch (Exception e) {
                Log.w("LeyLottoUpdate", "Verification indisponible: " + e.getMessage());
                // nextCheck keeps its one-minute value here, so a failed check is retried a minute
                // later.
                activity.runOnUiThread(() -> busy = false);
            }
        });
    }

    private AppUpdate readManifest() throws Exception {
        // The timestamp makes every manifest URL distinct, which together with the no-cache
        // settings avoids a cached manifest.
        HttpURLConnection request = open(new URL(AppUpdate.baseUrl() + "version.json?check=" +
                System.currentTimeMillis()));
        try (InputStream input = request.getInputStream();
             ByteArrayOutputStream data = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the body is rejected once it would pass 32 KiB
                // (32,768 bytes).
                if (data.size() + read > 32 * 1024) {
                    throw new IOException("Fichier de version trop volumineux.");
                }
                data.write(buffer, 0, read);
            }
            // getString, getLong and getInt throw on a missing or mistyped key, and the
            // constructor then validates the values; only notes is optional.
            JSONObject json = new JSONObject(data.toString(StandardCharsets.UTF_8.name()));
            return new AppUpdate(
                    json.getString("packageName"), json.getLong("versionCode"),
                    json.getString("versionName"), json.getString("apkFile"),
                    json.getLong("size"), json.getString("sha256"), json.getInt("minSdk"),
                    json.optString("notes", ""));
        } finally {
            request.disconnect();
            connection = null;
        }
    }

    /**
     * Returns the connection only for HTTP 200; any other status or error disconnects it and
     * clears connection first.
     */
    private HttpURLConnection open(URL url) throws IOException {
        if (destroyed || Thread.currentThread().isInterrupted()) {
            throw new IOException("Verification annulee.");
        }
        HttpURLConnection request = (HttpURLConnection) url.openConnection();
        // Published before getResponseCode so that cancel or close can disconnect it while it is
        // still connecting.
        connection = request;
        // Redirects are not followed, so a 3xx reply fails at the status check.
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(15_000);
        request.setReadTimeout(20_000);
        request.setUseCaches(false);
        request.setRequestProperty("Cache-Control", "no-cache");
        // Asks for an unencoded body, so the bytes counted in copyVerified and the content length
        // refer to the raw APK size.
        request.setRequestProperty("Accept-Encoding", "identity");
        try {
            int status = request.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Serveur de mise a jour : HTTP " + status);
            }
            return request;
        } catch (IOException e) {
            request.disconnect();
            connection = null;
            throw e;
        }
    }

    private void showUpdate() {
        if (!resumed || destroyed || busy || dialog != null || available == null) {
            return;
        }
        AppUpdate update = available;
        boolean ready = readyApk != null;
        String message = ready
                ? "Le telechargement a ete verifie. Installer la mise a jour ?"
                : "Une nouvelle version est disponible (" + Math.max(1, update.size / 1024 / 1024) + " Mo).";
        if (!update.notes.isEmpty()) {
            message += "\n\n" + update.notes;
        }
        AlertDialog prompt = new AlertDialog.Builder(activity)
                .setTitle("Ley Lotto " + update.versionName)
                .setMessage(message)
                .setPositiveButton(ready ? "Installer" : "Telecharger", (d, w) -> {
                    // Cleared before the next step, which may track a new dialog; this prompt's
                    // later dismiss listener then sees a different dialog and leaves it alone.
                    dialog = null;
                    if (ready) requestInstallation(); else download(update);
                })
                .setNegativeButton("Plus tard", (d, w) -> defer(update, 24L * 60 * 60 * 1000))
                .create();
        // Back or a touch outside the prompt counts as "Plus tard" and defers for 24 hours.
        prompt.setOnCancelListener(d -> defer(update, 24L * 60 * 60 * 1000));
        trackDialog(prompt);
    }

    /**
     * Persists the version and its expiry, then drops the in-memory update and APK, so the prompt
     * returns only after a later check finds the deferral expired or a newer version.
     */
    private void defer(AppUpdate update, long durationMillis) {
        preferences.edit()
                .putLong("deferred_version", update.versionCode)
                .putLong("deferred_until", System.currentTimeMillis() + durationMillis)
                .apply();
        available = null;
        readyApk = null;
    }

    private void download(AppUpdate update) {
        // Stays true until the worker posts its result, even after a cancel, so no check or
        // install starts during a download.
        busy = true;
        AtomicBoolean cancelled = new AtomicBoolean();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels; for example, density 2.0 gives 48 px.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(activity);
        label.setText("Telechargement : 0 %");
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(label);
        layout.addView(progress);
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setTitle("Mise a jour")
                .setView(layout)
                .setNegativeButton("Annuler", (d, w) -> {
                    cancelled.set(true);
                    // Disconnecting the active connection breaks a blocked read, so the worker
                    // stops without waiting for its timeout.
                    HttpURLConnection active = connection;
                    if (active != null) active.disconnect();
                    available = null;
                })
                .setCancelable(false)
                .create();
        trackDialog(progressDialog);
        executor.execute(() -> {
            File partial = null;
            try {
                File directory = new File(activity.getCacheDir(), "apk-updates");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Stockage indisponible.");
                }
                // A random name means that a leftover or aborted partial file never collides with
                // a later download.
                partial = new File(directory, UUID.randomUUID() + ".part");
                if (cancelled.get()) throw new IOException("Telechargement annule.");
                HttpURLConnection request = open(update.downloadUrl());
                try {
                    long length = request.getContentLengthLong();
                    // A length of -1 means unknown; then only the size check in copyVerified
                    // applies.
                    if (length >= 0 && length != update.size) {
                        throw new IOException("Taille du fichier incorrecte.");
                    }
                    try (InputStream input = request.getInputStream();
                         OutputStream output = new FileOutputStream(partial)) {
                        // This callback runs on the worker; throwing here aborts copyVerified, and
                        // the posted UI update checks the flags again because it may run after a
                        // cancel.
                        update.copyVerified(input, output, percent -> {
                            if (cancelled.get() || destroyed) {
                                throw new IOException("Telechargement annule.");
                            }
                            activity.runOnUiThread(() -> {
                                if (!destroyed && !cancelled.get()) {
                                    progress.setProgress(percent);
                                    label.setText("Telechargement : " + percent + " %");
                                }
                            });
                        });
                    }
                } finally {
                    request.disconnect();
                    connection = null;
                }
                if (cancelled.get() || destroyed) {
                    throw new IOException("Telechargement annule.");
                }
                // Verified before the rename, so only an accepted package ever gets the final .apk
                // name.
                verifyPackage(partial, update);
                File apk = new File(directory, "Ley-Lotto-" + update.versionCode + ".apk");
                // REPLACE_EXISTING overwrites a file left from an earlier download of the same
                // version.
                Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // Cleared directly so that showUpdate below does not treat the progress dialog
                    // as still open.
                    if (dialog == progressDialog) dialog = null;
                    progressDialog.dismiss();
                    if (destroyed || cancelled.get()) return;
                    readyApk = apk;
                    if (resumed) showUpdate();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (dialog == progressDialog) dialog = null;
                    progressDialog.dismiss();
                    // A cancel ends silently; other failures keep available set, so the next
                    // automatic check offers the download again.
                    if (!cancelled.get()) {
                        showError("Mise a jour non telechargee : " + e.getMessage());
                    }
                });
            } finally {
                // The temporary file is always removed; after a successful move it no longer exists.
                if (partial != null) partial.delete();
            }
        });
    }

    private PackageInfo installedPackage() throws PackageManager.NameNotFoundException {
        // GET_SIGNING_CERTIFICATES fills signingInfo, which verifyPackage compares.
        return activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    }

    /**
     * Throws unless the archive is this package with exactly the manifest's versionCode and
     * versionName, is still newer than the installed app, suits this SDK, and carries signing
     * info.
     */
    private void verifyPackage(File apk, AppUpdate update) throws Exception {
        PackageManager manager = activity.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = installedPackage();
        if (candidate == null ||
                !activity.getPackageName().equals(candidate.packageName) ||
                candidate.getLongVersionCode() != update.versionCode ||
                !update.versionName.equals(candidate.versionName) ||
                !update.isAvailable(installed.getLongVersionCode(), Build.VERSION.SDK_INT) ||
                candidate.applicationInfo == null ||
                candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT ||
                candidate.signingInfo == null || installed.signingInfo == null) {
            throw new IOException("Cet APK n'est pas une mise a jour compatible de Ley Lotto.");
        }
        // The update must be signed by exactly the same certificates as the installed app.
        Signature[] expected = installed.signingInfo.getApkContentsSigners();
        Signature[] actual = candidate.signingInfo.getApkContentsSigners();
        // Set equality ignores order; rejecting an empty expected array keeps two empty signer
        // lists from counting as a match.
        if (expected.length == 0 ||
                !new HashSet<>(Arrays.asList(expected)).equals(new HashSet<>(Arrays.asList(actual)))) {
            throw new IOException("La signature de l'APK ne correspond pas a l'application installee.");
        }
    }

    private void requestInstallation() {
        if (readyApk == null || available == null || destroyed) {
            return;
        }
        // Without the user's permission to install from this app, the flow goes to the system
        // settings screen and resumes in the result callback set up in the constructor.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            AlertDialog prompt = new AlertDialog.Builder(activity)
                    .setTitle("Autoriser la mise a jour")
                    .setMessage("Android demande d'autoriser Ley Lotto a installer ses mises a jour. Vous confirmerez ensuite l'installation.")
                    .setPositiveButton("Ouvrir les parametres", (d, w) -> {
                        try {
                            // Set before launching so that checkAutomatically stays idle while the
                            // settings screen is open; a failed launch resets it at once.
                            waitingForInstallPermission = true;
                            installPermission.launch(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            waitingForInstallPermission = false;
                            showError("Impossible d'ouvrir les parametres Android.");
                        }
                    })
                    .setNegativeButton("Annuler", (d, w) -> {
                        if (available != null) defer(available, 24L * 60 * 60 * 1000);
                    })
                    .create();
            trackDialog(prompt);
            return;
        }
        installReadyApk();
    }

    private void installReadyApk() {
        // The busy check keeps two re-verification tasks from being queued at the same time.
        if (busy || destroyed || readyApk == null || available == null) return;
        File apk = readyApk;
        AppUpdate update = available;
        busy = true;
        executor.execute(() -> {
            try {
                // Re-hash the stored APK before handing it to the installer.
                try (InputStream input = new FileInputStream(apk);
                     OutputStream discard = new OutputStream() {
                        @Override public void write(int value) { }
                        @Override public void write(byte[] data, int offset, int count) { }
                     }) {
                    update.copyVerified(input, discard, percent -> { });
                }
                verifyPackage(apk, update);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // If the activity paused during verification nothing is launched; available
                    // and readyApk remain, so the next prompt offers installation again.
                    if (destroyed || !resumed) return;
                    try {
                        Uri uri = FileProvider.getUriForFile(
                                activity, activity.getPackageName() + ".updates", apk);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Ley Lotto", uri));
                        activity.startActivity(intent);
                        // A one-hour deferral also clears readyApk, so if the installer is left
                        // without installing, the prompt returns after an hour and downloads
                        // again.
                        defer(update, 60L * 60 * 1000);
                    } catch (Exception e) {
                        showError("Impossible d'ouvrir l'installateur Android : " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    // A stored file that fails the checks is dropped, so the next prompt offers a
                    // fresh download.
                    readyApk = null;
                    showError("Installation refusee : " + e.getMessage());
                });
            }
        });
    }

    private void trackDialog(AlertDialog prompt) {
        dialog = prompt;
        // Cleared only if this prompt is still the tracked one, so dismissing an older dialog
        // never hides a newer one.
        prompt.setOnDismissListener(d -> {
            if (dialog == prompt) dialog = null;
        });
        prompt.show();
    }

    private void showError(String message) {
        if (destroyed || !resumed) return;
        // Any open prompt is dismissed so that the error is the only dialog tracked.
        if (dialog != null) dialog.dismiss();
        trackDialog(new AlertDialog.Builder(activity)
                .setTitle("Mise a jour")
                .setMessage(message)
                .setPositiveButton("Fermer", null)
                .create());
    }

    /**
     * After this, posted callbacks and showError see destroyed and do nothing; shutdownNow
     * interrupts the worker, and disconnect breaks any blocked network read.
     */
    void close() {
        destroyed = true;
        executor.shutdownNow();
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        if (dialog != null) dialog.dismiss();
    }
}
