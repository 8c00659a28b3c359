/*
 * Matches general-ledger account books (gl_accountbook) to an app's business books or
 * organizations for reconciliation, and returns a RecAccountBookResult. The result carries a code
 * (noBook, moreBook, notonly, Pass) and, when a match is found, the linked business IDs, the
 * accounting org and the book type. Two book layouts are handled. In the newer one, gl_accountbook
 * has a b_entry property and links are read through GLAccountBookService and BookRegisterService.
 * In the older one, each app keeps its links in its own entry table, read with SQL on the gl route
 * and chosen through the static appConfig and orgConfig maps. isNewAccountBook detects the layout
 * once and caches the answer; getAccountBookResultFromFRM uses it to pick a path, then falls back
 * to ReconciliationUtil.getBizOrgIds when no business IDs were found.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.helper.RWHelper;
import kd.fi.frm.common.model.ReconciliationParam;

/**
 * 对账核算组织查询工具类
 */
public class RecAccountBookUtil {

    /**
     * Written to only in isNewAccountBook, when probing the b_entry property fails.
     */
    private static final Log logger = LogFactory.getLog(RecAccountBookUtil.class);

    /**
     * Maps an app number to the gl_accountbook property that holds that app's business books.
     * getAcctBookByBizBook uses the value as a property name, and getAccountBookResultFromFRM uses
     * a key's presence to choose the book-based lookup. getAppConfig returns this same map
     * instance.
     */
    private static final Map<String, String> appConfig = new HashMap<>();
    /**
     * Apps linked through an org field; only its keys are read here, as a flag in
     * getAccountBookResultFromFRM.
     */
    private static final Map<String, String> orgConfig = new HashMap<>();

    static {
        appConfig.put("fa", "assetbook");
        appConfig.put("cal", "costaccount");
        appConfig.put("ar", "policybook");

        orgConfig.put("ap", "aporg");
        orgConfig.put("cas", "casorg");
    }

    public static Map<String, String> getAppConfig() {
        return appConfig;
    }

    public static final Map<String, String> getOrgConfig() {
        return orgConfig;
    }

