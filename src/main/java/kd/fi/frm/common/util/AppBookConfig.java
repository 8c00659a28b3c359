/*
 * Where one app keeps its account-book links in the older book layout: the business-book entity
 * and its org field, and the table that links gl_accountbook rows (fid) to the app's books or
 * orgs (fbasedataid).
 */
package kd.fi.frm.common.util;

/**
 * 业务账簿配置
 */
public class AppBookConfig {
    /**
     * 业务账簿实体
     */
    public final String bookEntity;
    /**
     * 业务账簿的组织字段
     */
    public final String bookEntityOrgField;
    /**
     * 核算账簿关联业务账簿（或组织）的多选基础资料表
     */
    public final String acctBookEnryTableName;

    public AppBookConfig(String bookEntity, String bookEntityOrgField, String acctBookEnryTableName) {
        this.bookEntity = bookEntity;
        this.bookEntityOrgField = bookEntityOrgField;
        this.acctBookEnryTableName = acctBookEnryTableName;
    }
}
