/*
 * Builds a native ad view with an icon, star rating, headline, body, media and call to action,
 * registering each filled child with the NativeAdView before binding the ad. The layout has two
 * headline TextViews. With an icon, the icon and rating replace ad_headline_sdk; without one,
 * ad_headline_sdk is shown. The headline text always goes into ad_headline. customOptions supplies
 * "theme_name" for the headline colour and button drawable, and "theme" to switch button restyling
 * on.
 */
package com.elnetor.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

class RatingNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    private final Context context;
    RatingNativeAdFactory(Context context) {
        this.context = context;
    }
    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        NativeAdView nativeAdView = (NativeAdView)
                LayoutInflater.from(context).inflate(R.layout.ad_native_rating, null);

        TextView headline = nativeAdView.findViewById(R.id.ad_headline_sdk);
        ImageView ivImage = nativeAdView.findViewById(R.id.ad_icon);
        RatingBar rbRating = nativeAdView.findViewById(R.id.ad_rating);
        // The rating view is registered first so getStarRatingView can show or hide it below.
        nativeAdView.setStarRatingView(rbRating);



        if (nativeAd.getIcon() != null) {
            ivImage.setVisibility(View.VISIBLE);
            headline.setVisibility(View.GONE);
            ivImage.setImageDrawable(nativeAd.getIcon().getDrawable());
            // A rating appears only alongside an icon. For example, a rating of 4.5 sets the bar
            // to 4.5f and makes it VISIBLE, while a null rating hides it with GONE.
            if (nativeAd.getStarRating() == null) {
                nativeAdView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }
            nativeAdView.setIconView(ivImage);
        } else {
            // Without an icon, the icon and rating are GONE, ad_headline_sdk is shown instead, and
            // no icon view is registered.
            ivImage.setVisibility(View.GONE);
            headline.setVisibility(View.VISIBLE);
            nativeAdView.getStarRatingView().setVisibility(View.GONE);
        }

        // Reuses the variable for the second headline view; ad_headline_sdk keeps only the
        // visibility set above.
        headline = nativeAdView.findViewById(R.id.ad_headline);
        headline.setText(nativeAd.getHeadline());

        String theme = (String) customOptions.get("theme_name");

        // Only "dark" recolours the headline, to white with a partial alpha byte of 0xB3.
        if(theme.equals("dark")) {
            headline.setTextColor(0xB3FFFFFF);
        }

        nativeAdView.setHeadlineView(headline);

        // The body and media views are registered only when that asset exists; otherwise they keep
        // their layout state.
        if (nativeAd.getBody() != null) {
            TextView bodyView = nativeAdView.findViewById(R.id.ad_caption);
            bodyView.setText(nativeAd.getBody());

            bodyView.setVisibility(nativeAd.getBody() == null ? View.INVISIBLE : View.VISIBLE);

            nativeAdView.setBodyView(bodyView);
        }

        if (nativeAd.getMediaContent() != null) {
            MediaView mv = nativeAdView.findViewById(R.id.ad_media);
            mv.setMediaContent(nativeAd.getMediaContent());
            nativeAdView.setMediaView(mv);
        }

        Button callToAction = nativeAdView.findViewById(R.id.ad_button);
        String cta = nativeAd.getCallToAction();
        if (cta != null) {
            callToAction.setText(cta);

            // Restyling happens only when "theme" is 1. The fallback drawable here is button_blue,
            // where the media and small factories use button_green.
            int button = (Integer) customOptions.get("theme");

            if(button == 1) {
                if (theme.equals("coffee")) {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_alt, null));
                } else if (theme.equals("nature")) {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_teal, null));
                } else if (theme.equals("dark")) {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_teal, null));
                } else {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_blue, null));
                }
            }

            nativeAdView.setCallToActionView(callToAction);

        } else {
            // A missing call to action leaves the button INVISIBLE and unregistered.
            callToAction.setVisibility(View.INVISIBLE);
        }
        nativeAdView.setNativeAd(nativeAd);
        return nativeAdView;
    }
}
