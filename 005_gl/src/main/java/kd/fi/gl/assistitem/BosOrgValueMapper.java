/*
 * Expands an internal company id into the organization's business partner, supplier and customer
 * whose internal_company matches it. Each key is added only when a record is found.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BosOrgValueMapper implements IEntityRelationValueMapper {

    private static final String ENABLE = "enable";
    private static final String INTERNAL_COMPANY = "internal_company";

    protected BosOrgValueMapper() {
    }

    @Override
    public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity, long useOrgId) {
        long internalCompanyId = Long.parseLong(originalValue.toString());
        // Zero returns an empty immutable map. A negative id passes this check, but every lookup
        // then returns empty, which gives an empty mutable map.
        if (internalCompanyId == 0) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new HashMap<>(3);

        // bd_bizpartner
        MerchantsAssistValueQueryer bizpartnerQueryer = new MerchantsAssistValueQueryer("bd_bizpartner", useOrgId);
        // The three lookups are independent; for example, a company with only a supplier yields
        // {bd_supplier=id}.
        bizpartnerQueryer.queryByInternalCompanyId(internalCompanyId).ifPresent(value -> result.put("bd_bizpartner", value));

        // bd_supplier
        MerchantsAssistValueQueryer supplierQueryer = new MerchantsAssistValueQueryer("bd_supplier", useOrgId);
        supplierQueryer.queryByInternalCompanyId(internalCompanyId).ifPresent(value -> result.put("bd_supplier", value));

        // bd_customer
        MerchantsAssistValueQueryer customerQueryer = new MerchantsAssistValueQueryer("bd_customer", useOrgId);
        customerQueryer.queryByInternalCompanyId(internalCompanyId).ifPresent(value -> result.put("bd_customer", value));

        return result;
    }
}
