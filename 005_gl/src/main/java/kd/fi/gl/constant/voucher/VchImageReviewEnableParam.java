package kd.fi.gl.constant.voucher;

/**
 * 凭证操作影像复核参数枚举.
 *
 */
public class VchImageReviewEnableParam {

    /**
     * 保存后影像复核，保存前影像复核二选一 可共存
     */
    public static final String SAVE ="save";
    /**
     * 提交时影像复核
     */
    public static final String SUBMIT ="submit";
    /**
     * 撤销时影像复核
     */
    public static final String CANCELLATION ="cancellation";
    /**
     * 审核时影像复核
     */
    public static final String AUDIT ="audit";
    /**
     * 反审核时影像复核
     */
    public static final String RECHECK ="re-check";
    /**
     * 过账时影像复核
     */
    public static final String POST ="post";

}
