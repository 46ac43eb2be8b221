/*
 * Button that accepts at most one click per second: once a click goes through, further clicks are
 * dropped until a posted task clears the lock 1000 ms later.
 */
package com.dallario.Util;

import android.content.Context;
import android.util.AttributeSet;

public class LockButton extends androidx.appcompat.widget.AppCompatButton {
    private boolean isLocked = false;

    public LockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void unLock() {
        isLocked = false;
    }

    @Override
    public boolean performClick() {
        if (isLocked == false) {
            isLocked = true;

            // The Handler binds to the calling thread's looper, so the unlock runs on that thread
            // one second after the accepted click.
            new android.os.Handler().postDelayed(this::unLock, 1000);

            return super.performClick();
        } else {
            return false;
        }
    }
}
