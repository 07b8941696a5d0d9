// Stand-in for the Facebook SDK's AppLinkData (ad measurement; the real SDK needs a Facebook app id
// and client token). The deferred link that a server would hold is the one set through
// setDeferredAppLinkData, none until then. As in the SDK, the answer comes on a background thread.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private static AppLinkData deferred;
    private final Uri targetUri;
    private final String ref;
    private final String promotionCode;

    /**
     * Public so a test can build a link; the SDK's AppLinkData has no public constructor.
     */
    public AppLinkData(Uri targetUri, String ref, String promotionCode) {
        this.targetUri = targetUri;
        this.ref = ref;
        this.promotionCode = promotionCode;
    }

    public static void setDeferredAppLinkData(AppLinkData appLinkData) {
        deferred = appLinkData;
    }

    /**
     * Answers later, on a background thread, with the deferred link or null.
     */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        final AppLinkData found = deferred;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onDeferredAppLinkDataFetched(found);
            }
        }).start();
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public String getRef() {
        return ref;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
