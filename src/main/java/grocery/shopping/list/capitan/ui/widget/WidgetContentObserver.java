/*
 * Reacts to content changes by telling the widget manager that the list view of every widget of
 * the given provider is stale; callbacks run on the handler passed in.
 */
package grocery.shopping.list.capitan.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

import grocery.shopping.list.capitan.R;

public class WidgetContentObserver extends ContentObserver {

    private AppWidgetManager appWidgetManager;
    private ComponentName componentName;

    public WidgetContentObserver(final AppWidgetManager mgr, final ComponentName cn, final Handler handler) {
        super(handler);
        appWidgetManager = mgr;
        componentName = cn;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Widget ids are read at each change, so widgets added after construction are included.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.widget_list);
    }
}
