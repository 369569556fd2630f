/*
 * Expands a business partner id into related dimension values. It reads the partner's internal
 * company and reports it under bos_org. It then looks up a customer and a supplier for the
 * organization, each by partner first and by company second. Keys whose lookups find nothing are
 * left out.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;

public class BizPartnerValueMapper implements IEntityRelationValueMapper {
    private static final String ENABLE = "enable";
    private static final String INTERNAL_COMPANY = "internal_company";
    private static final String BIZPARTNER = "bizpartner";

    protected BizPartnerValueMapper() {
    }

    @Override
    public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity, long useOrgId) {
        // originalValue must render as a numeric id; otherwise Long.parseLong throws
        // NumberFormatException.
        long bizPartnerId = Long.parseLong(originalValue.toString());
        // 查询原对象信息
        DynamicObject bizpartnerDO = QueryServiceHelper.queryOne("bd_bizpartner", INTERNAL_COMPANY,
                QFilterBuilder.create("id", "=", bizPartnerId).toArray(new QFilter[0]));
        // An unknown partner id returns an empty map before any customer or supplier query runs.
        if (Objects.isNull(bizpartnerDO)) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new HashMap<>(3);
        // 公司字段默认填充原对象绑定的公司
        long internalCompanyId = bizpartnerDO.getLong(INTERNAL_COMPANY);
        result.put("bos_org", internalCompanyId);

        // bd_customer
        // 直接根据业务伙伴匹配
        MerchantsAssistValueQueryer customerQueryer = new MerchantsAssistValueQueryer("bd_customer", useOrgId);
        // valueBuf is reused across both lookups. Each if-else assigns it before reading it, so a
        // value left over from the customer lookup never leaks into the supplier result.
        Optional<Long> valueBuf;
        if ((valueBuf = customerQueryer.queryByBizPartner(bizPartnerId)).isPresent()) {
            result.put("bd_customer", valueBuf.get());
        } else if ((valueBuf = customerQueryer.queryByInternalCompanyId(internalCompanyId)).isPresent()) {
            result.put("bd_customer", valueBuf.get());
        }

        // bd_supplier
        MerchantsAssistValueQueryer supplierQueryer = new MerchantsAssistValueQueryer("bd_supplier", useOrgId);
        if ((valueBuf = supplierQueryer.queryByBizPartner(bizPartnerId)).isPresent()) {
            result.put("bd_supplier", valueBuf.get());
        } else if ((valueBuf = supplierQueryer.queryByInternalCompanyId(internalCompanyId)).isPresent()) {
            result.put("bd_supplier", valueBuf.get());
        }

        return result;
    }
}
