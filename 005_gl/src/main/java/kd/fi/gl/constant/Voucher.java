/*
 * Collects the string keys of the gl_voucher entity, its entries, its form controls and a tips
 * map, and offers static queries that limit vouchers to a set of organizations, one book type and
 * a period or date range. Each getCollection or getDataSet overload passes its arguments to a
 * private queryHelper overload. That helper returns a new filter array with the fixed org,
 * booktype and period or booked-date filters first and the caller's filters after them, and the
 * result goes to QueryServiceHelper with "Voucher." plus algoKey as the query key. The two exists
 * overloads build the same leading filters inline instead of calling queryHelper. All members are
 * static and no state is kept between calls.
 */
package kd.fi.gl.constant;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * As a subclass of GLField, any public static keys GLField declares can also be reached as
 * Voucher.X; VoucherRef extends this class in turn, so its callers see both sets.
 */
@SdkDeprecated
public class Voucher extends GLField {

    // 单据key
    public static final String K = "gl_voucher";

    // 附件
    public static final String ATTS = "attachment";

    public static final String ATTACH_PANEL = "attachmentpanel";
    // 业务日期
    public static final String BIZ_D = "bizdate";

    // 记账日期
    public static final String BOOKED_D = "bookeddate";

    // 凭证类别
    public static final String VT = "vouchertype";
    /**
     * Dotted path to the id of the referenced voucher type, here "vouchertype.id"; since it is
     * built from a constant expression it is still a compile-time constant and gets inlined into
     * callers.
     */
    public static final String VT_ID = VT + ".id";


    /**
     * Voucher number key; VoucherStandardField puts "billno" in NOREL_HEAD_PROPS, so it is not
     * among the header fields the standardization scheme ties to the voucher.
     */
    public static final String NO = "billno";


    // 凭证类别高级资料id
    public static final String VT_MASTERID = "vouchertype.masterid";

    public static final String URL_ZF = "/images/pc/other/cwy_zf_110_110.png";

    public static final String URL_YCX = "/images/pc/other/cwy_ycx_110_110.png";

    // 反冲禁用图片顶级容器
    public static final String AGAINST_DISABLE_IMG = "againstdisableimg";
    // 来源系统
    public static final String SYS = "sourcesys";

    // 数据来源类型
    public static final String SYS_T = "sourcetype";

    // 来源单据类型
    public static final String SYS_B = "sourcebilltype";

    // 凭证状态
    public static final String STATUS = "billstatus";


    // 创建时间
    public static final String CTIME = "createtime";

    // 修改时间
    public static final String MTIME = "modifytime";

    // 过账时间
    public static final String PTIME = "posttime";

    // 审核日期
    public static final String AUDIT_D = "auditdate";

    // 修改人
    public static final String MODIFIER = "modifier";

    // 撤销人
    public static final String CANCELLER = "canceller";

    // 是否复核
    public static final String ISCHECK = "ischeck";

    // 是否过账
    public static final String ISPOST = "ispost";

    // 摘要
    public static final String VDESC = "vdescription";

    // 备注
    public static final String DESC = "description";

    // 借方本位币合计
    public static final String DR_LOCA = "debitlocamount";

    // 贷方本位币合计
    public static final String CR_LOCA = "creditlocamount";

    // 本位币
    public static final String CURRENCY_L = "localcur";

    // 是否反冲凭证
    public static final String ISREVERSE = "isreverse";

    // 是否有反冲凭证
    public static final String HASREVERSE = "hasreverse";


    // 来源单据
    public static final String SOURCEBILL = "sourcebill";


    // 创建
    public static final String CREATOR = "creator";

    // 提交
    public static final String SUBMITTER = "submitter";

    // 审核
    public static final String AUDITOR = "auditor";

    // 出纳
    public static final String CASHIER = "cashier";

    // 过账
    public static final String POSTER = "poster";

    // 校验状态
    public static final String ERROR_STSTUS = "errorstatus";

    // 错误信息
    public static final String ERRORMSG = "errormsg";

    public static final String AGAINSTTYPE = "againsttype";

