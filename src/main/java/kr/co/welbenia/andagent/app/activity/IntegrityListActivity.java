/*
 * Shows the stored integrity check history for the current POS model and starts new checks from a
 * button. loadData reads the matching Realm Tag records newest first, copies them into a plain
 * list, and builds the adapter on that list. The button starts IntegrityActivity under request
 * code 3000 for the main reader if it is connected, or else for the sub reader. Each 3000 result
 * reloads the history; after a main reader result with a connected sub reader, a sub reader check
 * is chained before any dialog appears.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.device.config.ReaderConfig;
import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.scr.activity.IntegrityActivity;
import app.ui.list.HistoryAdapter;
import app.receipt.Tag;
import app.util.AppLog;
import app.util.DialogType;
import kis.app.DialogUtils;
import logging.Logger2;

public class IntegrityListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Plain Tag copies of the stored records; the adapter is built on this list, so sorting it
     * reorders the shown rows.
     */
    private final ArrayList<Tag> mIntegrityList = new ArrayList<>();
    private RecyclerView recyclerView;
    private HistoryAdapter mHistoryAdapter;
    private TextView mNoHistory;
    private boolean mIsIntegrityPass = false;

    /**
     * Reloads the records whose title equals DialogType.getPosModelName(), newest createdAt first,
     * and rebuilds the list views. The fields of each record are copied into a new Tag before
     * realm.close(), so the list holds no Realm-managed objects once the Realm is closed.
     */
    private void loadData() {
        mIntegrityList.clear();
        Realm realm = Realm.getDefaultInstance();
        AppLog.d("IntegrityListActivity", "Full Path Name => " + realm.getPath());
        final RealmResults<Tag> results = realm.where(Tag.class).equalTo("title", DialogType.getPosModelName()).findAll().sort("createdAt", Sort.DESCENDING);

        AppLog.d("IntegrityListActivity", "results size => " + results.size());
        mNoHistory = findViewById(R.id.history_empty);//이력없음
        for (int i = 0; i < results.size(); i++) {
            Tag resultTag = new Tag();

            resultTag.setCreatedAt(results.get(i).getCreatedAt());
            resultTag.setEnabled(results.get(i).isEnabled());
            resultTag.setTitle(results.get(i).getTitle());
            resultTag.setLabel(results.get(i).getLabel());

            mIntegrityList.add(resultTag);
        }
        realm.close();

        // UI Component Initialize (UI 구성)
        recyclerView = findViewById(R.id.recyclerView);

        // An empty history shows the placeholder text instead of the list.
        if (mIntegrityList.size() == 0) {
            mNoHistory.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            mNoHistory.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // 무결성 검사 실행
        LockButton integrityCheckBtn = findViewById(R.id.btn_integrity_check);
        // Runs on every reload, so the listener and a new adapter are set again each time a result
        // arrives.
        integrityCheckBtn.setOnClickListener(this);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager LayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(LayoutManager);
        mHistoryAdapter = new HistoryAdapter(getApplicationContext(), mIntegrityList);
        recyclerView.setAdapter(mHistoryAdapter);
    }

    /**
     * Sorts newest first and refreshes the list, then shows a success or failure dialog and a log
     * line; success also makes the list visible.
     */
    private void showResult_Main(boolean result) {
        // 날짜 최신순으로 정렬 (descending order)
        DateDescComparator comparator = new DateDescComparator();
        Collections.sort(mIntegrityList, comparator);

        // 갱신
        mHistoryAdapter.notifyDataSetChanged();

        if (result) {
            mIsIntegrityPass = true;

            DialogUtils.showConfirmDialog(this, "무결성 검사 성공", false);
            Logger2.log("무결성 성공");
            mNoHistory.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);


        } else {
            DialogUtils.showConfirmDialog(this, "무결성 검사 실패", false);
            Logger2.log("무결성 실패");
        }
    }

    /**
     * Same steps as showResult_Main, used for sub reader results and for any result whose
     * readerClass is not 0.
     */
    private void showResult_Sub(boolean result) {
        // 날짜 최신순으로 정렬 (descending order)
        DateDescComparator comparator = new DateDescComparator();
        Collections.sort(mIntegrityList, comparator);

        // 갱신
        mHistoryAdapter.notifyDataSetChanged();

        if (result) {
            mIsIntegrityPass = true;

            DialogUtils.showConfirmDialog(this, "무결성 검사 성공", false);
            Logger2.log("무결성 성공");
            mNoHistory.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            DialogUtils.showConfirmDialog(this, "무결성 검사 실패", false);
            Logger2.log("무결성 실패");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Missing result data counts as failure. A missing "readerClass" gives -1, which is handled
        // like a sub reader result.
        if (requestCode == 3000) {
            boolean result = data != null && data.getBooleanExtra("result", false);
            int reportReaderClass = data != null ? data.getIntExtra("readerClass", -1) : -1;

            // History is reloaded on every 3000 result, before either follow-up.
            loadData();

            // 0: main reader, 1: sub reader
            if (reportReaderClass == 0) {
                // After a main reader check, a connected sub reader is checked next under the same
                // request code and the main result gets no dialog; only the later sub result is
                // shown.
                boolean isSubConnected = isSubConnected();
                if (isSubConnected) {
                    AppLog.d("IntegrityListActivity", "Sub Reader Integrity");

                    ReaderConfig sub = new ReaderConfig(IntegrityListActivity.this, 1);
                    Intent integrityIntent = new Intent(IntegrityListActivity.this, IntegrityActivity.class);
                    integrityIntent.putExtra("reader_interface_type", sub.connectType);
                    integrityIntent.putExtra("reader_class", 1);
                    startActivityForResult(integrityIntent, 3000);
                    overridePendingTransition(0, 0);

                } else {
                    // The result dialog is shown on a later pass of the main loop, after
                    // onActivityResult returns.
                    new Handler(getMainLooper()).post(() -> showResult_Main(result));
                }
            } else {
                new Handler(getMainLooper()).post(() -> showResult_Sub(result));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The main reader takes priority over the sub reader; the chosen reader's connectType is
        // passed as reader_interface_type.
        if (isMainConnected()) {
            AppLog.d("IntegrityListActivity", "Integrity Btn Click");

            ReaderConfig settings = new ReaderConfig(IntegrityListActivity.this);
            Intent integrityIntent = new Intent(IntegrityListActivity.this, IntegrityActivity.class);
            integrityIntent.putExtra("reader_class", 0);
            integrityIntent.putExtra("reader_interface_type", settings.connectType);
            startActivityForResult(integrityIntent, 3000);
            overridePendingTransition(0, 0);

        } else if (isSubConnected()) {
            AppLog.d("IntegrityListActivity", "Integrity Btn Click");

            ReaderConfig sub = new ReaderConfig(IntegrityListActivity.this, 1);
            Intent integrityIntent = new Intent(IntegrityListActivity.this, IntegrityActivity.class);
            integrityIntent.putExtra("reader_class", 1);
            integrityIntent.putExtra("reader_interface_type", sub.connectType);
            startActivityForResult(integrityIntent, 3000);
            overridePendingTransition(0, 0);
        } else {
            DialogUtils.showConfirmDialog(this, "리더기가 연결되어 있지 않습니다.", false);
            AppLog.d("IntegrityListActivity", "무결성 실패");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_integrity_list);
        
        initNavigationbar(true, "무결성 검사 목록", null);

        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.log("onDestroy");
    }

    /**
     * 날짜 기준 최신순 정렬을 위한 Comparator
     */
    static class DateDescComparator implements Comparator<Tag> {
        /**
         * Reversed arguments give newest first: for createdAt 100 against 200 this returns
         * Long.compare(200, 100) = 1, so 100 sorts after 200.
         */
        public int compareByDateDesc(Tag a, Tag b) {
            return Long.compare(b.getCreatedAt(), a.getCreatedAt());
        }

        @Override
        public int compare(Tag lhs, Tag rhs) {
            return compareByDateDesc(lhs, rhs);
        }
    }

}
