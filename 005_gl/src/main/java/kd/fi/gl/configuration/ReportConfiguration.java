package kd.fi.gl.configuration;

/**
 * @Description 总账报表配置项
 */
public class ReportConfiguration {

    //categary: accbal
    // 启用科目余额表新版查询服务
    public final static ConfigurationItem<Boolean> ACCBAL_ENABLE_NEW_VERSION = new MutableConfigurationItem<>("fi.gl.report.accbal.newVersion", false, "enable new query version.");

    // 科目余额表展示所有辅助维度、辅助数量
    public final static ConfigurationItem<Boolean> ACCBAL_SHOW_ALL_ASS_AND_QTY = new MutableConfigurationItem<>("fi.gl.report.accbal.showAllAssAndQty", false, "show All Assist And Qty.");

    //category: subsidiary
    // 启用明细账新版查询服务
    public final static ConfigurationItem<Boolean> SUBSIDIARY_ENABLE_NEW_VERSION = new MutableConfigurationItem<>("fi.gl.report.subsidiary.newVersion", false, "enable new query version.");

    // 科目余额表启用树形
    public final static ConfigurationItem<Boolean> ENABLE_ACC_BAL_TREE = new MutableConfigurationItem<>("fi.gl.report.accbal.enabletreeview", true, "enable account balance report tree view.");

    // 启用科目余额查询
    public final static ConfigurationItem<Boolean> ENABLE_ACC_BAL_QUERY = new MutableConfigurationItem<>("fi.gl.balance.enableacctbalquery", false, "enable acccount-balance query");

    // 允许op 穿透凭证明细最大条数
    public final static ConfigurationItem<Integer> SL_OP_VCH_ENTRY_MAX_SIZE = new MutableConfigurationItem<>("fi.gl.report.subledger.opVchEntryMaxSize", 5000, "max size op voucher entry max size.");

    // 启用控件默认选择缺省的核算维度
    public final static ConfigurationItem<Boolean> SL_ENABLE_NEW_LEVEL_CONTROL = new MutableConfigurationItem<>("fi.gl.report.subledger.enableNewLevelControl", true, "query left group on fuzzy");

    // 明细账控件采用精确查询
    public final static ConfigurationItem<Boolean> SUBSIDIARY_LEFT_ACCURATE_QUERY = new MutableConfigurationItem<>("fi.gl.report.subsidiary.leftaccuratequery", false, "query left group on fuzzy");

    // 明细账控件左维度获取过滤上限
    public final static ConfigurationItem<Integer> SUBSIDIARY_LEFT_GROUP_LIMIT = new MutableConfigurationItem<>("fi.gl.report.subsidiary.groupsizelimit", 100000, "left group limit to display.");

    // 明细账批次获取最小单元每批次多少条
    public final static ConfigurationItem<Integer> SUBSIDIARY_ROW_SIZE_PER_BATCH = new MutableConfigurationItem<>("fi.gl.report.subsidiary.rowSizePerBatch ", 1, "row size per batch.");

    // 明细账分批阀值
    public final static ConfigurationItem<Integer> SUBSIDIARY_BATCH_THRESHOLD = new MutableConfigurationItem<>("fi.gl.report.subsidiary.batchThreshold", 10000, "batch threshold of query.");

    // 明细账展示限制（所有合计数据 + 前面若干分录）
    public final static ConfigurationItem<Integer> SUBSIDIARY_DISPLAY_LIMIT = new MutableConfigurationItem<>("fi.gl.report.subsidiary.displayLimit", 100000, "leaf data output limit of single group on query.");

    // 明细账导出限制（所有合计数据 + 前面若干分录）
    public final static ConfigurationItem<Integer> SUBSIDIARY_EXPORT_LIMIT = new MutableConfigurationItem<>("fi.gl.report.subsidiary.exportLimit", 1000000, "leaf data output limit of all group summary on export all.");

    // 明细账合并打印限制
    public final static ConfigurationItem<Integer> SUBSIDIARY_PRINT_LIMIT = new MutableConfigurationItem<>("fi.gl.report.subsidiary.printLimit", 1000000, "batch threshold of query.");

    // 科目余额表查询输出行数上限
    public final static ConfigurationItem<Integer> ACCBAL_DISPLAY_LIMIT = new MutableConfigurationItem<>("fi.gl.report.accbal.displayLimit", 100000, "output row limit on a query.");

    // 科目余额表获取批次限制
    public final static ConfigurationItem<Integer> ACCBAL_BATCHES_LIMIT = new MutableConfigurationItem<>("fi.gl.report.accbal.batchesLimit", 100000, "batch size limit on a query.");

    // 科目余额表前若干批次中合计损益科目限制
    public final static ConfigurationItem<Integer> ACCBAL_PL_GROUP_LIMIT = new MutableConfigurationItem<>("fi.gl.report.accbal.plGroupLimit", 100000, "pl group size limit on a batch query.");

    // 科目余额表追踪功能
    public final static ConfigurationItem<String> ACCBAL_TRACE_ACTION = new MutableConfigurationItem<>("fi.gl.report.accbal.traceaction", "", "traced actions on query.");

    //可禁用分批查询策略的执行
    public final static ConfigurationItem<String> ACCBAL_DISABLE_BATCH_STRATEGY = new MutableConfigurationItem<>("fi.gl.report.accbal.disabledStrategy", "", "traced actions on query.");

    // 报表导出文件限制大小 limit of file rows, and others create a new one
    public final static ConfigurationItem<Integer> EXPORT_FILE_LIMIT = new MutableConfigurationItem<>("fi.gl.report.export.filelimit", 1000000, "row max count on single export file.");

    //启用辅助项余额表新版查询服务
    public final static ConfigurationItem<Boolean> ENABLE_ASSITTOTAL_NEWQUERY = new MutableConfigurationItem<>("fi.gl.report.gl_assisttotal.enableNewQuery", false, "new query for glassisttotal ");

    //辅助项余额表新版查询服务是否启用余额变动快照
    public final static ConfigurationItem<Boolean> ENABLE_ASSITTOTAL_BALANCE_LOG = new MutableConfigurationItem<>("fi.gl.report.gl_assisttotal.isDealWithBalanceLog", false, "new query for glassisttotal with balance log ");

    //启用辅助项余额表默认约束科目，并限制数量
    public final static ConfigurationItem<Integer> PERM_ACCOUNT_MAX_SIZE = new MutableConfigurationItem<>("fi.gl.report.permAccountMaxSize", 5000, "when data-perm-account is out of limit, then show exception.");

}
