/*
 * Ending-process service for a voucher amortization scheme, taking its book and current period
 * from the wrapped scheme. Two counters report how many vouchers the scheme produced. One counts
 * voucher relations whose vouchers still exist; the other counts registered rows in the scheme's
 * own policies collection.
 */
package kd.fi.gl.finalprocess.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * 凭证摊销方案服务
 */
public class VchAmortService extends AbstractEndingProcessingService {

    private final VchAmortScheme scheme;

    public VchAmortService(VchAmortScheme scheme) {
        this.scheme = scheme;
    }

    @Override
    protected AccountBookInfo getAccountBookInfo() {
        return scheme.getAccountBookInfo();
    }

    @Override
    protected long getCurPeriodId() {
        return scheme.getCurPeriodId();
    }

    /**
     * 该方案生成、且仍存在的凭证数（按凭证关系）
     */
    public int getVchNumberHasGen() {
        // An unsaved scheme has no primary key, so no relation can point to it.
        Object schemeId = scheme.getPkValue();
        if (schemeId == null) {
            return 0;
        }
        QFilter[] relationFilters = {new QFilter("type", "=", VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue()),
                new QFilter("srcentity", "=", schemeId)};
        // Relation rows of the amortization type whose source is this scheme give the target
        // voucher ids.
        List<Long> voucherIds = QueryServiceHelper.query("gl_voucherrelation", "targentity", relationFilters).stream()
                .map(row -> row.getLong("targentity")).collect(Collectors.toList());
        // Returning early avoids building an in-filter with an empty id list.
        if (voucherIds.isEmpty()) {
            return 0;
        }
        // Counting rows actually found in gl_voucher drops relations whose voucher no longer
        // exists; e.g. 3 relations with 1 deleted voucher gives 2.
        return QueryServiceHelper.query("gl_voucher", "id", new QFilter("id", "in", voucherIds).toArray()).size();
    }

    /**
     * 方案摊销记录中登记的已生成凭证数（每次生成凭证登记一行）
     */
    public int getVchNumberHasGenByScheme() {
        DynamicObjectCollection policies = scheme.getDataEntity().getDynamicObjectCollection("policies");
        int count = 0;
        for (DynamicObject policy : policies) {
            // Policy rows with period_id 0 are not counted.
            if (policy.getLong("period_id") != 0L) {
                count++;
            }
        }
        return count;
    }
}
