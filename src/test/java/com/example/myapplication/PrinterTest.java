/*
 * Calls MainActivity's Printer object as the page would, with Robolectric's Bluetooth shadows
 * supplying one bonded imaging-class device. One test compares the bytes that reach the printer's
 * socket with what ReceiptRaster.write produces for the same pixels. The other test removes
 * print's preconditions one by one and checks each returned message.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Printer.printReceipt as the web page calls it; Robolectric's Bluetooth is the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private MainActivity activity;
    private MainActivity.Printer printer;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void pairedPrinter() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object comes from the WebView's shadow under the name onCreate registered, so the
        // test calls the same instance the page would.
        printer = (MainActivity.Printer) shadowOf(
                (android.webkit.WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("Printer");
        // Granted so print passes its BLUETOOTH_CONNECT check on Android 12 and later.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The imaging major class is what print looks for among bonded devices.
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }

    @Test
    public void printsTheReceiptAsRasterBands() throws Exception {
        // Taller than one band of 128 rows, with dots in both bands.
        BufferedImage receipt = new BufferedImage(384, 200, BufferedImage.TYPE_INT_ARGB);
        // Columns 21 to 299 are black on every row whose index is not a multiple of 3, so both the
        // 128-row band and the 72-row band carry dots.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 384; x++) {
                receipt.setRGB(x, y, x > 20 && x < 300 && y % 3 != 0 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes come from ReceiptRaster fed straight from the image. The test
        // therefore checks the route through data URL, PNG, Bitmap and socket, not the raster
        // format.
        ReceiptRaster.write(expected, 384, 200,
                (y, row) -> receipt.getRGB(0, y, 384, 1, row, 0, 384));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The pipe holds little, so it is read while the app writes.
        FutureTask<byte[]> printed = new FutureTask<>(() -> sink.readNBytes(expected.size()));
        // The reader thread takes exactly as many bytes as expected, so the app's writes never
        // fill the pipe and stall.
        new Thread(printed).start();
        assertEquals("", printer.printReceipt(dataUrl(receipt)));
        // The ten-second limit turns a stalled write into a failure instead of a hang.
        assertArrayEquals(expected.toByteArray(), printed.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void reportsWhatStopsThePrint() throws Exception {
        // ReceiptRaster refuses a width of 200, and it runs only after the permission and printer
        // checks have passed.
        BufferedImage narrow = new BufferedImage(200, 50, BufferedImage.TYPE_INT_ARGB);
        assertEquals("Dimensions de facture invalides.", printer.printReceipt(dataUrl(narrow)));
        // Removing the printer trips the earlier check, and denying the permission then trips the
        // earliest, so the three messages follow the order of the checks in print.
        shadowOf(adapter).setBondedDevices(Set.of());
        assertEquals("Aucune imprimante Bluetooth appairee.",
                printer.printReceipt(dataUrl(narrow)));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("Autorisez le Bluetooth, puis imprimez a nouveau.",
                printer.printReceipt(dataUrl(narrow)));
        // Runs the main looper's pending work so the permission request sent through runOnUiThread
        // is recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** What a page's canvas.toDataURL() gives. */
    private static String dataUrl(BufferedImage image) throws Exception {
        // PNG bytes, Base64-encoded after the prefix that printReceipt cuts off at the comma.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
