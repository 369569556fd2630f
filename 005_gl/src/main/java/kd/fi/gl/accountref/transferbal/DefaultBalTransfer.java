/*
 * Supplies the default (non-summary) balance transfer with the lock key it runs under and its two
 * handler chains: five handlers for carrying balances to the new account table version and three
 * for undoing that transfer. Each build method returns a new list on every call, so a caller may
 * change the list it gets. Both chains read balance data first and save last.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.handler.AssgrpCollectHandler;
import kd.fi.gl.accountref.handler.BalDataTransHandler;
import kd.fi.gl.accountref.handler.BalanceDataHandler;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.handler.SaveBalDataHandler;
import kd.fi.gl.accountref.handler.UpdateNoRefFutureBalHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransBalanceDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveBalDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransUpdateFutrueBalHandler;
import kd.fi.gl.lock.LockKey;

/**
 * @Description 科目版本化结转-默认余额结转（不含科目汇总余额）
 */
public class DefaultBalTransfer extends AbstractAccountRefBalTransfer {

    public DefaultBalTransfer(AccountRefContext accountRefContext) {
        super(accountRefContext);
    }

    @Override
    protected LockKey getLockKey() {
        // The transfer uses the BalanceCal lock key rather than a key of its own.
        return LockKey.BalanceCal;
    }

    @Override
    protected List<IBalDataHandler> buildHandlers() {
        // 8 is only the starting capacity; five handlers are added.
        List<IBalDataHandler> handlers = new ArrayList<>(8);
        handlers.add(new BalanceDataHandler());
        handlers.add(new AssgrpCollectHandler());
        // The transfer step comes after the assist groups are collected and before future balances
        // are updated and saved.
        handlers.add(new BalDataTransHandler());
        handlers.add(new UpdateNoRefFutureBalHandler());
        handlers.add(new SaveBalDataHandler());
        return handlers;
    }

    @Override
    protected List<IBalDataHandler> buildUnTransHandlers() {
        // The undo chain has no assist group collection or transfer step. It only reads, updates
        // future balances and saves.
        List<IBalDataHandler> handlers = new ArrayList<>(4);
        handlers.add(new UnTransBalanceDataHandler());
        handlers.add(new UnTransUpdateFutrueBalHandler());
        handlers.add(new UnTransSaveBalDataHandler());
        return handlers;
    }
}
