// Stand-in for the platform type kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service.voucher;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;

public interface IMechanismVFieldControlService {
    boolean isIgnoreControlInOperation(OperateOption option);

    List<VoucherParamDTO> buildControlParams(List<DynamicObject> vouchers);

    Map<Long, VoucherEditConfigDTO> getFieldControlConfig(List<VoucherParamDTO> params);

    Set<String> getAllModifiableFields();

    Set<String> getForceUnmodifiableFields();

    MechanismVDirtyProperties getDirtyProperties(DynamicObject voucher);

    MechanismVUnmodifiableConfig getMechanismVUnmodifiableConfig(VoucherEditConfigDTO config);
}
