/*
 * Builds the view for a native ad that has a media area. It inflates a fixed layout, fills the
 * icon, headline, body, media and call-to-action children from the NativeAd, and registers each
 * filled child with the NativeAdView before binding the ad with setNativeAd. customOptions drives
 * the styling: the string "theme_name" picks the headline colour and the button drawable, and the
 * integer "theme" decides whether the button is restyled at all.
 */
package com.elnetor.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

class MediaNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    private final Context context;
    MediaNativeAdFactory(Context context) {
        this.context = context;
    }
    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        // Inflated with a null parent, so the returned view has no parent and the root's XML
        // layout attributes are not applied here.
        NativeAdView nativeAdView = (NativeAdView)
                LayoutInflater.from(context).inflate(R.layout.ad_native_media, null);

        TextView labelView = nativeAdView.findViewById(R.id.ad_label_media);
        ImageView iconView = nativeAdView.findViewById(R.id.ad_icon_media);
        NativeAd.Image image = nativeAd.getIcon();
        if (image != null) {
            iconView.setImageDrawable(image.getDrawable());
        } else {
            // Without an icon, the label's margin params get 16 px left and right margins and are
            // applied to the widget container. The icon turns INVISIBLE rather than GONE, so it
            // keeps its space.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) labelView.getLayoutParams();
            layoutParams.setMargins(16, 0, 16, 0);
            nativeAdView.findViewById(R.id.ad_widget_media).setLayoutParams(layoutParams);
            iconView.setVisibility(View.INVISIBLE);
        }
        // The icon view is registered in both branches, even when it is hidden.
        nativeAdView.setIconView(iconView);

        TextView headlineView = nativeAdView.findViewById(R.id.ad_headline_media);
        headlineView.setText(nativeAd.getHeadline());

        String theme = (String) customOptions.get("theme_name");

        // Only "dark" changes the headline colour, to white with a partial alpha byte of 0xB3;
        // every other theme keeps the layout's colour.
        if(theme.equals("dark")) {
            headlineView.setTextColor(0xB3FFFFFF);
        }

        nativeAdView.setHeadlineView(headlineView);

        TextView bodyTextView = nativeAdView.findViewById(R.id.ad_caption_media);
        bodyTextView.setText(nativeAd.getBody());

        // A null body leaves the view INVISIBLE, so it still takes its space in the layout.
        bodyTextView.setVisibility(nativeAd.getBody() == null ? View.INVISIBLE : View.VISIBLE);

        nativeAdView.setBodyView(bodyTextView);

        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media_view);
        mediaView.setMediaContent(nativeAd.getMediaContent());
        nativeAdView.setMediaView(mediaView);

        Button callToAction = nativeAdView.findViewById(R.id.ad_button_media);
        String cta = nativeAd.getCallToAction();
        if (cta != null) {
            callToAction.setText(cta);

            // The button background is replaced only when "theme" is 1. For example, theme 1 with
            // "nature" or "dark" gives button_teal, "coffee" gives button_alt, and any other name
            // gives button_green.
            int button = (Integer) customOptions.get("theme");

            if(button == 1) {
                if (theme.equals("coffee")) {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_alt, null));
                } else if (theme.equals("nature")) {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_teal, null));
                } else if (theme.equals("dark")) {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_teal, null));
                } else {
                    callToAction.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_green, null));
                }
            }

            // Only a present call to action is registered; a null one leaves the button INVISIBLE
            // and unregistered.
            nativeAdView.setCallToActionView(callToAction);

        } else {
            callToAction.setVisibility(View.INVISIBLE);
        }
        nativeAdView.setNativeAd(nativeAd);
        return nativeAdView;
    }
}
