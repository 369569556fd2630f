/*
 * Wraps one voucher entry's source map. At construction it reads account, cash flow main item,
 * currency, dimension and description data out of nested maps and then splits the amounts into
 * debit and credit sides in place. The map stays the record of the entry: each setter writes its
 * value into the matching nested map, creating that map if absent, and also into the cached field,
 * so later steps that read the map see resolved ids. Account resolution goes through
 * setAccountInfo, which stores the id and the account's must-input dimension map in the 'account'
 * sub-map.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.util.ImportUtil;
import kd.fi.gl.util.VoucherImportUtil;

/**
 * 凭证导入凭证分录信息
 *
 */
public class VoucherImportEntryInfo {

    private static final String LOCALAMOUNT = "localamount";
    private static final String ORIAMOUNT = "oriamount";

    /**
     * 科目ID
     */
    private long accountId;
    /**
     * 科目编码
     */
    private String accountNumber;
    /**
     * 科目信息
     */
    private VoucherImportAccountInfo accountInfo;
    /**
     * 币别ID
     */
    private long currencyId;
    /**
     * 币别编码
     */
    private String currencyNumber;
    /**
     * 分录核算/附加辅助核算信息
     */
    private final VoucherImportAssgrp assgrp;
    /**
     * 主项目编号
     */
    private String mainCFItemNumber;
    /**
     * 主项目Id
     */
    private long mainCFItemId;
    /**
     * 分录描述信息ID
     */
    private long descFlexesId;
    /**
     * 源单数据信息集合
     */
    private final Map<String, Object> sourceEntryMap;

    /**
     * The map is kept by reference, not copied, so initAmount and every setter change the caller's
     * map.
     */
    protected VoucherImportEntryInfo(Map<String, Object> sourceEntryMap) {
        this.sourceEntryMap = sourceEntryMap;

        // 科目信息
        Map<String, Object> accountInfoMap = (Map<String, Object>)sourceEntryMap.get("account");
        this.accountNumber =
            accountInfoMap != null ? (String)accountInfoMap.getOrDefault("number", "") : "";
        // The cast unboxes the value, so an 'id' present as anything other than a Long fails with
        // ClassCastException. A missing id and a missing account map both give 0.
        this.accountId = accountInfoMap != null ? (long)accountInfoMap.getOrDefault("id", 0L) : 0;
        // A missing account map is replaced by an empty one, so accountInfo is never null before
        // setAccountInfo replaces it.
        this.accountInfo = new VoucherImportAccountInfo(accountInfoMap != null ? accountInfoMap : new HashMap<>(1));
        // 主项目编号
        Map<String, Object> mainCFItemInfoMap = (Map<String, Object>)sourceEntryMap.get("maincfitem");
        this.mainCFItemNumber =
            (String)Optional.ofNullable(mainCFItemInfoMap).map(m -> m.get("number")).orElse("");
        // Here a null 'id' value also gives 0, because Optional.map treats a null result as empty.
        this.mainCFItemId = Optional.ofNullable(mainCFItemInfoMap).map(m -> m.get("id")).map(m -> (Long)m).orElse(0L);
        // 币别信息
        Map<String, Object> currencyInfoMap = (Map<String, Object>)sourceEntryMap.get("currency");
        this.currencyNumber =
            currencyInfoMap != null ? (String)currencyInfoMap.getOrDefault("number", "") : "";
        this.currencyId = currencyInfoMap != null ? (long)currencyInfoMap.getOrDefault("id", 0L) : 0;
        // 核算维度信息（null则赋值默认值）
        this.assgrp = new VoucherImportAssgrp(sourceEntryMap.get("assgrp") == null ? Collections.emptyMap()
            : (Map<String, Object>)sourceEntryMap.get("assgrp"));
        // 分录描述信息ID
        Map<String, Object> descFlexesInfoMap = (Map<String, Object>)sourceEntryMap.get("descflexes");
        this.descFlexesId = descFlexesInfoMap != null ? (long)descFlexesInfoMap.getOrDefault("id", 0L) : 0;

        // initAmount runs last and reads 'entrydc' exactly as the source gave it. It does not call
        // initEntryDC, so an entry without a direction has no amounts split here.
        initAmount();
    }

