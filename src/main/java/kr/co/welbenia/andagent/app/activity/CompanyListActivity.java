/*
 * Lists the current user's companies sorted by company_no. Depending on the launching intent,
 * tapping a row either switches the representative company or opens statistics or receipt search
 * for that company. loadCompanies copies the Realm results into companies so the Realm can be
 * closed, then attaches one of three item-click listeners; in every case the clicked position
 * picks the entry from companies.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import kr.co.welbenia.andagent.R;

import app.payment.CompanyInfo;
import app.receipt.Company;
import app.receipt.Item;
import app.ui.list.RecyclerItemClickListener;
import app.ui.list.TransactionAdapter;
import kis.app.DialogUtils;

public class CompanyListActivity extends BaseActivity {

    /**
     * Unmanaged Company copies filled by loadCompanies; their order matches the adapter positions
     * the click listeners receive.
     */
    private final ArrayList companies = new ArrayList();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_company_list);
        initNavigationbar(true, "사업자 선택", null);
        loadCompanies();
    }

    public void loadCompanies() {
        Realm tr = Realm.getDefaultInstance();

        // Filters on the user_no preference, with 0 when it is unset, and sorts ascending by
        // company_no.
        RealmResults<Company> companies1 = tr.where(Company.class)
                .equalTo("user_no", mPref.getInt("user_no", 0)).findAll()
                .sort("company_no", Sort.ASCENDING);

        // copyFromRealm returns unmanaged objects, which is what lets tr.close() run right after
        // while the adapter and listeners keep reading them.
        companies.addAll(tr.copyFromRealm(companies1));
        tr.close();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        TransactionAdapter adapter = new TransactionAdapter(this, companies);
        recyclerView.setAdapter(adapter);

        // 넘어온 값이 없으면 대표 사업자 변경, 있으면 통계 또는 영수증 조회로 이동
        if (getIntent().getExtras() == null) {
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                public void onItemClick(View view, int position) {
                    DialogUtils.showTwoButtonDialog(CompanyListActivity.this,
                            ((Company) companies.get(position)).getBizName() + "으로 바꾸시겠습니까?",
                            "변경",
                            "취소",
                            v -> selectCompany(position, v),
                            v -> dismissDialog(v),
                            false);

                }

                // In one transaction, writes the chosen companyNo into the quantity of the Item
                // whose sequenceNo equals user_no (default 1 here, not the 0 used in the query
                // above), then mirrors it as a string in DEFAULT_COMPANY_NO.
                public void selectCompany(int position, View v) {

                    Realm tr = Realm.getDefaultInstance();
                    tr.beginTransaction();

                    Item item = (Item) tr.where(Item.class)
                            .equalTo("sequenceNo", mPref.getInt("user_no", 1))
                            .findFirst();
                    item.setQuantity(((Company) companies.get(position)).getCompanyNo());

                    tr.commitTransaction();
                    // The quantity is read after the commit but before tr.close(), because a
                    // managed object cannot be read once its Realm is closed.
                    setPref("DEFAULT_COMPANY_NO", ((item.getQuantity()) + ""));
                    tr.close();
                    CompanyInfo profile = new CompanyInfo();
                    profile.setBizNo(((Company) companies.get(position)).getCatId());
                    profile.setSerialNum(((Company) companies.get(position)).getTelNo());
                    profile.setPhone(((Company) companies.get(position)).getBizAddr());
                    profile.setDownloadPw(((Company) companies.get(position)).getBizName());
                    profile.setUserName(((Company) companies.get(position)).getBizNo());
                    profile.setAddress(((Company) companies.get(position)).getChipName());
                    profile.setEmail(((Company) companies.get(position)).getBizName());

                    // Sets the flag that CompanyInfomationActivity.onResume checks, so that screen
                    // reloads once this one finishes and it resumes.
                    CompanyInfomationActivity.refreshRequested = 1;
                    Toast.makeText(CompanyListActivity.this, "사업자가 변경되었습니다.", Toast.LENGTH_SHORT).show();
                    DialogUtils.dismissDialog();
                    finish();
                }

                private static void dismissDialog(View view) {
                    DialogUtils.dismissDialog();
                }

                public void onItemLongClick(View view, int position) {
                }
            }));
            return;
        }
        // When "statistic" is true the click opens PeriodActivity; otherwise it opens
        // ReceiptSearchActivity and passes "today" (default false) through.
        if (getIntent().getExtras().getBoolean("statistic", false)) {
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(CompanyListActivity.this, PeriodActivity.class);
                    intent.putExtra("company_no", ((Company) companies.get(position)).getCompanyNo());
                    startActivity(intent);
                }

                public void onItemLongClick(View view, int position) {
                }
            }));
        } else {
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(CompanyListActivity.this, ReceiptSearchActivity.class);
                    intent.putExtra("company_no", ((Company) companies.get(position)).getCompanyNo());
                    intent.putExtra("today", getIntent().getExtras().getBoolean("today", false));
                    startActivity(intent);
                }

                public void onItemLongClick(View view, int position) {
                }
            }));
        }
    }
}
