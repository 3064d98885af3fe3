/*
 * Starts the app under Robolectric, its host: resolves the manifest's MAIN/LAUNCHER activity, sets
 * it up, types the code given as -Dcode into codeInput and clicks btnLogin, then prints what the
 * screen shows. Its name keeps it out of the plain test run; README gives the command.
 */
package com.fenvozo.livestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvozo.livestore.activities.BisanCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvozo.livestore");
        Class<? extends Activity> launcherClass = Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
        BisanCodeActivity screen = (BisanCodeActivity) activity;

        Intent next = null;
        String code = System.getProperty("code");
        if (code != null) {
            screen.codeInput.setText(code);
            screen.btnLogin.performClick();
            next = waitForAnswer(screen);
        }

        System.out.println("title: " + activity.getTitle());
        printViews(activity.getWindow().getDecorView());
        System.out.println("code field: " + screen.codeInput.getText());
        System.out.println("statusText: " + screen.statusText.getText());
        System.out.println("btnLogin enabled: " + screen.btnLogin.isEnabled());
        System.out.println("started next: "
                + (next == null ? "none" : next.getComponent().getClassName()));
    }

    /** Idles the main looper until btnLogin is enabled again or another activity was started. */
    public static Intent waitForAnswer(BisanCodeActivity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null || screen.btnLogin.isEnabled()) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** The text that the bitmap in the view decodes to, or null when it holds no bitmap. */
    public static String decodeQr(ImageView view) throws Exception {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(binary).getText();
    }

    private static void printViews(View view) throws Exception {
        if (view instanceof ImageView) {
            String text = decodeQr((ImageView) view);
            System.out.println("QR view: " + (text == null ? "no bitmap" : "bitmap, decodes to " + text));
        } else if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i));
        }
    }
}
