/*
 * Converts ARGB pixel rows, pulled one row at a time through the callback, into GS v 0 raster
 * commands for a 384-dot-wide printer. It writes and flushes one command per band of at most 128
 * rows, so only one band buffer exists at a time.
 */
package com.example.myapplication;

import java.io.IOException;
import java.io.OutputStream;

final class ReceiptRaster {

    interface PixelRows {
        void read(int y, int[] rowPixels);
    }

    static final int WIDTH = 384;
    static final int MAX_HEIGHT = 16_000;
    private static final int BAND_HEIGHT = 128;

    private ReceiptRaster() {}

    static void write(OutputStream output, int width, int height, PixelRows pixelRows)
            throws IOException {
        if (width != WIDTH || height <= 0 || height > MAX_HEIGHT) {
            throw new IOException("Dimensions de facture invalides.");
        }
        // Dots pack eight per byte, rounded up, so the 384-dot width gives 48 bytes per row.
        int rowBytes = (width + 7) / 8;
        int[] rowPixels = new int[width];
        for (int top = 0; top < height; top += BAND_HEIGHT) {
            int bandHeight = Math.min(BAND_HEIGHT, height - top);
            // Eight header bytes plus the packed rows, e.g. 8 + 48 * 128 = 6152 for a full band;
            // each band gets a new zeroed array, so unset bits stay blank.
            byte[] command = new byte[8 + rowBytes * bandHeight];
            // GS v 0 raster bit image header: mode, width in bytes and height in dots (little-endian).
            command[0] = 0x1D;
            command[1] = 0x76;
            command[2] = 0x30;
            command[3] = 0;
            command[4] = (byte) rowBytes;
            command[5] = (byte) (rowBytes >> 8);
            command[6] = (byte) bandHeight;
            command[7] = (byte) (bandHeight >> 8);
            for (int row = 0; row < bandHeight; row++) {
                pixelRows.read(top + row, rowPixels);
                for (int x = 0; x < width; x++) {
                    int pixel = rowPixels[x];
                    int alpha = (pixel >>> 24) & 0xFF;
                    int red = (pixel >>> 16) & 0xFF;
                    int green = (pixel >>> 8) & 0xFF;
                    int blue = pixel & 0xFF;
                    // The weights sum to 256, so the shift keeps gray within 0 to 255.
                    int gray = (red * 77 + green * 150 + blue * 29) >> 8;
                    // Blend against a white background, then threshold to a printed dot.
                    int composited = (gray * alpha + 255 * (255 - alpha)) / 255;
                    if (composited < 180) {
                        // Bits run most significant first: x = 9 lands in byte 1 with mask 0x40.
                        command[8 + row * rowBytes + x / 8] |= 0x80 >>> (x % 8);
                    }
                }
            }
            output.write(command);
            output.flush();
        }
    }
}
