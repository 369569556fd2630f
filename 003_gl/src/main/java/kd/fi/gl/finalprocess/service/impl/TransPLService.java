package kd.fi.gl.finalprocess.service.impl;

import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.info.scheme.TransPLScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * 损益结转方案服务: the accounts a profit-and-loss transfer scheme may use, in the account table
 * version of the book's current period.
 */
public class TransPLService extends AbstractEndingProcessingService {

    private final TransPLScheme scheme;

    /**
     * The scheme must not be null, because the overrides below call it directly.
     */
    public TransPLService(TransPLScheme scheme) {
        this.scheme = scheme;
    }

    public TransPLScheme getScheme() {
        return scheme;
    }

    @Override
    protected AccountBookInfo getAccountBookInfo() {
        // Book and current period both come from the same scheme, so they always belong to one
        // book.
        return scheme.getAccountBookInfo();
    }

    @Override
    protected long getCurPeriodId() {
        return scheme.getCurPeriodId();
    }
}