    public int getExcelRowNum() {
        // A missing 'rowNum' gives 0. Any present value is parsed from its string form, so a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(getSourceEntryMap().getOrDefault("rowNum", 0).toString());
    }

    /**
     * 优先按“凭证分录借贷标识”判断，为空时再按金额大小
     *
     * @return 分录借贷标识 1-借 | -1-贷(默认为贷)
     */
    public String initEntryDC() {
        // 表体-凭证分录借贷标识
        String dc = ImportUtil.getString(sourceEntryMap, "entrydc");
        // Only the exact values "1" and "-1" are used as given. Any other text, including blank,
        // falls through to the amount check.
        if ("1".equalsIgnoreCase(dc) || "-1".equalsIgnoreCase(dc)) {
            return dc;
        }

        // 通过本位币/原币的金额判断借贷方向
        dc = VoucherImportUtil.getEntryDCByAmount(sourceEntryMap, new AmountField[] {AmountField.LOCAL, AmountField.ORIGINAL})
            .orElse("-1");
        // The derived direction is written back so that later reads of 'entrydc' see it.
        this.sourceEntryMap.put("entrydc", dc);
        return dc;
    }

    public Map<String, Object> getSourceEntryMap() {
        return sourceEntryMap;
    }

    /**
     * The collection calls this with the looked-up account, or with VoucherImportAccountInfo.EMPTY
     * for unknown numbers. The id and must-input map are copied into the source map so the row
     * carries them.
     */
    protected final void setAccountInfo(VoucherImportAccountInfo accountInfo) {
        // 1.设置科目ID
        this.setAccountId(accountInfo.getId());
        // 2.设置科目必录维度信息
        this.setAssistEntryInfo(accountInfo.getFlexMustInputMap());
        // 3.设置vo科目信息
        this.accountInfo = accountInfo;
    }

    /**
     * 设置科目核算项
     *
     * @param flexMustInputMap 科目必录维度信息：| <维度字段($flexField)，Boolean(是否必录)> |
     */
    private void setAssistEntryInfo(Map<String, Boolean> flexMustInputMap) {
        // An existing 'account' sub-map is reused, so its number survives. The must-input map is
        // stored under 'checkitementry', and the put back is what attaches a sub-map that was
        // newly created.
        Map<String, Object> accountInfoMap = (Map<String, Object>)sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("checkitementry", flexMustInputMap);
        this.sourceEntryMap.put("account", accountInfoMap);
    }

    protected VoucherImportAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public long getAccountId() {
        return accountId;
    }

    protected final void setAccountId(long accountId) {
        // Writes the id into the 'account' sub-map as well as the field, so the map and
        // getAccountId agree.
        Map<String, Object> accountInfoMap = (Map<String, Object>)sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("id", accountId);
        this.sourceEntryMap.put("account", accountInfoMap);
        this.accountId = accountId;
    }

    protected String getAccountNumber() {
        return accountNumber;
    }

    protected long getMainCFItemId() {
        return mainCFItemId;
    }

    protected void setMainCFItemId(long mainCFItemId) {
        // Same write-through as the account id. When no 'maincfitem' map exists, one is created
        // and stored.
        Map<String, Object> mainCFItemInfoMap = (Map<String, Object>)sourceEntryMap.getOrDefault("maincfitem", new HashMap<>(1));
        mainCFItemInfoMap.put("id", mainCFItemId);
        this.sourceEntryMap.put("maincfitem", mainCFItemInfoMap);
        this.mainCFItemId = mainCFItemId;
    }

    protected String getMainCFItemNumber() {
        return mainCFItemNumber;
    }

    protected long getCurrencyId() {
        return currencyId;
    }

