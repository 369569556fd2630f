/*
 * Collects entity names used by the general ledger as string constants, plus one set,
 * ALL_DETAIL_ENTITY, that lists six of them as entities containing child entries. isDetailEntity
 * answers membership in that set. Guava's Sets.newHashSet builds an ordinary HashSet, so lookups
 * use String equals and are case-sensitive.
 */
package kd.fi.gl.constant;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Declared final, so it cannot be subclassed; it has no instance state and is used only through
 * its static members.
 */
public final class EntityName {
    // 余额相关
    public static final String GL_BALANCE = "gl_balance";// 科目余额汇总
    /**
     * The entity names keep the same lower-case "gl_" prefix and differ from their field names
     * only in underscores.
     */
    public static final String GL_ACCTBALANCE = "gl_acctbalance";// 科目余额表
    public static final String GL_INITBALANCE = "gl_initbalance";// 期初余额表

    //结束初始化
    public static final String CLOSE_INIT = "gl_endinit";

    //科目风险设置
    public static final String BILL_ACCRISKSET = "gl_bill_accriskset";

    /**
     * The balance log here and the cash-flow log below are separate entities, each named with a
     * "_log" suffix.
     */
    public static final String BALANCE_LOG = "gl_balance_log";// 科目余额日志表
    public static final String CASHFLOW_LOG = "gl_cashflow_log";// 现金流量日志表

    // 核算项&类型
    public static final String CASHFLOWITEM = "gl_cashflowitem";// 现金流量项目
    public static final String VOUCHERTYPE = "gl_vouchertype";// 凭证类型

    // 往来台账
    public static final String ACCURENT = "gl_acccurrent";// 往来台账
    /**
     * The field name spells ACCURENT, but the entity name is "gl_initacccurrent"; search by the
     * string value.
     */
    public static final String ACCURENT_INIT = "gl_initacccurrent";//往来台账初始化
    /**
     * The field says RECIPROTAL, while the entity name shortens the word to "reci".
     */
    public static final String RECIPROTAL_INIT_STATE = "gl_reci_init_state";//往来初始化状态表

    public static final String GL_UNACCCURRENT_STATUS = "gl_unacccurrent_status";//非往来台账状态

    // 往来
    public static final String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";//往来方案
    public static final String RECIPROCAL_LOG = "gl_reciprocal_log";//往来日志
    
    // 多栏账
    public static final String MultColAccount_Scheme = "gl_multcol_scheme";

    public static final String GL_CLOSE_STATE = "gl_closestate";//结账状态


    // 核算项目类型
    public static final String BD_ASSTACTTYPE ="bd_asstacttype";
    // 凭证相关
    public static final String GL_FIELD_AUTO_FILL = "gl_fieldautofill";//字段自动填充
    /**
     * The field name and entity name match apart from case.
     */
    public static final String GL_VOUCHER_ARGS = "gl_voucherargs";
    public static final String GL_ACCOUNTBOOK ="gl_accountbook";
    public static final String GL_VOUCHERRELATION ="gl_voucherrelation";

    public static final String GL_VOUCHER = "gl_voucher";
    public static final String GL_AUTOTRANS = "gl_autotrans";
    /**
     * The entity string "gl_voucheramortacheme" does not match the field name GL_VOUCHERAMORT word
     * for word; use the literal as it stands.
     */
    public static final String GL_VOUCHERAMORT = "gl_voucheramortacheme";
    public static final String GL_ADJUST = "gl_adjustexchangerate";
    /**
     * The field name GL_TRASNSPL and the entity "gl_transplprogram" are spelled differently.
     */
    public static final String GL_TRASNSPL = "gl_transplprogram";
    public static final String BD_PERIOD = "bd_period";
    //会计体系
    public static final String BD_ACCOUNT_VIEW = "bd_accountview";//体系科目表
    /**
     * The account mapping entity sits under the "gl_" prefix, while the account view and account
     * table on the lines around it use "bd_".
     */
    public static final String GL_ACCOUNT_MAPPING = "gl_accountmapping";//科目映射表
    public static final String BD_ACCOUNT_TABLE = "bd_accounttable";//科目表

    public static final String GL_ASSGRPDEFVAL = "gl_assgrpdefval";


    //核算项预定义查询条件
    public static final String GL_ASSGRPFILTER = "gl_assgrpfilter";


    //现金流量
    public static final String GL_CASHFLOW = "gl_cashflow";
    /**
     * This name and the next share the "gl_initcashflow" stem; the second adds "assgrp".
     */
    public static final String GL_INITCASHFLOW = "gl_initcashflow";
    public static final String GL_INITCASHFLOWASSGRP = "gl_initcashflowassgrp";

