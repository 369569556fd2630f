/*
 * Holds the identifiers of permission items and the general-ledger application id as string
 * constants that the upgrade services hand to UpgradePermUtils.addPermission.
 */
package kd.fi.gl.upgradeservice.permconsts;

/**
 * Values are opaque identifiers in two shapes: 16-character hexadecimal strings, and 12-character
 * strings that may contain '+' and '/'. The code never parses them, so each must be copied
 * exactly, with no trimming or case change. EXPORT and GL_EXPORT hold different values and the
 * services choose one or the other per form, so swapping them changes which item is passed. In the
 * shown services VIEW or ASSIGN is passed as the first item and the other constants as the last.
 */
public class PermItemEnum {

    /**
     * 业务应用:总账
     */
    public static final String GL_APPID = "83bfebc8000017ac";

    /**
     * 查看
     */
    public static final String VIEW = "47150e89000000ac";
    /**
     * 新增
     */
    public static final String ADDNEW = "47156aff000000ac";

    /**
     * 修改
     */
    public static final String MODIFY = "4715a0df000000ac";

    /**
     * 删除
     */
    public static final String DELETE = "4715e1f1000000ac";

    /**
     * 禁用
     */
    public static final String DISABLE = "47160c2b000000ac";
    /**
     * 审核
     */
    public static final String AUDIT = "47162f66000000ac";
    /**
     * 反审核
     */
    public static final String ANTIAUDIT = "47165e8e000000ac";

    /**
     * 反禁用
     */
    public static final String ANTIDISABLE = "4730fc5d000000ac";

    /**
     * 桌面
     */
    public static final String DESKTOP = "4730fc9d000000ac";
    /**
     * 打印
     */
    public static final String PRINT = "4730fc9e000000ac";
    /**
     * 导出
     */
    public static final String EXPORT = "4730fc9f000004ae";
    /**
     * 提交
     */
    public static final String SUBMIT = "804f6478000000ac";

    /**
     * 处置
     */
    public static final String DISPOSE = "80513207000000ac";

    /**
     * 分配
     */
    public static final String ASSIGN = "80513208000000ac";
    /**
     * 撤销
     */
    public static final String UNASSIGN = "80513209000000ac";
    /**
     * 查看分配信息
     */
    public static final String ASSIGNQUERY = "16G+KEKP9Z59";
    /**
     * 变更权限范围
     */
    public static final String ORGPERMCHANGE = "4730fc9f000000ac";

    /**
     * 修改基础资料控制策略
     */
    public static final String BDCTRLCHANGE = "/IN0GIK354+3";
    /**
     * 维护个性化数据
     */
    public static final String MAINTAIN_PERSONALIZED_DATA = "0DYOW+U/0B9B";

    /**
     * 总账->导出
     */
    public static final String GL_EXPORT = "0YH1MN9OTQ4J";

    /**
     * 启用
     */
    public static final String ENABLE = "4730fc5d000000ac";

    /**
     * 总账->收包
     */
    public static final String GL_CHECK_RECEIPT = "4URI2MJ9AERJ";
    /**
     * 总账->封装
     */
    public static final String GL_EXPORT_TEMPV = "4URNLKYK4N1K";
    /**
     * 总账-> 报错
     */
    public static final String GL_MARKERROR = "21CZQOSDKJB8";

    /**
     * 总账-> 同步到账簿
     */
    public static final String GL_SYNBOOKVC = "4XBDI89IW596";

    /**
     * 总账-> 取消核销
     */
    public static final String GL_UNWRITEOFF = "/W2I574GC3CK";

}
