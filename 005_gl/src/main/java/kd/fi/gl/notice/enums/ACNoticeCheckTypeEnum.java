/*
 * Lists the automatic notice reconciliation checks and ties each one to the fully qualified name
 * of the logic unit class that runs it. The item label and description text of every constant come
 * from a static method that loads both strings from the fi-gl-common resource bundle through
 * ResManager and returns them as a Tuple. getACNoticeCheckTypeEnumByCode maps a stored constant
 * name back to the matching constant.
 */
package kd.fi.gl.notice.enums;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;

public enum ACNoticeCheckTypeEnum {

    /**
     * Each constant calls its description method twice, once for item1 and once for item2, so both
     * resource strings are loaded twice while the enum class initializes.
     */
    SAMEVCHANDRORGCHECK(getSameVchAndROrgCheckDesc().item1 , getSameVchAndROrgCheckDesc().item2 , "kd.fi.gl.checkstatus.unit.SameVchAndROrgCheckLogicUnit"),
    SAMERECEIVEORGAPCHECK(getSameReceiveOrgapCheckDesc().item1 , getSameReceiveOrgapCheckDesc().item2 , "kd.fi.gl.checkstatus.unit.SameReceiveOrgCheckLogicUnit"),
    DAPCHECK(getDapCheckDesc().item1 , getDapCheckDesc().item2 , "kd.fi.gl.checkstatus.unit.DapCheckLogicUnit"),
    VOUCHERAGAINSTCHECK(getVoucherAgainstCheckDesc().item1 , getVoucherAgainstCheckDesc().item2 , "kd.fi.gl.checkstatus.unit.VoucherAgainstCheckLogicUnit"),
    TIMESEQUENCECHECK(getTimeSequenceCheckDesc().item1 , getTimeSequenceCheckDesc().item2 , "kd.fi.gl.checkstatus.unit.TimeSequenceCheckLogicUnit");

    private final String itemDesc;
    private final String checkDesc;
    /**
     * Only stored and returned here as a plain string; nothing in this enum loads or instantiates
     * the class.
     */
    private final String className;

    ACNoticeCheckTypeEnum(String itemDesc, String checkDesc, String className) {
        this.itemDesc = itemDesc;
        this.checkDesc = checkDesc;
        this.className = className;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getCheckDesc() {
        return checkDesc;
    }

    public String getClassName() {
        return className;
    }

    /**
     * A linear scan that compares the code with name(), exactly and case-sensitively; a null or
     * unknown code matches nothing and yields null, so callers must check the result.
     */
    public static ACNoticeCheckTypeEnum getACNoticeCheckTypeEnumByCode(String code) {
        for (ACNoticeCheckTypeEnum repairEnum : values()) {
            if (repairEnum.name().equals(code)) {
                return repairEnum;
            }
        }
        return null;
    }

    /**
     * 同凭证同接收同科目本方勾稽
     * 同一张凭证，发送两条B组织的通知单，这两条可能同方向一正一负，或者借贷相反金额相同。
     */
    public static Tuple<String, String> getSameVchAndROrgCheckDesc() {
        String itemDesc = ResManager.loadKDString("同凭证同接收同科目本方勾稽" , "ACNoticeCheckTypeEnum_0" , "fi-gl-common");
        String checkDesc = ResManager.loadKDString("同一张凭证，发送两条B组织的通知单，这两条可能同方向一正一负，或者借贷相反金额相同" , "ACNoticeCheckTypeEnum_1" , "fi-gl-common");
        return new Tuple<>(itemDesc , checkDesc);
    }
    /**
     * Same check as above, without the same-voucher limit; item1 is the label and item2 the
     * description.
     */
    public static Tuple<String, String> getSameReceiveOrgapCheckDesc() {
        String itemDesc = ResManager.loadKDString("不同凭证同接收同科目本方勾稽" , "ACNoticeCheckTypeEnum_2" , "fi-gl-common");
        String checkDesc = ResManager.loadKDString("不限制同凭证，发送两条B组织的通知单，这两条可能同方向一正一负，或者借贷相反金额相同" , "ACNoticeCheckTypeEnum_3" , "fi-gl-common");
        return new Tuple<>(itemDesc , checkDesc);
    }
    /**
     * Covers notices of one organization produced from vouchers generated by another
     * organization's notices.
     */
    public static Tuple<String, String> getDapCheckDesc() {
        String itemDesc = ResManager.loadKDString("DAP关系通知单勾稽" , "ACNoticeCheckTypeEnum_4" , "fi-gl-common");
        String checkDesc = ResManager.loadKDString("通过A组织的通知单产生B组织的凭证，B组织的凭证派生出的通知单与A组织的通知单相互自动勾稽" , "ACNoticeCheckTypeEnum_5" , "fi-gl-common");
        return new Tuple<>(itemDesc , checkDesc);
    }
    /**
     * Covers notices raised from vouchers that reverse one another.
     */
    public static Tuple<String, String> getVoucherAgainstCheckDesc() {
        String itemDesc = ResManager.loadKDString("冲销凭证通知单自动勾稽" , "ACNoticeCheckTypeEnum_6" , "fi-gl-common");
        String checkDesc = ResManager.loadKDString("互为冲销关系的凭证产生的通知单相互自动勾稽" , "ACNoticeCheckTypeEnum_7" , "fi-gl-common");
        return new Tuple<>(itemDesc , checkDesc);
    }
    /**
     * Covers notices that two organizations send to each other with equal amounts.
     */
    public static Tuple<String, String> getTimeSequenceCheckDesc() {
        String itemDesc = ResManager.loadKDString("双方勾稽" , "ACNoticeCheckTypeEnum_8" , "fi-gl-common");
        String checkDesc = ResManager.loadKDString("B组织接收A组织的通知单和A组织接收B组织的通知单勾稽，金额一致，自动勾稽" , "ACNoticeCheckTypeEnum_9" , "fi-gl-common");
        return new Tuple<>(itemDesc , checkDesc);
    }
}
