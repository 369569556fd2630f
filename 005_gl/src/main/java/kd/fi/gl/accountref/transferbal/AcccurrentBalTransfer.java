/*
 * Moves current-account balances for an account-table version change by running three steps in
 * order on one context: read, transfer, save. It uses the reciprocal lock key and has no undo
 * steps.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.handler.AcccurrentTransHandler;
import kd.fi.gl.accountref.handler.IBalDataHandler;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.lock.LockKey;

/**
 * @Description 科目版本化结转-往来余额结转
 */
public class AcccurrentBalTransfer extends AbstractAccountRefBalTransfer {

    public AcccurrentBalTransfer(AccountRefContext accountRefContext) {
        super(accountRefContext);
    }

    @Override
    protected LockKey getLockKey() {
        return LockKey.Reciprocal;
    }

    @Override
    protected List<IBalDataHandler> buildHandlers() {
        // Order matters: the transfer step works on what the read step put in the context, and the
        // save step writes its result.
        List<IBalDataHandler> handlers = new ArrayList<>(4);
        handlers.add(new AcccurrentDataHandler()); // 读取往来数据
        handlers.add(new AcccurrentTransHandler()); // 往来结转
        handlers.add(new SaveAcccurrentDataHandler()); // 保存往来数据
        return handlers;
    }

    @Override
    protected List<IBalDataHandler> buildUnTransHandlers() {
        // Current-account rows are moved in place, so there are no carried balances to take back.
        return new ArrayList<>(0);
    }
}
