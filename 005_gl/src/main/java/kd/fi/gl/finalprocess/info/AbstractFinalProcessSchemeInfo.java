/*
 * Gathers, once per scheme record, the context a period-end transfer needs: the account book, the
 * current period, the base currency and its amount precision, the voucher type visible to the
 * book's organization, and the enabled extra local currencies picked on the scheme. Both
 * constructors call makeFinalProcessSchemeInfo, which assigns every field in a fixed order and
 * throws GLException at the first missing piece, so a constructor that returns has set all of
 * them. The getters then expose this state. Lookups keyed by a currency type send "BaseCurrency"
 * to the base fields and any other key to the per-currency maps. Subclasses only supply the
 * voucher description.
 */
package kd.fi.gl.finalprocess.info;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: 期末结转方案信息
 */
public abstract class AbstractFinalProcessSchemeInfo {
    /**
     * Column shared by both queries in getSelfBaseDatas: the id of the master record that related
     * base data rows have in common.
     */
    private final static String MASTERID = "masterid";
    // 方案数据包
    private DynamicObject schemeDyn;

    // 账簿信息
    private AccountBookInfo accountBookInfo;

    // 当前期间
    private DynamicObject curPeriodDyn;
    // 当前日期
    private Date curDate;

    // 本位币
    private DynamicObject baseCurrencyDyn;
    // 凭证类型
    private Long voucherTypeId;
    // 凭证基础信息
    private VoucherInfo voucherInfo;

    // 多币别凭证基础信息
    private Map<String, VoucherInfo> mulCurVoucherInfo;

    // 多币别配置
    private Collection<LocalCurrencyConfigVO> murCurConfigs;
    /**
     * Read from the base currency's amtprecision at construction; returned for the "BaseCurrency"
     * key.
     */
    private int baseCurrencyAmtPrecision;
    /**
     * Keyed by each selected currency config's number, the same keys as mulCurVoucherInfo.
     */
    private Map<String, Integer> mulCurBaseCurrencyAmtPrecision;
    // 当前期间ID
    private Long curPeriodId;

