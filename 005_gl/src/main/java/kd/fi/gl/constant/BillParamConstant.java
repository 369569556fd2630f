/*
 * Holds the string keys that name general-ledger tuning parameters and feature switches, loosely
 * grouped by area such as vouchers, reports, write-off, formula parsing and caching. Every member
 * is a public static final String with a literal value, so each is a compile-time constant that
 * Java copies into any class that refers to it. A changed value therefore takes effect only after
 * those classes are recompiled. Keys begin with different prefixes ("fi.gl.", "kd.fi.gl.",
 * "prop.fi.gl." or none at all), so each key has to be matched exactly as written, not by a shared
 * prefix.
 */
package kd.fi.gl.constant;

/**
 * No constructor is declared, so Java supplies a public no-argument one; the class keeps no
 * instance state and is used only through its static fields.
 */
public class BillParamConstant {

    // gl应用内置app
    public static final String GL_APP_ID      = "83bfebc8000017ac";

    //预留清理日志的条数
    public static final String CLEAR_BALANCE_LOG_SIZE = "fi.gl.reserve.balancelog.size";

    //异步保存阀值
    public static final String VOUCHER_ASYNC_THRESHOLD = "fi.gl.voucher.async.threshold";

    //凭证复制分录最大行数
    public static final String VOUCHER_COPY_ENTIRY_LINE = "fi.gl.voucher.copy.entry.line";

    //凭证导入最大分录数
    public static final String VOUCHER_IMPORT_ENTRY_SIZE = "fi.gl.voucher.import.entry.size";

    /**
     * Only the key name is fixed here; no default value, unit or valid range is given for it in
     * this class.
     */
    public static final String CASHFLOW_CACHE_VOUCHERID_SIZE = "fi.gl.cashflow.cache.voucherid.size";

    /**
     *通知消息批量生成的批次大小
     */
    public static final String NOTICE_BATCH_SIZE = "kd.fi.gl.notice.batchsize";
    //凭证校验错误信息长度限制
    public static final String VOUCHER_VALIDATE_MSG_LENGTH = "fi.gl.voucher.validate.msglength";
    
    /**
     * The last segment "cacheSize" is camel case, unlike most keys around it, and String equality
     * is case-sensitive, so a lower-cased spelling of this key would not match.
     */
    public static final String VOUCHER_VALIDATE_CACHE_SIZE = "fi.gl.voucher.validate.cacheSize";

    //凭证打印每次合并的最大分录数
    public static final String EXT_MAX_ENTRY_SIZE = "kd.fi.gl.formplugin.voucher.VoucherPrint.EXT_MAX_ENTRY_SIZE";

    /**
     * Differs from ACNOTICE_UPGRADE_MAX_BATCH further down by one underscore in its name, but the
     * keys differ too: this one contains ".opdesc.", the other does not.
     */
    public static final String ACNOTICE_UPGRADE_MAXBATCH = "prop.fi.gl.acnotice.opdesc.upgrade.maxbatch";

    /**
     * The key "fi.gl.voucher.flex.alwaysCheckAvailable" keeps its camel-case last segment, which
     * must be matched exactly as written.
     */
    public static final String VOUCHER_FLEX_ALWAYS_CHECK="fi.gl.voucher.flex.alwaysCheckAvailable";
    /**
     * 总明细账查询分组数量限制
     */
    public static final String REPORT_GROUP_SIZE_LIMIT = "fi.gl.report.subsidiary.groupsizelimit";

    /**
     * Like every key here it carries no type, so whether "fi.gl.recal.all" is read as a flag or as
     * a number is left to the code that reads it.
     */
    public static final String  RECAL_ALL = "fi.gl.recal.all";

    /**
     * First of four keys under the "fi.gl.voucher.entryredundant." prefix; the other three are the
     * two below and ENTRY_REDUNDANT_IS_CANCEL.
     */
    public static final String VOUCHER_INIT_START_ID = "fi.gl.voucher.entryredundant.initstartid";

