/*
 * Runs one balance-initialisation batch for one book as a task: call builds a fresh
 * DetailBalanceUpdate, runs update on the stored batch and book, and returns true, while any
 * exception from update passes out to the caller.
 */
package kd.fi.gl.opplugin.closeinit;

import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.closeinit.BatchInitInfo;

public class UpdateBalThread implements Callable<Boolean> {

    private BatchInitInfo batchInitInfo;
    private DynamicObject book;

    public UpdateBalThread(BatchInitInfo batchInitInfo, DynamicObject book){
        this.batchInitInfo = batchInitInfo;
        this.book = book;
    }

    @Override
    public Boolean call() throws Exception {
        BalanceUpdate balanceUpdate = new DetailBalanceUpdate();
        balanceUpdate.update(this.batchInitInfo, book);
        return true;
    }
}
