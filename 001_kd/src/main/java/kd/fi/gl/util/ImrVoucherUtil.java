/*
 * Keeps relation records for vouchers whose sourcetype is 8. insertIsomerismRelation adds a record
 * for each such voucher not yet recorded. deleteIsomerismRelation removes the records for the
 * given voucher ids. Both work on gl_voucherisomerism through its voucherid field.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 异构（外部导入，来源类型 8）凭证的关系记录：保存时登记，删除凭证时删除
 */
public class ImrVoucherUtil {

    public static final String RELATION_ENTITY = "gl_voucherisomerism";

    private static final String SOURCE_TYPE_IMPORT = "8";

    private ImrVoucherUtil() {
    }

    /**
     * 登记本次保存的异构凭证（已登记的不重复登记）
     */
    public static void insertIsomerismRelation(OperateOption option, DynamicObject[] vouchers) {
        List<DynamicObject> imported = new ArrayList<>();
        for (DynamicObject voucher : vouchers) {
            // Other source types are ignored, and an array with none of type 8 returns without any
            // query.
            if (SOURCE_TYPE_IMPORT.equals(voucher.getString("sourcetype"))) {
                imported.add(voucher);
            }
        }
        if (imported.isEmpty()) {
            return;
        }
        Set<Long> ids = imported.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        // One query fetches the voucher ids that already have a record, so saving a voucher again
        // does not add a second one.
        Set<Long> registered = QueryServiceHelper.query(RELATION_ENTITY, "voucherid",
                new QFilter("voucherid", "in", ids).toArray()).stream().map(r -> r.getLong("voucherid")).collect(Collectors.toSet());
        // The flag depends only on whether the isdap variable is present, not on its value; a null
        // option gives false.
        boolean fromDap = option != null && option.containsVariable("isdap");
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject voucher : imported) {
            long id = voucher.getLong("id");
            if (registered.contains(id)) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION_ENTITY);
            relation.set("voucherid", id);
            // Org, book type and period are copied as ids from the voucher's reference fields.
            relation.set("org", voucher.getLong("org_id"));
            relation.set("booktype", voucher.getLong("booktype_id"));
            relation.set("period", voucher.getLong("period_id"));
            relation.set("isdap", fromDap);
            relation.set("createtime", new Date());
            relations.add(relation);
        }
        if (!relations.isEmpty()) {
            // All new records are saved in one call.
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
    }

    public static void deleteIsomerismRelation(Collection<Long> voucherIds) {
        // Null or empty input returns before any delete call.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        // Deletes every relation record whose voucherid is in the collection.
        DeleteServiceHelper.delete(RELATION_ENTITY, new QFilter("voucherid", "in", voucherIds).toArray());
    }
}
