/*
 * Checks QuietHoursManager.isInPeriod with times given as minutes since midnight, for one window
 * inside a day and one across midnight.
 */
package com.cocos.push.service.cache2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cocos.push.service.model.QuietTime;

import org.junit.Test;

/** The silent window: start included, end excluded, a start after the end crosses midnight. */
public class QuietHoursManagerTest {

    @Test
    public void windowWithinOneDay() {
        QuietTime day = new QuietTime("p", 9, 30, 17, 0);
        // 9*60+30 = 570 is the start and is inside; 17*60 = 1020 is the end and is outside.
        assertTrue(QuietHoursManager.isInPeriod(day, 9 * 60 + 30));
        assertTrue(QuietHoursManager.isInPeriod(day, 16 * 60 + 59));
        assertFalse(QuietHoursManager.isInPeriod(day, 17 * 60));
        assertFalse(QuietHoursManager.isInPeriod(day, 9 * 60 + 29));
    }

    @Test
    public void windowAcrossMidnight() {
        // 22:00 to 07:30 wraps past midnight: 0 and 1380 are inside, while 450 (07:30) and 720
        // (noon) are outside.
        QuietTime night = new QuietTime("p", 22, 0, 7, 30);
        assertTrue(QuietHoursManager.isInPeriod(night, 23 * 60));
        assertTrue(QuietHoursManager.isInPeriod(night, 0));
        assertTrue(QuietHoursManager.isInPeriod(night, 7 * 60 + 29));
        assertFalse(QuietHoursManager.isInPeriod(night, 7 * 60 + 30));
        assertFalse(QuietHoursManager.isInPeriod(night, 12 * 60));
    }
}
