// Stand-in for Google Mobile Ads (not the real library): nothing to set up for in-memory ads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
