/*
 * Accumulates the amount one fetch formula asks for from balance rows fed in one at a time, then
 * reports the total. The constructor derives flags from the fetch type, and sets an error message
 * when no field index exists. addValue either adds each row straight to a running sum or, for
 * reclassification fetch types, sorts the row into per-account or per-assist-group buckets.
 * getAmtResult folds those buckets in, keeping only debit or only credit balances, and applies the
 * direction sign when asked. It then restores the running sum, so it can be called again without
 * double counting.
 */
package kd.fi.gl.acct.param;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FormulaParam {

    private String key;
    private String fetchType; // 取数类型
    private Object[] balFieldIndex;
    private BigDecimal amtResult; // 最终总结果
    private String formulaDc;
    private boolean isBalDc; // 是否计算方向
    private String errorMsg; // 错误信息
    private boolean isReclass; // 是否【重分类】取数
    private boolean isLeafAcctSum; // 重分类是否末级科目合计 false表示末级辅助核算项目合计
    private boolean isJBal; // 是否借方余额
    // 重分类 末级科目：末级科目
    // 末级科目：末级科目和公司段组成的key
    private Table<String, String, BigDecimal> leafAcctToAmtTable = HashBasedTable.create();
    private Map<String, Integer> leafAcctToStyleMap; // 重分类 取数科目id==》辅助核算类型
    private boolean contraAccount = false; // 是否对方科目
    // 重分类 非末级科目合计：（取数科目+辅助核算）==》金额
    Map<AcctReClassAmountKey, BigDecimal> assgrpToAmountMap = new HashMap<>(64);
    private Set<String> allFlexs;
    private Map<String, Set<Long>> comAssistToIdMap; // 公司对应的段：fi_company 对应的具体公司
    private boolean hasComAssist;// 取数参数是否带公司对应的段

    public FormulaParam(String key, String fetchType, int acctReClass, String formulaDc, Set<String> allFlexs, Map<String, Integer> leafAcctToStyleMap,
        boolean isBaseCurrency, String contraAccount, Map<String, Set<Long>> comAssistToIdMap) {
        this.key = key;
        this.fetchType = fetchType;
        this.formulaDc = formulaDc;
        this.allFlexs = allFlexs;
        this.comAssistToIdMap = comAssistToIdMap;
        // True only for a non-empty map, and buildComAssistKey is called only when this is true.
        this.hasComAssist = Objects.nonNull(comAssistToIdMap) && !comAssistToIdMap.isEmpty();
        this.isReclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        if (this.isReclass) {
            this.leafAcctToStyleMap = leafAcctToStyleMap;
            // Only for reclassification: codes 4 and 5 mean leaf-account totals, so plain assist
            // rows are bucketed by account instead of by assist group.
            isLeafAcctSum = acctReClass == 4 || acctReClass == 5;
            // Fetch types in getFetchTypeD() make this false, so reClassSum keeps negative bucket
            // totals instead of positive ones; outside reclassification it stays false.
            isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);
        }
        setBalFieldIndex(isBaseCurrency);
        isBalDc();
        isContraAccount(contraAccount);
    }

    private void isBalDc() {
        this.isBalDc = BCMBalanceIndexParam.getFetchType_y().contains(fetchType);
    }

    @SdkDeprecated
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public Map<String, Set<Long>> getComAssistToIdMap() {
        return comAssistToIdMap;
    }

    public Map<String, Integer> getLeafAcctToStyleMap() {
        return leafAcctToStyleMap;
    }

    private void isContraAccount(String contraAccount) {
        // Any other value, including null, leaves the flag false.
        if ("Y".equalsIgnoreCase(contraAccount)) {
            this.contraAccount = true;
        }
    }

    public void setAllFlexs(Set<String> allFlexs) {
        this.allFlexs = allFlexs;
    }

    private void setBalFieldIndex(boolean isBaseCurrency) {
        this.balFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex(fetchType, isBaseCurrency);
        // With no field index every later addValue is skipped and getAmtResult returns this
        // message instead of an amount.
        if (balFieldIndex == null) {
            errorMsg = ResManager.loadKDString("公式“对方组织”参数为空。", "FormulaParam_0", "fi-gl-mservice", new Object[] {fetchType});
        }
    }

    public void addValue(Row rowData) {
        // 直接返回错误信息
        if (errorMsg != null) {
            return;
        }
        // 金额结果初始化
        amtResult = (amtResult == null) ? new BigDecimal("0") : amtResult;
        // 当前行数值
        BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(rowData, balFieldIndex);
        if (!isReclass) {
            amtResult = amtResult.add(amtRow); // 总金额相加求和
        } else { // 重分类
            // Reclassification rows are not summed here; they go into buckets that reClassSum nets
            // out when the result is read.
            reClassAmt(rowData, amtRow);
        }
    }

    private void reClassAmt(Row rowData, BigDecimal amtRow) {
        String leafAcctId = rowData.getString("account");// 末级科目id
        // Every account on an incoming row must be present in leafAcctToStyleMap, since the
        // Integer is unboxed into an int.
        int assistStyle = leafAcctToStyleMap.get(leafAcctId);// 末级科目辅助属性
        // Contra-account rows never put the account into assist-group keys, so rows of the same
        // group on different accounts merge; the other branch keeps the account in the key.
        if (contraAccount) { // 对方科目
            if (assistStyle == 1) { // 末级科目
                dealLeafAcctToAmt(leafAcctId, rowData, amtRow);
            } else { // 末级辅助核算项目
                dealAssgrpToAmt(false, assistStyle, rowData, amtRow);
            }
        } else {
            // 1末级科目；2普通末级辅助核算；3末级毛利组合项目
            if (assistStyle == 1) { // 获取末级科目金额
                dealLeafAcctToAmt(leafAcctId, rowData, amtRow);
            } else if (assistStyle == 2) { // 获取末级辅助核算项目金额
                if (isLeafAcctSum) {
                    dealLeafAcctToAmt(leafAcctId, rowData, amtRow);
                } else {
                    dealAssgrpToAmt(true, assistStyle, rowData, amtRow);
                }
            } else if (assistStyle == 3) { // 末级毛利组合项目
                dealAssgrpToAmt(true, assistStyle, rowData, amtRow);
            }
        }
    }

    @SdkDeprecated
    public Object getAmtResult() {
        if (errorMsg != null) {
            return errorMsg;
        }
        // Remembers the plain running sum so it can be restored after the bucket totals and sign
        // are applied, which keeps repeated calls returning the same value.
        BigDecimal rowSum = amtResult;
        if (amtResult == null) {
            // No row has been added, so there is no amount at all and null is returned rather than
            // zero.
            if (leafAcctToAmtTable.isEmpty() && assgrpToAmountMap.isEmpty()) {
                return null;
            }
            amtResult = new BigDecimal("0");
        }
        reClassSum();
        if (isBalDc) { // 取数合计金额 乘以方向
            // formulaDc must parse as a number here; for example a sum of 70 with formulaDc "-1"
            // returns -70.
            amtResult = amtResult.multiply(new BigDecimal(formulaDc));
        }
        BigDecimal result = amtResult;
        amtResult = rowSum;
        return result;

    }

    /**
     * Buckets of 50, -20 and 30 give 80 when collecting debit balances (positives only), or -20
     * negated to 20 when collecting credit balances. For non-reclassification params the buckets
     * are empty, so the sum is unchanged.
     */
    private void reClassSum() {
        // 合并末级科目金额与辅助核算组合金额
        Collection<BigDecimal> amountColl = leafAcctToAmtTable.values();
        List<BigDecimal> amountList = new ArrayList<>(amountColl);
        amountList.addAll(assgrpToAmountMap.values());
        for (BigDecimal amount : amountList) {
            if (isJBal && amount.compareTo(BigDecimal.ZERO) > 0) {
                amtResult = amtResult.add(amount);  // 【借方余额】和参数【方向】记为【正号】相加
            } else if (!isJBal && amount.compareTo(BigDecimal.ZERO) < 0) {
                amtResult = amtResult.add(amount); // 【贷方余额】和参数【方向】记为【负号】相加
            }
        }
        // 【贷方余额】和【借方余额】的反向相加结果取反
        if (isReclass && !isJBal) {
            amtResult = amtResult.negate();
        }
    }

    @SdkDeprecated
    public String getErrorMsg() {
        return errorMsg;
    }

    private void dealLeafAcctToAmt(String accountKey, Row rowData, BigDecimal amount) {
        // The empty string is the column key when no company segment fields are configured, so all
        // rows of one account share one cell.
        String comAssistKey = "";
        if (hasComAssist) {
            comAssistKey = buildComAssistKey(rowData); // 当前行数据如果有公司对应的段，需要依据key区别，最终金额也需要按照key聚合
        }
        // 获取map集合对应key的金额，更新后再存入
        BigDecimal amtAcct = (leafAcctToAmtTable.get(accountKey, comAssistKey) != null) ? leafAcctToAmtTable.get(accountKey, comAssistKey) : new BigDecimal("0");
        amtAcct = amtAcct.add(amount);
        // BigDecimal is immutable, so the new sum must be put back into the table.
        leafAcctToAmtTable.put(accountKey, comAssistKey, amtAcct);
    }

    private String buildComAssistKey(Row dataRow) {
        List<String> valueList = new ArrayList<>(8);
        // Joins each configured field's long value with hyphens in the map's key-set order; for
        // example, values 101 and 202 give "101-202".
        for (String comAssistFiled : comAssistToIdMap.keySet()) {
            valueList.add(String.valueOf(dataRow.getLong(comAssistFiled)));
        }
        if (CollectionUtils.isNotEmpty(valueList)) {
            return String.join("-", valueList);
        } else {
            return "";
        }
    }

    // 末级科目+辅助核算+内部核算单元：第一步账簿辅助核算组合的辅助核算项目；末级毛利组合项目；
    private void dealAssgrpToAmt(boolean isNeedAccount, int assistStyle, Row rowData, BigDecimal amount) {
        String accountKey = "";
        if (isNeedAccount) {
            accountKey = rowData.getString("account");
        }
        // The group map holds every flexible field value for style 2, only the hg id as a key with
        // a null value for style 3, and stays empty for any other style.
        Map<String, Object> assgrpMap = new HashMap<>(8);
        if (assistStyle == 2) { // 普通末级辅助核算
            for (String f : allFlexs) {
                Object fval = rowData.get(f);
                assgrpMap.put(f, fval);
            }
        } else if (assistStyle == 3) { // 末级毛利组合项目
            long hgId = rowData.getLong("hg");
            assgrpMap.put(hgId + "", null);
        }
        String comAssistKey = "";
        if (hasComAssist) {
            comAssistKey = buildComAssistKey(rowData);
        }
        AcctReClassAmountKey acctReClassAmountKey = new AcctReClassAmountKey(accountKey, assgrpMap, comAssistKey);
        // Starts a new key's total at zero, then writes back the sum because BigDecimal is
        // immutable.
        BigDecimal bigDecimal = assgrpToAmountMap.computeIfAbsent(acctReClassAmountKey, x -> new BigDecimal("0"));
        bigDecimal = bigDecimal.add(amount);
        assgrpToAmountMap.put(acctReClassAmountKey, bigDecimal);
    }
}
