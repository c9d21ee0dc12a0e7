// Stand-in for the Unity Ads SDK, which is not served: it fills no ads and answers through the
// same callbacks, so the app falls back to its own picture ads.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean initialized;

    private UnityAds() {}

    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        MAIN.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                if (listener != null) listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "no game id");
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }


    /**
     * Unlike the Unity Ads SDK, which fetches ads and can call onUnityAdsAdLoaded, this stub never
     * loads one: load reports NO_FILL or INITIALIZE_FAILED, and show always reports a failure.
     */
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        MAIN.post(() -> {
            if (initialized) listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
            else listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialised");
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
                            IUnityAdsShowListener listener) {
        MAIN.post(() -> listener.onUnityAdsShowFailure(placementId,
                initialized ? UnityAdsShowError.NOT_READY : UnityAdsShowError.NOT_INITIALIZED,
                initialized ? "no fill" : "not initialised"));
    }
}
