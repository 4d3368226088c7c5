// Stand-in for AdMob's NativeAd (no ad service here): holds the Image type of a native ad's assets.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
