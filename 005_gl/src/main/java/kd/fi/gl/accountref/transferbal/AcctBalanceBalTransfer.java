/*
 * Balance-table version of the account transfer, using the BalanceCal lock and fixed handler
 * chains. The transfer chain reads balances, rolls auxiliary items up to leaf level, transfers
 * them, adjusts later balances not in the transfer, and saves both balance tables. The reversal
 * chain reads the transferred data, restores later balances and saves.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.handler.AssgrpCollectHandler;
import kd.fi.gl.accountref.handler.BalDataTransHandler;
import kd.fi.gl.accountref.handler.BalanceDataHandler;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.handler.SaveAcctSumBalDataHandler;
import kd.fi.gl.accountref.handler.SaveBalDataHandler;
import kd.fi.gl.accountref.handler.UpdateNoRefFutureBalHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransBalanceDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveBalDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransUpdateFutrueBalHandler;
import kd.fi.gl.lock.LockKey;

/**
 * @Description 科目版本化结转-账户余额结转
 */
public class AcctBalanceBalTransfer extends AbstractAccountRefBalTransfer {

    public AcctBalanceBalTransfer(AccountRefContext accountRefContext) {
        super(accountRefContext);
    }

    @Override
    protected LockKey getLockKey() {
        return LockKey.BalanceCal;
    }

    @Override
    protected List<IBalDataHandler> buildHandlers() {
        // Order matters: each handler works on what earlier handlers placed in the shared batch
        // context, and the save steps come last.
        List<IBalDataHandler> handlers = new ArrayList<>(8);
        handlers.add(new BalanceDataHandler());  // 读取余额结转数据
        handlers.add(new AssgrpCollectHandler());  // 辅助项汇总成末级
        handlers.add(new BalDataTransHandler());  // 余额结转
        handlers.add(new UpdateNoRefFutureBalHandler()); // 更新未参与结转的后续余额
        handlers.add(new SaveBalDataHandler()); // 保存余额数据
        handlers.add(new SaveAcctSumBalDataHandler()); // 保存汇总余额表数据
        return handlers;
    }

    @Override
    protected List<IBalDataHandler> buildUnTransHandlers() {
        // The batches may run in parallel, but within a batch these three handlers still run in
        // this order.
        List<IBalDataHandler> handlers = new ArrayList<>(8);
        handlers.add(new UnTransBalanceDataHandler()); // 读取结转后的余额数据
        handlers.add(new UnTransUpdateFutrueBalHandler()); // 恢复后续余额
        handlers.add(new UnTransSaveBalDataHandler()); // 保存数据
        return handlers;
    }

}
