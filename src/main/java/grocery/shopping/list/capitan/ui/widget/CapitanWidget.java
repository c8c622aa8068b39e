package grocery.shopping.list.capitan.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;

public class CapitanWidget extends AppWidgetProvider {

    // The system makes a new provider instance for each broadcast, so the observer and its worker
    // thread are kept once per process.
    private static WidgetContentObserver observer;
    private static Handler workerQueue;

    public static String ADD_NEW_LIST = "grocery.shopping.list.capitan.ADD_NEW_LIST";

    public CapitanWidget() {
        super();
        // The first provider instance starts the worker thread; observer callbacks run on its
        // looper rather than the main thread.
        if (workerQueue == null) {
            HandlerThread sWorkerThread = new HandlerThread("App Widget worker");
            sWorkerThread.start();
            workerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        if (ADD_NEW_LIST.equals(intent.getAction())) {
            // A new list is created before the activity opens, so the activity receives the id of
            // a list that already exists.
            final List list = List.create(context.getResources().getString(R.string.new_list_name), null);
            list.eventCreate();
            Intent launchIntent = new Intent();
            launchIntent.setClassName("grocery.shopping.list.capitan", "grocery.shopping.list.capitan.ui.activity.list.ListActivity");
            // A broadcast receiver has no task of its own, so starting an activity from here needs
            // the new-task flag.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("list_activity_extra_list_id", list._id);
            context.startActivity(launchIntent);
        }
        // The base class still dispatches the standard widget actions, such as update and
        // disabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        registerObserver(context);
    }

    @Override
    public void onDisabled(Context context) {
        // The observer is null when none was registered, so there is nothing to unregister.
        if(observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void updateAppWidget(Context context, int appWidgetId) {
        // Construct the RemoteViews object
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.capitan_widget);

        registerObserver(context);

        CharSequence widgetText = context.getString(R.string.app_name);

        views.setTextViewText(R.id.app_widget_name, widgetText);

        Intent mIntent = new Intent(context, WidgetService.class);
        mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the intent's own URI as its data makes each widget id's intent distinct, so the
        // system binds a separate adapter per widget instead of reusing one for all.
        mIntent.setData(Uri.parse(mIntent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(R.id.widget_list, mIntent);

        Intent startAppIntent = new Intent(ADD_NEW_LIST, null, context, CapitanWidget.class);
        PendingIntent startAppPIntent = PendingIntent.getBroadcast(context, 0, startAppIntent, PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.add_list, startAppPIntent);

        final PendingIntent onItemClick = PendingIntent.getActivity(context, 0,
                ListActivity.getIntent(context), PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.widget_list, onItemClick);

        // Notifying first makes widgets that are already bound reload their list data, not just
        // their layout.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        // Updates only the widget whose id the adapter intent above carries.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    private void registerObserver(final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();

        // Only the first call registers; later calls leave the existing observer in place, so it
        // is never registered twice.
        if(observer == null) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, CapitanWidget.class);
            observer = new WidgetContentObserver(appWidgetManager, cn, workerQueue);
            // Descendant notifications are enabled, so a change to any list or product row under
            // these URIs triggers a refresh.
            contentResolver.registerContentObserver(ContentProvider.createUri(List.class, null), true, observer);
            contentResolver.registerContentObserver(ContentProvider.createUri(Product.class, null), true, observer);
        }
    }
}
