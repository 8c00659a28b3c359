/*
 * Exercises ReconciliationUtil's assist-dimension helpers on a material group tree, an assistant
 * data group and two currencies seeded once by a @BeforeAll method. Assist keys take the form
 * "1.<entity>" for base data and "2.<assistant group id>" for assistant data, as MG and AD show.
 * The tests cover expanding nodes to sub-items and leaves, mapping ids to every row that shares a
 * master, merging assist maps given as maps or JSON text, naming entities and values, resolving
 * flex fields, reading ids from entity collections, finding apps and parsing leaf expressions.
 * Where results are kept between calls, tests compare a call on the current thread with one run
 * through inNewThread.
 */
package kd.fi.frm.common.util;

import static kd.fi.frm.common.util.ReconciliationUtil.mergeAssist;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.fi.frm.common.TestData;

class AssistDataTest {

    /**
     * Base data key for the material group entity.
     */
    static final String MG = "1.bd_materialgroup";
    /**
     * Assistant data key for group 7000201, which is seeded as "客户类型7".
     */
    static final String AD = "2.7000201";

    @BeforeAll
    static void data() {
        String mg = "insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber, ffullname, fmasterid, fparentid, fisleaf)"
                + " values (?,?,?,?,?,?,?,?)";
        // 7000101 is a root with children 7000102, not a leaf, and 7000103, a leaf; 7000104 and
        // 7000105 are two rows with master 7000104 under 7000102.
        TestData.sql(mg, 7000101L, "MG7", "物料7", "MG7", "物料7", 7000101L, 0L, "0");
        TestData.sql(mg, 7000102L, "MG7.01", "电子7", "MG7.01", "物料7_电子7", 7000102L, 7000101L, "0");
        TestData.sql(mg, 7000103L, "MG7.02", "五金7", "MG7.02", "物料7_五金7", 7000103L, 7000101L, "1");
        // The long number "MG7!01!01" differs from the number "MG7.01.01", so show type D can be
        // told apart from A in the naming test.
        TestData.sql(mg, 7000104L, "MG7.01.01", "芯片7", "MG7!01!01", "物料7_电子7_芯片7", 7000104L, 7000102L, "1");
        TestData.sql(mg, 7000105L, "MG7.01.01", "芯片7", "MG7!01!01", "物料7_电子7_芯片7", 7000104L, 7000102L, "1");
        TestData.sql(mg, 7000110L, "MG7B", "辅料7", "MG7B", "辅料7", 7000110L, 0L, "0");
        // 7000111 has a null isleaf, which the expansion test uses to show that such a node is not
        // expanded further.
        TestData.sql(mg, 7000111L, "MG7B.01", "包装7", "MG7B.01", "辅料7_包装7", 7000111L, 7000110L, null);
        TestData.sql(mg, 7000112L, "MG7B.01.01", "纸箱7", "MG7B.01.01", "辅料7_包装7_纸箱7", 7000112L, 7000111L, "1");
        TestData.sql("insert into t_bas_assistantdatagroup (fid, fnumber, fname) values (?,?,?)", 7000201L, "CT7", "客户类型7");
        String ad = "insert into t_bas_assistantdata_detail (fid, fnumber, fname, fmasterid, fgroupid, fparentid, fisleaf)"
                + " values (?,?,?,?,?,?,?)";
        TestData.sql(ad, 7000211L, "CT7-1", "大客户7", 7000211L, 7000201L, 0L, "0");
        TestData.sql(ad, 7000212L, "CT7-2", "重点客户7", 7000212L, 7000201L, 7000211L, "1");
        // A second row with master 7000212 gives the assistant data item two versions.
        TestData.sql(ad, 7000213L, "CT7-2", "重点客户7", 7000212L, 7000201L, 7000211L, "1");
        TestData.sql("insert into t_bd_currency (fid, fnumber, fname) values (?,?,?), (?,?,?)",
                7000301L, "CNY7A", "人民币7A", 7000302L, "USD7A", "美元7A");
    }

