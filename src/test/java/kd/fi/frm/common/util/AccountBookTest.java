/*
 * Checks how an account book is matched from a business book or a business org, in both the older
 * layout (link tables to asset books or AP orgs) and the newer layout (business-book entries per
 * app), and the fallback to an accounting system and org relations. All rows are inserted once
 * before the tests. withLayout sets the cached answer for which layout is in use. Results are
 * judged by their code (Pass, noBook, moreBook, notonly) and by their business ids, accounting org
 * and book type.
 */
package kd.fi.frm.common.util;

import static kd.fi.frm.common.enums.ReconcilationResultEnum.Pass;
import static kd.fi.frm.common.enums.ReconcilationResultEnum.moreBook;
import static kd.fi.frm.common.enums.ReconcilationResultEnum.noBook;
import static kd.fi.frm.common.enums.ReconcilationResultEnum.notonly;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParam;

class AccountBookTest {

    // orgs
    static final long A = 6000001L, B = 6000002L, X = 6000003L, Y = 6000004L, D = 6000006L, P = 6000007L, E = 6000008L;
    // book types: T1 and T3 of account type "1", T2 of account type "2"
    static final long T1 = 6000101L, T2 = 6000102L, T3 = 6000103L;
    // asset books of orgs 6000009, 6000010, 6000011
    static final long AB1 = 6000201L, AB2 = 6000202L, AB3 = 6000203L;
    // account books: older layout (GB1..GB4), newer layout (NB1, NB2), fallback (GB7)
    static final long GB1 = 6000301L, GB3 = 6000303L, NB1 = 6000305L;
    /**
     * Older-layout link tables: one ties account books to asset books, the other to AP orgs.
     */
    static final String ASSET = "t_bd_accountbook_assetbook", APORG = "t_bd_accountbook_aporg";
    static final String APP_ID = "6000APP", APP = "frm6app";

    /**
     * Distributed cache read by AppCacheHelper; withLayout writes its "result|" key directly to
     * fake or clear the layout answer.
     */
    static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("frm-appcache");

    /**
     * Key counter for link and entry rows; it is incremented before each use, so the first
     * generated key is 6000601 and no two rows share one.
     */
    static long rowId = 6000600L;

