/* Stand-in for the host platform: a forward-only cursor over query rows. */
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows of a query. The data set is its own iterator, so iterator() hands out the same cursor.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /**
     * An independent cursor over the rows not yet read.
     */
    DataSet copy();

    /**
     * The column names.
     */
    RowMeta getRowMeta();

    @Override
    void close();
}
