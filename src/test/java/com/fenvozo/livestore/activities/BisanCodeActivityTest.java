package com.fenvozo.livestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvozo.livestore.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BisanCodeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openingPrefillsSavedCodeAndShowsDeviceIdAsQr() throws Exception {
        context.getSharedPreferences("bisan_code_prefs", Activity.MODE_PRIVATE)
                .edit().putString("saved_code", "24681357").commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-4f2a9c");

        BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

        assertEquals("24681357", activity.codeInput.getText().toString());
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView qr = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals("tv-4f2a9c", Launcher.decodeQr(qr));
    }

    @Test
    public void shortCodeAfterTrimShowsValidationWithoutRequest() throws Exception {
        BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

        activity.codeInput.setText(" 12345 ");
        activity.btnLogin.performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("يرجى إدخال كود رقمي صحيح (6 أرقام على الأقل)", activity.statusText.getText().toString());
        assertTrue(activity.btnLogin.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
