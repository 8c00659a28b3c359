/*
 * Looks up bd_period records: the period of a given type whose date range contains a date, and the
 * period directly before a given period within the same period type. The previous-period query
 * reads through RWHelper.executeWithSlave and then loads the full record from cache.
 */
package kd.fi.frm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.helper.RWHelper;

public class PeriodUtil {
    /**
     * 根据日期获取期间
     * @param date
     * @param periodType
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType){
        String selectField= "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        return getPeriodByDate(date,selectField, periodType);
    }


  /**
     * 根据日期和期间类型取得期间
     */
    private static DynamicObject getPeriodByDate(Date date,String selectField,long periodType) {
        // Both bounds are inclusive, so a date on a period's first or last day belongs to that
        // period.
        QFilter beginFilter = new QFilter("beginDate", "<=", date);
        QFilter endFilter = new QFilter("enddate", ">=", date);
        QFilter typeFilter = new QFilter("periodtype","=",periodType);

        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", selectField, new QFilter[]{beginFilter, endFilter,typeFilter});

    }

    /**
     * 根据期间获取上一期间
     * @param curPeriodId
     * @return
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        // A null id gives null; any other id must parse as a long.
        if (curPeriodId == null)
            return null;
        String entityName = "bd_period";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(curPeriodId.toString()), entityName, "periodtype,periodyear,periodnumber");
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();

        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        // pfilter combines a same-year, lower-period-number condition with an earlier-year
        // condition. Example: period 1 of year Y matches only earlier years, so the last period of
        // year Y-1 comes first.
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        return RWHelper.executeWithSlave(() -> {
            // Sorted by year, then number, both descending, so the first row is the latest earlier
            // period; with no earlier period null is returned.
            DynamicObjectCollection cols = QueryServiceHelper.query(entityName,"id",new QFilter[]{filterType,pfilter},"periodyear desc, periodnumber desc");
            if(cols.size()>0){
                //按年度、期间号倒序后的第一条即为上一期间
                return BusinessDataServiceHelper.loadSingleFromCache(cols.get(0).getLong("id"),entityType);
            }
            return null;
        });
    }
}
