/*
 * Shared string keys under which dynamic report parameters and cached data are stored; PERIOD_MAP
 * equals the "periodMap" key that ReportBalanceUtil reads from custom parameters.
 */
package kd.fi.gl.report;

/**
 * 动态报表常量
 */
public interface ReportConstant {

	/**
	 * 辅助核算上一级存储key
	 */
	String ASSIST_LEVEL_CACHE_KEY = "AssistRptTxtFilterPlugin_param";

	/**
	 * 辅助核算过滤项
	 */
	String ASSIST_FILTER_ENTRIES = "assistFilterEntries";

	String SRC_ASSIST_FILTER_ENTRIES = "srcAssistFilterEntries";

	/**
	 * 最底层科目id集合
	 */
	String ACC_ID_SET = "accIdSet";
	/**
	 * 最底层科目master 集合
	 */
	String ACC_MASTER_ID_SET = "accMasterIdSet";
	/**
	 * 期间map
	 */
	String PERIOD_MAP = "periodMap";

	/**
	 * 页面id
	 */
	String PAGEID = "pageId";

	/**
	 * 批次id
	 */
	String BATCHID = "batchId";

	/**
	 * 科目元组
	 */
	String ACCTUPLE = "accTuple";

	/**
	 * 参数中返回合计数据
	 */
	String TOTAL_AMOUNT = "totalAmount";
}
