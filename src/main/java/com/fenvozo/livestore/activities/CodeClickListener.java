/*
 * Click handler that forwards each press to submitCode on the activity given to its constructor.
 */
package com.fenvozo.livestore.activities;

import android.view.View;

public class CodeClickListener implements View.OnClickListener {

    private final BisanCodeActivity activity;

    public CodeClickListener(BisanCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitCode();
    }
}
