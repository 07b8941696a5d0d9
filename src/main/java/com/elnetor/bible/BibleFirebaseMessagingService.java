/*
 * Turns incoming Firebase data messages into custom-layout system notifications, plus optional
 * in-app toasts, for prayer, quiz and topic pushes; showNotification also has a layout for a
 * "resident" type. onMessageReceived records a "received" event and, for messages without a
 * drawable notification payload, may first download a background image before calling
 * handlePushMessage. handlePushMessage picks a style, loads artwork and fallback texts, then
 * either posts directly, loads a random quiz first, or hands off to showTopicNotification, which
 * downloads three category thumbnails before posting. showNotification builds the RemoteViews,
 * channel and tap intent, posts under an id derived from the type, and records a "show" event. The
 * class holds no fields; the only shared object is the PushToastManager singleton.
 */
package com.elnetor.bible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.AnalyticsTracker;
import io.flutter.FlutterInjector;

/**
 * Every method builds its own maps and bitmaps per message, so nothing carries over between pushes
 * except what PushToastManager and the notification system keep.
 */
public class BibleFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Forwards one push to the in-app toast; init with the Application context is repeated before
     * every show, so the first toast works even when the manager has not been set up yet.
     */
    private void showInAppNotification(
            final String type,
            final String title,
            final String content,
            final String url,
            final Bitmap bitmapLarge,
            final Bitmap bitmapHalfLarge,
            final String messageId,
            final String pushId,
            final Map<String, Object> data,
            JSONObject dataOut) {
        PushToastManager.getInstance().init(getApplication());
        PushToastManager.getInstance().show(type, bitmapLarge, bitmapHalfLarge, title, content, url, messageId, pushId, data, dataOut);
    }

    // Notification id derived from the type: sum of its characters
    private static int getNotificationId(String type) {
        // Worked example: "quiz" gives 113+117+105+122 = 457. The same type always yields the same
        // id, so a new push of a type replaces the one already shown, and two types whose
        // characters add up alike would share an id.
        char[] c = type.toCharArray();
        int sum = 0;
        for (int i = 0; i < c.length; i++) {
            sum += c[i];
        }
        return sum;
    }

    /**
     * Returns a map with index, title, optionA and optionB for one randomly chosen quiz, or null
     * on any failure, which the quiz path treats as "show nothing".
     */
    private Map<String, String> loadDailyQuiz() {
        HashMap<String, String> quiz = new HashMap<>();

        try {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();

            // Only Spanish keeps its code; Portuguese maps to "por" and every other language falls
            // back to "eng", so a device in French reads the English file.
            if (!lang.equals("es")) {
                if (lang.equals("pt"))
                    lang = "por";
                else
                    lang = "eng";
            }

            InputStream is = this.getAssets().open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/config/daily_quiz_" + lang + ".json"));

            // Copies the asset in 4 KiB chunks until read returns -1, so files of any size are
            // read whole before parsing.
            int size = 1024 * 4; // 4 KiB
            byte[] buffer = new byte[size];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int numRead = 0;
            while ((numRead = is.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
            is.close();

            JSONArray array = new JSONArray(new String(out.toByteArray(), "UTF-8"));
            Random rand = new Random();
            // An empty quiz array makes nextInt(0) throw IllegalArgumentException, which the catch
            // below turns into a null result.
            int index = rand.nextInt(array.length());
            Log.v("getOneDailyQuiz", "quiz random index: " + String.valueOf(index));
            JSONObject object = array.getJSONObject(index);

            quiz.put("index", String.valueOf(index));

            Log.v("getOneDailyQuiz", "quiz random title: " + object.getString("title"));
            quiz.put("title", object.getString("title"));
            // Only the first two entries of select_option are used; a quiz with fewer than two
            // makes getJSONObject throw and the whole load return null.
            quiz.put("optionA", object.getJSONArray("select_option").getJSONObject(0).getString("value"));
            quiz.put("optionB", object.getJSONArray("select_option").getJSONObject(1).getString("value"));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing asset, bad JSON or a missing key, returns null rather
            // than a partial map.
            return null;
        }

        return quiz;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 4 dp at
     * density 2.625 is 10.5 + 0.5 = 11 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Draws the source scaled to width×height inside a rounded rectangle on a new ARGB_8888 bitmap
     * and returns it, or returns null when the source is null. Corner and border are used as
     * pixels here; the callers in this class convert with dpToPx.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, int width, int height, int cornerDips, int borderDips) {
        Bitmap roundedBitmap = null;
        if (bitmap != null) {
            int widthSrc = bitmap.getWidth();
            int heightSrc = bitmap.getHeight();

            // A width or height of 0 means "keep the source size", so both scales become 1 on that
            // axis.
            if (width == 0) width = widthSrc;
            if (height == 0) height = heightSrc;

            // Independent scales stretch rather than crop: a 300×200 source drawn into 200×200
            // gets 0.667 on x and 1.0 on y, squeezing it horizontally.
            float widthScale = width * 1f / widthSrc;
            float heightScale = height * 1f / heightSrc;

            Matrix matrix = new Matrix();
            matrix.setScale(widthScale, heightScale);

            roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader paints the bitmap through the round-rect shape; CLAMP repeats edge pixels
            // should the scaled image fall short of the rectangle.
            BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);

            float b = borderDips;

            // The rectangle is inset by the border on every side, so the image and the stroke
            // share the same outline; with border 0 it fills the whole bitmap.
            RectF rect = new RectF(b, b, width - borderDips, height - borderDips);
            float r = cornerDips;
            canvas.drawRoundRect(rect, r, r, paint);

            // The stroke is drawn only for a positive border; every call in this class passes 0,
            // so no green outline appears in notifications.
            if (borderDips > 0) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.GREEN);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(b);
                canvas.drawRoundRect(rect, r, r, p);
            }
        }
        return roundedBitmap;
    }

    /**
     * Picks three random plan categories from the language's plan asset, downloads one thumbnail
     * per category in the background, and posts the topic notification once all three downloads
     * have reported back. It needs at least three categories: with fewer, nums.get throws into the
     * outer catch and the list never reaches three, so nothing is posted.
     */
    private void showTopicNotification(
            final String title,
            final String content,
            final String url,
            final Bitmap bitmapLarge,
            final Bitmap bitmapSmall,
            final Bitmap bitmapHalfLarge,
            final Bitmap bitmapHalfSmall,
            final String messageId,
            final String pushId,
            final boolean isToast,
            final boolean isFullScreen
    ) {
        // Shared by the three download tasks; each adds its result in onPostExecute, and the third
        // addition triggers the notification.
        final List<Map<String, Object>> list = new ArrayList<>();

        try {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();

            if (!lang.equals("es")) {
                if (lang.equals("pt"))
                    lang = "por";
                else
                    lang = "eng";
            }

            InputStream is = this.getAssets().open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/config/plan-" + lang + ".json"));

            int size = 1024 * 4; // 4 KiB
            byte[] buffer = new byte[size];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int numRead = 0;
            while ((numRead = is.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
            is.close();

            JSONArray planArray = new JSONArray(new String(out.toByteArray(), "UTF-8"));

            HashMap<String, JSONArray> planMap = new HashMap<>();

            // Groups plans by their "category" field, so planMap.size() is the number of distinct
            // categories, not plans.
            for (int i = 0; i < planArray.length(); i++) {
                JSONObject object = planArray.getJSONObject(i);
                String category = object.getString("category");
                // Each plan goes into its category's array.
                if (planMap.get(category) == null) {
                    planMap.put(category, new JSONArray());
                }
                planMap.get(category).put(object);
            }

            Log.v("getTopic", "category size: " + String.valueOf(planMap.size()));

            // Shuffling 0..n-1 and taking the first three gives three distinct categories with no
            // repeats.
            ArrayList<Integer> nums = new ArrayList<>();
            for (int i = 0; i < planMap.size(); i++) {
                nums.add(i);
            }

            Collections.shuffle(nums);

            for (int i = 0; i < 3; ++i) {
                // The key array is rebuilt on each pass, but the map is not modified in between,
                // so its order stays the same and the shuffled indices pick three different names.
                final String categoryName = (String) planMap.keySet().toArray()[nums.get(i)];
                final Map<String, Object> topic = new HashMap<>();

                Random rand = new Random();
                int index = rand.nextInt(planMap.get(categoryName).length());

                Log.v("getTopic", "category name: " + categoryName);
                Log.v("getTopic", "category thumbnail: " + "https://cdn.content.example/res/" + planMap.get(categoryName).getJSONObject(index).getString("thumbnail"));

                // Each category gets its own task; the image URL is built from the category name
                // alone, so the same category always downloads the same picture.
                new AsyncTask<String, Void, Bitmap>(){
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap bm = null;

                        try {
                            // Waits up to 30 s to connect and 120 s to read; a malformed URL or
                            // I/O error is logged and yields a null bitmap instead of failing the
                            // batch.
                            URL aURL = new URL(params[0]);
                            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(120000);
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            bm = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return bm;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // onPostExecute runs on the main thread, so the three tasks append to the
                        // shared list one at a time. Entries land in completion order, so topic_0
                        // is the first download to finish, not the first category picked.
                        topic.put("name", categoryName);
                        topic.put("thumbnail", bitmap);
                        list.add(topic);

                        Log.v("getTopic", "category thumbnail " + list.size() + " downloaded");

                        // Only the third completion posts; a failed download still counts because
                        // it adds an entry with a null thumbnail, which showNotification skips.
                        if (list.size() == 3) {
                            // The mask drawable is looked up by name at runtime; if it is missing,
                            // getDrawable throws inside onPostExecute and no topic notification is
                            // posted.
                            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(getResources().getIdentifier("notification_topic_mask", "drawable", getPackageName()));
                            Bitmap mask = drawable.getBitmap();

                            final Map<String, Object> data = new HashMap<>();
                            data.put("topic_0", list.get(0).get("name"));
                            data.put("topic_1", list.get(1).get("name"));
                            data.put("topic_2", list.get(2).get("name"));
                            data.put("thumbnail_0", list.get(0).get("thumbnail"));
                            data.put("thumbnail_1", list.get(1).get("thumbnail"));
                            data.put("thumbnail_2", list.get(2).get("thumbnail"));
                            data.put("url_0", "bible://topic/" + list.get(0).get("name"));
                            data.put("url_1", "bible://topic/" + list.get(1).get("name"));
                            data.put("url_2", "bible://topic/" + list.get(2).get("name"));
                            data.put("mask", mask);
                            data.put("fullscreen", isFullScreen);

                            // show notification
                            showNotification(BibleFirebaseMessagingService.this, "topic", null, title, content, url, bitmapLarge, bitmapSmall, bitmapHalfLarge, bitmapHalfSmall, messageId, pushId, data, null);

                            // The toast uses a fixed bundled topic background instead of the
                            // pushed large image, and receives the same data map so it can show
                            // the same three topics.
                            if (isToast) {
                                try {
                                    // show in-app notification
                                    Bitmap inappBitmap = BitmapFactory.decodeStream(getAssets().open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/images/notification_topic_bg_large_default_toast.png")));
                                    showInAppNotification("topic", title, content, url,
                                            inappBitmap, bitmapHalfLarge, messageId, pushId, data, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.execute("https://cdn.content.example/res/v2/topic/" + categoryName + "-1.jpg");
            }
        } catch (Exception e) {
            // Catches failures in reading or parsing the plan asset and in the category loop;
            // failures inside the download callbacks happen later and are not caught here.
            e.printStackTrace();
        }
    }

    /**
     * Uses the same character-sum ids as showNotification; the "resident" notification is not
     * cancelled, so an ongoing one stays.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationId("prayer"));
        notificationManager.cancel(getNotificationId("quiz"));
        notificationManager.cancel(getNotificationId("topic"));
    }

    /**
     * Builds and posts one notification of the given type. data must be non-null, because its
     * "fullscreen" key is always read; style must be non-null for "prayer". The type picks which
     * RemoteViews to fill, the channel id is derived from the type, and an unknown type is still
     * posted with no custom views. Ends by recording a "show" analytics event.
     */
    public static void showNotification(
            final Context context,
            final String type,
            String style,
            String title,
            String content,
            String url,
            Bitmap bitmapLarge,
            final Bitmap bitmapSmall,
            Bitmap bitmapHalfLarge,
            final Bitmap bitmapHalfSmall,
            String messageId,
            String pushId,
            final Map<String, Object> data,
            JSONObject dataOut) {

        NotificationCompat.Builder builder;

        // One channel per type, so users can mute prayer, quiz or topic pushes separately.
        final String CHANNEL_ID = "bible_" + type; // The id of the channel.
        final String CHANNEL_NAME = "bible_" + type;

        RemoteViews remoteViews = null;
        RemoteViews remoteSmallViews = null;

        // Also used as the PendingIntent request code, so each type keeps a single tap intent
        // whose extras the latest post replaces.
        final int id = getNotificationId(type);

        // Android 12 and up uses a separate layout from older versions, since there the system
        // decorates custom content.
        if (type.equals("prayer")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout_author);
            }

            remoteViews.setTextViewText(R.id.msg, content);
            remoteViews.setImageViewBitmap(R.id.bg, bitmapLarge);
            remoteViews.setImageViewBitmap(R.id.nameBg, bitmapHalfLarge);

            // Style "morning" or "night" recolors the name and subtitle texts; any other style
            // keeps the layout's colors.
            if (style.equals("morning")) {
                remoteViews.setTextColor(R.id.name, Color.parseColor("#ffda81"));
            }
            if (style.equals("night")) {
                remoteViews.setTextColor(R.id.name, Color.parseColor("#b1520e"));
            }

            remoteSmallViews = new RemoteViews(context.getPackageName(), R.layout.notification_small_layout);
            remoteSmallViews.setTextViewText(R.id.title, title);
            remoteSmallViews.setImageViewBitmap(R.id.small_bg, bitmapSmall);
            remoteSmallViews.setImageViewBitmap(R.id.small_nameBg, bitmapHalfSmall);

            if (style.equals("morning")) {
                remoteSmallViews.setTextColor(R.id.title, Color.parseColor("#926400"));
                remoteSmallViews.setTextColor(R.id.sub_title, Color.parseColor("#ffda81"));
            }
            if (style.equals("night")) {
                remoteSmallViews.setTextColor(R.id.title, Color.parseColor("#ffc54b"));
                remoteSmallViews.setTextColor(R.id.sub_title, Color.parseColor("#b1520e"));
            }
        }

        // Quiz texts come from data keys "title", "optionA" and "optionB" filled by
        // handlePushMessage; the same half-button image backs both answer buttons.
        if (type.equals("quiz")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_quiz_layout);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_quiz_layout_author);
            }

            remoteViews.setImageViewBitmap(R.id.quiz_bg, bitmapLarge);
            remoteViews.setImageViewBitmap(R.id.quiz_a, bitmapHalfLarge);
            remoteViews.setImageViewBitmap(R.id.quiz_b, bitmapHalfLarge);

            remoteSmallViews = new RemoteViews(context.getPackageName(), R.layout.notification_quiz_small_layout);
            remoteSmallViews.setTextViewText(R.id.quiz_title, (String) data.get("title"));
            remoteSmallViews.setImageViewBitmap(R.id.quiz_small_bg, bitmapSmall);

            remoteViews.setTextViewText(R.id.quiz_msg, (String) data.get("title"));
            remoteViews.setTextViewText(R.id.select_a, (String) data.get("optionA"));
            remoteViews.setTextViewText(R.id.select_b, (String) data.get("optionB"));
        }

        // Expects the topic_N, thumbnail_N and mask keys that showTopicNotification puts into
        // data; one half-button image backs all three topic slots.
        if (type.equals("topic")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_topic_layout);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_topic_layout_author);
            }

            remoteViews.setImageViewBitmap(R.id.topic_bg, bitmapLarge);
            remoteViews.setImageViewBitmap(R.id.topic_a, bitmapHalfLarge);
            remoteViews.setImageViewBitmap(R.id.topic_b, bitmapHalfLarge);
            remoteViews.setImageViewBitmap(R.id.topic_c, bitmapHalfLarge);

            // Each thumbnail is redrawn as a square whose side is its own height, with 4 dp
            // rounded corners, so a wide image is squeezed to a square.
            if (data.get("thumbnail_0") != null) {
                remoteViews.setImageViewBitmap(R.id.thumb_a, createRoundedBitmap((Bitmap) data.get("thumbnail_0"),
                        ((Bitmap) data.get("thumbnail_0")).getHeight(),
                        ((Bitmap) data.get("thumbnail_0")).getHeight(),
                        dpToPx(context, 4), 0));
            }

            if (data.get("thumbnail_1") != null) {
                remoteViews.setImageViewBitmap(R.id.thumb_b, createRoundedBitmap((Bitmap) data.get("thumbnail_1"),
                        ((Bitmap) data.get("thumbnail_1")).getHeight(),
                        ((Bitmap) data.get("thumbnail_1")).getHeight(),
                        dpToPx(context, 4), 0));
            }

            if (data.get("thumbnail_2") != null) {
                remoteViews.setImageViewBitmap(R.id.thumb_c, createRoundedBitmap((Bitmap) data.get("thumbnail_2"),
                        ((Bitmap) data.get("thumbnail_2")).getHeight(),
                        ((Bitmap) data.get("thumbnail_2")).getHeight(),
                        dpToPx(context, 4), 0));
            }

            // masks are sized after their thumbnails, so a failed download leaves them out
            if (data.get("thumbnail_0") != null) {
                remoteViews.setImageViewBitmap(R.id.mask_a, createRoundedBitmap((Bitmap) data.get("mask"),
                        ((Bitmap) data.get("thumbnail_0")).getHeight(),
                        ((Bitmap) data.get("thumbnail_0")).getHeight(),
                        dpToPx(context, 4), 0));
            }
            if (data.get("thumbnail_1") != null) {
                remoteViews.setImageViewBitmap(R.id.mask_b, createRoundedBitmap((Bitmap) data.get("mask"),
                        ((Bitmap) data.get("thumbnail_1")).getHeight(),
                        ((Bitmap) data.get("thumbnail_1")).getHeight(),
                        dpToPx(context, 4), 0));
            }
            if (data.get("thumbnail_2") != null) {
                remoteViews.setImageViewBitmap(R.id.mask_c, createRoundedBitmap((Bitmap) data.get("mask"),
                        ((Bitmap) data.get("thumbnail_2")).getHeight(),
                        ((Bitmap) data.get("thumbnail_2")).getHeight(),
                        dpToPx(context, 4), 0));
            }

            remoteViews.setTextViewText(R.id.txt_a, (String) data.get("topic_0"));
            remoteViews.setTextViewText(R.id.txt_b, (String) data.get("topic_1"));
            remoteViews.setTextViewText(R.id.txt_c, (String) data.get("topic_2"));

            // Only a non-null body replaces the layout's default message text.
            if (content != null) {
                remoteViews.setTextViewText(R.id.topic_msg, content);
            }

            remoteSmallViews = new RemoteViews(context.getPackageName(), R.layout.notification_topic_small_layout);
            remoteSmallViews.setTextViewText(R.id.topic_title, title);
            remoteSmallViews.setImageViewBitmap(R.id.topic_small_bg, bitmapSmall);
        }

        // Has only a small layout; data must hold "button_1_text" and a Boolean "button_2_alert".
        if (type.equals("resident")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                remoteSmallViews = new RemoteViews(context.getPackageName(), R.layout.notification_resident_small_layout);
            } else {
                remoteSmallViews = new RemoteViews(context.getPackageName(), R.layout.notification_resident_small_layout_author);
            }

            remoteSmallViews.setTextViewText(R.id.resident_title, String.valueOf(data.get("button_1_text")));
            remoteSmallViews.setImageViewBitmap(R.id.resident_bg, bitmapSmall);

            // Unboxing the Boolean throws NullPointerException when "button_2_alert" is absent,
            // which stops this post.
            if ((boolean) data.get("button_2_alert")) {
                remoteSmallViews.setViewVisibility(R.id.alert, View.VISIBLE);
            }
            else {
                remoteSmallViews.setViewVisibility(R.id.alert, View.INVISIBLE);
            }
        }

        // Points at a raw resource in this app's package, so the channel plays the bundled sound.
        Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel notificationChannel = null;
            // Alerting types get a high-importance channel with sound, vibration, light and badge;
            // "resident" gets a silent low-importance one that only sits in the shade.
            if (!type.equals("resident")) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setVibrationPattern(new long[]{100, 100, 200});
                notificationChannel.setSound(notificationSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                notificationChannel.setShowBadge(true);
            }
            else {
                notificationChannel =  new NotificationChannel(CHANNEL_ID, title,NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setShowBadge(false);
            }
            // The constructor above receives the push title as the channel name; this replaces it
            // with the fixed "bible_<type>" name before the channel is created.
            notificationChannel.setName(CHANNEL_NAME);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Intent intent;

        // An http or https URL opens directly in a viewer; anything else, including null or a
        // custom scheme, opens MainActivity with the push fields as extras.
        if (url != null && url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            intent = new Intent(context, MainActivity.class);

            intent.putExtra("from", "notification");
            intent.putExtra("message_id", messageId);
            intent.putExtra("push_id", pushId);
            intent.putExtra("type", type);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("url", url);

            // dataOut, when present, travels as a JSON string in the "data" extra, for example a
            // quiz_index.
            if (dataOut != null) intent.putExtra("data", dataOut.toString());
        }

        // Needed because the context here may be a service rather than an activity, and starting
        // an activity from one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Treats a missing "fullscreen" key as false; a present key must hold a Boolean, or the
        // cast throws.
        boolean fullScreen = false;
        if (data.get("fullscreen") != null && (boolean) data.get("fullscreen")) {
            fullScreen = true;
        }

        // On Android 12 and up the decorated style keeps system chrome around the custom views,
        // and FLAG_IMMUTABLE is added because that platform requires a mutability flag on
        // PendingIntents.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setChannelId(CHANNEL_ID)
                    .setGroup(CHANNEL_NAME)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

            // Resident notifications stay until removed in code; the others dismiss themselves
            // when tapped.
            if (type.equals("resident")) {
                builder.setAutoCancel(false);
                builder.setOngoing(true);
            }
            else {
                builder.setAutoCancel(true);
                // The full-screen intent is attached only when a full-screen push was requested
                // and PushToastManager reports no overlay permission.
                if (!PushToastManager.getInstance().hasOverlayPermission() && fullScreen) {
                    builder.setFullScreenIntent(PendingIntent.getActivity(context, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
                }
            }
            // For "resident" only the small view exists on this path, so the expanded view is left
            // to the system.
            if (remoteSmallViews != null) {
                builder.setCustomContentView(remoteSmallViews);
            }
            if (remoteViews != null) {
                builder.setCustomBigContentView(remoteViews);
            }
            notificationManager.notify(id, builder.build());
        }
        else {
            // Before Android 12 a single custom content view is set: the large layout for most
            // types, the small one for "resident".
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setChannelId(CHANNEL_ID);

            if (type.equals("resident")) {
                builder.setCustomContentView(remoteSmallViews);
                builder.setAutoCancel(false);
                builder.setOngoing(true);
            }
            else {
                builder.setCustomContentView(remoteViews);
                builder.setAutoCancel(true);
                if (!PushToastManager.getInstance().hasOverlayPermission() && fullScreen) {
                    builder.setFullScreenIntent(PendingIntent.getActivity(context, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
                }
            }

            notificationManager.notify(id, builder.build());
        }

        // Recorded after notify; state is always reported as "background", whatever the app's
        // actual state.
        Map<String, Object> map = new HashMap<>();
        map.put("action", "show");
        map.put("show_type", "notification");
        map.put("state", "background");
        map.put("push_id", pushId);
        map.put("type", type);
        map.put("title", title);
        map.put("content", content);
        map.put("url", url);

        AnalyticsTracker.trackEvent(context, "push", map);
    }

    /**
     * Validates the type, picks a style and a 0..2 variant, loads images and fallback texts, and
     * dispatches by type; bitmap is the downloaded "bg" image or null.
     */
    private void handlePushMessage(final Map<String, String> data, final String messageId, final Bitmap bitmap) {
        String type = data.get("type");

        // A data message without a type is treated as a prayer.
        if (type == null) type = "prayer"; // default is prayer

        // Unsupported types, "resident" among them, record a "failed" event and post nothing.
        if (!type.equals("prayer") && !type.equals("quiz") && !type.equals("topic")) {
            Map<String, Object> map = new HashMap<>();
            map.put("action", "failed");
            map.put("state", "background");
            map.put("error", "unsupported notification type");

            AnalyticsTracker.trackEvent(BibleFirebaseMessagingService.this, "push", map);

            return;
        }

        String style = data.get("style");

        // An explicit style from the payload wins; without one, prayers pick morning or night at
        // random and other types use "default".
        if (style == null) {
            if (type.equals("prayer")) {
                Random random = new Random();
                // nextInt(100) gives 0..99. Values 50..99 pick "night" and 0..49 pick "morning",
                // half each.
                int s = random.nextInt(100);

                if (s >= 50) {
                    style = "night";
                }
                else {
                    style = "morning";
                }
            }
            else style = "default";
        }

        Random random = new Random();
        // variant is 0..2. It picks the numbered prayer background and the numbered toast image in
        // the prayer branch; quiz and topic images have no number.
        int variant = random.nextInt(3);
        // A downloaded background replaces the bundled large image; the bundled one is loaded only
        // when no download arrived.
        Bitmap bitmapLarge = bitmap;
        Bitmap bitmapHalfLarge = null;
        Bitmap bitmapSmall = null;
        Bitmap bitmapHalfSmall = null;

        // Both lookups share this try, so if the large image fails the small one is skipped too
        // and both may stay null; a missing resource name makes getIdentifier return 0, and
        // getDrawable then throws.
        try {
            // prayer backgrounds come from the assets, the others from drawables
            if (bitmapLarge == null) {
                if (type.equals("prayer")) {
                    bitmapLarge = BitmapFactory.decodeStream(getAssets().open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/images/notification_" + type + "_bg_large_" + style + "_" + String.valueOf(variant) + ".png")));
                }
                else {
                    BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(getResources().getIdentifier("notification_" + type + "_bg_large_" + style, "drawable", getPackageName()));
                    bitmapLarge = drawable.getBitmap();
                }
            }
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(getResources().getIdentifier("notification_" + type + "_bg_small_" + style, "drawable", getPackageName()));
            bitmapSmall = drawable.getBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String content = data.get("body");
        String title = data.get("title");

        // Missing title or body fall back to string resources looked up by type and style;
        // getIdentifier returns 0 for a missing name, leaving the value null.
        if (title == null) {
            int id = getResources().getIdentifier("notification_" + type + "_content_" + style, "string", getPackageName());
            if (id != 0) title = getResources().getString(id);
        }

        if (content == null) {
            int id = getResources().getIdentifier("notification_" + type + "_content_" + style, "string", getPackageName());
            if (id != 0) content = getResources().getString(id);
        }

        // Button art is optional: each half image is loaded only when its drawable exists,
        // otherwise it stays null.
        int buttonLargeId = getResources().getIdentifier("notification_" + type + "_button_large_" + style, "drawable", getPackageName());
        if (buttonLargeId != 0) {
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(buttonLargeId);
            bitmapHalfLarge = drawable.getBitmap();
        }

        int buttonSmallId = getResources().getIdentifier("notification_" + type + "_button_small_" + style, "drawable", getPackageName());
        if (buttonSmallId != 0) {
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(buttonSmallId);
            bitmapHalfSmall = drawable.getBitmap();
        }

        final Map<String, Object> notificationData = new HashMap<>();
        final Map<String, Object> intentData = new HashMap<>();

        // Only the exact string "1" enables full screen; any other value or a missing key gives
        // false.
        notificationData.put("fullscreen", data.get("fullscreen") != null && data.get("fullscreen").equals("1"));

        if (type.equals("quiz")) {
            final Map<String, String> quiz = loadDailyQuiz();
            // When the quiz cannot be loaded, no notification, toast or "show" event follows for
            // this push.
            if (quiz != null) {
                // quiz_index travels in intentData, which becomes the intent's "data" extra as a
                // JSON string.
                intentData.put("quiz_index", quiz.get("index"));

                notificationData.put("title", quiz.get("title"));
                notificationData.put("optionA", quiz.get("optionA"));
                notificationData.put("optionB", quiz.get("optionB"));

                BibleFirebaseMessagingService.showNotification(BibleFirebaseMessagingService.this,
                        type,
                        style,
                        title,
                        content,
                        data.get("url"),
                        bitmapLarge,
                        bitmapSmall,
                        bitmapHalfLarge,
                        bitmapHalfSmall,
                        messageId,
                        data.get("push_id"),
                        notificationData,
                        new JSONObject(intentData));

                // The quiz toast image has no variant number, unlike the prayer toast below.
                if (data.get("toast") != null && data.get("toast").equals("1")) {
                    try {
                        // show in-app notification
                        Bitmap inappBitmap = BitmapFactory.decodeStream(getAssets().open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/images/notification_" + type + "_bg_large_" + style + "_toast.png")));
                        showInAppNotification(type, title, content, data.get("url"), inappBitmap, bitmapHalfLarge, messageId, data.get("push_id"), notificationData, new JSONObject(intentData));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // Topic pushes take a separate asynchronous path; notificationData is not used there,
            // since showTopicNotification builds its own map.
            if (type.equals("topic")) {
                showTopicNotification(
                        title,
                        content,
                        data.get("url"),
                        bitmapLarge,
                        bitmapSmall,
                        bitmapHalfLarge,
                        bitmapHalfSmall,
                        messageId,
                        data.get("push_id"),
                        data.get("toast") != null && data.get("toast").equals("1"),
                        data.get("fullscreen") != null && data.get("fullscreen").equals("1")
                );
            }
            else {
                // Reached only for prayers, because unsupported types returned earlier.
                showNotification(BibleFirebaseMessagingService.this,
                        type,
                        style,
                        title,
                        content,
                        data.get("url"),
                        bitmapLarge,
                        bitmapSmall,
                        bitmapHalfLarge,
                        bitmapHalfSmall,
                        messageId,
                        data.get("push_id"),
                        notificationData,
                        null);

                // The variant picks one of three numbered toast images; the toast receives no data
                // map.
                if (data.get("toast") != null && data.get("toast").equals("1")) {
                    try {
                        // show in-app notification
                        Bitmap inappBitmap = BitmapFactory.decodeStream(getAssets().open(FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/images/notification_" + type + "_bg_large_" + style + "_toast_" + String.valueOf(variant) + ".png")));
                        showInAppNotification(type, title, content, data.get("url"), inappBitmap, bitmapHalfLarge, messageId, data.get("push_id"), null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Entry point for each push. The "received" event is recorded before any drawing, so it shows
     * up even when the message is then skipped or fails.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            final Map<String, String> data = remoteMessage.getData();

            Map<String, Object> map = new HashMap<>();
            map.put("action", "received");
            map.put("state", "background");
            map.put("push_id", data.get("push_id"));
            map.put("type", data.get("type"));
            map.put("title", data.get("title"));
            map.put("content", data.get("body"));
            map.put("url", data.get("url"));

            AnalyticsTracker.trackEvent(BibleFirebaseMessagingService.this, "push", map);

            // Logs the whole data payload as JSON.
            Log.v("onMessageReceived", new JSONObject(data).toString());

            // Only messages without a notification payload, or whose payload has neither a title
            // nor a body, are drawn here. Other messages get only the "received" event above.
            if (notification == null || (notification.getTitle() == null && notification.getBody() == null)) {
                // A "bg" value is taken as an image URL; the push is handled only after the
                // download finishes, with a null bitmap on failure so the bundled art is used.
                if (remoteMessage.getData().get("bg") != null) {
                    new AsyncTask<String, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(String... params) {
                            Bitmap bm = null;
                            try {
                                URL aURL = new URL(params[0]);
                                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                                conn.setConnectTimeout(30000);
                                conn.setReadTimeout(120000);
                                conn.setDoInput(true);
                                conn.connect();
                                InputStream is = conn.getInputStream();
                                bm = BitmapFactory.decodeStream(is);
                                is.close();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return bm;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            // Runs on the main thread after the download, outside the try below,
                            // so exceptions thrown here are not reported as "failed".
                            handlePushMessage(data, remoteMessage.getMessageId(), bitmap);
                        }
                    }.execute(remoteMessage.getData().get("bg"));
                }
                else {
                    // Without "bg", the push is handled right away on the calling thread.
                    handlePushMessage(data, remoteMessage.getMessageId(), null);
                }
            }
        } catch (Exception e) {
            // Records the stack trace as a string in a "failed" event, so synchronous failures
            // show up in analytics instead of only in the log.
            e.printStackTrace();

            Map<String, Object> map = new HashMap<>();
            map.put("action", "failed");
            map.put("state", "background");
            map.put("params", AnalyticsTracker.stackTraceToString(e));

            AnalyticsTracker.trackEvent(BibleFirebaseMessagingService.this, "push", map);
        }
    }
}
