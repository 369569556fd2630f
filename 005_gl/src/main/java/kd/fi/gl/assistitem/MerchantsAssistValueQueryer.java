/*
 * Looks up the master id of one enabled record of a given base-data entity that an organization
 * can see. The record is filtered by its business partner or by its internal company. The base
 * filter is built once per instance and reused for every query.
 */
package kd.fi.gl.assistitem;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.util.MasterBaseDataUtils;

/**
 * 基础资料
 */
public class MerchantsAssistValueQueryer {

    private final String entityName;
    private final QFilterBuilder baseQFilterBuilder;
    private final String masterIdField;

    private static final String INTERNAL_COMPANY = "internal_company";

    private static final String BIZPARTNER = "bizpartner";

    public MerchantsAssistValueQueryer(String entityName, long useOrgId) {
        this.entityName = entityName;
        // The base filter combines enable = true with the platform's base-data filter for
        // useOrgId, so only enabled records the organization may use are matched.
        this.baseQFilterBuilder = QFilterBuilder.create("enable", "=", true)
                .add(BaseDataServiceHelper.getBaseDataFilter(entityName, useOrgId));
        String masterIdField = MasterBaseDataUtils.getMasterIdField(entityName);
        // Entities without a master id field fall back to id. The value returned is read from
        // whichever field was chosen.
        this.masterIdField = StringUtils.isBlank(masterIdField) ? "id" : masterIdField;
    }

    /**
     * 根据业务伙伴查询merchant类型核算维度字段支持基础资料的值
     *
     * @param bizPartnerId 业务伙伴ID
     * @return 查询到的对应value, {@code Optional.empty} 查询不到
     */
    public Optional<Long> queryByBizPartner(long bizPartnerId) {
        return queryInternal(BIZPARTNER, bizPartnerId);
    }

    /**
     * 根据财务主体查询merchant类型核算维度字段支持基础资料的值
     *
     * @param internalCompanyId 财务主体ID
     * @return 查询到的对应value, {@code Optional.empty} 查询不到
     */
    public Optional<Long> queryByInternalCompanyId(long internalCompanyId) {
        return queryInternal(INTERNAL_COMPANY, internalCompanyId);
    }

    private Optional<Long> queryInternal(String filterProperty, long filterId) {
        // Non-positive ids, such as a business partner id of 0, return empty without a database
        // query.
        if (filterId <= 0) {
            return Optional.empty();
        }
        DynamicObject targetDyn = QueryServiceHelper.queryOne(entityName, masterIdField,
                baseQFilterBuilder.toArray(new QFilter(filterProperty, "=", filterId)));
        // queryOne yields a single row; when several records match, this method does not decide
        // which one is returned.
        return targetDyn == null ? Optional.empty() : Optional.of(targetDyn.getLong(masterIdField));
    }
}
