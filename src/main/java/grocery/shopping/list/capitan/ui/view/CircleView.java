/*
 * View that paints one anti-aliased filled circle, centred in the area inside the padding, with a
 * diameter equal to that area's shorter side.
 */
package grocery.shopping.list.capitan.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle of the colour set, as large as the view allows.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setFillColor(int color) {
        paint.setColor(color);
        // invalidate makes the view draw again, so a colour change shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a view 100 wide and 80 tall with padding 10 on every side gives an 80 by 60
        // area; the circle is centred at (50, 40) with radius 30.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, paint);
    }
}
