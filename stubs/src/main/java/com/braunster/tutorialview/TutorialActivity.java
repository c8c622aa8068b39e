// Stand-in for the tutorialview library's overlay activity (not served here): shows a step's info text over the screen and finishes with RESULT_OK on a tap.
package com.braunster.tutorialview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braunster.tutorialview.object.Tutorial;

/**
 * The overlay is the tutorial's background colour with the surrounded area left clear, and the
 * info text below that area (above it when the area is in the lower half). The manifest should
 * give this activity a translucent theme so the screen shows through.
 */
public class TutorialActivity extends Activity {
    public static final String EXTRA_TUTORIAL = "com.braunster.tutorialview.TUTORIAL";
    public static final String EXTRA_SKIP_ON_BACK = "com.braunster.tutorialview.SKIP_ON_BACK";
    public static final String EXTRA_HAS_STATUS_BAR = "com.braunster.tutorialview.HAS_STATUS_BAR";

    private boolean skipOnBack;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tutorial tutorial = getIntent().getParcelableExtra(EXTRA_TUTORIAL);
        skipOnBack = getIntent().getBooleanExtra(EXTRA_SKIP_ON_BACK, false);
        if (!getIntent().getBooleanExtra(EXTRA_HAS_STATUS_BAR, true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Overlay overlay = new Overlay(this, tutorial);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(overlay);
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(tutorial.animationDuration);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (skipOnBack) {
            super.onBackPressed();
        }
    }

    private static class Overlay extends FrameLayout {
        private final Tutorial tutorial;
        private final TextView text;
        private final Rect area = new Rect();

        Overlay(Context context, Tutorial tutorial) {
            super(context);
            this.tutorial = tutorial;
            setWillNotDraw(false);
            text = new TextView(context);
            text.setText(tutorial.infoText);
            text.setTextColor(tutorial.textColor);
            if (tutorial.textSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, tutorial.textSize);
            }
            text.setGravity(tutorial.infoTextPosition);
            if (tutorial.typefaceName != null) {
                text.setTypeface(Typeface.createFromAsset(context.getAssets(), tutorial.typefaceName));
            }
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            area.set(tutorial.surroundX - origin[0], tutorial.surroundY - origin[1],
                    tutorial.surroundX - origin[0] + tutorial.surroundWidth,
                    tutorial.surroundY - origin[1] + tutorial.surroundHeight);
            if (area.isEmpty()) {
                text.setY((getHeight() - text.getHeight()) / 2f);
            } else if (area.centerY() < getHeight() / 2) {
                text.setY(area.bottom);
            } else {
                text.setY(area.top - text.getHeight());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipOutRect(area);
            canvas.drawColor(tutorial.backgroundColor);
            canvas.restore();
        }
    }
}
