/*
 * Fixed account-book link settings of the older book layout, keyed by app number. getAppConfig
 * holds the apps linked through business books (fa, cal, ar); getOrgConfig holds the apps linked
 * directly through orgs (ap, cas), whose linked ids are already org ids. Each table is the
 * multi-select table of the matching gl_accountbook property. Both maps are read-only.
 */
package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 账簿关联配置缓存
 */
public class DapCache {

    private static final Map<String, AppBookConfig> APP_CONFIG;

    private static final Map<String, AppBookConfig> ORG_CONFIG;

    static {
        Map<String, AppBookConfig> appConfig = new HashMap<>(4);
        appConfig.put("fa", new AppBookConfig("fa_assetbook", "org", "t_bd_accountbook_assetbook"));
        appConfig.put("cal", new AppBookConfig("cal_costaccount", "org", "t_bd_accountbook_costaccount"));
        appConfig.put("ar", new AppBookConfig("ar_policybook", "org", "t_bd_accountbook_policybook"));
        APP_CONFIG = Collections.unmodifiableMap(appConfig);

        Map<String, AppBookConfig> orgConfig = new HashMap<>(4);
        orgConfig.put("ap", new AppBookConfig("bos_org", "id", "t_bd_accountbook_aporg"));
        orgConfig.put("cas", new AppBookConfig("bos_org", "id", "t_bd_accountbook_casorg"));
        ORG_CONFIG = Collections.unmodifiableMap(orgConfig);
    }

    /**
     * Private, so the class only offers static methods.
     */
    private DapCache() {
    }

    public static Map<String, AppBookConfig> getAppConfig() {
        return APP_CONFIG;
    }

    public static Map<String, AppBookConfig> getOrgConfig() {
        return ORG_CONFIG;
    }
}
