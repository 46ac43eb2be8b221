package kr.co.welbenia.andagent.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cardreader.RealmDataFixer;
import app.preference.PreferenceHelper;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import app.receipt.Tag;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.realm.Realm;
import kr.co.welbenia.andagent.app.activity.MainActivity;
import kr.co.welbenia.andagent.app.activity.SplashActivity;
import kr.co.welbenia.andagent.app.activity.TermsActivity;

/**
 * The program's start under Robolectric: the Application's onCreate, then the launcher
 * (SplashActivity) asking for its permissions, running its checks and opening the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** What SplashActivity asks for on API 33 and up (Robolectric runs SDK 35). */
    private static final String[] ASKED = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS};

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RealmDataFixer.setDebugMode(false);
    }

    @Test
    public void applicationSetsPathsAndDefaultRealm() {
        KisAgentApplication app = (KisAgentApplication) RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + ", storage " + KisAgentApplication.storagePath);

        assertTrue(KisAgentApplication.kisPath.startsWith(KisAgentApplication.storagePath));
        assertTrue(KisAgentApplication.kisPath.endsWith("KIS/"));
        assertTrue(KisAgentApplication.signPath.endsWith("KISAgent/sign/"));

        Realm realm = Realm.getDefaultInstance();
        assertNotNull(realm);
        assertEquals(3L, realm.getVersion());
        int before = realm.where(Tag.class).equalTo("title", "reader").findAll().size();
        Tag tag = new Tag();
        tag.setTitle("reader");
        realm.beginTransaction();
        realm.copyToRealm(tag);
        realm.commitTransaction();
        assertEquals(before + 1, Realm.getDefaultInstance().where(Tag.class).equalTo("title", "reader").findAll().size());
    }

    /**
     * The launcher on a first run (nothing stored): permissions granted, checks passed, the terms
     * screen opens and the splash closes.
     */
    @Test
    public void launcherOpensTermsOnFirstRun() {
        clearStore();
        SplashActivity splash = launch(false);

        Intent next = shadowOf(splash).getNextStartedActivity();
        String screen = next == null ? null : next.getComponent().getClassName();
        System.out.println("Splash reached " + screen);
        assertEquals(TermsActivity.class.getName(), screen);
        assertTrue(splash.isFinishing());
        // A wiped store resets the login flags that the next start reads.
        assertEquals(-1, prefs().getInt("user_no", 0));
    }

    /** The launcher's other ways: stored login, no network, rooted device, unsigned package. */
    @Test
    public void launcherRoutesByStoredLoginNetworkRootAndSignature() {
        // Stored company and login with auto login: main screen.
        storeCompany();
        prefs().edit().putBoolean("initial", true).putInt("user_no", 1).putBoolean("auto_login", true).commit();
        assertEquals(MainActivity.class.getName(), nextScreen(launch(false)));

        // Same login without auto login: terms again.
        prefs().edit().putBoolean("auto_login", false).commit();
        assertEquals(TermsActivity.class.getName(), nextScreen(launch(false)));

        // No network: straight to main, login not asked.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(MainActivity.class.getName(), nextScreen(launch(false)));

        // A rooted device: a message, no next screen, the app closes.
        SplashActivity rooted = launch(true);
        assertNull(shadowOf(rooted).getNextStartedActivity());
        assertEquals("이용자 정보보호와 보안을 위해 루팅된 단말기에서는 앱 이용이 제한됩니다.", latestAlertMessage());

        // Outside the development mode the package signature is checked: the test package has no
        // signing signature, so the app stops with the integrity message.
        SplashActivity unsigned = launch(false, false);
        assertNull(shadowOf(unsigned).getNextStartedActivity());
        assertEquals("POS프로그램 무결성점검 실패\n재설치 바랍니다.", latestAlertMessage());
    }

    /**
     * Grants what the splash asks, launches it and lets its work run. The root check runs on the io
     * scheduler (made synchronous here) and answers as given: this build host has an executable
     * "su", which the app's own rule counts as rooted, so the test answers as a phone would.
     * The package signature is checked except in the app's development mode (the mode InAppActivity
     * switches on); the test package is not signed, so the start runs in that mode.
     */
    private static SplashActivity launch(boolean rooted) {
        return launch(rooted, true);
    }

    private static SplashActivity launch(boolean rooted, boolean developmentMode) {
        RealmDataFixer.setDebugMode(developmentMode);
        RxJavaPlugins.reset();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setOnObservableAssembly(o -> o.getClass().getSimpleName().equals("ObservableFromCallable")
                ? Observable.just(rooted) : o);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private static String nextScreen(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    private static SharedPreferences prefs() {
        return PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    private static void clearStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Receipt.class).findAll().deleteAllFromRealm();
        realm.where(Item.class).findAll().deleteAllFromRealm();
        realm.where(Company.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    private static void storeCompany() {
        clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Company company = new Company();
        company.setCompanyNo(1);
        company.setUserNo(1);
        company.setBizNo("1234567890");
        company.setCatId("1000000001");
        realm.copyToRealm(company);
        Item item = new Item();
        item.setSequenceNo(1);
        item.setQuantity(1);
        realm.copyToRealm(item);
        realm.commitTransaction();
    }
}
