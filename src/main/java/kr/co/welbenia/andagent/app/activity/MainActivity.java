/*
 * Hosts the home menu. It picks a portrait or landscape layout, sizes most tiles to the screen,
 * and routes each tile click to another activity with the transition animation suppressed. On
 * creation it also probes up to three stored card readers (main, sub, multipad) through
 * checkReader. Each reader has its own ScreenListener, which writes the result into the matching
 * shared-data group and broadcasts "check.reader". Every onResume shows unchecked transactions
 * and, when a default company number is stored, writes it into the Realm Item whose sequenceNo is
 * 1.
 */
package kr.co.welbenia.andagent.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.realm.Realm;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.app.Util.LockRelativeLayout;
import kr.co.welbenia.andagent.scr.util.Util;

import app.cardreader.RealmDataFixer;

import app.data.PosPacket;

import app.card.session.CardReaderCallback;
import app.card.session.ScreenListener;
import app.card.session.SerialReader;
import app.card.session.SerialReaderMulti;
import app.card.session.SerialReaderSub;
import app.card.session.UsbReaderController;
import app.card.session.UsbReaderMultiController;
import app.card.session.UsbReaderSub;

import app.device.config.ReaderConfig;

import app.receipt.Item;

import app.util.AppUtils;
import kis.app.DialogUtils;
import app.util.DisplayUtil;
import logging.Logger2;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Menu tiles found in onCreate; onClick tells them apart by reference comparison with the
     * clicked view.
     */
    private LockRelativeLayout scrMenu;
    private LockRelativeLayout companyRegisterMenu;
    private LockRelativeLayout subScrMenu;
    private LockRelativeLayout todaySalesMenu;
    private LockRelativeLayout customerCenterMenu;
    private LockRelativeLayout settingMenu;
    private LockRelativeLayout signPadMenu;
    private LockRelativeLayout salesMenu;
    private LockRelativeLayout keyDownMenu;
    private LockRelativeLayout catMenu;

    private CountDownTimer timer;

    /**
     * Confirm handler of the back-press dialog: it dismisses the dialog first, then asks AppUtils
     * to finish all activities.
     */
    private void exitApp(View v) {
        DialogUtils.dismissDialog();
        AppUtils.finishAllActivities(this);
    }

    // Sizes a menu tile to the screen for the current orientation
    private void fitTile(LockRelativeLayout menu) {
        int tileSize;

        // Landscape fits 3.5 rows into the screen height less 20dp, and four columns across. For
        // example, a 1920x1080 screen where dpToPx(20) gives 40 yields a height of (1080-40)/3.5 =
        // 297 and a width of 1920/4 = 480.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tileSize = (int) ((DisplayUtil.getScreenHeight(this) - DisplayUtil.dpToPx(20, this)) / 3.5);
            int tileWidth = DisplayUtil.getScreenWidth(this) / 4;
            // The cast requires each tile's parent to be a LinearLayout in both layouts; any other
            // parent type throws ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menu.getLayoutParams();
            params.width = tileWidth;
            params.height = tileSize;
            menu.setLayoutParams(params);
        }
        else {
            // Portrait sets only the height, to a third of the width less 20dp; the width stays as
            // the layout defines it. For example, a width of 1080 and 40px gives 1040/3 = 346 by
            // integer division.
            tileSize = (DisplayUtil.getScreenWidth(this) - DisplayUtil.dpToPx(20, this)) / 3;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menu.getLayoutParams();
            params.height = tileSize;
            menu.setLayoutParams(params);
        }
    }

    private void applyLayout() {
        int layoutId = R.layout.activity_main;

        // Only ORIENTATION_LANDSCAPE selects the landscape layout; portrait and undefined
        // orientations fall back to activity_main.
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
            layoutId = R.layout.activity_main_landscape;
        }

        setContentView(layoutId);
    }

    /**
     * Status listener for the main reader (index 0), handed over by checkReader. onError records
     * the configured reader's name in lastReaderName and clears Device/Connected. onSuccess sets
     * Connected only when the configured name still equals lastReaderName, and reports that match
     * in the broadcast's "used" extra.
     */
    private final ScreenListener deviceListener = new ScreenListener() {
        @Override
        public void onError(String error) {
            lastReaderName = new ReaderConfig(MainActivity.this).name;
            Util.setSharedData(MainActivity.this, "Device", "Connected", false);
            sendBroadcast(new Intent("check.reader"));
        }

        @Override
        public void onSuccess(PosPacket packet) {
            ReaderConfig config = new ReaderConfig(MainActivity.this);
            // config.name must be non-null, since equals is called on it; an unset lastReaderName
            // simply makes the match false.
            boolean isUseMainReader = config.name.equals(lastReaderName);

            if (isUseMainReader) {
                Util.setSharedData(MainActivity.this, "Device", "Connected", true);
            }
            sendBroadcast(new Intent("check.reader").putExtra("used", isUseMainReader));
        }

        @Override
        public void onPartialResult(PosPacket packet, String text) {
        }
    };

    /**
     * Same scheme as deviceListener, for the sub reader: ReaderConfig index 1, shared-data group
     * SubDevice and lastSubReaderName.
     */
    private final ScreenListener subDeviceListener = new ScreenListener() {
        @Override
        public void onError(String error) {
            lastSubReaderName = new ReaderConfig(MainActivity.this, 1).name;
            Util.setSharedData(MainActivity.this, "SubDevice", "Connected", false);
            sendBroadcast(new Intent("check.reader"));
        }

        @Override
        public void onSuccess(PosPacket packet) {
            ReaderConfig subConfig = new ReaderConfig(MainActivity.this, 1);
            boolean isUseSubReader = subConfig.name.equals(lastSubReaderName);

            if (isUseSubReader) {
                Util.setSharedData(MainActivity.this, "SubDevice", "Connected", true);
            }
            sendBroadcast(new Intent("check.reader").putExtra("used", isUseSubReader));
        }

        @Override
        public void onPartialResult(PosPacket packet, String text) {
        }
    };

    /**
     * Same scheme for the multipad: ReaderConfig index 2, group MultiPad and lastMultipadName.
     */
    private final ScreenListener multipadListener = new ScreenListener() {
        @Override
        public void onError(String error) {
            lastMultipadName = new ReaderConfig(MainActivity.this, 2).name;
            Util.setSharedData(MainActivity.this, "MultiPad", "Connected", false);
            sendBroadcast(new Intent("check.reader"));
        }

        @Override
        public void onSuccess(PosPacket packet) {
            ReaderConfig subConfig = new ReaderConfig(MainActivity.this, 2);
            boolean isUseSubReader = subConfig.name.equals(lastMultipadName);

            if (isUseSubReader) {
                Util.setSharedData(MainActivity.this, "MultiPad", "Connected", true);
            }
            sendBroadcast(new Intent("check.reader").putExtra("used", isUseSubReader));
        }

        @Override
        public void onPartialResult(PosPacket packet, String text) {
        }
    };

    @Override
    public void onBackPressed() {
        // Back does not leave at once; only the confirm action of this dialog reaches exitApp.
        DialogUtils.showCancelConfirmDialog(this, "\uC571\uC744 \uC885\uB8CC\uD558\uC2DC\uACA0\uC2B5\uB2C8\uAE4C?", this::exitApp, true);
    }

    @Override
    public void onClick(View v) {
        // Each branch opens one screen and then calls overridePendingTransition(0, 0) to suppress
        // the open animation. A view matching none of the tiles does nothing.
        if (subScrMenu == v) {
            startActivity(new Intent(this, FindSubSCRActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (catMenu == v) {
            startActivity(new Intent(this, FindCATActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (scrMenu == v) {
            startActivity(new Intent(this, FindSCRActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (companyRegisterMenu == v) {
            startActivity(new Intent(this, CompanyRegisterActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (signPadMenu == v) {
            // The sign-pad screen is the only one started with FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(this, FindSignPadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else if (salesMenu == v) {
            startActivity(new Intent(this, SalesActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (keyDownMenu == v) {
            startActivity(new Intent(this, KeyDownActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (todaySalesMenu == v) {
            // Reuses SalesActivity with the "today" extra set to false; the plain sales tile
            // passes no extra at all.
            Intent intent = new Intent(this, SalesActivity.class);
            intent.putExtra("today", false);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else if (customerCenterMenu == v) {
            startActivity(new Intent(this, CustomerCenterActivity.class));
            overridePendingTransition(0, 0);
        }
        else if (settingMenu == v) {
            startActivity(new Intent(this, SettingActivity.class));
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which find nothing until a content view
        // is set.
        applyLayout();

        if (RealmDataFixer.isDebugMode()) {
            Toast.makeText(this, "\uac1c\ubc1c\uc11c\ubc84", Toast.LENGTH_LONG).show();
        }

        scrMenu = findViewById(R.id.scrMenu);
        companyRegisterMenu = findViewById(R.id.companyRegisterMenu);
        subScrMenu = findViewById(R.id.subScrMenu);
        signPadMenu = findViewById(R.id.signPadMenu);
        salesMenu = findViewById(R.id.salesMenu);
        keyDownMenu = findViewById(R.id.keyDownMenu);
        todaySalesMenu = findViewById(R.id.todaySalesMenu);
        customerCenterMenu = findViewById(R.id.customerCenterMenu);
        settingMenu = findViewById(R.id.settingMenu);
        catMenu = findViewById(R.id.catMenu);

        scrMenu.setOnClickListener(this);
        companyRegisterMenu.setOnClickListener(this);
        subScrMenu.setOnClickListener(this);
        signPadMenu.setOnClickListener(this);
        salesMenu.setOnClickListener(this);
        keyDownMenu.setOnClickListener(this);
        todaySalesMenu.setOnClickListener(this);
        customerCenterMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);
        catMenu.setOnClickListener(this);

        // customerCenterMenu and settingMenu are not passed to fitTile, so they keep the size
        // given in the layout.
        fitTile(scrMenu);
        fitTile(companyRegisterMenu);
        fitTile(subScrMenu);
        fitTile(signPadMenu);
        fitTile(salesMenu);
        fitTile(keyDownMenu);
        fitTile(todaySalesMenu);
        fitTile(catMenu);

        // salesMenu and todaySalesMenu are hidden here, so their click listeners and sizing above
        // have no visible effect while they stay hidden.
        salesMenu.setVisibility(View.GONE);
        subScrMenu.setVisibility(View.VISIBLE);
        todaySalesMenu.setVisibility(View.GONE);
        catMenu.setVisibility(View.VISIBLE);

        // Each index gets its own listener, so the results land in the Device, SubDevice and
        // MultiPad groups respectively.
        checkReader(0, deviceListener);
        checkReader(1, subDeviceListener);
        checkReader(2, multipadListener);
    }

    /**
     * Attaches a status listener above to the stored reader of that index (0 main, 1 sub, 2
     * multipad; USB or serial) and runs its connection check, as BootCheckActivity does for the
     * main reader. Readers not marked connected, or not ready, are skipped.
     */
    private void checkReader(int index, ScreenListener listener) {
        // Any index other than 0 or 1 maps to MultiPad. These are the same keys the listeners
        // write, so a reader whose last check failed is skipped on the next creation.
        String group = index == 0 ? "Device" : (index == 1 ? "SubDevice" : "MultiPad");
        if (!Util.getSharedData_Boolean(this, group, "Connected")) {
            return;
        }
        ReaderConfig config = new ReaderConfig(this, index);
        CardReaderCallback reader;
        // connectType 0 builds a USB reader and 2 builds a serial one; any other value, such as 1,
        // returns without a check. The multipad variants receive 0 rather than config.readerType.
        if (config.connectType == 0) {
            reader = index == 0 ? new UsbReaderController(this, config.readerType)
                    : (index == 1 ? new UsbReaderSub(this, config.readerType) : new UsbReaderMultiController(this, 0));
        } else if (config.connectType == 2) {
            reader = index == 0 ? new SerialReader(this, config.readerType)
                    : (index == 1 ? new SerialReaderSub(this, config.readerType) : new SerialReaderMulti(this, 0));
        } else {
            return;
        }
        // The listener is attached before onActivityResult(true, ...) runs the check, so the
        // result reaches it; a reader that is not ready gets neither call.
        if (reader.isReady()) {
            reader.onReaderInfo(listener);
            reader.onActivityResult(true, new Intent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate and each return from a menu
        // screen.
        AppUtils.showUncheckedTransactions(this);

        // An empty preference means no default company, and the Realm write is skipped.
        String pref = getPref("DEFAULT_COMPANY_NO", "");

        if (!pref.equals("")) {
            // A new Realm instance is obtained on each resume and released in the finally block
            // after the commit.
            Realm realm = Realm.getDefaultInstance();

            realm.beginTransaction();
            try {
                // Parses the stored company number and writes it into the quantity of the Item
                // with sequenceNo 1; for example, a preference of "12" sets quantity 12. A missing
                // Item or a non-numeric preference throws here, and the exception is logged.
                Item item = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
                item.setQuantity(Integer.parseInt(pref));
            }
            catch (Exception e) {
                Logger2.error(e.getMessage(), e);
            }
            finally {
                // The commit runs even after an exception, so the transaction begun above is
                // closed before realm.close(). In that case nothing was set, so the commit changes
                // nothing.
                realm.commitTransaction();
                realm.close();
            }
        }
    }
}
