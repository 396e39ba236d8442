// Stand-in for the ad service's banner view, which is not rebuilt: it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The size is dropped here, while the library keeps it for the banner.
     */
    public void setAdSize(AdSize adSize) {
    }

    // No ad service can be reached, so no banner is ever filled.
    public void loadAd(AdRequest adRequest) {
    }
}
