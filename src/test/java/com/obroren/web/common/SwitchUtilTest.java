/*
 * Checks SwitchUtil's parsing of switch replies into blocks of key/value maps from strings,
 * streams and readers, and its raw read. It also covers the input validators, the lenient getters,
 * the ObrorenBoolean conversions, and MultiException's message.
 */
package com.obroren.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obroren.web.SwitchTest;
import com.obroren.web.net.Request;
import com.obroren.web.secsan.ObrorenBoolean;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Switch data parsing, raw reads, validators and safe getters. */
public class SwitchUtilTest extends SwitchTest {

    /**
     * Collects every block the parser's iterator yields, in iteration order.
     */
    private static List<HashMap> blocks(Iterator it) {
        List<HashMap> l = new ArrayList<>();
        while (it.hasNext())
            l.add((HashMap) it.next());
        return l;
    }

    @Test
    public void parsesSwitchRepliesFromStringStreamAndReader() throws Exception {
        String data = new Request("NewSwitch.html", null).sendWithRetry(sw.getURL()).getData();
        HashMap info = blocks(SwitchUtil.parseInputStream(data)).get(0);
        assertEquals("10", info.get("swType"));
        assertEquals("SWITCH_INFORMATION", info.get("BLOCK_ID"));
        // The block id SWITCH_INFORMATION is split on the underscore into argv.
        assertEquals(Arrays.asList("SWITCH", "INFORMATION"), info.get("argv"));
        // getResponse returns the text that was parsed last.
        assertEquals(data, SwitchUtil.getResponse());

        URL cp = new URL(sw.getURL(), "HaCp.html");
        assertEquals("CP0", blocks(SwitchUtil.parseInputStream(cp.openStream())).get(0).get("cpName"));
        Map byId = SwitchUtil.parseStream(new Request("HaCp.html", null).sendWithRetry(sw.getURL()).getData());
        assertEquals(1, byId.size());
        // parseStream keys each block with a name that starts with BLOCK_ID_, and HaCp.html gives
        // one block.
        assertTrue(byId.keySet().iterator().next().toString().startsWith("BLOCK_ID_"));

        String raw = SwitchUtil.doRawGet(new URL(sw.getURL(), "licenseCheck.html").openStream());
        // The raw read keeps the trailing newline of the reply.
        assertEquals("checkWebLicense=FALSE\n", raw);
        assertEquals(raw, SwitchUtil.getResponse());
    }

    @Test
    public void blockBoundariesAndKeyValues() {
        // Lines outside BEGIN/END pairs are ignored, and block C never ends.
        List<HashMap> l = blocks(SwitchUtil.parseInputStream(
                "junk=1\n--BEGIN A\nx=1\n--END A\nfree=2\n--BEGIN B\ny=a=b\nnoDelim\n--END B\n--BEGIN C\nz=3\n"));
        // Only the closed blocks A and B are returned.
        assertEquals(2, l.size());
        // Block B is picked by id because the order of the blocks is not assumed.
        HashMap b = "A".equals(l.get(0).get("BLOCK_ID")) ? l.get(1) : l.get(0);
        assertFalse(b.containsKey("junk") || b.containsKey("free") || b.containsKey("z"));
        // The value is everything after the first '=', and the key "a" is expected to map to "a=b"
        // as well.
        assertEquals("a=b", b.get("y"));
        assertEquals("a=b", b.get("a"));
        // A line with no '=' maps to itself.
        assertEquals("noDelim", b.get("noDelim"));
        // A null string gives no blocks.
        assertEquals(0, blocks(SwitchUtil.parseInputStream((String) null)).size());
    }

