/*
 * RelativeLayout whose performClick runs at most once per second: an accepted click sets a lock,
 * and a task posted 1000 ms later clears it.
 */
package com.dallario.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LockRelativeLayout extends RelativeLayout {

    private boolean isLocked = false;

    public LockRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void unLock() {
        isLocked = false;
    }

    @Override
    public boolean performClick() {
        if (isLocked == false) {
            isLocked = true;

            new android.os.Handler().postDelayed(this::unLock, 1000);

            return super.performClick();
        } else {
            // A dropped click returns false, so the caller sees that no click action ran.
            return false;
        }
    }
}
