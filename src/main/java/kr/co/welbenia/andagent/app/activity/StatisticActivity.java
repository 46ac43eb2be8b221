/*
 * Shows sales and refund totals for one day, month or year, chosen by the "period" intent extra,
 * and prints them as a receipt. onCreate wires the prev/next buttons to handlers that move a
 * shared Calendar, copy it into day/month/year with updateDateFields, and call updateSummary with
 * a "yy", "yymm" or "yymmdd" prefix matched against each receipt's tran_date in Realm.
 * updateSummary writes counts and amounts into TextViews, and both print paths read those
 * TextViews back, so a printout reflects the last summary shown. After confirmation, startPrint
 * sends the job through JavaPOS when the stored printer logical name contains "SPP", or through
 * ReceiptPrinter when it contains "BTPR", each after a 2000 ms delay.
 */
package kr.co.welbenia.andagent.app.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvilia.config.editor.BXLConfigLoader;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import app.cardreader.LoadingDialog;

import app.preference.PreferenceHelper;

import app.printer.BluetoothLink;
import app.printer.ReceiptPrinter;

import app.receipt.Receipt;

import app.util.AppUtils;
import kis.app.DialogUtils;
import logging.Logger2;
import kis.app.PrefsUtils;

/**
 * 일, 월, 년 별 매출현황을 조회하는 액티비티
 * <p>
 * 매출현황의 기간 정보를 받고 일, 월, 년 별로 분류해서 저장된 영수증 정보를 가져와
 * 통계를 업데이트 하고 화면에 표시한다.
 */
public class StatisticActivity extends BaseActivity {

    /**
     * Expected to be "day", "month" or "year". If the intent has no such extra it stays empty: no
     * switch branch in onCreate matches, so the prev/next buttons get no listeners, no summary is
     * loaded, and the receipt has no title line.
     */
    private String period = "";
    /**
     * Copies of cal's fields, refreshed only by updateDateFields, so that must run after every
     * change to cal before these are read. month is 1-based here.
     */
    private int day, month, year;

    /**
     * -1 means receipts are not filtered by company_no in updateSummary.
     */
    private int companyNo = -1;

    /**
     * Current browsing position. Calendar.add rolls over between fields, so stepping back one day
     * from the first of a month lands on the last day of the previous month.
     */
    private Calendar cal;
    private TextView dateText;
    private TextView cashApprovalCount, cashApprovalAmount;
    private TextView cardApprovalCount, cardApprovalAmount;
    private TextView pointApprovalCount, pointApprovalAmount;
    private TextView memberApprovalCount, memberApprovalAmount;
    private TextView cashCancelCount, cashCancelAmount;
    private TextView cardCancelCount, cardCancelAmount;
    /**
     * cashCancelAmountUnused holds the point-cancel amount: updateSummary writes cnt[13] into it,
     * and both print paths put it in the point refund row.
     */
    private TextView pointCancelCount, cashCancelAmountUnused;
    private TextView memberCancelCount, memberCancelAmount;
    private TextView totalCount, totalAmount;

    private SharedPreferences prefs;

    /**
     * Created only in the "SPP" branch of startPrint. printStatistics, printDivider and printRow
     * use posPrinter and rely on that branch having run first.
     */
    private BXLConfigLoader bxlConfigLoader;
    private POSPrinter posPrinter;

    private void onPrevDayClick(View v) {
        cal.add(Calendar.DATE, -1);
        updateDateFields();
        dateText.setText(year + "." + month + "." + day);
        // year % 100 with %02d keeps two digits, so a year ending in 05 gives "05". Month 3
        // becomes "03", so the prefix matches tran_date values stored in the same zero-padded
        // form.
        updateSummary(String.format(Locale.KOREA, "%02d%02d%02d", (year % 100), month, day));

    }

    private void onNextDayClick(View v) {
        cal.add(Calendar.DATE, 1);
        updateDateFields();
        dateText.setText(year + "." + month + "." + day);
        updateSummary(String.format(Locale.KOREA, "%02d%02d%02d", (year % 100), month, day));

    }

