// Stand-in for the Unity Ads banner error, which is not served.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) { this.errorMessage = errorMessage; }
}
