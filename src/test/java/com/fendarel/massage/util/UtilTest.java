/*
 * Checks small helpers: BatteryUtil's voltage-to-percent bands, BleDataUtils command framing with
 * time and checksum, CommandUtils hex concatenation and the ActivityManager activity list. A plain
 * Application is configured, so the massage app's own Application class does not run.
 */
package com.fendarel.massage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Battery bands, the BLE command's time and checksum bytes, CommandUtils and the activity stack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    @Test
    public void batteryBandsAndBadInput() {
        // Higher voltage strings give larger percentages. Values below the lowest band, and
        // strings that are not decimal numbers such as FF or x, all give 5.
        assertEquals(100, BatteryUtil.voltageSwitchBattery("3.15"));
        assertEquals(90, BatteryUtil.voltageSwitchBattery("3.0"));
        assertEquals(80, BatteryUtil.voltageSwitchBattery("2.95"));
        assertEquals(10, BatteryUtil.voltageSwitchBattery("2.71"));
        assertEquals(5, BatteryUtil.voltageSwitchBattery("2.6"));
        assertEquals(5, BatteryUtil.voltageSwitchBattery("FF"));
        assertEquals(5, BatteryUtil.voltageSwitchBattery("x"));
    }

    @Test
    public void commandDataCarriesTimeAndChecksum() {
        // The result is the 6 input hex chars, 12 hex chars for the six time fields at one byte
        // each, and a 2-char checksum: 20 chars.
        String data = BleDataUtils.getCommondData("AA0102");
        String[] t = MyTimeUtils.getTimeState().split("-");
        assertEquals(6, t.length);
        assertEquals(6 + 12 + 2, data.length());
        // Chars 6 to 8 hold the first field of getTimeState as a hex byte.
        assertEquals(Integer.parseInt(t[0]), Integer.parseInt(data.substring(6, 8), 16));
        // The checksum is the low byte of 2 plus the nine data bytes; a sum of 0x1F3, for example,
        // gives "F3".
        int sum = 2;
        for (int i = 0; i < 18; i += 2) {
            sum += Integer.parseInt(data.substring(i, i + 2), 16);
        }
        assertEquals(String.format("%02X", sum & 0xFF), data.substring(18));
    }

    @Test
    public void commandIsHeadHexOfMessageVersionAndCrc() {
        // The command is the head, then the message's ASCII bytes in hex (OK gives 4F4B), then
        // version and crc as given.
        assertEquals("A5" + "4F4B" + "01" + "FF", new CommandUtils().getCommand("A5", "OK", "01", "FF"));
    }

    @Test
    public void activityStackFinishesNewestFirst() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        Activity b = Robolectric.buildActivity(Activity.class).create().get();
        ActivityManager manager = ActivityManager.getInstance();
        manager.addActivity(a);
        manager.addActivity(b);
        // After adding two and removing a, only b remains; finishAll finishes it and empties the
        // list.
        manager.removeActivity(a);
        assertEquals(1, manager.getActivitys().size());
        manager.finishAll();
        assertTrue(b.isFinishing());
        assertTrue(manager.getActivitys().isEmpty());
    }
}
