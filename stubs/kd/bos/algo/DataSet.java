// Stand-in for the host platform's kd.bos.algo.DataSet: the rows of a query, with their columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<String> fieldNames, List<Object[]> values) {
        this.rowMeta = new RowMeta(fieldNames.toArray(new String[0]));
        for (Object[] row : values) {
            rows.add(field -> row[Arrays.asList(rowMeta.getFieldNames()).indexOf(field)]);
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Releases the rows of the query. */
    public void close() {
        rows.clear();
    }
}
