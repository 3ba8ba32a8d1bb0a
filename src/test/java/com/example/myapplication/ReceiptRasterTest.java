/*
 * Checks the bytes ReceiptRaster.write produces for 384-dot rows. Each band of at most 128 rows
 * starts with an 8-byte header, followed by 48 bytes per row. The leftmost dot goes in the top
 * bit, and transparent pixels are blended over white before a gray threshold. Bad dimensions are
 * refused before any byte is written.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ReceiptRasterTest {
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Every row is white except row 0, whose first pixels are replaced by firstRow.
     */
    private static byte[] raster(int height, int... firstRow) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ReceiptRaster.write(output, 384, height, (y, row) -> {
            Arrays.fill(row, WHITE);
            if (y == 0) System.arraycopy(firstRow, 0, row, 0, firstRow.length);
        });
        return output.toByteArray();
    }

    @Test
    public void splitsTheReceiptIntoBandsOf128Rows() throws IOException {
        byte[] raster = raster(300);
        // 384 dots at 8 per byte give 48 bytes a row; 300 rows split into 128, 128 and 44, hence
        // three headers and 48 times 300 data bytes.
        int band = 8 + 48 * 128;
        assertEquals(3 * 8 + 48 * 300, raster.length);
        byte[] header = {0x1D, 0x76, 0x30, 0, 48, 0, (byte) 128, 0};
        assertArrayEquals(header, Arrays.copyOfRange(raster, 0, 8));
        assertArrayEquals(header, Arrays.copyOfRange(raster, band, band + 8));
        // Byte 6 of the header carries the band's row count, 44 for the last band.
        header[6] = 44;
        assertArrayEquals(header, Arrays.copyOfRange(raster, 2 * band, 2 * band + 8));
    }

    @Test
    public void putsTheLeftmostDotInTheHighestBit() throws IOException {
        int[] row = new int[10];
        Arrays.fill(row, WHITE);
        row[9] = 0xFF000000;
        byte[] raster = raster(1, row);
        // Byte 8 is the first data byte, holding dots 0 to 7, all white; dot 9 is the second dot
        // of byte 9, bit value 0x40.
        assertEquals(0, raster[8]);
        assertEquals(0x40, raster[9]);
    }

    @Test
    public void blendsOverWhiteThenThresholds() throws IOException {
        // Transparent black stays white; half-transparent black blends to gray 127, a dot; gray
        // 179 is a dot and gray 180 is not.
        byte[] raster = raster(1, 0x00000000, 0x80000000, 0xFFB3B3B3, 0xFFB4B4B4);
        // Only dots 1 and 2 print, giving 0x40 plus 0x20.
        assertEquals(0x60, raster[8]);
    }

    @Test
    public void refusesOtherDimensions() {
        ReceiptRaster.PixelRows white = (y, row) -> Arrays.fill(row, WHITE);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Width 383, zero rows and 16,001 rows are each refused, and the shared output stays empty
        // throughout.
        assertThrows(IOException.class, () -> ReceiptRaster.write(output, 383, 10, white));
        assertThrows(IOException.class, () -> ReceiptRaster.write(output, 384, 0, white));
        assertThrows(IOException.class, () -> ReceiptRaster.write(output, 384, 16_001, white));
        assertEquals(0, output.size());
    }
}
