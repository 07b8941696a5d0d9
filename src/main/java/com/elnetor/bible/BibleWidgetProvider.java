/*
 * Drives a home-screen widget from content supplied by the caller. addWidgetToHome asks the
 * launcher to pin a widget and packs the content into a broadcast PendingIntent aimed back at this
 * provider. onReceive then fills the new widget and broadcasts its id. updateWidgetContent refills
 * every placed widget. Both paths build their views through createViews, whose button opens
 * MainActivity.
 */
package com.elnetor.bible;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Home-screen widget showing an image, a title, a body and a button that opens the app.
 */
public class BibleWidgetProvider extends AppWidgetProvider {
    /**
     * Marks the pin callback, keeping it apart from the system widget broadcasts that
     * super.onReceive handles.
     */
    private static final String ACTION_PINNED = "com.elnetor.bible.action.WIDGET_PINNED";

    /**
     * Asks the launcher to pin a new widget. Once it is placed, the content is put into it and
     * MainActivity's pending add_widget_to_home call is answered with the widget's id. Throws where
     * the launcher cannot pin widgets.
     */
    public static void addWidgetToHome(Context context, String title, String body, String button, Bitmap image) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // requestPinAppWidget exists only from API 26; the check short-circuits, so
        // isRequestPinAppWidgetSupported is never called below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !manager.isRequestPinAppWidgetSupported()) {
            throw new UnsupportedOperationException("the launcher cannot pin widgets");
        }
        // The content travels in extras because the widget does not exist yet; the Bitmap is
        // carried as a Parcelable.
        Intent pinned = new Intent(context, BibleWidgetProvider.class)
                .setAction(ACTION_PINNED)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("button", button)
                .putExtra("image", image);
        // Mutable, so the launcher can add the new widget's id to the callback.
        PendingIntent success = PendingIntent.getBroadcast(context, 0, pinned,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // No preview extras are passed. The launcher fires success only once the user places the
        // widget.
        manager.requestPinAppWidget(new ComponentName(context, BibleWidgetProvider.class), null, success);
    }

    /**
     * Puts the content into every placed widget.
     */
    public static void updateWidgetContent(Context context, String title, String body, String button, Bitmap image) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // ids is empty when no widget is placed; updating an empty array changes nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, BibleWidgetProvider.class));
        manager.updateAppWidget(ids, createViews(context, title, body, button, image));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach AppWidgetProvider's own
        // callbacks.
        super.onReceive(context, intent);
        if (ACTION_PINNED.equals(intent.getAction())) {
            // If the launcher added no id, INVALID_APPWIDGET_ID is used and is still sent on.
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager.getInstance(context).updateAppWidget(id, createViews(context,
                    intent.getStringExtra("title"), intent.getStringExtra("body"),
                    intent.getStringExtra("button"), (Bitmap) intent.getParcelableExtra("image")));
            // MainActivity's DeepLinkReceiver turns this into the reply to add_widget_to_home.
            context.sendBroadcast(new Intent(Intent.ACTION_VIEW)
                    .setPackage(context.getPackageName())
                    .putExtra("type", "add_widget_to_home")
                    .putExtra("value", String.valueOf(id)));
        }
    }

    private static RemoteViews createViews(Context context, String title, String body, String button, Bitmap image) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bible_widget);
        views.setImageViewBitmap(R.id.widget_image, image);
        views.setTextViewText(R.id.widget_title, title);
        views.setTextViewText(R.id.widget_body, body);
        views.setTextViewText(R.id.widget_button, button);
        // NEW_TASK is added because the launcher starts this intent from outside any task of the
        // app.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no extras mean every widget shares one PendingIntent. It is immutable
        // because the launcher has nothing to fill in.
        views.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
