/*
 * Cancels the supplementary cash-flow adjustment on vouchers. An added validator rejects archived
 * vouchers, and, unless the org allows changing cash flow in closed periods, vouchers in a closed
 * period. It also rejects vouchers that GLUtil.isCurrentVoucherAllowModifyCF does not allow to
 * change. For vouchers that pass, setCf clears each entry's supplementary item and amount and
 * resets the voucher's supplement status. getFailMessage gives the parent the message to show when
 * the operation fails.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 取消调整
 */
public class VoucherCancelAdjustOp extends AbstractVoucherCfAdjustPlugIn {

    @Override
    public void onAddValidators( AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        AbstractValidator validator = new AbstractValidator(){

            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                Set<Long> vchSet = new HashSet<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    vchSet.add(entity.getDataEntity().getLong("id"));
                }
                // The org is read from the first entity only, so the mdifyhiscfitem parameter and
                // every period check below use that org for each voucher in the batch.
                Long orgId = entities[0].getDataEntity().getLong("org_id");
                boolean mdifyhiscfitem = SystemParamHelper.getBooleanParam("mdifyhiscfitem",orgId, false);
                Map<Long,DynamicObject> vchDyns = new HashMap<>(vchSet.size());
                // One query loads the book type, period and status of all the vouchers, keyed by
                // id for the loop below.
                DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,org,booktype,period,billstatus", new QFilter("id", "in", vchSet).toArray());
                for (DynamicObject vch : vouchers) {
                    vchDyns.put(vch.getLong("id"), vch);
                }
                Set<Long> archivedVocuher = getArchivedVocuher(vchSet);
                Map<String, Boolean> closePeriods = new HashMap<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    Long vchId = entity.getDataEntity().getLong("id");
                    DynamicObject vchDyn = vchDyns.get(vchId);
                    // Archived vouchers get only the archive error; neither of the period checks
                    // runs for them.
                    if (archivedVocuher.contains(vchId)) {
                        addErrorMessage(entity, ResManager.loadKDString("凭证已归档，无法取消调整。", "VoucherCancelAdjustOp_0", "fi-gl-opplugin"));
                    } else {
                        // With mdifyhiscfitem on, closed periods are not checked at all.
                        if(!mdifyhiscfitem){
                            // The closed-period result is cached per book type and period id, so
                            // GLUtil.isClosePeriod runs once per book type and period.
                            String periodKey = vchDyn.getLong("booktype") + "_" + vchDyn.getLong("period");
                            Boolean isClosePeriod = closePeriods.get(periodKey);
                            if(isClosePeriod==null){
                                isClosePeriod = GLUtil.isClosePeriod(orgId, vchDyn.getLong("booktype"), vchDyn.getLong("period"));
                                closePeriods.put(periodKey, isClosePeriod);
                            }
                            if(isClosePeriod){
                                addErrorMessage(entity, ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "VoucherCancelAdjustOp_1", "fi-gl-opplugin"));
                                // continue keeps a voucher in a closed period from also getting
                                // the second error.
                                continue;
                            }
                        }
                        // This check runs for each unarchived voucher not already stopped by a
                        // closed period, whatever mdifyhiscfitem says.
                        if(!GLUtil.isCurrentVoucherAllowModifyCF(orgId,vchDyn.getLong("booktype"),vchDyn.getLong("period"),vchDyn.getString("billstatus"))){
                            addErrorMessage(entity, ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。", "VoucherCfAdjustOp_4", "fi-gl-opplugin"));
                        }
                    }
                }
            }
        };
        e.addValidator(validator);
    }

    @Override
    protected void setCf(DynamicObject[] vouchers) {
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                // Clears each entry's supplementary cash-flow item and sets its amount to zero; an
                // entry holding 500 ends at 0.
                entry.set("suppcfitem",null);
                entry.set("suppcfamount",BigDecimal.ZERO);
            }
            // After its entries are cleared, the voucher's supplement status is set to a.
            voucher.set("suppstatus","a");
        }
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("“补充资料调整”取消调整失败。", "VoucherCancelAdjustOp_2", "fi-gl-opplugin");
    }

}