    /**
     * Sits between the start-id key above and the task-count key below, under the same
     * "entryredundant" prefix; its last segment is "batchidcnt".
     */
    public static final String VOUCHER_BATCH_ID_COUNT = "fi.gl.voucher.entryredundant.batchidcnt";

    /**
     * The third "entryredundant" key in this run; only its last segment, "taskidcnt", sets it
     * apart from the batch-count key above.
     */
    public static final String VOUCHER_TASK_ID_COUNT = "fi.gl.voucher.entryredundant.taskidcnt";

    /**
     * The key ends in ".validate.enable", so its full name is longer than the constant name
     * suggests.
     */
    public static final String ASSIST_BALANCE_CACHE_VALIDATE = "fi.gl.report.assistbalance.multitreecache.validate.enable";

    /**
     * The constant name and the key text differ ("isOnlyPK4SelectedAllRows"), so a search for
     * where this setting is stored has to use the key string, not the field name.
     */
    public static final String VOUCHER_SELECT_ALL_ROWS = "fi.gl.voucher.query.isOnlyPK4SelectedAllRows";

    /**
     *  服务接口查询余额的数量限制
     */
    public static final String SERVICE_BALANCE_LIMIT = "fi.gl.service.balance.limit";

    /**
     * Not the same key as ACNOTICE_UPGRADE_MAXBATCH above: this one has no ".opdesc." segment, so
     * the two name different settings despite their near-identical field names.
     */
    public static final String ACNOTICE_UPGRADE_MAX_BATCH = "prop.fi.gl.acnotice.upgrade.maxbatch";

    /**
     * Key for batch size in reciprocal repair; as with the other keys, this class sets no default
     * for it.
     */
    public static final String RECIPROCAL_REPAIR_BATCH = "fi.gl.reciprocal.repair.batch";

    /**
     * 是否启用账户核对汇总异步计算，取值 true / false
     */
    public static final String ENABLE_ASYNC_TOTAL_CAL = "fi.gl.report.acaccountcheck.enableasynctotalcal";

    /**
     * Starts with "kd.fi.gl." although the sibling account-check keys ENABLE_ASYNC_TOTAL_CAL and
     * AC_ACCT_CHECK_VOUCHER_LIMIT start with "fi.gl.", so it cannot be found by the shorter
     * prefix.
     */
    public static final String AC_ACCOUNT_CHECK_SIZE_LIMIT = "kd.fi.gl.report.acaccountcheck.groupsizelimit";

    /**
     * The field name EXIFIELD_PERFIX and the key segment "extfield.prefix" are spelled
     * differently; search by the key text.
     */
    public static final String EXIFIELD_PERFIX = "fi.gl.extfield.prefix";

    // 核销相关参数
    public static final String WRITE_OFF_MONTHS = "fi.gl.writeOff.months";
    /**
     * This key and the one below share the "fi.gl.realtimeWriteOff." prefix with camel case inside
     * it, while WRITE_OFF_MONTHS above uses "writeOff" with no "realtime".
     */
    public static final String REALTIME_WRITE_OFF_ENABLE = "fi.gl.realtimeWriteOff.enable";
    /**
     * Pairs with REALTIME_WRITE_OFF_ENABLE: the enable key and this batch-size key differ only in
     * their last segments.
     */
    public static final String REALTIME_WRITE_OFF_BATCH_SIZE = "fi.gl.realtimeWriteOff.batch.size";

    /**
     * 账龄分析表返回数据大小控制
     */
    public static final String AGINGSCHEDULE_MAX_SIZE = "fi.gl.agingschedule.max.size";

    /**
     * Uses camel case ("checkPrice") in its last segment, while VOUCHER_CHECK_LOG just below is
     * all lower case ("checklog").
     */
    public static final String VOUCHER_CHECK_PRICE = "fi.gl.voucher.checkPrice";

