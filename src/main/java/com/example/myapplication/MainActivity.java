/*
 * Loads the web app into a WebView with JavaScript and DOM storage on. It shows the progress bar
 * while a page loads and an error text when the main page fails. The page reaches native code
 * through the object registered as "Printer". printReceipt turns a PNG data URL into a Bitmap.
 * print then picks the first bonded Bluetooth device of the imaging class, opens a serial-port
 * RFCOMM socket to it and streams the bitmap's rows through ReceiptRaster.write; each failure
 * comes back to the page as a French message. The AppUpdater built in onCreate receives the
 * activity's resume, pause and destroy calls.
 */
package com.example.myapplication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.UUID;

/**
 * The app's start: shows the web app in the WebView, lets its pages print receipts, and hands the
 * activity's lifecycle to the updater.
 */
public final class MainActivity extends AppCompatActivity {
    /** The web app lies on the update server's host, one folder above its APKs. */
    static final String WEB_URL = "https://updates.example/LOTTO/";
    /** The serial port profile, which Bluetooth receipt printers listen on. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set at the end of onCreate, which Android runs before onResume, onPause and onDestroy, so
     * those calls find it non-null.
     */
    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView txtError = findViewById(R.id.txtError);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Methods marked @JavascriptInterface run on a WebView thread rather than the UI thread,
        // so print blocks that thread during Bluetooth work and must hand UI calls to the UI
        // thread itself.
        webView.addJavascriptInterface(new Printer(), "Printer");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // A missing image or script leaves the page usable; only the page itself failing
                // hides it.
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    txtError.setText("Impossible de charger l'application : " +
                            error.getDescription());
                    txtError.setVisibility(View.VISIBLE);
                }
            }
        });
        // Loaded only after the client is set, so the first page already toggles the progress bar.
        webView.loadUrl(WEB_URL);
        updater = new AppUpdater(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.onResume();
    }

    @Override
    protected void onPause() {
        updater.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.close();
        super.onDestroy();
    }

    /** Called by the web page as Printer.printReceipt(canvas.toDataURL()). */
    final class Printer {
        /** Returns "" once printed, else the French message of what went wrong. */
        @JavascriptInterface
        public String printReceipt(String image) {
            try {
                // A data URL: "data:image/png;base64," followed by the PNG.
                byte[] png = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
                // decodeByteArray returns null for bytes it cannot read as an image, which becomes
                // the page's message here.
                Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (bitmap == null) {
                    throw new IOException("Image de facture illisible.");
                }
                print(bitmap);
                return "";
            } catch (IOException e) {
                // The page tells success from failure by the empty string that the try block
                // returns.
                return e.getMessage();
            }
        }
    }

    private void print(Bitmap bitmap) throws IOException {
        // Before Android 12 the install-time BLUETOOTH permission is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
            // requestPermissions goes to the UI thread; this print still fails, and the page must
            // call printReceipt again once the user allows Bluetooth.
            runOnUiThread(() -> requestPermissions(
                    new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1));
            throw new IOException("Autorisez le Bluetooth, puis imprimez a nouveau.");
        }
        // getAdapter is null on a device without Bluetooth; printer then stays null and the
        // no-printer message is returned.
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice printer = null;
        if (adapter != null) {
            // The first bonded device whose major class is imaging wins; with several such devices
            // the choice follows the set's iteration order.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass type = device.getBluetoothClass();
                if (type != null &&
                        type.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    printer = device;
                    break;
                }
            }
        }
        if (printer == null) {
            throw new IOException("Aucune imprimante Bluetooth appairee.");
        }
        // try-with-resources closes the socket whether writing ends or fails; connect and write
        // errors reach printReceipt's catch, and their message goes to the page.
        try (BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
            socket.connect();
            // The callback fills row with the ARGB pixels of line y, using the row length as both
            // width and stride; ReceiptRaster decides which dimensions it accepts.
            ReceiptRaster.write(socket.getOutputStream(), bitmap.getWidth(), bitmap.getHeight(),
                    (y, row) -> bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1));
        }
    }
}