    protected final void setCurrencyId(long currencyId) {
        // Keeps the id in the 'currency' sub-map and in the field in step.
        Map<String, Object> currencyInfoMap = (Map<String, Object>)sourceEntryMap.getOrDefault("currency", new HashMap<>(1));
        currencyInfoMap.put("id", currencyId);
        this.sourceEntryMap.put("currency", currencyInfoMap);
        this.currencyId = currencyId;
    }

    protected String getCurrencyNumber() {
        return currencyNumber;
    }

    protected void setCurrencyNumber(String currencyNumber) {
        // Writes the number into the same 'currency' sub-map that setCurrencyId uses, so the id
        // and number end up side by side.
        Map<String, Object> currencyInfoMap = (Map<String, Object>)sourceEntryMap.getOrDefault("currency", new HashMap<>(1));
        currencyInfoMap.put("number", currencyNumber);
        this.sourceEntryMap.put("currency", currencyInfoMap);
        this.currencyNumber = currencyNumber;
    }

    protected void setRate(BigDecimal rate) {
        // The rate is stored only in the map under 'localrate'; no field caches it.
        this.sourceEntryMap.put("localrate", rate);
    }

    protected Date getBizDate() {
        return ImportUtil.getDate(sourceEntryMap, "ebizdate");
    }

    protected void setBizDate(Date dueDate) {
        this.sourceEntryMap.put("ebizdate", dueDate);
    }

    protected Date getDueDate() {
        return ImportUtil.getDate(sourceEntryMap, "expiredate");
    }

    protected void setDueDate(Date dueDate) {
        this.sourceEntryMap.put("expiredate", dueDate);
    }

    public VoucherImportAssgrp getAssgrp() {
        return assgrp;
    }

    protected long getDescFlexesId() {
        return descFlexesId;
    }

    protected final void setDescFlexesId(long descFlexesId) {
        // Same write-through pattern for the 'descflexes' sub-map.
        Map<String, Object> descFlexesInfoMap = (Map<String, Object>)sourceEntryMap.getOrDefault("descflexes", new HashMap<>(1));
        descFlexesInfoMap.put("id", descFlexesId);
        this.sourceEntryMap.put("descflexes", descFlexesInfoMap);
        this.descFlexesId = descFlexesId;
    }

    /**
     * 初始化借贷方原币/本位币金额
     */
    private void initAmount() {

        // Amounts are split only when 'entrydc' is already present and not blank. "1" means debit,
        // and any other value, including "-1", is handled as credit.
        String dc = (String)sourceEntryMap.get("entrydc");
        if (StringUtils.isNotBlank(dc)) {
            if ("1".equals(dc)) {// 借
                // The opposite side is zeroed first and then the chosen side is filled from
                // localamount and oriamount. Example: entrydc "-1" with localamount 100 and no
                // oriamount gives debitlocal 0, debitori 0 and creditlocal 100, and creditori
                // stays as it was in the source.
                sourceEntryMap.put("creditlocal", BigDecimal.ZERO);
                sourceEntryMap.put("creditori", BigDecimal.ZERO);
            } else {// 贷
                sourceEntryMap.put("debitlocal", BigDecimal.ZERO);
                sourceEntryMap.put("debitori", BigDecimal.ZERO);
            }

            // 源单数据是本位币金额
            Object localAmount = sourceEntryMap.get(LOCALAMOUNT);
            if (null != localAmount) {
                if ("1".equals(dc)) {// 借
                    sourceEntryMap.put("debitlocal", localAmount);
                } else {// 贷
                    sourceEntryMap.put("creditlocal", localAmount);
                }
            }
            // 源单数据是原币金额
            Object oriAmount = sourceEntryMap.get(ORIAMOUNT);
            if (null != oriAmount) {
                if ("1".equals(dc)) {// 借
                    sourceEntryMap.put("debitori", oriAmount);
                } else {// 贷
                    sourceEntryMap.put("creditori", oriAmount);
                }
            }
        }
    }
}
