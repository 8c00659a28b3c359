/*
 * Checks ReconciliationParamModel logging in both modes. In analyze mode, lines become traces of
 * an FrmAnalyzeLogger: serialized values follow "key:", and a data set dump follows its name only
 * when printing data sets is on. Outside analyze mode, lines go to the java.util.logging logger
 * named after FrmLogger, and a data set appears only by name. In every case the logged data set
 * can still be read afterwards. initFrmLoggerCache is also checked to keep a thread's first
 * logger.
 */
package kd.fi.frm.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.util.ReconciliationUtil;

class AnalyzeLogTest {

    /**
     * The expected dump has a header of the queried fields, then one row per currency in number
     * order, each value followed by a comma and each line ending in \r\n.
     */
    private static final String DUMP = "id,number,\r\n7000041,CNY7,\r\n7000042,USD7,\r\n";

    /**
     * Inserts the two currencies once for the class; the ids are used only by this test.
     */
    @BeforeAll
    static void currencies() {
        TestData.sql("insert into t_bd_currency (fid, fnumber, fname) values (?,?,?), (?,?,?)",
                7000041L, "CNY7", "人民币7", 7000042L, "USD7", "美元7");
    }

    /**
     * Each call opens a new DataSet, so every test reads its own rows; algoKey only names the
     * query.
     */
    static DataSet currencies(String algoKey) {
        return QueryServiceHelper.queryDataSet(algoKey, "bd_currency", "id,number",
                new QFilter[]{new QFilter("id", "in", List.of(7000041L, 7000042L))}, "number");
    }

    @Test
    void analyzeModeCollectsTheTraceAndPrintsDataSetsWithoutConsumingThem() {
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setPrintDataSet(true);
        model.setAnalyzeMode();
        assertTrue(model.isAnalyzeMode());
        DataSet ds = currencies("analyze");
        model.log("start");
        model.logWithSerialize("orgs", Map.of("org", 7000001));
        model.logWithSerialize("day", LocalDate.of(2024, 1, 31));
        model.logDataSet("currencies", ds);

        // The map and the LocalDate are serialized as JSON, the date as 2024-01-31, and the data
        // set trace is its name, \r\n, then the dump.
        assertEquals(List.of("start", "orgs:{\"org\":7000001}", "day:2024-01-31", "currencies\r\n" + DUMP),
                ((FrmAnalyzeLogger) model.getFrmLogger()).getTraces());
        assertTrue(ds.hasNext());

        ReconciliationParamModel quiet = new ReconciliationParamModel();
        quiet.setAnalyzeMode();
        quiet.logDataSet("currencies", currencies("quiet"));
        // Without setPrintDataSet, analyze mode records only the data set's name.
        assertEquals(List.of("currencies"), ((FrmAnalyzeLogger) quiet.getFrmLogger()).getTraces());
    }

    @Test
    void outsideAnalyzeModeTheLogGetsTheLinesAndDataSetsOnlyTheirDescription() {
        List<String> lines = new ArrayList<>();
        Logger jul = Logger.getLogger(FrmLogger.class.getName());
        // The filter stores each message and returns false, since add returns true, so the records
        // reach the list but no handler prints them.
        jul.setFilter(record -> !lines.add(record.getMessage()));
        try {
            ReconciliationParamModel model = new ReconciliationParamModel();
            DataSet ds = currencies("plain");
            model.log("start");
            model.logWithSerialize("orgs", List.of(7000001));
            model.logDataSet("currencies", ds);
            assertFalse(model.isAnalyzeMode());
            assertEquals(List.of("start", "orgs:[7000001]", "currencies"), lines);
            assertTrue(ds.hasNext());
        } finally {
            // Removing the filter lets later logging through this logger reach its handlers again.
            jul.setFilter(null);
        }
    }

    @Test
    void initFrmLoggerCacheKeepsTheThreadsFirstLogger() throws Exception {
        FrmLogger first = new FrmAnalyzeLogger();
        // Both calls run on a new thread, so no logger is cached there yet; the second call
        // returns the first logger rather than its new one.
        FutureTask<FrmLogger[]> task = new FutureTask<>(() -> new FrmLogger[]{
                ReconciliationUtil.initFrmLoggerCache(first), ReconciliationUtil.initFrmLoggerCache(new FrmLogger())});
        new Thread(task).start();
        FrmLogger[] seen = task.get();
        assertSame(first, seen[0]);
        assertSame(first, seen[1]);
    }
}
