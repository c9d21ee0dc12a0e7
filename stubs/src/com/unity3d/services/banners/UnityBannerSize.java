// Stand-in for the Unity Ads banner size, which is not served.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public final int width;
    public final int height;

    public UnityBannerSize(int width, int height) { this.width = width; this.height = height; }
}
