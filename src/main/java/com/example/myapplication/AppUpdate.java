/*
 * Holds one update description from the server manifest and checks a downloaded APK stream against
 * it. The constructor rejects any field outside fixed formats and ranges with an IOException, so
 * every instance is already validated. The hash is stored in lower case so it can be compared with
 * the hex text built during copying. isAvailable compares the update with the installed version
 * and the device SDK. downloadUrl appends the file name to the base address. copyVerified streams
 * the bytes while enforcing the announced size, reports progress and finally checks the SHA-256
 * digest.
 */
package com.example.myapplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AppUpdate {
    static final String BASE_URL = "https://updates.example/LOTTO/APK_LAST_VERSION/";
    /** Points the updater at another server, such as a stand-in on this machine. */
    static final String BASE_URL_PROPERTY = "update.base.url";
    /**
     * Upper bound for size: 128 × 1024 × 1024 = 134,217,728 bytes.
     */
    static final long MAX_BYTES = 128L * 1024 * 1024;

    final String packageName, versionName, apkFile, sha256, notes;
    final long versionCode, size;
    final int minSdk;

    AppUpdate(String packageName, long versionCode, String versionName,
              String apkFile, long size, String sha256, int minSdk,
              String notes) throws IOException {
        // The patterns keep apkFile to one path segment ending in .apk, with no slash and no "..",
        // so downloadUrl can append it directly to the base URL; sha256 must be exactly 64 hex
        // digits.
        if (!"com.example.myapplication".equals(packageName) ||
                versionCode < 1 || versionCode > 2100000000L ||
                versionName == null || !versionName.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,31}") ||
                apkFile == null || !apkFile.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,100}\\.apk") ||
                apkFile.contains("..") || size < 1 || size > MAX_BYTES ||
                sha256 == null || !sha256.matches("[A-Fa-f0-9]{64}") ||
                minSdk < 1 || minSdk > 1000 ||
                notes == null || notes.length() > 2000) {
            throw new IOException("Informations de mise a jour invalides.");
        }
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkFile = apkFile;
        this.size = size;
        // Lower-cased because copyVerified builds the actual digest with lowercase %02x, so a
        // manifest hash in upper case still matches.
        this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.minSdk = minSdk;
        this.notes = notes;
    }

    boolean isAvailable(long installedVersion, int deviceSdk) {
        // Strictly newer only: an equal versionCode gives false. For example, installed 41, update
        // 42, minSdk 26 on SDK 34 gives true.
        return versionCode > installedVersion && minSdk <= deviceSdk;
    }

    /** BASE_URL, unless the system property BASE_URL_PROPERTY names another server. */
    static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, BASE_URL);
    }

    URL downloadUrl() throws IOException {
        // apkFile is appended with no separator, so the base address must end with '/'.
        return new URL(baseUrl() + apkFile);
    }

    /**
     * Bytes reach output as they are read, before the size and hash checks finish, so on any
     * IOException the caller must discard what was written.
     */
    void copyVerified(InputStream input, OutputStream output, Progress progress)
            throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[32 * 1024];
        long copied = 0;
        int reported = -1, read;
        while ((read = input.read(buffer)) != -1) {
            // Checked only after a read returns, so this does not end a read that is blocked.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Telechargement annule.");
            }
            copied += read;
            // Checked before writing, so a stream longer than size never gets more than size bytes
            // into output.
            if (copied > size) {
                throw new IOException("Le fichier depasse la taille annoncee.");
            }
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            // Integer percentage, for example size 1000 and copied 250 gives 25; the callback
            // fires only when the value changes, so at most once for each value from 0 to 100, and
            // it may throw to abort the copy.
            int percent = (int) (copied * 100 / size);
            if (percent != reported) {
                reported = percent;
                progress.update(percent);
            }
        }
        if (copied != size) {
            throw new IOException("Telechargement incomplet.");
        }
        StringBuilder result = new StringBuilder();
        // The mask turns the signed byte into 0 to 255, so a byte of -1 becomes "ff" and not a
        // negative number.
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!sha256.equals(result.toString())) {
            throw new IOException("Le controle SHA-256 a echoue.");
        }
    }

    interface Progress {
        void update(int percent) throws IOException;
    }
}
