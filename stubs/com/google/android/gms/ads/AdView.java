// Stand-in for Google Mobile Ads (not the real library): a banner whose load always succeeds and
// shows a plain "Advertisement" placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends LinearLayout {
    private AdListener listener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getChildCount() == 0) {
                TextView text = new TextView(getContext());
                text.setText("Advertisement");
                addView(text);
                setBackgroundColor(0xFFDDDDDD);
            }
            listener.onAdLoaded();
        });
    }
}