    /**
     * 收集所有根据人员统计的字段
     */
    public static final List<String> ALL_USER = ImmutableList.of(CREATOR, SUBMITTER, AUDITOR, POSTER, CASHIER);

    // 分录

    /**
    * 分录key
    */
    public static final String E_K = "entries";

    // 借贷方向
    public static final String DC = "entrydc";

    // 摘要
    public static final String EDESC = "edescription";

    // 原位币
    public static final String CURRENCY = "currency";
    // 原币id
    public static final String CURRENCY_ID = CURRENCY + ".id";

    // 原币借方
    public static final String DR_ORI = "debitori";

    // 原币贷方
    public static final String CR_ORI = "creditori";


    /**
     * Original-currency amount key; it is one of the names in ENTRY_PROPS and has a "_main"
     * counterpart in VoucherAjust.
     */
    public static final String ORI_AMO = "oriamount";

    // 本位币借方
    public static final String DR_LOC = "debitlocal";

    // 本位币贷方
    public static final String CR_LOC = "creditlocal";

    // 汇率
    public static final String RATE_L = "localrate";

    // 数量
    public static final String QTY = "quantity";

    // 单价
    public static final String PRICE = "price";


    // 行序号
    public static final String SEQ = "seq";


    // 是否预置分录
    public static final String IS_DAP = "isdap";

    public static final String RATETYPE = "ratetype";

    public static final String MEASUREUNIT = "measureunit"; //计量单位

    /**
     * Entry-level organization and period keys, distinct from the header "org" and "period" fields
     * that the query helpers below filter on; VoucherStandardField lists both in ALL_ENTRY_PROPS.
     */
    public static final String EORG = "eorg";

    public static final String EPERIOD = "eperiod";


    public static final String DESCASSGRP = "descassgrp";

    public static final String DESCFLEXES = "descflexes";

    /**
     * Same ".id" pattern as VT_ID, giving "descflexes.id".
     */
    public static final String DESCFLEXES_ID = DESCFLEXES + ".id";


    // 业务日期
    public static final String EBIZDATE = "ebizdate";


    /**
     * The grp, sec and trd prefixes form three parallel key sets, each with a currency, debit,
     * credit, exchange rate and rate type; the f-prefixed keys further down follow the same
     * three-way layout under their own names.
     */
    public static final String GRPLOCALCUR = "grplocalcur";

    public static final String SECLOCALCUR = "seclocalcur";

    public static final String TRDLOCALCUR = "trdlocalcur";

    public static final String FGRPLOCALCURID = "fgrplocalcurid";

    // 辅助币二ID
    public static final String FSECLOCALCURID = "fseclocalcurid";

    // 辅助币三ID
    public static final String FTRDLOCALCURID = "ftrdlocalcurid";


    /**
     * Debit and credit pairs for the three sets, each pair laid out like DR_LOC and CR_LOC.
     */
    public static final String GRPDEBITLOCAL = "grpdebitlocal";

    public static final String GRPCREDITLOCAL = "grpcreditlocal";

    public static final String SECDEBITLOCAL = "secdebitlocal";

    public static final String SECCREDITLOCAL = "seccreditlocal";

    public static final String TRDDEBITLOCAL = "trddebitlocal";

    public static final String TRDCREDITLOCAL = "trdcreditlocal";

    public static final String FGRPDEBITLOCAL = "fgrpdebitlocal";

    // 辅助币金额 本位币二贷方金额
    public static final String FGRPCREDITLOCAL = "fgrpcreditlocal";

    // 辅助币金额 本位币三借方金额
    public static final String FSECDEBITLOCAL = "fsecdebitlocal";

    // 辅助币金额 本位币三贷方金额
    public static final String FSECCREDITLOCAL = "fseccreditlocal";

    public static final String FTRDDEBITLOCAL = "ftrddebitlocal";

    public static final String FTRDCREDITLOCAL = "ftrdcreditlocal";

