/*
 * Carries the outcome of voucher generation: a map from each scheme object to the voucher info
 * built for it, and the OperationResult of saving the vouchers. Both fields can be set through the
 * constructor or the setters. getVoucherRelationDyns combines them into gl_voucherrelation objects
 * that link schemes to the ids of the saved vouchers.
 */
package kd.fi.gl.finalprocess.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

public class GenerateVoucherReslutInfo {

    private static final String ENTITY_VOUCHERRELATION = "gl_voucherrelation";

    // 生成的方案与凭证的对应关系
    private Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos;

    // 凭证保存结果
    private OperationResult voucherSaveResult;

    /**
     * 生成的方案与凭证的对应关系
     */
    @SdkDeprecated
    public Map<DynamicObject, List<VoucherInfo>> getScheme2voucherInfos() {
        return scheme2voucherInfos;
    }

    @SdkDeprecated
    public GenerateVoucherReslutInfo(Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos, OperationResult voucherSaveResult) {
        this.scheme2voucherInfos = scheme2voucherInfos;
        this.voucherSaveResult = voucherSaveResult;
    }
    public void setScheme2voucherInfos(Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos) {
        this.scheme2voucherInfos = scheme2voucherInfos;
    }

    /**
     * 凭证保存结果
     */
    @SdkDeprecated
    public OperationResult getVoucherSaveResult() {
        return voucherSaveResult;
    }

    public void setVoucherSaveResult(OperationResult voucherSaveResult) {
        this.voucherSaveResult = voucherSaveResult;
    }

    /**
     * Builds one relation for each pairing of a scheme with a successfully saved voucher id, so 2
     * schemes and 3 saved ids give 6 objects. Returns null when either field is null or empty, or
     * when nothing was saved. The objects are only created here; this method does not save them.
     */
    @SdkDeprecated
    public List<DynamicObject> getVoucherRelationDyns() {
        if (this.scheme2voucherInfos == null || this.scheme2voucherInfos.isEmpty() || this.voucherSaveResult == null || this.voucherSaveResult.getSuccessPkIds().size() == 0) {
            return null;
        }
        List<Object> successPkIds = this.voucherSaveResult.getSuccessPkIds();
        int size = successPkIds.size() * scheme2voucherInfos.size();
        List<DynamicObject> relations = new ArrayList<>(size);
        for(Map.Entry<DynamicObject, List<VoucherInfo>> scheme2voucherInfosEntry : scheme2voucherInfos.entrySet()){
            // Only the first VoucherInfo of each scheme is used, to supply the period, so each
            // scheme's list needs at least one entry.
            VoucherInfo info = scheme2voucherInfosEntry.getValue().get(0);
            for(Object successPkId : successPkIds){
                DynamicObject voucherrelation = BusinessDataServiceHelper.newDynamicObject(ENTITY_VOUCHERRELATION);
                voucherrelation.set("targentity", successPkId);
                DynamicObject schemeDyn = scheme2voucherInfosEntry.getKey();
                voucherrelation.set("srcentity", schemeDyn.getPkValue());
                // The relation type is looked up from the scheme's entity name; when no type
                // matches, the type field is left unset.
                VoucherRelationTypeEnum type = VoucherRelationTypeEnum.getType(schemeDyn.getDataEntityType().getName());
                if (type != null){
                    voucherrelation.set("type", type.getValue());
                }
                voucherrelation.set("iseffective", "1");
                voucherrelation.set("period", info.getPeriod());
                relations.add(voucherrelation);
            }
        }
        return relations;
    }
}
