package com.obrito.actifqiblat;

import android.app.Activity;

/**
 * The launcher activity: the qibla screen.
 */
public class MainActivity extends Activity {
}
