/*
 * Image button that lets one click through and then drops clicks for 1000 ms, until a delayed task
 * on the calling thread clears the lock.
 */
package com.dallario.Util;

import android.content.Context;
import android.util.AttributeSet;

public class LockImageButton extends androidx.appcompat.widget.AppCompatImageButton {
    private boolean isLocked = false;

    public LockImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void unLock() {
        isLocked = false;
    }

    @Override
    public boolean performClick() {
        // A second tap 400 ms after the first finds the lock set and returns false without running
        // the click listener.
        if (!isLocked) {
            isLocked = true;
            new android.os.Handler().postDelayed(this::unLock, 1000);
            return super.performClick();
        } else {
            return false;
        }
    }
}
