/*
 * Lists the signed-in user's companies in ascending company-number order, and uses the launch
 * extras to decide what a tap does. With no extras, a tap asks whether to switch the active
 * company. Confirming writes that company into the user Item, the default-company preference, the
 * connector store and the card-reader CAT ID, then flags CompanyInfomationActivity to reload and
 * closes. With "statistic" true, a tap opens PeriodActivity; otherwise it opens
 * ReceiptSearchActivity and forwards "today". Both of those pass the tapped company number.
 */
package com.dallario.activity;

import app.payment.CardReaderManager;
import app.payment.CompanyInfo;

import app.receipt.Company;
import app.receipt.Item;

import kis.app.DialogUtils;
import kis.app.PrefsUtils;

import adapter.CompanyAdapter;
import adapter.ItemClickTouchListener;

import res.LayoutIds;
import res.ViewIds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class CompanyListActivity extends BaseBluetoothActivity {
    private RecyclerView recyclerView;
    private CompanyAdapter companyAdapter;
    /**
     * Filled once in loadCompanies and read by the adapter and every click handler by position, so
     * a row position is an index into this list.
     */
    private ArrayList companies;

    /**
     * constructor
     */
    public CompanyListActivity(){
        super();
        // Created in the constructor so the list exists before onCreate runs loadCompanies.
        companies = new ArrayList();
    }

    /**
     * load companies from database
     */
    public void loadCompanies(){
        // Matches companies by the "user_no" preference, defaulting to 0; no match leaves the
        // list, and so the screen, empty.
        RealmResults realmResults = realm.where(Company.class).equalTo("user_no", prefs.getInt("user_no", 0)).findAll().sort("company_no", Sort.ASCENDING);

        // Results are appended in their sorted order, so adapter rows and list positions line up.
        for (int i = 0; i < realmResults.size(); i++) {
            Company mCompany = (Company) realmResults.get(i);
            companies.add(mCompany);
        }

        recyclerView = findViewById(ViewIds.recycler_company);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        companyAdapter = new CompanyAdapter(this, companies);
        recyclerView.setAdapter(companyAdapter);

        // No extras means company selection. Extras with "statistic" true mean statistics. Any
        // other extras mean receipt search.
        if(getIntent().getExtras() == null) {
            recyclerView.addOnItemTouchListener(new ItemClickTouchListener(this, recyclerView , new ItemClickTouchListener.ItemClickCallback() {

                @Override
                public void onItemClick(View view, final int position) {

                    // The first button confirms and runs selectCompany for the tapped position,
                    // and the second only dismisses the dialog.
                    DialogUtils.showTwoButtonDialog(CompanyListActivity.this, ((Company) companies.get(position)).getBizName() + "으로 바꾸시겠습니까?", "변경", "취소",
                            view2 -> selectCompany(position, view2), view2 -> dismissSelectError(view2), false);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }

                private void selectCompany(int position, final View view) {
                    // The user Item is a managed object, so its quantity is changed inside a write
                    // transaction. The preference is written after the commit from the updated
                    // value.
                    realm.beginTransaction();
                    Item currentUser = realm.where(Item.class).equalTo("sequenceNo", prefs.getInt("user_no", 1)).findFirst();
                    currentUser.setQuantity(((Company) companies.get(position)).getCompanyNo());
                    realm.commitTransaction();
                    setPref("DEFAULT_COMPANY_NO", currentUser.getQuantity() + "");
                    // The connector's store is rebuilt from the selected Company, field by field,
                    // with the same getter-to-setter pairing that
                    // CompanyRegisterActivity.saveCompany uses.
                    CompanyInfo companyInfo = new CompanyInfo();
                    companyInfo.setBizNo(((Company) companies.get(position)).getCatId());
                    companyInfo.setSerialNum(((Company) companies.get(position)).getChipName());
                    companyInfo.setPhone(((Company) companies.get(position)).getBizAddr());
                    companyInfo.setDownloadPw(((Company) companies.get(position)).getBizName());
                    companyInfo.setUserName(((Company) companies.get(position)).getBizNo());
                    companyInfo.setAddress(((Company) companies.get(position)).getTelNo());
                    companyInfo.setEmail(((Company) companies.get(position)).getWorkingKey());
                    connector.setStore(companyInfo);

                    // A DEFAULT_READER_TID preference longer than one character takes priority. An
                    // empty or one-character value, for example "7", falls back to the company's
                    // own CAT ID.
                    if (PrefsUtils.getString2(CompanyListActivity.this, "DEFAULT_READER_TID", "").length() > 1) {
                        CardReaderManager.setCatId(PrefsUtils.getString2(getApplicationContext(), "DEFAULT_READER_TID", ""));
                    } else {
                        CardReaderManager.setCatId(((Company) companies.get(position)).getCatId());
                    }

                    // CompanyInfomationActivity.onResume reads this flag and reloads itself.
                    CompanyInfomationActivity.companyChanged = 1;
                    Toast.makeText(CompanyListActivity.this, "사업자가 변경되었습니다.", Toast.LENGTH_SHORT).show();
                    DialogUtils.dismissDialog();
                    // Closing returns to the launching screen, whose onResume then sees the flag.
                    finish();
                }

                private static void dismissSelectError(final View view) {
                    DialogUtils.dismissDialog();
                }


            }));
        } else if(getIntent().getExtras().getBoolean("statistic", false)) {
            recyclerView.addOnItemTouchListener(new ItemClickTouchListener(this, recyclerView, new ItemClickTouchListener.ItemClickCallback() {

                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(CompanyListActivity.this, PeriodActivity.class);
                    intent.putExtra("company_no", ((Company) companies.get(position)).getCompanyNo());
                    startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }));
        } else {
            recyclerView.addOnItemTouchListener(new ItemClickTouchListener(this, recyclerView, new ItemClickTouchListener.ItemClickCallback() {

                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(CompanyListActivity.this, ReceiptSearchActivity.class);
                    intent.putExtra("company_no", ((Company) companies.get(position)).getCompanyNo());
                    // Extras are non-null here because the null case took the first branch; a
                    // missing "today" is forwarded as false.
                    intent.putExtra("today", getIntent().getExtras().getBoolean("today", false));
                    startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_company_list);
        initNavigationbar(true, "사업자 선택", null);
        loadCompanies();
    }
}
