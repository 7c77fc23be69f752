/*
 * Launches AppActivity through Host.launch and checks the results of startup. It then checks that
 * three 200-pixel icons are laid out apart, and that pausing and resuming reach the IronSource
 * log.
 */
package org.cocos2dx.cpp;

import Analysis.ThinkingAnalytics.TAManager;

import android.view.ViewGroup;

import com.ml.wzsdk.WZManager;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startCreatesTheIconsAndAnalyticsAndPassesTheLifecycleOn() throws Exception {
        ActivityController<AppActivity> controller = Host.launch();
        AppActivity activity = controller.get();
        assertSame(activity, AppActivity.sharedInstance());
        assertTrue(TAManager.isInit());
        assertEquals("$ 0", WZManager.textView.getText().toString());

        ViewGroup content = activity.findViewById(android.R.id.content);
        List<ViewGroup.MarginLayoutParams> icons = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            ViewGroup.LayoutParams params = content.getChildAt(i).getLayoutParams();
            // Icons are picked out only by their 200 x 200 layout size, so other children of the
            // content view are ignored.
            if (params.width == 200 && params.height == 200)
                icons.add((ViewGroup.MarginLayoutParams) params);
        }
        assertEquals(3, icons.size());
        // Neighbouring icons in child order must be at least one icon apart on some axis: top
        // margins 0 and 200 pass, but 0 and 150 with equal left margins fail.
        for (int i = 1; i < icons.size(); i++)
            assertTrue(Math.abs(icons.get(i).topMargin - icons.get(i - 1).topMargin) >= 200
                    || Math.abs(icons.get(i).leftMargin - icons.get(i - 1).leftMargin) >= 200);

        // Launch already resumes the activity, so clearing here ties the lines found below to
        // these two calls.
        ShadowLog.clear();
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("IronSource").stream().anyMatch(l -> l.msg.equals("onPause")));
        controller.resume();
        assertTrue(ShadowLog.getLogsForTag("IronSource").stream().anyMatch(l -> l.msg.equals("onResume")));
    }
}
