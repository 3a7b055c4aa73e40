/*
 * Tests the hours in which a video ad may show: each case writes a start and end hour into the
 * shared game config, then asks TimeUtil about the hour read once in setup.
 */
package com.sylelin.testMobgiads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylelin.testMobgiads.utils.GameUtil;
import com.sylelin.testMobgiads.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {
    private int hour;

    @Before
    public void readConfig() {
        GameUtil.initConfig(AdsHost.newGame());
        hour = TimeUtil.getNowHour();
    }

    private static boolean window(int startHour, int endHour) throws Exception {
        GameUtil.getJsonObject().put("vidioStartHour", startHour).put("vidioEndHour", endHour);
        return TimeUtil.canShowVidioAd();
    }

    @Test
    public void windowWithinOneDay() throws Exception {
        assertTrue(window(hour, hour + 1));
        // Both windows leave out the current hour; window(0, hour) expects the end hour to be
        // exclusive.
        assertFalse(hour < 12 ? window(hour + 1, 24) : window(0, hour));
    }

    @Test
    public void windowWrappingPastMidnight() throws Exception {
        assertTrue(hour < 12 ? window(23, hour + 1) : window(hour, 1));
        assertFalse(window(hour + 1, hour));
        // Equal start and end hours are expected to admit every hour.
        assertTrue(window(hour + 5, hour + 5));
    }
}
