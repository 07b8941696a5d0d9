// Stand-in for the Google Mobile Ads SDK's MediaContent (an ad service; its AAR is not served).
package com.google.android.gms.ads;

/**
 * Empty, unlike the SDK's interface, which declares getAspectRatio among others.
 */
public interface MediaContent {
}
