package kd.bos.ext.occ.operation.bizrule;

import static org.junit.Assert.*;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class LockTest {

    /** Whether another thread can take the key (it lets it go again at once). */
    private static boolean freeForOthers(String key) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            Lock other = new Lock();
            boolean taken = other.tryLock(key);
            other.close();
            return taken;
        }).get();
    }

    @Test
    public void keysStayTakenForOtherThreadsUntilReleased() throws Exception {
        Lock lock = new Lock();
        lock.lock("lock-a");
        lock.lock("lock-a");
        assertTrue(lock.tryLock("lock-b"));
        assertFalse(freeForOthers("lock-a"));

        lock.unLock("lock-b");
        assertTrue(freeForOthers("lock-b"));

        lock.unlockAll();
        assertTrue(freeForOthers("lock-a"));

        Lock closing = new Lock();
        assertTrue(closing.tryLock("lock-c"));
        closing.close();
        assertTrue(freeForOthers("lock-c"));
    }
}