    /**
     * All lower case, unlike VOUCHER_CHECK_PRICE above, so the two voucher check keys do not
     * follow one casing rule.
     */
    public static final String VOUCHER_CHECK_LOG = "fi.gl.voucher.checklog";

    /**
     *账户核对凭证数限制
     */
    public static final String AC_ACCT_CHECK_VOUCHER_LIMIT = "fi.gl.report.acaccountcheck.voucherlimit";

    /**
     *辅助核算明细账一次查询最大记录数
     */
    public static final String ASSIST_DETAIL_LIMIT = "fi.gl.report.assistdetail.limit";

    //是否启用新的摊销生成凭证
    public static final String AMORT_GENVOU_NEW= "fi.gl.amort.genvch.new";

    /**
     * The key "billmodel.splitpage" has no gl prefix at all, so it lives outside the "fi.gl."
     * namespace used by most keys here.
     */
    public static final String BILL_MODEL_SPLIT_PAGE = "billmodel.splitpage";

    //是否根据银行流水号导入凭证
    public static final String ACCOUNT_BANK_TRANS_ID = "fi.gl.voucher.import.accountBankTransId.enable";

    /**
     * The fourth "fi.gl.voucher.entryredundant." key, declared apart from the other three above.
     */
    public static final String ENTRY_REDUNDANT_IS_CANCEL = "fi.gl.voucher.entryredundant.iscancel";

    /**
     * 校验任务生产bizsn时的任务snLimit
     */
    public static final String ENTRY_CHECK_PRODUCE_LIMIT = "fi.gl.voucher.entrycheck.producelmt";

    /**
     * 校验任务执行时的任务snLimit
     */
    public static final String ENTRY_CHECK_CONSUME_LIMIT = "fi.gl.voucher.entrycheck.consumelmt";

    /**
     * 校验任务执行时开始的bizsn
     */
    public static final String ENTRY_CHECK_BEGIN_ID = "fi.gl.voucher.entrycheck.beginid";
    /**
     * 辅助余额表余额查询数量限制
     */
    public static final String REPORT_ASSIST_BALANCE_LIMIT = "fi.gl.report.assistactbal.balancelimit";
    /**
     * 辅助余额表展示数量限制
     */
    public static final String REPORT_ASSIST_BALANCE_SHOW_SIZE = "fi.gl.report.assistbalance.showsize";
    
    /**
     * 辅助余额表小计容差
     */
    public static final String REPORT_SUB_TOTAL_TO_LERANCE = "fi.gl.report.assistbalance.subtotaltolerance";

    /**
     * 辅助余额表的辅助维度转换用虚拟业务组织
     */
    public static final String ASSIST_BALANCE_TRANS_VIRTUALORG = "fi.gl.report.assistbalance.trans.virtualorg";

    /**辅助余额表按组织并发计算时的最大并发度*/
    public static final String REPORT_ASSIST_BAL_BATCH_LIMIT="fi.gl.report.assistbal.batchlimit";
    /** 是否启用辅助余额表聚合缓存 */
    public static final String REPORT_ASSIST_BAL_CACHE="fi.gl.report.assistbalance.aggegatecache.enable";
    /**新辅助明细账凭证数量限制 */
    public static final String NEW_AUXSUBLEDGER_VOUCHER_LIMIT="fi.gl.report.newauxsubledger.voucherlimit";

    // 新辅助明细账批次限制
    public static final String NEW_AUXSUBLEDGER_BATCH_LIMIT="fi.gl.report.newauxsubledger.batchlimit";
    // 新辅助明细账每批数量限制
    public static final String NEW_AUXSUBLEDGER_PERBATCH_LIMIT="fi.gl.report.newauxsubledger.perbatchlimit";
    // 新辅助明细账每批币别数量限制
    public static final String NEW_AUXSUBLEDGER_CURPERBATCH_LIMIT="fi.gl.report.newauxsubledger.curperbatchlimit";
    // 账簿余额表按组织查询时，单个线程限制处理的数据量
    public static final String REPORT_ACCT_BALANCE_SPLIT_SIZE="fi.gl.report.accbalance.org.splitsize";
    /** 辅助明细账凭证数量上限 */
    public static final String AUXSUBLEDGER_VOUCHER_LIMIT="fi.gl.report.auxsubledger.voucherlimit";
    /** 明细账凭证数量限制 */
    public static final String SUBLEDGER_VOUCHER_LIMIT="fi.gl.report.subledger.voucherlimit";

