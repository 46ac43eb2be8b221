/*
 * Lists stored Receipt records from the Realm database ten per page, with a five-button page bar,
 * and lets the user narrow the list to one approval number. onCreate reads the today and
 * company_no extras, and those two values choose the query in initViews, reloadReceipts,
 * onBackPressed and searchReceipts. Each of those queries excludes company_no 0 and sorts by
 * receipt_id descending. receiptResults is the shared state: showPage copies a ten-item slice of
 * it into a new adapter, and the item click maps a row back into it using the selected page
 * button's number. Returning from ReceiptActivity re-runs the active query so that database
 * changes appear.
 */
package com.dallario.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemClickTouchListener;
import adapter.ReceiptAdapter;

import com.dallario.Util.LockButton;
import com.dallario.Util.LockImageButton;
import com.dallario.Util.LockRelativeLayout;

import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import listener.ActivityClickListener;

import app.receipt.Receipt;

import res.LayoutIds;
import res.ViewIds;

import kis.app.DebugLog;
import kis.app.DialogUtils;

/**
 * All clicks go through onClick, which compares the clicked view against each stored widget by
 * reference.
 */
public class ReceiptSearchActivity extends BaseBluetoothActivity implements View.OnClickListener {

    // UI
    private LockImageButton searchButton;
    private RelativeLayout searchBarLayout;
    private EditText approvalNoInput;
    private LinearLayout pageBarLayout;
    private LockRelativeLayout prevPageLayout, nextPageLayout;
    private LockButton pageButton1, pageButton2, pageButton3, pageButton4, pageButton5;
    private RecyclerView receiptList;
    private TextView emptyText;

    /**
     * Holds only the receipts of the page being shown. showPage replaces it with a new list and a
     * new adapter on each call, so the adapter built in initViews starts out empty.
     */
    private ArrayList receipts;               // RecyclerView 에 전달될 ArrayList

    /**
     * Set by searchReceipts and cleared by onBackPressed. While it is true, Back clears the search
     * instead of leaving, and a return from ReceiptActivity re-runs the search rather than the
     * plain list.
     */
    boolean searchActive = false;
    private boolean today;
    /**
     * Taken from the company_no extra, or -3000 when that extra is absent; with -3000, every query
     * skips the company_no equality filter.
     */
    private int companyNo;

    /**
     * pageGroup picks which five page numbers the buttons show: group 1 shows 1-5, group 2 shows
     * 6-10, and so on.
     */
    private int totalCount, pageGroupCount, totalPages, pageGroup;  // pageGroup : 1~5:1, 6~10:2 ...
    /**
     * The 1-based page last passed to showPage, reused to redraw the same page after a return from
     * ReceiptActivity.
     */
    int currentPage = 0;

    /**
     * The full sorted query result that every page slice and item click indexes into; each new
     * query replaces it as a whole.
     */
    private RealmResults receiptResults;
    private ReceiptAdapter receiptAdapter;

    /**
     * Must run after onCreate has read today and companyNo, because the initial query depends on
     * them; it finds the widgets, builds that query, wires the list and shows page 1.
     */
    private void initViews() {
        receipts = new ArrayList();

        searchButton = (LockImageButton) findViewById(ViewIds.receipt_search_button);
        searchBarLayout = (RelativeLayout) findViewById(ViewIds.receipt_search_bar_layout);
        approvalNoInput = (EditText) findViewById(ViewIds.receipt_search_approval_no_input);
        prevPageLayout = (LockRelativeLayout) findViewById(ViewIds.receipt_search_prev_button);
        nextPageLayout = (LockRelativeLayout) findViewById(ViewIds.receipt_search_next_button);
        pageButton1 = (LockButton) findViewById(ViewIds.receipt_search_page_number_1);
        pageButton2 = (LockButton) findViewById(ViewIds.receipt_search_page_number_2);
        pageButton3 = (LockButton) findViewById(ViewIds.receipt_search_page_number_3);
        pageButton4 = (LockButton) findViewById(ViewIds.receipt_search_page_number_4);
        pageButton5 = (LockButton) findViewById(ViewIds.receipt_search_page_number_5);
        receiptList = (RecyclerView) findViewById(ViewIds.receipt_search_list_view);
        emptyText = (TextView) findViewById(ViewIds.emptyText_textView);

        prevPageLayout.setOnClickListener(this);
        nextPageLayout.setOnClickListener(this);
        pageButton1.setOnClickListener(this);
        pageButton2.setOnClickListener(this);
        pageButton3.setOnClickListener(this);
        pageButton4.setOnClickListener(this);
        pageButton5.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // Page 1 starts selected so that showPage(1) and the item click's selected-button lookup
        // agree from the start.
        pageButton1.setSelected(true);

        pageBarLayout = (LinearLayout) findViewById(ViewIds.receipt_search_page_bar_layout);
        pageBarLayout.setOnClickListener(new ActivityClickListener(this));

        // set receipt list by condition
        if (today == true) {
            // Today's date as yyMMdd, the form that tran_date is compared against with an exact
            // string match.
            String currentDate = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
            // -3000 means no company was passed in, so only the company_no != 0 condition applies.
            if (companyNo == -3000) {
                receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).notEqualTo("company_no", 0).findAll();
            } else {
                receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
            }
            // Descending receipt_id order puts the highest ids on page 1.
            receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
        } else {
            if (companyNo == -3000) {
                receiptResults = realm.where(Receipt.class).notEqualTo("company_no", 0).findAll();
            } else {
                receiptResults = realm.where(Receipt.class).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
            }
            receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
        }