    /**
     * Rate keys for the three sets; their rate types follow, and the f-prefixed rates come after
     * those.
     */
    public static final String GRPEXRATE = "grpexrate";
    public static final String SECEXRATE = "secexrate";
    public static final String TRDEXRATE = "trdexrate";
    // 辅助币一汇率类型
    public static final String GRPEXRATETYPE = "grpexratetype";
    // 辅助币二汇率类型
    public static final String SECEXRATETYPE = "secexratetype";
    // 辅助币三汇率类型
    public static final String TRDEXRATETYPE = "trdexratetype";
    // 辅助币一折算汇率
    public static final String FGRPEXRATE = "fgrpexrate";
    // 辅助币二折算汇率
    public static final String FSECEXRATE = "fsecexrate";
    // 辅助币三折算汇率
    public static final String FTRDEXRATE = "ftrdexrate";

    public static final String WRITE_OFF_SOURCE_ENTRY_ID = "writeoffsourceentryid";
    /////////////////////////////////////////////////////
    //控件key
    /////////////////////////////////////////////////////
    public static final String ACCOUNTING_TYPE_SUM_PANEL = "accountingtypesumpanel"; // 核算状态合计容器
    public static final String FINANCIAL_DR_SUM = "financialdebitlocal"; // 财务账簿借方
    public static final String FINANCIAL_CR_SUM = "financialcreditlocal"; // 财务账簿贷方
    public static final String BUDGET_DR_SUM = "budgetdebitlocal"; // 预算账簿借方
    public static final String BUDGET_CR_SUM = "budgetcreditlocal"; // 预算账簿贷方

    /////////////////////////////////////////////////////
    //控件key
    /////////////////////////////////////////////////////
    public static final String VOUCHER_PANEL = "vpanel";

    public static final String ENTRY_CONTAINER = "advconap";  // 分录高级容器


    public static final String ENTRY_PANEL = "entriespanel";
    /**
     * Built with Arrays.asList, so the list has a fixed size: add or remove throws
     * UnsupportedOperationException, while set changes it for every user of this shared static
     * field. "account" and "assgrp" are literals because this class defines no constants for them.
     */
    public static final List<String> ENTRY_PROPS = Arrays.asList(
            EDESC, CURRENCY, DR_LOC, CR_LOC, DR_ORI, CR_ORI, ORI_AMO,
            RATE_L, QTY, PRICE, "account", "assgrp", MEASUREUNIT
    );

    // 核算状态属性
    public static final String ACCOUNTING_TYPE = "accountingtype"; // 核算状态

    /**
     * Both keys appear in VoucherStandardField.ALL_ENTRY_PROPS next to the other entry fields.
     */
    public static final String COMASSIST1 = "comassist1";

    public static final String COMASSIST2 = "comassist2";

    public static final String BUSINESSNUM = "businessnum"; // 业务流水号

    public static final String BUSINESSNUM_RECORD = "biznumrecord"; // 业务流水号跟进记录

    public static final String EXPIREDATE = "expiredate"; // 到期日
    
    public static final String MAINCF = "maincfitem"; // 现金流量项目

    /**
     * Each *_ID key here appends ".id" to its base key, e.g. MAINCF_ID is "maincfitem.id".
     */
    public static final String MAINCF_ID = MAINCF + ".id";

    public static final String SUPPCF = "suppcfitem"; // 补充项目
    
    public static final String SUPPCF_ID = SUPPCF + ".id";

    public static final String MAINCF_ASSGRP = "maincfassgrp"; // 现金流量项目核算维度

    public static final String MAINCF_ASSGRP_ID = MAINCF_ASSGRP + ".id";

    // 现金流量项目金额
    public static final String MAINCF_AMT = "maincfamount";

    // 补充项目金额
    public static final String SUPPCF_AMT = "suppcfamount";

    /**
     * Header keys; VoucherStandardField.ALL_HEAD_PROPS contains both "mainstatus" and
     * "suppstatus".
     */
    public static final String MAINSTATUS = "mainstatus";

    public static final String SUPPSTATUS = "suppstatus";

    public static final String SEND_NOTICE = "sendnotice";  // 发送通知

