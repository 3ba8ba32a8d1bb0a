package com.example.myapplication;

import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android's own APK parser needs to read a signed APK under Robolectric, so that
 * getPackageArchiveInfo returns the update's signers.
 */
final class ApkReadingShadows {
    private ApkReadingShadows() {}

    /** Reads a region with a positional read: Android's mmap and DirectByteBuffer are not here. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class PlainFileDataSource {
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(
                @org.robolectric.annotation.ClassName("android.util.apk.DataDigester")
                Object digester, long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Not closed: the descriptor belongs to the parser.
            FileInputStream input = new FileInputStream(fd);
            while (buffer.hasRemaining()) {
                if (input.getChannel().read(buffer, position + buffer.position()) < 0) {
                    throw new java.io.EOFException();
                }
            }
            buffer.flip();
            Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buffer);
        }
    }

    /** Lets the real SigningInfo run; Robolectric's own shadow returns no signers. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {
    }
}
