package kr.co.welbenia.andagent.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.receipt.Tag;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.realm.Realm;
import kr.co.welbenia.andagent.app.activity.SplashActivity;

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
     * The launcher as a user starts it: permissions granted, the root check passes, the stored data
     * is normalized, then the package's signature is checked. This package carries no signing
     * signature, so the app stops there with the integrity message and opens no other screen;
     * the screens behind it are started directly in their own tests.
     */
    @Test
    public void launcherChecksThePackageBeforeAnyScreen() {
        SplashActivity splash = launch(false);
        String message = latestAlertMessage();
        System.out.println("Splash reached: " + splash.getClass().getSimpleName() + " showing \"" + message + "\"");
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("POS프로그램 무결성점검 실패\n재설치 바랍니다.", message);
    }

    /** A rooted device gets the rooting message before anything else, and no next screen. */
    @Test
    public void launcherRefusesARootedDevice() {
        SplashActivity rooted = launch(true);
        assertNull(shadowOf(rooted).getNextStartedActivity());
        assertEquals("이용자 정보보호와 보안을 위해 루팅된 단말기에서는 앱 이용이 제한됩니다.", latestAlertMessage());
    }

    /**
     * Grants what the splash asks, launches it and lets its work run. The root check runs on the io
     * scheduler (made synchronous here) and answers as given: this build host has an executable
     * "su", which the app's own rule counts as rooted, so the test answers as a phone would.
     */
    private static SplashActivity launch(boolean rooted) {
        RxJavaPlugins.reset();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setOnObservableAssembly(o -> o.getClass().getSimpleName().equals("ObservableFromCallable")
                ? Observable.just(rooted) : o);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

}
