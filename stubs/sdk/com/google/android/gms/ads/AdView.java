/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a banner view. A load fills on the main looper for a
 * non-empty unit id and fails for an empty one; pause, resume and destroy are logged (tag AdView). */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private String adUnitId = null;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener = null;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null)
                return;
            if (TextUtils.isEmpty(adUnitId))
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill"));
            else
                adListener.onAdLoaded();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), adSize.getHeightInPixels(getContext()));
    }

    public void pause() {
        Log.d("AdView", "pause");
    }

    public void resume() {
        Log.d("AdView", "resume");
    }

    public void destroy() {
        Log.d("AdView", "destroy");
    }
}
