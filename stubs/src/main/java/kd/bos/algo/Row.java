/* Stand-in for the host platform: one row of a DataSet, read by column name ignoring case. */
package kd.bos.algo;

public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    Boolean getBoolean(String field);

    Integer getInteger(String field);
}
