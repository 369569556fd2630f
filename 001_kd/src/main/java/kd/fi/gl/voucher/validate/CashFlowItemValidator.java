/*
 * Checks each voucher's cash-flow data and stops at its first failure, so each voucher gets at
 * most one error message. The entry loop runs first, then CashFlowItemHelper.calculateEntry sets
 * the voucher's main and supplementary statuses that the later checks read. The org's
 * "checkmaincf" parameter then decides whether empty items are rejected.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.AssGrpMustInputValidator;

/**
 * Validates cash-flow assignments on each data entity: per-entry amount and assist
 * checks, then balance status, then the org's "checkmaincf" requirement.
 */
public class CashFlowItemValidator extends AbstractValidator{

    public static final Log logger = LogFactory.getLog(CashFlowItemValidator.class);

    /**
     * Compared with the "checkmaincf" system parameter; any other value, including null, matches
     * no branch, so no requirement is checked.
     */
    private final static String CHECK_NO = "0";
    private final static String CHECK_MAIN = "1";
    private final static String CHECK_ALL = "2";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEntity(dataEntity);
        }
    }

    private void validateEntity(ExtendedDataEntity dataEntity) {

        DynamicObject vouchere = dataEntity.getDataEntity();

        // Used only to build the assist-check key voucherId+"+"+seq; for example, voucher 9001 at
        // seq 3 gives "9001+3".
        long voucherId = vouchere.getLong("id");
        boolean hasSuppCf = false;
        BigDecimal suppCfAmount = BigDecimal.ZERO;
        for (DynamicObject entry : vouchere.getDynamicObjectCollection("entries")) {
            DynamicObject mainCf = entry.getDynamicObject("maincfitem");
            DynamicObject suppCf = entry.getDynamicObject("suppcfitem");
            // A non-zero amount with no item is rejected at the first offending entry, so only one
            // message is produced per voucher.
            if (mainCf == null && BigDecimal.ZERO.compareTo(entry.getBigDecimal("maincfamount")) != 0) {
                // “现金流量设置”分录第 %s 行“主表项目”金额不为0，请录入对应“主表项目”。
                addErrorMessage(dataEntity, ResManager.loadKDString("“现金流量设置”分录第%s行“主表项目”金额不为0，请录入对应“主表项目”。",
                        "CashFlowItemValidator_7", "fi-gl-opplugin", entry.getInt("seq")));
                return;
            }
            // Same rule for the supplementary item: a zero amount with no item passes, and a
            // non-zero amount with no item ends the check.
            if (suppCf == null && BigDecimal.ZERO.compareTo(entry.getBigDecimal("suppcfamount")) != 0) {
                // 分录第 %s 行未录入附表项目但是附表项目金额不为0。
                addErrorMessage(dataEntity, ResManager.loadKDString("分录第%s行未录入附表项目但是附表项目金额不为0。",
                        "CashFlowItemValidator_8", "fi-gl-opplugin", entry.getInt("seq")));
                return;
            }
            if (suppCf != null) {
                hasSuppCf = true;
                suppCfAmount = suppCfAmount.add(entry.getBigDecimal("suppcfamount"));
            }
            // Only main items marked isassist are checked. validateCFItem runs for each required
            // assist row, and the first non-empty message stops this voucher.
            if (mainCf != null && mainCf.getBoolean("isassist")) {
                // 如果主表项目有辅助项
                DynamicObjectCollection assistentries = mainCf.getDynamicObjectCollection("assistentry");
                for (DynamicObject assistentry : assistentries) {
                    if (assistentry.getBoolean("isrequire")) {
                        //需要验证必录的辅助项
                        String idAndSeq = voucherId + "+" + entry.getInt("seq");
                        String errorMsg = AssGrpMustInputValidator.validateCFItem(idAndSeq, entry);
                        if (!StringUtils.isEmpty(errorMsg)) {
                            addErrorMessage(dataEntity, errorMsg);
                            return;
                        }
                    }
                }
            }
        }

        // Must run before mainstatus and suppstatus are read below, because those statuses come
        // from this calculation. The flag passed in comes from CashflowLocalSetUtil for the
        // voucher's org and booked date.
        CashFlowItemHelper.calculateEntry(vouchere, CashflowLocalSetUtil.isLocalSetThread(vouchere.getLong("org_id"),vouchere.getDate("bookeddate")));

        String mainStatus = vouchere.getString("mainstatus");
        String plStatus = vouchere.getString("suppstatus");
        // A main status of "2" is rejected here, before the supplementary status or the system
        // parameter are looked at.
        if ("2".equals(mainStatus)) {
            // 主表项目金额指定不平衡。
            addErrorMessage(dataEntity, ResManager.loadKDString("主表项目金额指定不平衡。",
                    "CashFlowItemValidator_4", "fi-gl-opplugin"));
            return;
        }
        if ("2".equals(plStatus)) {
            // 补充资料金额指定不平衡。
            addErrorMessage(dataEntity, ResManager.loadKDString("补充资料金额指定不平衡。",
                    "CashFlowItemValidator_5", "fi-gl-opplugin"));
            return;
        }
        // Rejects supplementary data on a voucher whose main status is "1".
        if ("1".equals(mainStatus) && ("2".equals(plStatus) || "3".equals(plStatus))) {
            // 主表项目未指定，不可以指定补充资料
            addErrorMessage(dataEntity, ResManager.loadKDString("主表项目未指定，不可以指定补充资料。",
                    "CashFlowItemValidator_6", "fi-gl-opplugin"));
            return;
        }

        // Read for each voucher's org, so vouchers of different orgs can be held to different
        // rules.
        String checkmaincf = (String)SystemParamHelper.getObjectParam("checkmaincf",vouchere.getLong("org.id"));
        if (CHECK_NO.equals(checkmaincf)) {
            // 0-不检查主表项目
            return;
        }
        // With value "1", main status "1" or "2" is rejected. With value "2", the main status is
        // checked first, then supplementary status "1" or "2".
        if (CHECK_MAIN.equals(checkmaincf) && ("1".equals(mainStatus) || "2".equals(mainStatus))) {
            // 1-主表项目必录，主表项目不能为空
            addErrorMessage(dataEntity, ResManager.loadKDString("系统参数设置为主表项目必录，主表项目不能为空。",
                    "CashFlowItemValidator_1", "fi-gl-opplugin"));
            return;
        } else if (CHECK_ALL.equals(checkmaincf)) { // 2-主附表项目必录
            if ("1".equals(mainStatus) || "2".equals(mainStatus)) {
                // 系统参数设置为主附表项目必录，主表项目不能为空。
                addErrorMessage(dataEntity, ResManager.loadKDString("系统参数设置为主附表项目必录，主表项目不能为空。",
                        "CashFlowItemValidator_2", "fi-gl-opplugin"));
                return;
            } else if ("1".equals(plStatus) || "2".equals(plStatus)) {
                // 系统参数设置为主附表项目必录，附表项目不能为空。
                addErrorMessage(dataEntity, ResManager.loadKDString("系统参数设置为主附表项目必录，附表项目不能为空。",
                        "CashFlowItemValidator_3", "fi-gl-opplugin"));
                return;
            }
        }
    }

    /**
     * Only passes the call on to the parent class.
     */
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }

}
