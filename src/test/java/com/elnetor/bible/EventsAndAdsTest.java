/*
 * Tests the events and ad_utils channels and the native ad factories under Robolectric, with a
 * MainActivity set up before each test and torn down after it. Facebook events are checked through
 * log lines under the AppEventsLogger tag. The deferred deep link is checked through a reply
 * polled until it lands on the main looper. AppLovin settings are read back from the SDK object.
 * Ads are checked by building NativeAdViews through GoogleMobileAdsPlugin.loadNativeAd from an Ad
 * subclass.
 */
package com.elnetor.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ryanheise.audioservice.AudioServicePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

@RunWith(RobolectricTestRunner.class)
public class EventsAndAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        // Each test gets a fresh activity, so channel and factory registration starts anew every
        // time.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
        // Clears the deferred link so a link left by one test cannot answer the next test's call.
        AppLinkData.setDeferredAppLinkData(null);
    }

    private static List<String> facebookEvents() {
        List<String> events = new ArrayList<>();
        // Each log item's message is one event line, kept in the order it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) events.add(item.msg);
        return events;
    }

    @Test
    public void facebookEventsAreLoggedOnceTheSdkIsInitialized() {
        // Before fb_sdk_init the call still answers 0, but nothing is logged.
        assertEquals(0, Dart.call("events", "fb_standard_event", "event_name", "ad_click", "ad_type", "banner").value);
        assertTrue(facebookEvents().isEmpty());

        assertEquals(0, Dart.call("events", "fb_sdk_init").value);
        Dart.call("events", "fb_standard_event", "event_name", "ad_paid", "value", 0.25, "currency", "USD", "content_type", "native", "content", "home");
        Dart.call("events", "fb_standard_event", "event_name", "ad_impression", "ad_type", "native");
        Dart.call("events", "fb_standard_event", "event_name", "ad_click", "ad_type", "banner");
        Dart.call("events", "fb_standard_event", "event_name", "subscribe", "value", 4.99, "subscription", "monthly", "currency", "EUR");
        // An unknown event name answers 0 and logs nothing, so only four lines are expected.
        assertEquals(0, Dart.call("events", "fb_standard_event", "event_name", "unknown").value);

        // The order follows the calls. ad_paid is logged as Purchase, with its value and currency
        // and with content and content_type under fb_ keys. subscribe keeps its value in the line
        // and puts its plan under the key Subscribe and its currency under fb_currency.
        assertEquals(List.of(
                "Purchase 0.25 USD {fb_content=home, fb_content_type=native}",
                "AdImpression {ad_type=native}",
                "AdClick {ad_type=banner}",
                "Subscribe 4.99 {Subscribe=monthly, fb_currency=EUR}"), facebookEvents());
    }

    @Test
    public void deferredDeepLinkIsAnsweredFromTheCallback() throws Exception {
        AppLinkData.setDeferredAppLinkData(new AppLinkData(Uri.parse("bible://plan/7"), "ad-42", "EASTER"));
        Dart reply = Dart.call("events", "fb_get_deeplink");
        // Not answered yet, because the SDK answers on its own thread and the reply is posted to
        // the main looper.
        assertFalse(reply.answered);
        Map<?, ?> link = answerOf(reply);
        assertEquals("bible://plan/7", link.get("uri"));
        assertEquals("ad-42", link.get("ref"));
        assertEquals("EASTER", link.get("promotionCode"));

        AppLinkData.setDeferredAppLinkData(null);
        // With no deferred link the reply is an empty map, not null.
        assertTrue(answerOf(Dart.call("events", "fb_get_deeplink")).isEmpty());
    }

    /**
     * Waits for the SDK's callback, which comes on its own thread; Flutter takes replies on the main
     * thread only.
     */
    private static Map<?, ?> answerOf(Dart reply) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so a posted
        // reply can run. If no reply ever comes, onMainThread stays false and the assert that
        // follows fails.
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.onMainThread);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void adUtilsSetTheAppLovinSettings() {
        AppLovinSdk sdk = AppLovinSdk.getInstance(app);
        // settings is read before the calls, so the asserts expect the calls to change this same
        // object.
        AppLovinSdkSettings settings = sdk.getSettings();
        assertEquals("max", sdk.getMediationProvider());
        // The formats stay one comma-separated string, stored unchanged under
        // disable_auto_retry_ad_formats.
        assertEquals(0, Dart.call("ad_utils", "max_disable_auto_retry", "ad_format", "INTER,REWARDED").value);
        assertEquals(0, Dart.call("ad_utils", "max_disable_auto_cache", "ad_unit_id", "unit-1").value);
        assertEquals(0, Dart.call("ad_utils", "max_enable_verbose_logging", "enable", true).value);
        assertEquals("INTER,REWARDED", settings.getExtraParameters().get("disable_auto_retry_ad_formats"));
        assertEquals("unit-1", settings.getExtraParameters().get("disable_b2b_ad_unit_ids"));
        assertTrue(settings.isVerboseLoggingEnabled());
        // An unknown method on either channel answers notImplemented, not an error.
        assertTrue(Dart.call("ad_utils", "no_such_method").notImplemented);
        assertTrue(Dart.call("events", "no_such_method").notImplemented);
    }

    /** The ad that an ad server would send. */
    private static final class Ad extends NativeAd {
        /**
         * The fields are package-visible so bare() and the asserts can reach them.
         */
        String headline = "Daily Bible";
        String body = "Read every day";
        String callToAction = "Install";
        Drawable icon = new ColorDrawable(Color.RED);
        /**
         * Only identity matters here: tests check that this same object reaches the media view.
         */
        MediaContent media = new MediaContent() {
        };
        Double rating = 4.5;

        @Override public String getHeadline() { return headline; }
        @Override public String getBody() { return body; }
        @Override public String getCallToAction() { return callToAction; }
        @Override public MediaContent getMediaContent() { return media; }
        @Override public Double getStarRating() { return rating; }

        @Override
        public Image getIcon() {
            // Returns null when icon is null, so bare() yields an ad with no icon.
            return icon == null ? null : new Image() {
                @Override
                public Drawable getDrawable() {
                    return icon;
                }
            };
        }

        /**
         * Mutates this ad in place, clearing everything but the headline and the rating, and
         * returns it for chaining.
         */
        Ad bare() {
            body = null;
            callToAction = null;
            icon = null;
            media = null;
            return this;
        }
    }

    /**
     * factoryId picks the layout (listTile, panel or splash). theme_name and theme go into the
     * options the factory reads.
     */
    private NativeAdView load(String factoryId, NativeAd ad, String themeName, int theme) {
        Map<String, Object> options = new HashMap<>();
        options.put("theme_name", themeName);
        options.put("theme", theme);
        return GoogleMobileAdsPlugin.loadNativeAd(AudioServicePlugin.getFlutterEngine(app), factoryId, ad, options);
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void eachFactoryFillsItsLayoutFromAFullAd() {
        Ad ad = new Ad();
        NativeAdView small = load("listTile", ad, "light", 0);
        NativeAdView media = load("panel", ad, "light", 0);
        NativeAdView splash = load("splash", ad, "light", 0);
        // All three factories fill the headline, body, call to action and icon in the same way.
        for (NativeAdView view : new NativeAdView[] {small, media, splash}) {
            assertSame(ad, view.getNativeAd());
            assertEquals("Daily Bible", text(view.getHeadlineView()));
            assertEquals("Read every day", text(view.getBodyView()));
            assertEquals(View.VISIBLE, view.getBodyView().getVisibility());
            assertEquals("Install", text(view.getCallToActionView()));
            assertSame(ad.icon, ((android.widget.ImageView) view.getIconView()).getDrawable());
        }
        // Only panel and splash have a media view. Splash hides ad_headline_sdk for a full ad but
        // shows it for a bare one, as factoriesHideWhatTheAdLacks checks.
        assertSame(ad.media, media.getMediaView().getMediaContent());
        assertSame(ad.media, splash.getMediaView().getMediaContent());
        assertEquals(View.GONE, splash.findViewById(R.id.ad_headline_sdk).getVisibility());
        assertEquals(View.VISIBLE, splash.getStarRatingView().getVisibility());
        assertEquals(4.5f, ((RatingBar) splash.getStarRatingView()).getRating(), 0f);
    }

    @Test
    public void factoriesHideWhatTheAdLacks() {
        // listTile makes missing parts INVISIBLE, so they keep their space, while splash makes
        // them GONE and leaves them unregistered.
        NativeAdView small = load("listTile", new Ad().bare(), "light", 0);
        assertEquals(View.INVISIBLE, small.findViewById(R.id.ad_icon_small).getVisibility());
        ViewGroup.MarginLayoutParams row = (ViewGroup.MarginLayoutParams) small.findViewById(R.id.ad_widget_small).getLayoutParams();
        // With no icon, the row gets 16-pixel margins on both sides.
        assertEquals(16, row.leftMargin);
        assertEquals(16, row.rightMargin);
        assertEquals(View.INVISIBLE, small.getBodyView().getVisibility());
        assertEquals(View.INVISIBLE, small.findViewById(R.id.ad_button_small).getVisibility());
        // Besides being hidden, the button is not registered as the call-to-action view.
        assertNull(small.getCallToActionView());

        NativeAdView splash = load("splash", new Ad().bare(), "light", 0);
        assertEquals(View.GONE, splash.findViewById(R.id.ad_icon).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ad_headline_sdk).getVisibility());
        // The rating is still 4.5 here, yet the bar is gone, so in splash its visibility does not
        // follow the rating alone.
        assertEquals(View.GONE, splash.getStarRatingView().getVisibility());
        assertNull(splash.getIconView());
        assertNull(splash.getBodyView());
        assertNull(splash.getMediaView());
        assertNull(splash.getCallToActionView());
    }

    private int buttonColor(NativeAdView view) {
        // Colors are compared rather than drawables, because getDrawable returns a new object on
        // each call.
        return ((GradientDrawable) view.getCallToActionView().getBackground()).getColor().getDefaultColor();
    }

    private int color(int drawable) {
        return ((GradientDrawable) app.getDrawable(drawable)).getColor().getDefaultColor();
    }

    @Test
    public void themeOnePicksTheButtonBackgroundByThemeName() {
        // With theme 1, theme_name picks the button: coffee gives button_alt, nature and dark give
        // button_teal, and light gives button_green on listTile but button_blue on splash.
        String[][] cases = {{"coffee", "listTile"}, {"nature", "panel"}, {"dark", "splash"}, {"light", "listTile"}, {"light", "splash"}};
        int[] expected = {R.drawable.button_alt, R.drawable.button_teal, R.drawable.button_teal, R.drawable.button_green, R.drawable.button_blue};
        for (int i = 0; i < cases.length; i++) {
            // The theme name is the assert message, so a failure names the case.
            assertEquals(cases[i][0], color(expected[i]), buttonColor(load(cases[i][1], new Ad(), cases[i][0], 1)));
        }
        // With theme 0, a dark panel still gets button_green, and its headline is white at alpha
        // 0xB3, about 70 percent.
        NativeAdView dark = load("panel", new Ad(), "dark", 0);
        assertEquals(color(R.drawable.button_green), buttonColor(dark));
        assertEquals(0xB3FFFFFF, ((TextView) dark.getHeadlineView()).getCurrentTextColor());
    }
}
