/*
 * Gives the widget's collection view a new factory, bound to the application context, on each
 * request.
 */
package grocery.shopping.list.capitan.ui.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteFactory(getApplicationContext());
    }
}