    /**
     * Reuses the "enableasynctotalcal" suffix of ENABLE_ASYNC_TOTAL_CAL, but under
     * "report.subledger." instead of "report.acaccountcheck.", so each report has its own switch.
     */
    public static final String SUBLEDGER_ENABLE_ASYNC_TOTAL_CAL = "fi.gl.report.subledger.enableasynctotalcal";
    /** 明细账明细展示最大数据量控制 */
    public static final String SUBLEDGER_VOUCHER_DISPLAY_LIMIT ="fi.gl.report.subledger.voucherdisplaylimit";
    
    /**
     * 总明细账凭证数量限制
     */
    public static final String REPORT_SUBSIDIARY_VOUCHER_LIMIT ="fi.gl.report.subsidiary.voucherlimit";

    //自定义摊销方案升级的最大批次
    public static final String CUSTOM_AMORT_UPGRADE_MAX_BATCH = "prop.fi.gl.customamort.upgrade.maxbatch";

    /** 自动增量生成breakpoint数据起始id */
    public static final String VOUCHER_BREAK_POINT_INIT_START_ID = "fi.gl.voucherbreakpoint.initstartid";
    /** 自动增量生成breakpoint数据批次数量 */
    public static final String VOUCHER_BREAK_POINT_BATCH = "fi.gl.voucherbreakpoint.batchidscnt";
    /** 自动增量更新breakpoint数据批次数量 */
    public static final String VOUCHER_BREAK_POINT_UPDATE_BATCH = "fi.gl.voucherbreakpoint.update.batchidscnt";
    /** 凭证查询是否启用余额查询 */
    public static final String KEY_ENABLE_BAL_QUERY = "fi.gl.voucher.query.balQuery.enable";
    /** 凭证列表是否启用首页查询 */
    public static final String KEY_ENABLE_FIRST_PAGE_QUERY = "fi.gl.voucher.query.firstPageQuery.enable";

    /**
     * Unlike KEY_ENABLE_BAL_QUERY and KEY_ENABLE_FIRST_PAGE_QUERY above, which sit under
     * "fi.gl.voucher.query." and end in ".enable", this key sits under "fi.gl.balance." and puts
     * "enable" at the front of its last segment.
     */
    public static final String KEY_ENABLE_ACCT_QUERY = "fi.gl.balance.enableacctbalquery";
    /** 服务接口获取余额时，是否校验权限 */
    public static final String BALANCE_INTERFACE_CHECK_PERM = "fi.gl.service.getbalance.checkpermission";

   /**辅助核算过滤条件数量限制*/
    public static final String REPORT_ASSIST_FILTER_LIMIT="fi.gl.report.assist.filter.limit";

    /**核算维度组合分批用户配置*/
    public static final String  RPT_INTERSECTION_ASSISTLIMIT="rpt_intersection_assistlimit";
    /** 核算项缓存条数限制 */
    public static final String ASSISTWRAP_SIZE_LIMIT = "fi.gl.cache.assistwrap.size";
    /**
     * 账龄服务查询条数限制
     */
    public static final String AGING_SERVICE_QUERY_LIMIT = "fi.gl.aging.service.query.limit";

    /** 调用服务接口查询余额时，是否支持变更的结束期间 */
    public static final String CHANGE_ENDPERIOD = "fi.gl.bal.changed_endperiod";
    
    /**
     * 报表科目级次过滤
     */
    public static final String LEVEL_FILTER = "fi.gl.report.account.level.filter";

    /** 影像审核分界点 */
    public static final String VCH_IMAGE_REVIEW_ENABLE ="fi.gl.ImageReviewDemarcationPoint";
    
