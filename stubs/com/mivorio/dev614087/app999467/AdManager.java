// Stand-in for the app builder's ad service (AdManager), which is not rebuilt: no ad is ever
// loaded, and the ad container handed to it stays empty and gone.
package com.mivorio.dev614087.app999467;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    private static LinearLayout lastContainer;

    /**
     * Loads the content ad into the container: here it empties the container and hides it.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        lastContainer = container;
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    /**
     * A restarted screen reloads the last content ad.
     */
    public static void onActivityRestart() {
        loadContentAd(null, lastContainer);
    }
}
