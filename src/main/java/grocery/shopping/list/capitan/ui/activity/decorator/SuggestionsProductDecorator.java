package grocery.shopping.list.capitan.ui.activity.decorator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import grocery.shopping.list.capitan.R;

/**
 * Draws a thin divider under each product suggestion but the last.
 */
public class SuggestionsProductDecorator extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final float height;

    public SuggestionsProductDecorator(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.suggestion_divider));
        // One dp in pixels: density 3.0, as on a 480 dpi screen, gives a 3 px line.
        height = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Goes over the child views on screen, so the last visible child gets no line.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // onDraw paints before the children, so the line lies in the child's bottom pixels and
            // an opaque item background covers it.
            c.drawRect(child.getLeft(), child.getBottom() - height, child.getRight(), child.getBottom(), paint);
        }
    }
}
