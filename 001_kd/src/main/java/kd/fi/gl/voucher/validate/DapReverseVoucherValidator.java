/*
 * Rejects edits to reversal vouchers that came from events. It first picks the saved vouchers
 * flagged isreverse, then asks ReverseRelationUtil which of those ids belong to the event
 * relation. For each returned voucher it reads the dirty properties from the field control
 * service. An added or deleted entry row raises the error, and so does a changed property that has
 * an alias and is not a gl_voucher extension field.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;
import kd.fi.bd.util.ReverseRelationUtil;
import kd.fi.gl.common.ExtFields;
import kd.fi.gl.util.GLApp;

/**
 * 事件生成的冲销凭证校验器，不允许修改。
 */
public class DapReverseVoucherValidator extends AbstractValidator {
    private final IMechanismVFieldControlService controlService = BDGLServiceFactory.getService(IMechanismVFieldControlService.class);

    @Override
    public void validate() {
        // 事件生成的冲销凭证不可修改

        Set<Long> needCheckVoucherIds = getNeedCheckVoucherIds();

        // Keeps only the entities whose primary key was returned, so new vouchers and non-reversal
        // vouchers are never checked here.
        Set<ExtendedDataEntity> needCheckDataEntity = Arrays.stream(getDataEntities()).filter(x -> needCheckVoucherIds.contains(x.getDataEntity().getPkValue())).collect(Collectors.toSet());

        ExtFields voucherExtFields = new ExtFields("gl_voucher");

        needCheckDataEntity.forEach(x -> {
            MechanismVDirtyProperties dirtyProperties = controlService.getDirtyProperties(x.getDataEntity());
            if (!dirtyProperties.getAddedEntryRows().isEmpty() || !dirtyProperties.getDeletedEntryRows().isEmpty()) {
                addErrorMessage(x, ResManager.loadKDString("事件生成的冲销凭证不可修改。", "DapAgainstVoucherValidator_0", GLApp.instance.oppluginModule()));
                // Returning from the lambda moves on to the next voucher, so a voucher with row
                // changes gets one message and its field changes are not examined.
                return;
            }

            // 扩展字段允许修改，其余有别名的字段不可修改
            Set<String> extFieldKeySet = voucherExtFields.getExtFields().keySet();
            // Properties without an alias are ignored, and extension fields are matched by
            // property name against the keys of the gl_voucher extension field map, so a changed
            // extension field passes while any other aliased field is reported.
            Set<IDataEntityProperty> changedProperties = dirtyProperties.getChangedProperties().stream().filter(changedProperty -> StringUtils.isNotEmpty(changedProperty.getAlias()) && !extFieldKeySet.contains(changedProperty.getName())).collect(Collectors.toSet());
            if (!changedProperties.isEmpty()) {
                addErrorMessage(x, ResManager.loadKDString("事件生成的冲销凭证不可修改。", "DapAgainstVoucherValidator_0", GLApp.instance.oppluginModule()));
            }
        });
    }

    /**
     * 查询待校验的凭证id
     */
    private Set<Long> getNeedCheckVoucherIds() {
        // Only vouchers that carry isreverse and were read from the database qualify; each primary
        // key is cast to Long for the relation lookup.
        Set<Long> allAgainstVoucherIdSet = Arrays.stream(getDataEntities()).filter(x -> x.getDataEntity().getBoolean("isreverse") && x.getDataEntity().getDataEntityState().getFromDatabase()).map(x -> (Long) x.getDataEntity().getPkValue()).collect(Collectors.toSet());
        return ReverseRelationUtil.getVoucherIdFromDap(allAgainstVoucherIdSet);
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