    /**
     * FutureTask.get blocks until the work finishes and rethrows any failure wrapped in an
     * ExecutionException.
     */
    static <T> T inNewThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    /**
     * Boxes the primitive ids into a mutable HashSet; repeated ids collapse into one element.
     */
    static Set<Long> ids(long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    @Test
    void subDatasExpandTreesAndAssistantDataAndCopyPlainBaseData() {
        // The root expands to itself and every descendant, including both rows of master 7000104.
        assertEquals(ids(7000101, 7000102, 7000103, 7000104, 7000105), ReconciliationUtil.queryAssistAllSubDatas(MG, ids(7000101)));
        // a child without isleaf is not expanded
        assertEquals(ids(7000110, 7000111), ReconciliationUtil.queryAssistAllSubDatas(MG, ids(7000110)));
        // Assistant data expands the same way: 7000211 brings in its child 7000212 and that
        // child's second version, 7000213.
        assertEquals(ids(7000211, 7000212, 7000213), ReconciliationUtil.queryAssistAllSubDatas(AD, ids(7000211)));
        Set<Long> currencies = ids(7000301, 7000999);
        // Currencies have no tree, so the ids come back unchanged, including 7000999, which has no
        // row, but in a new set rather than the caller's.
        Set<Long> plain = ReconciliationUtil.queryAssistAllSubDatas("1.bd_currency", currencies);
        assertEquals(currencies, plain);
        assertNotSame(currencies, plain);
        // A key prefix other than "1." or "2." gives null.
        assertNull(ReconciliationUtil.queryAssistAllSubDatas("3.bd_currency", currencies));
    }

    @Test
    void leafsAreFoundPerRequestedNodeAndKeptForTheThread() throws Exception {
        // When both 7000101 and its leaf child 7000103 are requested, 7000103 maps only to itself
        // and is absent from 7000101's set.
        assertEquals(Map.of(7000101L, ids(7000104, 7000105), 7000103L, ids(7000103)),
                ReconciliationUtil.getLeafs("bd_materialgroup", ids(7000101, 7000103)));
        // For an entity without a tree, each id is its own leaf.
        assertEquals(Map.of(7000301L, ids(7000301), 7000302L, ids(7000302)),
                ReconciliationUtil.getLeafs("bd_currency", ids(7000301, 7000302)));
        TestData.sql("insert into t_bd_materialgroup (fid, fnumber, fname, fmasterid, fparentid, fisleaf) values (?,?,?,?,?,?)",
                7000108L, "MG7.01.02", "电阻7", 7000108L, 7000102L, "1");
        try {
            assertEquals(Map.of(7000101L, ids(7000104, 7000105)), ReconciliationUtil.getLeafs("bd_materialgroup", ids(7000101)));
            // 7000102 was not requested before on this thread, so its leaves are read fresh and
            // include 7000108.
            assertEquals(Map.of(7000102L, ids(7000104, 7000105, 7000108)),
                    ReconciliationUtil.getLeafs("bd_materialgroup", ids(7000102)));
            // A new thread has no stored result, so 7000101 now shows every leaf, including
            // 7000103 and 7000108.
            assertEquals(Map.of(7000101L, ids(7000103, 7000104, 7000105, 7000108)),
                    inNewThread(() -> ReconciliationUtil.getLeafs("bd_materialgroup", ids(7000101))));
        } finally {
            TestData.sql("delete from t_bd_materialgroup where fid = ?", 7000108L);
        }
    }

    @Test
    void masterIdsLeadToEveryVersion() {
        // Given the version id 7000105, every row sharing its master 7000104 is returned.
        assertEquals(ids(7000104, 7000105), ReconciliationUtil.getAllByMasterId(MG, ids(7000105)));
        assertEquals(ids(7000212, 7000213), ReconciliationUtil.getAllByMasterId(AD, ids(7000212)));
        Set<Long> currencies = ids(7000301);
        // Currency has no masterid field, so the same set instance comes back unchanged.
        assertSame(currencies, ReconciliationUtil.getAllByMasterId("1.bd_currency", currencies));

        Map<String, Set<Object>> byMaster = new HashMap<>();
        // Values may be strings or longs; "0" is dropped beside other ids, yet a set holding only
        // "0" keeps it as 0.
        byMaster.put(MG, Set.of("0", "7000104"));
        byMaster.put("1.bd_currency", Set.of("0"));
        byMaster.put(AD, Set.of(7000212L));
        // bos_org has no rows seeded here; 7000501 passes through as a Long and 0L is dropped.
        byMaster.put("1.bos_org", Set.of(0L, 7000501L));
        assertEquals(Map.of(MG, ids(7000104, 7000105), "1.bd_currency", ids(0), AD, ids(7000212, 7000213), "1.bos_org", ids(7000501)),
                ReconciliationUtil.getIdByMasterId(byMaster));

        // Returns the master id for a version id given as text; non-numeric text, "0" and an
        // unknown id each give 0L.
        assertEquals(7000104L, ReconciliationUtil.getBaseDataIdAndMasterIdMap("bd_materialgroup", "7000105"));
        assertEquals(0L, ReconciliationUtil.getBaseDataIdAndMasterIdMap("bd_materialgroup", "MG7"));
        assertEquals(0L, ReconciliationUtil.getBaseDataIdAndMasterIdMap("bd_materialgroup", "0"));
        assertEquals(0L, ReconciliationUtil.getBaseDataIdAndMasterIdMap("bd_materialgroup", "7000999"));
    }

    @Test
    void mergeAssistIntersectsAndTakesTheSideThatIsOnlyEmptyValue() {
        // Keys on both sides are intersected ({1,2,3} and {2,4} give {2}); a side holding only {0}
        // wins over the other side, and keys found on one side only are copied.
        Map<String, Set<Long>> left = new HashMap<>(Map.of("a", ids(1, 2, 3), "b", ids(0), "c", ids(5), "d", ids(0), "only", ids(9)));
        Map<String, Set<Long>> right = Map.of("a", ids(2, 4), "b", ids(7), "c", ids(0), "d", ids(0), "r", ids(8));
        Map<String, Set<Long>> query = new HashMap<>();
        assertTrue(mergeAssist(left, right, query));
        assertEquals(Map.of("a", ids(2), "b", ids(0), "c", ids(0), "d", ids(0), "only", ids(9), "r", ids(8)), query);
        // When both sides are only {0}, the right side's set instance is put into the query map.
        assertSame(right.get("d"), query.get("d"));
        // The intersection is done on left's own set, so the caller's map is changed in place.
        assertEquals(ids(2), left.get("a"));

        // Disjoint sets or an empty side give false, signalling that nothing can match.
        assertFalse(mergeAssist(Map.of("a", ids(1)), Map.of("a", ids(2)), new HashMap<>()));
        assertFalse(mergeAssist(Map.of("a", ids(1)), Map.of("a", ids()), new HashMap<>()));
        query = new HashMap<>();
        // An empty map on either side yields no conflict, so the other side's entries are copied
        // and the result is true.
        assertTrue(mergeAssist(Map.of(), Map.of("a", ids(2)), query) && mergeAssist(Map.of("b", ids(1)), Map.of(), query));
        assertEquals(Map.of("a", ids(2), "b", ids(1)), query);
    }

    @Test
    void assistMapsMergeDroppingTheEmptyValueBesideOthers() {
        Map<String, Set<Long>> target = new HashMap<>(Map.of("k", ids(5), "z", ids(0)));
        // The third argument names the empty value: a source {0} leaves target's {5} alone, new
        // keys are added, and {0} on both sides stays {0}.
        ReconciliationUtil.mergeAssistMap(Map.of("k", ids(0), "s", ids(3), "z", ids(0)), target, 0L);
        assertEquals(Map.of("k", ids(5), "s", ids(3), "z", ids(0)), target);

        // Each JSON value may be an array or a single string, with numbers kept as text; the two
        // maps are united per key, with "0" dropped beside real ids.
        assertEquals(Map.of(MG, Set.of("7000104"), "1.bd_currency", Set.of("7000301"), AD, Set.of("7000212")),
                ReconciliationUtil.mergeAssistStr("{\"1.bd_materialgroup\":[\"0\",7000104],\"1.bd_currency\":\"7000301\"}",
                        "{\"1.bd_materialgroup\":[\"0\"],\"2.7000201\":[7000212]}"));

        // The first row of the JSON array lists the keys and later rows give values by column;
        // string and number ids both become Long, and repeated values collapse.
        assertEquals(Map.of(MG, ids(7000104, 7000105), "1.bos_org", ids(7000501)), ReconciliationUtil.getBizAssistMap(
                "[[\"1.bd_materialgroup\",\"1.bos_org\"],[7000104,\"7000501\"],[7000105,7000501]]"));
        // A header row without value rows, or null text, gives an empty map rather than null.
        assertEquals(Map.of(), ReconciliationUtil.getBizAssistMap("[[\"1.bd_materialgroup\"]]"));
        assertEquals(Map.of(), ReconciliationUtil.getBizAssistMap(null));
    }

    @Test
    void assistEntitiesAreNamedByEntityObjectAndAssistantGroup() {
        // A "1." key is named from the entity design row with that number, and a "2." key from the
        // assistant data group's name.
        TestData.sql("insert into t_meta_entitydesign (fid, fnumber, fname, fmodeltype) values (?,?,?,?)",
                "7000601", "bd_customer7", "客户7", "BaseFormModel");
        assertEquals(Map.of("1.bd_customer7", "客户7", AD, "客户类型7"),
                ReconciliationUtil.queryAssistEntityName(Set.of("1.bd_customer7", AD)));
    }

    @Test
    void baseDataNamesFollowTheConfiguredShowType() throws Exception {
        // Show types A to E pick number, name, number plus name, long number and full name, as the
        // expected map lists.
        TestData.sql("insert into t_frm_rec_dimconfig (fid, frecdimension, frecdimshowtype, fenable) values (?,?,?,?)",
                7000401L, "bd_materialgroup", "A", "1");
        Map<String, String> expected = Map.of("A", "MG7.01.01", "C", "MG7.01.01 芯片7", "D", "MG7!01!01",
                "E", "物料7_电子7_芯片7", "B", "芯片7");
        for (Map.Entry<String, String> show : expected.entrySet()) {
            TestData.sql("update t_frm_rec_dimconfig set frecdimshowtype = ? where fid = ?", show.getKey(), 7000401L);
            // Master id 0 is skipped and master 7000104 expands to both versions, each named under
            // its id as text.
            Map<String, Map<String, String>> names = inNewThread(() -> ReconciliationUtil.getBaseDataName(Map.of(MG, ids(0, 7000104))));
            assertEquals(Map.of(MG, Map.of("7000104", show.getValue(), "7000105", show.getValue())), names, show.getKey());
        }
        // With the configuration disabled, names are used for every entity.
        TestData.sql("update t_frm_rec_dimconfig set frecdimshowtype = 'A', fenable = '0' where fid = ?", 7000401L);
        Set<Long> masters = ids(0, 7000104);
        Map<String, Set<Long>> request = Map.of(MG, masters, "1.bd_currency", ids(7000302), AD, ids(7000212));
        assertEquals(Map.of(MG, Map.of("7000104", "芯片7", "7000105", "芯片7"), "1.bd_currency", Map.of("7000302", "美元7A"),
                AD, Map.of("7000212", "重点客户7", "7000213", "重点客户7")), inNewThread(() -> ReconciliationUtil.getBaseDataName(request)));
        // getBaseDataName removed the 0 from the caller's set, so the request is changed in place.
        assertEquals(ids(7000104), masters);
    }

    @Test
    void flexFieldsMapToAssistKeysAndTheMapIsCached() {
        // f7001 takes its entity from fvaluesourceid with value type "1"; f7002 with value type
        // "2" takes assistant type 7000201.
        TestData.sql("insert into t_bd_asstacttype (fid, fnumber, fflexfield, fvaluetype, fvaluesourceid, fassistanttypeid)"
                + " values (?,?,?,?,?,?), (?,?,?,?,?,?)", 7000501L, "AT7-1", "f7001", "1", "bd_materialgroup", 0L,
                7000502L, "AT7-2", "f7002", "2", null, 7000201L);
        Set<String> fields = Set.of("f7001", "f7009");
        Set<String> flexIds = Set.of("f7001", "f7002");
        Map<String, String> expected = Map.of("f7001", MG, "f7002", AD, "f7009", "f7009");
        // The result covers fields and flex ids together; f7009 has no row and maps to itself.
        assertEquals(expected, ReconciliationUtil.getFlexMap(fields, flexIds));
        TestData.sql("update t_bd_asstacttype set fvaluesourceid = 'bd_currency' where fid = ?", 7000501L);
        // The row now points at bd_currency, yet the same map is returned, so the first result was
        // cached.
        assertEquals(expected, ReconciliationUtil.getFlexMap(fields, flexIds));
    }

    @Test
    void readersTakeIdsFromMultiSelectAndAssistRows() {
        // The scheme instance is built from entity metadata, so its collections have the real
        // property layout.
        DynamicObject scheme = (DynamicObject) EntityMetadataCache.getDataEntityType("frm_reconciliation_scheme").createInstance();
        DynamicObject modular = scheme.getDynamicObjectCollection("modularentryentity").addNew();
        DynamicObjectCollection materials = modular.getDynamicObjectCollection("assist_material");
        for (long id : new long[]{7000104L, 7000103L, 7000104L}) {
            materials.addNew().set("fbasedataid", id);
        }
        DynamicObjectCollection assists = modular.getDynamicObjectCollection("acctassistentry");
        for (long id : new long[]{7000212L, 7000213L}) {
            DynamicObject row = assists.addNew();
            row.set("assistfield", "f7002");
            row.set("assistvalue", id);
        }
        // The list keeps order and duplicates, while the set readers dedupe; "1" reads fbasedataid
        // from multi-select rows and "2" reads assistvalue from assist rows.
        assertEquals(List.of(7000104L, 7000103L, 7000104L), ReconciliationUtil.getBaseDataIdList(materials));
        assertEquals(ids(7000103, 7000104), ReconciliationUtil.getLongBaseDataIdSet(materials));
        assertEquals(ids(7000103, 7000104), ReconciliationUtil.getBaseDataIdSet(materials, "1"));
        assertEquals(ids(7000212, 7000213), ReconciliationUtil.getBaseDataIdSet(assists, "2"));
    }

    @Test
    void appIdsAreThoseOfDeployedAppsWithVoucherBills() {
        for (String app : List.of("app7a", "app7b", "app7c", "app7d")) {
            // Only app7b gets deploy status "1"; the others get "2".
            TestData.sql("insert into t_meta_bizapp (fid, fnumber, fdeploystatus) values (?,?,?)", app, app, "app7b".equals(app) ? "1" : "2");
        }
        String entity = "insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fvoucher, fbizappid) values (?,?,?,?,?)";
        TestData.sql(entity, "7000611", "ar_bill7a", "BillFormModel", "1", "app7a");
        TestData.sql(entity, "7000612", "ap_bill7b", "BillFormModel", "1", "app7b");
        TestData.sql(entity, "7000613", "ar_base7c", "BaseFormModel", "1", "app7c");
        TestData.sql(entity, "7000614", "ar_bill7d", "BillFormModel", "0", "app7d");
        Set<String> apps = ReconciliationUtil.getAppIds();
        assertTrue(apps.contains("app7a"));
        // app7a alone has a BillFormModel voucher entity with status "2"; app7b differs in status,
        // app7c in model type and app7d in voucher flag.
        assertFalse(apps.contains("app7b") || apps.contains("app7c") || apps.contains("app7d"), apps.toString());
    }

    @Test
    void expressionsFieldsAndIdPaths() {
        // The pattern pulls each bracketed key, in the order it appears.
        assertEquals(List.of(MG, AD), ReconciliationUtil.resolveExpression("leaf[1.bd_materialgroup]+leaf[2.7000201]",
                ReconciliationUtil.REGX_AI_LEAFPATTERM));
        // "(leaf" is not a valid regex, and the failure surfaces as a KDException with code
        // AI_HANDLE_LEAFMETHOD.
        KDException bad = assertThrows(KDException.class, () -> ReconciliationUtil.resolveExpression("leaf[x]", "(leaf"));
        assertEquals("AI_HANDLE_LEAFMETHOD", bad.getErrorCode().getCode());
        assertEquals("org.id", ReconciliationUtil.id("org"));
        assertNull(ReconciliationUtil.id(null));
        // The check reads entity metadata: material groups have masterid and currencies do not.
        assertTrue(ReconciliationUtil.containsField("bd_materialgroup", "masterid"));
        assertFalse(ReconciliationUtil.containsField("bd_currency", "masterid"));
    }
}
