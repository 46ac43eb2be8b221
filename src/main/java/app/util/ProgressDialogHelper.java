package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A blocking "please wait" dialog: a spinning progress indicator over a dimmed, see-through window.
 */
public class ProgressDialogHelper extends Dialog {

    protected ProgressDialogHelper(Context context) {
        super(context);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        FrameLayout root = new FrameLayout(context);
        root.addView(spinner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Builds the dialog for a context; the caller sets cancelable and shows it. */
    public static class ProgressDialogBuilder {
        private final Context context;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogHelper build() {
            return new ProgressDialogHelper(context);
        }
    }
}