    /** 凭证冲销不允许重复冲销 */
    public static final String VOUCHER_AGAINST_NOT_REPEAT = "fi.gl.opplugin.voucher.repeatagainst";

    /** 结转分组维度最大并行度 */
    public static final String AUTO_TRANS_ASSGRP_PARSER_SIZE = "kd.fi.gl.finalprocessing.autotrans.assgrpparsersize";

    /** 机制凭证记账日期开关 */
    public static final String MECHANISM_BOOKED_DATE_ENABLE = "fi.gl.voucher.mechanism_booked_date_enable";

    /** 本地缓存balance解压的期间数 */
    public static final String BALANCE_UNZIP_PERIOD = "fi.gl.mservice.unzipbalance.period";

    /**启用辅助核算项关联有效期开关*/
    public static final String KEY_ENABLE_EXPIREDATE_BEFORE_BIZDATE
            = "fi.gl.voucher.expiredatebeforebizdate";

    /**
     * 辅助核算实体缓存
     */
    public static final String ACCT_ASSIST_ENTITYCACHE = "kd.fi.gl.acctv2.assistentitycache";
    /**
     * 辅助核算本地缓存有效时间
     */
    public static final String ACCT_ASSIST_LOCALCACHE_TIMEOUT = "kd.fi.gl.acctv2.assistlocalcache.timeout";
    /**
     * 辅助核算多值本地缓存数量
     */
    public static final String ACCT_ASSIST_LOCALCACHE_COUNT = "fi.gl.acct_assistmulval_cache_count";
    /**
     * 公式解析过程中是否启用辅助核算关联余额
     */
    public static final String ACCT_ASSIST_JOIN_BALANCE = "fi.gl.acct.assistjoinbal";
    /**
     * 公式解析时查询科目配置单次查询条数
     */
    public static final String ACCT_QUERY_SIZE_LIMIT ="fi.gl.default_split_size_acct";
    /**
     * 公式解析时科目余额缓存数量
     */
    public static final String ACCT_CACHE_NUMBER = "fi.gl.acct_cache_number";
    /**
     * 公式解析运行过程中打印日志的频率
     */
    public static final String ACCT_LOG_FORMULA_SIZE = "fi.gl.acct_log_formula_size";
    /**
     * 公式解析的线程任务中，按照科目和核算项分发的数量
     */
    public static final String ACCT_ACCOUNT_FLEXVALUE_SIZE = "fi.gl.formula_account_and_flex_set_size";
    /**
     * 公式解析并发线程任务中，构建上下文的重试次数
     */
    public static final String ACCT_THREAD_BUILDCXT_TIMES = "fi.gl.formula_acct_thread_buildcxt_times";

    /**
     * 账龄分析表函数
     */
    public static final String ACCTAGE_FLOAT_FORMULA_SIZE="fi.gl.acctage.float.formula.size";
    /**
     * This key and the one below share the "fi.gl.acctage.float.formula." prefix with
     * ACCTAGE_FLOAT_FORMULA_SIZE; they end in ".batch.size" and ".batch" respectively.
     */
    public static final String ACCTAGE_FLOAT_FORMULA_BATCH_SIZE="fi.gl.acctage.float.formula.batch.size";
    /**
     * Differs from ACCTAGE_FLOAT_FORMULA_BATCH_SIZE above only by the missing ".size" suffix, so
     * the two keys are easy to swap by mistake.
     */
    public static final String ACCTAGE_FLOAT_FORMULA_BATCH="fi.gl.acctage.float.formula.batch";
    /**
     * Drops the "formula" segment used by the three acctage keys above and ends in
     * ".small.memory".
     */
    public static final String ACCTAGE_FLOAT_SMALL_MEMORY = "fi.gl.acctage.float.small.memory";


