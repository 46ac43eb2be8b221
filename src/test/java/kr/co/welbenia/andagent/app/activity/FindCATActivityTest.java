package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.dialogText;
import static kr.co.welbenia.andagent.app.activity.Screens.idleUntil;
import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;

import kr.co.welbenia.andagent.R;
import kr.co.welbenia.andagent.scr.util.Util;
import standin.CatTerminalServer;

/** Finding a CAT terminal on the network: the screen asks the terminal for its info and keeps it. */
@RunWith(RobolectricTestRunner.class)
public class FindCATActivityTest {

    @Test
    public void lanSearchAsksTheTerminalAndKeepsIt() throws Exception {
        // The CAT terminal stand-in listens on this machine, on the port the screen uses (5000).
        CatTerminalServer cat = listenOn(5000);
        cat.start();
        try {
            FindCATActivity find = open(FindCATActivity.class, null);
            tap(find, R.id.tabPosInternet);
            ((TextView) find.findViewById(R.id.editText_ipAddress)).setText("127.0.0.1");
            tap(find, R.id.button_findDevice_search);
            idleUntil(() -> dialogText().contains("검색"), 20000);

            System.out.println("CAT search: " + dialogText());
            assertTrue(dialogText(), dialogText().startsWith("검색 성공\n["));
            Context ctx = RuntimeEnvironment.getApplication();
            assertTrue(Util.getSharedData_Boolean(ctx, "Cat", "CatConnected"));
            assertTrue(((TextView) find.findViewById(R.id.settingsText)).getText().toString()
                    .endsWith("LAN IP : 127.0.0.1 / PORT : 5000"));
        } finally {
            cat.stop();
        }
    }

    private static CatTerminalServer listenOn(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new CatTerminalServer(port);
            } catch (BindException busy) {
                if (tries > 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }
}
