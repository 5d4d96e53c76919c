/*
 * Stand-in for the vendor's addition to com.android.internal.widget.LockPatternView. Only the
 * members below that android-all lacks are merged into it at build time.
 */
package com.android.internal.widget;

import android.content.Context;
import android.view.View;

public class LockPatternView extends View {

    /** Not merged: android-all's constructors stay. */
    public LockPatternView(Context context) {
        super(context);
    }

    /** Turns the haptic feedback of drawing the pattern on or off. */
    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        setHapticFeedbackEnabled(tactileFeedbackEnabled);
    }
}
