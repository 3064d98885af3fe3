/*
 * The rest of the app, which CodeSubmitRunnable opens once the code server accepts a code. The
 * activation screen's sources hold nothing of it, so it is a plain activity.
 */
package com.fenvozo.livestore;

import android.app.Activity;

public class MainActivity extends Activity {
}