    public static final String bizAppID = "83bfebc8000017ac"; // GL所属appID


    /////////////////////////////////////////////////////
    //tips Map中的key
    /////////////////////////////////////////////////////
    public static final String _MAINCF = "maincf"; // 主现金项目
    /**
     * Tips map keys carry a leading underscore and differ from the entity keys of similar meaning,
     * e.g. _MAINCF is "maincf" while MAINCF is "maincfitem", so the two sets must not be mixed.
     */
    public static final String _MCFASSGRP = "mcfassgrp"; // 主现金项目核算维度
    public static final String _MAINCFAMT = "maincfamt"; // 项目金额

    public static final String _SUPPCF = "suppcf"; // 补充项目
    public static final String _SUPPCFAMT = "suppcfamt"; // 项目金额

    /**
     * Counts for cash-flow items; the _PL pair below holds the same counts for income-statement
     * items.
     */
    public static final String _CASHTOTAL = "cashtotal"; // 使用的总数
    public static final String _CASHUNUSED = "cashunused"; // 剩余的项目数

    public static final String _PLTOTAL = "pltotal"; // 使用的利润表项目总数
    public static final String _PLUNUSED = "plunused"; // 剩余的利润表项目数

    public static final String GENERATE_BUDGET = "generatebudget";

    /**
     * 查询通用 单一账簿 单一期间
     */
    public static DynamicObjectCollection getCollection(String algoKey, String selector, long[] orgIds, long booTypeId,
            long periodId, QFilter[] qFilter, String orderBys) {
        // Prepends the org, booktype and single-period filters; the caller's array is left
        // unchanged because queryHelper always builds a new one.
        qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
        // query loads the matching rows into a DynamicObjectCollection; "Voucher." + algoKey, e.g.
        // "Voucher.balance" for algoKey "balance", is passed as the query key.
        return QueryServiceHelper.query("Voucher." + algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Returns a new array whose first three slots hold the org "in", booktype "=" and period "="
     * filters, followed by the caller's filters in their original order. Example: two caller
     * filters give a length-5 array with them at indices 3 and 4; null gives just the three fixed
     * filters.
     */
    private static QFilter[] queryHelper(long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
        // 过滤条件
        QFilter orgF = new QFilter("org", "in", orgIds);
        QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
        QFilter periodF = new QFilter("period", "=", periodId);
        // null and an empty array both end with the same three-element result; only null skips the
        // copy.
        if (qFilter == null) {
            qFilter = new QFilter[3];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
        } else {
            int len = qFilter.length;
            QFilter[] temp = new QFilter[len + 3];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            // Copies after the three fixed slots so the fixed filters always lead the array.
            System.arraycopy(qFilter, 0, temp, 3, len);
            qFilter = temp;
        }
        return qFilter;
    }

    /**
     * 查询通用
     */
    public static DataSet getDataSet(String algoKey, String selector, long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter, String orderBys) {
        // Same filters as the single-period getCollection, but the rows come back as a DataSet
        // from queryDataSet instead of a loaded collection.
        qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
        return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * 查询通用
     */
    public static DynamicObjectCollection getCollection(String algoKey, String selector, long[] orgIds,
            long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {

        // Both period bounds are inclusive, so fromPeriodId 10 and toPeriodId 12 match period ids
        // 10 through 12; if fromPeriodId exceeds toPeriodId no id satisfies both filters and the
        // result is empty.
        qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
        return QueryServiceHelper.query("Voucher." + algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Four fixed filters lead here: org, booktype, then the lower and upper period bounds at
     * indices 2 and 3; caller filters start at index 4.
     */
    private static QFilter[] queryHelper(long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId,
            QFilter[] qFilter) {
        // 过滤条件
        QFilter orgF = new QFilter("org", "in", orgIds);
        QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
        QFilter periodF = new QFilter("period", ">=", fromPeriodId);
        QFilter periodT = new QFilter("period", "<=", toPeriodId);
        if (qFilter == null) {
            qFilter = new QFilter[4];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
            qFilter[3] = periodT;

        } else {
            int len = qFilter.length;
            QFilter[] temp = new QFilter[len + 4];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            temp[3] = periodT;
            System.arraycopy(qFilter, 0, temp, 4, len);
            qFilter = temp;
        }
        return qFilter;
    }

    /**
     * 查询通用
     */
    public static DataSet getDataSet(String algoKey, String selector, long[] orgIds, long booTypeId,
            long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {
        // Range version that returns a DataSet; its filters come from the same four-slot
        // queryHelper as the range getCollection.
        qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
        return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * 查询通用
     */
    public static DataSet getDataSet(String algoKey, String selector, long[] orgIds, long booTypeId, Date fromBookedDate,
            Date toBookedDate, QFilter[] qFilter, String orderBys) throws Exception {
        // Selects by booked date instead of period ids; queryHelper also derives a period set from
        // the same two dates.
        qFilter = queryHelper(orgIds, booTypeId, fromBookedDate, toBookedDate, qFilter);
        return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
    }


    /**
     * Five fixed filters lead the array: org, booktype, a period "in" filter whose ids come from
     * GLUtil.getPeriodIdSet over the two dates, then inclusive lower and upper bounds on
     * bookeddate; caller filters start at index 5.
     */
    private static QFilter[] queryHelper(long[] orgIds, long booTypeId, Date fromBookedDate, Date toBookedDate,
            QFilter[] qFilter) throws Exception {
        QFilter orgF = new QFilter("org", "in", orgIds);
        QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
        // Added alongside the exact date bounds below, so the query limits by both period and
        // booked date.
        QFilter periodF = new QFilter("period", "in", GLUtil.getPeriodIdSet(fromBookedDate, toBookedDate));
        QFilter dateF = new QFilter(BOOKED_D, ">=", fromBookedDate);
        QFilter dateT = new QFilter(BOOKED_D, "<=", toBookedDate);
        if (qFilter == null) {
            qFilter = new QFilter[5];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
            qFilter[3] = dateF;
            qFilter[4] = dateT;
        } else {
            int len = qFilter.length;
            QFilter[] temp = new QFilter[len + 5];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            temp[3] = dateF;
            temp[4] = dateT;
            System.arraycopy(qFilter, 0, temp, 5, len);
            qFilter = temp;
        }
        return qFilter;
    }

    /**
     * 存在查询 单一账簿 单一期间
     */
    public static boolean exists(long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
        // 过滤条件
        QFilter orgF = new QFilter("org", "in", orgIds);
        // Builds the same three leading filters as the single-period queryHelper, but inline
        // rather than through it, so a change to one has to be repeated in the other to keep
        // exists and getCollection consistent.
        QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
        QFilter periodF = new QFilter("period", "=", periodId);
        if (qFilter == null) {
            qFilter = new QFilter[3];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
        } else {
            int len = qFilter.length;
            QFilter[] temp = new QFilter[len + 3];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            System.arraycopy(qFilter, 0, temp, 3, len);
            qFilter = temp;
        }
        // Returns whether at least one gl_voucher row matches the combined filters, without
        // loading rows.
        return QueryServiceHelper.exists(K, qFilter);
    }

    /**
     * 存在查询
     */
    public static boolean exists(long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
        // Same four leading filters as the range queryHelper, again built inline.
        QFilter orgF = new QFilter("org", "in", orgIds);
        QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
        QFilter periodF = new QFilter("period", ">=", fromPeriodId);
        QFilter periodT = new QFilter("period", "<=", toPeriodId);
        if (qFilter == null) {
            qFilter = new QFilter[4];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
            qFilter[3] = periodT;

        } else {
            int len = qFilter.length;
            QFilter[] temp = new QFilter[len + 4];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            temp[3] = periodT;
            System.arraycopy(qFilter, 0, temp, 4, len);
            qFilter = temp;
        }
        // Unlike the single-period overload, this one goes through VoucherQueryUtils.exists and
        // passes no entity key, only the filters.
        return VoucherQueryUtils.exists(qFilter);
    }

}
