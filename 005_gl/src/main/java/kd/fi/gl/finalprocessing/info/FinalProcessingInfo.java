/*
 * Base state shared by period-end processing steps: the triggering data entity, the resolved
 * account book, the current period id and the book's enabled local currencies. The current period
 * and the base currency are loaded lazily. The first constructor takes a ready account book. The
 * second resolves the book from the entity's org and a named book field, and resolves the current
 * period from the "openedperiod" option. getLex computes exchange rates between original and local
 * amounts and caches the rate precision for each ExchangeRateType.
 */
package kd.fi.gl.finalprocessing.info;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.util.GLUtil;

/**
 * <p>期末处理组件处理信息对象
 */
public class FinalProcessingInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String BD_PERIOD = "bd_period";
    protected DynamicObject dataEntity;
    private VoucherInfo voucherInfo = new VoucherInfo();
    private AccountBookInfo accountBookInfo;
    private Date bizDate = new Date();
    private BigDecimal zero = BigDecimal.ZERO;
    private DynamicObject curPeriodDyn;
    private DynamicObject baseCurrency;
    private Long curPeriodId;
    private Collection<LocalCurrencyConfigVO> localCurrencyConfig;
    /**
     * Filled by getLex, so GLUtil runs one precision lookup for each distinct conversion key.
     */
    private final Map<ExchangeRateType, Integer> ratePrecisionCache = new HashMap<>();

    public FinalProcessingInfo(DynamicObject dataEntity, AccountBookInfo accountBookInfo) {
        this.dataEntity = dataEntity;
        this.accountBookInfo = accountBookInfo;
        //账簿启用的本位币
        this.localCurrencyConfig = LocalCurrencyConfigService.queryEnableCurrencies(this.getOrgId(), this.getAccountBookInfo().getBookTypeId());
    }

    public FinalProcessingInfo(DynamicObject dataEntity, String bookType, OperateOption option){
        this.dataEntity = dataEntity;
        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        //实体中账簿数据获取方式不一致，只能用bookType传进用户选择的账簿字段名
        long booksTypeId = dataEntity.getDynamicObject(bookType).getLong("id");
        accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
        // The option defaults to "0" when it is absent. A non-numeric value makes Long.valueOf
        // throw NumberFormatException.
        String openedPeriod = option.getVariableValue("openedperiod", "0");
        Long openedPeriodId = Long.valueOf(openedPeriod);
        curPeriodId = accountBookInfo.getCurPeriodId(openedPeriodId);
        // getOrgId reads "org_id" from the entity, while the book lookup above reads the "org"
        // reference.
        this.localCurrencyConfig = LocalCurrencyConfigService.queryEnableCurrencies(this.getOrgId(), this.getAccountBookInfo().getBookTypeId());
    }

    public Map<ExchangeRateType, Integer> getRatePrecisionCache() {
        return ratePrecisionCache;
    }

    public BigDecimal getLex(ExchangeRateType exchangeRateType, BigDecimal oriAmt, BigDecimal localAmt) {
        BigDecimal lex;
        // A zero original amount gives a rate of 1 without calling the rate services.
        if (oriAmt.compareTo(BigDecimal.ZERO) == 0) {
            lex = BigDecimal.ONE;
        } else {
            // Precision is looked up once per key and reused. The rate type is fetched on every
            // call, and the absolute value makes the result independent of the amounts' signs.
            Integer ratePrecision = ratePrecisionCache.computeIfAbsent(exchangeRateType,
                    key -> GLUtil.getRatePrecision(
                            exchangeRateType.getRateTableCurrency(),
                            exchangeRateType.getSourceCurrency(),
                            exchangeRateType.getTargetCurrency(),
                            exchangeRateType.getEffectiveDate()));
            RateType rateType = RateServiceHelper.getRateType(
                    exchangeRateType.getSourceCurrency(),
                    exchangeRateType.getTargetCurrency(),
                    exchangeRateType.getEffectiveDate());
            lex = rateType.getRateCalculator().calRate(oriAmt, localAmt, ratePrecision).abs();
        }
        return lex;
    }

    public Collection<LocalCurrencyConfigVO> getLocalCurrencyConfig() {
        return localCurrencyConfig;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public void setAccountBookInfo(AccountBookInfo accountBookInfo) {
        this.accountBookInfo = accountBookInfo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public DynamicObject getCurPeroid() {
        if (curPeriodDyn == null && this.accountBookInfo != null) {
            // Nothing is loaded while no account book is set. A null result is not cached, so each
            // later call retries the load.
            this.curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), BD_PERIOD);
        }
        return curPeriodDyn;
    }

    public void setCurPeroid(DynamicObject curPeroid) {
    }


    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    public long getExchangeTableId() {
        // Returns 0 when no account book is set, which is also true of the two other book-derived
        // ids below.
        return this.accountBookInfo != null ? this.accountBookInfo.getExrateTableId() : 0;
    }

    public long getBaseCurrencyId() {
        return this.accountBookInfo != null ? this.accountBookInfo.getBaseCurrencyId() : 0;
    }

    public Date getCurPeriodEndDate() {
        // Shares the curPeriodDyn cache with getCurPeroid, so whichever method runs first does the
        // load.
        if (curPeriodDyn == null && this.accountBookInfo != null) {
            this.curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), BD_PERIOD);
        }
        return curPeriodDyn == null ? null : curPeriodDyn.getDate("enddate");
    }

    public long getAccountTableId() {
        return this.accountBookInfo != null ? this.accountBookInfo.getAccountTableId() : 0;
    }

    public DynamicObject getBaseCurrencyDyn() {
        if (baseCurrency == null) {
            long baseCurrencyId = this.getBaseCurrencyId();
            // A non-positive id leaves baseCurrency null, and the next call checks again.
            if (baseCurrencyId > 0) {
                this.baseCurrency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter("id", "=", baseCurrencyId).toArray());
            }
        }
        return baseCurrency;
    }

    public long getOrgId() {
        return dataEntity.getLong("org_id");
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }
}
