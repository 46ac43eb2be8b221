/*
 * Relays LogSender callbacks to the settings screen's progress dialog, which it reads through
 * SettingActivity.getProgressDialog. Each progress value is added to the bar on the UI thread.
 * Completion closes the dialog if it is showing and shows the given message as a toast.
 */
package kr.co.welbenia.andagent.app.activity;

import android.widget.Toast;

import logging.Logger2;

import logtransfer.LogSender;

class ProgressListener implements LogSender.Listener {
    final SettingActivity activity;

    ProgressListener(SettingActivity settingActivity) {
        activity = settingActivity;
    }

    @Override
    public void onDone(final String message) {
        if (SettingActivity.getProgressDialog(activity).isShowing()) {
            SettingActivity.getProgressDialog(activity).dismiss();
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgress(final int progress) {
        Logger2.tag("A.B.C").log("progress " + progress);

        activity.runOnUiThread(() -> advanceProgress(progress));
    }

    private void advanceProgress(final int progress) {
        SettingActivity.getProgressDialog(activity).incrementProgressBy(progress);
    }
}
