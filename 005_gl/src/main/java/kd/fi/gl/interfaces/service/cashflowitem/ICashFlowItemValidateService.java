package kd.fi.gl.interfaces.service.cashflowitem;

import java.util.Optional;
import java.util.Set;

/**
 * service interface for validation of changing cash flow item
 *
 */
public interface ICashFlowItemValidateService {


    /**
     * Checks whether the cash flow item is present on orgs under the given upgraded orgs; the
     * result is a string when it is, empty otherwise.
     */
    public Optional<String> existsItemOnSubordinateOrgs(Set<String> uppedOrgIds, Long itemId) ;
}
