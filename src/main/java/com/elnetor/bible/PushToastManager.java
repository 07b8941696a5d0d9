/*
 * Shows a push message as an overlay window pinned to the top of the screen, outside any activity,
 * and removes it again. show builds a MainActivity intent and an inflated view for the message
 * type, stores the message fields, then runs showRunnable on the main thread. showRunnable adds
 * the view through the WindowManager, schedules the auto-dismiss and logs a show event. dismiss
 * cancels pending callbacks and removes the view directly or through the main Handler. The single
 * shared instance holds at most one toastView, and init must run before show or
 * hasOverlayPermission.
 */
package com.elnetor.bible;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushToastManager {
    /**
     * Handler on the main looper, so adding and removing the overlay happens on the main thread
     * whatever thread calls show or dismiss.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Eagerly created singleton; every caller shares its toastView and message fields.
     */
    private static final PushToastManager instance = new PushToastManager();
    private Application application;
    private String packageName;
    private OverlayWindowHelper windowHelper;
    /**
     * Set from show until dismiss or a failed add. show returns early while it is set, so a second
     * push is dropped, not queued.
     */
    private View toastView;
    /**
     * Copied from the last show call for the analytics events; the close handlers also read pushId
     * at click time.
     */
    private String pushType;
    private String content;
    private String title;
    private String pushId;

    private PushToastManager() {
    }

    public static PushToastManager getInstance() {
        return instance;
    }

    /**
     * Inflates the layout for "prayer", "quiz" or "topic" and fills it from the bitmaps, message
     * and data map; any other type returns null. Close buttons dismiss the toast and log a
     * "cancel" event, while a click on the rest of the view starts the intent and then dismisses.
     */
    private View createView(final Application app, String type, Bitmap icon, Bitmap bigIcon, String message, final Intent intent, final Map data) {
        LayoutInflater inflater = LayoutInflater.from(app);
        View view = null;
        if(type.equals("prayer")) {
            view = inflater.inflate(R.layout.push_toast_prayer, null);
            ((ImageView) view.findViewById(R.id.prayer_icon)).setImageBitmap(icon);
            ((ImageView) view.findViewById(R.id.prayer_big_icon)).setImageBitmap(bigIcon);
            ((TextView) view.findViewById(R.id.prayer_content)).setText(message);
            ((ImageButton) view.findViewById(R.id.prayer_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PushToastManager.this.dismiss();
                    Map map = new HashMap();
                    map.put("action", "cancel");
                    map.put("type", "toast");
                    map.put("state", "background");
                    map.put("push_id", pushId);

                    AnalyticsTracker.trackEvent(app, "push", map);
                }
            });

        } else if(type.equals("quiz")) {
            // The quiz text comes only from the data keys "title", "optionA" and "optionB"; the
            // message argument is not shown in this layout.
            view = inflater.inflate(R.layout.push_toast_quiz, null);
            ((ImageView) view.findViewById(R.id.quiz_image)).setImageBitmap(icon);
            ((TextView) view.findViewById(R.id.quiz_title)).setText((String) data.get("title"));
            ((TextView) view.findViewById(R.id.quiz_option_a)).setText((String) data.get("optionA"));
            ((TextView) view.findViewById(R.id.quiz_option_b)).setText((String) data.get("optionB"));
            ((ImageButton) view.findViewById(R.id.quiz_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PushToastManager.this.dismiss();
                    Map map = new HashMap();
                    map.put("action", "cancel");
                    map.put("type", "toast");
                    map.put("state", "background");
                    map.put("push_id", pushId);

                    AnalyticsTracker.trackEvent(app, "push", map);
                }
            });

        } else if(type.equals("topic")) {
            // The topic layout needs Bitmaps under "thumbnail_0" to "thumbnail_2" and "mask". Each
            // call passes the thumbnail's height as both size arguments plus 4 dp in pixels, and
            // mask_n uses thumbnail_n's height. So a 120 px tall thumbnail_1 gives 120, 120 for
            // both thumbnail_1 and mask_1.
            view = inflater.inflate(R.layout.push_toast_square, null);
            ((ImageView) view.findViewById(R.id.topic_icon)).setImageBitmap(icon);
            ((ImageView) view.findViewById(R.id.thumbnail_0)).setImageBitmap(BibleFirebaseMessagingService.createRoundedBitmap((Bitmap) data.get("thumbnail_0"), ((Bitmap) data.get("thumbnail_0")).getHeight(), ((Bitmap) data.get("thumbnail_0")).getHeight(), BibleFirebaseMessagingService.dpToPx(app, 4), 0));
            ((ImageView) view.findViewById(R.id.thumbnail_1)).setImageBitmap(BibleFirebaseMessagingService.createRoundedBitmap((Bitmap) data.get("thumbnail_1"), ((Bitmap) data.get("thumbnail_1")).getHeight(), ((Bitmap) data.get("thumbnail_1")).getHeight(), BibleFirebaseMessagingService.dpToPx(app, 4), 0));
            ((ImageView) view.findViewById(R.id.thumbnail_2)).setImageBitmap(BibleFirebaseMessagingService.createRoundedBitmap((Bitmap) data.get("thumbnail_2"), ((Bitmap) data.get("thumbnail_2")).getHeight(), ((Bitmap) data.get("thumbnail_2")).getHeight(), BibleFirebaseMessagingService.dpToPx(app, 4), 0));
            ((ImageView) view.findViewById(R.id.mask_0)).setImageBitmap(BibleFirebaseMessagingService.createRoundedBitmap((Bitmap) data.get("mask"), ((Bitmap) data.get("thumbnail_0")).getHeight(), ((Bitmap) data.get("thumbnail_0")).getHeight(), BibleFirebaseMessagingService.dpToPx(app, 4), 0));
            ((ImageView) view.findViewById(R.id.mask_1)).setImageBitmap(BibleFirebaseMessagingService.createRoundedBitmap((Bitmap) data.get("mask"), ((Bitmap) data.get("thumbnail_1")).getHeight(), ((Bitmap) data.get("thumbnail_1")).getHeight(), BibleFirebaseMessagingService.dpToPx(app, 4), 0));
            ((ImageView) view.findViewById(R.id.mask_2)).setImageBitmap(BibleFirebaseMessagingService.createRoundedBitmap((Bitmap) data.get("mask"), ((Bitmap) data.get("thumbnail_2")).getHeight(), ((Bitmap) data.get("thumbnail_2")).getHeight(), BibleFirebaseMessagingService.dpToPx(app, 4), 0));
            ((TextView) view.findViewById(R.id.topic_content)).setText(message);
            ((TextView) view.findViewById(R.id.topic_0)).setText((String) data.get("topic_0"));
            ((TextView) view.findViewById(R.id.topic_1)).setText((String) data.get("topic_1"));
            ((TextView) view.findViewById(R.id.topic_2)).setText((String) data.get("topic_2"));
            ((ImageButton) view.findViewById(R.id.topic_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PushToastManager.this.dismiss();
                    Map map = new HashMap();
                    map.put("action", "cancel");
                    map.put("type", "toast");
                    map.put("state", "background");
                    map.put("push_id", pushId);

                    AnalyticsTracker.trackEvent(app, "push", map);
                }
            });
            ((ImageButton) view.findViewById(R.id.mask_0)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(data.get("url_0") != null)
                        intent.putExtra("url", (String) data.get("url_0"));

                    if(intent != null)
                        app.startActivity(intent);

                    PushToastManager.this.dismiss();
                }
            });
            ((ImageButton) view.findViewById(R.id.mask_1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(data.get("url_1") != null)
                        intent.putExtra("url", (String) data.get("url_1"));

                    if(intent != null)
                        app.startActivity(intent);

                    PushToastManager.this.dismiss();
                }
            });
            ((ImageButton) view.findViewById(R.id.mask_2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(data.get("url_2") != null)
                        intent.putExtra("url", (String) data.get("url_2"));

                    if(intent != null)
                        app.startActivity(intent);

                    PushToastManager.this.dismiss();
                }
            });
        }

        // The root click handler is attached only when a layout was inflated.
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (intent != null)
                        app.startActivity(intent);

                    PushToastManager.this.dismiss();
                }
            });
        }

        return view;
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Sends a notification-state event with the Toast class name and the text that
     * dispatchPopulateAccessibilityEvent fills in from the view. It returns early when
     * accessibility is off.
     */
    private void notifyAccessibility(View view) {
        Context context = view.getContext();
        AccessibilityManager accessibility = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (!accessibility.isEnabled())
            return;

        final AccessibilityEvent event = AccessibilityEvent.obtain(
                AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);

        event.setClassName(Toast.class.getName());
        event.setPackageName(context.getPackageName());
        view.dispatchPopulateAccessibilityEvent(event);
        accessibility.sendAccessibilityEvent(event);
    }

    /**
     * Kept as one instance so the same object can be posted and later removed with
     * removeCallbacks.
     */
    private final Runnable dismissRunnable = this::dismiss;

    @SuppressLint("WrongConstant")
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            final WindowManager windowManager = windowHelper.getWindowManager();
            if (windowManager == null)
                return;

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL lets
            // touches outside the toast reach the windows behind it.
            layoutParams.flags= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.packageName = packageName;
            layoutParams.gravity = Gravity.TOP;

            // From API 26 overlays from apps must use TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            try {
                windowManager.addView(toastView, layoutParams);
                // Auto-dismiss after six hours, cancelled by dismiss() so it never reaches a later toast
                mainHandler.postDelayed(dismissRunnable, 180000 * 60 * 2);

                // The registration is undone in hide's finally block.
                windowHelper.register(PushToastManager.this);

                notifyAccessibility(toastView);

                Map map = new HashMap();
                map.put("action", "show");
                map.put("show_type", "toast");
                map.put("state", "background");
                map.put("type", pushType);
                map.put("content", content);
                map.put("title", title);
                map.put("push_id", pushId);

                AnalyticsTracker.trackEvent(toastView.getContext(), "push", map);

            } catch (IllegalStateException | WindowManager.BadTokenException e) {
                Map map = new HashMap();
                map.put("action", "failed");
                map.put("show_type", "toast");
                map.put("state", "background");
                map.put("type", pushType);
                map.put("content", content);
                map.put("title", title);
                map.put("push_id", pushId);
                map.put("error", AnalyticsTracker.stackTraceToString(e));

                AnalyticsTracker.trackEvent(toastView.getContext(), "push", map);
                e.printStackTrace();
                // Nothing is on screen, so the next show() is not blocked.
                toastView = null;
            }
        }
    };

    /**
     * Removes the view at once when a WindowManager is available. An IllegalArgumentException,
     * such as for a view that is not attached, is only printed, and unregister runs in every case.
     */
    private void hide(View view) {
        try {
            final WindowManager windowManager = windowHelper.getWindowManager();
            if (windowManager != null)
                windowManager.removeViewImmediate(view);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            windowHelper.unregister();
        }
    }

    /**
     * Cancels a show that has not run yet and the auto-dismiss. On the main thread the view is
     * removed at once; otherwise the removal of this view is posted.
     */
    void dismiss() {
        // With no toast shown this does nothing, so calls from the close buttons, view clicks and
        // the timer can overlap without effect.
        if (toastView != null) {
            mainHandler.removeCallbacks(showRunnable);
            mainHandler.removeCallbacks(dismissRunnable);

            // The view is captured before toastView is cleared, so a posted removal still targets
            // this toast while a new show can start at once.
            final View view = toastView;
            if(isMainThread()) {
                hide(view);
            } else {

                mainHandler.post(() -> hide(view));
            }

            toastView = null;
        }
    }

    /**
     * Overlay permission is a runtime setting only from API 23; below that true is returned.
     */
    public boolean hasOverlayPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(application);
        }

        return true;
    }

    /**
     * Must run before show, because the intent, the window helper and the package name in the
     * layout params all come from here.
     */
    public void init(Application application) {
        this.application = application;
        packageName = application.getPackageName();
        windowHelper = new OverlayWindowHelper(this.application);
    }

    /**
     * Returns at once while a toast is on screen. The intent needs FLAG_ACTIVITY_NEW_TASK because
     * it is started from the Application context, not from an activity.
     */
    public void show(String type, final Bitmap icon, final Bitmap bigIcon, final String title, String content, String url, String msgId, String pushId, final Map data, JSONObject extra) {
        if(toastView != null)
            return;

        final Intent intent = new Intent(application, MainActivity.class);
        intent.putExtra("from", "toast");
        intent.putExtra("message_id", msgId);
        intent.putExtra("push_id", pushId);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(extra != null)
            intent.putExtra("data", extra.toString());

        // The click handlers read pushId only later, but showRunnable reads all four fields, so
        // they are assigned before it runs or is posted.
        toastView = createView(application, type, icon, bigIcon, content, intent, data);

        this.pushId = pushId;
        pushType = type;
        this.content = content;
        this.title = title;

        if(isMainThread()) {
            showRunnable.run();
        } else {

            // Removing any pending showRunnable before posting keeps at most one in the queue.
            mainHandler.removeCallbacks(showRunnable);
            mainHandler.post(showRunnable);
        }
    }
}
