/*
 * Names the fields of the gl_cashflowitem entity as string constants, together with two TYPE
 * codes, a limit of 8 on assist items and the start and end date fields. It extends GLField, so
 * any constants GLField declares can also be reached through this class, and it carries the SDK's
 * deprecation annotation.
 */
package kd.fi.gl.constant;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 现金流量项目
 * 
 */
@SdkDeprecated
public class CashFlowItem extends GLField {

    /**
     * Unlike the other fields here, this one has no descriptive comment; its value is "masterid".
     */
    public static final String MASTERID = "masterid";
    /** 实体名称 */
    public static final String ENTITY = "gl_cashflowitem";

    /** 创建组织 */
    public static final String CREATEORG = "createorg";
    /**
     * Appends "_id" to the createorg field name; USEORG_ID and PARENT_ID follow the same pattern
     * for useorg and parent.
     */
    public static final String CREATEORG_ID = "createorg_id";
    /** 使用组织 */
    public static final String USEORG = "useorg";
    public static final String USEORG_ID = "useorg_id";
    /** 上级项目 */
    public static final String PARENT = "parent";
    public static final String PARENT_ID = "parent_id";
    /** 控制策略 */
    public static final String CTLSTRATEGY = "ctrlstrategy";
    /** 级次 */
    public static final String LEVEL = "level";
    /** 是否启用 */
    public static final String ENABLE = "enable";
    /** 是否末级 */
    public static final String ISLEAF = "isleaf";
    /** 是否预置 */
    public static final String ISPREFIT = "isprefit";
    /** 备注 */
    public static final String NOTICE = "notice";
    /** 启用辅助核算 */
    public static final String ISASSIST = "isassist";
    /** 核算项分录 */
    public static final String ASSISTENTRY = "assistentry";
    /** 核算项是否必录 */
    public static final String ENTRY_ISREQUIRE = "isrequire";
    public static final String ENTRY_ISDETAIL = "isdetail";
    /**
     * The constant name says ITEM, but the entry field it names is "asstypeid"; it belongs to the
     * assist entry rows with ENTRY_ISREQUIRE and ENTRY_ISDETAIL.
     */
    public static final String ENTRY_ITEM = "asstypeid";
    /** 现金流量方向 */
    public static final String DIRECTION = "direction";
    /** 是否处理活动 */
    public static final String DEALACTIVITY = "isdealactivity";
    /** 类型 */
    public static final String TYPE = "type";
    /** 类型,主表项目 */
    public static final String TYPE_MAIN = "1";
    /** 类型,附表项目 */
    public static final String TYPE_SUPP = "3";
    /** 是否汇率项目 */
    public static final String EXCHANGERATE = "isexchangerate";
    /** 是否计划项目 */
    public static final String SCHEDULEITEM = "isscheduleitem";
    /** 长编码 */
    public static final String LONGNUMBER = "longnumber";

    /**
     * 现金流量核算项最大数量
     */
    public static final int MAXITEM = 8;

    /** 开始日期 */
    public static final String STARTDATE = "startdate";

    /** 结束日期 */
    public static final String ENDDATE = "enddate";
}
