/*
 * Fills the activation screen's ImageView with a QR code of this device's ID, so that the one who
 * activates the device can read it from the screen.
 */
package com.fenvozo.livestore.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class BisanTicker {

    private static final int QR_SIZE = 260;

    public static void loadQr(Activity activity, ImageView imageView) {
        // Read as CodeSubmitRunnable reads it, so the QR shows the ID that the server is sent.
        String deviceId = Settings.Secure.getString(
                activity.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        if (deviceId == null) deviceId = "unknown_device";

        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(deviceId, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        } catch (WriterException e) {
            return;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        imageView.setImageBitmap(bitmap);
    }
}
