/*
 * Lists stored Receipt records from Realm ten per page, with a row of five page buttons, and opens
 * a tapped receipt in ReceiptActivity with rePrint set. Two intent extras choose the query: the
 * today flag limits it to the current yyMMdd tran_date, and company_no limits it to one company
 * unless it is -3000. Every query skips company_no 0 and sorts newest first by tran_date_withTime.
 * A search by approval number replaces receiptList and sets searching, so pressing back or
 * returning from a receipt re-runs that search rather than the full list. Item clicks and
 * updatePageButtons read the page number back from the selected page button's label.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockButton;
import kr.co.welbenia.andagent.app.Util.LockImageButton;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;
import app.ui.list.PaymentAdapter;
import app.ui.list.RecyclerItemClickListener;
import listener.ActivityClickListener;
import app.receipt.Receipt;
import kis.app.DialogUtils;
import logging.Logger2;

public class ReceiptSearchActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * True while receiptList holds an approval-number search; search() sets it and only
	 * onBackPressed clears it, so back clears the search instead of leaving, and onActivityResult
	 * repeats the search.
	 */
	boolean searching = false;
	private LockImageButton searchButton;
	private RelativeLayout searchLayout;
	private EditText approvalNoInput;
	private LockRelativeLayout prevPageButton;
	private LockRelativeLayout nextPageButton;
	private LockButton firstPageButton;
	private LockButton secondPageButton;
	private LockButton thirdPageButton;
	private LockButton fourthPageButton;
	private LockButton fifthPageButton;
	private RecyclerView receiptRecycler;
	private TextView emptyText;

	/**
	 * Only checked as greater than zero by the previous button; initViews sets it to 1 and nothing
	 * here changes it.
	 */
	private int today;
	private int companyNo;
	/**
	 * Page number last passed to showPage, reused by onActivityResult to redraw that page.
	 */
	int position = 0;

	/**
	 * Receipts of the page currently shown; showPage replaces it with a new list each time.
	 */
	private ArrayList receipts;
	/**
	 * Full sorted query result; each page is a range of ten indices within it.
	 */
	private RealmResults receiptList;
	private PaymentAdapter adapter;
	private Realm realm;

	/**
	 * Fixed at 30 in initViews, so the next button stops at the sixth block of five pages (pages
	 * 26 to 30).
	 */
	private int pageCount;// 전체 페이지
	/**
	 * One-based index of the block of five page buttons, not a page number: block 3 labels the
	 * buttons 11 to 15.
	 */
	private int currentPage;
	private boolean todayOnly;

	@Override
	public void onBackPressed()
	{
		// Back while a search is shown restores the unfiltered list of the current mode and
		// returns to page 1 instead of closing the screen.
		if (searching)
		{
			approvalNoInput.setText("");
			searching = false;

			if (todayOnly)
			{
				//금일거래에서의 조회 
				String today = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
				if (companyNo == -3000)
				{
					receiptList = realm.where(Receipt.class).equalTo("tran_date", today).notEqualTo("company_no", 0).findAll();
				}
				else
				{
					receiptList = realm.where(Receipt.class).equalTo("tran_date", today).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
				}
			}
			else
			{
				if (companyNo == -3000)
				{
					receiptList = realm.where(Receipt.class).notEqualTo("company_no", 0).findAll();
				}
				else
				{
					receiptList = realm.where(Receipt.class).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
				}
			}
			receiptList = receiptList.sort("tran_date_withTime", Sort.DESCENDING);
			showFirstPage();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_search);
		// Both extras are read from getExtras() without a null check, so the launching intent must
		// carry at least one extra; SalesActivity passes only today, so company_no falls back to
		// -3000.
		todayOnly = getIntent().getExtras().getBoolean("today", false);
		// -3000 means no company selected: receipts of all companies are shown
		companyNo = getIntent().getExtras().getInt("company_no", -3000);
		Logger2.log("companyNo => "+companyNo);
		if (todayOnly)
		{
			initNavigationbar(true, "당일 거래 내역", null);
		}
		else
		{
			initNavigationbar(true, "영수증조회", null);
		}
		initViews();
	}

	private void initViews()
	{
		receipts = new ArrayList();
		searchButton = findViewById(R.id.search_button);
		searchLayout = findViewById(R.id.layout_search);
		approvalNoInput = findViewById(R.id.approval_no);
		prevPageButton = findViewById(R.id.button_page_back);
		nextPageButton = findViewById(R.id.button_page_next);
		firstPageButton = findViewById(R.id.button_page_first);
		secondPageButton = findViewById(R.id.button_page_second);
		thirdPageButton = findViewById(R.id.button_page_third);
		fourthPageButton = findViewById(R.id.button_page_fourth);
		fifthPageButton = findViewById(R.id.button_page_fifth);
		receiptRecycler = findViewById(R.id.paymentRecycler);
		emptyText = findViewById(R.id.receipt_empty_view2);

		prevPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);
		firstPageButton.setOnClickListener(this);
		secondPageButton.setOnClickListener(this);
		thirdPageButton.setOnClickListener(this);
		fourthPageButton.setOnClickListener(this);
		fifthPageButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		// Marks button one selected before any click, because item clicks and updatePageButtons
		// take the page from whichever button is selected.
		firstPageButton.setSelected(true);

		((LinearLayout)(findViewById(R.id.base_layout))).setOnClickListener(new ActivityClickListener(this));

		// This Realm instance stays open for the activity's life and is closed in onDestroy; every
		// receiptList query runs on it.
		realm = Realm.getDefaultInstance();

		if (todayOnly)
		{
			//오늘날짜로 조회하는 부분, yymmdd 형식으로 변환
			String today = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
			if (companyNo == -3000)
			{
				receiptList = realm.where(Receipt.class).equalTo("tran_date", today).notEqualTo("company_no", 0).findAll();
			}
			else
			{
				receiptList = realm.where(Receipt.class).equalTo("tran_date", today).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
			}
		}
		else
		{
			//전체거래내역
			if (companyNo == -3000)
			{
				receiptList = realm.where(Receipt.class).notEqualTo("company_no", 0).findAll();
			}
			else
			{
				receiptList = realm.where(Receipt.class).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
			}
		}
		receiptList = receiptList.sort("tran_date_withTime", Sort.DESCENDING);

		approvalNoInput.setOnFocusChangeListener((view, b) -> setSearchFocus(view, b));
		approvalNoInput.setOnEditorActionListener((textView, actionId, keyEvent) -> handleEditorAction(textView, actionId, keyEvent));

		receiptRecycler.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		receiptRecycler.setLayoutManager(layoutManager);
		adapter = new PaymentAdapter(getApplicationContext(), receipts);
		receiptRecycler.setAdapter(adapter);

		receiptRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, receiptRecycler, new RecyclerItemClickListener.OnItemClickListener()
		{
			@Override
			public void onItemClick(View view, int position)
			{
				Intent intent = new Intent(ReceiptSearchActivity.this, ReceiptActivity.class);
				intent.putExtra("rePrint", true);
				// Maps the tapped row to a receiptList index as (label - 1) * 10 + row, so row 3
				// under the button labelled 12 reads index 113.
				if (firstPageButton.isSelected())
				{
					intent.putExtra("receipt_id", ((Receipt)(receiptList.get((Integer.parseInt(firstPageButton.getText().toString()) - 1) * 10 + position))).getReceiptId());
				}
				else if (secondPageButton.isSelected())
				{
					intent.putExtra("receipt_id", ((Receipt)(receiptList.get((Integer.parseInt(secondPageButton.getText().toString()) - 1) * 10 + position))).getReceiptId());
				}
				else if (thirdPageButton.isSelected())
				{
					intent.putExtra("receipt_id", ((Receipt)(receiptList.get((Integer.parseInt(thirdPageButton.getText().toString()) - 1) * 10 + position))).getReceiptId());
				}
				else if (fourthPageButton.isSelected())
				{
					intent.putExtra("receipt_id", ((Receipt)(receiptList.get((Integer.parseInt(fourthPageButton.getText().toString()) - 1) * 10 + position))).getReceiptId());
				}
				else
				{
					intent.putExtra("receipt_id", ((Receipt)(receiptList.get((Integer.parseInt(fifthPageButton.getText().toString()) - 1) * 10 + position))).getReceiptId());
				}
				Logger2.log("INTETNT CHECK : " + getIntent().getExtras().getBoolean("today", false));
				// payInstant is added only when this screen was opened for today's transactions.
				if (getIntent().getExtras().getBoolean("today", false))
				{
					intent.putExtra("payInstant", 1);
				}
				// onActivityResult re-runs the query and redraws whatever the request or result
				// code is.
				startActivityForResult(intent, 100);
			}

			@Override
			public void onItemLongClick(View view, int position)
			{
			}
		}));

		// Page state starts at block 1, page 1; showPage(1) fills the list before any button is
		// pressed.
		pageCount = 30;
		currentPage = 1;
		today = 1;
		showPage(1);
	}

	private void setSearchFocus(View view, boolean hasFocus)
	{
		searchLayout.setSelected(hasFocus);
	}

	/**
	 * Runs the search when the keyboard's search action fires and consumes it; other actions
	 * return false so default handling continues. Unlike the search button, this path does not
	 * check for an empty approval number.
	 */
	private boolean handleEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			Logger2.log("Search");
			search();
			return true;
		}
		return false;
	}

	/**
	 * Callback for the empty-input dialog; the view argument is ignored.
	 */
	private static void dismissDialog(View view)
	{
		DialogUtils.dismissDialog();
	}

	/**
	 * Re-runs the unfiltered query after returning from a receipt while no search is shown.
	 */
	private void reloadReceipts()
	{
		if (todayOnly)
		{
			String today = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
			if (companyNo == -3000)
			{
				receiptList = realm.where(Receipt.class).equalTo("tran_date", today).notEqualTo("company_no", 0).findAll();
			}
			else
			{
				receiptList = realm.where(Receipt.class).equalTo("tran_date", today).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
			}
		}
		else
		{
			if (companyNo == -3000)
			{
				receiptList = realm.where(Receipt.class).notEqualTo("company_no", 0).findAll();
			}
			else
			{
				receiptList = realm.where(Receipt.class).equalTo("company_no", companyNo).notEqualTo("company_no", 0).findAll();
			}
		}
		receiptList = receiptList.sort("tran_date_withTime", Sort.DESCENDING);
	}

	private void updatePageButtons()
	{
		// Labels the buttons with the pages of block currentPage: block 2 gives 6 to 10. The
		// selected slot is kept, so going to block 3 with the third button selected shows page 13.
		int first = currentPage * 5;

		firstPageButton.setText(String.valueOf(first - 4));
		secondPageButton.setText(String.valueOf(first - 3));
		thirdPageButton.setText(String.valueOf(first - 2));
		fourthPageButton.setText(String.valueOf(first - 1));
		fifthPageButton.setText(String.valueOf(first));
		if (firstPageButton.isSelected())
		{
			showPage(Integer.parseInt(firstPageButton.getText().toString()));
		}
		else if (secondPageButton.isSelected())
		{
			showPage(Integer.parseInt(secondPageButton.getText().toString()));
		}
		else if (thirdPageButton.isSelected())
		{
			showPage(Integer.parseInt(thirdPageButton.getText().toString()));
		}
		else if (fourthPageButton.isSelected())
		{
			showPage(Integer.parseInt(fourthPageButton.getText().toString()));
		}
		else
		{
			showPage(Integer.parseInt(fifthPageButton.getText().toString()));
		}
	}

	private void showFirstPage()
	{
		// Resets to block 1 and selects only the first button before relabeling, so
		// updatePageButtons shows page 1.
		currentPage = 1;
		firstPageButton.setSelected(true);
		secondPageButton.setSelected(false);
		thirdPageButton.setSelected(false);
		fourthPageButton.setSelected(false);
		fifthPageButton.setSelected(false);
		updatePageButtons();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		realm.close();
	}

	public void search()
	{
		searching = true;

		// Approval numbers are matched exactly; the date and company filters of the current mode
		// still apply.
		if (todayOnly)
		{
			String today = new SimpleDateFormat("yyMMdd", Locale.KOREA).format(new Date());
			if (companyNo == -3000)
			{
				receiptList = realm.where(Receipt.class).equalTo("tran_date", today).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
			}
			else
			{
				receiptList = realm.where(Receipt.class).equalTo("tran_date", today).equalTo("company_no", companyNo).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
			}
		}
		else
		{
			if (companyNo == -3000)
			{
				receiptList = realm.where(Receipt.class).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
			}
			else
			{
				receiptList = realm.where(Receipt.class).equalTo("company_no", companyNo).equalTo("approval_no", approvalNoInput.getText().toString()).notEqualTo("company_no", 0).findAll();
			}
		}
		receiptList = receiptList.sort("tran_date_withTime", Sort.DESCENDING);

		Logger2.log("all Receipt size => " + receiptList.size());
		// Always lands on page 1 of the new result, which also sets position to 1.
		showFirstPage();
	}

	public void showPage(int position)
	{
		this.position = position;
		receipts = new ArrayList();
		Logger2.log("all Receipt size => " + receiptList.size());
		Logger2.log("position => " + position);

		// First index of the page: page 3 starts at 20. A page starting past the end, including
		// any page of an empty result, shows the empty text instead of the list.
		int i = (position - 1) * 10;
		if(i >= receiptList.size())
		{
			emptyText.setVisibility(View.VISIBLE);
			receiptRecycler.setVisibility(View.GONE);
			return;
		}
		else
		{
			emptyText.setVisibility(View.GONE);
			receiptRecycler.setVisibility(View.VISIBLE);
		}

		outer:
		for(; i < position * 10; i++)
		{
			if(i >= receiptList.size())
			{
				break outer;
			}
			receipts.add((Receipt)receiptList.get(i));
		}

		Logger2.log("setView => " + receipts.size());

		// A new adapter is built for every page instead of updating the old one.
		adapter = new PaymentAdapter(getApplicationContext(), receipts);
		receiptRecycler.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// search() resets position to 1 through showFirstPage, so a repeated search reopens page
		// 1; reloadReceipts leaves position alone, so the full list reopens on the same page.
		if (searching)
		{
			search();
		}
		else
		{
			reloadReceipts();
		}

		showPage(position);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		if (searchButton == v)
		{
			// An empty approval number brings up a blocking dialog instead of searching.
			if (approvalNoInput.getText().toString().length() == 0)
			{
				DialogUtils.showBlockingDialog(ReceiptSearchActivity.this, "검색할 영수증 번호(승인번호)를 입력해주세요.", v1 -> dismissDialog(v1));
			}
			else
			{
				search();
			}
		}

		// Previous and next move by whole blocks of five pages and keep the same button slot
		// selected.
		if (prevPageButton == v && today > 0 && currentPage > 1)
		{
			currentPage -= 1;
			updatePageButtons();
		}

		if (nextPageButton == v && pageCount > currentPage * 5)
		{
			currentPage += 1;
			updatePageButtons();
		}

		// Clicking the already selected page button does nothing; otherwise the clicked button
		// becomes the only selected one and its label gives the page.
		if (firstPageButton == v && !firstPageButton.isSelected())
		{
			firstPageButton.setSelected(true);
			secondPageButton.setSelected(false);
			thirdPageButton.setSelected(false);
			fourthPageButton.setSelected(false);
			fifthPageButton.setSelected(false);
			showPage(Integer.parseInt(firstPageButton.getText().toString()));
		}

		if (secondPageButton == v && !secondPageButton.isSelected())
		{
			firstPageButton.setSelected(false);
			secondPageButton.setSelected(true);
			thirdPageButton.setSelected(false);
			fourthPageButton.setSelected(false);
			fifthPageButton.setSelected(false);
			showPage(Integer.parseInt(secondPageButton.getText().toString()));
		}

		if (thirdPageButton == v && !thirdPageButton.isSelected())
		{
			firstPageButton.setSelected(false);
			secondPageButton.setSelected(false);
			thirdPageButton.setSelected(true);
			fourthPageButton.setSelected(false);
			fifthPageButton.setSelected(false);
			showPage(Integer.parseInt(thirdPageButton.getText().toString()));
		}

		if (fourthPageButton == v && !fourthPageButton.isSelected())
		{
			firstPageButton.setSelected(false);
			secondPageButton.setSelected(false);
			thirdPageButton.setSelected(false);
			fourthPageButton.setSelected(true);
			fifthPageButton.setSelected(false);
			showPage(Integer.parseInt(fourthPageButton.getText().toString()));
		}

		if (fifthPageButton == v && !fifthPageButton.isSelected())
		{
			firstPageButton.setSelected(false);
			secondPageButton.setSelected(false);
			thirdPageButton.setSelected(false);
			fourthPageButton.setSelected(false);
			fifthPageButton.setSelected(true);
			showPage(Integer.parseInt(fifthPageButton.getText().toString()));
		}
	}
}
