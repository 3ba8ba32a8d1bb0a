/*
 * Runs the update flow through MainActivity and its AppUpdater against a local HTTP server process
 * started once for the class from the stubs/ scripts. The server's "good" folder holds a version 2
 * APK and its version.json; "bad" holds the same APK with a zeroed digest. Before each test the
 * installed app's signer becomes the certificate the script signed with, and AppUpdate's base URL
 * points at "good". Tests then start the activity and drive the dialogs, polling the main looper
 * while the updater's worker thread downloads and checks.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The update jobs through AppUpdater as MainActivity runs it, against the stand-in update server of
 * stubs/, which serves a real APK of version 2 signed with the stand-in key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkReadingShadows.PlainFileDataSource.class,
        ApkReadingShadows.RealSigningInfo.class})
public class UpdateTest {
    // Written by the APK script in startServer and read before each test to set the installed
    // signer.
    private static File keystore;
    private static Process server;
    private static String serverUrl;

    // Replaced by each call to start; the helpers that pause, resume or read the activity use the
    // latest one.
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        File root = Files.createTempDirectory("updates").toFile();
        keystore = new File(root, "update.p12");
        File good = new File(root, "good");
        // Builds the keystore, the signed APK and version.json with version code 2, name 2.0 and
        // release notes "Corrections", which the offer test expects at the end of the message.
        run("stubs/make-update-apk", keystore.getPath(), good.getPath(), "2", "2.0",
                "Corrections");
        // The same APK under a version.json whose digest is wrong.
        File bad = new File(root, "bad");
        bad.mkdir();
        Files.copy(new File(good, "app-2.apk").toPath(), new File(bad, "app-2.apk").toPath());
        Files.writeString(new File(bad, "version.json").toPath(), Files.readString(
                new File(good, "version.json").toPath()).replaceAll("[0-9a-f]{64}", "0".repeat(64)));
        // Port 0 leaves the choice of a free port to the server, which reports it on its first
        // line of standard output.
        server = new ProcessBuilder("stubs/update-server", root.getPath(), "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Matcher port = Pattern.compile("port (\\d+)").matcher(line);
        // The line is the assertion message, so a failure shows what the server printed.
        assertTrue(line, port.find());
        serverUrl = "http://127.0.0.1:" + port.group(1) + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // The script must exit with 0; its output goes to the test's console.
        assertEquals(0, process.waitFor());
    }

    @Before
    public void installedAppSignedWithTheStandInKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) {
            keys.load(input, "android".toCharArray());
        }
        // The certificate under alias "update" becomes the installed app's only signer, so the APK
        // signed with that key passes the signer check.
        installedSigner(new Signature(keys.getCertificate("update").getEncoded()));
        // Every test starts on the good folder unless it overrides this property before calling
        // start.
        System.setProperty(AppUpdate.BASE_URL_PROPERTY, serverUrl + "good/");
    }

    private static void installedSigner(Signature signer) {
        Context context = RuntimeEnvironment.getApplication();
        // Rewrites the PackageInfo that Robolectric's package manager returns for this app; the
        // RealSigningInfo shadow lets the updater read these signers back.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).signingInfo =
                new SigningInfo(3, List.of(signer), null, null);
    }

    @Test
    public void offersTheNewVersionAndLaterHidesIt() throws Exception {
        start();
        // The first check after start offers version 2 with its size in megabytes.
        AlertDialog offer = dialogWith("Une nouvelle version est disponible (1 Mo).");
        assertTrue(message(offer).endsWith("\n\nCorrections"));
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        // Past the 15 minutes between checks, the next resume reads version.json again.
        controller.pause();
        // Sixteen minutes of clock time pass on the main looper so the next resume counts as due
        // for a check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        controller.resume();
        waitForTheCheck();
        // Once the check finishes, no dialog is showing: the declined version is not offered
        // again.
        assertNull(showingDialog());
    }

    @Test
    public void downloadEndsInTheInstallOffer() throws Exception {
        MainActivity activity = start();
        downloaded();
        // The verified APK is the only file left in the cache folder, named with its version.
        String[] apks = new File(activity.getCacheDir(), "apk-updates").list();
        assertEquals(1, apks.length);
        assertTrue(apks[0].endsWith("-2.apk"));
    }

    @Test
    public void wrongDigestShowsTheErrorAndKeepsNoApk() throws Exception {
        // Set after the @Before method, so the first check already reads the bad version.json.
        System.setProperty(AppUpdate.BASE_URL_PROPERTY, serverUrl + "bad/");
        MainActivity activity = start();
        click(dialogWith("Une nouvelle version"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog error =
                dialogWith("Mise a jour non telechargee : Le controle SHA-256 a echoue.");
        TextView title = error.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Mise a jour", title.getText().toString());
        // The folder exists but is empty: a failed download leaves no file behind.
        assertEquals(0, new File(activity.getCacheDir(), "apk-updates").list().length);
    }

    @Test
    public void anotherSignerIsRefused() throws Exception {
        // Arbitrary bytes as the installed signer, so the downloaded APK's real signer cannot
        // match.
        installedSigner(new Signature(new byte[] {1, 2, 3}));
        start();
        click(dialogWith("Une nouvelle version"), AlertDialog.BUTTON_POSITIVE);
        dialogWith("La signature de l'APK ne correspond pas a l'application installee.");
    }

    @Test
    public void installAsksForThePermissionThenOpensTheInstaller() throws Exception {
        MainActivity activity = start();
        Intent settings = askedForThePermission();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.myapplication", settings.getDataString());
        // Granted before returning, so the updater goes on to the installer on the next resume.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        returnFromSettings(settings);
        // Polled because the installer is started only after the updater has handled the returned
        // result.
        waitUntil("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString()
                .startsWith("content://com.example.myapplication.updates/"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusedPermissionShowsTheErrorAndDefers() throws Exception {
        MainActivity activity = start();
        // Without setCanRequestPackageInstalls(true) the return from settings counts as a refusal.
        returnFromSettings(askedForThePermission());
        dialogWith("Installation non autorisee.");
        // Version 2 is recorded as deferred in the "app_updates" preferences.
        assertEquals(2, activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                .getLong("deferred_version", 0));
    }

    private MainActivity start() {
        // setup() runs create through resume, which starts the updater's first check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private AlertDialog downloaded() throws Exception {
        click(dialogWith("Une nouvelle version"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog offer = dialogWith("Le telechargement a ete verifie.");
        // The verified download turns the dialog's positive button into "Installer".
        assertEquals("Installer", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        return offer;
    }

    private Intent askedForThePermission() throws Exception {
        click(downloaded(), AlertDialog.BUTTON_POSITIVE);
        click(dialogWith("Android demande d'autoriser"), AlertDialog.BUTTON_POSITIVE);
        // The settings screen is the activity started after accepting the explanation dialog.
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(settings);
        return settings;
    }

    /** As Android does it: the result arrives while the activity starts again, before onResume. */
    private void returnFromSettings(Intent settings) {
        controller.pause().stop();
        // RESULT_CANCELED is sent in both permission tests; whether installation goes ahead
        // depends only on canRequestPackageInstalls.
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
    }

    private void waitForTheCheck() throws InterruptedException {
        Object updater = ReflectionHelpers.getField(controller.get(), "updater");
        // Reads the updater's private "busy" flag and waits until it is false, meaning the check
        // has ended.
        waitUntil("the check", () -> !ReflectionHelpers.<Boolean>getField(updater, "busy"));
    }

    private static AlertDialog dialogWith(String text) throws InterruptedException {
        waitUntil("a dialog showing: " + text,
                () -> showingDialog() != null && message(showingDialog()).contains(text));
        return showingDialog();
    }

    /** Runs the UI thread, with the updater's worker, until the condition holds. */
    private static void waitUntil(String what, BooleanSupplier condition)
            throws InterruptedException {
        // 500 rounds with a 10 ms sleep give the worker about five seconds of sleep time before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs the UI tasks posted so far, including those the worker thread hands back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Waited in vain for " + what);
    }

    private static AlertDialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and it is cast to AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog without a message view reads as the empty string.
        return message == null ? "" : message.getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click so the work its handler posts runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
