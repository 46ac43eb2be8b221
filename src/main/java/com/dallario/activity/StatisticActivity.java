/*
 * Shows sales totals from stored receipts for one day, month or year, lets the user step that
 * period back and forth, and prints the figures on one of three printer kinds. onCreate reads the
 * period and company number from the intent, sets the calendar to now and wires the arrow, date
 * and print controls. Each date move updates calendar, then day, month and year through
 * updateDateFields, then the label and refreshSummary. refreshSummary queries receipts by a
 * tran_date prefix and writes counts and amounts into the TextViews, and every print path reads
 * its figures back from those TextViews. Printing starts from a confirm dialog and picks a path
 * from the saved printer logical name: a JavaPOS printer for "SPP", ReceiptPrinter text for
 * "BTPR", or BluetoothPrinterManager lines for "C1IT"; the last two first check the connection and
 * may open a device picker.
 */
package com.dallario.activity;

import app.payment.LoadingDialog;

import app.receipt.Receipt;

import kis.app.DebugLog;
import kis.app.DialogUtils;
import app.util.AppUtils;
import kis.app.PrefsUtils;

import logging.Logger2;

import app.printer.ReceiptPrinter;

import app.ble.BluetoothPrinterManager;
import app.ble.PrintCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import kr.co.welbenia.andagent.R;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.fenvilia.config.editor.BXLConfigLoader;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

public class StatisticActivity extends BaseBluetoothActivity {

    /**
     * Day of month, 1-based month and year, copied from calendar by updateDateFields. They go
     * stale if calendar changes without that call.
     */
    private int day;
    private int month;
    private int year;

    /**
     * "day", "month" or "year" from the intent, or "" when the extra is missing. Any other value
     * leaves the arrows without listeners, loads no figures and prints no title.
     */
    private String period;
    private Calendar calendar;
    /**
     * Company filter from the intent. It is -1 when absent, which makes refreshSummary skip the
     * company_no equality filter.
     */
    private int companyNo;
    private TextView dateText;
    private TextView cashCountText;
    private TextView cashAmountText;
    private TextView cardCountText;
    private TextView cardAmountText;
    private TextView pointCountText;
    private TextView pointAmountText;
    private TextView memberCountText;
    private TextView memberAmountText;
    private TextView cashRefundCountText;
    private TextView cashRefundAmountText;
    private TextView cardRefundCountText;
    private TextView cardRefundAmountText;
    private TextView pointRefundCountText;
    private TextView pointRefundAmountText;
    private TextView memberRefundCountText;
    private TextView memberRefundAmountText;
    private TextView totalCountText;
    private TextView totalAmountText;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private LockRelativeLayout dateLayout;
    private LockRelativeLayout printLayout;
    /**
     * Created only on the SPP print path, together with posPrinter. printWithPosPrinter, printRow
     * and printSeparatorLine use posPrinter and assume that path ran first.
     */
    private BXLConfigLoader bxlConfig;
    private POSPrinter posPrinter;
    /**
     * Result of the latest refreshSummary query.
     */
    private RealmResults results;
    private SharedPreferences prefs2;
    private String pendingPrinterName = "";
    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. printByPrinterType launches the picker when no device is connected. On
     * RESULT_OK the saved logical name is read again from preferences rather than reused from the
     * caller.
     */
    private final ActivityResultLauncher printResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    DebugLog.error("SafecardReader 재 생성");
                    // SharedPreferences에서 기기 정보 읽어오기
                    String logicalName = PrefsUtils.getString2(
                            getApplicationContext(),
                            "printer_logical",
                            ""
                    );

                    // Uses the same name tests as printByPrinterType, but printing runs here
                    // without another connection check.
                    if (logicalName.contains("BTPR")) {
                        LoadingDialog.showReplacing(this, "출력중...");
                        new Handler().postDelayed(() -> printTextAfterScan(), 500);
                    } else if (logicalName.contains("C1IT")) {
                        LoadingDialog.showReplacing(this, "출력중...");
                        new Handler().postDelayed(() -> printListAfterScan(), 500);
                    } else {
                        // An unmatched name leaves this screen open. Only a picker that returns
                        // without RESULT_OK closes it.
                        Toast.makeText(this, "출력할 수 없음\n프린트 기종 확인 필요", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 선택 안됐으면 Toast 후 종료
                    Toast.makeText(this, "리더기를 연결 해야 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
                    // Closes the statistics screen itself, not just the picker.
                    finish();
                }
            });

