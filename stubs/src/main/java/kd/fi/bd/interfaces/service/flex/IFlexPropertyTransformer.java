// Stand-in for the platform type kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service.flex;

import java.util.Optional;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;

public interface IFlexPropertyTransformer {
    Optional<FlexPropertyValidationInfo> transformToDisabledValidationInfo(FlexProperty flexProperty);

    Optional<FlexPropertyValidationInfo> transformToNonLeafValidationInfo(FlexProperty flexProperty);
}
