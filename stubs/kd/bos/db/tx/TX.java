// Stand-in for the host platform's kd.bos.db.tx.TX: opens transactions. Each thread writes into
// its innermost open transaction.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** A new transaction, independent of any transaction already open. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    /** Records the row as it was before a change, in the thread's innermost open transaction. */
    public static void logChange(String entityKey, Object id, Map<String, Object> before) {
        TXHandle handle = OPEN.get().peek();
        if (handle != null) {
            handle.log(entityKey, id, before);
        }
    }
}
