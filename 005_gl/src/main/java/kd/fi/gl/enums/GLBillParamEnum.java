/*
 * Defines general ledger switches and sizes, each with a parameter key and a default of type
 * Boolean or Integer. getBooleanValue and getIntegerValue read the value through BillParamUtil
 * under the application id PermItemEnum.GL_APPID, passing the default, and log each read. The
 * getter must match the default's type: calling getBooleanValue on
 * CLOSE_PERIOD_MQ_CONSUME_ORG_SIZE casts Integer 4 to Boolean and throws ClassCastException.
 */
package kd.fi.gl.enums;

import kd.bos.logging.Log;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BillParamUtil;

public enum GLBillParamEnum {

	/**
	 * 前后端凭证编辑允许提交空分录的控制
	 */
	EMPTY_ENTRY_SUBMITTABLE("fi.gl.voucher.submit.validate.emptyEntrySubmittable", Boolean.FALSE),


    /**
     * 凭证反结账弹出确认框
     */
    OPEN_PERIOD("fi.gl.closeperiod.anticlose.openperiod.enable",Boolean.FALSE),

    /**
     * 结账组织决分控制 默认4个组织一组
     */
    CLOSE_PERIOD_MQ_CONSUME_ORG_SIZE("fi.gl.closeperiod.mq.consume.org.size", 4),

    /**
     * 凭证查询避免科目查询传入多组织影响性能控制
     */
    VOUCHER_MULTI_ORG_QUERY_ENABLE("fi.gl.voucher.query.multiorg.enhance.enable",Boolean.FALSE),

    /**
     * 凭证查询避免科目查询传入多组织影响性能分批大小
     */
    VOUCHER_MULTI_ORG_QUERY_BATCH_SIZE("fi.gl.voucher.query.multiorg.batch.size", 1000),

    /**
     * 凭证查询是否开启指定度量字段count增强-期间编号
     */
    VOUCHER_QUERY_COUNT_ENHANCE_ENABLE("fi.gl.voucher.query.countrange.enhance.enable",Boolean.FALSE),
    /**
     * 凭证列表查询是否开启不填充分录排序功能。true：不填充分录的排序字段。
     */
    VOUCHER_QUERY_WITHOUT_ENTRY_ORDER_ENABLE("fi.gl.voucher.query.withoutEntryOrder.enable",Boolean.TRUE),
    /**
     * 复制凭证功能是否限制凭证数量
     */
    VOUCHER_COPY_LIMIT_ENABLE("fi.gl.voucher.copy.limit.enable",Boolean.TRUE),
    /**
     * 是否进行同步现金流量分录匹配规则。
     */
    VOUCHER_SYNC_CFAMT_MATCH_ENTRY("fi.gl.voucher.sync.cfamt.matchentry",Boolean.FALSE),
    /**
     * 打印凭证查询range以日志形式展示。
     */
    VOUCHER_FLEX_PRINTLN("fi.gl.voucher.print.flex.println",Boolean.FALSE),
	/**
	 * 凭证规则清除现金流量项目缓存开关，默认关闭。
	 */
	CASHFLOW_ITEM_FORCE_CLEAR_CACHE_ENABLE("fi.gl.cashflow.item.force.clearCache.enable",Boolean.FALSE),
	/**
	 * 辅助项缓存最大数量。
	 */
	VOUCHER_FLEX_VALUE_CACHE_SIZE("fi.gl.voucher.validate.flexValueCache.size",1000000),
	/**
	 * 辅助项是否缓存全部的数据。
	 */
	VOUCHER_FLEX_VALUE_CACHE_ALL("fi.gl.voucher.validate.flexValueCache.cacheAll",Boolean.TRUE),
	/**
	 * 凭证编辑是生成请求记录开关
	 */
	VOUCHER_EDIT_REQUEST_LOG_ENABLE("fi.gl.voucher.request.log.enable",Boolean.FALSE),

    /**
     * 凭证现金流量修复，根据凭证id跳过检查
     */
    VOUCHER_CASHFLOW_SAVEFIX_SKIP("fi.gl.voucher.cashflow.savefix.skip",Boolean.FALSE),
    /**
     * 是否开启凭证锁定校验
     */
    VOCUHER_LOCK_VALIDATOR_ENABLE("fi.gl.voucher.lock.validator.enable",Boolean.TRUE),
    /**
     * The lone semicolon closes the constant list; the trailing comma before it is allowed, so new
     * entries go above it.
     */
    ;

	/**
	 * Logger created with the prefix "gl_bill_param_" and shared by both getters.
	 */
	private static final Log LOG = ExtLogFactory.getLog(GLBillParamEnum.class, "gl_bill_param_");

    private final String key;
    private final Object defaultValue;

    GLBillParamEnum(String key, Object obj) {
        this.key = key;
        this.defaultValue = obj;
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean getBooleanValue(){
	    boolean value = BillParamUtil.getBooleanValue(PermItemEnum.GL_APPID, getKey(), (Boolean) getDefaultValue());
		// Logs at info level on every call, using the constant name rather than the parameter key.
		LOG.info("get key: {}, value: {}", name(), value);
		return value;
    }

    public Integer getIntegerValue(){
		// The cast requires an Integer default; a Boolean default throws ClassCastException here.
		int value = BillParamUtil.getIntegerValue(PermItemEnum.GL_APPID, getKey(), (Integer) getDefaultValue());
		LOG.info("get key: {}, value: {}", name(), value);
		return value;
    }
}
