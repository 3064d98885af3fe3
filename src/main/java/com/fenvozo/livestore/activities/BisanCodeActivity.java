/*
 * Builds an activation-code screen entirely in code, with a QR panel on the left and a numeric
 * code form on the right, and prefills any code saved earlier in bisan_code_prefs. A button press
 * calls submitCode, which checks the length, disables the button and hands the code to a
 * CodeSubmitRunnable on a new thread. That runnable either opens MainActivity and finishes this
 * activity, or posts a CodeUiRunnable that writes a message to statusText and re-enables btnLogin.
 */
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvozo.livestore.utils.BisanTicker;

public class BisanCodeActivity extends Activity {

    /**
     * These views are public because the helper classes CodeSubmitRunnable and CodeUiRunnable read
     * them directly, and they are null until onCreate assigns them.
     */
    public EditText codeInput;
    public TextView statusText;
    public Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The horizontal root places the QR box and the form side by side. All padding, margins
        // and fixed sizes in this method are raw pixels rather than dp, so they look smaller on
        // denser screens.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0B1120);
        root.setPadding(48, 32, 48, 32);

        /* ================= QR أولًا ================= */

        LinearLayout qrBox = new LinearLayout(this);
        qrBox.setOrientation(LinearLayout.VERTICAL);
        qrBox.setGravity(Gravity.CENTER);

        GradientDrawable qrBg = new GradientDrawable();
        qrBg.setColor(0xFF121A2D);
        qrBg.setCornerRadius(24);
        qrBg.setStroke(2, 0xFFFFD700);
        qrBox.setBackground(qrBg);
        qrBox.setPadding(32, 32, 32, 32);

        ImageView qrImage = new ImageView(this);
        qrImage.setBackgroundColor(0xFFFFFFFF);
        qrImage.setPadding(12, 12, 12, 12);
        qrBox.addView(qrImage, new LinearLayout.LayoutParams(260, 260));

        TextView qrText = new TextView(this);
        qrText.setText("امسح الباركود للتواصل والتفعيل");
        qrText.setTextColor(0xFFFFD700);
        qrText.setTextSize(15);
        qrText.setGravity(Gravity.CENTER);
        qrText.setPadding(0, 20, 0, 0);
        qrBox.addView(qrText);

        LinearLayout.LayoutParams qrParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        qrParams.rightMargin = 56;

        root.addView(qrBox, qrParams);

        // BisanTicker.loadQr is given the already attached ImageView to fill with the QR image.
        BisanTicker.loadQr(this, qrImage);

        /* ================= فورم الإدخال ================= */

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText("BISAN TV PRO");
        title.setTextColor(0xFFFFD700);
        title.setTextSize(34);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        form.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("أدخل كود التفعيل الرقمي للاتصال بسيرفراتك");
        subtitle.setTextColor(0xFFCCCCCC);
        subtitle.setTextSize(18);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, 12, 0, 32);
        form.addView(subtitle);

        codeInput = new EditText(this);
        codeInput.setHint("12345678");
        codeInput.setHintTextColor(0xFF888888);
        codeInput.setTextColor(0xFFFFFFFF);
        codeInput.setTextSize(28);
        codeInput.setGravity(Gravity.CENTER);
        // The numeric input type only selects the keyboard and input; submitCode checks the length
        // but not the content.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        codeInput.setPadding(22, 16, 22, 16);

        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(0xFF1D273B);
        inputBg.setCornerRadius(16);
        inputBg.setStroke(3, 0xFFFFD700);
        codeInput.setBackground(inputBg);

        // CodeSubmitRunnable writes saved_code only after the server accepts the code and returns
        // at least one URL, so this prefills the last accepted code. On a first run the field
        // stays empty and shows its hint.
        String saved =
                getSharedPreferences("bisan_code_prefs", MODE_PRIVATE)
                        .getString("saved_code", "");

        if (saved != null && saved.length() > 0) {
            codeInput.setText(saved);
        }

        LinearLayout.LayoutParams inputParams =
                new LinearLayout.LayoutParams(470, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.bottomMargin = 24;

        form.addView(codeInput, inputParams);

        btnLogin = new Button(this);
        btnLogin.setText("دخول واتصال");
        btnLogin.setTextColor(0xFF0B1120);
        btnLogin.setTextSize(22);
        btnLogin.setTypeface(Typeface.DEFAULT_BOLD);

        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(0xFFFFD700);
        buttonBg.setCornerRadius(16);

        btnLogin.setBackground(buttonBg);
        btnLogin.setFocusable(true);

        // CodeClickListener only forwards the click to submitCode.
        btnLogin.setOnClickListener(new CodeClickListener(this));

        form.addView(btnLogin,
                new LinearLayout.LayoutParams(470, 68));

        // statusText starts empty and later shows the validation error, the progress text, or a
        // failure message set by CodeUiRunnable.
        statusText = new TextView(this);
        statusText.setTextColor(0xFFFFFFFF);
        statusText.setTextSize(16);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, 20, 0, 0);
        form.addView(statusText);

        root.addView(form, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Runs on the UI thread. Input is trimmed and rejected below 6 characters, so " 12345 "
     * becomes 5 characters and shows the error without any request.
     */
    public void submitCode() {

        String code = codeInput.getText().toString().trim();

        if (code.length() < 6) {
            statusText.setText("يرجى إدخال كود رقمي صحيح (6 أرقام على الأقل)");
            return;
        }

        // Disabling the button stops a second tap from starting a parallel request. Only
        // CodeUiRunnable re-enables it, after a failure.
        btnLogin.setEnabled(false);
        statusText.setText("جاري التحقق من الكود...");

        // The request runs on its own thread because Android does not allow network I/O on the
        // main thread.
        new Thread(new CodeSubmitRunnable(this, code)).start();
    }
}
