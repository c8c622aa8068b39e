// Stand-in for advrecyclerview's SwipeableItemConstants (not served here): the values of swipe reactions, backgrounds, results and state flags.
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

public interface SwipeableItemConstants {
    int REACTION_CAN_NOT_SWIPE_ANY = 0;
    int REACTION_CAN_SWIPE_LEFT = 2;
    int REACTION_CAN_SWIPE_RIGHT = 2 << 12;
    int REACTION_CAN_SWIPE_BOTH_H = REACTION_CAN_SWIPE_LEFT | REACTION_CAN_SWIPE_RIGHT;

    int DRAWABLE_SWIPE_NEUTRAL_BACKGROUND = 0;
    int DRAWABLE_SWIPE_LEFT_BACKGROUND = 1;
    int DRAWABLE_SWIPE_RIGHT_BACKGROUND = 3;

    int RESULT_CANCELED = 1;
    int RESULT_SWIPED_LEFT = 2;
    int RESULT_SWIPED_RIGHT = 4;

    /** Set in a holder's swipe state flags while it is bound after a change. */
    int STATE_FLAG_IS_UPDATED = Integer.MIN_VALUE;
}
