// Stand-in for the ad SDK's NativeExpressAdView, which no registry here serves: an empty view
// with no ad, as on a machine with no ad network. Only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An ad banner that never has an ad to show.
 */
public final class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
