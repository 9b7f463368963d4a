/*
 * Starts SwitchTimeInfoHandler against the switch and checks that its listeners get the formatted
 * time, the epoch seconds and the zone. It then checks that zone changes on the switch reach both
 * the listeners and the handler. The first tick's zone also drives the checks on day comparison
 * and on formatting a time that has no zone.
 */
package com.obroren.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obroren.web.SwitchTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The switch time and zone from DynamicData.html, its listeners, and the date comparison. */
public class SwitchTimeTest extends SwitchTest {

    @Test
    public void switchTimeAndZoneReachTheListeners() throws Exception {
        // "Localtime+5" is expected to come back as GMT-05:00, with the sign reversed; likewise
        // "Localtime-3" maps to GMT+03:00 below.
        sw.set("timeZone", "Localtime+5");
        SwitchTimeInfoHandler.init(sw.getURL(), 200, null);
        SwitchTimeInfoHandler handler = SwitchTimeInfoHandler.getInstance();
        // offer drops a tick when the queue is full instead of blocking the listener's thread.
        BlockingQueue<Object[]> told = new ArrayBlockingQueue<>(100);
        handler.addSwitchTimeInfoListener((time, seconds, zone) -> told.offer(new Object[] { time, seconds, zone }));

        Object[] first = told.poll(10, TimeUnit.SECONDS);
        assertEquals("GMT-05:00", ((TimeZone) first[2]).getID());
        // The seconds must be within 10 of the current Unix time.
        assertTrue(Math.abs((Long) first[1] - System.currentTimeMillis() / 1000) < 10);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zzz");
        format.setTimeZone((TimeZone) first[2]);
        // The time text must equal these seconds formatted in the reported zone with this pattern.
        assertEquals(format.format(new Date((Long) first[1] * 1000)), first[0]);
        assertTrue(((String) first[0]).endsWith("GMT-05:00"));

        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        day.setTimeZone((TimeZone) first[2]);
        long now = System.currentTimeMillis();
        // Dates formatted in the switch's zone compare as 0 for today, 1 for two days ahead and -1
        // for two days back.
        assertEquals(0, SwitchUtil.getSwitchDateComparisonValue(day.format(new Date(now))));
        assertEquals(1, SwitchUtil.getSwitchDateComparisonValue(day.format(new Date(now + 2 * 86400000L))));
        assertEquals(-1, SwitchUtil.getSwitchDateComparisonValue(day.format(new Date(now - 2 * 86400000L))));

        String[][] zones = { { "Localtime-3", "GMT+03:00" }, { "America/Port-au-Prince", "America/Port-au-Prince" },
                { "Asia/Tokyo", "Asia/Tokyo" } };
        for (String[] z : zones) {
            sw.set("timeZone", z[0]);
            told.clear();
            // One tick is discarded because it may have been read before the new zone was set; the
            // next one is checked.
            told.poll(10, TimeUnit.SECONDS);
            Object[] next = told.poll(10, TimeUnit.SECONDS);
            assertEquals(z[1], ((TimeZone) next[2]).getID());
            assertEquals(z[1], handler.getTimeZone().getID());
        }
        // Asia/Tokyo is set last, so the handler's time text ends with JST.
        assertTrue(handler.getSwitchTime().endsWith("JST"));

        // A text time with no zone is read and written in the local zone.
        SimpleDateFormat local = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zzz");
        assertEquals(local.format(new SimpleDateFormat("MM/dd/yyyy HH:mm").parse("12/18/2026 10:30")),
                handler.getFormatedTime("12/18/2026 10:30", null, "MM/dd/yyyy HH:mm"));
    }
}
