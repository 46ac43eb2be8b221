/*
 * Runs reader integrity checks and shows the history of their outcomes for the current user number
 * stored in prefs. On create it binds the store and callbacks and, if the reader is connected,
 * loads past results from Realm into an in-memory list behind a RecyclerView. A button click
 * either sends the integrity check directly or first runs a system-info step through a background
 * task. Reader callbacks are posted to the main thread, where each integrity outcome is saved to
 * Realm, added to the list, re-sorted newest first and announced in a dialog. The list, adapter
 * and views are shared between loading and these callbacks.
 */
package com.dallario.activity;

import app.payment.LoadingDialog;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import kis.app.FormatUtil;

import app.ui.list.HistoryAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.receipt.Tag;

import kr.co.welbenia.andagent.R;

import kr.co.welbenia.andagent.app.Util.LockButton;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IntegrityActivity extends BaseBluetoothActivity implements View.OnClickListener {

    private TextView emptyText;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private LockButton lockButton;
    boolean connecting = false;

    /**
     * Backing list for the adapter; holds Tag objects newest first, both after loading and after
     * each re-sort in onIntegrityResult.
     */
    private ArrayList results = new ArrayList();
    /**
     * Set once a check succeeds; later clicks then skip the system-info step and send the check
     * directly.
     */
    private boolean integrityPassed = false;

    /**
     * Fills results from Realm and wires the RecyclerView; also the only place emptyText,
     * recyclerView, lockButton and adapter are assigned, so onIntegrityResult depends on this
     * having run.
     */
    private void loadResults() {
        DebugLog.debug("Full Path Name => " + realm.getPath());

        // Only rows whose count equals the stored user_no (0 if unset) are loaded, newest
        // createdAt first.
        RealmResults<Tag> realmResults = realm.where(Tag.class).equalTo("count", prefs.getInt("user_no", 0)).findAll().sort("createdAt", Sort.DESCENDING);
        DebugLog.debug("results size => " + realmResults.size());

        emptyText = findViewById(R.id.integrity_empty_text);

        // Each row is copied field by field into a new Tag, so the list holds objects built here
        // rather than the query results themselves.
        for(int i = 0; i < realmResults.size(); i++) {
            Tag tmp = new Tag();
            tmp.setCreatedAt(realmResults.get(i).getCreatedAt());
            tmp.setEnabled(realmResults.get(i).isEnabled());
            tmp.setCount(realmResults.get(i).getCount());
            results.add(tmp);
        }

        recyclerView = findViewById(R.id.integrity_recycler_view);

        // With no rows the empty message is shown instead of the list.
        if(results.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        lockButton = findViewById(R.id.integrity_button);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter(getApplicationContext(), results);
        recyclerView.setAdapter(adapter);
    }

    private void finishOnDialogConfirm(View view) {
        finish();
    }

    private void finishOnDialogDismiss(View view) {
        finish();
    }

    /**
     * Records one integrity outcome: builds a Tag stamped with the current time, success flag and
     * user number, keeps it in the list and persists it in one Realm transaction.
     */
    private void onIntegrityResult(boolean success, String message) {
        Tag tag = new Tag();
        tag.setCreatedAt(System.currentTimeMillis());
        tag.setEnabled(success);
        tag.setCount(prefs.getInt("user_no", 0));

        results.add(tag);
        realm.beginTransaction();
        realm.copyToRealm(tag);
        realm.commitTransaction();

        // The new Tag was appended at the end, so the list is re-sorted to keep newest first
        // before the adapter redraws.
        DateComparator comparator = new DateComparator();
        Collections.sort(results, comparator);
        adapter.refresh();

        if(success) {
            integrityPassed = true;
            DialogUtils.showConfirmDialog(this, "무결성 검사 성공", false);
            DebugLog.debug("무결성 성공");
            // After any result the list has at least one entry, so the empty message is hidden in
            // both branches.
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            DialogUtils.showConfirmDialog(this, "무결성 검사 실패", false);
            DebugLog.debug("무결성 실패"+ message);
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread via onCardResult; a successful result proceeds to the integrity
     * check, a failure only shows a short toast with the message.
     */
    private void showConnectResult(boolean success, String message) {
        if (success) {
            connector.sendIntegrityCheck();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showConnectFailure(String message) {
        DialogUtils.showConfirmDialog(this, "무결설 검사 실패\n" + message, false);
        DebugLog.debug(message);
    }

    @Override
    public void onCardResult(boolean success, String message) {
        // The callback may arrive off the UI thread, so the work is posted to the main looper
        // before touching views or toasts.
        new Handler(getMainLooper()).post(()->showConnectResult(success, message));
    }

    @Override
    public void onPointResult(boolean success, String message) {
        // Success sends the integrity check straight from the calling thread; only the failure
        // dialog is posted to the main looper.
        if (success) {
            connector.sendIntegrityCheck();
        } else {
            new Handler(getMainLooper()).post(()->showConnectFailure(message));
        }
    }

    @Override
    public void onData(int statue, byte[] bytes) {
        DebugLog.debug("연결 성공");
        LoadingDialog.cancelTopDialog();
    }

    @Override
    public void onFinish() {
        LoadingDialog.cancelTopDialog();
    }

    @Override
    public void onCancel() {
        LoadingDialog.cancelTopDialog();
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onCouponResult(boolean success, String message) {
        DebugLog.debug("onIntegrity Check");
        // The outcome is handled on the main thread because onIntegrityResult updates views and
        // shows a dialog.
        new Handler(getMainLooper()).post(()-> onIntegrityResult(success, message));
    }

    @Override
    public void onMembershipResult(boolean success, String message) {
        // When connecting is set, success continues to the mutual F1 step; otherwise the reader's
        // hardware and software details are collected into a text block and only logged.
        if(success) {
            DebugLog.debug("send Mutual F1");
            if(connecting) {
                connector.sendMutualF1();
            } else {
                String msg = "-- SYSTEM INFO --\nHW Model" + " : " + connector.getModelName() + "\n";
                msg = msg + "HW Version" + " : " + connector.getFirmwareVersion() + "\n";
                msg = msg + "HW Serial" + " : " + connector.getSerialNumber() + "\n";
                msg = msg + "HW ID" + " : " + connector.getDeviceId() + "\n";

                msg = msg + "SW Model" + " : " + connector.getAppIdentifier() + "\n";
                msg = msg + "SW Version" + " : " + connector.getAppVersion() + "\n";

                DebugLog.debug("msg => " + msg);
            }
        } else {
            DebugLog.debug("onSystemInfo Error" + message);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a connected reader a blocking dialog finishes the screen on confirm; otherwise a
        // passed check is resent directly and a first check goes through startBackgroundTask.
        if(v.getId() == R.id.integrity_button) {
            if (!connector.isDeviceConnected()) {
                DialogUtils.showBlockingDialog(this, "리더기가 연결되어있지 않습니다. \n 설정에서 블루투스를 연결해 주세요.", view -> finishOnDialogConfirm(view));
            } else {
                DebugLog.debug("Integrity Btn Click");
                if (integrityPassed) {
                    connector.sendIntegrityCheck();
                } else {
                    startBackgroundTask();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dallario_activity_integrity);
        initNavigationbar(true, "무결성 검사 목록", null);
        // The store loaded from Realm is given to the connector before callbacks are attached and
        // a connection is attempted.
        connector.setStore(FormatUtil.loadStore(
                getApplicationContext(),
                realm
        ));
        attachCallbacks(this);

        // If no connection can be ensured, the list is never loaded and the blocking dialog closes
        // the screen on dismiss.
        if (!connector.ensureConnected()) {
            setDisconnectedIcon();
            DialogUtils.showBlockingDialog(this, "리더기가 연결되어있지 않습니다. \n 설정에서 블루투스를 연결해 주세요.", view -> finishOnDialogDismiss(view));
        } else {
            loadResults();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.debug("onDestroy");
        connector.clearState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches this activity as the callback target each time it returns to the foreground.
        attachCallbacks(this);
    }

    /**
     * Marks the flow as connecting, then sends the system-info request from onPostExecute, which
     * runs on the main thread after the empty background step completes.
     */
    public void startBackgroundTask() {
        connecting = true;
        // Requests the reader's system info once the background step has finished
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                connecting = true;
                DebugLog.debug("Post Execute");
                connector.sendSystemInfo();
            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Orders Tag objects by createdAt descending; any other element type fails the cast in
     * compare.
     */
    class DateComparator implements Comparator {

        public int compareByDateDesc(Tag result1, Tag result2) {
            // Arguments are swapped to reverse the order: createdAt 1000 vs 2000 gives
            // Long(2000).compareTo(1000) > 0, so the 1000 entry sorts after the 2000 one.
            return Long.valueOf(result2.getCreatedAt()).compareTo(Long.valueOf(result1.getCreatedAt()));
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByDateDesc((Tag)arg0, (Tag) arg1);
        }
    }
}
