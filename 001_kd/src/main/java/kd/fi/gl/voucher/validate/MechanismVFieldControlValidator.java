/*
 * Checks edits to mechanism-generated vouchers against each voucher's edit configuration from the
 * field control service. Operations the service says to ignore are skipped. Otherwise it builds
 * the parameters for all vouchers in one call and fetches a configuration map keyed by voucher id.
 * For each configured voucher it then reports forbidden field changes, added rows and deleted
 * rows, using the dirty properties the service computes. The candidate-modifiable and
 * force-unmodifiable field sets are fetched once and shared by all vouchers.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;
import kd.fi.gl.util.GLApp;

/**
 * 机制凭证生成的可编辑字段控制校验器
 */
public class MechanismVFieldControlValidator extends AbstractValidator {
    private final IMechanismVFieldControlService controlService = BDGLServiceFactory.getService(IMechanismVFieldControlService.class);

    public MechanismVFieldControlValidator() {
        // 在其他校验之后最后执行
        this.setValidatePriority(ValidatePriority.Last);
    }

    @Override
    public void validate() {
        // 忽略控制的操作直接退出校验
        if (controlService.isIgnoreControlInOperation(getOption())) {
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 批量构建可编辑字段控制服务的入参
        List<VoucherParamDTO> params = controlService.buildControlParams(
            Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()));

        // An empty parameter list, or an empty configuration map below, leaves nothing to control,
        // so no voucher is examined.
        if (params.isEmpty()) {
            return;
        }

        // 批量获得单据上的字段编辑控制配置
        Map<Long, VoucherEditConfigDTO> configMap = controlService.getFieldControlConfig(params);

        if (configMap.isEmpty()) {
            return;
        }

        // 候选的可编辑字段
        Set<String> allModifiableFields = controlService.getAllModifiableFields();
        // 强制不可修改的字段
        Set<String> forceUnmodifiableFields = controlService.getForceUnmodifiableFields();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            VoucherEditConfigDTO config = configMap.get(voucher.getLong("id"));
            // Vouchers with no entry in the map, matched by their id field, are not checked at
            // all.
            if (config == null) {
                // 无控制配置，跳过
                continue;
            }
            MechanismVDirtyProperties dirtyProperties = controlService.getDirtyProperties(voucher);
            Set<String> modifiableFields = config.getModifiableFields();
            // A null modifiable set skips only the field check; the row checks below still run.
            if (modifiableFields != null) {
                // 校验单据上的字段修改
                List<IDataEntityProperty> allChangedProperties = dirtyProperties.getChangedProperties();
                // 脏属性集合中整单可编辑字段的校验
                String changedFields = allChangedProperties.stream().filter(x -> {
                    if (StringUtils.isEmpty(x.getAlias())) {
                        // alias 为空, 该脏属性不应在可编辑字段及禁止修改字段校验范围内
                        return false;
                    }
                    String prop = x.getName();
                    // && binds tighter than ||, so a field is flagged when it is
                    // force-unmodifiable, or when it is a candidate field that this voucher's
                    // configuration does not allow. Example: with candidates {a, b} and
                    // configuration {a}, a change to b is flagged, a change to a is not, and a
                    // field in neither global set is never flagged.
                    return forceUnmodifiableFields.contains(prop)
                        || allModifiableFields.contains(prop) && !modifiableFields.contains(prop);
                }).map(x -> x.getDisplayName().toString()).collect(Collectors.joining("、"));
                if (StringUtils.isNotEmpty(changedFields)) {
                    // 机制凭证生成的字段：“{0}”允许修改。
                    addErrorMessage(dataEntity, ResManager.loadKDString("机制凭证生成的字段：“%1$s”允许修改。", "MechanismVFieldControlValidator_0",
                        GLApp.instance.oppluginModule(), changedFields));
                }
            }

            // 校验新增分录
            List<Integer> addedEntryRows = dirtyProperties.getAddedEntryRows();
            // Added and deleted rows are checked independently of each other and of the field
            // check, so one voucher can receive up to three messages.
            if (!config.isAllowAddRow() && CollectionUtils.isNotEmpty(addedEntryRows)) {
                // 机制凭证不允许增行。
                addErrorMessage(dataEntity, ResManager.loadKDString("机制凭证不允许增行。", "MechanismVFieldControlValidator_1",
                    GLApp.instance.oppluginModule()));
            }

            // 校验删除分录
            List<Integer> deletedEntryRows = dirtyProperties.getDeletedEntryRows();
            if (!config.isAllowDeleteRow() && CollectionUtils.isNotEmpty(deletedEntryRows)) {
                // 机制凭证生成的分录不可删除。
                addErrorMessage(dataEntity, ResManager.loadKDString("机制凭证生成的分录不可删除。", "MechanismVFieldControlValidator_2",
                    GLApp.instance.oppluginModule()));
            }
        }
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