    @Test
    public void validators() {
        assertTrue(SwitchUtil.isValidIpAddress("10.0.0.1"));
        // Rejected forms: empty octets, three or five parts, an octet above 255, non-digits, and
        // null.
        for (String ip : new String[] { "10..0.1", "1.2.3", ".1.2.3", "1.2.3.4.", "256.1.1.1", "1.2.3.x", null })
            assertFalse(ip, SwitchUtil.isValidIpAddress(ip));
        // Leading zeros are allowed, as "0255" lies in 0 to 255.
        assertTrue(SwitchUtil.isValidRange("0255", 0, 255));
        // "-1" is rejected even though -5 to 5 contains it.
        assertFalse(SwitchUtil.isValidRange("-1", -5, 5));
        assertFalse(SwitchUtil.isValidRange("256", 0, 255));
        assertTrue(SwitchUtil.isValidSwitchName("sw_1-a", 66));
        // Names must not start with a digit, must not contain a dot, and must fit the given
        // length.
        assertFalse(SwitchUtil.isValidSwitchName("1sw", 66));
        assertFalse(SwitchUtil.isValidSwitchName("sw.1", 10));
        assertFalse(SwitchUtil.isValidSwitchName("a123456789012345678901234567890", 10));
        assertTrue(SwitchUtil.isValidPassword("abcdefgh"));
        assertFalse(SwitchUtil.isValidPassword("  abc   "));
        // The empty string counts as a number.
        assertTrue(SwitchUtil.isNumber(""));
        assertFalse(SwitchUtil.isNumber("12a"));
        // Only letters and digits are kept, and null gives "".
        assertEquals("abc1", SwitchUtil.getValidChars("a-b_c 1!"));
        assertEquals("", SwitchUtil.getValidChars(null));
        // The empty token between the two commas is dropped.
        assertEquals(Arrays.asList("a", "b"), SwitchUtil.toArrayList("a,,b", ","));
    }

    @Test
    public void safeGetters() {
        HashMap m = new HashMap();
        m.put("name", " sw1 ");
        m.put("ports", " 64 ");
        m.put("bad", "x");
        m.put("on", " Yes ");
        // String values are trimmed, a missing key gives null and a null key gives "".
        assertEquals("sw1", SwitchUtil.getSafeStringValue(m, "name"));
        assertNull(SwitchUtil.getSafeStringValue(m, "missing"));
        assertEquals("", SwitchUtil.getSafeStringValue(m, null));
        assertEquals(64, SwitchUtil.getSafeIntValue(m, "ports"));
        // An unparsable value or a null map gives -1.
        assertEquals(-1, SwitchUtil.getSafeIntValue(m, "bad"));
        assertEquals(-1, SwitchUtil.getSafeIntValue(null, "ports"));
        // " Yes " is trimmed and read as true, and a missing key reads as false.
        assertTrue(SwitchUtil.getSafeBooleanValue(m, "on"));
        assertFalse(SwitchUtil.getSafeBooleanValue(m, "missing"));
        assertEquals(-1, SwitchUtil.getIntegerParsedValue("x"));
        assertEquals(0, SwitchUtil.getInt(null));
        assertEquals("", SwitchUtil.ifNull(null));
    }

    @Test
    public void booleansAndMultipleErrors() {
        // "yes" and "TRUE" are true, yet "YES" is false, so only some spellings are accepted.
        for (String s : new String[] { "TRUE", "yes", "On", "1" })
            assertTrue(s, ObrorenBoolean.toBooleanValue(s));
        for (String s : new String[] { "YES", "false", "2" })
            assertFalse(s, ObrorenBoolean.toBooleanValue(s));
        try {
            // A blank string throws IllegalArgumentException rather than returning false.
            ObrorenBoolean.toBooleanValue(" ");
            fail("blank");
        } catch (IllegalArgumentException e) {
            // expected
        }
        assertEquals("on", ObrorenBoolean.toOnString(true));
        assertEquals("0", ObrorenBoolean.toNumberString(false));

        assertEquals("", MultiException.getMessage(null));
        assertEquals("A\n", MultiException.getMessage(Arrays.asList(new Exception("A"))));
        MultiException two = new MultiException(Arrays.asList(new Exception("A"), new Exception("B")));
        // With two or more errors, a header line comes first and each message ends with a newline.
        assertEquals("Multiple errors encountered:\nA\nB\n", two.getMessage());
    }
}
