/*
 * Checks that the static preference helper stores strings, longs and a remove-ads flag, and that
 * AdManager's hooks report ready and only log when asked to play. init must run before any get or
 * set.
 */
package com.ralrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SharePreferenceUtilTest {

    @Test
    public void preferencesKeepValuesAndTheRemoveAdsFlag() {
        SharePreferenceUtil.init(RuntimeEnvironment.getApplication());
        // A key that was never set reads as an empty string.
        assertEquals("", SharePreferenceUtil.getString("name"));
        SharePreferenceUtil.setString("name", "hero");
        SharePreferenceUtil.setLong("coins", 5L);
        assertEquals("hero", SharePreferenceUtil.getString("name"));
        assertEquals(5L, SharePreferenceUtil.getLong("coins"));

        // Robolectric gives each test a fresh application, so the flag starts unset.
        assertFalse(SharePreferenceUtil.isRemoveAds());
        SharePreferenceUtil.removeAds();
        assertTrue(SharePreferenceUtil.isRemoveAds());
    }

    @Test
    public void adHooksAreReadyAndPlayOnlyLogs() {
        assertTrue(AdManager.isRewardedAdReadyCall());
        assertTrue(AdManager.isInsertAdReadyCall());
        AdManager.playRewardAD();
        // The first log entry under "mod_java" is the method name; nothing else happens on play.
        assertEquals("playRewardAD", ShadowLog.getLogsForTag("mod_java").get(0).msg);
    }
}
