/*
 * Plain JUnit checks of AppUpdate, with no Android runtime. They cover which fields its
 * constructor refuses and when isAvailable says yes. They also check how copyVerified copies a
 * download while checking its size and SHA-256 and reporting progress.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AppUpdateTest {
    private static final String PACKAGE = "com.example.myapplication";
    // SHA-256 of "abcd", in upper case as a server may write it.
    private static final String ABCD =
            "88D4266FD4E6338D13B845FCF289579D209C897823B9217DA3E161936F031589";

    private static AppUpdate update(String packageName, String versionName, String apkFile,
                                    long size, String sha256) throws IOException {
        // Every update built here has version code 2 and 28 as the SDK level that isAvailable
        // compares against; only the four varied fields change between calls.
        return new AppUpdate(packageName, 2, versionName, apkFile, size, sha256, 28, "");
    }

    @Test
    public void refusesInvalidFields() {
        // Each call breaks one field of an otherwise valid update: another package, a version name
        // with a space, a name leaving the folder, a double dot, a non-APK name, a zero size, a
        // size one byte over MAX_BYTES, and a digest that is not 64 hex digits.
        assertThrows(IOException.class, () -> update("com.other.app", "2.0", "a.apk", 4, ABCD));
        assertThrows(IOException.class, () -> update(PACKAGE, "2 beta", "a.apk", 4, ABCD));
        assertThrows(IOException.class, () -> update(PACKAGE, "2.0", "../a.apk", 4, ABCD));
        assertThrows(IOException.class, () -> update(PACKAGE, "2.0", "a..b.apk", 4, ABCD));
        assertThrows(IOException.class, () -> update(PACKAGE, "2.0", "a.zip", 4, ABCD));
        assertThrows(IOException.class, () -> update(PACKAGE, "2.0", "a.apk", 0, ABCD));
        assertThrows(IOException.class,
                () -> update(PACKAGE, "2.0", "a.apk", AppUpdate.MAX_BYTES + 1, ABCD));
        assertThrows(IOException.class, () -> update(PACKAGE, "2.0", "a.apk", 4, "abcd"));
    }

    @Test
    public void isAvailableOnlyWhenNewerAndSupported() throws IOException {
        AppUpdate update = update(PACKAGE, "2.0", "a.apk", 4, ABCD);
        // Installed code 1 below 2 with SDK 28 qualifies; the same code 2, or SDK 27 below 28,
        // does not.
        assertTrue(update.isAvailable(1, 28));
        assertFalse(update.isAvailable(2, 28));
        assertFalse(update.isAvailable(1, 27));
    }

    @Test
    public void copyVerifiedChecksSizeAndDigest() throws IOException {
        List<Integer> progress = new ArrayList<>();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The four bytes "abcd" match the announced size 4 and the upper-case digest, so the copy
        // succeeds and reports 100 percent only once.
        update(PACKAGE, "2.0", "a.apk", 4, ABCD).copyVerified(
                new ByteArrayInputStream("abcd".getBytes()), output, progress::add);
        assertEquals("abcd", output.toString());
        assertEquals(List.of(100), progress);
        // Five bytes exceed the size, three fall short, and four wrong bytes pass the size but
        // fail the digest, each with its own message.
        assertEquals("Le fichier depasse la taille annoncee.", copyError("abcde"));
        assertEquals("Telechargement incomplet.", copyError("abc"));
        assertEquals("Le controle SHA-256 a echoue.", copyError("abce"));
    }

    private static String copyError(String content) {
        return assertThrows(IOException.class, () -> update(PACKAGE, "2.0", "a.apk", 4, ABCD)
                .copyVerified(new ByteArrayInputStream(content.getBytes()),
                        new ByteArrayOutputStream(), percent -> { })).getMessage();
    }
}
