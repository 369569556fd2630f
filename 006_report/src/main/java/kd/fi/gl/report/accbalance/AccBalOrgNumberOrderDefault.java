/*
 * Sorts balance report rows by organization number. Each method left-joins the incoming rows to
 * organization numbers queried in batches from bos_org. It then sorts the detail rows by a key
 * list built from the filter options, appends the total rows after them, and drops the helper
 * number columns. process sorts by the row's own number column and treats rows with a null number
 * as totals. processNew also joins account numbers from bd_accountview and treats rows whose
 * rowtype is TOTAL as totals.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.sdk.fi.gl.extpoint.report.IAccBalOrgNumberOrder;

/**
 * 科目余额表按照核算组织编码排序
 *
 */
public class AccBalOrgNumberOrderDefault implements IAccBalOrgNumberOrder {
	@Override
	public DataSet process(DataSet standardDataSet, FilterInfo filterInfo, Set<Long> orgs) {
		DataSet orgDataSet = getOrgDataSet(orgs);
		// The left join keeps every report row, and rows whose org has no match get a null
		// orgnumber. All existing columns keep their order, and orgnumber is appended.
		DataSet extDataSet = standardDataSet.join(orgDataSet, JoinType.LEFT).on("org", "id")
				.select(getDataSetCols(standardDataSet).toArray(new String[] {}),
						new String[] { "orgnumber" })
				.finish();
		// Sort keys run in this order: number, then currency only when all currencies are shown,
		// then org number, then assist group and measure unit when those options are on.
		List<String> orderList = new ArrayList<>();
		orderList.add("number");
        if ("allcurrency".equals(filterInfo.getString("currency"))) {
			orderList.add("currency");
		}
        orderList.add("orgnumber");
        if (filterInfo.getBoolean("showassist")) {
            orderList.add("assgrp");
        }
        if (filterInfo.getBoolean("showqty")) {
            orderList.add("measureunit");
        }
        DataSet total = extDataSet.filter("number is null");
        DataSet detail = extDataSet.filter("number is not null");
        detail = detail.orderBy(orderList.toArray(new String[] {}));
        // Totals are unioned after the sorted details, so they come last and keep their own order.
        extDataSet = detail.union(total);
        extDataSet = extDataSet.removeFields(new String[] { "orgnumber" });
		return extDataSet;
	}

	public DataSet processNew(DataSet standardDataSet, FilterInfo filterInfo, Set<Long> orgs) {

		DataSet accountDataSet = this.getAccountDataSet(standardDataSet);
		DataSet orgDataSet = getOrgDataSet(orgs);
		DataSet extDataSet = standardDataSet.join(orgDataSet, JoinType.LEFT).on("org", "id")
				.select(getDataSetCols(standardDataSet).toArray(new String[] {}), new String[] { "orgnumber" })
				.finish();

		// This join selects the columns of the already joined set, so orgnumber stays and
		// accountnumber is appended.
		extDataSet = extDataSet.join(accountDataSet, JoinType.LEFT).on("account", "id").
				select(getDataSetCols(extDataSet).toArray(new String[] {}), new String[] { "accountnumber" }).finish();

		List<String> orderList = new ArrayList<>();
		orderList.add("accountnumber");
		if ("allcurrency".equals(filterInfo.getString("currency"))) {
			orderList.add("currency");
		}
		orderList.add("orgnumber");
		if (filterInfo.getBoolean("showassist")) {
			orderList.add("assgrp");
		}
		if (filterInfo.getBoolean("showqty")) {
			orderList.add("measureunit");
		}
		// Totals are picked by row type here rather than by a null number as in process.
		DataSet total = extDataSet.filter("rowtype = 'TOTAL'");
		DataSet detail = extDataSet.filter("rowtype != 'TOTAL'");
		detail = detail.orderBy(orderList.toArray(new String[]{}));
		extDataSet = detail.union(total);
		extDataSet = extDataSet.removeFields(new String[] { "orgnumber", "accountnumber" });
		return extDataSet;
	}

	/**
	 * 查询科目编码
	 */
	private DataSet getAccountDataSet(DataSet standardDataSet) {
		Set<Long> accountIdSet = new HashSet<>(64);
		// Iterates a copy so that standardDataSet is still available for the later join. Repeated
		// account ids collapse in the set.
		standardDataSet.copy().forEachRemaining(row -> accountIdSet.add(row.getLong("account")));
		DataSet result = QueryServiceHelper.queryDataSet(
				"getAccountNumber",
				"bd_accountview",
				"id,number accountnumber",
				new QFilter[] {
						new QFilter("id", "in", accountIdSet)
				},
				null);
		return result;
	}

	/**
	 * 批量查询核算组织编码
	 */
	private DataSet getOrgDataSet(Set<Long> orgs) {
		// BatchProcessUtil splits the org ids into batches and queries each batch with an id "in"
		// filter. The result comes back as one DataSet.
		return BatchProcessUtil.batchQueryDataSet(orgs, batchData -> {
			QFilter orgF = new QFilter("id", "in", batchData);
			return QueryServiceHelper.queryDataSet("getOrgNumber", 
					"bos_org", "id,number orgnumber",
					orgF.toArray(), null);
		});
	}

	/**
	 * Returns column names in row-meta order. The join selects use them to carry every existing
	 * column through.
	 */
	private List<String> getDataSetCols(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

}
