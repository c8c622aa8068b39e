// Stand-in for the tutorialview library's Tutorial (not served here): one overlay step, passed in the intent to TutorialActivity.
package com.braunster.tutorialview.object;

import android.os.Parcel;
import android.os.Parcelable;

/** Built by {@link TutorialBuilder}; the area to surround is in screen coordinates. */
public class Tutorial implements Parcelable {
    public final String infoText;
    public final int backgroundColor;
    public final int textColor;
    public final int textSize;
    public final int infoTextPosition;
    public final String typefaceName;
    public final long animationDuration;
    public final int surroundX;
    public final int surroundY;
    public final int surroundWidth;
    public final int surroundHeight;

    Tutorial(String infoText, int backgroundColor, int textColor, int textSize, int infoTextPosition,
             String typefaceName, long animationDuration, int surroundX, int surroundY,
             int surroundWidth, int surroundHeight) {
        this.infoText = infoText;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textSize = textSize;
        this.infoTextPosition = infoTextPosition;
        this.typefaceName = typefaceName;
        this.animationDuration = animationDuration;
        this.surroundX = surroundX;
        this.surroundY = surroundY;
        this.surroundWidth = surroundWidth;
        this.surroundHeight = surroundHeight;
    }

    public String getTutorialText() {
        return infoText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(infoText);
        dest.writeInt(backgroundColor);
        dest.writeInt(textColor);
        dest.writeInt(textSize);
        dest.writeInt(infoTextPosition);
        dest.writeString(typefaceName);
        dest.writeLong(animationDuration);
        dest.writeInt(surroundX);
        dest.writeInt(surroundY);
        dest.writeInt(surroundWidth);
        dest.writeInt(surroundHeight);
    }

    public static final Creator<Tutorial> CREATOR = new Creator<Tutorial>() {
        @Override
        public Tutorial createFromParcel(Parcel in) {
            return new Tutorial(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readString(), in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Tutorial[] newArray(int size) {
            return new Tutorial[size];
        }
    };
}
