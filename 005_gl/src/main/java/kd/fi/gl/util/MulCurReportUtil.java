/*
 * Builds select-field strings for balance, balance-log, voucher-entry and auxiliary
 * opening-balance queries, so amounts come either from the default local-currency columns or from
 * the columns configured for another currency. Most methods share one pattern: a null or
 * "LocalCurrency" mulcur returns the plain column names. Any other value loads a
 * LocalCurrencyConfigVO through LocalCurrencyConfigService.getCurrencyConfig, takes the metadata
 * id configured for each MCT amount type, and appends a fixed alias such as "debitlocal". Callers
 * therefore read result columns under the same names whichever currency is chosen. Two static
 * maps, filled once at class load, map those aliases back to MCT for the list-rewriting methods.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;

/**
 * description: 多币种余额相关字段处理工具 <br>
 */

public class MulCurReportUtil {

    /**
     * <p>
     * 辅助核算余额期初/期初借/期初贷/本期借/本期贷/本年借/本年贷/期末
     * </p>
     *
     * @param mulcur
     * @param mct
     * @return
     */
    public static String getSingleBalanceLocalField(String mulcur, MCT mct, String rawField, String alias) {
        // In the local case rawField is returned with the alias appended, e.g. rawField "endlocal"
        // and alias "endbal" give "endlocal endbal".
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            return rawField + " " + alias;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // In the configured case rawField is ignored and the balance field configured for mct
        // takes its place, e.g. metaId m gives "m endbal".
        return localCurrencyConfigVO.getBalanceField(mct).getMetaId() + " " + alias;
    }

    /**
     * <p>
     * 增加余额各本位币字段
     * </p>
     *
     * @param selList          查询字段列表
     * @param inputAmountField 输入金额字段
     * @param mulcur           币别
     */
    public static void addBalanceAmountFields(Collection<String> selList, String inputAmountField, String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // inputAmountField is a comma-separated template in which "#" stands for "local", e.g.
            // "begin#,end#" adds "beginlocal" and "endlocal". The configured branch below ignores
            // the template and always adds all six amounts.
            Collections.addAll(selList, inputAmountField.replace("#", "local").split(","));
            return;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // The six aliases match the keys of BALANCE_LOCAL_TO_MCT_AMOUNTS and are added in a fixed
        // order: begin, debit, credit, year debit, year credit, end.
        selList.add(localCurrencyConfigVO.getBalanceField(MCT.BEGIN).getMetaId() + " beginlocal");
        selList.add(localCurrencyConfigVO.getBalanceField(MCT.DEBIT).getMetaId() + " debitlocal");
        selList.add(localCurrencyConfigVO.getBalanceField(MCT.CREDIT).getMetaId() + " creditlocal");
        selList.add(localCurrencyConfigVO.getBalanceField(MCT.YEAR_DEBIT).getMetaId() + " yeardebitlocal");
        selList.add(localCurrencyConfigVO.getBalanceField(MCT.YEAR_CREDIT).getMetaId() + " yearcreditlocal");
        selList.add(localCurrencyConfigVO.getBalanceField(MCT.END).getMetaId() + " endlocal");
    }

    /**
     * <p>
     * 增加余额各本位币字段
     * </p>
     *
     * @param amountFields 查询字段列表
     * @param mulcur       币别
     */
    public static void addBalanceAmountFields(Collection<String> amountFields, String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // The local branch adds bare column names with no alias, while the configured branch
            // adds "metaId alias". Either way the result columns carry the same six names.
            amountFields.add("beginlocal");
            amountFields.add("debitlocal");
            amountFields.add("creditlocal");
            amountFields.add("yeardebitlocal");
            amountFields.add("yearcreditlocal");
            amountFields.add("endlocal");
            return;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        amountFields.add(localCurrencyConfigVO.getBalanceField(MCT.BEGIN).getMetaId() + " beginlocal");
        amountFields.add(localCurrencyConfigVO.getBalanceField(MCT.DEBIT).getMetaId() + " debitlocal");
        amountFields.add(localCurrencyConfigVO.getBalanceField(MCT.CREDIT).getMetaId() + " creditlocal");
        amountFields.add(localCurrencyConfigVO.getBalanceField(MCT.YEAR_DEBIT).getMetaId() + " yeardebitlocal");
        amountFields.add(localCurrencyConfigVO.getBalanceField(MCT.YEAR_CREDIT).getMetaId() + " yearcreditlocal");
        amountFields.add(localCurrencyConfigVO.getBalanceField(MCT.END).getMetaId() + " endlocal");
    }

