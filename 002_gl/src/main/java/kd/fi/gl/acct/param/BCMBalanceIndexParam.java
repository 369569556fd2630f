/*
 * Maps balance fetch-type codes to the balance-row fields that make up each amount, and to formula
 * arrays that are evaluated against a row. Every public method rebuilds its maps on each call from
 * AcctFetchType and from the multi-currency field configuration returned by MulCurrencyUtil, so no
 * state is kept between calls. Lookups that are not in base currency try the
 * original-currency/quantity map first and fall back to the local-currency map. The local-currency
 * map also carries group, secondary and third local currency types, but only when that currency's
 * field map is non-empty. The set getters return unmodifiable code sets that grow by the same
 * per-currency rule, and getMulCurConsByFetchType reports which currency group a code belongs to.
 */
package kd.fi.gl.acct.param;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.balance.mulcur.MulCurrencyUtil;
import kd.fi.gl.enums.acct.AcctFetchType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 推算余额参数
 *
 */
public class BCMBalanceIndexParam {

    /**
     * 获取余额键值对
     */
    @SdkDeprecated
    private static Map<String, List<String>> getFetchTypeFieldMap(){

        // Capacity 32 is only a sizing hint. Because the groups are merged with putAll, a key
        // produced by more than one group keeps the entry from the last call that produced it.
        final Map<String, List<String>> fetchTypeFieldMap = new HashMap<>(32);

        // The true flag builds the field set used for the local-currency maps; the
        // original-currency maps further down pass false instead.
        AcctFetchType.BalanceFields localBalanceFields = AcctFetchType.BalanceFields.createLocalOrForFields(true);

        fetchTypeFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getQuantityFetchType(), localBalanceFields));
        fetchTypeFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getForCurrencyFetchType(), localBalanceFields));
        fetchTypeFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getLocalCurrencyFetchType(), localBalanceFields));

        //获取余额多币别指标
        fetchTypeFieldMap.putAll(getMulCurrencyBalanceField());

        return fetchTypeFieldMap;
    }

    /**
     * 获取余额多币别Fields
     */
    private static Map<String, List<String>> getMulCurrencyBalanceField(){
        // Each block below runs only when the configuration has a non-empty field map under its
        // key. MapUtils.isNotEmpty treats a missing (null) entry as empty, so a currency that is
        // not configured adds no fetch types at all.
        final Map<String, List<String>> fetchTypeFieldMap = new HashMap<>(16);
        Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap = MulCurrencyUtil.getBalanceAllMulCurrencyFiled();
        if(MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("GrpLocalCurrency"))){
            Map<MCT, String> mctToFieldMap = mulTypeToMCTToFiledMap.get("GrpLocalCurrency");
            AcctFetchType.BalanceFields balanceFields = createBalanceFieldsAndFetchType(mctToFieldMap);
            fetchTypeFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getGrpLocalCurrencyFetchType(), balanceFields));
        }

        if(MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("SecLocalCurrency"))){
            Map<MCT, String> mctToFieldMap = mulTypeToMCTToFiledMap.get("SecLocalCurrency");
            AcctFetchType.BalanceFields balanceFields = createBalanceFieldsAndFetchType(mctToFieldMap);
            fetchTypeFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getSecLocalCurrencyFetchType(), balanceFields));
        }

        if(MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("TrdLocalCurrency"))){
            Map<MCT, String> mctToFieldMap = mulTypeToMCTToFiledMap.get("TrdLocalCurrency");
            AcctFetchType.BalanceFields balanceFields = createBalanceFieldsAndFetchType(mctToFieldMap);
            fetchTypeFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getTrdLocalCurrencyFetchType(), balanceFields));
        }

        return fetchTypeFieldMap;
    }

    /**
     * 封装多币别FetchType与Fields的键值对
     */
    private static AcctFetchType.BalanceFields createBalanceFieldsAndFetchType(Map<MCT, String> mctToFieldMap){
        // Any MCT role missing from the map yields a null field name, and that null is passed to
        // createMulCurFields as it is.
        String beginLocal = mctToFieldMap.get(MCT.BEGIN);
        String endLocal = mctToFieldMap.get(MCT.END);
        String debitLocal = mctToFieldMap.get(MCT.DEBIT);
        String creditLocal = mctToFieldMap.get(MCT.CREDIT);
        String yearDebitLocal = mctToFieldMap.get(MCT.YEAR_DEBIT);
        String yearCreditLocal = mctToFieldMap.get(MCT.YEAR_CREDIT);
        AcctFetchType.BalanceFields balanceFields = AcctFetchType.BalanceFields.createMulCurFields(
                beginLocal, endLocal, debitLocal, creditLocal, yearDebitLocal, yearCreditLocal);
        return balanceFields;
    }

    /**
     * 根据类型在余额中目的是拼接Amount
     * @param fetchType 发生类型
     * @param isBaseCurrency 是否基础币
     * @return 余额类型及取值
     */
    public static List<String> getBalanceFieldsByFetchType(String fetchType, boolean isBaseCurrency){

        // Resolution order: the original-currency map is tried only when isBaseCurrency is false,
        // then the combined local map is tried, then an empty list is returned.
        List<String> fields = null;

        // 非基础币
        if(!isBaseCurrency){
            // Only quantity and original-currency types are keys here. A local or multi-currency
            // type therefore misses and falls through to the combined map below, even when
            // isBaseCurrency is false.
            fields = getFetchTypeForFieldMap().get(fetchType);
        }

        if(fields == null){
            fields = getFetchTypeFieldMap().get(fetchType);
        }

        // An unknown type gets a new empty list rather than null, so callers can iterate the
        // result without a null check.
        if(fields == null){
            return new ArrayList<>(0);
        }

        return fields;
    }


    /**
     * 判断类型是否合法
     * @param fetchType 类型
     * @return 是否合法
     */
    public static boolean validateFetchType(String fetchType){
       // A type is accepted if either map has it, regardless of base-currency mode, and
       // multi-currency types count only while their currency is configured. Each call builds both
       // maps anew.
       return getFetchTypeForFieldMap().containsKey(fetchType)
               || getFetchTypeFieldMap().containsKey(fetchType);
    }


    /**
     * 获取类型对应的正常取值字段
     * @param fetchTypes 类型集合
     * @param isBaseCurrency 是否基础币
     * @return 余额类型及取值
     */
    public static Set<String> getBalanceFieldsByFetchType(Collection<String> fetchTypes, boolean isBaseCurrency){

        // Fields shared by several types collapse into one entry of the result set. Unknown types
        // contribute nothing, because the single-type overload returns an empty list for them.
        if(CollectionUtils.isNotEmpty(fetchTypes)){
            return fetchTypes.stream().flatMap(x -> getBalanceFieldsByFetchType(x, isBaseCurrency).stream()).collect(Collectors.toSet());
        }

        // A null or empty input collection gives an empty mutable set.
        return new HashSet<>(0);
    }

    /**
     * 根据fetchType找字段的键值对，主要为原币与原币量
     */
    @SdkDeprecated
    private static Map<String, List<String>> getFetchTypeForFieldMap(){

        // The original-currency map holds only the quantity and original-currency groups, both
        // built from the fields created with the false flag.
        final Map<String, List<String>> fetchTypeForFieldMap = new HashMap<>(16);

        AcctFetchType.BalanceFields forBalanceFields = AcctFetchType.BalanceFields.createLocalOrForFields(false);

        fetchTypeForFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getQuantityFetchType(), forBalanceFields));
        fetchTypeForFieldMap.putAll(AcctFetchType.getFetchTypeToBalanceFieldsMap(AcctFetchType.getForCurrencyFetchType(), forBalanceFields));

        return fetchTypeForFieldMap;
    }


    /**
     * Returns 12 base codes plus 6 for each configured multi-currency group, so 12 to 30 entries.
     * The initial capacity of 12 is only a hint, and the set grows past it when needed.
     */
    @SdkDeprecated
    public static Set<String> getFetchTypeReclass() {
        Set<String> fetchTypeReclass = new HashSet<>(12);

        fetchTypeReclass.add(AcctFetchType.JFCY.getFetchType());
        fetchTypeReclass.add(AcctFetchType.DFCY.getFetchType());

        fetchTypeReclass.add(AcctFetchType.JC.getFetchType());
        fetchTypeReclass.add(AcctFetchType.DC.getFetchType());

        fetchTypeReclass.add(AcctFetchType.JY.getFetchType());
        fetchTypeReclass.add(AcctFetchType.DY.getFetchType());

        fetchTypeReclass.add(AcctFetchType.LJFCY.getFetchType());
        fetchTypeReclass.add(AcctFetchType.LDFCY.getFetchType());

        fetchTypeReclass.add(AcctFetchType.LJC.getFetchType());
        fetchTypeReclass.add(AcctFetchType.LDC.getFetchType());

        fetchTypeReclass.add(AcctFetchType.LJY.getFetchType());
        fetchTypeReclass.add(AcctFetchType.LDY.getFetchType());

        // The configuration is read once and shared by the three currency checks, so all three see
        // the same snapshot.
        Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap = MulCurrencyUtil.getBalanceAllMulCurrencyFiled();
        //集团本位币
        if (isGrpLocal(mulTypeToMCTToFiledMap)) {
            fetchTypeReclass.add(AcctFetchType.GLJFCY.getFetchType());
            fetchTypeReclass.add(AcctFetchType.GLDFCY.getFetchType());

            fetchTypeReclass.add(AcctFetchType.GLJC.getFetchType());
            fetchTypeReclass.add(AcctFetchType.GLDC.getFetchType());

            fetchTypeReclass.add(AcctFetchType.GLJY.getFetchType());
            fetchTypeReclass.add(AcctFetchType.GLDY.getFetchType());
        }

        //次要本位币
        if (isSecLocal(mulTypeToMCTToFiledMap)) {
            fetchTypeReclass.add(AcctFetchType.SLJFCY.getFetchType());
            fetchTypeReclass.add(AcctFetchType.SLDFCY.getFetchType());

            fetchTypeReclass.add(AcctFetchType.SLJC.getFetchType());
            fetchTypeReclass.add(AcctFetchType.SLDC.getFetchType());

            fetchTypeReclass.add(AcctFetchType.SLJY.getFetchType());
            fetchTypeReclass.add(AcctFetchType.SLDY.getFetchType());
        }

        //准则本位币
        if (isTrdLocal(mulTypeToMCTToFiledMap)) {
            fetchTypeReclass.add(AcctFetchType.TLJFCY.getFetchType());
            fetchTypeReclass.add(AcctFetchType.TLDFCY.getFetchType());

            fetchTypeReclass.add(AcctFetchType.TLJC.getFetchType());
            fetchTypeReclass.add(AcctFetchType.TLDC.getFetchType());

            fetchTypeReclass.add(AcctFetchType.TLJY.getFetchType());
            fetchTypeReclass.add(AcctFetchType.TLDY.getFetchType());
        }

        return Collections.unmodifiableSet(fetchTypeReclass);
    }

    /**
     * Returns the 6 base codes plus 3 more for each configured multi-currency group.
     */
    @SdkDeprecated
    public static Set<String> getFetchTypeD(){
        Set<String> fetchTypeMap = new HashSet<>(6);

        fetchTypeMap.add(AcctFetchType.DFCY.getFetchType());
        fetchTypeMap.add(AcctFetchType.DC.getFetchType());
        fetchTypeMap.add(AcctFetchType.DY.getFetchType());
        fetchTypeMap.add(AcctFetchType.LDFCY.getFetchType());
        fetchTypeMap.add(AcctFetchType.LDC.getFetchType());
        fetchTypeMap.add(AcctFetchType.LDY.getFetchType());


        Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap = MulCurrencyUtil.getBalanceAllMulCurrencyFiled();
        //集团本位币
        if (isGrpLocal(mulTypeToMCTToFiledMap)) {
            fetchTypeMap.add(AcctFetchType.GLDFCY.getFetchType());
            fetchTypeMap.add(AcctFetchType.GLDC.getFetchType());
            fetchTypeMap.add(AcctFetchType.GLDY.getFetchType());
        }

        //次要本位币
        if (isSecLocal(mulTypeToMCTToFiledMap)) {
            fetchTypeMap.add(AcctFetchType.SLDFCY.getFetchType());
            fetchTypeMap.add(AcctFetchType.SLDC.getFetchType());
            fetchTypeMap.add(AcctFetchType.SLDY.getFetchType());
        }

        //准则本位币
        if (isTrdLocal(mulTypeToMCTToFiledMap)) {
            fetchTypeMap.add(AcctFetchType.TLDFCY.getFetchType());
            fetchTypeMap.add(AcctFetchType.TLDC.getFetchType());
            fetchTypeMap.add(AcctFetchType.TLDY.getFetchType());
        }
        return Collections.unmodifiableSet(fetchTypeMap);
    }

    /**
     * Returns 4 base codes plus 2 for each configured multi-currency group. The result is a subset
     * of the set returned by getFetchType_y.
     */
    @SdkDeprecated
    public static Set<String> getSubPlFetchType(){
        Set<String> subPLFetchType = new HashSet<>(8);
        subPLFetchType.add(AcctFetchType.SY.getFetchType());
        subPLFetchType.add(AcctFetchType.SL.getFetchType());
        subPLFetchType.add(AcctFetchType.LSY.getFetchType());
        subPLFetchType.add(AcctFetchType.LSL.getFetchType());

        Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap = MulCurrencyUtil.getBalanceAllMulCurrencyFiled();
        //集团本位币
        if(isGrpLocal(mulTypeToMCTToFiledMap)){
            subPLFetchType.add(AcctFetchType.GLSY.getFetchType());
            subPLFetchType.add(AcctFetchType.GLSL.getFetchType());
        }

        //次要本位币
        if(isSecLocal(mulTypeToMCTToFiledMap)){
            subPLFetchType.add(AcctFetchType.SLSY.getFetchType());
            subPLFetchType.add(AcctFetchType.SLSL.getFetchType());
        }

        //准则本位币
        if(isTrdLocal(mulTypeToMCTToFiledMap)){
            subPLFetchType.add(AcctFetchType.TLSY.getFetchType());
            subPLFetchType.add(AcctFetchType.TLSL.getFetchType());
        }
        return Collections.unmodifiableSet(subPLFetchType);
    }

    /**
     * Returns 14 base codes plus 7 for each configured multi-currency group, so at most 35
     * entries. The initial capacity of 32 can therefore be exceeded.
     */
    @SdkDeprecated
    public static Set<String> getFetchType_y() {
        Set<String> fetchTypeY = new HashSet<>(32);
        fetchTypeY.add(AcctFetchType.QC.getFetchType());
        fetchTypeY.add(AcctFetchType.QY.getFetchType());

        fetchTypeY.add(AcctFetchType.C.getFetchType());
        fetchTypeY.add(AcctFetchType.Y.getFetchType());
        fetchTypeY.add(AcctFetchType.CY.getFetchType());
        fetchTypeY.add(AcctFetchType.FS.getFetchType());
        fetchTypeY.add(AcctFetchType.LJ.getFetchType());

        fetchTypeY.add(AcctFetchType.SY.getFetchType());
        fetchTypeY.add(AcctFetchType.SL.getFetchType());

        fetchTypeY.add(AcctFetchType.LC.getFetchType());
        fetchTypeY.add(AcctFetchType.LY.getFetchType());
        fetchTypeY.add(AcctFetchType.LCY.getFetchType());
        fetchTypeY.add(AcctFetchType.LFS.getFetchType());
        fetchTypeY.add(AcctFetchType.LLJ.getFetchType());

        fetchTypeY.add(AcctFetchType.LSY.getFetchType());
        fetchTypeY.add(AcctFetchType.LSL.getFetchType());


        Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap = MulCurrencyUtil.getBalanceAllMulCurrencyFiled();
        //集团本位币
        if(isGrpLocal(mulTypeToMCTToFiledMap)){
            fetchTypeY.add(AcctFetchType.GLC.getFetchType());
            fetchTypeY.add(AcctFetchType.GLY.getFetchType());
            fetchTypeY.add(AcctFetchType.GLCY.getFetchType());
            fetchTypeY.add(AcctFetchType.GLFS.getFetchType());
            fetchTypeY.add(AcctFetchType.GLLJ.getFetchType());

            fetchTypeY.add(AcctFetchType.GLSY.getFetchType());
            fetchTypeY.add(AcctFetchType.GLSL.getFetchType());
        }

        //次要本位币
        if(isSecLocal(mulTypeToMCTToFiledMap)){
            fetchTypeY.add(AcctFetchType.SLC.getFetchType());
            fetchTypeY.add(AcctFetchType.SLY.getFetchType());
            fetchTypeY.add(AcctFetchType.SLCY.getFetchType());
            fetchTypeY.add(AcctFetchType.SLFS.getFetchType());
            fetchTypeY.add(AcctFetchType.SLLJ.getFetchType());

            fetchTypeY.add(AcctFetchType.SLSY.getFetchType());
            fetchTypeY.add(AcctFetchType.SLSL.getFetchType());
        }

        //准则本位币
        if(isTrdLocal(mulTypeToMCTToFiledMap)){
            fetchTypeY.add(AcctFetchType.TLC.getFetchType());
            fetchTypeY.add(AcctFetchType.TLY.getFetchType());
            fetchTypeY.add(AcctFetchType.TLCY.getFetchType());
            fetchTypeY.add(AcctFetchType.TLFS.getFetchType());
            fetchTypeY.add(AcctFetchType.TLLJ.getFetchType());

            fetchTypeY.add(AcctFetchType.TLSY.getFetchType());
            fetchTypeY.add(AcctFetchType.TLSL.getFetchType());
        }
        return Collections.unmodifiableSet(fetchTypeY);
    }


    /**
     * 获取余额key索引(本位币)
     */
    private static Map<String, Object[]> getFetchTypeIndexMap() {
        // Builds the formula-index counterpart of getFetchTypeFieldMap. It merges the same groups
        // in the same order, with the same last-writer-wins rule for duplicate keys.
        Map<String, Object[]> fetchTypeIndexMap = new HashMap<>(32);
        AcctFetchType.BalanceFields localBalanceFields = AcctFetchType.BalanceFields.createLocalOrForFields(true);

        fetchTypeIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getQuantityFetchType(), localBalanceFields));
        fetchTypeIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getForCurrencyFetchType(), localBalanceFields));
        fetchTypeIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getLocalCurrencyFetchType(), localBalanceFields));
        //获取余额多币别指标
        fetchTypeIndexMap.putAll(getMulCurrencyBalanceIndex());
        return fetchTypeIndexMap;
    }

    /**
     * 获取余额多币别索引
     */
    private static Map<String, Object[]> getMulCurrencyBalanceIndex(){
        // Mirrors getMulCurrencyBalanceField, but produces formula index arrays instead of field
        // lists. Each currency is still included only when its field map is non-empty.
        final Map<String, Object[]> fetchTypeIndexMap = new HashMap<>(16);
        Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap = MulCurrencyUtil.getBalanceAllMulCurrencyFiled();
        if(MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("GrpLocalCurrency"))){
            Map<MCT, String> mctToFieldMap = mulTypeToMCTToFiledMap.get("GrpLocalCurrency");
            AcctFetchType.BalanceFields balanceFields = createBalanceFieldsAndFetchType(mctToFieldMap);
            fetchTypeIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getGrpLocalCurrencyFetchType(), balanceFields));
        }

        if(MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("SecLocalCurrency"))){
            Map<MCT, String> mctToFieldMap = mulTypeToMCTToFiledMap.get("SecLocalCurrency");
            AcctFetchType.BalanceFields balanceFields = createBalanceFieldsAndFetchType(mctToFieldMap);
            fetchTypeIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getSecLocalCurrencyFetchType(), balanceFields));
        }

        if(MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("TrdLocalCurrency"))){
            Map<MCT, String> mctToFieldMap = mulTypeToMCTToFiledMap.get("TrdLocalCurrency");
            AcctFetchType.BalanceFields balanceFields = createBalanceFieldsAndFetchType(mctToFieldMap);
            fetchTypeIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getTrdLocalCurrencyFetchType(), balanceFields));
        }

        return fetchTypeIndexMap;
    }


    /**
     * 是否开启集团本位币/存在集团本位币金额
     */
    private static boolean isGrpLocal(Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap){
        // A null or empty entry in the configuration both count as not enabled.
        return MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("GrpLocalCurrency"));
    }

    /**
     * 是否开启次要本位币/存在次要本位币金额
     */
    private static boolean isSecLocal(Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap){
        return MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("SecLocalCurrency"));
    }

    /**
     * Same null-safe test as the two methods above, applied to the third local currency key.
     */
    private static boolean isTrdLocal(Map<String, Map<MCT, String>> mulTypeToMCTToFiledMap){
        return MapUtils.isNotEmpty(mulTypeToMCTToFiledMap.get("TrdLocalCurrency"));
    }

    /**
     * key索引(原币或原币量)
     */
    private static Map<String, Object[]> getFetchTypeForIndexMap(){
        // Holds formula arrays for the quantity and original-currency groups only, built with the
        // false flag. It is consulted first for lookups that are not in base currency.
        Map<String, Object[]> fetchTypeForIndexMap = new HashMap<>(32);
        AcctFetchType.BalanceFields forBalanceFields = AcctFetchType.BalanceFields.createLocalOrForFields(false);

        fetchTypeForIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getQuantityFetchType(), forBalanceFields));
        fetchTypeForIndexMap.putAll(AcctFetchType.getFetchTypeToBalanceIndexsMap(AcctFetchType.getForCurrencyFetchType(), forBalanceFields));

        return fetchTypeForIndexMap;
    }

    /**
     * 根据类型获取余额字段索引
     * @param fetchType 类型
     * @param isBaseCurrency true/本位币记账，false/原币记账
     */
    @SdkDeprecated
    public static Object[] getFetchTypeIndex(String fetchType, boolean isBaseCurrency){

        // Unlike getBalanceFieldsByFetchType, this method returns null when neither map knows the
        // type. Callers must check for null before passing the result to rowCountByFetchType.
        Object[] balFieldIndex = null;

        //非本位币
        if(!isBaseCurrency){
            balFieldIndex = getFetchTypeForIndexMap().get(fetchType);
        }

        if(balFieldIndex == null){
            balFieldIndex = getFetchTypeIndexMap().get(fetchType);
        }

        return balFieldIndex;
    }


    /**
     *  根据key索引计算金额
     * @param row  数据行
     * @param fieldIndex  指标索引
     * @return  结果
     */
    @SdkDeprecated
    public static BigDecimal rowCountByFetchType(Row row, Object[] fieldIndex) {

        // fieldIndex must be non-null, hold only Strings, and have odd length in the form field,
        // operator, field, operator, field and so on. An even length makes fieldIndex[i + 1] run
        // past the end of the array.
        String firstField = (String) fieldIndex[0];
        BigDecimal firstAmount = row.getBigDecimal(firstField);
        // A null first amount starts the result at zero instead of failing.
        BigDecimal result = (firstAmount == null) ? new BigDecimal("0") : firstAmount;

        // Only odd positions do any work: each one reads its operator and the operand that follows
        // it. Even positions are operands already used by the step before. Example: with
        // ["a","+","b","-","c"], a=10, b=5 and c null, the result is 10 + 5 - 0 = 15.
        for (int i = 1; i < fieldIndex.length; i++) {
            if (i % 2 == 1) {
                String flag = (String) fieldIndex[i];
                String nextField = (String) fieldIndex[i + 1];
                BigDecimal nextAmount = row.getBigDecimal(nextField);
                // A missing operand value counts as zero, so one null column does not turn the
                // whole result null.
                if (nextAmount == null) {
                    nextAmount = BigDecimal.ZERO;
                }

                // Any operator other than "+" or "-" is ignored, and its operand is silently left
                // out of the result.
                if ("+".equals(flag)) {
                    result = result.add(nextAmount);
                } else if ("-".equals(flag)) {
                    result = result.subtract(nextAmount);
                }
            }
        }

        return result;
    }

    /**
     * 通过类型获取多币别后缀
     */
    public static String getMulCurConsByFetchType(String fetchType){
        // Defaults to "LocalCurrency" when the code is in none of the three multi-currency groups.
        // The groups are checked in the order group, secondary, third, and the first match wins.
        String mulCurCons = "LocalCurrency";
        // Each set is built from AcctFetchType's full list for that currency, independent of
        // whether the currency is configured. A code is therefore classified even when its
        // currency is turned off.
        Set<String> gFetchTypes = Arrays.stream(AcctFetchType.getGrpLocalCurrencyFetchType()).map(x -> x.getFetchType())
                .collect(Collectors.toSet());
        if(gFetchTypes.contains(fetchType)){
            mulCurCons = "GrpLocalCurrency";
        }else{
            Set<String> sFetchTypes = Arrays.stream(AcctFetchType.getSecLocalCurrencyFetchType()).map(x -> x.getFetchType()).
                    collect(Collectors.toSet());
            if(sFetchTypes.contains(fetchType)){
                mulCurCons = "SecLocalCurrency";
            }else{
                Set<String> tFetchTypes = Arrays.stream(AcctFetchType.getTrdLocalCurrencyFetchType()).map(x -> x.getFetchType()).
                        collect(Collectors.toSet());
                if(tFetchTypes.contains(fetchType)){
                    mulCurCons = "TrdLocalCurrency";
                }
            }
        }
       // The returned suffix is one of the same four strings used as keys in the multi-currency
       // configuration map.
       return mulCurCons;
    }
}
