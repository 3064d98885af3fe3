/*
 * Posted through runOnUiThread after a failed submission to show the message in statusText and
 * re-enable btnLogin.
 */
package com.fenvozo.livestore.activities;

public class CodeUiRunnable implements Runnable {

    private final BisanCodeActivity activity;
    private final String msg;

    public CodeUiRunnable(BisanCodeActivity activity, String msg) {
        this.activity = activity;
        this.msg = msg;
    }

    @Override
    public void run() {
        activity.statusText.setText(msg);
        activity.btnLogin.setEnabled(true);
    }
}
