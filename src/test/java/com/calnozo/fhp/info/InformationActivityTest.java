/*
 * Walks the information screen through all of its tabs and checks the page URL that each click
 * loads. It then checks that visiting every page completes the Reader award and shows its toast.
 * Last, it checks that the tab shown last is stored and used when the screen is opened again.
 */
package com.calnozo.fhp.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.perform.AchievementManager.Achievement2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    @Test
    public void everyTabLoadsItsPageTheLastIsRememberedAndAllSixEarnTheReader() {
        FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();
        // Opened from the main menu's Info button: no extras.
        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class).setup();
        InformationActivity info = controller.get();
        // The first page shown with no extras is intro, so together with the five clicked tabs all
        // six pages have been loaded.
        assertEquals("file:///android_asset/html/dflt/intro.html", shadowOf(info.webView).getLastLoadDataWithBaseURL().baseUrl);

        int[] tabs = {R.id.tab_rules, R.id.tab_play, R.id.tab_twks, R.id.tab_stngs, R.id.tab_perf};
        String[] pages = {"rules", "play", "twks", "stngs", "perf"};
        for (int i = 0; i < tabs.length; i++) {
            info.findViewById(tabs[i]).performClick();
            assertEquals("file:///android_asset/html/dflt/" + pages[i] + ".html",
                    shadowOf(info.webView).getLastLoadDataWithBaseURL().baseUrl);
        }
        // The last page loaded, perf, includes the achievements section.
        assertTrue(shadowOf(info.webView).getLastLoadDataWithBaseURL().data.contains("id=\"achvs\""));
        assertTrue(app.achievements.isComplete(Achievement2.Reader));
        // The award toast is posted, so the looper runs before its text is compared with the award
        // description.
        ShadowLooper.idleMainLooper();
        assertEquals(app.achievements.getDescription(Achievement2.Reader).toString(),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        controller.pause().stop().destroy();
        // Destroying the screen stores the current tab; 5 is perf, counting intro as 0.
        assertEquals(5, app.config.infoListSetting.getIntValue());
        InformationActivity again = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // Opened again without extras, the screen starts on the stored tab and loads perf.
        assertEquals(5, again.currentTab);
        assertEquals("file:///android_asset/html/dflt/perf.html", shadowOf(again.webView).getLastLoadDataWithBaseURL().baseUrl);
    }
}
