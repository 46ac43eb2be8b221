package animation;

import android.view.View;

/**
 * Shows and hides a panel with a short fade, so an input row appears or goes away without a jump.
 */
public class ViewAnimator {

    private static final long DURATION_MS = 200;

    private ViewAnimator() {
    }

    public static void show(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(DURATION_MS).start();
    }

    public static void hide(View view) {
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(DURATION_MS)
                .withEndAction(() -> {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                })
                .start();
    }
}