    /**
     * Used by the BTPR and C1IT paths. The loading dialog is shown only when a device is already
     * connected. Otherwise the connector is reset and the device picker is launched, and printing
     * resumes in printResultLauncher.
     */
    private void printByPrinterType(String logicalName) {
        if (connector.isDeviceConnected()) {
            // 이미 연결된 기기 있으면 바로 출력
            LoadingDialog.showReplacing(this, "출력중...");
            if (logicalName.contains("BTPR")) {
                new Handler().postDelayed(this::printTextDelayed, 500);
            } else if (logicalName.contains("C1IT")) {
                new Handler().postDelayed(this::printListDelayed, 500);
            }
        } else {
            connector.disconnect();
            Intent intent = new Intent(this, DeviceListActivity.class);
            printResultLauncher.launch(intent);
        }
    }

    /**
     * Builds the BTPR receipt as plain text from what the TextViews show, so it matches the last
     * refreshSummary output. Rows from formatNarrowRow fill 32 columns, the same width as
     * separatorLine, and the date is right-aligned in 30 characters.
     */
    private String buildReceiptText() {
        StringBuilder buf = new StringBuilder();
        if (period.equals("day")) {
            buf.append("일별 매출현황\n");
        } else if (period.equals("month")) {
            buf.append("월별 매출현황\n");
        } else if (period.equals("year")) {
            buf.append("연별 매출현황\n");
        }

        buf.append(String.format("%30s\n", dateText.getText().toString()));
        buf.append(separatorLine());
        buf.append(formatNarrowRow("매출액", "현금", cashCountText.getText().toString(), cashAmountText.getText().toString()));
        buf.append(formatNarrowRow("", "카드", cardCountText.getText().toString(), cardAmountText.getText().toString()));
        buf.append(formatNarrowRow("", "포인트", pointCountText.getText().toString(), pointAmountText.getText().toString()));
        buf.append(formatNarrowRow("", "멤버십", memberCountText.getText().toString(), memberAmountText.getText().toString()));
        buf.append(separatorLine());
        buf.append(formatNarrowRow("반품액", "현금", cashRefundCountText.getText().toString(), cashRefundAmountText.getText().toString()));
        buf.append(formatNarrowRow("", "카드", cardRefundCountText.getText().toString(), cardRefundAmountText.getText().toString()));
        buf.append(formatNarrowRow("", "포인트", pointRefundCountText.getText().toString(), pointRefundAmountText.getText().toString()));
        buf.append(formatNarrowRow("", "멤버십", memberRefundCountText.getText().toString(), memberRefundAmountText.getText().toString()));
        buf.append(separatorLine());
        buf.append(formatNarrowRow("매출 합계", "", totalCountText.getText().toString(), totalAmountText.getText().toString()));
        return buf.toString();
    }


    /**
     * printTextDelayed and printListDelayed run after the connected-device check, and the two
     * AfterScan methods run after the picker returns. All four forward to the shared print
     * methods.
     */
    private void printTextDelayed() {
        printTextReceipt();
    }

    private void printListDelayed() {
        printListReceipt();
    }

    private void printTextAfterScan() {
        printTextReceipt();
    }

    private void printListAfterScan() {
        printListReceipt();
    }

    /**
     * DialogUtils.dismissDialog() 래퍼 (다이얼로그 버튼 리스너용)
     */
    private static void dismissDialog(View v) {
        DialogUtils.dismissDialog();
    }

