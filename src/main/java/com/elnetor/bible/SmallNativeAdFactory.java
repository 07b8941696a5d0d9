/*
 * Builds a compact native ad view with an icon, headline, body and call to action but no media
 * view. It inflates the layout, fills and registers each child, then binds the ad with setNativeAd
 * last. The customOptions entry "theme_name" sets the headline colour and button drawable, and
 * "theme" set to 1 enables the button restyling.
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

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

class SmallNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    private final Context context;
    SmallNativeAdFactory(Context context) {
        this.context = context;
    }
    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        NativeAdView nativeAdView = (NativeAdView)
                LayoutInflater.from(context).inflate(R.layout.ad_native_small, null);

        TextView labelView = nativeAdView.findViewById(R.id.ad_label_small);
        ImageView iconView = nativeAdView.findViewById(R.id.ad_icon_small);
        NativeAd.Image image = nativeAd.getIcon();
        if (image != null) {
            iconView.setImageDrawable(image.getDrawable());
        } else {
            // Without an icon, the label's margin params get 16 px left and right margins and are
            // applied to the widget container. The icon stays INVISIBLE so it keeps its space, and
            // it is still registered.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) labelView.getLayoutParams();
            layoutParams.setMargins(16, 0, 16, 0);
            nativeAdView.findViewById(R.id.ad_widget_small).setLayoutParams(layoutParams);
            iconView.setVisibility(View.INVISIBLE);
        }
        nativeAdView.setIconView(iconView);



        TextView headlineView = nativeAdView.findViewById(R.id.ad_headline_small);
        headlineView.setText(nativeAd.getHeadline());

        String theme = (String) customOptions.get("theme_name");

        // "dark" gives white headline text with a partial alpha byte of 0xB3; other themes keep
        // the layout colour.
        if(theme.equals("dark")) {
            headlineView.setTextColor(0xB3FFFFFF);
        }

        nativeAdView.setHeadlineView(headlineView);

        TextView bodyTextView = nativeAdView.findViewById(R.id.ad_caption_small);
        bodyTextView.setText(nativeAd.getBody());

        // A null body is hidden but still takes its space, since INVISIBLE is used.
        bodyTextView.setVisibility(nativeAd.getBody() == null ? View.INVISIBLE : View.VISIBLE);

        nativeAdView.setBodyView(bodyTextView);

        Button callToAction = nativeAdView.findViewById(R.id.ad_button_small);
        String cta = nativeAd.getCallToAction();
        if (cta != null) {
            callToAction.setText(cta);

            // The button is restyled only for theme 1: "coffee" gives button_alt, "nature" and
            // "dark" give button_teal, and anything else gives button_green.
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

            nativeAdView.setCallToActionView(callToAction);
        } else {
            // Without a call to action the button stays INVISIBLE and is not registered.
            callToAction.setVisibility(View.INVISIBLE);
        }
        nativeAdView.setNativeAd(nativeAd);
        return nativeAdView;
    }
}
