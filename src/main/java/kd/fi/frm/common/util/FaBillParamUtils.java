/*
 * Reads parameter records from fa_billparam matching a key, the fixed cloud and app ids and enable
 * true, optionally narrowed to one org. queryOne loads a single record through the cache, while
 * query returns all matching rows including their org. Every typed getter goes through
 * getStringValue and queryOne, then converts the text. comma and join build the select-field
 * strings used by both queries.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单据参数(fa_billparam)读取工具
 */
public class FaBillParamUtils {
    private static Log log = LogFactory.getLog(FaBillParamUtils.class);

    /**
     * 固定的云和应用标识。即 财务云-总账
     */
    private static final String CLOUD_ID = "83bfebc8000002ac";// 财务云
    private static final String APP_ID = "1VUEMJU4W57X";     // 总账

    /**
     * 单据对应实体固定字段
     */
    public static final String ID = "id";
    public static final String ENTITYNAME = "fa_billparam";
    public static final String BIZCLOUD = "bizcloud";
    public static final String BIZAPP = "bizapp";
    public static final String ORG = "org";
    public static final String PARAM = "param";
    public static final String VALUE = "value";
    public static final String DESCRIPTION = "description";
    public static final String ENABLE = "enable";
    public static final String SYSPRE = "syspre";
    /** 通用分隔符 逗号 */
    public static final String COMMA = ",";

    /**
     * 基础参数获取 - null-默认组织的获取
     */
    public static DynamicObject queryOne(Long orgId, String paramKey) {

        // An empty key returns null without querying.
        if(StringUtils.isEmpty(paramKey)) return null;

        QFilter filter = new QFilter(PARAM, "=", paramKey);
        filter.and(BIZCLOUD, "=", CLOUD_ID);
        filter.and(BIZAPP, "=", APP_ID);
        filter.and(ENABLE, "=", true);
        // A null or zero org adds no org condition, so records of every org match.
        if (orgId != null && orgId != 0) filter.and(ORG, "=", orgId);

        try {
            return BusinessDataServiceHelper.loadSingleFromCache(
                    ENTITYNAME, comma(ID, VALUE, "value_tag", DESCRIPTION, ENABLE, SYSPRE), new QFilter[]{filter});
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * 基础参数获取 - null-默认组织的获取
     */
    public static DynamicObjectCollection query(Long orgId, String paramKey) {

        if(StringUtils.isEmpty(paramKey)) return null;

        QFilter filter = new QFilter(PARAM, "=", paramKey);
        filter.and(BIZCLOUD, "=", CLOUD_ID);
        filter.and(BIZAPP, "=", APP_ID);
        filter.and(ENABLE, "=", true);
        if (orgId != null && orgId != 0) filter.and(ORG, "=", orgId);
        // Unlike queryOne this also selects org, since several orgs' rows can be returned.
        String selectFields = comma(ID, ORG, VALUE, "value_tag", DESCRIPTION, ENABLE, SYSPRE);

        try {
            return QueryServiceHelper.query(
                    ENTITYNAME, selectFields, new QFilter[]{filter});
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * 取STRING值
     * @param orgId
     * @param paramKey
     * @return
     */
    public static String getStringValue(Long orgId, String paramKey, boolean returnTag){
        DynamicObject paramObj = queryOne(orgId, paramKey);
        // A missing record or failed lookup yields null.
        if (paramObj == null) return null;
        // returnTag reads value_tag instead of value.
        return paramObj.getString(returnTag?"value_tag":VALUE);

    }

    /**
     * 取INTEGER值
     * @param orgId
     * @param paramKey
     * @return
     */
    public static Integer getIntegerValue(Long orgId, String paramKey){
        String valueStr = getStringValue(orgId, paramKey, false);
        // Missing or empty gives null; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr)?null:Integer.parseInt(valueStr);
    }

    /**
     * 取INTEGER值
     * @param orgId
     * @param paramKey
     * @param defVal
     * @return
     */
    public static Integer getIntegerValue(Long orgId, String paramKey, int defVal){
        String valueStr = getStringValue(orgId, paramKey, false);
        // The default covers only missing or empty values; non-numeric text still throws.
        return StringUtils.isEmpty(valueStr)?defVal:Integer.parseInt(valueStr);
    }

    /**
     * 取LONG值
     * @param orgId
     * @param paramKey
     * @return
     */
    public static Long getLongValue(Long orgId, String paramKey){
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr)?null:Long.parseLong(valueStr);
    }

    /**
     * 取BOOLEAN值
     * @param orgId
     * @param paramKey
     * @return
     */
    public static boolean getBooleanValue(Long orgId, String paramKey){
        String valueStr = getStringValue(orgId, paramKey, false);
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text reads as
        // false.
        return StringUtils.isEmpty(valueStr)?false:Boolean.parseBoolean(valueStr);
    }

    /**
     * 取BOOLEAN值
     * @param orgId
     * @param paramKey
     * @param defVal
     * @return
     */
    public static boolean getBooleanValue(Long orgId, String paramKey, boolean defVal){
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr)?defVal:Boolean.parseBoolean(valueStr);
    }

    /**
     * 取BigDecimal值
     * @param orgId
     * @param paramKey
     * @return
     */
    public static BigDecimal getBigDecimalValue(Long orgId, String paramKey){
        String valueStr = getStringValue(orgId, paramKey, false);
        // Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        return StringUtils.isEmpty(valueStr)?null:new BigDecimal(valueStr);
    }


    /////// 通用方法部分
    /**
     * 设置逗号分隔字符串
     * @param strs
     * @return
     */
    public static String comma(String... strs) {
        return join(COMMA, strs);
    }
    /**
     * 字符串连接中指定分隔符
     * 例如 A、B、C、D 分别设置不同的分隔符后 输出为：
     * <pre>
     * 加入分隔符|： A|B|C|D
     * 加入分隔符::： A::B::C::D
     * <pre/>
     * @param separator
     * @param arr
     * @return
     */
    public static String join(String separator, String... arr) {
        // The varargs array is forwarded as Object[] to the array overload.
        return join(arr, separator);
    }
    /**
     * 数组转字符串，使用指定分隔符
     * @param arr
     * @param separator
     * @return
     */
    public static String join(Object[] arr, String separator) {
        // A separator is appended after every element and cut at its last occurrence. Example:
        // {"id","value"} with "," builds "id,value," and returns "id,value". An empty array
        // returns null, and null elements appear as "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(separator);
        }
        if(sb.length()>0){
            return sb.substring(0,sb.lastIndexOf(separator));
        }else{
            return null;
        }
    }

}
