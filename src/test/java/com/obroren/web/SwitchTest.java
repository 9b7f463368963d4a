package com.obroren.web;

import com.obroren.stubs.SwitchStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that run against the switch stand-in: one per test class, on a free port. */
public abstract class SwitchTest {
    protected static SwitchStandIn sw;

    @BeforeClass
    public static void startSwitch() throws Exception {
        sw = new SwitchStandIn(0, SwitchStandIn.load("stubs/switch.properties"));
    }

    @AfterClass
    public static void stopSwitch() throws Exception {
        sw.stop();
    }
}
