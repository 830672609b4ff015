/*
 * Static hooks the screens call for their content-ad layout. loadContentAd empties the given
 * layout and hides it with GONE, so it takes no space, and onRestart does nothing; neither keeps
 * state between calls.
 */
package net.mivorio.dev524178.app498884;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which is not part of this build: no ads are requested or
 * shown, and the screens' ad layout stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the layout; the stand-in leaves it empty and hidden.
     */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Would refresh the ads when a screen comes back; the stand-in has nothing to refresh.
     */
    static void onRestart() {
    }
}