        // Focus on the approval-number box toggles the search bar's selected state, and the
        // keyboard's search action runs searchReceipts.
        approvalNoInput.setOnFocusChangeListener((view, focused) -> onSearchFocusChanged(view, focused));
        approvalNoInput.setOnEditorActionListener((view, action, event) -> onSearchEditorAction(view, action, event));

        receiptList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        receiptList.setLayoutManager(manager);

        receiptAdapter = new ReceiptAdapter(getApplicationContext(), receipts);
        receiptList.setAdapter(receiptAdapter);

        receiptList.l(new ItemClickTouchListener(this, receiptList, new ItemClickTouchListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(ReceiptSearchActivity.this, ReceiptActivity.class);
                // position is the row within the current page, so the index into receiptResults is
                // position + (page - 1) * 10; for example, row 3 on page 2 maps to index 13. The
                // page number comes from whichever button is selected, and button 5 is used when
                // none of the first four is.
                if ( pageButton1.isSelected() ) {                   //  Page Button 1 인 경우
                    int pageNumber = Integer.parseInt(pageButton1.getText().toString());
                    intent.putExtra("receipt_id", ((Receipt)receiptResults.get(position + ((pageNumber - 1) * 10))).getReceiptId());
                } else if (pageButton2.isSelected()) {              // Page Button 2 인 경우
                    int pageNumber = Integer.parseInt(pageButton2.getText().toString());
                    intent.putExtra("receipt_id", ((Receipt)receiptResults.get(position + ((pageNumber - 1) * 10))).getReceiptId());
                } else if (pageButton3.isSelected()) {              // Page Button 3 인 경우
                    int pageNumber = Integer.parseInt(pageButton3.getText().toString());
                    intent.putExtra("receipt_id", ((Receipt)receiptResults.get(position + ((pageNumber - 1) * 10))).getReceiptId());
                } else if (pageButton4.isSelected()) {              // Page Button 4 인 경우
                    int pageNumber = Integer.parseInt(pageButton4.getText().toString());
                    intent.putExtra("receipt_id", ((Receipt)receiptResults.get(position + ((pageNumber - 1) * 10))).getReceiptId());
                } else {
                    int pageNumber = Integer.parseInt(pageButton5.getText().toString());
                    intent.putExtra("receipt_id", ((Receipt)receiptResults.get(position + ((pageNumber - 1) * 10))).getReceiptId());
                }
                // Reads this activity's own today extra again and passes payInstant 1 to
                // ReceiptActivity only for the today list.
                if (getIntent().getBooleanExtra("today", false)) {
                    intent.putExtra("payInstant", 1);
                }
                // Launched for a result so that the list is queried again when ReceiptActivity
                // returns.
                receiptLauncher.launch(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // 페이지 버튼 초기화 부분
        totalCount = (receiptResults.size() + 9) / 10;
        pageGroupCount = 1;
        totalPages = 1;
        pageGroup = 1;

        // Shows the first ten results, or the empty text when the query returned nothing.
        showPage(1);
    }

    private void onSearchFocusChanged(View view, boolean focused) {
        if (focused) {
            searchBarLayout.setSelected(true);
        } else {
            searchBarLayout.setSelected(false);
        }
    }

    /**
     * Returns true only for the keyboard search action, which consumes the event; any other action
     * returns false and gets default handling.
     */
    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {

        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                // search
                DebugLog.debug("Search");
                searchReceipts();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Confirm handler for the empty-input dialog; it only closes the dialog.
     */
    private static void onApprovalHelpConfirm(View view) {
        DialogUtils.dismissDialog();
    }

    // reload receipt list by condition
    private void reloadReceipts() {
        // set receipt list by condition
        if (today == true) {
            // Rebuilds receiptResults with the same conditions as initViews without touching the
            // page buttons, so the caller must redraw with showPage.
            String currentDate = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
            if (companyNo == -3000) {
                receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).notEqualTo("company_no", 0).findAll();
            } else {
                receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
            }
            receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
        } else {
            if (companyNo == -3000) {
                receiptResults = realm.where(Receipt.class).notEqualTo("company_no", 0).findAll();
            } else {
                receiptResults = realm.where(Receipt.class).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
            }
            receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
        }
    }

    /** 현재 페이지 그룹에 맞게 페이지 버튼 번호를 바꾸고 선택된 페이지를 보여주는 함수 */
    private void updatePageButtons() {
        int top;

        // The buttons show pageGroup*5-4 through pageGroup*5; group 2 gives 6, 7, 8, 9, 10.
        int pageNumberTop = pageGroup * 5;
        top = pageNumberTop - 4;
        pageButton1.setText("" + top++);
        pageButton2.setText("" + top++);
        pageButton3.setText("" + top++);
        pageButton4.setText("" + top++);
        pageButton5.setText("" + top++);
        // The selected button's slot is kept across groups, so moving to the next group from page
        // 3 lands on page 8; a page past the end shows the empty text.
        if (pageButton1.isSelected() == true) {
            showPage(Integer.parseInt(pageButton1.getText().toString()));
        } else if (pageButton2.isSelected() == true) {
            showPage(Integer.parseInt(pageButton2.getText().toString()));
        } else if (pageButton3.isSelected() == true) {
            showPage(Integer.parseInt(pageButton3.getText().toString()));
        } else if (pageButton4.isSelected() == true) {
            showPage(Integer.parseInt(pageButton4.getText().toString()));
        } else {
            showPage(Integer.parseInt(pageButton5.getText().toString()));
        }
    }

    /**
     * Resets to group 1 with button 1 selected, so the bar shows 1-5 and page 1 is drawn; it is
     * called after a search and after Back clears one.
     */
    private void showFirstPage() {
        pageGroup = 1;
        pageButton1.setSelected(true);
        pageButton2.setSelected(false);
        pageButton3.setSelected(false);
        pageButton4.setSelected(false);
        pageButton5.setSelected(false);
        updatePageButtons();
    }

    @Override
    public void onBackPressed() {

        // While a search is shown, Back clears the box, restores the unfiltered list and returns
        // to page 1 instead of closing the activity.
        if (searchActive) {
            approvalNoInput.setText("");
            searchActive = false;
            // reset receipts
            if (today == true) {
                String currentDate = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
                if (companyNo == -3000) {
                    receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).notEqualTo("company_no", 0).findAll();
                } else {
                    receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
                }
                receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
            } else {
                if (companyNo == -3000) {
                    receiptResults = realm.where(Receipt.class).notEqualTo("company_no", 0).findAll();
                } else {
                    receiptResults = realm.where(Receipt.class).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
                }
                receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
            }
            showFirstPage();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // 검색 버튼 눌렀을 때 승인번호 null 체크 및 해당 승인 번혼의 영수증만 리스트로 보여주는 함수
        if (searchButton == view) {
            // An empty box opens a blocking dialog asking for the receipt (approval) number
            // instead of searching.
            if (approvalNoInput.getText().toString().length() == 0) {
                DialogUtils.showBlockingDialog(this, "검색할 영수증 번호(승인번호)를 입력해주세요.", (view2) -> onApprovalHelpConfirm(view2));
            } else {
                searchReceipts();
            }
        }

        // 페이지 버튼 눌렀을 때, 눌린 버튼만 하나 선택해주는 함수
        if (prevPageLayout == view) {
            // Steps back one group only when not already on group 1.
            if (pageGroupCount > 0 && pageGroup > 1 ) {
                pageGroup--;
                updatePageButtons();
            }
        }
        if (nextPageLayout == view) {
            // Steps forward only when pages exist beyond this group: 23 results give 3 pages and 3
            // > 5 is false, so nothing happens; 60 results give 6 > 5, which moves to group 2.
            if ((receiptResults.size() + 9) / 10 > (pageGroup * 5) ) {
                pageGroup++;
                updatePageButtons();
            }
        }
        // Clicking the button that is already selected does nothing; otherwise exactly one button
        // becomes selected and the page number shown on it is drawn.
        if (pageButton1 == view && !pageButton1.isSelected()) {
            pageButton1.setSelected(true);
            pageButton2.setSelected(false);
            pageButton3.setSelected(false);
            pageButton4.setSelected(false);
            pageButton5.setSelected(false);
            showPage(Integer.parseInt(pageButton1.getText().toString()));
        }
        if (pageButton2 == view && !pageButton2.isSelected()) {
            pageButton1.setSelected(false);
            pageButton2.setSelected(true);
            pageButton3.setSelected(false);
            pageButton4.setSelected(false);
            pageButton5.setSelected(false);
            showPage(Integer.parseInt(pageButton2.getText().toString()));
        }
        if (pageButton3 == view && !pageButton3.isSelected()) {
            pageButton1.setSelected(false);
            pageButton2.setSelected(false);
            pageButton3.setSelected(true);
            pageButton4.setSelected(false);
            pageButton5.setSelected(false);
            showPage(Integer.parseInt(pageButton3.getText().toString()));
        }
        if (pageButton4 == view && !pageButton4.isSelected()) {
            pageButton1.setSelected(false);
            pageButton2.setSelected(false);
            pageButton3.setSelected(false);
            pageButton4.setSelected(true);
            pageButton5.setSelected(false);
            showPage(Integer.parseInt(pageButton4.getText().toString()));
        }
        if (pageButton5 == view && !pageButton5.isSelected()) {
            pageButton1.setSelected(false);
            pageButton2.setSelected(false);
            pageButton3.setSelected(false);
            pageButton4.setSelected(false);
            pageButton5.setSelected(true);
            showPage(Integer.parseInt(pageButton5.getText().toString()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_receipt_search);

        // Both values are read before initViews, whose queries depend on them; a missing
        // company_no becomes -3000.
        today = getIntent().getBooleanExtra("today", false);
        companyNo = getIntent().getIntExtra("company_no", -3000);
        DebugLog.debug("companyNo => " + companyNo);

        // The title shows whether only today's transactions are listed.
        if (today) {
            initNavigationbar(true, "당일 거래 내역", null);
        } else {
            initNavigationbar(true, "영수증조회", null);
        }

        initViews();
    }

    /* 검색 후 소트된 ArrayList 받아오는 처리 함수 */
    public void searchReceipts() {
        // Set first so that a later Back press or a return from ReceiptActivity treats the list as
        // a search.
        searchActive = true;

        // 검색해서 나온 최종적인 Receipts 들로 void receipts 업뎃이 필요함
        if (today == true) {
            String currentDate = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
            if (companyNo == -3000) {
                // The same conditions as the plain list, plus an exact match on approval_no
                // against the box's current text.
                receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
            } else {
                receiptResults = realm.where(Receipt.class).equalTo("tran_date", currentDate).equalTo("company_no", companyNo).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
            }
            receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
        } else {
            if (companyNo == -3000) {
                receiptResults = realm.where(Receipt.class).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
            } else {
                receiptResults = realm.where(Receipt.class).equalTo("company_no", companyNo).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
            }
            receiptResults = receiptResults.sort("receipt_id", Sort.DESCENDING);
        }
        DebugLog.debug("all Receipt size => " + receiptResults.size());

        // 새롭게 만들어진 ArrayList 로 setView 하는 처리
        // reset view Page 1
        showFirstPage();
    }

    /**
     * position is a 1-based page number, and the slice covers indices (position-1)*10 through
     * position*10-1, cut short at the end; page 3 of 23 results copies indices 20-22. When the
     * start is past the end, the method hides the list, shows the empty text, and leaves the old
     * adapter in place.
     */
    public void showPage(int position) {
        currentPage = position;
        // reset
        receipts = new ArrayList();

        DebugLog.debug("all Receipt size => " + receiptResults.size());
        DebugLog.debug("position => " + position);

        int startNum = ((position - 1) * 10);

        if ( startNum >= receiptResults.size() ) {
            emptyText.setVisibility(View.VISIBLE);
            receiptList.setVisibility(View.GONE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        receiptList.setVisibility(View.VISIBLE);

        for ( int i = startNum; i < (position * 10); i++ ) {
            if ( i >= receiptResults.size() )
                break;
            receipts.add((Receipt)receiptResults.get(i));
        }
        DebugLog.debug("setView => " + receipts.size());
        // Each page gets a new adapter instead of an update to the existing one.
        receiptAdapter = new ReceiptAdapter(getApplicationContext(), receipts);
        receiptList.setAdapter(receiptAdapter);
    }

    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> receiptLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            onResult(result);
        }
        public void onResult(ActivityResult result) {
            // reset receipt list from local db
            if (searchActive) {
                searchReceipts();
            } else {
                reloadReceipts();
                showPage(currentPage);
            }
            receiptAdapter.j();
        }
    });
}
