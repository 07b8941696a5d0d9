/*
 * Hosts the Flutter UI on the engine provided by AudioServicePlugin and bridges Dart to Android
 * through four method channels built here: activity_lifecycle, notification, events and ad_utils.
 * configureFlutterEngine registers the native ad factories, the AppLovin mediation setting, a
 * broadcast receiver and the channels. cleanUpFlutterEngine removes the factories and receiver and
 * clears the channel fields, so the next configure builds them again. Push extras from the
 * launching or newest intent wait in fields until Dart pulls them with get_intent. Calls that
 * cannot answer at once park their Result in pendingResults, keyed by method name, until
 * onActivityResult or the receiver completes it.
 */
package com.elnetor.bible;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ryanheise.audioservice.AudioServicePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import analytics.MaxNativeAdPlugin;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Reply slot for the request code 1 permission prompt; it is answered in
     * onRequestPermissionsResult.
     */
    MethodChannel.Result permissionResult;
    /**
     * Channel fields double as built-once flags: each setup method does nothing while its field is
     * non-null, and cleanUpFlutterEngine nulls them so a later configure builds fresh handlers.
     */
    MethodChannel notificationChannel;
    MethodChannel eventsChannel;
    MethodChannel adUtilsChannel;
    /**
     * Push extras copied from the launching or newest intent. messageId also acts as the flag that
     * get_intent still has data to hand over.
     */
    String messageId;
    String pushId;
    String from;
    String data;
    String type;
    String title;
    String content;
    String url;
    DeepLinkReceiver deepLinkReceiver;
    /**
     * Results whose reply comes later, keyed by the Dart method name. jump_settings_overlay is
     * answered in onActivityResult, and any key can be answered by a broadcast whose type extra
     * equals it.
     */
    final Map<String, MethodChannel.Result> pendingResults = new HashMap<>();
    AppEventsLogger facebookLogger;
    /**
     * Set by fb_sdk_init. Until then fb_standard_event logs nothing but still replies 0.
     */
    boolean facebookInitialized = false;

    // Completes a pending method call whose key arrives as the broadcast's "type" extra
    private class DeepLinkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");
            // Broadcasts with no type, or whose type has no parked Result, are dropped. value may
            // be null and is passed to Dart as is.
            if (type == null || pendingResults.get(type) == null) {
                return;
            }
            pendingResults.get(type).success(value);
        }
    }

    /**
     * Returns the engine held by AudioServicePlugin instead of letting FlutterActivity create its
     * own, so the activity attaches to the engine that plugin manages.
     */
    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return AudioServicePlugin.getFlutterEngine(context);
    }

    /**
     * Mirrors configureFlutterEngine: the three factory ids must match the ones registered there,
     * and the receiver is unregistered because it was registered there.
     */
    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine);
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "listTile");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "panel");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "splash");
        unregisterReceiver(deepLinkReceiver);
        notificationChannel = null;
        eventsChannel = null;
        adUtilsChannel = null;
    }

    /**
     * 1001 is the request code jump_settings_overlay uses to start OverlayActivity. When that
     * returns, the parked reply gets whether overlay permission is now held. Other codes go to
     * FlutterActivity so plugin results still arrive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && pendingResults.get("jump_settings_overlay") != null) {
            pendingResults.get("jump_settings_overlay").success(PushToastManager.getInstance().hasOverlayPermission());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the push extras of the launching intent; getStringExtra yields null for any extra
     * that is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            messageId = intent.getStringExtra("message_id");
            pushId = intent.getStringExtra("push_id");
            from = intent.getStringExtra("from");
            data = intent.getStringExtra("data");
            type = intent.getStringExtra("type");
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
            url = intent.getStringExtra("url");
        }
    }

    /**
     * Overwrites all eight fields from the new intent, so a later intent without push extras
     * clears data that get_intent has not yet read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            messageId = intent.getStringExtra("message_id");
            pushId = intent.getStringExtra("push_id");
            from = intent.getStringExtra("from");
            data = intent.getStringExtra("data");
            type = intent.getStringExtra("type");
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
            url = intent.getStringExtra("url");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // FlutterActivity hands the result on to the plugins that asked for it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is answered here. An empty grantResults, as on a cancelled prompt,
        // gives false.
        if (requestCode == 1) {
            permissionResult.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Everything registered here that holds outside state, the three ad factories and the
     * receiver, is removed again in cleanUpFlutterEngine.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "listTile", new SmallNativeAdFactory(getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "panel", new MediaNativeAdFactory(getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "splash", new RatingNativeAdFactory(getContext()));
        flutterEngine.getPlugins().add(new MaxNativeAdPlugin());
        AppLovinSdk.getInstance(getContext()).setMediationProvider("max");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_VIEW);

        deepLinkReceiver = new DeepLinkReceiver();
        // The flags overload and RECEIVER_NOT_EXPORTED exist from API 33; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(deepLinkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(deepLinkReceiver, filter);
        }
        PushToastManager.getInstance().init(getApplication());
        setupActivityLifecycleChannel(flutterEngine);
        setupNotificationChannel(flutterEngine);
        setupEventsChannel(flutterEngine);
        setupAdUtilsChannel(flutterEngine);
    }

    /**
     * Defaults to true. Below API 26 the check is skipped, and an exception while querying
     * NotificationManager also leaves it true.
     */
    private boolean notificationsEnabled() {
        boolean enable = true;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) getContext().getSystemService(NOTIFICATION_SERVICE);
                enable = manager.areNotificationsEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enable;
    }

    private void setupActivityLifecycleChannel(@NonNull FlutterEngine flutterEngine) {
        MethodChannel activityLifeCycleChannel =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "activity_lifecycle");

        activityLifeCycleChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // True when BaseApplication tracks any current activity, which need not be this
                // one.
                if (call.method.equals("is_foreground")) {
                    BaseApplication app = (BaseApplication) MainActivity.this.getApplication();
                    if (app.getCurrentActivity() != null) {
                        result.success(true);
                    } else {
                        result.success(false);
                    }
                } else if (call.method.equals("back_to_desktop")) {
                    // Sends the whole task to the back without finishing the activity, then
                    // replies 0.
                    moveTaskToBack(true);
                    result.success(0);
                } else if (call.method.equals("test_ad")) {
                    result.success(0);
                } else if (call.method.equals("test_notification")) {
                    result.success(0);
                } else if (call.method.equals("is_google_service_supported")) {
                    try {
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        // Any exception from the availability check is reported as unsupported
                        // instead of failing the call.
                        int status = googleApiAvailability.isGooglePlayServicesAvailable(getContext(), 212800000);
                        result.success(status == ConnectionResult.SUCCESS);
                    } catch (Exception e) {
                        result.success(false);
                    }
                } else {
                    result.notImplemented();
                }
            }
        });
    }

    private void setupNotificationChannel(@NonNull FlutterEngine flutterEngine) {
        if (notificationChannel == null) {
            notificationChannel =
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "notification");

            notificationChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    // Cancels posted notifications and hides the toast overlay before replying 0.
                    if (call.method.equals("clear")) {
                        BibleFirebaseMessagingService.cancelAllNotifications(MainActivity.this);
                        PushToastManager.getInstance().dismiss();
                        result.success(0);
                    } else if (call.method.equals("get_intent")) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Data is handed over once: the map is filled only while messageId is set,
                        // and messageId is cleared afterwards. Example: a launch with message_id
                        // m1 returns eight keys on the first call and an empty map on the second,
                        // until a new intent sets it again. A push without message_id returns an
                        // empty map even if its other extras are set.
                        if (messageId != null) {
                            map.put("message_id", messageId);
                            map.put("from", from);
                            map.put("data", data);
                            map.put("type", type);
                            map.put("push_id", pushId);
                            map.put("title", title);
                            map.put("content", content);
                            map.put("url", url);
                            messageId = null;
                        }
                        result.success(map);
                    } else if (call.method.equals("check_permission")) {
                        // Replies true only when both notifications and overlay permission are
                        // enabled; both values are logged first.
                        boolean enableNotification = notificationsEnabled();
                        boolean enableOverlay = PushToastManager.getInstance().hasOverlayPermission();
                        Log.v("notificationChannel", Boolean.toString(enableNotification) + " " + Boolean.toString(enableOverlay));
                        result.success(enableNotification && enableOverlay);
                    } else if (call.method.equals("jump_settings_overlay")) {
                        boolean enableNotification = notificationsEnabled();
                        // Opens the overlay permission screen only when that permission is
                        // missing, then the app notification settings only when they are disabled,
                        // and last OverlayActivity for request 1001. The reply is parked and sent
                        // from onActivityResult when OverlayActivity finishes.
                        if (!PushToastManager.getInstance().hasOverlayPermission()) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getApplication().getPackageName()));
                            startActivity(intent);
                        }
                        if (!enableNotification) {
                            openNotificationSettings();
                        }
                        Intent intent = new Intent(MainActivity.this.getContext(), OverlayActivity.class);
                        startActivityForResult(intent, 1001);
                        pendingResults.put("jump_settings_overlay", result);
                    } else if (call.method.equals("jump_market_detail")) {
                        // String concatenation turns a missing package_name into the text null in
                        // the URI.
                        Uri uri = Uri.parse("market://details?id=" + call.argument("package_name"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        result.success(0);
                    } else if (call.method.equals("add_widget_to_home")) {
                        // The Result is parked before decoding. On any exception, such as a null
                        // or malformed image string, it is answered with 0 at once; otherwise the
                        // reply waits for a broadcast whose type is add_widget_to_home.
                        pendingResults.put("add_widget_to_home", result);
                        try {
                            byte[] decodeString = Base64.decode((String) call.argument("image"), Base64.DEFAULT);
                            // decodeByteArray returns null rather than throwing for bytes that are
                            // not an image, so bmp may be null here.
                            Bitmap bmp = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
                            BibleWidgetProvider.addWidgetToHome(getApplicationContext(), (String) call.argument("title"), (String) call.argument("body"), (String) call.argument("button"), bmp);
                        }catch (Exception e) {
                            e.printStackTrace();
                            result.success(0);
                        }
                    } else if (call.method.equals("set_widget_content")) {
                        // Content is updated only when an image is sent. Decode failures are only
                        // logged, and the call replies 0 in every case.
                        if (call.argument("image") != null) {
                            try {
                                byte[] decodeString = Base64.decode((String) call.argument("image"), Base64.DEFAULT);
                                Bitmap bmp = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
                                BibleWidgetProvider.updateWidgetContent(MainActivity.this, (String) call.argument("title"), (String) call.argument("body"), (String) call.argument("button"), bmp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        result.success(0);
                    } else if (call.method.equals("create_resident_notification")) {
                        // Drawables are looked up by name at run time through getIdentifier; their
                        // bitmaps become the background and the images for buttons 0 and 2.
                        BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(getResources().getIdentifier("notification_resident_bg_small_default", "drawable", getPackageName()));
                        Bitmap backgroundBitmap = background.getBitmap();
                        BitmapDrawable button0 = (BitmapDrawable) getResources().getDrawable(getResources().getIdentifier("notification_resident_button_0", "drawable", getPackageName()));
                        Bitmap button0Bitmap = button0.getBitmap();
                        BitmapDrawable button2 = (BitmapDrawable) getResources().getDrawable(getResources().getIdentifier("notification_resident_button_2", "drawable", getPackageName()));
                        Bitmap button2Bitmap = button2.getBitmap();
                        // Button images are paired with Dart arguments: prayer_day_count becomes
                        // the text of button 1 and prayer_alert the alert value of button 2, both
                        // passed through uncast.
                        HashMap<String, Object> contentExtra = new HashMap<String, Object>();
                        contentExtra.put("button_0_image", button0Bitmap);
                        contentExtra.put("button_1_text", call.argument("prayer_day_count"));
                        contentExtra.put("button_2_image", button2Bitmap);
                        contentExtra.put("button_2_alert", call.argument("prayer_alert"));
                        BibleFirebaseMessagingService.showNotification(MainActivity.this, "resident", "default", null,
                                null, null, null, backgroundBitmap, null, null, "resident", "resident", contentExtra, null);
                        result.success(0);
                    } else {
                        result.notImplemented();
                    }
                }
            });
        }
    }

    /**
     * Opens the app notification settings screen with both the platform extras and app_package and
     * app_uid. Any exception, such as no activity for the action, is logged and swallowed.
     */
    private void openNotificationSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);

            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupEventsChannel(@NonNull FlutterEngine flutterEngine) {
        if (eventsChannel == null) {
            eventsChannel =
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "events");

            eventsChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    // Enables auto init and initializes the Facebook SDK, then creates the logger
                    // that fb_standard_event uses.
                    if (call.method.equals("fb_sdk_init")) {
                        FacebookSdk.setAutoInitEnabled(true);
                        FacebookSdk.fullyInitialize();
                        facebookLogger = AppEventsLogger.newLogger(MainActivity.this);
                        facebookInitialized = true;
                        result.success(0);
                        Log.v("flutter event channel", "init facebook sdk");
                    } else if (call.method.equals("fb_standard_event")) {
                        if (facebookInitialized) {
                            // event_name selects one of four mappings. Any other name logs nothing
                            // but still gets 0.
                            if (call.argument("event_name").equals("ad_paid")) {
                                // value is cast to double and logged as purchase revenue in the
                                // given currency code; content_type and content are added only
                                // when sent.
                                BigDecimal adRevenue = new BigDecimal((double) call.argument("value"));
                                Bundle bundle = new Bundle();
                                if (call.argument("content_type") != null) {
                                    bundle.putString("fb_content_type", (String) call.argument("content_type"));
                                }
                                if (call.argument("content") != null) {
                                    bundle.putString("fb_content", (String) call.argument("content"));
                                }
                                facebookLogger.logPurchase(adRevenue, Currency.getInstance((String) call.argument("currency")), bundle);
                            } else if (call.argument("event_name").equals("ad_impression")) {
                                Bundle bundle = new Bundle();
                                if (call.argument("ad_type") != null) {
                                    bundle.putString("ad_type", (String) call.argument("ad_type"));
                                }
                                facebookLogger.logEvent("AdImpression", bundle);
                            } else if (call.argument("event_name").equals("ad_click")) {
                                Bundle bundle = new Bundle();
                                if (call.argument("ad_type") != null) {
                                    bundle.putString("ad_type", (String) call.argument("ad_type"));
                                }
                                facebookLogger.logEvent("AdClick", bundle);
                            }  else if (call.argument("event_name").equals("subscribe")) {
                                Bundle bundle = new Bundle();
                                if (call.argument("subscription") != null) {
                                    bundle.putString("Subscribe", (String) call.argument("subscription"));
                                }
                                if (call.argument("currency") != null) {
                                    bundle.putString("fb_currency", (String) call.argument("currency"));
                                }
                                // value is logged as the amount to sum; subscription goes under
                                // the Subscribe key and currency under fb_currency.
                                facebookLogger.logEvent("Subscribe", (double) call.argument("value"), bundle);
                            }

                        }
                        result.success(0);
                    } else if (call.method.equals("fb_get_deeplink")) {
                        // The reply is sent from the asynchronous callback, not from this call. The SDK
                        // calls back on a background thread, and Flutter takes replies on the main thread.
                        AppLinkData.fetchDeferredAppLinkData(getContext(), new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(@Nullable AppLinkData appLinkData) {
                                // Stays empty when there is no deferred link or it has no target
                                // URI; ref and promotionCode may be null.
                                Map<String,String> data = new HashMap<>();
                                if (appLinkData != null && appLinkData.getTargetUri() != null) {
                                    data.put("uri", appLinkData.getTargetUri().toString());
                                    data.put("ref",appLinkData.getRef());
                                    data.put("promotionCode",appLinkData.getPromotionCode());
                                    Log.v("fbevent", "onDeferredAppLinkDataFetched " + appLinkData.getTargetUri().toString());
                                }
                                runOnUiThread(() -> result.success(data));
                            }
                        });
                    } else {
                        result.notImplemented();
                    }
                }
            });
        }
    }

    private void setupAdUtilsChannel(@NonNull FlutterEngine flutterEngine) {
        if (adUtilsChannel == null) {
            adUtilsChannel =
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ad_utils");

            adUtilsChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    // Each method applies one setting to the shared AppLovin SDK instance, passes
                    // the argument on as given, and replies 0.
                    if (call.method.equals("max_disable_auto_retry")) {
                        AppLovinSdk.getInstance(getContext()).getSettings().setExtraParameter("disable_auto_retry_ad_formats", (String) call.argument("ad_format"));
                        result.success(0);
                    } else if (call.method.equals("max_enable_verbose_logging")) {
                        AppLovinSdk.getInstance(getContext()).getSettings().setVerboseLogging((boolean) call.argument("enable"));
                        result.success(0);
                    } else if (call.method.equals("max_disable_auto_cache")) {
                        AppLovinSdk.getInstance(getContext()).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", (String) call.argument("ad_unit_id"));
                        result.success(0);
                    } else {
                        result.notImplemented();
                    }
                }
            });
        }
    }
}
