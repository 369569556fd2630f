/*
 * Moves balances from old accounts to the new accounts they map to, or reverses such a move, by
 * running a chain of handlers over batches of old account IDs. Subclasses supply the lock key and
 * the two handler chains. Transfer runs the batches one after another, and the first failure stops
 * the rest. Reversal runs inside the same lock call but hands each batch to the thread pool. It
 * then waits for every batch and rethrows the first recorded error.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.constant.AcctSumBalContext;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

/**
 * @Description 科目版本化结转抽象类
 */
public abstract class AbstractAccountRefBalTransfer implements IAccountRefBalTransfer {

    /**
     * Shared source for every batch; each batch builds its own SingleAccountRefContext from it.
     */
    private AccountRefContext context;

    protected static final int INIT_CAPACITY = 1024; // 集合初始容量

    private static final int SPLIT_QUERY_COUNT = 20; // 分批查询的科目数

    private static final Log logger = LogFactory.getLog(BalanceTransferUtils.class);


    public AbstractAccountRefBalTransfer(AccountRefContext accountRefContext) {
        this.context = accountRefContext;

    }


    /**
     * 获取加锁KEY
     */
    protected abstract LockKey getLockKey();

    /**
     * 加载结转处理器
     */
    protected abstract List<IBalDataHandler> buildHandlers();

    /**
     * 加载取消结转处理器
     */
    protected abstract List<IBalDataHandler> buildUnTransHandlers();

    @Override
    public void transBal() {
        // The lock is keyed by org, book type and the subclass key; the whole transfer runs inside
        // this lambda.
        Lock.tryLock(context.getOrgId(), context.getBookTypeId(), getLockKey(), () -> {
            process();
        });
    }

    @Override
    public void transBalWithoutBalLock() {
        process();
    }


    private void process() {
        // The handler list is built once and reused for every batch, so handlers should keep
        // per-batch state in the context they receive.
        List<Set<Long>> splitAccountIds = splitAccountFilter(context.getAcctTblRef());
        List<IBalDataHandler> handlers = buildHandlers();
        for (Set<Long> splitAccountIdSet : splitAccountIds) {
            try {
                // A fresh context and summary-balance context per batch keeps one batch's data
                // from leaking into the next.
                SingleAccountRefContext accountRefCtx = new SingleAccountRefContext(context);
                accountRefCtx.setAcctSumBalCtx(new AcctSumBalContext());
                accountRefCtx.setOldAccountIds(splitAccountIdSet);
                for (IBalDataHandler handler : handlers) {
                    // A handler can close the context to skip the remaining handlers for this
                    // batch only; the next batch still runs.
                    if (accountRefCtx.isClosed()) {
                        break;
                    }
                    handler.handle(accountRefCtx);
                }
            } catch (Exception e) {
                logError(e);
                // Rethrowing stops the loop, so later batches are not processed, while earlier
                // batches have already passed through all handlers.
                throw e;
            }
        }
    }

    @Override
    public void unTransBal() {
        Lock.tryLock(context.getOrgId(), context.getBookTypeId(), getLockKey(), () -> {
            List<Set<Long>> splitAccountIds = splitAccountFilter(context.getAcctTblRef());
            // One count per batch; with no batches the count is zero and await returns at once.
            final CountDownLatch countDownLatch = new CountDownLatch(splitAccountIds.size());
            final AtomicReference<Exception> firstError = new AtomicReference<>();
            List<IBalDataHandler> handlers = buildUnTransHandlers();
            for (Set<Long> splitAccountIdSet : splitAccountIds) {
                // Batches run in parallel on the pool, unlike process(), so handlers must not
                // depend on another batch's results; the first exception is recorded and rethrown
                // to the caller after all batches finish.
                ThreadService.execute(() -> {
                    try {
                        SingleAccountRefContext accountRefCtx = new SingleAccountRefContext(context);
                        accountRefCtx.setAcctSumBalCtx(new AcctSumBalContext());
                        accountRefCtx.setOldAccountIds(splitAccountIdSet);
                        for (IBalDataHandler handler : handlers) {
                            if (accountRefCtx.isClosed()) {
                                // Return only ends this batch's task; finally still counts the
                                // latch down.
                                return;
                            }
                            handler.handle(accountRefCtx);
                        }
                    } catch (Exception e) {
                        logError(e);
                        // Only the first error is kept; later ones are logged but not rethrown.
                        firstError.compareAndSet(null, e);
                        throw e;
                    } finally {
                        countDownLatch.countDown();
                    }
                }, TaskType.GL_ACCOUNT_REF_UNTRANS_BAL);
            }
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // After an interrupt the wait ends and only the errors recorded so far are
                // checked.
                logError(e);
            }
            Exception err = firstError.get();
            // RuntimeExceptions are rethrown unchanged; any other exception is wrapped.
            if (err instanceof RuntimeException) {
                throw (RuntimeException) err;
            }
            if (err != null) {
                throw new RuntimeException(err);
            }
        });
    }


    /**
     * 记录错误日志
     */
    protected void logError(Exception e) {
        logger.error("科目版本化余额结转日志：" + e);
    }

    /**
     * 将新科目对应的旧科目分批，每批累计达到20个科目即成一批，剩余科目为最后一批
     *
     * @param acctTblRef 科目结转关系表
     */
    private List<Set<Long>> splitAccountFilter(AccountTableRef acctTblRef) {
        // Old IDs accumulate per new account, and a batch closes once it holds at least 20, so a
        // batch can exceed 20. For example, 15 old IDs then 8 more give one batch of 23. The old
        // IDs of one new account never span two batches, and with no new accounts the result is
        // empty.
        Set<Long> newAccountIds = acctTblRef.getNewAccountIdSet();
        List<Set<Long>> splitAccountIds = new ArrayList<>(INIT_CAPACITY);
        Set<Long> tmpAcctIds = new HashSet<>(INIT_CAPACITY);
        for (Long newId : newAccountIds) {
            Set<Long> oldAccountIds = acctTblRef.getOldAccountIds(newId);
            tmpAcctIds.addAll(oldAccountIds);
            if (tmpAcctIds.size() >= SPLIT_QUERY_COUNT) {
                splitAccountIds.add(tmpAcctIds);
                tmpAcctIds = new HashSet<>(INIT_CAPACITY);
            }
        }
        if (tmpAcctIds.size() > 0) {
            splitAccountIds.add(tmpAcctIds);
        }
        return splitAccountIds;
    }

}