    /**
     * @param schemeDyn
     * @param commonFieldKey
     * @param openPeriodID
     * @return void
     * @Description 构建方案信息
     */
    public final void makeFinalProcessSchemeInfo(DynamicObject schemeDyn, FinalProcessCommonFieldKey commonFieldKey,
                                                 Long openPeriodID) {
        // Checked before anything else, since every later step reads from the scheme.
        if (schemeDyn == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案信息为空", "AbstractFinalProcessSchemeInfo_0", "fi-gl-common"));
        }

        // Stored first because getSelfVoucherTypeId reads the scheme back through getDataEntity at
        // the end of this method.
        this.schemeDyn = schemeDyn;

        // 账簿信息
        Long orgId = schemeDyn.getLong(GLField.id_("org"));
        Long booksTypeId = schemeDyn.getLong(GLField.id_(commonFieldKey.getBooksTypeFieldKey()));
        // The book is located from the scheme's org and book type. From here on getOrgId reads the
        // org from this book, not from the scheme.
        accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
        if (accountBookInfo == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的账簿信息不存在", "AbstractFinalProcessSchemeInfo_1", "fi-gl-common"));
        }

        // 当前期间
        curPeriodId = accountBookInfo.getCurPeriodId(openPeriodID);
        // The period id comes from the book, given the opened period passed in; a missing period
        // row stops construction.
        curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", "=", curPeriodId).toArray());

        if (curPeriodDyn == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的当前期间不存在", "AbstractFinalProcessSchemeInfo_2", "fi-gl-common"));
        }

        // 当前日期
        curDate = new Date();

        // 本位币
        Long baseCurrencyId = accountBookInfo.getBaseCurrencyId();
        String entityCurrency = "bd_currency";
        // The base currency id comes from the book; its record supplies the amount precision read
        // just below.
        baseCurrencyDyn = BusinessDataServiceHelper.loadSingleFromCache(entityCurrency,
                new QFilter("id", "=", baseCurrencyId).toArray());
        if (baseCurrencyDyn == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的本位币不存在", "AbstractFinalProcessSchemeInfo_3", "fi-gl-common"));
        }
        baseCurrencyAmtPrecision = baseCurrencyDyn.getInt("amtprecision");

        // 多币别
        String mulCurAdjust = schemeDyn.getString("mulcuradjust");
        // Splits the scheme's comma list, for example "A,,B" gives {"A","","B"}, and removeIf then
        // leaves {"A","B"}. A null value gives an empty set, so no extra currencies are used.
        Set<String> mulCurChoose = mulCurAdjust == null ? new HashSet<>() :
                Arrays.stream(mulCurAdjust.split(",")).collect(Collectors.toSet());
        mulCurChoose.removeIf(StringUtils::isBlank);
        // Keeps only currencies that are enabled for this org and book type and whose number was
        // picked. A picked number with no enabled config is dropped without error.
        murCurConfigs = LocalCurrencyConfigService
                .queryEnableCurrencies(this.getOrgId(), accountBookInfo.getBookTypeId()).stream()
                .filter(configVO -> mulCurChoose.contains(configVO.getNumber())).collect(Collectors.toSet());
        mulCurBaseCurrencyAmtPrecision = new HashMap<>(murCurConfigs.size());
        mulCurVoucherInfo = new HashMap<>(murCurConfigs.size());
        for(LocalCurrencyConfigVO config : murCurConfigs) {
            // Reuses the local variable for the currency this config maps to in the book's org and
            // book type.
            baseCurrencyId = config.getCurrencyId(this.getOrgId(), this.getAccountBookInfo().getBookTypeId());
            // Only the amtprecision column is loaded, because only the precision is read.
            DynamicObject baseCurDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "amtprecision",
                    new QFilter("id", "=", baseCurrencyId).toArray());
            if (baseCurDyn == null) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的本位币不存在", "AbstractFinalProcessSchemeInfo_3", "fi-gl-common"));
            }
            mulCurBaseCurrencyAmtPrecision.put(config.getNumber(), baseCurDyn.getInt("amtprecision"));
            // Each selected currency gets its own empty VoucherInfo, parallel to the base
            // voucherInfo.
            mulCurVoucherInfo.put(config.getNumber(), new VoucherInfo());
        }

        // 凭证类型&凭证基础信息
        voucherTypeId = getSelfVoucherTypeId(commonFieldKey.getVoucherTypeFieldKey());
        // Null means no voucher type record sharing the configured one's master id is visible to
        // this org.
        if (voucherTypeId == null || voucherTypeId <= 0) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的凭证类型不存在，可能存在个性化。", "AbstractFinalProcessSchemeInfo_4", "fi-gl-common"));
        }
        voucherInfo = new VoucherInfo();
    }

    public AbstractFinalProcessSchemeInfo(DynamicObject schemeDyn, FinalProcessCommonFieldKey commonFieldKey,
                                          Long openPeriodID) {
        this.makeFinalProcessSchemeInfo(schemeDyn, commonFieldKey, openPeriodID);
    }

    /**
     * The period id is read from the option's "openedperiod" variable and defaults to "0" when it
     * is absent. A non-numeric value makes Long.valueOf throw NumberFormatException before any
     * field is set.
     */
    @SdkDeprecated
    public AbstractFinalProcessSchemeInfo(DynamicObject schemeDyn, FinalProcessCommonFieldKey commonFieldKey,
                                         OperateOption option) {
        String openedPeriod = option.getVariableValue("openedperiod", "0");
        Long openedPeriodId = Long.valueOf(openedPeriod);
        this.makeFinalProcessSchemeInfo(schemeDyn, commonFieldKey, openedPeriodId);
    }

    public Collection<LocalCurrencyConfigVO> getMurCurConfigs() {
        return murCurConfigs;
    }

    public boolean enableMulCur() {
        return CollectionUtils.isNotEmpty(murCurConfigs);
    }

    public Map<String, Integer> getMulCurBaseCurrencyAmtPrecision() {
        return mulCurBaseCurrencyAmtPrecision;
    }


    /**
     * @param fieldVoucherType
     * @return java.lang.Long
     * @Description 获取当前规则的凭证类型ID，体现基础资料个性化
     */
    private Long getSelfVoucherTypeId(String fieldVoucherType) {
        String entityVoucherType = "gl_vouchertype";
        Long voucherTypeId = getDataEntity().getLong(GLField.id_(fieldVoucherType));
        // Returns the ids that share the configured voucher type's master id and pass the org's
        // base data filter. The first one is used.
        List<Long> selfBaseDatas = getSelfBaseDatas(entityVoucherType, voucherTypeId);
        if (!selfBaseDatas.isEmpty()) {
            return selfBaseDatas.get(0);
        }
        return null;
    }

    public DynamicObject getDataEntity() {
        return schemeDyn;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public DynamicObject getCurPeriodDyn() {
        return curPeriodDyn;
    }

    public Date getCurPeriodEndDate() {
        String filedEndDate = "enddate";
        return getCurPeriodDyn().getDate(filedEndDate);
    }

    public Date getCurDate() {
        return curDate;
    }

    /**
     * The business date is the construction time, not the period end date.
     */
    public Date getBizDate() {
        return getCurDate();
    }

    public DynamicObject getBaseCurrencyDyn() {
        return baseCurrencyDyn;
    }

    public Long getVoucherTypeId() {
        return voucherTypeId;
    }

    /**
     * @return java.lang.String
     * @Description 构建凭证描述
     */
    public abstract String getVoucherDesc();


    public Long getOrgId() {
        return getAccountBookInfo().getOrgId();
    }

    public Long getBaseCurrencyId() {
        return getAccountBookInfo().getBaseCurrencyId();
    }

    public Long getExchangeTableId() {
        return getAccountBookInfo().getExrateTableId();
    }

    public Long getAccountTableId() {
        return getAccountBookInfo().getAccountTableId();
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }


    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    /**
     * "BaseCurrency" returns the base voucherInfo. Any other key is looked up by currency config
     * number, and an unknown key yields null.
     */
    public VoucherInfo getVoucherInfo(String mulCurType) {
        if ("BaseCurrency".equals(mulCurType)) {
            return getVoucherInfo();
        }
        return mulCurVoucherInfo.get(mulCurType);
    }

    public Map<String, VoucherInfo> getMulCurVoucherInfo() {
        return mulCurVoucherInfo;
    }

    public List<Long> getSelfBaseDatas(String entity, Long pk) {
        // For the given record id, finds its master id and then every record with that master id
        // that the org's base data filter admits.
        long orgId = getOrgId();
        // The result is cached per thread under "entity#org#pk", so repeated calls in one thread
        // query only once.
        return ThreadCache.get(entity + "#" + orgId + "#" + pk, () -> {
            DynamicObjectCollection dyns = QueryServiceHelper.query(entity, MASTERID, new QFilter("id", "=", pk).toArray());
            List<Long> masterIds = dyns.stream().map(x -> x.getLong(MASTERID)).collect(Collectors.toList());
            QFilter masterIdFilter = new QFilter(MASTERID, "in", masterIds);
            // Restricts the second query to rows usable by this org.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
            DynamicObjectCollection selfBaseDatas = QueryServiceHelper.query(entity, "id", new QFilter[]{baseDataFilter, masterIdFilter});
            return selfBaseDatas.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        });
    }

    public int getBaseCurrencyAmtPrecision() {
        return baseCurrencyAmtPrecision;
    }

    /**
     * "BaseCurrency" gives the base precision. An unknown key returns null from the map, and
     * unboxing it to int throws NullPointerException.
     */
    public int getBaseCurrencyAmtPrecision(String mulCurType) {
        if ("BaseCurrency".equals(mulCurType)) {
            return getBaseCurrencyAmtPrecision();
        }
        return mulCurBaseCurrencyAmtPrecision.get(mulCurType);
    }

    public long getPkValue() {
        // Casts the scheme's primary key to Long.
        return (Long) this.schemeDyn.getPkValue();
    }

    public String getNumber() {
        // Reads the bill number field named by the scheme's entity type. The cast fails if that
        // type is not a BillEntityType.
        return this.schemeDyn.getString(((BillEntityType) this.schemeDyn.getDynamicObjectType()).getBillNo());
    }
}
