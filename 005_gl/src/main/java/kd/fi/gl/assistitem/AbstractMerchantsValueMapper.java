/*
 * Maps a merchant-type source record to related dimension values. It loads the source row by id
 * and reports the business partner and company bound to it. It then looks up the target entity's
 * record, trying the business partner first and the internal company second. Subclasses only
 * supply the two entity names.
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

public abstract class AbstractMerchantsValueMapper implements IEntityRelationValueMapper {

    private static final String ENABLE = "enable";
    private static final String INTERNAL_COMPANY = "internal_company";
    private static final String BIZPARTNER = "bizpartner";

    @Override
    public Map<String, Object> getMappingValue(Object originalValue, String origianlValueEntity, long useOrgId) {
        // 查询原对象信息
        DynamicObject fromMerchantsDO = QueryServiceHelper.queryOne(getFromMerchantsKey(),
                String.join(",", BIZPARTNER, INTERNAL_COMPANY),
                QFilterBuilder.create("id", "=", Long.valueOf(originalValue.toString()))
                        .toArray(new QFilter[0]));
        // originalValue is parsed as a long id from its string form. No matching source row yields
        // an empty map, which getMappingValueWithCache stores like any other non-null result.
        if (Objects.isNull(fromMerchantsDO)) {
            return Collections.emptyMap();
        }
        // Capacity 3 fits the three keys this method can add: bd_bizpartner, bos_org and the
        // target entity name.
        Map<String, Object> resultMap = new HashMap<>(3);
        // 业务伙伴字段默认填充原对象绑定的业务伙伴
        long bizPartnerId = fromMerchantsDO.getLong(BIZPARTNER);
        resultMap.put("bd_bizpartner", bizPartnerId);
        // 公司字段默认填充原对象绑定的公司
        long internalCompanyId = fromMerchantsDO.getLong(INTERNAL_COMPANY);
        resultMap.put("bos_org", internalCompanyId);

        MerchantsAssistValueQueryer merchantsQueryer = new MerchantsAssistValueQueryer(getToMerchantsKey(), useOrgId);
        Optional<Long> valueBuf;
        // The fallback runs only when the partner lookup finds nothing. For example, a partner id
        // of 0 is rejected by the queryer's id check, so the company id is tried instead. If both
        // lookups miss, the target key is left out of the map.
        if ((valueBuf = merchantsQueryer.queryByBizPartner(bizPartnerId)).isPresent()) {
            resultMap.put(getToMerchantsKey(), valueBuf.get());
        } else if ((valueBuf = merchantsQueryer.queryByInternalCompanyId(internalCompanyId)).isPresent()) {
            resultMap.put(getToMerchantsKey(), valueBuf.get());
        }
        return resultMap;
    }

    /**
     * 获取源实体名称
     * 如：bd_customer
     *
     * @return 实体名称
     */
    public abstract String getFromMerchantsKey();

    /**
     * 获取目标实体名称
     * 如：bd_customer
     *
     * @return 实体名称
     */
    public abstract String getToMerchantsKey();
}
