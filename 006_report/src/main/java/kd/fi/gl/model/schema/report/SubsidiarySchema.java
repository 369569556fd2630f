/*
 * Gives the key strings that the subsidiary ledger query stores its values under, each prefixed
 * "subsidiary.". The keys are instance fields, so callers reach them through the single shared
 * schema instance.
 */
package kd.fi.gl.model.schema.report;

/**
 * 明细账查询上下文中各项数据的键
 */
public class SubsidiarySchema {

    /**
     * One shared instance; the keys never change, so no other instance is needed.
     */
    public static final SubsidiarySchema schema = new SubsidiarySchema();

    /** 是否引出 */
    public final String Key_isExport = "subsidiary.isExport";
    /** 本位币 */
    public final String Key_baseCurrencyID = "subsidiary.baseCurrencyID";
    /** 选中的核算维度字段 */
    public final String Key_assTypeSel = "subsidiary.assTypeSel";
    /** 汇总字段 */
    public final String Key_sumBy = "subsidiary.sumBy";
    /** 凭证过滤条件（序列化） */
    public final String Key_vchFilterStr = "subsidiary.vchFilterStr";
    /** 期初余额数据集缓存id */
    public final String Key_beginBalanceCacheID = "subsidiary.beginBalanceCacheID";
    /** 核算维度组合id */
    public final String Key_hgIDs = "subsidiary.hgIDs";
}
