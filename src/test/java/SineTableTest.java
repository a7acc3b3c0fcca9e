/*
 * Checks SineTable in fixed point: a turn is 65536 angle units and results scale to 32768. Values
 * between table entries are interpolated, and angles past a turn or below zero wrap.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SineTableTest {
    @Test
    public void sineAndCosineOverATurn() {
        assertEquals(0, SineTable.sin(0));
        assertEquals(32768, SineTable.sin(16384));
        assertEquals(0, SineTable.sin(32768));
        assertEquals(-32768, SineTable.sin(49152));
        assertEquals(32768, SineTable.cos(0));
        assertEquals(-32768, SineTable.cos(32768));
        // half way between entry 0 (0) and entry 1 (804)
        assertEquals(402, SineTable.sin(128));
        assertEquals(32768, SineTable.sin(65536 + 16384));
        assertEquals(-804, SineTable.sin(-256));
    }
}
