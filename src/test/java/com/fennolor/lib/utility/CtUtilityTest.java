package com.fennolor.lib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Calendar;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CtUtilityTest {

    @Test
    public void alarmTimesFormatIn12HourForm() {
        Calendar evening = CtUtilityTime.getTodayAt(19, 5);
        assertEquals("07:05 PM", CtUtilityTime.getDateTimeString(evening, "hh:mm a"));
        assertEquals("07:05", CtUtilityTime.getDateTimeString(evening, "hh:mm"));
        assertEquals("12:00 AM", CtUtilityTime.getDateTimeString(CtUtilityTime.getTodayAt(0, 0), "hh:mm a"));
    }

    @Test
    public void preferencesKeepTheirValueAndDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CtUtilitySharedPreference.getPreference(context, "SBCentralPreference", "Quick Control Enable", true));
        CtUtilitySharedPreference.setPreference(context, "SBCentralPreference", "Quick Control Enable", false);
        assertFalse(CtUtilitySharedPreference.getPreference(context, "SBCentralPreference", "Quick Control Enable", true));
        assertFalse(CtUtilitySharedPreference.getPreference(context, "OtherFile", "Quick Control Enable", false));
    }

    @Test
    public void checksumUuidAndHexStrings() {
        assertEquals((byte) 0x2C, CtUtilityChecksum.simpleChecksum(new byte[] {(byte) 0xFF, 0x2D}));
        assertEquals(new UUID(0, 0), CtUtilityString.toUUID("00000000000000000000000000000000"));
        assertEquals(new UUID(0x0123456789ABCDEFL, 0xFEDCBA9876543210L),
                CtUtilityString.toUUID("0123456789abcdefFEDCBA9876543210"));
        assertEquals("0A FF 7F", CtUtilityString.hexConvert(new byte[] {10, -1, 127}));
    }

    @Test
    public void batteryLevelRescalesOntoImageRange() {
        assertEquals(0, CtUtilityMath.getValueInRange(0, 0, 100, 0, 9));
        assertEquals(9, CtUtilityMath.getValueInRange(100, 0, 100, 0, 9));
        assertEquals(4, CtUtilityMath.getValueInRange(50, 0, 100, 0, 9));
    }

    @Test
    public void tabletDimensionDecidesByTheShorterSide() {
        DisplayMetrics phone = new DisplayMetrics();
        phone.density = 2f;
        phone.widthPixels = 720;
        phone.heightPixels = 1280;
        assertFalse(CtUtilitySystemCheck.isTabletDimension(phone));
        DisplayMetrics tablet = new DisplayMetrics();
        tablet.density = 1f;
        tablet.widthPixels = 1280;
        tablet.heightPixels = 800;
        assertTrue(CtUtilitySystemCheck.isTabletDimension(tablet));
    }
}
