// Stand-in for the Google Mobile Ads SDK's AdSize (an ad service, not rebuilt).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
