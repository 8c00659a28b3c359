/* Stand-in for the host platform: flat query rows keyed by the select items, read through the ORM. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(DataStore.query(entity, selectFields, filters, orderBy));
        return rows;
    }

    /**
     * The first matching row, or null.
     */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Primary keys of the matching records; top -1 means all.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : DataStore.select(entity, filters, orderBy)) {
            if (top < 0 || ids.size() < top) {
                ids.add(record.getPkValue());
            }
        }
        return ids;
    }

    /**
     * The platform runs this query in the database. This stub ignores algoKey and reads every
     * matching row at once into an in-memory MemDataSet. Its column names are the second element
     * of each item that DataStore.selectItems parses from selectFields.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> columns = new ArrayList<>();
        DataStore.selectItems(selectFields).forEach(item -> columns.add(item[1]));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.query(entity, selectFields, filters, orderBy)) {
            rows.add(columns.stream().map(row::get).toArray());
        }
        return new MemDataSet(columns, rows);
    }
}
