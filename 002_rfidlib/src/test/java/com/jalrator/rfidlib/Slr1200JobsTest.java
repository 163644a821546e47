package com.jalrator.rfidlib;

/** Jobs J2-J8 and J10 on an SLR1200 reader over TCP, against the stand-in (the tests are G2000JobsTest's). */
class Slr1200JobsTest extends G2000JobsTest {
    @Override
    String type() {
        return "SLR1200";
    }

    @Override
    void emptyReplyKeepsParsing() { // G2000 framing: not run here
    }
}
