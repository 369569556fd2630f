/*
 * Checks whether any organization below a given organization already holds cash flow items with
 * any of the given numbers. The organization service is fetched once in the constructor and is
 * used to list the subordinate organizations, and a relation query then runs over those
 * organizations.
 */
package kd.fi.gl.business.service.cashflowitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.gl.interfaces.service.cashflowitem.ICashFlowItemValidateService;

/**
 * 现金流量项目校验服务
 */
public class CashFlowItemValidateServiceImpl implements ICashFlowItemValidateService {

    private IExtOrgService extOrgService;

    public CashFlowItemValidateServiceImpl() {
        this.extOrgService = BDGLServiceFactory.getService(IExtOrgService.class);
    }

    /**
     * 判断下级组织是否存在指定编码的现金流量项目数据
     *
     * @param preItems 项目编码
     * @param orgId    查询的组织id
     * @return 返回存在数据的编码（如果存在）
     */
    public Optional<String> existsItemOnSubordinateOrgs(Set<String> preItems, Long orgId) {
        // 根据组织id（orgId）查询需要检查的下级组织
        List<Long> orgIds = extOrgService.getAllSubordinateOrgs("10", orgId, false);
        // With no subordinate organizations there is nothing to search, so no match is reported
        // and no item data is queried.
        if (orgIds.isEmpty()) {
            return Optional.empty();
        }
        // 查询下级组织中是否存在这些编码的项目
        try (DataSet dataSet = CashflowRelationFactory.get().queryDataInfoByNumber(orgIds, new ArrayList<>(preItems),
                "number", 1)) {
            // Only the first row's number is returned, even when several numbers match. The
            // try-with-resources closes the data set on both paths.
            return dataSet.isEmpty() ? Optional.empty() : Optional.of(dataSet.next().getString("number"));
        }
    }

}
