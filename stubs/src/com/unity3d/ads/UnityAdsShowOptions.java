// Stand-in for the Unity Ads SDK, which is not served.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
