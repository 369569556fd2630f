/*
 * Runs voucher queries restricted to a set of voucher ids and under a sharding hint on the voucher
 * table. queryByIds always filters on id, appends the caller's filters, and uses the hint context
 * supplied or builds one from the ids. When the selected or ordered fields reach into entries, a
 * cloned entity type with an extra voucher id property on the entry is used. An entry-side id
 * filter is then added as well.
 */
package kd.fi.gl.business.service.voucher;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

/**
 * 凭证查询服务类的实现
 */
public class VoucherQueryServiceImpl implements IVoucherQueryService {

    @Override
    public DataSet queryByIds(Set<Long> voucherIds, QFilter[] filters, String selectFields, String orderBys) {
        // Passing null makes the full overload build the sharding hint from voucherIds.
        return queryByIds(voucherIds, filters, selectFields, orderBys, null);
    }

    @Override
    public DataSet queryByIds(Set<Long> voucherIds, QFilter[] filters, String selectFields, String orderBys,
        ShardingHintContext shardingHintContext) {
        List<QFilter> filterList = Lists.newArrayList(new QFilter("id", "in", voucherIds));
        MainEntityType voucherType = EntityMetadataCache.getDataEntityType("gl_voucher");
        // 如果查询字段或排序字段有关联单据体字段则追加一个与单据体的过滤条件
        if ((StringUtils.isNotEmpty(selectFields) && selectFields.contains("entries.")) || (
            StringUtils.isNotEmpty(orderBys) && orderBys.contains("entries."))) {
            voucherType = addEntryVoucherIdProp(voucherType);
            filterList.add(new QFilter("entries.voucherid", "in", voucherIds));
        }
        ORM orm = ORM.create();
        // The possibly cloned type is registered only on this ORM instance, so other queries still
        // see the unchanged gl_voucher metadata.
        orm.setDataEntityType("gl_voucher", voucherType);
        if (ArrayUtils.isNotEmpty(filters)) {
            filterList.addAll(Arrays.asList(filters));
        }
        // Whichever context is prepared is closed by try-with-resources once the DataSet has been
        // created.
        try (ShardingHintContext ignored =
            Objects.nonNull(shardingHintContext) ? shardingHintContext.prepareShardingIndex() :
                buildShardingHintContext(voucherIds).prepareShardingIndex()) {
            return orm.queryDataSet(getClass().getName(), "gl_voucher", selectFields,
                filterList.toArray(new QFilter[0]), orderBys);
        }
    }

    /**
     * 在凭证分录上增加凭证ID属性
     *
     * @param voucherType 凭证实体类型
     * @return MainEntityType 增加属性后的类型
     */
    protected MainEntityType addEntryVoucherIdProp(MainEntityType voucherType) {
        if (voucherType == null) {
            return null;
        }

        try {
            // Cloning keeps the cached metadata from EntityMetadataCache unmodified when the entry
            // property is registered.
            voucherType = (MainEntityType) voucherType.clone();
            if (voucherType != null) {
                // 增加分录属性
                LongProp voucherIdProp = new LongProp();
                // The property is named voucherid and bound through alias fid. This is what lets
                // the entries.voucherid filter built in queryByIds resolve.
                voucherIdProp.setAlias("fid");
                voucherIdProp.setName("voucherid");
                voucherIdProp.setDefaultValue(0L);

                EntryProp entryProp = (EntryProp) voucherType.getProperty("entries");
                EntryType entryType = (EntryType) entryProp.getItemType();
                entryType.registerSimpleProperty(voucherIdProp);
            }
            return voucherType;
        } catch (Exception e) {
            // Any clone or cast failure is rethrown unchecked, so queryByIds fails instead of
            // querying without the property.
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建分库分表条件上下文
     */
    protected ShardingHintContext buildShardingHintContext(Collection<Long> voucherIds) {
        // Hints the sharding layer that fid on t_gl_voucher lies within the given ids.
        return ShardingHintContext.createAndSet("t_gl_voucher",
            new HintCondition[] {new HintCondition("fid", FilterType.in_range, voucherIds)});
    }
}
