// Stand-in for the Unity Ads banner, which is not served: an empty view that never fills.
package com.unity3d.services.banners;

import android.app.Activity;
import android.view.View;

public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);
        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);
        void onBannerClick(BannerView bannerAdView);
        void onBannerLeftApplication(BannerView bannerAdView);
        void onBannerShown(BannerView bannerAdView);
    }

    private final String placementId;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public String getPlacementId() { return placementId; }
    public IListener getListener() { return listener; }
    public void setListener(IListener listener) { this.listener = listener; }

    /**
     * Here load always posts a "no fill" failure, while the real Unity Ads banner requests an ad
     * and may report it loaded.
     */
    public void load() {
        post(() -> { if (listener != null) listener.onBannerFailedToLoad(this, new BannerErrorInfo("no fill")); });
    }

    public void destroy() { listener = null; }
}
