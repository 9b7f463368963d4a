/*
 * Checks Debug in two parts: the per-module switch with its timestamped print, and the hex dump
 * that printBuffer prints while the global switch is on. Output is captured from System.out by
 * printed. Every test leaves the switches off at the end.
 */
package com.obroren.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Module switches, the timestamped module print and the hex dump. */
public class DebugTest {

    /**
     * Swaps System.out for an autoflushing stream into a buffer. The finally block puts the old
     * stream back even if the runnable throws, so later output is not lost.
     */
    private static String printed(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void modulesPrintOnlyWhenSwitchedOn() {
        // A module that was never switched on prints nothing.
        assertEquals("", printed(() -> Debug.print("Zoning", "never registered")));
        Debug.setDebug("Zoning", true);
        assertTrue(Debug.isModuleEnabled("Zoning"));
        String line = printed(() -> Debug.print("Zoning", "zone saved"));
        // The line is "[module]" followed by a bracketed stamp of three two-digit time fields and
        // a date ending in a four-digit year, then the message and one line break.
        assertTrue(line, line.matches("\\[Zoning\\]\\[\\d\\d:\\d\\d:\\d\\d \\d\\d-\\d\\d-\\d{4}\\] zone saved\\R"));
        Debug.setDebug("Zoning", false);
        assertFalse(Debug.isModuleEnabled("Zoning"));
        assertEquals("", printed(() -> Debug.print("Zoning", "off again")));
        try {
            // A null message throws, even though the module is switched off at this point.
            Debug.print("Zoning", (String) null);
            fail("null message");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void hexDumpShowsOffsetsBytesAndText() {
        Debug.setDebug(true);
        try {
            String dump = printed(() -> Debug.printBuffer("Hello, hex dump!!".getBytes()));
            // Each row shows an eight-digit hex offset, up to 16 upper-case hex bytes, and the
            // same bytes as text in brackets. The 17 bytes here spill into a second row at offset
            // 00000010. That row holds one byte, 15 blanks of three spaces, and text padded to 16
            // characters.
            assertEquals("; 00000000: 48 65 6C 6C 6F 2C 20 68 65 78 20 64 75 6D 70 21 [Hello, hex dump!]\n"
                    + "; 00000010: 21 " + repeat("   ", 15) + "[!               ]\n", dump.replace("\r", ""));
            dump = printed(() -> Debug.printBuffer(new byte[] { 'H', 'i', (byte) 0x9C }));
            // The byte 0x9C is printed as "." in the text column.
            assertEquals("; 00000000: 48 69 9C " + repeat("   ", 13) + "[Hi.             ]\n", dump.replace("\r", ""));
        } finally {
            Debug.setDebug(false);
        }
        // Once the global switch is off again, printBuffer prints nothing.
        assertEquals("", printed(() -> Debug.printBuffer(new byte[] { 1 })));
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(s);
        return sb.toString();
    }
}