    /**
     * Moving by a month clamps the day when the target month is shorter, for example day 31
     * becomes 30. The clamped day stays in cal for later day-level use.
     */
    private void onPrevMonthClick(View v) {
        cal.add(Calendar.MONTH, -1);
        updateDateFields();
        dateText.setText(year + "." + month);
        updateSummary(String.format(Locale.KOREA, "%02d%02d", (year % 100), month));

    }

    private void onNextMonthClick(View v) {
        cal.add(Calendar.MONTH, 1);
        updateDateFields();
        dateText.setText(year + "." + month);
        updateSummary(String.format(Locale.KOREA, "%02d%02d", (year % 100), month));

    }

    /**
     * The year view queries only a two-digit prefix, so every tran_date starting with those two
     * digits is counted.
     */
    private void onPrevYearClick(View v) {
        cal.add(Calendar.YEAR, -1);
        updateDateFields();
        dateText.setText(year + "");
        updateSummary(String.format(Locale.KOREA, "%02d", (year % 100)));

    }

    private void onNextYearClick(View v) {
        cal.add(Calendar.YEAR, 1);
        updateDateFields();
        dateText.setText(year + "");
        updateSummary(String.format(Locale.KOREA, "%02d", (year % 100)));

    }

    /**
     * Jumps back to the current date and repeats the same per-period display and query that
     * onCreate performs.
     */
    private void onResetDateClick(View v) {
        cal = Calendar.getInstance();
        updateDateFields();
        switch (period) {
            case "day":
                dateText.setText(year + "." + month + "." + day);
                updateSummary(String.format(Locale.KOREA, "%02d%02d%02d", (year % 100), month, day));

                break;
            case "month":
                dateText.setText(year + "." + month);
                updateSummary(String.format(Locale.KOREA, "%02d%02d", (year % 100), month));

                break;
            case "year":
                dateText.setText(year + "");
                updateSummary(String.format(Locale.KOREA, "%02d", (year % 100)));

                break;
        }
    }

    private void onPrintClick(View v) {
        // startPrint runs only if the user confirms this dialog.
        DialogUtils.showCancelConfirmDialog(this, "매출현황을 출력하시겠습니까?", this::startPrint, true);
    }

