/*
 * Returns only the voucher id column for the builder's filters, start and limit, ordered by the
 * header part of its order-by, running on the gl_voucher sharded tables through the sharding
 * helper.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.formplugin.voucher.list.query.IPkQuery;

public class VoucherPkQuery implements IPkQuery {
	public VoucherPkQuery() {
	}

	@Override
	public DataSet query(QueryBuilder queryBuilder) {
		ORM orm = ORM.create();
		orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
		// item1 is the header part of the split order; entry terms are left out.
		String orderBy = VoucherQueryUtils.splitHeadAndEntryOrder(queryBuilder.getOrderBys()).item1;
		return (DataSet)FIXDBShardingHelper.doSharingTableOperation("gl_voucher", new QFilterBuilder(queryBuilder.getFilters()), (ctx, hints)->{
			return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), "id", queryBuilder.getFilters(), orderBy, queryBuilder.getStart(), queryBuilder.getLimit(), WithEntityEntryDistinctable.get());
		});
	}
}
