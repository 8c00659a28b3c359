/*
 * Checks RWHelper's switch to the read context, driven by the frm_query_from_read bill parameter.
 * When it is on, the work runs inside "fi.frm.basedata" and, if it throws there, runs once more
 * outside any context. When it is off, the work runs once outside the context and its failure
 * reaches the caller. failInContext records where each run happened, so the recorded list shows
 * how many runs there were.
 */
package kd.fi.frm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.splittingread.RWContext;
import kd.fi.frm.common.TestData;

class RWHelperTest {

    @Test
    void queriesRunInTheReadContextWhenSwitchedOn() {
        TestData.billParam("frm_query_from_read", "true");
        try {
            // executeWithSlave returns whatever the supplier returns, here the context name seen
            // during the run.
            assertEquals("fi.frm.basedata", RWHelper.executeWithSlave(RWContext::current));
            List<String> contexts = new ArrayList<>();
            RWHelper.executeWithSlaveVoid(() -> contexts.add(RWContext.current()));
            assertEquals(List.of("fi.frm.basedata"), contexts);
        } finally {
            TestData.billParam("frm_query_from_read", null);
        }
    }

    @Test
    void failedReadRunsAgainWithoutTheContext() {
        TestData.billParam("frm_query_from_read", "true");
        try {
            List<String> contexts = new ArrayList<>();
            // The first run records "fi.frm.basedata" and throws; the second run records "none",
            // has no context and a list of size 2, so it returns "done".
            assertEquals("done", RWHelper.executeWithSlave(() -> failInContext(contexts)));
            assertEquals(List.of("fi.frm.basedata", "none"), contexts);
            contexts.clear();
            RWHelper.executeWithSlaveVoid(() -> failInContext(contexts));
            assertEquals(List.of("fi.frm.basedata", "none"), contexts);
        } finally {
            TestData.billParam("frm_query_from_read", null);
        }
        // switched off: one run outside the context, and its failure reaches the caller
        assertNull(RWHelper.executeWithSlave(RWContext::current));
        List<String> contexts = new ArrayList<>();
        // The only run sees no context but a list of size 1, so it throws, and with no second run
        // the list keeps one entry.
        assertThrows(IllegalStateException.class, () -> RWHelper.executeWithSlaveVoid(() -> failInContext(contexts)));
        assertEquals(List.of("none"), contexts);
    }

    private static String failInContext(List<String> contexts) {
        String current = RWContext.current();
        contexts.add(current == null ? "none" : current);
        // Fails on any run inside a context and on the first run anywhere, so only a second run
        // outside the context succeeds.
        if (current != null || contexts.size() == 1) {
            throw new IllegalStateException("replica");
        }
        return "done";
    }
}