    private void startPrint(View v) {

        // Closes the confirmation dialog before the loading dialog is shown.
        DialogUtils.dismissDialog(); // close currently active dialog

        prefs = PreferenceHelper.getPreferences( this);
        // 프린터 연결 정보
        String prntLogicalName = PrefsUtils.getString2(getApplicationContext(), "printer_logical", "");
        String prntAddress = PrefsUtils.getString2(getApplicationContext(), "printer_address", "");

        // With no printer configured, the user is told where to set one, and the method returns
        // before the loading dialog appears.
        if (prntLogicalName.length() == 0) {
            DialogUtils.showBlockingDialog(this, "설정에서 프린터를 연결해주세요."
                    + " (연결 위치: 설정>단말기 정보>프린터)", StatisticActivity::closeDialog);
            return;
        }

        final String logicalName = prntLogicalName;

        // This loading dialog is cancelled later by onPrintDone, by onReceiptDone, or by the
        // failure path in printStatistics.
        LoadingDialog.show(this, getString(R.string.text_processing));

        // The "SPP" check comes first, so a logical name containing both "SPP" and "BTPR" takes
        // this branch.
        if (prntLogicalName.contains("SPP")) {

            // 기존 프린터 항목을 모두 지우고 다시 만듬

            bxlConfigLoader = new BXLConfigLoader(this);

            // If the existing config file cannot be opened, a new empty one is created so the
            // entries below have somewhere to go.
            try {
                bxlConfigLoader.openFile();
            } catch (Exception e) {
                e.printStackTrace();
                bxlConfigLoader.newFile();
            }

            posPrinter = new POSPrinter(this);

            // Removes every stored entry so that, after saving, the file holds only the printer
            // added next. Failures here are logged and ignored.
            try { //로컬 블루투스프린터 연결정보 전부 제거..
                @SuppressWarnings("unchecked")
                List<JposEntry> jeList = bxlConfigLoader.getEntries();
                for (JposEntry j : jeList) {
                    bxlConfigLoader.removeEntry(j.getLogicalName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Registers the selected logical name with the stored address, then saves the file
                // so posPrinter.open can find the name later.
                bxlConfigLoader.addEntry(prntLogicalName, 2, prntLogicalName,
                        0, prntAddress);
                bxlConfigLoader.saveFile();
            } catch (Exception e){
                e.printStackTrace();
            }

            // 2초 후 출력
            Handler handler = new Handler();
            // A Handler created without arguments posts to this thread's looper, so
            // printStatistics runs on the same thread 2000 ms later.
            handler.postDelayed(() -> printStatistics(logicalName), 2000);

        } else if (prntLogicalName.contains("BTPR")) {

            // 2초 후 출력
            Handler handler = new Handler();
            handler.postDelayed(this::printBluetoothReceipt, 2000);

        }
    }

    /**
     * Static dialog callback that only dismisses the current dialog. It does not cancel the
     * loading dialog.
     */
    private static void closeDialog(View v) {
        DialogUtils.dismissDialog();
    }

    private void printBluetoothReceipt() {

        printReceiptBuiltin();
    }

    /**
     * 32 dashes, matching both the string in printDivider and the 11+7+4+10 column widths used by
     * formatRow and printRow.
     */
    private String divider() {
        return "--------------------------------\n";
    }

    /**
     * Sends the whole receipt as one text block, feeds a line, sends three blank lines, feeds
     * again, then sends the special command. Finally it shows a completion dialog whose callback
     * clears the loading dialog.
     */
    private void printReceiptBuiltin() {
        new BluetoothLink(this);

        ReceiptPrinter receiptPrinter = new ReceiptPrinter(this);


        receiptPrinter.printText((byte) 0x30, (byte) 0, (byte) 0x30, 0, buildReceiptText(), false);

        receiptPrinter.feedLines(1);
        receiptPrinter.printText((byte) 0x30, (byte) 0, (byte) 0x30, 0, "\n\n\n", false);
        receiptPrinter.feedLines(1);
        receiptPrinter.sendSpecialCommand();

        DialogUtils.showBlockingDialog(this, "영수증 출력이 완료되었습니다.", StatisticActivity::onReceiptDone);
    }

    /**
     * Builds the same layout that printStatistics sends line by line: a period title, a blank
     * line, the date, then the sales rows, refund rows and total, separated by dividers.
     */
    private String buildReceiptText() {
        StringBuilder sb = new StringBuilder();
        switch (period) {
            case "day":
                sb.append("일별 매출현황\n");
                break;
            case "month":
                sb.append("월별 매출현황\n");
                break;
            case "year":
                sb.append("연별 매출현황\n");
                break;
        }
        sb.append("\n");
        // %18s left-pads the date shown on screen to 18 characters so it sits near the middle of
        // the 32-column line.
        sb.append(String.format("%18s", dateText.getText().toString())).append("\n")
                .append(divider())
                .append(formatRow("매출액", "현금", cashApprovalCount.getText().toString(),
                        cashApprovalAmount.getText().toString()))
                .append(formatRow("", "카드", cardApprovalCount.getText().toString(),
                        cardApprovalAmount.getText().toString()))
                .append(formatRow("", "포인트", pointApprovalCount.getText().toString(),
                        pointApprovalAmount.getText().toString()))
                .append(formatRow("", "멤버십", memberApprovalCount.getText().toString(),
                        memberApprovalAmount.getText().toString()))
                .append(divider())
                .append(formatRow("반품액", "현금", cashCancelCount.getText().toString(),
                        cashCancelAmount.getText().toString()))
                .append(formatRow("", "카드", cardCancelCount.getText().toString(),
                        cardCancelAmount.getText().toString()))
                .append(formatRow("", "포인트", pointCancelCount.getText().toString(),
                        cashCancelAmountUnused.getText().toString()))
                .append(formatRow("", "멤버십", memberCancelCount.getText().toString(),
                        memberCancelAmount.getText().toString()))
                .append(divider())
                .append(formatRow("매출 합계", "", totalCount.getText().toString(),
                        totalAmount.getText().toString()));
        return sb.toString();
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1.
     */
    public void updateDateFields() {
        this.day = this.cal.get(Calendar.DAY_OF_MONTH);
        this.month = this.cal.get(Calendar.MONTH) + 1;
        this.year = this.cal.get(Calendar.YEAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);

        if (getIntent().hasExtra("period")) {
            period = getIntent().getStringExtra("period");
        }

        // company_no defaults to -1, meaning no company filter, when the extra is absent.
        companyNo = getIntent().getIntExtra("company_no", -1);

        dateText = (TextView) findViewById(R.id.date_text);
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev_btn);
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next_btn);

        cashApprovalCount = (TextView) findViewById(R.id.cash_approval_count);
        cashApprovalAmount = (TextView) findViewById(R.id.cash_approval_amount);
        cardApprovalCount = (TextView) findViewById(R.id.card_approval_count);
        cardApprovalAmount = (TextView) findViewById(R.id.card_approval_amount);
        pointApprovalCount = (TextView) findViewById(R.id.point_approval_count);
        pointApprovalAmount = (TextView) findViewById(R.id.point_approval_amount);
        memberApprovalCount = (TextView) findViewById(R.id.member_approval_count);
        memberApprovalAmount = (TextView) findViewById(R.id.member_approval_amount);

        cashCancelCount = (TextView) findViewById(R.id.cash_cancel_count);
        cashCancelAmount = (TextView) findViewById(R.id.cash_cancel_amount);
        cardCancelCount = (TextView) findViewById(R.id.card_cancel_count);
        cardCancelAmount = (TextView) findViewById(R.id.card_cancel_amount);
        pointCancelCount = (TextView) findViewById(R.id.point_cancel_count);
        cashCancelAmountUnused = (TextView) findViewById(R.id.cash_cancel_amount_unused);
        memberCancelCount = (TextView) findViewById(R.id.member_cancel_count);
        memberCancelAmount = (TextView) findViewById(R.id.member_cancel_amount);

        LockRelativeLayout dateLayout = (LockRelativeLayout) findViewById(R.id.date_layout);
        totalCount = (TextView) findViewById(R.id.total_count);
        totalAmount = (TextView) findViewById(R.id.total_amount);

        LockRelativeLayout printLayout = (LockRelativeLayout) findViewById(R.id.print_layout);


        // Starts at the current date. The period branch below shows that date and runs the first
        // query.
        cal = Calendar.getInstance();
        updateDateFields();

        switch (period) {
            case "day":
                initNavigationbar(true, "일별 매출현황", null);
                dateText.setText(year + "." + month + "." + day);
                updateSummary(String.format(Locale.KOREA, "%02d%02d%02d", (year % 100), month, day));

                prevBtn.setOnClickListener(this::onPrevDayClick);
                nextBtn.setOnClickListener(this::onNextDayClick);
                break;
            case "month":
                initNavigationbar(true, "월별 매출현황", null);
                dateText.setText(year + "." + month);
                updateSummary(String.format(Locale.KOREA, "%02d%02d", (year % 100), month));

                prevBtn.setOnClickListener(this::onPrevMonthClick);
                nextBtn.setOnClickListener(this::onNextMonthClick);
                break;
            case "year":
                initNavigationbar(true, "연별 매출현황", null);
                dateText.setText(year + "");
                updateSummary(String.format(Locale.KOREA, "%02d", (year % 100)));

                prevBtn.setOnClickListener(this::onPrevYearClick);
                nextBtn.setOnClickListener(this::onNextYearClick);
                break;
        }

        // Tapping the date area resets the view to the current date for whichever period is
        // active.
        dateLayout.setOnClickListener(this::onResetDateClick);
        printLayout.setOnClickListener(this::onPrintClick);
    }

    // OTHER_LETTER(한글 등) 글자 수만큼 각 칸의 폭을 줄여 정렬한다
    public String formatRow(String item1, String item2, String item3, String item4) {
        // The base widths sum to 32, the line width used by the divider. Each OTHER_LETTER
        // character, such as Hangul, shrinks its column by one, so if such characters print two
        // columns wide the row stays 32 columns. Example: "매출액" has 3, so cnt1 is 8; "12건" has 1,
        // so cnt3 is 3. Text longer than its width is not cut and pushes later columns right.
        int cnt1 = 11, cnt2 = 7, cnt3 = 4, cnt4 = 10;

        for (int i = 0; i < item1.length(); i++) {
            if (Character.getType(item1.charAt(i)) == Character.OTHER_LETTER)
                cnt1--;
        }
        for (int i = 0; i < item2.length(); i++) {
            if (Character.getType(item2.charAt(i)) == Character.OTHER_LETTER)
                cnt2--;
        }
        for (int i = 0; i < item3.length(); i++) {
            if (Character.getType(item3.charAt(i)) == Character.OTHER_LETTER)
                cnt3--;
        }
        for (int i = 0; i < item4.length(); i++) {
            if (Character.getType(item4.charAt(i)) == Character.OTHER_LETTER)
                cnt4--;
        }
        Logger2.debug("cnt1=>" + cnt1 + "cnt2=>" + cnt2 + "cnt3=>" + cnt3 + "cnt4=>" + cnt4);
        // The first three columns are left-aligned. The amount column has no '-' flag, so it is
        // right-aligned against the line's end.
        String format = "%-" + cnt1 + "s"
                + "%-" + cnt2 + "s"
                + "%-" + cnt3 + "s"
                + "%" + cnt4 + "s" + "\n";
        return String.format(format, item1, item2, item3, item4);
    }

    /**
     * Opens, claims and enables the device before printing; release follows the last line, and the
     * finally block closes the device in every case. printRow and printDivider catch their own
     * errors, so only failures in open, claim, enable, the title, date or blank lines, or release
     * reach the catch below.
     */
    private void printStatistics(String logicalName) {
        try {
            posPrinter.open(logicalName);
            Logger2.debug("logicalName => " + logicalName);
            posPrinter.claim(0);
            posPrinter.setDeviceEnabled(true);
            String receiptText = "";

            switch (period) {
                case "day":
                    posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "일별 매출현황\n");
                    break;
                case "month":
                    posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "월별 매출현황\n");
                    break;
                case "year":
                    posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "연별 매출현황\n");
                    break;
            }

