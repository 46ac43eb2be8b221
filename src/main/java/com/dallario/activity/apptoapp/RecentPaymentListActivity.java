/*
 * Looks up payments for a caller identified by business and serial numbers in the intent extras,
 * and either returns one matching receipt at once or shows a paged list to pick from. onCreate
 * checks the extras, finds the Company in Realm, then collects receipts matching the customer uuid
 * and the company's cat id; exactly one match short-circuits, otherwise companyNo is set and
 * initReceiptList builds the list. Paging state (pageGroup and the selected page button) is shared
 * by onClick, updatePageButtons, loadPage and the item click handler, which all read the page
 * number from the selected button's text. Results go back both as an activity result and as a
 * broadcast.
 */
package com.dallario.activity.apptoapp;

import kis.app.FormatUtil;
import kis.app.DebugLog;
import broadcast.BroadcastSender;
import logging.Logger2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.PaymentAdapter;
import app.ui.list.RecyclerItemClickListener;

import app.receipt.Company;
import app.receipt.Receipt;

import com.dallario.Util.LockButton;
import com.dallario.Util.LockRelativeLayout;
import com.dallario.activity.BaseBluetoothActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import io.realm.RealmResults;
import io.realm.Sort;

import listener.ActivityClickListener;

import kr.co.welbenia.andagent.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentPaymentListActivity extends BaseBluetoothActivity implements View.OnClickListener{

    private LockRelativeLayout prevPageLayout, nextPageLayout;
    private LockButton pageButton1, pageButton2, pageButton3, pageButton4, pageButton5;
    private LinearLayout backLayout;
    private RecyclerView receiptRecyclerView;
    private TextView emptyTextView;

    /**
     * Fixed at 30 in initReceiptList, so the next arrow stops at page 30 however many receipts
     * exist.
     */
    private int totalPageCount;  //전체값
    private int startPage;
    private int endPage;
    /**
     * Button group k shows pages 5k-4 to 5k, e.g. group 3 shows pages 11 to 15.
     */
    private int pageGroup;  // 페이지 그룹 번호(1,2,3..)
    /**
     * Holds at most 10 receipts for the page on screen; loadPage replaces it with a new list on
     * each call.
     */
    private ArrayList pageReceipts;
    /**
     * All receipts of companyNo, newest first; the list indexes into it as (page - 1) * 10 + row.
     */
    private RealmResults<Receipt> allReceipts;
    private PaymentAdapter receiptAdapter;

    /**
     * Empty defaults let onCreate spot a missing bizNo or serialNo with equals("").
     */
    private String bizNo = "";
    private String serialNo = "";
    private String customerUuid = "";
    /**
     * Set from the found Company only just before initReceiptList, whose query depends on it.
     */
    private int companyNo;
    /**
     * Passed on to the receipt screen and picks which single-match path onCreate takes.
     */
    private boolean isResendCustomerReceipt = false;

    /**
     * Must run after companyNo is set; wires the views, loads the company's receipts and shows
     * page 1.
     */
    private void initReceiptList() {

        pageReceipts = new ArrayList<>();

        prevPageLayout = (LockRelativeLayout) findViewById(R.id.btnPrevPage);
        nextPageLayout = (LockRelativeLayout) findViewById(R.id.btnNextPage);
        pageButton1 = (LockButton) findViewById(R.id.btnPage1);
        pageButton2 = (LockButton) findViewById(R.id.btnPage2);
        pageButton3 = (LockButton) findViewById(R.id.btnPage3);
        pageButton4 = (LockButton) findViewById(R.id.btnPage4);
        pageButton5 = (LockButton) findViewById(R.id.btnPage5);
        receiptRecyclerView = (RecyclerView) findViewById(R.id.receiptList);
        emptyTextView = (TextView) findViewById(R.id.emptyText);

        prevPageLayout.setOnClickListener(this);
        nextPageLayout.setOnClickListener(this);

        pageButton1.setOnClickListener(this);
        pageButton2.setOnClickListener(this);
        pageButton3.setOnClickListener(this);
        pageButton4.setOnClickListener(this);
        pageButton5.setOnClickListener(this);

        // Button 1 starts selected, which the click handler and updatePageButtons rely on to find
        // the current page.
        pageButton1.setSelected(true);

        backLayout = (LinearLayout) findViewById(R.id.navigationBack);
        backLayout.setOnClickListener(new ActivityClickListener(this));

        // This query filters by company only, not by customer uuid, so the list can hold more
        // receipts than the match count checked in onCreate.
        allReceipts = realm.where(Receipt.class)
                .equalTo("company_no", this.companyNo)
                .notEqualTo("company_no", 0)
                .findAll();

        // 내림차순 정렬
        allReceipts = allReceipts.sort("tran_date_withTime", Sort.DESCENDING);

        receiptRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        receiptRecyclerView.setLayoutManager(mLayoutManager);

        receiptAdapter = new PaymentAdapter(getApplicationContext(), pageReceipts);
        receiptRecyclerView.setAdapter(receiptAdapter);

        // The row position is relative to the page, so it is offset by the selected page; e.g.
        // button 3 showing "8" with row 4 gives index (8 - 1) * 10 + 4 = 74.
        receiptRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, receiptRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 선택한 영수증 화면을 연다.
                Intent intent = new Intent(RecentPaymentListActivity.this, RecentPaymentReceiptActivity.class);
                intent.putExtra("isResendCustomerReceipt", isResendCustomerReceipt);

                if(pageButton1.isSelected()) {
                    intent.putExtra("receipt_id", allReceipts.get((Integer.parseInt(pageButton1.getText().toString()) - 1) * 10 + position).getReceiptId());
                } else if(pageButton2.isSelected()) {
                    intent.putExtra("receipt_id", allReceipts.get((Integer.parseInt(pageButton2.getText().toString()) - 1) * 10 + position).getReceiptId());
                } else if(pageButton3.isSelected()) {
                    intent.putExtra("receipt_id", allReceipts.get((Integer.parseInt(pageButton3.getText().toString()) - 1) * 10 + position).getReceiptId());
                } else if(pageButton4.isSelected()) {
                    intent.putExtra("receipt_id", allReceipts.get((Integer.parseInt(pageButton4.getText().toString()) - 1) * 10 + position).getReceiptId());
                } else {
                    intent.putExtra("receipt_id", allReceipts.get((Integer.parseInt(pageButton5.getText().toString()) - 1) * 10 + position).getReceiptId());
                }

                // The launcher's callback closes this screen once the receipt screen returns.
                receiptLauncher.launch(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Paging starts at group 1 with button 1 selected; endPage stays 1 here, which keeps the
        // endPage check in onClick true.
        totalPageCount = 30;
        endPage = 1;
        startPage = 1;
        pageGroup = 1;
        loadPage(1);
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. On RESULT_OK the receipt screen's data becomes this
     * screen's result; on any result this screen finishes.
     */
    private final ActivityResultLauncher<Intent> receiptLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if ((result.getResultCode()) == RESULT_OK) {
                    setResult(RESULT_OK, result.getData());
                }
                finish();
            });

    /**
     * Records the last page number given to loadPage.
     */
    int currentPage = 0;

    /**
     * Reports failure with reply code "9999" twice: as a broadcast map and as a RESULT_FIRST_USER
     * result intent with the same keys.
     */
    private void finishWithError() {
        HashMap errMap = new HashMap<>();
        errMap.put("outReplyCode", "9999");
        errMap.put("outDisplayMsg", "결제 내역 조회 안됨");
        BroadcastSender.sendResultBroadcast(this, errMap);

        Intent intent = new Intent();
        intent.putExtra("outReplyCode", "9999");
        intent.putExtra("outDisplayMsg", "결제 내역 조회 안됨");

        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Used when exactly one receipt matches; FormatUtil turns it into both the broadcast map and
     * the result intent.
     */
    private void finishWithReceipt(Receipt receipt) {
        BroadcastSender.sendResultBroadcast(this, FormatUtil.toResultMap(receipt));
        setResult(RESULT_OK, FormatUtil.toResultIntent(receipt));
        finish();
    }

    /**
     * Relabels the five buttons for pageGroup, then reloads through the button that stays
     * selected, so the slot is kept; e.g. button 2 on page 2 becomes page 7 after next.
     */
    private void updatePageButtons() {
        int pageBtnNum  = pageGroup * 5;
        pageButton1.setText(""+(pageBtnNum-4));
        pageButton2.setText(""+(pageBtnNum-3));
        pageButton3.setText(""+(pageBtnNum-2));
        pageButton4.setText(""+(pageBtnNum-1));
        pageButton5.setText(""+(pageBtnNum));

        if (pageButton1.isSelected()) {
            loadPage(Integer.parseInt(pageButton1.getText().toString()));
        } else if (pageButton2.isSelected()) {
            loadPage(Integer.parseInt(pageButton2.getText().toString()));
        } else if (pageButton3.isSelected()) {
            loadPage(Integer.parseInt(pageButton3.getText().toString()));
        } else if (pageButton4.isSelected()) {
            loadPage(Integer.parseInt(pageButton4.getText().toString()));
        } else {
            loadPage(Integer.parseInt(pageButton5.getText().toString()));
        }
    }

    /**
     * Back ends the whole task with RESULT_CANCELED instead of only this screen.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);

        // 태스크의 모든 액티비티를 종료
        finishAffinity();
    }

    @Override
    public void onClick(View view) {

        if(prevPageLayout == view) {
            // Since endPage stays 1, only pageGroup > 1 decides here; group 1 ignores the previous
            // arrow.
            if(endPage > 0 && pageGroup > 1) {
                pageGroup--;
                updatePageButtons();
            }
        }

        if(nextPageLayout == view) {
            // With totalPageCount 30, group 5 (25 < 30) can advance to 6, but group 6 (30 is not >
            // 30) cannot, so page 30 is the last.
            if(totalPageCount > (pageGroup * 5)) {
                pageGroup++;
                updatePageButtons();
            }
        }

        // Each page button selects itself alone and loads its labelled page; tapping the button
        // already selected does nothing.
        if(pageButton1 == view) {
            if(!pageButton1.isSelected()) {
                pageButton1.setSelected(true);
                pageButton2.setSelected(false);
                pageButton3.setSelected(false);
                pageButton4.setSelected(false);
                pageButton5.setSelected(false);
                loadPage(Integer.parseInt(pageButton1.getText().toString()));
            }
        }

        if(pageButton2 == view) {
            if(!pageButton2.isSelected()) {
                pageButton1.setSelected(false);
                pageButton2.setSelected(true);
                pageButton3.setSelected(false);
                pageButton4.setSelected(false);
                pageButton5.setSelected(false);
                loadPage(Integer.parseInt(pageButton2.getText().toString()));
            }
        }

        if(pageButton3 == view) {
            if(!pageButton3.isSelected()) {
                pageButton1.setSelected(false);
                pageButton2.setSelected(false);
                pageButton3.setSelected(true);
                pageButton4.setSelected(false);
                pageButton5.setSelected(false);
                loadPage(Integer.parseInt(pageButton3.getText().toString()));
            }
        }

        if(pageButton4 == view) {
            if(!pageButton4.isSelected()) {
                pageButton1.setSelected(false);
                pageButton2.setSelected(false);
                pageButton3.setSelected(false);
                pageButton4.setSelected(true);
                pageButton5.setSelected(false);
                loadPage(Integer.parseInt(pageButton4.getText().toString()));
            }
        }

        if(pageButton5 == view) {
            if(!pageButton5.isSelected()) {
                pageButton1.setSelected(false);
                pageButton2.setSelected(false);
                pageButton3.setSelected(false);
                pageButton4.setSelected(false);
                pageButton5.setSelected(true);
                loadPage(Integer.parseInt(pageButton5.getText().toString()));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recent_payment_list);

        initNavigationbar(true, "영수증조회", null);

        Logger2.log("intent : " + getIntent().toUri(0));

        if (getIntent().hasExtra("bizNo")) {
            bizNo = getIntent().getStringExtra("bizNo");
        }

        if (getIntent().hasExtra("serialNo")) {
            serialNo = getIntent().getStringExtra("serialNo");
        }

        // get() accepts any extra type and String.valueOf turns it into text, so a non-string uuid
        // still matches as its string form.
        if (getIntent().hasExtra("uuid")) {
            if (getIntent().getExtras() != null) {
                customerUuid = String.valueOf(getIntent().getExtras().get("uuid"));
            }
        }

        isResendCustomerReceipt = getIntent().getBooleanExtra("isResendCustomerReceipt", false);

        // Both numbers are needed to find the Company; without either the caller gets the "9999"
        // error.
        if (bizNo.equals("") || serialNo.equals("")) {
            Toast.makeText(this, "사업자번호 또는 일련번호 미입력", Toast.LENGTH_SHORT).show();
            finishWithError();
            finish();
        } else {
            // 사업자번호와 일련번호로 회사 정보를 조회
            Company company = realm.where(Company.class)
                    .equalTo("bizNo", bizNo)
                    .equalTo("serialNum", serialNo)
                    .findFirst();
            // No Company for this pair also ends with the "9999" error rather than an empty list.
            if (company == null) {
                Toast.makeText(this, "해당 사업자번호/일련번호로 결제된 내역 없음", Toast.LENGTH_SHORT).show();
                finishWithError();
            } else {
                Logger2.log("customerUuid : " + customerUuid);

                // The match count decides the path: exactly one opens or returns it, while zero or
                // several fall through to the company-wide list.
                RealmResults<Receipt> receipts = realm.where(Receipt.class)
                        .equalTo("customerUuid", customerUuid)
                        .equalTo("cat_id", company.getCatId())
                        .findAll();

                Logger2.log("receipts : " + receipts.toString());

                // In resend mode a single match opens the receipt screen, whose result then
                // finishes this one; otherwise that receipt is returned at once.
                if (isResendCustomerReceipt) {
                    // 결제 내역이 1건이면 바로 영수증 화면을 연다.
                    if (receipts.size() == 1) {
                        Intent intent = new Intent(this, RecentPaymentReceiptActivity.class);
                        intent.putExtra("isResendCustomerReceipt", isResendCustomerReceipt);
                        intent.putExtra("receipt_id", receipts.get(0).getReceiptId());

                        receiptLauncher.launch(intent);
                    } else {
                        companyNo = company.getCompanyNo();
                        initReceiptList();
                    }
                } else {
                    // 결제 내역이 1건이면 바로 결과를 반환하고, 아니면 리스트로 보여준다.
                    if (receipts.size() == 1) {
                        finishWithReceipt(receipts.get(0));
                    } else {
                        companyNo = company.getCompanyNo();
                        initReceiptList();
                    }
                }
            }
        }
    }

    /**
     * Takes a 1-based page number. With 23 receipts, page 3 starts at index 20 and shows 20 to 22;
     * page 4 starts at 30 >= 23 and shows the empty text; with no receipts page 1 is empty as 0 >=
     * 0.
     */
    public void loadPage(int position) {
        currentPage = position;

        pageReceipts = new ArrayList<>();

        DebugLog.debug("all Receipt size => " + allReceipts.size());
        DebugLog.debug("position => " + position);

        // 페이지 시작 위치가 전체 개수를 넘으면 빈 화면 표시
        boolean b = (position - 1) * 10 >= allReceipts.size();

        if (b) {

            emptyTextView.setVisibility(View.VISIBLE);
            receiptRecyclerView.setVisibility(View.GONE);

            return;
        }

        emptyTextView.setVisibility(View.GONE);
        receiptRecyclerView.setVisibility(View.VISIBLE);

        // First index of the page; the loop stops at position * 10 or the end of the data,
        // whichever comes first.
        int n = (position - 1) * 10;

        // 한 페이지에 최대 10개씩 추가
        for (int i = n; i < position * 10; i++) {
            if (i >= allReceipts.size()) {
                break;
            }
            pageReceipts.add(allReceipts.get(i));
        }

        DebugLog.debug("setView => " + pageReceipts.size());

        // A new adapter is bound each time because pageReceipts is now a new list the old adapter
        // does not hold.
        receiptAdapter = new PaymentAdapter(getApplicationContext(), pageReceipts);
        receiptRecyclerView.setAdapter(receiptAdapter);
    }

}