    /**
     * Enable and business-unit flags are "1" or "0"; only E's book has an accounting system.
     */
    static void book(long id, long org, long type, String enable, String bizUnit, Long acctSys) {
        TestData.sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fenable, fisbizunit, faccountingsysid) values (?,?,?,?,?,?)",
                id, org, type, enable, bizUnit, acctSys);
    }

    /**
     * Inserts one link row per id, all under the same book.
     */
    static void link(String table, long book, long... ids) {
        for (long id : ids) {
            TestData.sql("insert into " + table + " (fpkid, fid, fbasedataid) values (?,?,?)", ++rowId, book, id);
        }
    }

    /**
     * Newer-layout entry: the book serves business book bizBook of org bizOrg for app 6000APP.
     */
    static void bEntry(long book, long bizBook, long bizOrg) {
        TestData.sql("insert into t_bd_accountbook_bentry (fentryid, fid, fbizappid, fbizbook, fbizorg) values (?,?,?,?,?)",
                ++rowId, book, APP_ID, bizBook, bizOrg);
    }

    @BeforeAll
    static void data() {
        // T1 and T3 are of account type "1", T2 of account type "2"; the org-based lookups count
        // only type "1".
        TestData.sql("insert into t_bd_accountbookstype (fid, faccounttype) values (?,'1'),(?,'2'),(?,'1')", T1, T2, T3);
        TestData.sql("insert into t_fa_assetbook (fid, forgid) values (?,6000009),(?,6000010),(?,6000011)", AB1, AB2, AB3);
        // A has enabled books GB1 (T1) and 6000302 (T2), both linked to AB1, so AB1 alone matches
        // two books.
        book(GB1, A, T1, "1", "1", null);
        link(ASSET, GB1, AB1);
        link(APORG, GB1, X);
        book(6000302L, A, T2, "1", "0", null);
        link(ASSET, 6000302L, AB1);
        // B's enabled GB3 links AB2 and AB3; its disabled 6000304 also links AB2, so only the
        // enable filter leaves GB3 as the single book.
        book(GB3, B, T1, "1", "0", null);
        link(ASSET, GB3, AB2, AB3);
        link(APORG, GB3, X, Y);
        book(6000304L, B, T3, "0", "0", null);
        link(ASSET, 6000304L, AB2);

        // Registers app 6000APP as frm6app and adds a book-register row for that number.
        TestData.sql("insert into t_meta_bizapp (fid, fnumber) values (?,?)", APP_ID, APP);
        TestData.sql("insert into t_gl_bookregister (fappnumber) values (?)", APP);
        // D's NB1 (T1) serves business book 6000401 and D's 6000306 (T2) serves 6000402 and
        // 6000403, all for org P, so P has two books and 6000402 shares its book.
        book(NB1, D, T1, "1", "0", null);
        bEntry(NB1, 6000401L, P);
        book(6000306L, D, T2, "1", "0", null);
        bEntry(6000306L, 6000402L, P);
        bEntry(6000306L, 6000403L, P);

        // accounting system 6000501: business orgs 6000012 and 6000013 under E, 6000017 under 6000016
        book(6000307L, E, T1, "1", "1", 6000501L);
        TestData.sql("insert into t_bd_accountingsys (fid) values (6000501)");
        TestData.sql("insert into t_bd_accountingsys_biz (fentryid, fid, fbizorgid, fbizacctorgid) values "
                + "(6000502,6000501,6000012,?),(6000503,6000501,6000013,?),(6000504,6000501,6000017,6000016)", E, E);
        // org relations into E: 6000014 of type "10", 6000015 of type "20"
        TestData.sql("insert into t_org_typerelation (fid, ftotype) values (6000511,'10'),(6000512,'20')");
        TestData.sql("insert into t_org_orgrelation (fid, ffromorgid, ftoorgid, ftyperelationid) values "
                + "(6000521,6000014,?,6000511),(6000522,6000015,?,6000512)", E, E);
    }

    /**
     * Runs the action with the cached layout answer set to the value (null: not yet probed), then
     * puts the earlier answer back.
     */
    static <T> T withLayout(String layout, Supplier<T> action) {
        // Keeps the current answer so it can be put back afterwards.
        String before = AppCacheHelper.getResultCache("newGlAccountBook");
        // A null value leaves the layout unprobed, so isNewAccountBook has to check and store it.
        CACHE.put("result|newGlAccountBook", layout);
        try {
            return action.get();
        } finally {
            // Restoring in finally keeps the faked answer from reaching other tests even when the
            // action throws.
            CACHE.put("result|newGlAccountBook", before);
        }
    }

    static Set<Long> ids(Long... ids) {
        // Set.of throws on a null or repeated id, so callers pass distinct values; the copy is a
        // plain HashSet compared by content.
        return new HashSet<>(Set.of(ids));
    }

    static QFilter org(long org) {
        return new QFilter("org", "=", org);
    }

    /**
     * Each call gets its own empty book-type set, which is then thrown away.
     */
    static RecAccountBookResult forOrg(String table, long bizOrg, long org, QFilter enable) {
        return RecAccountBookUtil.getAcctBook4Org(table, bizOrg, org(org), enable, new HashSet<>());
    }

    /**
     * A null book type leaves the newer-layout check free to match a book of any type.
     */
    static ReconciliationParam param(long bizOrg, long bizBook, Long bookType) {
        ReconciliationParam param = new ReconciliationParam();
        param.setAppNumber(APP);
        param.setOrgId(bizOrg);
        param.setBizBookId(bizBook);
        param.setAcctBookTypeId(bookType);
        return param;
    }

    @Test
    void bizBookMatchesOneOlderLayoutBook() {
        // Narrowed to T1, AB1 matches only GB1, so the result names A and T1.
        RecAccountBookResult result = RecAccountBookUtil.getAcctBookFromBiz(ASSET, AB1, T1);
        assertEquals(Pass, result.getCode());
        assertEquals(ids(AB1), result.getBizIds());
        assertEquals(A, result.getAcctOrgId());
        assertEquals(T1, result.getAcctBookTypeId());
    }

    @Test
    void olderLayoutMatchingGivesNoBookMoreBookAndNotOnly() {
        assertEquals(noBook, RecAccountBookUtil.getAcctBookFromBiz(ASSET, 6000299L).getCode());
        // Without a type, AB1 matches GB1 and 6000302, giving moreBook.
        assertEquals(moreBook, RecAccountBookUtil.getAcctBookFromBiz(ASSET, AB1).getCode());
        // the disabled book of AB2 is left out, and the one left is shared with AB3
        RecAccountBookResult notOnly = RecAccountBookUtil.getAcctBookFromBiz(ASSET, AB2);
        assertEquals(notonly, notOnly.getCode());
        // A book that is not unique to the business book yields no business ids.
        assertNull(notOnly.getBizIds());
        // Neither of AB1's books is of type T3.
        assertEquals(noBook, RecAccountBookUtil.getAcctBookFromBiz(ASSET, AB1, T3).getCode());
    }

    @Test
    void accountBookGivesItsBizBooksAndTheirOrgs() {
        assertEquals(ids(AB2, AB3), RecAccountBookUtil.getAcctBookIds(ASSET, GB3));
        // The fa lookup adds the orgs of GB3's asset books, 6000010 and 6000011, to the asset-book
        // ids.
        assertEquals(ids(AB2, AB3, 6000010L, 6000011L), RecAccountBookUtil.getAcctBookFromFRM("fa", ASSET, GB3));
        // an app without a business-book entity keeps its ids as they are
        assertEquals(ids(X, Y), RecAccountBookUtil.getBizBookOrgIds("ap", ids(X, Y)));
    }

    @Test
    void bizBookFindsBooksOfTheOrg() {
        QFilter enable = new QFilter("enable", "=", "1");
        Set<Long> types = new HashSet<>();
        // A single matching book leaves the code null rather than Pass, and the set collects its
        // type T1.
        RecAccountBookResult one = RecAccountBookUtil.getAcctBookByBizBook("fa", AB1,
                org(A).and("bookstype", "=", T1), enable, types);
        assertNull(one.getCode());
        assertEquals(ids(T1), types);

        types.clear();
        // Filtered only by org A, both of A's books match AB1, and both types are collected.
        assertEquals(moreBook, RecAccountBookUtil.getAcctBookByBizBook("fa", AB1, org(A), enable, types).getCode());
        assertEquals(ids(T1, T2), types);
        // B's only enabled book GB3 also serves AB3, so AB2 does not own it alone.
        assertEquals(notonly, RecAccountBookUtil.getAcctBookByBizBook("fa", AB2, org(B), enable, new HashSet<>()).getCode());
        // AB2 is linked to no book of A.
        assertEquals(noBook, RecAccountBookUtil.getAcctBookByBizBook("fa", AB2, org(A), enable, new HashSet<>()).getCode());
    }

    @Test
    void orgFindsItsBookAndChecksTheLinkedOrgs() {
        QFilter enable = new QFilter("enable", "=", "1");
        Set<Long> types = new HashSet<>();
        // only the book type of account type "1" counts
        assertEquals(Pass, RecAccountBookUtil.getAcctBook4Org(null, X, org(A), enable, types).getCode());
        assertEquals(ids(T1), types);
        // the linked orgs are compared with the business org
        assertNull(forOrg(APORG, X, A, enable).getCode());
        // Y is not linked to any book of A.
        assertEquals(noBook, forOrg(APORG, Y, A, enable).getCode());
        assertEquals(moreBook, forOrg(APORG, X, B, enable).getCode());
        // 6000005 is linked to no book.
        assertEquals(noBook, forOrg(APORG, 6000005L, B, enable).getCode());
        // without the enable filter the disabled book adds a second type
        assertEquals(moreBook, forOrg(null, X, B, null).getCode());
        // 6000099 owns no book.
        assertEquals(noBook, forOrg(null, X, 6000099L, enable).getCode());
    }

    @Test
    void layoutIsProbedOnceAndThenCached() {
        // With no cached answer the layout is probed, returns true and the cache then holds
        // "true".
        assertTrue(withLayout(null, () -> RecAccountBookUtil.isNewAccountBook()
                && "true".equals(AppCacheHelper.getResultCache("newGlAccountBook"))));
        // A cached "false" is returned as it is.
        assertFalse(withLayout("false", RecAccountBookUtil::isNewAccountBook));
    }

    @Test
    void newerLayoutMatchesTheBookOfBizOrgAndBizBook() {
        // Org 6000099 owns no book, but business book 6000401 is served only by NB1, so the result
        // names D and T1.
        RecAccountBookResult result = RecAccountBookUtil.checkNewAcctBooksTypeId(param(6000099L, 6000401L, null), APP_ID);
        assertEquals(Pass, result.getCode());
        assertEquals(ids(6000401L), result.getBizIds());
        assertEquals(D, result.getAcctOrgId());
        assertEquals(T1, result.getAcctBookTypeId());
    }

    @Test
    void newerLayoutNarrowsByBookType() {
        // the business org has both books
        assertEquals(moreBook, RecAccountBookUtil.checkNewAcctBooksTypeId(param(P, 6000401L, null), APP_ID).getCode());
        // Type T1 narrows P's two books to NB1.
        assertEquals(ids(6000401L), RecAccountBookUtil.checkNewAcctBooksTypeId(param(P, 6000401L, T1), APP_ID).getBizIds());
        // 6000306 also serves 6000403 for P, so 6000402 does not own it alone.
        assertEquals(notonly, RecAccountBookUtil.checkNewAcctBooksTypeId(param(P, 6000402L, T2), APP_ID).getCode());
        // D has no book of type T3.
        assertEquals(noBook, RecAccountBookUtil.checkNewAcctBooksTypeId(param(P, 6000401L, T3), APP_ID).getCode());
        // Neither the org nor the business book appears in any entry.
        assertEquals(noBook, RecAccountBookUtil.checkNewAcctBooksTypeId(param(6000099L, 6000499L, null), APP_ID).getCode());
    }

    @Test
    void orgGetsBizIdsInBothLayoutsAndFromTheFallback() {
        // In the newer layout the ids are NB1's business book 6000401 and the accounting org D
        // itself.
        RecAccountBookResult newer = withLayout("true", () -> RecAccountBookUtil.getAccountBookResultFromFRM(APP, D, T1));
        assertEquals(ids(6000401L, D), newer.getBizIds());
        assertEquals(D, newer.getAcctOrgId());
        assertEquals(T1, newer.getAcctBookTypeId());
        assertNull(newer.getCode());
        // No book of D has type T3.
        assertEquals(noBook, withLayout("true", () -> RecAccountBookUtil.getAccountBookResultFromFRM(APP, D, T3)).getCode());

        // older layout: business books with their orgs, or linked orgs, plus the accounting org
        assertEquals(ids(AB1, 6000009L, A), withLayout("false", () -> RecAccountBookUtil.getAccountBookResultFromFRM("fa", A, T1)).getBizIds());
        // For ap and B: the orgs X and Y linked to GB3, plus B.
        assertEquals(ids(X, Y, B), withLayout("false", () -> RecAccountBookUtil.getAccountBookResultFromFRM("ap", B, T1)).getBizIds());

        // an app without book links falls back to the org's business orgs
        RecAccountBookResult fallback = withLayout("false", () -> RecAccountBookUtil.getAccountBookResultFromFRM("gl6", E, T1));
        // 6000012 and 6000013 are E's business orgs in system 6000501; 6000017 belongs to 6000016
        // and is left out. 6000014 joins through a relation of type "10", while 6000015's relation
        // of type "20" is left out.
        assertEquals(ids(E, 6000012L, 6000013L, 6000014L), fallback.getBizIds());
        assertEquals(E, fallback.getAcctOrgId());
        assertNull(fallback.getCode());
        // the newer layout finds no business-book links for E's book: the fallback fills it all
        RecAccountBookResult linkless = withLayout("true", () -> RecAccountBookUtil.getAccountBookResultFromFRM(APP, E, T1));
        assertEquals(ids(E, 6000012L, 6000013L, 6000014L), linkless.getBizIds());
        assertNull(linkless.getCode());
        // An org without books yields noBook in the fallback as well.
        assertEquals(noBook,
                withLayout("false", () -> RecAccountBookUtil.getAccountBookResultFromFRM("gl6", 6000099L, T1)).getCode());
    }

    @Test
    void accountingOrgGetsBizOrgsOfItsSystemAndRelations() {
        Map<Long, Set<Long>> map = ReconciliationUtil.getBizOrgIds(ids(E), T1);
        // The same set the fallback gives, keyed by the accounting org.
        assertEquals(Map.of(E, ids(E, 6000012L, 6000013L, 6000014L)), map);
        // For an org without books the whole map is null, not empty.
        assertNull(ReconciliationUtil.getBizOrgIds(ids(6000099L), T1));
    }

    @Test
    void bizOrgFindsItsAccountingOrg() {
        // 6000012 is a business org of E in system 6000501, so E is returned.
        assertEquals(ids(E), DapUtil.getAcctOrgIncludeSelf(6000012L));
    }

    @Test
    void accountingOrgIsSelfOrFromRelationsOfTypeTen() {
        // A, which owns books, gives itself.
        assertEquals(ids(A), DapUtil.getAcctOrgIncludeSelf(A));
        // 6000014 reaches E through a relation of type "10".
        assertEquals(ids(E), DapUtil.getAcctOrgIncludeSelf(6000014L));
        // 6000015's relation is of type "20" and yields no accounting org.
        assertEquals(ids(), DapUtil.getAcctOrgIncludeSelf(6000015L));
        // With this mapping row present, the type "10" relation of 6000014 no longer yields E; the
        // row is deleted in finally so later tests see the earlier data.
        TestData.sql("insert into t_ai_basedatamapping (fid, fnumber) values (6000531, '2012@2013')");
        try {
            assertEquals(ids(), DapUtil.getAcctOrgIncludeSelf(6000014L));
        } finally {
            TestData.sql("delete from t_ai_basedatamapping where fid = 6000531");
        }
    }
}