            // Same date line as buildReceiptText: a blank line, then the date left-padded to 18
            // characters.
            receiptText += "\n" + String.format("%18s", dateText.getText().toString()) + "\n";
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, receiptText);

            // Divider

            printDivider();

            // Sales rows
            printRow("매출액", "현금", cashApprovalCount.getText().toString(), cashApprovalAmount.getText().toString());
            printRow("", "카드", cardApprovalCount.getText().toString(), cardApprovalAmount.getText().toString());
            printRow("", "포인트", pointApprovalCount.getText().toString(), pointApprovalAmount.getText().toString());
            printRow("", "멤버십", memberApprovalCount.getText().toString(), memberApprovalAmount.getText().toString());

            // Divider
            printDivider();

            // Refund rows
            printRow("반품액", "현금", cashCancelCount.getText().toString(), cashCancelAmount.getText().toString());
            printRow("", "카드", cardCancelCount.getText().toString(), cardCancelAmount.getText().toString());
            printRow("", "포인트", pointCancelCount.getText().toString(), cashCancelAmountUnused.getText().toString());
            printRow("", "멤버십", memberCancelCount.getText().toString(), memberCancelAmount.getText().toString());

            // Divider
            printDivider();

            // Total sales
            printRow("매출 합계", "", totalCount.getText().toString(), totalAmount.getText().toString());

            // Print blank lines for spacing
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n\n\n\n");

            // Release the printer
            posPrinter.release();

            // The completion dialog's callback, onPrintDone, cancels the loading dialog and
            // dismisses this dialog.
            DialogUtils.showBlockingDialog(this, "출력이 완료되었습니다.", StatisticActivity::onPrintDone);

        } catch (JposException e) {
            e.printStackTrace();
            // On failure the loading dialog is cancelled here, because closeDialog only dismisses
            // the message dialog.
            LoadingDialog.cancelTopDialog();
            DialogUtils.showBlockingDialog(this, "출력에 실패했습니다.", StatisticActivity::closeDialog);
        } finally {
            try {
                posPrinter.close();
            } catch (JposException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static callback that clears both the loading dialog and the completion dialog.
     */
    private static void onReceiptDone(View v) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
    }

    private static void onPrintDone(View v) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
    }

    /**
     * Print errors are logged and swallowed, so a failed divider does not stop the rest of the
     * receipt.
     */
    public void printDivider() {
        try {
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "--------------------------------\n");
        } catch (JposException e) {
            e.printStackTrace();
        }
    }

    public void printRow(String item1, String item2, String item3, String item4) {
        // Same width calculation as formatRow; both must change together or the two print paths
        // will lay out rows differently. Print errors are logged and swallowed.
        int cnt1 = 11, cnt2 = 7, cnt3 = 4, cnt4 = 10;
        for (int i = 0; i < item1.length(); i++) {
            if (Character.getType(item1.charAt(i)) == Character.OTHER_LETTER)
                cnt1--;
        }
        for (int i = 0; i < item2.length(); i++) {
            if (Character.getType(item2.charAt(i)) == Character.OTHER_LETTER)
                cnt2--;
        }
        for (int i = 0; i < item3.length(); i++) {
            if (Character.getType(item3.charAt(i)) == Character.OTHER_LETTER)
                cnt3--;
        }
        for (int i = 0; i < item4.length(); i++) {
            if (Character.getType(item4.charAt(i)) == Character.OTHER_LETTER)
                cnt4--;
        }
        Logger2.debug("cnt1=>" + cnt1 + "cnt2=>" + cnt2 + "cnt3=>" + cnt3 + "cnt4=>" + cnt4);
        String format = "%-" + cnt1 + "s"
                + "%-" + cnt2 + "s"
                + "%-" + cnt3 + "s"
                + "%" + cnt4 + "s" + "\n";
        try {
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, String.format(format, item1, item2, item3, item4));
        } catch (JposException e) {
            e.printStackTrace();
        }
    }

    /**
     * set is the date prefix built by the navigation handlers. Receipts whose tran_date starts
     * with it are counted, and receipts with company_no 0 are always excluded.
     */
    @SuppressLint("DefaultLocale")
    public void updateSummary(String set) {
        // 로컬의 영수증 정보 가져오기
        Logger2.debug("setView => " + set);
        RealmResults<Receipt> receipts = null;
        Realm realm = Realm.getDefaultInstance();
        if (this.companyNo != -1) {
            receipts = realm.where(Receipt.class)
                    .beginsWith("tran_date", set).equalTo("company_no", this.companyNo)
                    .notEqualTo("company_no", 0).findAll();
        } else {
            receipts = realm.where(Receipt.class)
                    .beginsWith("tran_date", set)
                    .notEqualTo("company_no", 0).findAll();
        }
        // Each pair holds a count then an amount: 0-1 cash approval, 2-3 card approval, 4-5 point
        // approval, 6-7 membership approval, 8-9 cash cancel, 10-11 card cancel, 12-13 point
        // cancel, 14-15 membership cancel. Slots 16-19 are never filled here and stay 0. Slot 20
        // holds the total count and slot 21 the net amount. All sums are int and wrap past
        // Integer.MAX_VALUE.
        int cnt[] = new int[22];

        for(int i = 0 ; i< receipts.size() ; i++){
            Receipt r = receipts.get(i);
            // Trade types are compared as exact strings; a receipt matching none of them is
            // skipped, and a null trade type throws NullPointerException. Cash and card amounts
            // add supply, tax and tax-free parts, while point and membership amounts use the
            // supply amount only.
            if(r.getTradeType().equals("현금영수증 승인")){
                cnt[0]++;
                cnt[1] += r.getSupplyAmount();
                cnt[1] += r.getTax();
                cnt[1] += r.getTaxFree();
            }
            if(r.getTradeType().equals("신용카드 승인")){
                cnt[2]++;
                cnt[3] += r.getSupplyAmount();
                cnt[3] += r.getTax();
                cnt[3] += r.getTaxFree();
            }
            if(r.getTradeType().equals("현금영수증 취소")){
                cnt[8]++;
                cnt[9] += r.getSupplyAmount();
                cnt[9] += r.getTax();
                cnt[9] += r.getTaxFree();
            }
            if(r.getTradeType().equals("신용카드 취소")){
                cnt[10]++;
                cnt[11] += r.getSupplyAmount();
                cnt[11] += r.getTax();
                cnt[11] += r.getTaxFree();
            }
            if(r.getTradeType().equals("포인트 사용 승인")){
                cnt[4]++;
                cnt[5] += r.getSupplyAmount();
                Logger2.info("멤버십 적립 : "+cnt[4]);
            }
            if(r.getTradeType().equals("멤버십 사용 승인")){
                cnt[6]++;
                cnt[7] += r.getSupplyAmount();
            }
            if(r.getTradeType().equals("포인트 사용 취소")){
                cnt[12]++;
                cnt[13] += r.getSupplyAmount();
            }
            if(r.getTradeType().equals("멤버십 사용 취소")){
                cnt[14]++;
                cnt[15] += r.getSupplyAmount();
            }
            Logger2.info("RECEIPT : "+r.getReceiptType());
        }
        // All reads from receipts happen before this, since the Realm instance is closed here.
        realm.close();
        cashApprovalCount.setText(cnt[0]+"건");
        cashApprovalAmount.setText(AppUtils.formatAmount(Integer.toString(cnt[1]))+"원");

        cardApprovalCount.setText(cnt[2]+"건");
        cardApprovalAmount.setText(AppUtils.formatAmount(Integer.toString(cnt[3]))+"원");

        pointApprovalCount.setText(cnt[4]+"건");
        pointApprovalAmount.setText(AppUtils.formatAmount(Integer.toString(cnt[5]))+"원");

        memberApprovalCount.setText(cnt[6]+"건");
        memberApprovalAmount.setText(AppUtils.formatAmount(Integer.toString(cnt[7]))+"원");

        cashCancelCount.setText(cnt[8]+"건");
        // Refund amounts are stored positive and shown with a leading "-", except that zero is
        // shown as "0원" so "-0원" never appears.
        if(cnt[9]==0){
            cashCancelAmount.setText("0원");
        }else{
            cashCancelAmount.setText("-"+AppUtils.formatAmount(Integer.toString(cnt[9]))+"원");
        }

        cardCancelCount.setText(cnt[10]+"건");
        if(cnt[11]==0){
            cardCancelAmount.setText("0원");
        }else{
            cardCancelAmount.setText("-"+AppUtils.formatAmount(Integer.toString(cnt[11]))+"원");
        }

        pointCancelCount.setText(cnt[12]+"건");
        if(cnt[13]==0){
            cashCancelAmountUnused.setText("0원");
        }else{
            cashCancelAmountUnused.setText("-"+AppUtils.formatAmount(Integer.toString(cnt[13]))+"원");
        }

        memberCancelCount.setText(cnt[14]+"건");
        if(cnt[15]==0){
            memberCancelAmount.setText("0원");
        }else{
            memberCancelAmount.setText("-"+AppUtils.formatAmount(Integer.toString(cnt[15]))+"원");
        }
        // 짝수 인덱스(건수)는 총 건수에 더하고, 홀수 인덱스(금액)는 8 미만이면 더하고 8~15면 뺀다
        for(int i = 0 ; i < 20 ; i++){
            if(i%2==0){
                cnt[20]+=cnt[i];
            }else{
                if(i<16){
                    if(i<8){
                        cnt[21]+=cnt[i];
                    }else{
                        cnt[21]-=cnt[i];
                    }
                }
                if(i==17)
                    cnt[21]+=cnt[i];
                if(i==19)
                    cnt[21]-=cnt[i];
            }
        }
        totalCount.setText(cnt[20]+"건");
        totalAmount.setText(AppUtils.formatAmount(Integer.toString(cnt[21]))+"원");
    }
}
