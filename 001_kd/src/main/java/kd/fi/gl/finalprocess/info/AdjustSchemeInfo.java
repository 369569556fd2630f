/*
 * Built once per scheme run from the scheme data package and the operation options. The
 * constructor resolves the account book, the period to work in, and the chosen multi-base-currency
 * configs with their amount precisions. getBalance queries the foreign-currency balances of the
 * adjusted accounts and, as it goes, fills the rate table for the currencies it finds, so market
 * rates for those currencies exist only after it has run. Vouchers and running totals are kept per
 * currency type in maps keyed by BASE_CURRENCY or a config number and created on first use. When
 * bypl is off, the loss getters hand back the profit objects, so everything lands in one voucher
 * and one total.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.voucher.validate.AccountWrapper;

/**
 * 期末调汇方案（gl_adjustexchangerate）生成凭证所需的信息：账簿、期间、调汇科目的期末余额、
 * 各币别对本位币（及多本位币）的期末汇率、汇兑收益/损失科目及其核算维度，以及生成的凭证。
 * <ul>
 * <li>调汇科目：setaccountgroup 为 1 时取期间科目表中勾选了期末调汇的科目，否则取指定科目分录（accountentry）的科目及其下级；</li>
 * <li>汇率：adjuststyle 为 2 时取汇率分录（locentry：源币别 loccurrency、目标币别 tarcur、汇率 rate），否则按账簿汇率表取期末日期的汇率；</li>
 * <li>bypl 勾选时收益科目 placcountid、损失科目 lossaccount 分别生成凭证，否则都记到 placcountid；</li>
 * <li>mulcuradjust：参与调汇的多本位币编码（逗号分隔）。</li>
 * </ul>
 */
public class AdjustSchemeInfo {

    /**
     * Map key for the book's own base currency; isBase also treats a null type as this key.
     */
    public static final String BASE_CURRENCY = "BaseCurrency";

    /** 汇总调汇金额：汇总键 ~ 汇总 */
    public static class SumBalance {

        private final Map<String, BalanceInfo> balances = new HashMap<>();

        public void update(AmountInfo amount, String key) {
            // The first amount for a new key creates its BalanceInfo, so keys that never received
            // an amount never appear in the map.
            balances.computeIfAbsent(key, k -> new BalanceInfo()).update(amount);
        }

        public Map<String, BalanceInfo> getBalances() {
            return balances;
        }
    }

    private final DynamicObject dataEntity;

    private final OperateOption option;

    private final AccountBookInfo accountBookInfo;

    /**
     * Resolved once in the constructor; the period lookup and all period-based queries use it.
     */
    private final long curPeriodId;

    private DynamicObject periodDyn;

    /**
     * The base-currency voucher. It exists from construction and is the source copied for the base
     * loss voucher.
     */
    private final VoucherInfo voucherInfo = new VoucherInfo();

    /**
     * Created on the first getLossVoucherInfo call, and only when bypl is set; it stays null
     * otherwise.
     */
    private VoucherInfo lossVoucherInfo;

    /**
     * Per config number. Callers fill it through getMulCurVoucherInfo; getVoucherInfo(type) only
     * reads it.
     */
    private final Map<String, VoucherInfo> mulCurVoucherInfo = new HashMap<>(2);

    /**
     * Copied from the matching mulCurVoucherInfo entry, so that entry must already exist before
     * its loss voucher is requested.
     */
    private final Map<String, VoucherInfo> mulCurLossVoucherInfo = new HashMap<>(2);

    /**
     * The enabled base-currency configs of the org and book type whose number appears in
     * mulcuradjust. An empty list means multi-base-currency adjustment is off.
     */
    private final List<LocalCurrencyConfigVO> murCurConfigs;

    /**
     * Amount precision per config number, filled in the constructor.
     */
    private final Map<String, Integer> mulCurBaseCurrencyAmtPrecision = new HashMap<>(2);

    private final Map<String, SumBalance> profitBalances = new HashMap<>(2);

    /**
     * Stays empty while bypl is off, because loss lookups then go to profitBalances.
     */
    private final Map<String, SumBalance> lossBalances = new HashMap<>(2);

    /**
     * Target currency ~ source currency ~ rate. It is null until the first build, then reused and
     * added to.
     */
    private Table<Long, Long, ExchangeRate> curRateConfig;