    /**
     * 从业务账簿在对账体扩展单据配置中获取会计核算体系
     */
    public static RecAccountBookResult getAcctBookFromBiz(String tableName, long bizId, Long acctBookType) {

        RecAccountBookResult result = new RecAccountBookResult();
        List<Long> acctBookIds = new ArrayList<Long>();

        // Joins the app's entry table with the account book table and keeps only enabled books
        // (fenable '1') whose entry row points at bizId.
        String sql = "SELECT t1.fid AS fid from " + tableName + " t1 INNER JOIN t_bd_accountbooks t2 ON t1.fid = t2.fid WHERE t1.fbasedataid = ? AND t2.fenable = '1'";
        List<Object> params = new ArrayList<>();
        params.add(bizId);
        // The type condition is appended after the bizId placeholder, so the parameter order still
        // matches the placeholders.
        if (acctBookType != null) {
            sql = sql + " AND t2.fbookstypeid = ?";
            params.add(acctBookType);
        }

        try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), sql, params.toArray())) {
            for (Row row : ds) {
                // One book can appear in several joined rows, so IDs are deduplicated before
                // counting.
                if (!acctBookIds.contains(row.getLong("fid"))) {
                    acctBookIds.add(row.getLong("fid"));
                }
            }
        }

        // Only a single book can go on: none gives noBook and several give moreBook, with no other
        // result fields set.
        if (acctBookIds.size() == 0) {
            result.setCode(ReconcilationResultEnum.noBook);
            return result;
        }

        if (acctBookIds.size() > 1) {
            result.setCode(ReconcilationResultEnum.moreBook);
            return result;
        }

        // Reads back every business ID linked to the one book. If the book is shared by other
        // business records, the code is notonly; for example, book 1001 linked to bizIds 55 and
        // 56.
        Set<Long> relateBizIds = new HashSet<>(6);
        String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookIds.get(0);
        try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql)) {
            for (Row row : ds) {
                relateBizIds.add(row.getLong("fbasedataid"));
            }
        }

        if (relateBizIds.size() > 1) {
            result.setCode(ReconcilationResultEnum.notonly);
        } else {
            // Reached only when exactly one business ID is linked, e.g. book 1001 linked only to
            // 55. The book's org and type are then loaded from cache, and the result becomes Pass
            // with bizIds {55}.
            DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "org,bookstype",
                    new QFilter("id", "=", acctBookIds.get(0)).toArray());
            result.setCode(ReconcilationResultEnum.Pass);
            result.setBizIds(relateBizIds);
            result.setAcctOrgId(acctBook.getLong("org_id"));
            result.setAcctBookTypeId(acctBook.getLong("bookstype_id"));
        }

        return result;
    }

    /**
     * Same lookup without narrowing by book type.
     */
    public static RecAccountBookResult getAcctBookFromBiz(String tableName, long bizId) {
        return getAcctBookFromBiz(tableName, bizId, null);
    }

    /**
     * Newer-layout check: gathers the books found by business org and by business book, takes
     * their union, and requires exactly one book before checking that its link for this app is
     * unique.
     */
    public static RecAccountBookResult checkNewAcctBooksTypeId(ReconciliationParam param, String appId) {
        String appNumber = param.getAppNumber();
        //过滤核算账簿
        Long bizBookId = param.getBizBookId();
        Long bizOrgId = param.getOrgId();
        Set<Long> accountBookIdsFromBizOrg = GLAccountBookService.queryGlAccountBook(appId, null, bizOrgId);
        Set<Long> accountBookIdsFromBizBook = GLAccountBookService.queryGlAccountBook(appId, bizBookId, null);
        Set<Long> accountBookIds = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(accountBookIdsFromBizOrg)) {
            accountBookIds.addAll(accountBookIdsFromBizOrg);
        }
        if (!CollectionUtils.isEmpty(accountBookIdsFromBizBook)) {
            accountBookIds.addAll(accountBookIdsFromBizBook);
        }
        RecAccountBookResult result = new RecAccountBookResult();
        if (CollectionUtils.isEmpty(accountBookIds)) {
            result.setCode(ReconcilationResultEnum.noBook);
            return result;
        }

        // A null or non-positive type ID skips this narrowing. The query runs through
        // RWHelper.executeWithSlave, and each primary key is converted via its string form into a
        // Long.
        Long acctBookTypeId = param.getAcctBookTypeId();
        if (acctBookTypeId != null && acctBookTypeId > 0) {
            List<Object> bookIds = RWHelper.executeWithSlave(() -> QueryServiceHelper.queryPrimaryKeys("gl_accountbook",
                    new QFilter[]{new QFilter("id", "in", accountBookIds), new QFilter("bookstype", "=", acctBookTypeId)}, "", -1));
            accountBookIds.clear();
            bookIds.forEach(id -> accountBookIds.add(Long.parseLong(id.toString())));
            if (CollectionUtils.isEmpty(accountBookIds)) {
                result.setCode(ReconcilationResultEnum.noBook);
                return result;
            }
        }

        // Example: the org yields {10} and the business book yields {10}, so the union {10} goes
        // on; {10, 11} stops here with moreBook.
        if (accountBookIds.size() > 1) {
            result.setCode(ReconcilationResultEnum.moreBook);
            return result;
        }

        // Takes the single remaining book and reads its business links per app. More than one
        // linked ID for appNumber gives notonly; otherwise the book's org and type complete a Pass
        // result.
        Map<String, List<Long>> accountBookMap = GLAccountBookService.queryAllBizAccountBook(accountBookIds.toArray(new Long[0])[0]);
        List<Long> bizIds = accountBookMap.get(appNumber);
        if (bizIds.size() > 1) {
            result.setCode(ReconcilationResultEnum.notonly);
        } else {
            DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "org,bookstype",
                    new QFilter("id", "=", accountBookIds.toArray(new Long[0])[0]).toArray());
            result.setCode(ReconcilationResultEnum.Pass);
            result.setBizIds(new HashSet<>(bizIds));
            result.setAcctOrgId(acctBook.getLong("org_id"));
            result.setAcctBookTypeId(acctBook.getLong("bookstype_id"));
        }

        return result;
    }


    /**
     * 从业务账簿中配置的会计核算体系找出业务账簿
     */
    public static Set<Long> getAcctBookFromFRM(String appNumber, String tableName, long acctBookId) {
        // Two steps: first the business book IDs linked to the account book, then those IDs
        // extended with their orgs.
        Set<Long> bizBookIds = getAcctBookIds(tableName, acctBookId);
        return getBizBookOrgIds(appNumber, bizBookIds);
    }

    public static Set<Long> getAcctBookIds(String tableName, long acctBookId) {
        Set<Long> bizBookIds = new HashSet<>();
        // Collects every business ID in the entry table for this book; repeated rows collapse in
        // the set.
        String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
        try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql)) {
            for (Row row : ds) {
                bizBookIds.add(row.getLong("fbasedataid"));
            }
        }
        return bizBookIds;
    }

    /**
     * Looks up the app's AppBookConfig in DapCache and reads each listed book's org field. Each
     * org ID is added to the same set that was passed in, so the returned set holds both book IDs
     * and org IDs. When the app has no config, the input set comes back unchanged.
     */
    public static Set<Long> getBizBookOrgIds(String appNumber, Set<Long> bizOrgIds) {
        AppBookConfig appBookConfig = DapCache.getAppConfig().get(appNumber);
        if (appBookConfig != null) {
            DynamicObjectCollection bizBookCollection = RWHelper.executeWithSlave(() -> QueryServiceHelper.query(appBookConfig.bookEntity,
                    appBookConfig.bookEntityOrgField,
                    new QFilter[]{new QFilter("id", "in", bizOrgIds)}));
            for (DynamicObject bizBook : bizBookCollection) {
                bizOrgIds.add(bizBook.getLong(appBookConfig.bookEntityOrgField));
            }
        }
        return bizOrgIds;
    }

    /**
     * 从业务账簿直接找会计核算体系
     */
    public static RecAccountBookResult getAcctBookByBizBook(String appNumber, Long bizBookId, QFilter orgFilter,
                                                            QFilter enableFilter, Set<Long> acctBookTypeIds) {

        RecAccountBookResult result = new RecAccountBookResult();

        // The app's book property from appConfig becomes the third selected field, so appNumber is
        // expected to be one of its keys (fa, cal, ar).
        String selectFields = "bookstype.id,startperiod.id," + appConfig.get(appNumber) + ".id";

        DynamicObject[] acctBooks = BusinessDataServiceHelper.load("gl_accountbook", selectFields,
                new QFilter[]{orgFilter, enableFilter});

        // Counts the account books that list bizBookId. acctBookTypeIds is an output parameter
        // that collects each matching book's type.
        int acctBookCount = 0;
        for (DynamicObject acctBook : acctBooks) {

            DynamicObjectCollection bizBooks = (DynamicObjectCollection) acctBook.get(appConfig.get(appNumber));

            if (bizBooks == null || bizBooks.size() == 0) {
                continue;
            }

            for (DynamicObject eachBook : bizBooks) {
                if (bizBookId.longValue() == eachBook.getLong("fbasedataid_id")) {
                    // A matching book that also lists other business books ends the search at once
                    // with notonly.
                    if (bizBooks.size() > 1) {
                        result.setCode(ReconcilationResultEnum.notonly);
                        return result;
                    }
                    acctBookCount++;
                    acctBookTypeIds.add(acctBook.getLong("bookstype_id"));
                }
            }
        }

        // A count of exactly one leaves the code unset, and the caller reads the found type from
        // acctBookTypeIds. Example: two books that each list only business book 7 give a count of
        // 2 and moreBook.
        if (acctBookCount > 1) {
            result.setCode(ReconcilationResultEnum.moreBook);
        } else if (acctBookCount == 0) {
            result.setCode(ReconcilationResultEnum.noBook);
        }
        return result;
    }

    /**
     * 从业务组织找会计核算体系，再判断是否匹配bizOrgId的唯一性
     */
    public static RecAccountBookResult getAcctBook4Org(String tableName, Long bizOrgId, QFilter orgFilter,
                                                       QFilter enableFilter, Set<Long> acctBookTypeIds) {

        RecAccountBookResult result = new RecAccountBookResult();

        // Only books whose type has accounttype "1" are considered.
        QFilter booksTypeFilter = new QFilter("bookstype.accounttype", "=", "1");

        String selectFields = "id,bookstype.id,startperiod.id";

        DynamicObject[] acctBooks = BusinessDataServiceHelper.load("gl_accountbook", selectFields,
                new QFilter[]{orgFilter, enableFilter, booksTypeFilter});

        // Keeps the ID of the last book loaded. It is used only when all loaded books share a
        // single type.
        long acctBookId = 0;
        for (DynamicObject acctBook : acctBooks) {
            acctBookTypeIds.add(acctBook.getLong("bookstype_id"));
            acctBookId = acctBook.getLong("id");
        }

        // The decision counts distinct book types, not books, so two books of the same type still
        // take the single-type branch.
        if (acctBookTypeIds.size() > 1) {
            result.setCode(ReconcilationResultEnum.moreBook);
        } else if (acctBookTypeIds.size() == 0) {
            result.setCode(ReconcilationResultEnum.noBook);
        } else {

            // 核算体系存在，判断是否匹配bizOrgId的唯一性
            if (tableName != null) {
                // isCorrect4Org may return null, which leaves the code unset.
                result.setCode(isCorrect4Org(tableName, acctBookId, bizOrgId));
            } else {
                result.setCode(ReconcilationResultEnum.Pass);
            }
        }
        return result;
    }

    /**
     * Gathers the fbasedataid values (orgs) that tableName links to acctBookId and compares them
     * with bizOrgId. It returns null when nothing is found or the single value equals bizOrgId,
     * noBook when bizOrgId is absent, and moreBook when bizOrgId is one of several values.
     */
    private static ReconcilationResultEnum isCorrect4Org(String tableName, long acctBookId, Long bizOrgId) {
        if (tableName == null) {
            return null;
        }
        Set<Long> bizOrgIds = new HashSet<>();
        String sql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
        try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), sql)) {
            for (Row row : ds) {
                bizOrgIds.add(row.getLong("fbasedataid"));
            }
        }
        if (bizOrgIds.size() == 0 || (bizOrgIds.size() == 1 && bizOrgIds.contains(bizOrgId))) {
            return null;
        }
        if (bizOrgIds.size() == 1 && !bizOrgIds.contains(bizOrgId)) {
            return ReconcilationResultEnum.noBook;
        }
        if (!bizOrgIds.contains(bizOrgId)) {
            return ReconcilationResultEnum.noBook;
        }
        return ReconcilationResultEnum.moreBook;
    }

    public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long orgId, Long booksTypeId) {
        // Builds the accounting org and book type result for appNumber. It tries the app's book
        // links first, then falls back to the org mapping from ReconciliationUtil.
        boolean glAccountBookConfig = false;
        boolean appFlag = false;
        // The newer layout counts an app as configured when it is registered with
        // BookRegisterService; the older one uses the two static maps.
        boolean newAccountBook = isNewAccountBook();
        if (newAccountBook) {
            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
            if (bookRegisterInfo != null) {
                glAccountBookConfig = true;
            }
        } else {
            // appFlag also decides, further down, which DapCache map supplies the entry table
            // name.
            appFlag = appConfig.containsKey(appNumber);
            boolean orgFlag = orgConfig.containsKey(appNumber);
            glAccountBookConfig = appFlag || orgFlag;
        }

        RecAccountBookResult result = new RecAccountBookResult();
        Set<Long> bizOrgIds = null;
        if (glAccountBookConfig) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeFilter = new QFilter("bookstype", "=", booksTypeId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Finds the enabled book for this org and type on the read replica. Without one, the
            // method returns noBook at once and skips the fallback.
            DynamicObject glAccountBook = RWHelper.executeWithSlave(() -> QueryServiceHelper.queryOne(
                    "gl_accountbook", "id", new QFilter[]{orgFilter, bookTypeFilter, enableFilter}));
            if (glAccountBook == null) {
                result.setCode(ReconcilationResultEnum.noBook);
                return result;
            }
            result.setAcctOrgId(orgId);
            result.setAcctBookTypeId(booksTypeId);
            long glAccountBookId = glAccountBook.getLong("id");
            Set<Long> bizBookIds = new HashSet<>(4);
            String tableName = null;
            if (newAccountBook) {
                Map<String, List<Long>> bizAccountBookMap = GLAccountBookService.queryAllBizAccountBook(glAccountBookId);
                // An empty link map sets noBook. bizBookIds stays empty, so the fallback below
                // still runs and may replace that code.
                if (bizAccountBookMap.isEmpty()) {
                    result.setCode(ReconcilationResultEnum.noBook);
                } else {
                    List<Long> bizIds = bizAccountBookMap.get(appNumber);
                    if (!CollectionUtils.isEmpty(bizIds)) {
                        bizBookIds = new HashSet<>(bizIds);
                    }
                }
            } else {
                // The older layout reads the entry table name from DapCache; the app is known to
                // be a key of appConfig or orgConfig here.
                tableName = appFlag ? DapCache.getAppConfig().get(appNumber).acctBookEnryTableName :
                        DapCache.getOrgConfig().get(appNumber).acctBookEnryTableName;
                bizBookIds = getAcctBookIds(tableName, glAccountBookId);
            }
            if (bizBookIds.size() > 0) {
                bizOrgIds = getBizBookOrgIds(appNumber, bizBookIds);
            }
            // The accounting org itself is added to the business IDs. Example: linked book {5}
            // with org {8}, and orgId 9, gives {5, 8, 9}.
            if (bizOrgIds != null && bizOrgIds.size() > 0) {
                bizOrgIds.add(orgId);
                result.setBizIds(bizOrgIds);
            } else {
                result.setCode(ReconcilationResultEnum.noBook);
            }
        }
        // Runs whenever no business IDs were set, including apps with no book configuration at
        // all. It can replace an earlier noBook with a filled result.
        if (result.getBizIds() == null || result.getBizIds().size() == 0) {
            Set<Long> acctOrgIds = new HashSet<>(1);
            acctOrgIds.add(orgId);
            Map<Long, Set<Long>> bizOrgMap = ReconciliationUtil.getBizOrgIds(acctOrgIds, booksTypeId);
            if (bizOrgMap == null) {
                result.setCode(ReconcilationResultEnum.noBook);
            } else {
                result.setAcctOrgId(orgId);
                result.setAcctBookTypeId(booksTypeId);
                bizOrgIds = bizOrgMap.get(orgId);
                if (bizOrgIds != null && bizOrgIds.size() > 0) {
                    result.setBizIds(bizOrgIds);
                    result.setCode(null);
                } else {
                    result.setCode(ReconcilationResultEnum.noBook);
                }
            }
        }
        return result;
    }

    /**
     * The first call probes gl_accountbook metadata for b_entry. A thrown exception marks the
     * older layout. The flag is stored in the app cache, so later calls just parse the cached
     * string.
     */
    public static boolean isNewAccountBook() {
        String newGlAccountBook = AppCacheHelper.getResultCache("newGlAccountBook");
        if (!StringUtils.isEmpty(newGlAccountBook)) {
            return Boolean.parseBoolean(newGlAccountBook);
        }
        boolean newAccountBookFlag = true;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("gl_accountbook");
        try {
            mainEntityType.getProperty("b_entry");
        } catch (Exception e) {
            logger.error("Get new gl_accountbook property failed !{}", e.getMessage());
            newAccountBookFlag = false;
        }
        AppCacheHelper.putResultCache("newGlAccountBook", newAccountBookFlag);
        return newAccountBookFlag;
    }

}
