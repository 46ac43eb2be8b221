package kr.co.welbenia.andagent.app.activity;

import static kr.co.welbenia.andagent.app.activity.Screens.open;
import static kr.co.welbenia.andagent.app.activity.Screens.tap;
import static kr.co.welbenia.andagent.app.activity.Screens.target;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.welbenia.andagent.R;

/** The home screen: each tile opens its screen; the two sales tiles are hidden. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTileOpensItsScreen() {
        MainActivity main = open(MainActivity.class, null);

        assertEquals(FindSCRActivity.class.getName(), target(tap(main, R.id.scrMenu)));
        assertEquals(FindSubSCRActivity.class.getName(), target(tap(main, R.id.subScrMenu)));
        assertEquals(FindCATActivity.class.getName(), target(tap(main, R.id.catMenu)));
        assertEquals(FindSignPadActivity.class.getName(), target(tap(main, R.id.signPadMenu)));
        assertEquals(CompanyRegisterActivity.class.getName(), target(tap(main, R.id.companyRegisterMenu)));
        assertEquals(KeyDownActivity.class.getName(), target(tap(main, R.id.keyDownMenu)));
        assertEquals(CustomerCenterActivity.class.getName(), target(tap(main, R.id.customerCenterMenu)));
        assertEquals(SettingActivity.class.getName(), target(tap(main, R.id.settingMenu)));

        assertEquals(View.GONE, main.findViewById(R.id.salesMenu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.todaySalesMenu).getVisibility());
    }
}
