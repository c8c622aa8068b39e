// Stand-in for the tutorialview library's TutorialBuilder (not served here): collects one overlay step's text, look and the area it surrounds.
package com.braunster.tutorialview.object;

import android.graphics.Color;
import android.view.View;

public class TutorialBuilder {
    private String infoText;
    private int backgroundColor = 0xCC000000;
    private int textColor = Color.WHITE;
    private int textSize;
    private int infoTextPosition;
    private String typefaceName;
    private long animationDuration;
    private View viewToSurround;
    private int surroundX;
    private int surroundY;
    private int surroundWidth;
    private int surroundHeight;

    public TutorialBuilder setInfoText(String infoText) {
        this.infoText = infoText;
        return this;
    }

    public TutorialBuilder setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public TutorialBuilder setTutorialTextColor(int color) {
        textColor = color;
        return this;
    }

    /** In pixels; 0 keeps the default size. */
    public TutorialBuilder setTutorialTextSize(int size) {
        textSize = size;
        return this;
    }

    /** The Gravity of the info text in its line. */
    public TutorialBuilder setTutorialInfoTextPosition(int position) {
        infoTextPosition = position;
        return this;
    }

    /** A font file in the app's assets. */
    public TutorialBuilder setTutorialTextTypeFaceName(String name) {
        typefaceName = name;
        return this;
    }

    /** How long the overlay takes to fade in, in milliseconds. */
    public TutorialBuilder setAnimationDuration(long duration) {
        animationDuration = duration;
        return this;
    }

    /** The view's place on screen, read at {@link #build()}, overrides the position setters; null surrounds nothing. */
    public TutorialBuilder setViewToSurround(View view) {
        viewToSurround = view;
        return this;
    }

    public TutorialBuilder setPositionToSurroundX(int x) {
        surroundX = x;
        return this;
    }

    public TutorialBuilder setmPositionToSurroundY(int y) {
        surroundY = y;
        return this;
    }

    public TutorialBuilder setPositionToSurroundWidth(int width) {
        surroundWidth = width;
        return this;
    }

    public TutorialBuilder setPositionToSurroundHeight(int height) {
        surroundHeight = height;
        return this;
    }

    public Tutorial build() {
        if (viewToSurround != null) {
            int[] location = new int[2];
            viewToSurround.getLocationOnScreen(location);
            surroundX = location[0];
            surroundY = location[1];
            surroundWidth = viewToSurround.getWidth();
            surroundHeight = viewToSurround.getHeight();
        }
        return new Tutorial(infoText, backgroundColor, textColor, textSize, infoTextPosition, typefaceName,
                animationDuration, surroundX, surroundY, surroundWidth, surroundHeight);
    }
}
