/*
 * Loads the account-level mapping one org at a time. On the first transfer for an org, it builds
 * an eager AccountLevelTransfer for that org alone and merges its table. It then answers from the
 * accumulated table, reusing the settings given at construction for every load.
 */
package kd.fi.gl.report.subledger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 按层级合并的业务核算科目转换，只加载传入Org对应的数据
 * 
 *
 */
public class AccountLevelTransferLazy implements IAccountLevelTransfer {

    private static final Log LOG = LogFactory.getLog(AccountLevelTransferLazy.class);

    private final Table<Long, Long, Long> org2Mid2LevelId = HashBasedTable.create();

    private final Long acctTableID;

    private final QFilter[] extF;

    private final int level;

    private final Long workPeriodID;

    public AccountLevelTransferLazy(Long acctTableID, Long workPeriodID, int level, QFilter... extF) {
        this.acctTableID = acctTableID;
        this.level = level;
        this.extF = extF;
        this.workPeriodID = workPeriodID;
    }

    @Override
    public Long transfer(Long org, Long mid) {
        // An org whose query returns no accounts adds no row, so it is queried again on every
        // call.
        if (!org2Mid2LevelId.containsRow(org)) {
            org2Mid2LevelId.putAll(new AccountLevelTransfer(new Long[] {org}, acctTableID, workPeriodID, level, extF).getTransferTable());
        }
        Long midOnLevel = org2Mid2LevelId.get(org, mid);
        // A missing mapping returns the given master id.
        return midOnLevel == null ? mid : midOnLevel;
    }
}
