/*
 * Offers ad hooks whose bodies are empty, so both calls return at once and change nothing.
 */
package com.galtetro.kamela;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the
 * ad layout empty.
 */
class AdHelper {
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void resume() {
    }
}
