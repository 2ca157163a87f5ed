/*
 * Wraps DLock reentrant distributed locks, one per string key, and records each key it acquires so
 * unlockAll or close can release them together. lock blocks until the lock is held; tryLock makes
 * a bounded number of attempts and logs the time spent creating the lock and the outcome of each
 * attempt. Every release creates a new DLock handle for the key instead of reusing the handle that
 * acquired it.
 */
package kd.bos.ext.occ.operation.bizrule;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Lock {
    private static final Log logger = LogFactory.getLog(Lock.class);
	/**
	 * Wait passed to each DLock.tryLock attempt; with MAX_TRY_LOCK_NUM at 10, a key that never
	 * frees up costs ten waits of 300, 3000 in all, before tryLock returns false.
	 */
	private static final long WAIT_TIME = 300;
	private static final int MAX_TRY_LOCK_NUM = 10;
	/**
	 * Keys in the order they were acquired by lock or tryLock; a key locked twice appears twice.
	 */
	private final List<String> successfulLockKeys = new LinkedList<>();
	
	public Lock() {

	}
	
	/**
	 * The key is recorded only after lock() returns, so if acquiring throws, unlockAll will not
	 * try to release it.
	 */
	public void lock(String lockKey) {
		DLock reentrantLock = DLock.createReentrant(lockKey);
        reentrantLock.fastMode();
		reentrantLock.lock();
		successfulLockKeys.add(lockKey);
	}
	
	public boolean tryLock(String lockKey) {

		long createReeLockStartTime = System.currentTimeMillis();
	    logger.info("资金池分布式锁创建开始DLock.createReentrant Start："+createReeLockStartTime+"({})", new Date(createReeLockStartTime));

		DLock reentrantLock = DLock.createReentrant(lockKey);
		reentrantLock.fastMode();
	    logger.info("资金池分布式锁创建开始DLock.createReentrant(lockKey)：{ } ", lockKey);

		long createReeLockEndTime = System.currentTimeMillis();
	    logger.info("资金池分布式锁创建开始DLock.createReentrant End："+createReeLockEndTime+"({})", new Date(createReeLockEndTime));
	    logger.info("资金池分布式锁创建开始DLock.createReentrant 耗时： {}  ms", (createReeLockEndTime - createReeLockStartTime));

	    /*
	     * 获取锁
	     */
	    logger.info("资金池尝试获取锁 reentrantLock.tryLock Start!");
		boolean getLockSuccess = false;
		// Stops at the first successful attempt; after ten failures getLockSuccess is still false
		// and the key is not recorded.
		for (int num = 0; num < MAX_TRY_LOCK_NUM; num++) {
			logger.info("资金池尝试获取锁 reentrantLock.tryLock 第{}次：", num + 1);
			getLockSuccess = reentrantLock.tryLock(WAIT_TIME);
			if (getLockSuccess) {
				successfulLockKeys.add(lockKey);
				logger.info("资金池尝试获取锁 reentrantLock.tryLock 第{}次 结果： 成功！", num + 1);
			    logger.info("资金池尝试获取锁 reentrantLock.tryLock lockKey：{} ", lockKey);
				break;
			}
		    logger.info("资金池尝试获取锁 reentrantLock.tryLock 第{}次 结果： 失败！", num + 1);
		}
		
		long tryLockEndTime = System.currentTimeMillis();
	    logger.info("资金池分布式锁创建开始reentrantLock.tryLock End："+tryLockEndTime+"({})", new Date(tryLockEndTime));

		return getLockSuccess;
	}
	
	public void unlockAll() {
	  // Releases in acquisition order by key.
	  for (String lockKey : successfulLockKeys) {
		  DLock reentrantLock = DLock.createReentrant(lockKey);
		  reentrantLock.unlock();
		  logger.info("资金池分布式锁锁释放lockKey： " + lockKey);
	  }
	}
	
	/**
	 * Releases one key directly and leaves successfulLockKeys as it is.
	 */
	public void unLock(String key) {
	    DLock reentrantLock = DLock.createReentrant(key);
	    reentrantLock.unlock();
	}
	
	/**
	 * Same release as unlockAll, plus a log of when release finished.
	 */
	public void close() {
        unlockAll();
        
        long closeTime = System.currentTimeMillis();
        logger.info("资金池分布式锁释放closeTime End："+closeTime+"{}", new Date(closeTime));
	}
}