    /**
     * Differs from ACCTAGE_FLOAT_FORMULA_SIZE only by "acct" against "acctage" in the second
     * segment, so the two name separate settings.
     */
    public static final String ACCT_FLOAT_FORMULA_SIZE="fi.gl.acct.float.formula.size";

    /**
     * Shares the "fi.gl.acct." prefix with ACCT_FLOAT_FORMULA_SIZE above and ends in
     * ".function.result.size".
     */
    public static final String ACCT_FUNCTION_RESULT_SIZE="fi.gl.acct.function.result.size";

    /**
     * 业务字段取数获取凭证的SorBalanceDTO列表大小
     */
    public static final String REPORT_DATASCHEMA_LIMIT="fi.gl.report.dataschema.limit";
    /**
     * 业务字段取数获取凭证的SorBalanceDTO列表分批调用服务接口批次大小
     */
    public static final String REPORT_DATASCHEMA_BATCHLIMIT="fi.gl.report.dataschema.batchlimit";
    /**
     * 凭证反过账功能开关
     */
    public static final String VOUCHER_ANTI_POST_ENABLE="fi.gl.voucher.antipost.enable";

    /**
     * 获取核算维度值过滤阈值
     */
    public static final String ORG_COMBOITEM_THRESHOLD="org.comboitem.threshold";

    /**
     * 获取核算维度值默认返回数量
     */
    public static final String ORG_COMBOITEM_THRESHOLD_DEFAULT="org.comboitem.threshold.default";

    /**
     * 核算维度阈值新版本开关
     */
    public static final String ORG_COMBOITEM_NEWVERSION="org.comboitem.newversion.enable";

    /**
     * 集合容量限制
     */
    public static final String COLLECTION_CAPACITY_LIMIT="collection.capacity.limit";

    /**
     * 预制数据缓存容量
     */
    public static final String MAINPRESET_CAPACITY_LIMIT="mainpreset.capacity.limit";

    /**
     *自动核销时缓存待核销数据容量
     */
    public static final String FIFO_AUTO_WRITEOFF_CAPACITY_LIMIT="fifo.auto.writeoff.capacity.limit";

    /**
     * The key "fi.gl.acccurrent.isenable.subtable" puts "isenable" before "subtable", the reverse
     * of the word order in the field name.
     */
    public static final String ACCCURRENT_ISENABLE_SUBTABLE="fi.gl.acccurrent.isenable.subtable";

    /**
     * 辅助余额表为新模式时的相关开关
     */
    /** 初始化辅助余额表时，组织科目从余额表取数 */
    public static final String ASSISTBAL_BATCH_ACCT_FROM_BALANCE="fi.gl.report.assistbatch.acctfrombalance.enable";
    /** 批规划信息数量限制 */
    public static final String ASSISTBAL_BATCH_LIMIT="fi.gl.report.assistbatch.batchlimit";
    /** 初始化辅助余额表时，组织科目数量限制 */
    public static final String ASSISTBAL_BATCH_ACCTLIMIT="fi.gl.report.assistbatch.acctlimit";
    /** 辅助余额表为新模式时，对禁用数据的处理策略 */
    public static final String ASSISTBAL_DISABLED_STRATEGY="fi.gl.report.assistbatch.disabledstrategy";

    /**辅助余额因计算复杂度引入的因子，科目数量*/
    public static final String ASSISTBAL_COUNT_ACCTCOUNT_FACTOR="fi.gl.report.assistbatch.count.acctcount";
    /**辅助余额因计算复杂度引入的因子，科目级次*/
    public static final String ASSISTBAL_COUNT_ACCTLEVEL_FACTOR="fi.gl.report.assistbatch.count.acctlevel";
    /**辅助余额因计算复杂度引入的因子，组织数量*/
    public static final String ASSISTBAL_COUNT_ORGCOUNT_FACTOR="fi.gl.report.assistbatch.count.orgcount";
    /**余额报表是否补充科目、组织、币别*/
    public static final String BALREPORT_FILL_ACCTORGCUR="fi.gl.report.balreport.fill.acctorgcur";
    /** 辅助余额表查询余额的批次数量 */
    public static final String ASSISTBAL_BALANCE_QUERY_SIZE = "fi.gl.assistbal.balance.query.size";

