// Stand-in for the host platform's kd.bos.db.tx.TXHandle: an open transaction. Its changes stay
// only after commit(); closing it otherwise, or after markRollback(), undoes them.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.HostDatabase;

public class TXHandle implements AutoCloseable {
    private final List<Object[]> undoLog = new ArrayList<>();
    private boolean rollback;
    private boolean committed;
    private boolean closed;

    void log(String entityKey, Object id, Map<String, Object> before) {
        undoLog.add(new Object[]{entityKey, id, before});
    }

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
        if (!rollback) {
            committed = true;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this);
        // Here a handle closed without commit() undoes its changes, while the platform's handle
        // commits on close unless markRollback() was called.
        if (!committed) {
            for (int i = undoLog.size() - 1; i >= 0; i--) {
                Object[] change = undoLog.get(i);
                HostDatabase.get().restore((String) change[0], change[1], (Map<String, Object>) change[2]);
            }
        }
        undoLog.clear();
    }
}
