// Stand-in for the Android support design library's NavigationView (not served here): a drawer panel listing header views and its menu's items.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The menu comes from the layout's {@code app:menu} and the first header from
 * {@code app:headerLayout}. Each visible item is a row with its icon and title; a tap on it goes
 * to the {@link OnNavigationItemSelectedListener}, and the checked item shows in bold.
 */
public class NavigationView extends FrameLayout {
    private final LinearLayout headers;
    private final LinearLayout items;
    private final Menu menu;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        // Touches on the panel must not reach the content under the drawer.
        setClickable(true);
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(headers);
        column.addView(items);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        addView(scroll);
        // The framework hands out a plain Menu only through a popup's.
        menu = new PopupMenu(context, this).getMenu();
        int menuRes = appAttribute(attrs, "menu");
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
            showMenu();
        }
        int headerRes = appAttribute(attrs, "headerLayout");
        if (headerRes != 0) {
            inflateHeaderView(headerRes);
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public View inflateHeaderView(int layoutRes) {
        View header = LayoutInflater.from(getContext()).inflate(layoutRes, headers, false);
        headers.addView(header);
        return header;
    }

    public void removeHeaderView(View header) {
        headers.removeView(header);
    }

    /** A resource reference given in the layout by the attribute's name, 0 if there is none. */
    private static int appAttribute(AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void showMenu() {
        items.removeAllViews();
        addItems(menu);
    }

    private void addItems(Menu menu) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight((int) (48 * density));
            row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            row.setCompoundDrawablePadding((int) (32 * density));
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            items.addView(row);
            if (item.hasSubMenu()) {
                // A submenu shows as its title followed by its own items.
                row.setTextColor(Color.GRAY);
                addItems(item.getSubMenu());
                continue;
            }
            row.setTypeface(null, item.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The return value is ignored and the item is never checked here, unlike
                        // the library, which checks a checkable item when the listener returns
                        // true.
                        listener.onNavigationItemSelected(item);
                    }
                    showMenu();
                }
            });
        }
    }
}
