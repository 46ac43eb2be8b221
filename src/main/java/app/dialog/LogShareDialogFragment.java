/*
 * Shows a dialog listing the dates, as yyyyMMdd strings, for which FileLogger reports a log,
 * covering today and the seven days before it, newest first. Tapping a date looks up that log
 * file, wraps it in a FileProvider content URI and opens a share chooser for it. The close button
 * or any tap on a date dismisses the dialog. The click handlers are built in the constructor and
 * attached to the views inflated in onCreateDialog.
 */
package app.dialog;

import app.payment.FileLogger;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.co.welbenia.andagent.R;

public class LogShareDialogFragment extends DialogFragment {

	private ListView logList;
	private Button closeButton;

	public LogShareDialogFragment() {
		closeListener = view -> onCloseClick(view);
		itemListener = (parent, view, postion, id) -> shareLog(parent, view, postion, id);
	}

	private View.OnClickListener closeListener;
	private void onCloseClick(View v) {
		dismiss();
	}

	private AdapterView.OnItemClickListener itemListener;
	/**
	 * The tapped item is the date string held by the adapter. The lookup runs only while the
	 * fragment is attached to an activity. When getLogFile returns null, a short toast is shown
	 * instead of the chooser.
	 */
	private void shareLog(AdapterView parent, View view, int position, long id) {
		String item = (String) parent.getAdapter().getItem(position);
		if (getActivity() != null) {
			File file = FileLogger.getLogFile(getActivity(), item);
			if (file != null) {
				Uri uri1 = FileProvider.getUriForFile(
					getActivity(),
					"com.example.app.fileprovider",
					file);
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_STREAM, uri1);
				share.putExtra(Intent.EXTRA_TEXT, String.format("SamplePay AppToApp 로그 %s", item));
				share.putExtra(Intent.EXTRA_SUBJECT, String.format("SamplePay AppToApp 로그 [%s] 확인", item));
				share.setType("text/plain");
				startActivity(Intent.createChooser(share, "메시지 보내기"));
			} else {
				Toast.makeText(getActivity(), "선택할 수 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
		// Every tap dismisses the dialog, whether sharing started, the file was not found, or no
		// activity was attached.
		dismiss();
	}

	/**
	 * Steps back one day per pass from the current date, checking i = 0 (today) through n
	 * inclusive, so n = 7 checks eight days. A date is kept only when logExists reports a log for
	 * it, so the list is newest first and may be empty.
	 */
	private ArrayList recentLogDates(int n) {
		ArrayList lst = new ArrayList();
		Calendar today = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		for (int i = 0; i <= n; i++) {
			if (i > 0) {
				today.add(Calendar.DAY_OF_MONTH, -1);
			}
			String dateStr = sdf.format(today.getTime());
			if (FileLogger.logExists(getActivity(), dateStr)) {
				lst.add(dateStr);
			}
		}
		return lst;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_log_share, null, false);

		closeButton = view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(closeListener);

		logList = view.findViewById(R.id.log_list);
		logList.setOnItemClickListener(itemListener);

		ArrayAdapter adp = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, recentLogDates(7));
		logList.setAdapter(adp);

		builder.setView(view);
		return builder.create();
	}

}
