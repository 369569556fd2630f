/*
 * Holds the settings for one run that resolves account references: organisation, book type, date,
 * period and account table reference. The constructor builds fresh assist and account caches. It
 * also loads the period and works out its year, the previous period and whether the two periods
 * fall in different years. An unknown period id fails at once with KDBizException. There are no
 * setters, so every value stays fixed after construction. The period and cache getters are
 * protected; SingleAccountRefContext exposes them publicly by forwarding.
 */
package kd.fi.gl.accountref.constant;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * <p>账户引用解析上下文信息</p>
 * 
 */
public class AccountRefContext {
    //核算组织ID
    private Long orgId;
    //账簿类型ID
    private Long bookTypeId;
    //业务日期
    private Date date;
    //业务期间ID
    private Long periodId;
    //上期期间ID
    private Long prePeriodId;
    //期间的年
    private int periodYear;
    //上期与本期是否存在跨年关系
    private boolean isCrossYear;
    //科目表引用
    private AccountTableRef acctTblRef;
    //辅助信息缓存
    private AssistCache assistCache;
    //账户信息缓存
    private AccountCache accountCache;
    /**
     * Key of the year property, read from both the current and the previous bd_period record.
     */
    private static final String PERIOD_YEAR = "periodyear";//year


    /**
     * AccountCache receives this object while the constructor is still running. At that point
     * orgId through acctTblRef are set, but periodYear, prePeriodId and isCrossYear are not yet.
     * The boolean passed is true only for BalTransferType.ACCCURRENT.
     */
    public AccountRefContext(Long orgId, Long bookTypeId, Date date,
        Long periodId, AccountTableRef acctTblRef,BalTransferType balTransferType) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.date = date;
        this.periodId = periodId;
        this.acctTblRef = acctTblRef;
        assistCache = new AssistCache();
        accountCache = new AccountCache(this, BalTransferType.ACCCURRENT == balTransferType);
        // Returns null when no bd_period record has this id. The exception message then includes
        // the id.
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (curPeriod == null) {
            throw new KDBizException(String
                .format(ResManager.loadKDString("期间%s找不到对应数据，请校验传入的期间参数正确性。", "AccountRefContext_0",
                    "fi-gl-common", new Object[] {}), periodId));
        }
        this.periodYear = curPeriod.getInt(PERIOD_YEAR);


        // When there is no previous period, prePeriodId falls back to periodId itself and
        // isCrossYear is false. Otherwise the flag is true exactly when the two records'
        // periodyear values differ.
        DynamicObject previousPeriod = GLUtil.getPreviousPeriod(periodId);
        if(previousPeriod == null) {
            prePeriodId = periodId;
            isCrossYear = false;
        } else {
            prePeriodId = previousPeriod.getLong("id");
            isCrossYear = previousPeriod.getInt(PERIOD_YEAR) != curPeriod.getInt(PERIOD_YEAR);
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Date getDate() {
        return date;
    }

    protected Long getPeriodId() {
        return periodId;
    }

    public AccountTableRef getAcctTblRef() {
        return acctTblRef;
    }

    protected AssistCache getAssistCache() {
        return assistCache;
    }

    protected AccountCache getAccountCache() {
        return accountCache;
    }

    protected Long getPrePeriodId() {
        return prePeriodId;
    }

    protected int getPeriodYear() {
        return periodYear;
    }

    protected boolean isCrossYear() {
        return isCrossYear;
    }

}