    /**
     * Loaded on first use; it stays null while the account id is 0.
     */
    private AccountWrapper profitAccount;

    private AccountWrapper lossAccount;

    public AdjustSchemeInfo(DynamicObject dataEntity, OperateOption option) {
        this.dataEntity = dataEntity;
        this.option = option;
        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        long bookTypeId = dataEntity.getDynamicObject("bookstype").getLong("id");
        this.accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // A missing openedperiod option parses as "0"; a non-numeric value throws
        // NumberFormatException.
        long openedPeriodId = Long.parseLong(option.getVariableValue("openedperiod", "0"));
        this.curPeriodId = accountBookInfo.getCurPeriodId(openedPeriodId);
        Set<String> chosen = new HashSet<>();
        String mulCurAdjust = dataEntity.getString("mulcuradjust");
        if (StringUtils.isNotBlank(mulCurAdjust)) {
            // Example: "a,,b" yields a and b. Pieces are not trimmed, so "a, b" yields "a" and "
            // b", and " b" will not match a config number " b" does not equal.
            Arrays.stream(mulCurAdjust.split(",")).filter(StringUtils::isNotBlank).forEach(chosen::add);
        }
        // Configs keep the order the service returns them in; a number in mulcuradjust with no
        // enabled config is simply dropped.
        this.murCurConfigs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId).stream()
                .filter(config -> chosen.contains(config.getNumber())).collect(Collectors.toList());
        for (LocalCurrencyConfigVO config : murCurConfigs) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(config.getCurrencyId(orgId, bookTypeId), "bd_currency");
            // Falls back to precision 2 when the currency lookup returns null.
            mulCurBaseCurrencyAmtPrecision.put(config.getNumber(), currency == null ? 2 : currency.getInt("amtprecision"));
        }
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public long getOrgId() {
        return accountBookInfo.getOrgId();
    }

    public String getNumber() {
        return dataEntity.getString("billno");
    }

    public String getPageId() {
        return option.getVariableValue("pageId", "");
    }

    public long getVoucherTypeId() {
        DynamicObject voucherType = dataEntity.getDynamicObject("vouchertypeid");
        return voucherType == null ? 0L : voucherType.getLong("id");
    }

    public String getVoucherDesc() {
        return dataEntity.getString("voucherdesc");
    }

    public DynamicObject getPeriodDyn() {
        // Loaded once, then the cached object is returned.
        if (periodDyn == null) {
            periodDyn = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, "bd_period");
        }
        return periodDyn;
    }

    /**
     * 凭证日期：voucherdatetype 为 2 时取系统日期，否则取期间结束日期
     */
    public Date getBizDate() {
        // Under type 2 each call returns the moment of that call, so two calls return different
        // dates.
        if ("2".equals(dataEntity.getString("voucherdatetype"))) {
            return new Date();
        }
        return getPeriodDyn().getDate("enddate");
    }

    public int getComAssistCount() {
        // The number of common assist dimensions on the book's account table; getBalance selects
        // one column per dimension.
        return ComAssistTable.get(accountBookInfo.getAccountTableId()).getCommonAssists().size();
    }

    public boolean enableMulCur() {
        return !murCurConfigs.isEmpty();
    }

    public List<LocalCurrencyConfigVO> getMurCurConfigs() {
        return murCurConfigs;
    }

    public Map<String, VoucherInfo> getMulCurVoucherInfo() {
        return mulCurVoucherInfo;
    }

    public Long getBaseCurrencyId() {
        return accountBookInfo.getBaseCurrencyId();
    }

    public int getBaseCurrencyAmtPrecision() {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getBaseCurrencyId(), "bd_currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    public int getBaseCurrencyAmtPrecision(String mulCurType) {
        // A type that was not set up in the constructor, BASE_CURRENCY included, falls back to the
        // book's base currency precision.
        Integer precision = mulCurBaseCurrencyAmtPrecision.get(mulCurType);
        return precision == null ? getBaseCurrencyAmtPrecision() : precision;
    }

    public Map<String, Integer> getMulCurBaseCurrencyAmtPrecision() {
        return mulCurBaseCurrencyAmtPrecision;
    }

    private static boolean isBase(String mulCurType) {
        // A null type and BASE_CURRENCY both mean the book's base currency.
        return mulCurType == null || BASE_CURRENCY.equals(mulCurType);
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public VoucherInfo getVoucherInfo(String mulCurType) {
        // For any other type this only reads the map, so it returns null until a caller has put
        // that type's voucher there.
        return isBase(mulCurType) ? voucherInfo : mulCurVoucherInfo.get(mulCurType);
    }

    /**
     * 收益、损失分开生成凭证时损失记到单独的凭证（复制本位币凭证的表头），否则记到同一张凭证
     */
    public VoucherInfo getLossVoucherInfo() {
        if (!isSplitProfitAndLoss()) {
            return voucherInfo;
        }
        if (lossVoucherInfo == null) {
            // Copied once, on the first request, and then reused on later calls.
            lossVoucherInfo = voucherInfo.copy();
        }
        return lossVoucherInfo;
    }

    public VoucherInfo getLossVoucherInfo(String mulCurType) {
        if (isBase(mulCurType)) {
            return getLossVoucherInfo();
        }
        if (!isSplitProfitAndLoss()) {
            return getVoucherInfo(mulCurType);
        }
        // Throws if the type's voucher is missing, because the copy is taken from
        // getVoucherInfo(type).
        return mulCurLossVoucherInfo.computeIfAbsent(mulCurType, type -> getVoucherInfo(type).copy());
    }

    public SumBalance getSumByCurrencyProfitBalance() {
        return getSumByCurrencyProfitBalance(BASE_CURRENCY);
    }

    public SumBalance getSumByCurrencyProfitBalance(String mulCurType) {
        // null is normalised to BASE_CURRENCY, so both forms share one SumBalance.
        return profitBalances.computeIfAbsent(isBase(mulCurType) ? BASE_CURRENCY : mulCurType, k -> new SumBalance());
    }

    public SumBalance getSumByCurrencyLossBalance() {
        return getSumByCurrencyLossBalance(BASE_CURRENCY);
    }

    /**
     * 不分开时损失与收益一起汇总
     */
    public SumBalance getSumByCurrencyLossBalance(String mulCurType) {
        if (!isSplitProfitAndLoss()) {
            return getSumByCurrencyProfitBalance(mulCurType);
        }
        return lossBalances.computeIfAbsent(isBase(mulCurType) ? BASE_CURRENCY : mulCurType, k -> new SumBalance());
    }

    public boolean isSplitProfitAndLoss() {
        return dataEntity.getBoolean("bypl");
    }

    /**
     * 调汇分录的方向：0 按科目方向，1 与科目方向相反，2 按调汇损益（损失记贷方）
     */
    public String getAccDirectionType() {
        String type = dataEntity.getString("accdirectiontype");
        // A blank value falls back to "0".
        return StringUtils.isBlank(type) ? "0" : type;
    }

    /**
     * 汇兑损益科目的记账方向：借、贷，或按汇总金额自适应（默认）
     */
    public RecordDirection getPLAccountRecordDirection() {
        String dc = dataEntity.getString("pldirection");
        return StringUtils.isBlank(dc) ? RecordDirection.SELF_ADAPTION : RecordDirection.of(dc);
    }

    public Long getProfitAccountId() {
        // 0 when no profit account is set; getProfitAccount treats 0 as no account.
        DynamicObject account = dataEntity.getDynamicObject("placcountid");
        return account == null ? 0L : account.getLong("id");
    }

    public Long getLossAccountId() {
        // The profit account is used when bypl is off, and also when bypl is on but no loss
        // account is filled in.
        DynamicObject account = isSplitProfitAndLoss() ? dataEntity.getDynamicObject("lossaccount") : null;
        return account == null ? getProfitAccountId() : account.getLong("id");
    }

    public long getProfitAssgrpId() {
        return dataEntity.getLong("plassgrp_id");
    }

    public long getLossAssgrpId() {
        // When bypl is off, the loss dimension group is the profit one.
        return isSplitProfitAndLoss() ? dataEntity.getLong("lossassgrp_id") : getProfitAssgrpId();
    }

    private AccountWrapper getProfitAccount() {
        // Cached after the first load; an id of 0 leaves it null, so the flex and currency checks
        // see no account.
        if (profitAccount == null && getProfitAccountId() != 0L) {
            profitAccount = AccountWrapper.load(getProfitAccountId());
        }
        return profitAccount;
    }

    private AccountWrapper getLossAccount() {
        // When the loss id falls back to the profit id, the same account is loaded a second time
        // into this field.
        if (lossAccount == null && getLossAccountId() != 0L) {
            lossAccount = AccountWrapper.load(getLossAccountId());
        }
        return lossAccount;
    }

    public List<String> getProfitAccountFlexs() {
        AccountWrapper account = getProfitAccount();
        // Returns an empty list, never null, when there is no account or it has no flex field
        // list.
        return account == null || account.getFlexFieldList() == null ? Collections.emptyList() : account.getFlexFieldList();
    }

    public List<String> getLossAccountFlexs() {
        AccountWrapper account = getLossAccount();
        return account == null || account.getFlexFieldList() == null ? Collections.emptyList() : account.getFlexFieldList();
    }

    public boolean existsCurrencyIdInProfitAccountCurrencyIds(Long currencyId) {
        return accountHasCurrency(getProfitAccount(), currencyId);
    }

    public boolean existsCurrencyIdInLossAccountCurrencyIds(Long currencyId) {
        return accountHasCurrency(getLossAccount(), currencyId);
    }

    /**
     * 科目核算所有币别时都可以；核算指定币别时在指定范围内；不核算外币时只能用本位币
     */
    private boolean accountHasCurrency(AccountWrapper account, Long currencyId) {
        if (account == null) {
            return false;
        }
        String acctCurrency = account.getAcctcurrency();
        // Example: a descurrency account listing currency ids {7, 9} accepts 9 and rejects 8. Any
        // other acctcurrency value accepts only the base currency id.
        if ("allcurrency".equals(acctCurrency)) {
            return true;
        }
        if ("descurrency".equals(acctCurrency)) {
            return account.getCurrencyPkList().contains(currencyId);
        }
        return getBaseCurrencyId().equals(currencyId);
    }

    /**
     * 调汇科目在当前期间的期末余额（外币余额，本位币行不参与），列：accountid、acctdc、assgrp、currency、measureunit、
     * endfor、endlocal、公共维度及多本位币期末余额
     */
    public DataSet getBalance() {
        Set<Long> accountIds = getAdjustAccountIds();
        // With no adjusted accounts there is no query and the result is null, so callers must
        // handle null. The rate table is not built in that case.
        if (accountIds.isEmpty()) {
            return null;
        }
        StringBuilder select = new StringBuilder("account.id accountid, account.dc acctdc, assgrp, currency, measureunit, endfor, endlocal");
        // Adds one column per common dimension; the count is looked up again on every loop test.
        for (int index = 1; index <= getComAssistCount(); index++) {
            select.append(", ").append(CommonAssistUtil.getComassistField(index));
        }
        for (LocalCurrencyConfigVO config : murCurConfigs) {
            // Adds each selected config's end-balance column, so every base currency's balance
            // comes back on the same row.
            select.append(", ").append(config.getBalanceField(MCT.END).getMetaId());
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", getOrgId()));
        filters.add(new QFilter("booktype", "=", accountBookInfo.getBookTypeId()));
        // A balance row is in force when its period is at or before the current one and its
        // endperiod is after it. For example, a row with period 5 and endperiod 9 matches current
        // period 7 but not 9.
        filters.add(new QFilter("period", "<=", curPeriodId));
        filters.add(new QFilter("endperiod", ">", curPeriodId));
        filters.add(new QFilter("account", "in", accountIds));
        filters.add(new QFilter("currency", "!=", getBaseCurrencyId()));
        // null means all currencies, so no currency filter is added; an empty specified set still
        // adds an in-filter with no values.
        Set<Long> currencies = getAdjustCurrencyIds();
        if (currencies != null) {
            filters.add(new QFilter("currency", "in", currencies));
        }
        DataSet balance = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance", select.toString(),
                filters.toArray(new QFilter[0]), "accountid");
        Set<Long> balanceCurrencies = new HashSet<>();
        // Reads currencies from balance.copy(), which leaves the returned DataSet itself unread
        // for the caller.
        for (Row row : balance.copy()) {
            balanceCurrencies.add(row.getLong("currency"));
        }
        // Market rates are fetched only for currencies that actually have balances.
        buildRateConfig(balanceCurrencies);
        return balance;
    }

    /**
     * 指定币种时的调汇币种；全部币种时为 null
     */
    private Set<Long> getAdjustCurrencyIds() {
        if (!"2".equals(dataEntity.getString("setcuruencygroup"))) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection currencies = dataEntity.getDynamicObjectCollection("currencys");
        for (DynamicObject row : currencies) {
            // Each multi-select row stores the currency id in fbasedataid_id.
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }

    private Set<Long> getAdjustAccountIds() {
        Set<Long> ids = new HashSet<>();
        // The account table is resolved for the current period, so the ids belong to the table in
        // force in that period.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(getOrgId(), accountBookInfo.getBookTypeId(), curPeriodId);
        if ("1".equals(dataEntity.getString("setaccountgroup"))) {
            // Only leaf accounts are taken in this branch.
            QFilter[] filters = {new QFilter("accounttable", "=", accountTableId), new QFilter("ischangecurrency", "=", "1"),
                    new QFilter("isleaf", "=", "1")};
            QueryServiceHelper.query("bd_accountview", "id", filters).forEach(row -> ids.add(row.getLong("id")));
            return ids;
        }
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("accountentry")) {
            DynamicObject account = row.getDynamicObject("accountid");
            if (account == null) {
                continue;
            }
            ids.add(account.getLong("id"));
            // The chosen account is added even if it is not a leaf. The longnumber prefix query
            // then adds it again along with its descendants, and the set absorbs the duplicate.
            QFilter[] filters = {new QFilter("accounttable", "=", accountTableId),
                    new QFilter("longnumber", "like", account.getString("longnumber") + "%")};
            QueryServiceHelper.query("bd_accountview", "id", filters).forEach(leaf -> ids.add(leaf.getLong("id")));
        }
        return ids;
    }

    /**
     * 目标币别（本位币、各多本位币） ~ 源币别 ~ 期末汇率
     */
    public Table<Long, Long, ExchangeRate> getCurRateConfig() {
        if (curRateConfig == null) {
            // Called before getBalance, this builds only the manual rates, since the source set is
            // empty. Market rates appear in the same table once getBalance runs.
            buildRateConfig(Collections.emptySet());
        }
        return curRateConfig;
    }

    private void buildRateConfig(Collection<Long> sourceCurrencies) {
        // The table is reused, so repeated builds only add pairs and never drop them.
        if (curRateConfig == null) {
            curRateConfig = HashBasedTable.create();
        }
        if ("2".equals(dataEntity.getString("adjuststyle"))) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection("locentry")) {
                long source = row.getLong("loccurrency_id");
                long target = row.getLong("tarcur_id");
                BigDecimal rate = row.getBigDecimal("rate");
                // Rows with a zero currency or a null rate are skipped, and the first row for a
                // target/source pair wins.
                if (source != 0L && target != 0L && rate != null && !curRateConfig.contains(target, source)) {
                    // Starts from a default ExchangeRate and overrides its direct rate and rate
                    // type; sourceCurrencies plays no part in this branch.
                    ExchangeRate exchangeRate = RateServiceHelper.getDefaultOne();
                    exchangeRate.setDirectRate(rate);
                    exchangeRate.setRateType(RateServiceHelper.getRateType(source, target, getBizDate()));
                    curRateConfig.put(target, source, exchangeRate);
                }
            }
            return;
        }
        // Market rates use the period end date, even when vouchers are dated by the system date.
        Date rateDate = getPeriodDyn().getDate("enddate");
        List<Long> targets = new ArrayList<>(murCurConfigs.size() + 1);
        targets.add(getBaseCurrencyId());
        for (LocalCurrencyConfigVO config : murCurConfigs) {
            targets.add(config.getCurrencyId(getOrgId(), accountBookInfo.getBookTypeId()));
        }
        for (Long target : targets) {
            for (Long source : sourceCurrencies) {
                // Pairs that are already present, and currencies converting to themselves, are not
                // looked up. A null result leaves the pair absent, so callers must treat a missing
                // cell as no rate. Example: sources {A, B} against the base currency and one
                // config currency give up to four lookups.
                if (!source.equals(target) && !curRateConfig.contains(target, source)) {
                    ExchangeRate rate = RateServiceHelper.getExchangeRate(source, target, accountBookInfo.getExrateTableId(), rateDate);
                    if (rate != null) {
                        curRateConfig.put(target, source, rate);
                    }
                }
            }
        }
    }
}
