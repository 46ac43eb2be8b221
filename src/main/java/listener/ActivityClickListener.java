package listener;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Click listener for a screen's background or container layout: a tap outside the input fields
 * hides the soft keyboard and takes the focus off the field being edited.
 */
public class ActivityClickListener implements View.OnClickListener {
    private final Activity activity;

    public ActivityClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        View focused = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View target = focused != null ? focused : view;
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
        if (focused != null) {
            focused.clearFocus();
        }
    }
}