    /**
     * Closes the completion dialog and also the loading dialog that has stayed open since printing
     * began.
     */
    private static void dismissDialogAfterPrint(View v) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
    }

    /**
     * Follows the JavaPOS order: open, then claim, then enable, because printNormal needs a
     * claimed, enabled device. A JposException from these steps or the title and date lines jumps
     * to the catch, which logs, cancels the loading dialog and shows a toast. No completion dialog
     * appears then. The printer is closed in every case.
     */
    private void printWithPosPrinter(String logicalName) {
        try {
            posPrinter.open(logicalName);
            DebugLog.error("logicalName => " + logicalName);
            posPrinter.claim(0);
            posPrinter.setDeviceEnabled(true);
            if (period.equals("day")) {
                posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "일별 매출현황\n");
            } else if (period.equals("month")) {
                posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "월별 매출현황\n");
            } else if (period.equals("year")) {
                posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "연별 매출현황\n");
            }
            // Here the date is right-aligned in 18 characters, narrower than the 30 used by
            // buildReceiptText.
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n" + String.format("%18s", dateText.getText().toString()) + "\n");
            // Rows and separators catch their own JposException. A failed row is only logged, and
            // the job goes on to release and the completion dialog.
            printSeparatorLine();
            printRow("매출액", "현금", cashCountText.getText().toString(), cashAmountText.getText().toString());
            printRow("", "카드", cardCountText.getText().toString(), cardAmountText.getText().toString());
            printRow("", "포인트", pointCountText.getText().toString(), pointAmountText.getText().toString());
            printRow("", "멤버십", memberCountText.getText().toString(), memberAmountText.getText().toString());
            printSeparatorLine();
            printRow("반품액", "현금", cashRefundCountText.getText().toString(), cashRefundAmountText.getText().toString());
            printRow("", "카드", cardRefundCountText.getText().toString(), cardRefundAmountText.getText().toString());
            printRow("", "포인트", pointRefundCountText.getText().toString(), pointRefundAmountText.getText().toString());
            printRow("", "멤버십", memberRefundCountText.getText().toString(), memberRefundAmountText.getText().toString());
            printSeparatorLine();
            printRow("매출 합계", "", totalCountText.getText().toString(), totalAmountText.getText().toString());
            // Trailing newlines advance the paper after the total row.
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n\n\n\n");
            // release undoes claim before the printer is closed in finally.
            posPrinter.release();
            DialogUtils.showBlockingDialog(
                    this,
                    "출력이 완료되었습니다.",
                    StatisticActivity::dismissDialogAfterPrint
            );
        } catch (JposException e) {
            Logger2.d(e);
            LoadingDialog.cancelTopDialog();
            Toast.makeText(this, "출력할 수 없음\n프린터 연결 확인 필요", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                // A failing close is only logged, so it never replaces the toast or dialog already
                // shown.
                posPrinter.close();
            } catch (JposException e) {
                Logger2.d(e);
            }
        }
    }

    /**
     * Both wrappers reach the same connection check. The path is chosen again by name inside
     * printByPrinterType.
     */
    private void printViaBluetooth(String logicalName) {
        printByPrinterType(logicalName);
    }

    private void printViaC1it(String logicalName) {
        printByPrinterType(logicalName);
    }

    /**
     * "예" 버튼 클릭 시 설정된 프린터 종류에 따라 매출현황 출력
     */
    private void onPrintConfirmed(View v) {
        // Closes the confirm dialog before any print path starts.
        DialogUtils.dismissDialog();
        prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
        String  logicalName = PrefsUtils.getString2(
                getApplicationContext(),
                "printer_logical",
                ""
        );
        // Bluetooth address, used only by the SPP path to build the config entry.
        String  address = PrefsUtils.getString2(
                getApplicationContext(),
                "printer_address",
                "");

        // An empty logical name means no printer was saved. Nothing is printed, and the user is
        // pointed to the settings.
        if (logicalName.length() == 0) {
            DialogUtils.showBlockingDialog(
                    this,
                    "설정에서 프린터를 연결해주세요. (연결 위치: 설정>단말기 정보>프린터)",
                    StatisticActivity::dismissDialog
            );
        } else {
            // Names are tested in the order SPP, BTPR, C1IT, so a name containing more than one of
            // these tokens takes the first match.
            if (logicalName.contains("SPP")) {
                LoadingDialog.showReplacing(this, "출력중...");

                // Connect to printer using prefs information
                bxlConfig = new BXLConfigLoader(this);

                // If the config file cannot be opened, a new one is started so the entry below
                // still has a file to go into.
                try {
                    bxlConfig.openFile();
                } catch (Exception e) {
                    Logger2.d(e);
                    bxlConfig.newFile();
                }

                posPrinter = new POSPrinter(this);

                // Removes every existing entry so the config holds only the printer written below.
                // A failure is logged and the steps continue.
                try {
                    for (JposEntry entry : bxlConfig.getEntries()) {
                        bxlConfig.removeEntry(entry.getLogicalName());
                    }
                } catch (Exception e) {
                    Logger2.d(e);
                }

                try {
                    // Registers logicalName with the saved address. posPrinter.open later looks
                    // the device up by this same name.
                    bxlConfig.addEntry(
                            logicalName,
                            2,
                            logicalName,
                            0,
                            address);
                    bxlConfig.saveFile();
                } catch (Exception e) {
                    Logger2.d(e);
                }

                // The print runs 2000 ms later on this thread's looper, after the config has been
                // saved.
                new Handler().postDelayed(() -> printWithPosPrinter(logicalName), 2000);


            } else if (logicalName.contains("BTPR")) {
                // BTPR and C1IT wait 500 ms here and, if a device is connected, another 500 ms in
                // printByPrinterType.
                new Handler().postDelayed(() -> printViaBluetooth(logicalName), 500);
            } else if (logicalName.contains("C1IT")) {
                new Handler().postDelayed(() -> printViaC1it(logicalName), 500);
            } else {
                LoadingDialog.cancelTopDialog();
                Toast.makeText(this, "출력할 수 없음\n프린트 기종 확인 필요", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 출력 버튼 클릭 시 출력 확인 다이얼로그 표시
     */
    private void onPrintClicked(View v) {
        // Printing starts only when the dialog's confirm button calls onPrintConfirmed.
        DialogUtils.showCancelConfirmDialog(
                this,
                "매출현황을 출력하시겠습니까?",
                this::onPrintConfirmed,
                true
        );
    }

    /**
     * previousButton (연 모드) 클릭 시 이전 연도로 이동
     */
    private void onPreviousYear(View v) {
        // Calendar.add carries the change into all fields. updateDateFields must follow so year is
        // current before the label and prefix are built.
        calendar.add(Calendar.YEAR, -1);
        updateDateFields();
        dateText.setText(year + "");
        // The query prefix is the last two year digits, zero-padded: a year % 100 of 7 becomes
        // "07".
        String tran_date = String.format(Locale.KOREA, "%02d", year % 100);
        refreshSummary(tran_date);
    }

    /**
     * nextButton (연 모드) 클릭 시 다음 연도로 이동
     */
    private void onNextYear(View v) {
        calendar.add(Calendar.YEAR, 1);
        updateDateFields();
        dateText.setText(year + "");
        String tran_date = String.format(Locale.KOREA, "%02d", year % 100);
        refreshSummary(tran_date);
    }

    /**
     * previousButton (월 모드) 클릭 시 이전 달로 이동
     */
    private void onPreviousMonth(View v) {
        // Moving back from month 1 gives month 12 of the year before, since Calendar.add adjusts
        // the year too.
        calendar.add(Calendar.MONTH, -1);
        updateDateFields();
        // The label is not zero-padded, so month 3 shows as "3", while the prefix below pads it to
        // "03".
        dateText.setText(year + "." + month);
        // The four-digit prefix, two year digits then two month digits, matches every tran_date in
        // that month.
        String tran_date = String.format(Locale.KOREA, "%02d%02d", year % 100, month);
        refreshSummary(tran_date);
    }

    /**
     * nextButton (월 모드) 클릭 시 다음 달로 이동
     */
    private void onNextMonth(View v) {
        calendar.add(Calendar.MONTH, 1);
        updateDateFields();
        dateText.setText(year + "." + month);
        String tran_date = String.format(Locale.KOREA, "%02d%02d", year % 100, month);
        refreshSummary(tran_date);
    }

    /**
     * previousButton (일 모드) 클릭 시 전날로 이동
     */
    private void onPreviousDay(View v) {
        // Stepping back from day 1 lands on the last day of the previous month, and Calendar
        // updates month and year as needed.
        calendar.add(Calendar.DATE, -1);
        updateDateFields();
        dateText.setText(year + "." + month + "." + day);
        // Six-digit prefix: with month 3 and day 5, the last four digits are "0305".
        String tran_date = String.format(Locale.KOREA, "%02d%02d%02d", year % 100, month, day);
        refreshSummary(tran_date);
    }

    /**
     * nextButton (일 모드) 클릭 시 다음날로 이동
     */
    private void onNextDay(View v) {
        // Stepping past the month's last day wraps to day 1 of the next month.
        calendar.add(Calendar.DATE, 1);
        updateDateFields();
        dateText.setText(year + "." + month + "." + day);
        String tran_date = String.format(Locale.KOREA, "%02d%02d%02d", year % 100, month, day);
        refreshSummary(tran_date);
    }


    /**
     * dateLayout 클릭 시 오늘 날짜로 이동
     */
    private void onTodayClicked(View v) {
        // Replaces the calendar with the current time, dropping any navigation done with the
        // arrows.
        calendar = Calendar.getInstance();
        updateDateFields();

        // Applies the same label and prefix rules as the arrow handlers for each period. For an
        // empty period only the date fields change.
        if (period.equals("year")) {
            dateText.setText(year + "");
            String tran_date = String.format(Locale.KOREA, "%02d", year % 100);
            refreshSummary(tran_date);
        } else if (period.equals("month")) {
            dateText.setText(year + "." + month);
            String tran_date = String.format(Locale.KOREA, "%02d%02d", year % 100, month);
            refreshSummary(tran_date);
        } else if (period.equals("day")) {
            dateText.setText(year + "." + month + "." + day);
            String tran_date = String.format(Locale.KOREA, "%02d%02d%02d", year % 100, month, day);
            refreshSummary(tran_date);
        }
    }

    /**
     * 32 dashes, the width of a formatNarrowRow row.
     */
    private String separatorLine() {
        return "--------------------------------\n";
    }

    /**
     * Runs on the BTPR path. The completion dialog appears as soon as these calls return, and its
     * button also cancels the loading dialog.
     */
    private void printTextReceipt() {
        ReceiptPrinter printer = new ReceiptPrinter(this);
        printer.printText((byte) 0x30, (byte) 0x0, (byte) 0x30, 0, buildReceiptText(), false);
        printer.feedLines(1);
        printer.printText((byte) 0x30, (byte) 0x0, (byte) 0x30, 0, "\n\n\n", false);
        printer.feedLines(1);
        printer.sendSpecialCommand();
        DialogUtils.showBlockingDialog(
                this,
                "영수증 출력이 완료되었습니다.",
                StatisticActivity::dismissDialogAfterReceipt
        );
    }

    /**
     * Same steps as dismissDialogAfterPrint, used for the BTPR completion dialog.
     */
    private static void dismissDialogAfterReceipt(View v) {
        LoadingDialog.cancelTopDialog();
        DialogUtils.dismissDialog();
    }

    /**
     * C1IT layout: 41-column rows from formatWideRow, with the title passed separately. The "-"
     * entries stand where the other layouts print a separator. The loading dialog is cancelled
     * only from onData, and no completion dialog is shown.
     */
    private void printListReceipt() {
        ArrayList<BluetoothPrinterManager.PrintLineFactory> lines = new ArrayList<>();

        String text = "";
        // With any other period, the title stays empty.
        switch (period) {
            case "day":
                text = "일별 매출현황";
                break;
            case "month":
                text = "월별 매출현황";
                break;
            case "year":
                text = "연별 매출현황";
                break;
        }

        // The date is right-aligned in 18 characters, like the SPP path.
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", String.format("%18s", dateText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("-", ""));

        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("매출액", "현금", cashCountText.getText().toString(), cashAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("", "카드", cardCountText.getText().toString(), cardAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("", "포인트", pointCountText.getText().toString(), pointAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("", "멤버십", memberCountText.getText().toString(), memberAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("-", ""));

        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("반품액", "현금", cashRefundCountText.getText().toString(), cashRefundAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("", "카드", cardRefundCountText.getText().toString(), cardRefundAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("", "포인트", pointRefundCountText.getText().toString(), pointRefundAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("", "멤버십", memberRefundCountText.getText().toString(), memberRefundAmountText.getText().toString())));
        lines.add(BluetoothPrinterManager.PrintLineFactory.create("-", ""));

        lines.add(BluetoothPrinterManager.PrintLineFactory.create("", formatWideRow("매출 합계", "", totalCountText.getText().toString(), totalAmountText.getText().toString())));
        BluetoothPrinterManager manager = BluetoothPrinterManager.getInstance(getApplicationContext());
        manager.sendPacket(text, lines, null, new PrintCallback() {
            @Override
            public void onData(byte[] receiptImage) {
                LoadingDialog.cancelTopDialog();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dallario_activity_statistic);
        // Without the extra, period is "" and none of the branches below match.
        if (getIntent().hasExtra("period")) {
            period = getIntent().getStringExtra("period");
        } else {
            period = "";
        }
        // -1 when the intent has no company number. refreshSummary then queries all companies
        // except company_no 0.
        companyNo = getIntent().getIntExtra("company_no", -1);

        dateText = (TextView) findViewById(R.id.date_text);
        previousButton = (ImageButton) findViewById(R.id.previous_button);
        nextButton = (ImageButton) findViewById(R.id.next_button);
        cashCountText = (TextView) findViewById(R.id.cash_count);
        cashAmountText = (TextView) findViewById(R.id.cash_amount);
        cardCountText = (TextView) findViewById(R.id.card_count);
        cardAmountText = (TextView) findViewById(R.id.card_amount);
        pointCountText = (TextView) findViewById(R.id.point_count);
        pointAmountText = (TextView) findViewById(R.id.point_amount);
        memberCountText = (TextView) findViewById(R.id.member_count);
        memberAmountText = (TextView) findViewById(R.id.member_amount);
        cashRefundCountText = (TextView) findViewById(R.id.cash_refund_count);
        cashRefundAmountText = (TextView) findViewById(R.id.cash_refund_amount);
        cardRefundCountText = (TextView) findViewById(R.id.card_refund_count);
        cardRefundAmountText = (TextView) findViewById(R.id.card_refund_amount);
        pointRefundCountText = (TextView) findViewById(R.id.point_refund_count);
        pointRefundAmountText = (TextView) findViewById(R.id.point_refund_amount);
        memberRefundCountText = (TextView) findViewById(R.id.member_refund_count);
        memberRefundAmountText = (TextView) findViewById(R.id.member_refund_amount);
        dateLayout = (LockRelativeLayout) findViewById(R.id.date_layout);
        totalCountText = (TextView) findViewById(R.id.total_count);
        totalAmountText = (TextView) findViewById(R.id.total_amount);
        printLayout = (LockRelativeLayout) findViewById(R.id.print_layout);

        // Starts at the current date, and the branch below draws the first figures for it.
        calendar = Calendar.getInstance();
        updateDateFields();

        // 조회 날짜 설정 및 리스너 등록
        if (period.equals("year")) {
            // Each branch sets the title, label and first query, then binds the arrows to that
            // period's handlers. With any other period, the arrows get no listeners.
            initNavigationbar(true, "연별 매출현황", null);
            dateText.setText(year + "");
            String tran_date = String.format(Locale.KOREA, "%02d", year % 100);
            refreshSummary(tran_date);

            previousButton.setOnClickListener(this::onPreviousYear);

            nextButton.setOnClickListener(this::onNextYear);
        } else if (period.equals("month")) {
            initNavigationbar(true, "월별 매출현황", null);
            dateText.setText(year + "." + month);
            String tran_date = String.format(Locale.KOREA, "%02d%02d", year % 100, month);
            refreshSummary(tran_date);

            previousButton.setOnClickListener(this::onPreviousMonth);

            nextButton.setOnClickListener( this::onNextMonth);
        } else if (period.equals("day")) {
            initNavigationbar(true, "일별 매출현황", null);
            dateText.setText(year + "." + month + "." + day);
            String tran_date = String.format(Locale.KOREA, "%02d%02d%02d", year % 100, month, day);
            refreshSummary(tran_date);

            previousButton.setOnClickListener( this::onPreviousDay);

            nextButton.setOnClickListener(this::onNextDay);
        }

        // 당일 날짜 보여주기 및 설정
        dateLayout.setOnClickListener(this::onTodayClicked);

        // 매출 현황 출력
        printLayout.setOnClickListener(this::onPrintClicked);
    }

    @Override
    protected void onDestroy() {
        // Drops the connection held by connector before the base class tears down.
        connector.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity to attachCallbacks on every resume, including after returning from
        // the device picker.
        attachCallbacks(StatisticActivity.this);
    }

    // 한글(OTHER_LETTER)은 두 칸을 차지하므로 글자 수만큼 각 칸의 폭을 줄인다
    public String formatNarrowRow(String main, String sub, String count, String total) {
        // Base widths 11, 7, 4 and 10 add up to 32, the separator width. Example: "매출액" has three
        // OTHER_LETTER characters, so its width drops to 8, and those three letters take 6 columns
        // plus 5 spaces, 11 in all. A count such as "3건" gets width 3 and still fills 4 columns.
        int cnt1 = 11;
        for (int i = 0; i < main.length(); i++) {
            if (Character.getType(main.charAt(i)) == Character.OTHER_LETTER) {
                cnt1--;
            }
        }
        int cnt2 = 7;
        for (int i = 0; i < sub.length(); i++) {
            if (Character.getType(sub.charAt(i)) == Character.OTHER_LETTER) {
                cnt2--;
            }
        }
        int cnt3 = 4;
        for (int i = 0; i < count.length(); i++) {
            if (Character.getType(count.charAt(i)) == Character.OTHER_LETTER) {
                cnt3--;
            }
        }
        // The amount column is right-aligned and the other three are left-aligned. Widths only
        // pad: a longer value is printed in full and pushes the row past 32 columns.
        int cnt4 = 10;
        for (int i = 0; i < total.length(); i++) {
            if (Character.getType(total.charAt(i)) == Character.OTHER_LETTER) {
                cnt4--;
            }
        }
        DebugLog.error("cnt1=>" + cnt1 +
                      "cnt2=>" + cnt2 +
                      "cnt3=>" + cnt3 +
                      "cnt4=>" + cnt4);

        // Each field must have fewer such letters than its base width. At zero or below, the built
        // pattern has no valid width and String.format throws.
        return String.format("%-" + cnt1 + "s%-" + cnt2 + "s%-" + cnt3 + "s%" + cnt4 + "s\n", main, sub, count, total);
    }

    // 한글(OTHER_LETTER)은 두 칸을 차지하므로 글자 수만큼 각 칸의 폭을 줄인다
    public String formatWideRow(String main, String sub, String count, String total) {
        // Wide layout for the C1IT path: 14, 9, 6 and 12 add up to 41 columns, with the same
        // per-letter reduction as formatNarrowRow. No newline is added, because each row becomes
        // its own line entry.
        int cnt1 = 14;
        for (int i = 0; i < main.length(); i++) {
            if (Character.getType(main.charAt(i)) == Character.OTHER_LETTER) {
                cnt1 -= 1;
            }
        }
        int cnt2 = 9;
        for (int i = 0; i < sub.length(); i++) {
            if (Character.getType(sub.charAt(i)) == Character.OTHER_LETTER) {
                cnt2 -= 1;
            }
        }
        int cnt3 = 6;
        for (int i = 0; i < count.length(); i++) {
            if (Character.getType(count.charAt(i)) == Character.OTHER_LETTER) {
                cnt3 -= 1;
            }
        }
        int cnt4 = 12;
        for (int i = 0; i < total.length(); i++) {
            if (Character.getType(total.charAt(i)) == Character.OTHER_LETTER) {
                cnt4 -= 1;
            }
        }
        DebugLog.error("cnt1=>" + cnt1 +
                "cnt2=>" + cnt2 +
                "cnt3=>" + cnt3 +
                "cnt4=>" + cnt4);

        return String.format("%-" + cnt1 + "s%-" + cnt2 + "s%-" + cnt3 + "s%" + cnt4 + "s", main, sub, count, total);
    }

    public void updateDateFields() {
        // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12 for labels and
        // prefixes.
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
    }

    /**
     * Writes 32 dashes straight to posPrinter. It needs the device that printWithPosPrinter has
     * opened, claimed and enabled.
     */
    public void printSeparatorLine() {
        try {
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "--------------------------------\n");
        } catch (JposException e) {
            Logger2.d(e);
        }
    }

    // 한글(OTHER_LETTER)은 두 칸을 차지하므로 글자 수만큼 각 칸의 폭을 줄여 한 줄 출력
    public void printRow(String main, String sub, String count, String total) {
        // Uses the same widths and reduction as formatNarrowRow, but sends the row to posPrinter
        // at once instead of returning it.
        int cnt1 = 11;
        for (int i = 0; i < main.length(); i++) {
            if (Character.getType(main.charAt(i)) == Character.OTHER_LETTER) {
                cnt1--;
            }
        }
        int cnt2 = 7;
        for (int i = 0; i < sub.length(); i++) {
            if (Character.getType(sub.charAt(i)) == Character.OTHER_LETTER) {
                cnt2--;
            }
        }
        int cnt3 = 4;
        for (int i = 0; i < count.length(); i++) {
            if (Character.getType(count.charAt(i)) == Character.OTHER_LETTER) {
                cnt3--;
            }
        }
        int cnt4 = 10;
        for (int i = 0; i < total.length(); i++) {
            if (Character.getType(total.charAt(i)) == Character.OTHER_LETTER) {
                cnt4--;
            }
        }
        DebugLog.error("cnt1=>" + cnt1 +
                "cnt2=>" + cnt2 +
                "cnt3=>" + cnt3 +
                "cnt4=>" + cnt4);
        // A print error is logged here and not passed on to the caller.
        try {
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT,
                    String.format("%-" + cnt1 + "s%-" + cnt2 + "s%-" + cnt3 + "s%" + cnt4 + "s\n", main, sub, count, total));
        } catch (JposException e) {
            Logger2.d(e);
        }
    }

    /**
     * Counts and sums receipts whose tran_date starts with the given prefix, then writes the
     * results into the TextViews. Records with company_no 0 are excluded in both branches.
     */
    public void refreshSummary(String tran_date) {
        DebugLog.error("setView => " + tran_date);
        if (companyNo != -1) {
            // With a company number set, only that company's receipts are read.
            results = realm.where(Receipt.class).beginsWith(
                    "tran_date", tran_date).equalTo(
                    "company_no", companyNo).notEqualTo(
                    "company_no", 0).findAll();

        } else {

            results = realm.where(Receipt.class).beginsWith(
                    "tran_date", tran_date).notEqualTo(
                    "company_no", 0).findAll();
        }

        // Slots 0 to 15 hold count and amount pairs: 0 to 7 for cash, card, point and membership
        // sales, and 8 to 15 for the same refunds. Slots 16 to 19 are never filled, 20 gets the
        // total count and 21 the total amount.
        int[] temp = new int[22];

        for (int i = 0; i < results.size(); i++) {
            Receipt getData = (Receipt) results.get(i);

            // Cash and card amounts include tax and service. Point and membership amounts below
            // use getAmount alone.
            if (getData.getTradeType().equals("현금영수증 승인")) {
                temp[0]++;
                temp[1] = temp[1] + getData.getAmount() + getData.getTax() + getData.getService();
            }
            if (getData.getTradeType().equals("신용카드 승인")) {
                temp[2]++;
                temp[3] = temp[3] + getData.getAmount() + getData.getTax() + getData.getService();
            }
            if (getData.getTradeType().equals("현금영수증 취소")) {
                temp[8]++;
                temp[9] = temp[9] + getData.getAmount() + getData.getTax() + getData.getService();
            }
            if (getData.getTradeType().equals("신용카드 취소")) {
                temp[10]++;
                temp[11] = temp[11] + getData.getAmount() + getData.getTax() + getData.getService();
            }
            // Trade types are matched by exact string, and a type that matches none of the eight
            // is skipped.
            if (getData.getTradeType().equals("포인트 사용 승인")) {
                temp[4]++;
                temp[5] = temp[5] + getData.getAmount();
                DebugLog.debug("멤버십 적립 : " + temp[4]);
            }
            if (getData.getTradeType().equals("멤버십 사용 승인")) {
                temp[6]++;
                temp[7] = temp[7] + getData.getAmount();
            }
            if (getData.getTradeType().equals("포인트 사용 취소")) {
                temp[12]++;
                temp[13] = temp[13] + getData.getAmount();
            }
            if (getData.getTradeType().equals("멤버십 사용 취소")) {
                temp[14]++;
                temp[15] = temp[15] + getData.getAmount();
            }
            DebugLog.debug("RECEIPT : " + getData.getTradeType());
        }

        // Counts get the "건" suffix, and amounts go through AppUtils.formatAmount with "원" added.
        cashCountText.setText(temp[0] + "건");
        cashAmountText.setText(AppUtils.formatAmount(Integer.toString(temp[1])) + "원");
        cardCountText.setText(temp[2] + "건");
        cardAmountText.setText(AppUtils.formatAmount(Integer.toString(temp[3])) + "원");
        pointCountText.setText(temp[4] + "건");
        pointAmountText.setText(AppUtils.formatAmount(Integer.toString(temp[5])) + "원");
        memberCountText.setText(temp[6] + "건");
        memberAmountText.setText(AppUtils.formatAmount(Integer.toString(temp[7])) + "원");
        cashRefundCountText.setText(temp[8] + "건");

        // Refund amounts are summed as positive numbers and shown with a leading minus. Zero shows
        // as "0원".
        if (temp[9] == 0) {
            cashRefundAmountText.setText("0원");
        } else {
            cashRefundAmountText.setText("-" + AppUtils.formatAmount(Integer.toString(temp[9])) + "원");
        }

        cardRefundCountText.setText(temp[10] + "건");

        if (temp[11] == 0) {
            cardRefundAmountText.setText("0원");
        } else {
            cardRefundAmountText.setText("-" + AppUtils.formatAmount(Integer.toString(temp[11])) + "원");
        }

        pointRefundCountText.setText(temp[12] + "건");
        if (temp[13] == 0) {
            pointRefundAmountText.setText("0원");
        } else {
            pointRefundAmountText.setText("-" + AppUtils.formatAmount(Integer.toString(temp[13])) + "원");
        }

        memberRefundCountText.setText(temp[14] + "건");

        if (temp[15] == 0) {
            memberRefundAmountText.setText("0원");
        } else {
            memberRefundAmountText.setText("-" + AppUtils.formatAmount(Integer.toString(temp[15])) + "원");
        }

        // The even slots 0 to 18 are summed as the total count, so refunds add to it. For the
        // total amount, odd slots 1 to 7 are added, 9 to 15 are subtracted, and 17 and 19 stay
        // zero. Example: one cash sale with amount 1000, tax 100 and service 0, plus one card
        // refund of 500, gives 2건 and 600원.
        for (int i = 0; i < 20; i++) {
            if (i % 2 == 0) {
                temp[20] += temp[i];
            } else {
                if (i < 16) {
                    if (i < 8) {
                        temp[21] += temp[i];
                    } else {
                        temp[21] -= temp[i];
                    }
                }

                if (i == 17) {
                    temp[21] += temp[i];
                }

                if (i == 19) {
                    temp[21] -= temp[i];
                }
            }
        }

        totalCountText.setText(temp[20] + "건");
        // Unlike the refund rows, no sign is added here. A negative total reaches formatAmount
        // with its own minus.
        totalAmountText.setText(AppUtils.formatAmount(Integer.toString(temp[21])) + "원");
    }

    
}