    /**
     * <p>
     * 余额日志借贷本位币字段
     * </p>
     *
     * @param mulcur
     * @return
     */
    public static String getBalanceLogAmountFields(String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // The result is one comma-joined string, so callers must split it if they need
            // separate fields.
            return "debitlocal,creditlocal";
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // Balance-log queries use getBalanceLogField, not getBalanceField, because the log table
        // is configured separately from the balance table.
        String debitLocal = localCurrencyConfigVO.getBalanceLogField(MCT.DEBIT).getMetaId() + " debitlocal";
        String creditLocal = localCurrencyConfigVO.getBalanceLogField(MCT.CREDIT).getMetaId() + " creditlocal";
        return debitLocal + "," + creditLocal;
    }

    /**
     * <p>
     * 添加余额日志期初/借/贷本位币查询字段
     * </p>
     *
     * @param sels
     * @param mulcur
     */
    public static void addBalanceLogAmountFields(List<String> sels, String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // beginlocal is a computed expression, debit minus credit, e.g. debit 100 and credit
            // 30 give beginlocal 70.
            sels.add("debitlocal-creditlocal beginlocal");
            sels.add("debitlocal");
            sels.add("creditlocal");
            return;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // Only the bare metaIds are kept here, so they can be combined into the subtraction
        // expression before aliases are appended.
        String debitLocal = localCurrencyConfigVO.getBalanceLogField(MCT.DEBIT).getMetaId();
        String creditLocal = localCurrencyConfigVO.getBalanceLogField(MCT.CREDIT).getMetaId();
        sels.add(debitLocal + "-" + creditLocal + " beginlocal");
        sels.add(debitLocal + " debitlocal");
        sels.add(creditLocal + " creditlocal");
    }

    /**
     * <p>
     * 添加余额日志借贷本位币查询字段
     * </p>
     *
     * @param sels
     * @param mulcur
     */
    public static void addBalanceLogAmountFields2(List<String> sels, String mulcur) {
        // Works like addBalanceLogAmountFields but leaves out the computed beginlocal column.
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            sels.add("debitlocal");
            sels.add("creditlocal");
            return;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        String debitLocal = localCurrencyConfigVO.getBalanceLogField(MCT.DEBIT).getMetaId();
        String creditLocal = localCurrencyConfigVO.getBalanceLogField(MCT.CREDIT).getMetaId();
        sels.add(debitLocal + " debitlocal");
        sels.add(creditLocal + " creditlocal");
    }