    /**
     * No unit is fixed here for this timeout; the reading code decides how the value is
     * interpreted.
     */
    public static final String QUERY_VOUCHER_TIMEOUT = "fi.gl.voucher.query.timeout";

    /** 限值判断方式 */
    public static final String LIMIT_COMPARE_TYPE="fi.gl.limit.compare.type";
    /** 报表组织过滤条数限值 */
    public static final String RPT_ORG_LIMIT_SIZE = "fi.gl.report.org.limit.size";

    /** 模板凭证分录限制条数 */
    public static final String TEMPLATE_VCH_ENTRY_LIMIT_SIZE = "fi.gl.template.voucher.entry.limit.size";
    /** 相对模板凭证凭证分录条数差值限制 */
    public static final String COMPARE_VCH_ENTRY_LIMIT_SIZE = "fi.gl.compare.voucher.entry.limit.size";

    /** 操作分批处理的批次大小 */
    public static final String OPERATION_BATCH_SIZE = "fi.gl.operation.batch.size";

    /** 报表凭证查询条数限制 */
    public static final String RPT_VCH_QUERY_LIMIT_SIZE = "fi.gl.report.voucher.limit.size";

    /* 业务单据号数量限制**/
    public static final String BIZ_BILL_NUM_LIMIT_SIZE = "fi.gl.voucher.bizbillnum.limit.size";

    /* 报表核算维度值数量限制**/
    public static final String RPT_ASSIST_VAL_LIMIT_SIZE = "fi.gl.report.assist.value.limit.size";

    /**
     * Key under "fi.gl.multcolaccount."; this class gives it no default value.
     */
    public static final String MULTCOLACCOUNT_QUERY_SIZE = "fi.gl.multcolaccount.query.size";

    /** 辅助余额表科目合并查询开关**/
    public static final String REPORT_ASSIST_BAL_ACCT_UNION="fi.gl.report.assistbal.acct.union.enable";

    //余额表是否汇总全部核算维度组合
    public static final String BALANCE_SUM_ALL_COMASSIST = "fi.gl.balance.sumallcomasist";
    // 明细账导出汇总线程处理的最大数据量
    public static final String SUBLEDGER_SUMMARY_WORKER_MAXSIZE = "fi.gl.export.subledger.summarywoker.maxsize";

    /**
     * Holds the same key string as ACCT_ASSIST_LOCALCACHE_COUNT
     * ("fi.gl.acct_assistmulval_cache_count"), so both fields name one setting, and a change to
     * one literal alone would split them.
     */
    public static final String ASSIST_MUL_VAL_CACHE_COUNT = "fi.gl.acct_assistmulval_cache_count";

    /** 调汇预处理核算维度 */
    public static final String ADJUST_PREPARE_FLEX = "fi.gl.adjust.prepareflex";

    /**
     * 导出休眠控制时间 EXPORT_SLEEP
     */
    public static final String EXPORT_SLEEP = "fi.gl.export.sleep";

    /**
     * 报表打印是否启用BOS公共的BosFlexFormatter打印方式
     * true-- 启用（bos公共方式）
     * false-- 不启用（启用gl自定义打印）
     */
    public static final String REPORT_PRINT_FORMATTER = "fi.gl.report.print.enablebosflexformatter";

    /**
     * 凭证增强打印开关
     */
    public static final String KEY_ENHANCED_PRINT_ENABLE = "fi.gl.voucher.enhanced.print.enable";

    //报表核算维度组合多次查询优化
    public static final String REPORT_ASSGRP_MULTIQUERY_OPTIMIZE = "fi.gl.report.assgrp.multiquery.optimize";

    /**
     * 凭证反提交控制开关
     */
    public static final String VOUCHER_UNSUBMIT_ENABLE = "fi.gl.voucher.unsubmit.enable";

}