    //期末处理
    public static final String GL_FINALPROCESS_ASSGRP = "gl_finalprocess_assgrp";
    
    //通用基础数据
    public static final String BD_CURRENCY = "bd_currency";

    // 单位
    public static final String BD_MEASUREUNITS = "bd_measureunits";

    //凭证断点数据
    public static final String GL_VOUCHER_BREAKPOINT = "gl_voucherbreakpoint";

    // 开启期间
    public static final String GL_OPENED_PERIOD = "gl_openedperiod";
    // 模板凭证表
    public static final String GL_TEMPLATE_VOUCHER = "gl_templatevoucher";
    // 会计核算体系
    public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    // 科目类型
    public static final String BD_ACCOUNTTYPE = "bd_accounttype";
    //---------------------------------------以下统一用于控制核算维度相关实体-------------------------------------------
    /*业务组织*/
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * BOS_ORG is a member of ALL_DETAIL_ENTITY, but BOS_ORG_STRUCTURE just above it is not, so
     * only "bos_org" counts as a detail entity.
     */
    public static final String BOS_ORG = "bos_org";
    /*客户*/
    public static final String BD_CUSTOMER = "bd_customer";
    /*供应商*/
    public static final String BD_SUPPLIER = "bd_supplier";
    /*业务伙伴*/
    public static final String BD_BIZPARTNER = "bd_bizpartner";
    /*辅助资料明细*/
    public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";
    /*行政组织*/
    public static final String BOS_ADMINORG = "bos_adminorg";
    /*成本中心*/
    public static final String BOS_COSTCENTER = "bos_costcenter";
    /*行政区划*/
    public static final String BD_ADMINDIVISION = "bd_admindivision";
    /*费用项目*/
    public static final String ER_EXPENSEITEM = "er_expenseitemedit";
    /*
    * 所有包含子Entry的实体
    */
    public static final Set<String> ALL_DETAIL_ENTITY = Sets.newHashSet(
            BOS_ORG,
            BOS_ADMINORG,
            BOS_COSTCENTER,
            BOS_ASSISTANTDATA_DETAIL,
            BD_ADMINDIVISION,
            ER_EXPENSEITEM
    );

    //辅助核算
    public static final String GL_ASSIST = "gl_assist";

    /**
     * GL_ASSIST_BD and GL_ASSIST_TXT below extend the GL_ASSIST name with suffixes but are
     * separate entity names.
     */
    public static final String GL_ASSIST_BD = "gl_assist_bd";

    public static final String GL_ASSIST_TXT = "gl_assist_txt";

    //辅助核算明细账，用于批处理
    public static final String RPT_AUX_SUBLEDGER = "t_rpt_aux_subledger";

    // 总明细分录临时表，用于批处理	
    public static final String RPT_SUBLEDGER = "gl_rpt_subsidiaryledger";

    //凭证业务来源追溯
    public static final String VOUCHER_REF_TRACKER = "gl_voucher_ref_tracker";


    //凭证引用规则值
    public static final String GL_VOUCHER_RULECONDITION = "gl_voucher_rulecondition";
    //凭证引用临时表
    public static final String GL_VOUCHER_REF = "gl_voucher_ref";

    // 会计核算体系版本科目映射
    public static final String BD_ACCOUNTINGSYS_VIEW = "bd_accountingsysviewsch";

    // 反过账信息
    public static final String GL_ANTI_POST_INFO = "gl_antipost_info";

    // 用户操作记录
    public static final String GL_USER_OP_RECORD = "gl_user_operation_record";

    // 凭证调整
    public static final String GL_VOUCHER_AJUST = "gl_voucher_ajust";

    // 往来通知方案
    public static final String GL_ACNOTICE_SCHEME = "gl_acnotice_scheme";

    /** 科目指定 */
    public static final String GL_ACCDESIGNATE = "gl_accdesignate";
    /**
     * A separate entity from GL_ACCDESIGNATE, set apart by the "_new" suffix; neither is in
     * ALL_DETAIL_ENTITY.
     */
    public static final String GL_ACCDESIGNATE_NEW = "gl_accdesignate_new";

    /**
     * Returns true only for names equal to a member of ALL_DETAIL_ENTITY. For example, "bos_org"
     * gives true, while "bos_org_structure" and "BOS_ORG" give false. A null argument gives false,
     * because HashSet.contains accepts null and the set is built with no null member.
     */
    public static boolean isDetailEntity(String entityName) {
        return ALL_DETAIL_ENTITY.contains(entityName);
    }
}