    /**
     * <p>
     * 余额日志单个本位币字段
     * </p>
     *
     * @param mulcur
     * @param mct
     * @return
     */
    public static String getSingleBalanceLogLocalField(String mulcur, MCT mct, String rawField, String alias) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // Same contract as getSingleBalanceLocalField, except that the configured branch reads
            // the balance-log mapping.
            return rawField + " " + alias;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        return localCurrencyConfigVO.getBalanceLogField(mct).getMetaId() + " " + alias;
    }

    /**
     * <p>
     * 凭证本位币字段
     * </p>
     *
     * @param mulcur
     * @return
     */
    public static String getVoucherLocalAmountFields(String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // Voucher amounts live on entry rows, so each field is prefixed with "entries.". The
            // aliases here are vdebitlocal/vcreditlocal rather than debitlocal/creditlocal.
            return "entries.debitlocal vdebitlocal,entries.creditlocal vcreditlocal";
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        String debitLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.DEBIT).getMetaId() + " vdebitlocal";
        String creditLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.CREDIT).getMetaId() + " vcreditlocal";
        return debitLocal + "," + creditLocal;
    }

    /**
     * <p>
     * 凭证分录借贷本位币字段
     * </p>
     *
     * @param mulcur     币别
     * @param mct        多币种金额类型
     * @param prefix     表前缀
     * @param rawField   原始字段
     * @param alias      别名
     * @return
     */
    public static String getSingleVoucherLocalField(String mulcur, MCT mct, String prefix, String rawField, String alias) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // prefix is prepended in both branches, so the caller supplies the trailing dot, e.g.
            // prefix "entries.", rawField "debitlocal" and alias "d" give "entries.debitlocal d".
            return prefix + rawField + " " + alias;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        return prefix + localCurrencyConfigVO.getVoucherField(mct).getMetaId() + " " + alias;
    }

    /**
     * <p>
     * 凭证借贷本位币字段, 别名为debitlocal,creditlocal
     * </p>
     *
     * @param mulcur
     * @return
     */
    public static String getVoucherLocalAmountFields2(String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // Same as getVoucherLocalAmountFields but aliased debitlocal/creditlocal.
            return "entries.debitlocal debitlocal,entries.creditlocal creditlocal";
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        String debitLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.DEBIT).getMetaId() + " debitlocal";
        String creditLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.CREDIT).getMetaId() + " creditlocal";
        return debitLocal + "," + creditLocal;
    }

    /**
     * <p>
     * 凭证debitlocal,creditlocal转换为本位币
     * </p>
     *
     * @param mulcur
     * @return
     */
    public static String getVoucherLocalAmountFields4(String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // In the configured branch the alias is the dotted name "entries.debitlocal" itself,
            // so code that reads results by that key works unchanged for either currency.
            return "entries.debitlocal,entries.creditlocal";
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        String debitLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.DEBIT).getMetaId() + " entries.debitlocal";
        String creditLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.CREDIT).getMetaId() + " entries.creditlocal";
        return debitLocal + "," + creditLocal;
    }

    /**
     * <p>
     * 对字段字符串表达式中的源币别金额字段"entries.debitlocal"与"entries.creditlocal"进行替换为目标币别下的实际字段
     * </p>
     *
     * @param selectFields
     * @param mulcur
     * @return
     */
    public static String replaceVchLocalAmountFields(String selectFields, String mulcur) {
        // Local currency returns the input untouched, since it already names the default columns.
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            return selectFields;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        String debitLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.DEBIT).getMetaId() + " entries.debitlocal";
        String creditLocal = "entries." + localCurrencyConfigVO.getVoucherField(MCT.CREDIT).getMetaId() + " entries.creditlocal";
        // String.replace rewrites every occurrence in one pass, and text inserted by the first
        // replace is not scanned again. For example, "entries.debitlocal,entries.creditlocal" with
        // metaIds d and c becomes "entries.d entries.debitlocal,entries.c entries.creditlocal".
        return selectFields.replace("entries.debitlocal", debitLocal).replace("entries.creditlocal", creditLocal);
    }

    /**
     * Splits the two-field string from getVoucherLocalAmountFields2 into a mutable ArrayList, so
     * callers may add to it.
     */
    public static List<String> getVoucherLocalAmountFields3(String mulcur) {
        return Lists.newArrayList(getVoucherLocalAmountFields2(mulcur).split(","));
    }

    /**
     * <p>
     * 添加凭证借贷本位币字段
     * </p>
     *
     * @param sels
     * @param mulcur 币别
     */
    public static void addVoucherAmountFields(List<String> sels, String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            sels.add("entries.debitlocal debitlocal");
            sels.add("entries.creditlocal creditlocal");
            return;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // The config's voucher field for each MCT replaces the default column, while the alias
        // stays fixed.
        sels.add("entries." + localCurrencyConfigVO.getVoucherField(MCT.DEBIT).getMetaId() + " debitlocal");
        sels.add("entries." + localCurrencyConfigVO.getVoucherField(MCT.CREDIT).getMetaId() + " creditlocal");
    }

    /**
     * <p>
     * 辅助期初增加字段
     * </p>
     * 多币种环境下，返回本位币字段
     *
     * @param mulcur 币别
     * @return
     */
    public static String getInitBalanceLocalAmountFields(String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // Opening balances supply year-to-date and year profit/loss debit and credit amounts,
            // four fields in all.
            return "yeardebitlocal,yearcreditlocal,yearprofitdebitlocal,yearprofitcreditlocal";
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // These come from getInitBalanceField, the mapping for the auxiliary opening-balance
        // table.
        String yearDebitLocal = localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_DEBIT).getMetaId() + " yeardebitlocal";
        String yearCreditLocal = localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_CREDIT).getMetaId() + " yearcreditlocal";
        String yearProfitDebitLocal = localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_PROFIT_DEBIT).getMetaId() + " yearprofitdebitlocal";
        String yearProfitCreditLocal = localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_PROFIT_CREDIT).getMetaId() + " yearprofitcreditlocal";
        return yearDebitLocal + "," + yearCreditLocal + "," + yearProfitDebitLocal + "," + yearProfitCreditLocal;
    }

    /**
     * <p>
     * 辅助期初增加字段
     * </p>
     * 多币种环境下，返回本位币字段
     *
     * @param selList 查询字段列表
     * @param mulcur  币别
     */
    public static void addInitBalanceLocalAmountField(List<String> selList, String mulcur) {
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            // Bare names, no alias, as in the other local branches.
            selList.add("yeardebitlocal");
            selList.add("yearcreditlocal");
            selList.add("yearprofitdebitlocal");
            selList.add("yearprofitcreditlocal");
            return;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        // Same four amounts and aliases as getInitBalanceLocalAmountFields, added as separate list
        // entries.
        selList.add(localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_DEBIT).getMetaId() + " yeardebitlocal");
        selList.add(localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_CREDIT).getMetaId() + " yearcreditlocal");
        selList.add(localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_PROFIT_DEBIT).getMetaId() + " yearprofitdebitlocal");
        selList.add(localCurrencyConfigVO.getInitBalanceField(MCT.YEAR_PROFIT_CREDIT).getMetaId() + " yearprofitcreditlocal");
    }

    /**
     * Splits the four-field string into a mutable ArrayList.
     */
    public static List<String> getInitBalanceLocalAmountFields2(String mulcur) {
        return Lists.newArrayList(getInitBalanceLocalAmountFields(mulcur).split(","));
    }

    /**
     * <p>
     * 辅助期初单个本位币字段
     * </p>
     *
     * @param mulcur
     * @param mct
     * @return
     */
    public static String getSingleInitBalanceLocalField(String mulcur, MCT mct, String rawField, String alias) {
        // rawField is used only in this local branch; the configured branch reads the
        // opening-balance mapping for mct.
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            return rawField + " " + alias;
        }
        LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulcur);
        return localCurrencyConfigVO.getInitBalanceField(mct).getMetaId() + " " + alias;
    }

    /**
     * <p>
     * 判断币别是否为本位币
     * </p>
     *
     * @param mulCur 币别
     * @return
     */
    public static boolean localCurrency(String mulCur) {
        // True for null as well as "LocalCurrency"; the other methods repeat this same test
        // inline.
        return Objects.isNull(mulCur) || Objects.equals(mulCur, "LocalCurrency");
    }

    /**
     * <p>
     * 余额本位币字段与多币种金额类型的映射关系
     * </p>
     */
    private static final Map<String, MCT> BALANCE_LOCAL_TO_MCT_AMOUNTS = new HashMap<>();

    static {
        /**
         * beginlocal期初<br>
         * debitlocal本期借<br>
         * creditlocal本期贷<br>
         * yeardebitlocal本年借<br>
         * yearcreditlocal本年贷<br>
         * endlocal期末
         */
        BALANCE_LOCAL_TO_MCT_AMOUNTS.put("beginlocal", MCT.BEGIN);
        // The keys must match the aliases that addBalanceAmountFields emits, because
        // mulCurAmountToLocalAlias looks list entries up here.
        BALANCE_LOCAL_TO_MCT_AMOUNTS.put("debitlocal", MCT.DEBIT);
        BALANCE_LOCAL_TO_MCT_AMOUNTS.put("creditlocal", MCT.CREDIT);
        BALANCE_LOCAL_TO_MCT_AMOUNTS.put("yeardebitlocal", MCT.YEAR_DEBIT);
        BALANCE_LOCAL_TO_MCT_AMOUNTS.put("yearcreditlocal", MCT.YEAR_CREDIT);
        BALANCE_LOCAL_TO_MCT_AMOUNTS.put("endlocal", MCT.END);
    }

    /**
     * Only the gl_voucher branch reads this map, using the field name left after "entries." is
     * stripped.
     */
    private static final Map<String, MCT> VOUCHER_LOCAL_TO_MCT_AMOUNTS = new HashMap<>();

    static {
        /**
         * debitlocal<br>
         * creditlocal
         */
        VOUCHER_LOCAL_TO_MCT_AMOUNTS.put("debitlocal", MCT.DEBIT);
        VOUCHER_LOCAL_TO_MCT_AMOUNTS.put("creditlocal", MCT.CREDIT);
    }

    /**
     * 提供余额类型本位币key与多币种金额字段的MCT类型映射关系
     *
     * @return unmodifiableMap(BALANCE_LOCAL_TO_MCT_AMOUNTS)
     */
    public static Map<String, MCT> getBalanceLocalToMctAmounts() {
        // A read-only view, so callers cannot change the shared static map. The view is backed by
        // the map and is not a copy.
        return Collections.unmodifiableMap(BALANCE_LOCAL_TO_MCT_AMOUNTS);
    }

    /**
     * 余额表、凭证分录账页 计算多币种金额相关字段别名转换为本位币字段<br>
     */
    private static List<String> mulCurAmountToLocalAlias(List<String> fieldList, String mulCur, String tableName) {
        // tableName picks both the map and the config getter; any other table name leaves the list
        // unchanged.
        if (!localCurrency(mulCur)) {
            LocalCurrencyConfigVO localCurrencyConfigVO = LocalCurrencyConfigService.getCurrencyConfig(mulCur);
            if ("gl_balance".equals(tableName)) {
                // replaceAll edits the list in place, so the list must support set. Lookup uses
                // the trimmed entry, but the untrimmed entry becomes the alias, e.g. "endlocal"
                // with metaId m becomes "m endlocal". Entries that already carry an alias do not
                // match a key and pass through unchanged.
                fieldList.replaceAll(x -> {
                    MCT mulMCT = BALANCE_LOCAL_TO_MCT_AMOUNTS.get(x.trim());
                    if (Objects.nonNull(mulMCT)) {
                        return localCurrencyConfigVO.getBalanceField(mulMCT).getMetaId() + " " + x;
                    }
                    return x;
                });
            }

            if ("gl_voucher".equals(tableName)) {
                fieldList.replaceAll(x -> {
                    // Only entries of exactly two space-separated tokens whose first token starts
                    // with "entries." are rewritten, e.g. "entries.debitlocal d" becomes
                    // "entries.<metaId> d". Any other shape is returned unchanged.
                    String[] fields = x.split(" ");
                    if (fields.length == 2 && fields[0].trim().startsWith("entries.")) {
                        String oriField = fields[0].trim().substring("entries.".length());
                        String alias = fields[1].trim();
                        MCT mulMCT = VOUCHER_LOCAL_TO_MCT_AMOUNTS.get(oriField);
                        if (Objects.nonNull(mulMCT)) {
                            return "entries." + localCurrencyConfigVO.getVoucherField(mulMCT).getMetaId() + " " + alias;
                        }
                    }
                    return x;
                });
            }
        }
        // Returns the same list instance that was passed in, now modified.
        return fieldList;
    }

    public static List<String> mulCurBalAmountToLocalAlias(List<String> balanceList, String mulCur) {
        if (!localCurrency(mulCur)) {
            // The list is changed in place and the same instance is returned.
            mulCurAmountToLocalAlias(balanceList, mulCur, "gl_balance");
        }
        return balanceList;
    }

    public static String mulCurBalAmountToLocalAlias(String balances, String mulCur) {
        String[] fields = balances.split(",");
        // Arrays.asList gives a fixed-size list that still supports set, which is all replaceAll
        // needs. It writes through to the fields array.
        List<String> balanceList = Arrays.asList(fields);
        balanceList = mulCurBalAmountToLocalAlias(balanceList, mulCur);
        // E.g. "beginlocal,endlocal" with metaIds m1 and m2 becomes "m1 beginlocal,m2 endlocal".
        balances = String.join(",", balanceList);
        return balances;
    }

    public static List<String> mulCurVoucherAmountToLocalAlias(List<String> voucherList, String mulCur) {
        if (!localCurrency(mulCur)) {
            voucherList = mulCurAmountToLocalAlias(voucherList, mulCur, "gl_voucher");
        }
        return voucherList;
    }

    public static String mulCurVoucherAmountToLocalAlias(String vouchers, String mulCur) {
        String[] fields = vouchers.split(",");
        // Same split, rewrite and join as the balance variant, but using the voucher rules, so
        // only two-token "entries." fields change.
        List<String> voucherList = Arrays.asList(fields);
        voucherList = mulCurVoucherAmountToLocalAlias(voucherList, mulCur);
        vouchers = String.join(",", voucherList);
        return vouchers;
    }

    public static long getMulCurrency(String mulCur, long orgId, long bookTypeId, long baseCurrencyId) {
        if (localCurrency(mulCur)) {
            // For local currency the caller's baseCurrencyId is returned as is.
            return baseCurrencyId;
        }
        LocalCurrencyConfigVO configVO = LocalCurrencyConfigService.getCurrencyConfig(mulCur);

        // Otherwise the configured currency is resolved per organization and book type, and
        // baseCurrencyId is ignored.
        long currencyId = configVO.getCurrencyId(orgId, bookTypeId);

        return currencyId;
    }
}
