package com.inet.dashboard;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in host for the tests of a class and stops it afterwards.
 */
abstract class AbstractHostTest {

    protected static HostClient host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostClient().start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }
}
