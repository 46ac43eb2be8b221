/*
 * Stand-in for the POS terminal SDK's entry point (the vendor SDK is not served and needs the terminal's
 * hardware). l() binds the SDK: it reports the start on the listener, then a result, 0 when a context
 * is given, on a thread of its own as the SDK does.
 */
package com.dralero.oversea.libpos.dev.pos;

import android.content.Context;

import app.pos.callback.ActionListener;
import app.posdevice.PosDevice;
import com.dralero.oversea.libpos.model.ActionResult;

public class Pos {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_CONTEXT = -1;

    private static final Pos INSTANCE = new Pos();

    public static Pos get() {
        return INSTANCE;
    }

    private final PosDevice device = new PosDevice();

    /** The terminal's built-in card reader device. */
    public PosDevice k() {
        return device;
    }

    public void l(Context context, ActionListener listener) {
        new Thread(() -> {
            listener.onFinished();
            listener.onResult2(new ActionResult(context != null ? RESULT_OK : RESULT_NO_CONTEXT));
        }, "pos-sdk-init").start();
    }
}
