// Stand-in for the host platform's kd.bos.list.BillList: a list control and its selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillList {

    private final List<Object> selectedRows = new ArrayList<>();

    /** The primary keys of the rows the user selected. */
    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    /** The host (the user) selects rows by primary key. */
    public void select(Object... pkValues) {
        selectedRows.addAll(Arrays.asList(pkValues));
    }
}
