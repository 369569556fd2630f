/*
 * Shared base for cash flow fill strategies, holding the fill context and the query-building steps
 * they use. baseQFilter selects vouchers either from a copy of the context's new-designation
 * filter or by the context's voucher ids, then narrows them by the filter context and by periods.
 * appendQFilter adds conditions taken from the current row of the list model and from its parent
 * rows, which it finds with getAcctNum. getCfItemToFlexValues and getAssgrpToFlexValues turn
 * gl_cashflowitem and gl_assist rows into FlexValue maps keyed by item or assist group id.
 */
package kd.fi.gl.cashflow.fill.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.CfItemFilledStrategy;
import kd.fi.gl.cashflow.fill.CfItemFilledUtil;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.cashflow.FilterContext;

public abstract class AbstractCfItemFilled implements CfItemFilledStrategy {
	protected static final Log logger = LogFactory.getLog(AbstractCfItemFilled.class);

	public static final int DEFAULT_BATCH_SIZE = 999;
	public static final int DEFAULT_VOUCHERBATCH_SIZE = 200;
	/** 类型--科目 */
	protected static final String ACCT_T = "1";
	/** 类型--现金流量项目 */
	protected static final String CFIT_T = "2";
	/** 序时簿上的列--科目 */
	protected static final String ACCT = "account";
	/** 序时簿上的列--类型 */
	protected static final String TYPE = "type";
	/** 编码字段 */
	protected static final String NUMBER = "fnumber";
	/** 序时簿上的列--层级 */
	protected static final String LEVELRE = "levelre";

	/**
	 * Set once by the constructor; subclasses such as AccountAssgrpFilled read it and also write
	 * its item/group pair and extra filter.
	 */
	protected CfItemFilledContext filledCtx;

	public AbstractCfItemFilled(CfItemFilledContext filledCtx) {
		this.filledCtx = filledCtx;
	}

	/**
	 * 获取流量项目及辅助项目核算值关联
	 */
	protected Map<Long, FlexValue> getCfItemToFlexValues() {
		// Keys are cash flow item ids and values are their period ids; only the keys are used
		// here.
		Map<Long, List<Long>> cashFlowItemByPeriodMap = filledCtx.getCashFlowItemByPeriodMap();
		Map<Long, FlexValue> cfItemToFlexValues = new HashMap<>(cashFlowItemByPeriodMap.size());
		QFilter filter = new QFilter("id", "in", cashFlowItemByPeriodMap.keySet());
		String fields = "id, assistentry.asstypeid.flexfield flexfield";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_cashflowitem", fields,
				filter.toArray(), null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// An item with several assist entries yields several rows, and they all add their
				// flex field to one FlexValue with an empty value; for example, two rows for item
				// 7 give one FlexValue with two fields.
				cfItemToFlexValues.compute(row.getLong("id"), (k, v) -> {
					if (v == null) {
						v = new FlexValue(new HashMap<>(1));
					}
					v.getFlexToValues().put(row.getString("flexfield"), "");

					return v;
				});
			}
		}
		Long assgrpId = filledCtx.getCfItemIdToAssgrpId().getRight();

		// Only the assist group currently held in the context is looked up.
		Map<Long, FlexValue> assgrpIdToFlexValues = getAssgrpToFlexValues(Collections.singleton(assgrpId));
		FlexValue flexValue = assgrpIdToFlexValues.get(assgrpId);
		// Every item key from the period map then gets that group's FlexValue, replacing the
		// flex-field entries built above; if the group has no gl_assist row, the value stored is
		// null.
		for (Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()) {
			long itemId = entry.getKey();
			cfItemToFlexValues.put(itemId, flexValue);
		}
		return cfItemToFlexValues;
	}

	/**
	 * 获取核算项目及辅助项目核值关联
	 */
	public Map<Long, FlexValue> getAssgrpToFlexValues(Set<Long> assgrpIds) {
		// Ids without a gl_assist row are absent from the returned map rather than mapped to an
		// empty value.
		Map<Long, FlexValue> assgrpIdToFlexValues = new HashMap<>(assgrpIds.size());
		QFilter filter = new QFilter("id", "in", assgrpIds);
		String fields = "id,assvals";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist", fields,
				filter.toArray(), null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long id = row.getLong("id");
				String assvals = row.getString("assvals");
				JSONObject valueJson = JSONObject.parseObject(assvals);
				// assvals holds a JSON object of flex field to value; addIfAbsent keeps the first
				// value seen for a field, and an id whose JSON has no fields gets no map entry.
				valueJson.forEach(
						(flexField, value) -> assgrpIdToFlexValues.computeIfAbsent(id, k -> new FlexValue(new HashMap<>(1)))
								.addIfAbsent(flexField, value));
			}
		}
		return assgrpIdToFlexValues;
	}

	/**
	 * 构造基本filter
	 */
	public QFilter baseQFilter(List<Long> periods) {
		QFilter filter;
		// New designation starts from a copy of the context filter, so the and() calls below leave
		// it unchanged for the next item.
		if (filledCtx.isNewDesignate()) {
			filter = filledCtx.getFilterNew().copy();
		} else {
			// Old designation restricts the query by the voucher ids gathered in the context.
			Set<Long> ids = filledCtx.getVoucherIds();
			filter = new QFilter("id", "in", ids);
		}
		FilterContext filterContext = filledCtx.getFilterContext();
		// and() is called for its effect on filter and its return value is ignored, so the filter
		// built above is narrowed in place.
		filter.and(filterContext.getqFilter());
		// A null or empty period list adds no period condition.
		if (!CollectionUtils.isEmpty(periods)) {
			filter.and(new QFilter("period", "in", periods));
		}

		return filter;
	}
	/**
	 * 追加查询条件
	 */
	public QFilter appendQFilter(QFilter filter) {
		// The row at curIndex of the model's prefixed columns describes what is being filled; its
		// account, type and levelre cells drive every condition below.
		IDataModel model = filledCtx.getModel();
		String prefix = filledCtx.getPrefix();
		int curIndex = filledCtx.getCurIndex();
		String acctN = ((String) model.getValue(prefix + ACCT, curIndex)).trim();

		FilterContext filterContext = filledCtx.getFilterContext();
		// A row whose account text equals the uncash marker adds nothing, so the filter comes back
		// as passed in.
		if (!acctN.equals(CfItemFilledUtil.getUncash())) {
			String type = (String) model.getValue(prefix + TYPE, curIndex);
			String item = null;
			QFilter facct = null;
			// Type 1 rows are accounts; at level 3 their level-2 parent row is a cash flow item,
			// so entries are also limited to that item, or, for the unhandled marker, to entries
			// with no item.
			if (ACCT_T.equals(type)) {
				item = "entries.account.number";
				// 层级
				int levelre = (Integer) model.getValue(prefix + LEVELRE, curIndex);
				if (levelre == 3) {
					String num;
					num = getAcctNum(model, prefix, curIndex, 2);
					if (!CfItemFilledUtil.getUnhandle().equals(num)) {
						facct = new QFilter("entries.maincfitem.number", "=", num);
					} else {
						facct = new QFilter("entries.maincfitem", "=", 0);
					}
				}
			} else if (CFIT_T.equals(type)) {
				// Type 2 rows are cash flow items; at level 3 the level-2 parent is an account,
				// matched by its leaf accounts when any are found and otherwise by its own number.
				item = "entries.maincfitem.number";
				// 层级
				int levelre = (Integer) model.getValue(prefix + LEVELRE, curIndex);
				if (levelre == 3) {
					String acctNum = getAcctNum(model, prefix, curIndex, 2);
					Set<String> result = new HashSet<>();
					CfItemFilledUtil.getLeafAccount(CfItemFilledUtil.getDataSetByNumber(acctNum, filterContext), result,
							NUMBER, filterContext);
					facct = new QFilter("entries.account.number", "=", acctNum);
					if (result.size() > 0) {
						facct = new QFilter("entries.account.number", "in", result);
					}
				}
			} else if (type.startsWith("3")) {
				// Rows whose type starts with 31 are entry assist groups; level 3 takes the
				// account from the level-2 parent, and level 4 takes the account from level 3 and
				// the cash flow item from level 2.
				if (type.startsWith("31")) {
					// 层级
					int levelre = (Integer) model.getValue(prefix + LEVELRE, curIndex);

					if (levelre == 3) {
						// 账户
						facct = new QFilter("entries.account.number", "=", getAcctNum(model, prefix, curIndex, 2));
					} else if (levelre == 4) {
						// 账户
						String _acct = getAcctNum(model, prefix, curIndex, 3);
						// 现金流量项目
						String _cfitem = getAcctNum(model, prefix, curIndex, 2);
						facct = new QFilter("entries.account.number", "=", _acct);
						if (CfItemFilledUtil.getUnhandle().equals(_cfitem)) {
							facct = facct.and(new QFilter("entries.maincfitem", "=", 0));
						} else {
							facct = facct.and(new QFilter("entries.maincfitem.number", "=", _cfitem));
						}
					}
				} else {
					// Other type-3 rows use the reverse parent order: level 3 reads an item from
					// level 2, and level 4 reads the account from level 2 and the item from level
					// 3.
					int levelre = (Integer) model.getValue(prefix + LEVELRE, curIndex);
					if (levelre == 3) {
						// 现金流量项目
						String num;
						num = getAcctNum(model, prefix, curIndex, 2);
						if (!CfItemFilledUtil.getUnhandle().equals(num)) {
							facct = new QFilter("entries.maincfitem.number", "=", num);
						} else {
							facct = new QFilter("entries.maincfitem", "=", 0);
						}
					} else if (levelre == 4) {

						// 账户
						String _acct = getAcctNum(model, prefix, curIndex, 2);
						// 现金流量项目
						String _cfitem = getAcctNum(model, prefix, curIndex, 3);
						facct = new QFilter("entries.account.number", "=", _acct);
						if (CfItemFilledUtil.getUnhandle().equals(_cfitem)) {
							facct = facct.and(new QFilter("entries.maincfitem", "=", 0));
						} else {
							facct = facct.and(new QFilter("entries.maincfitem.number", "=", _cfitem));
						}
					}
				}
			}

			QFilter facctNum = null;
			// When the row's own text is the unhandled marker, only entries without a cash flow
			// item match, whatever the type.
			if (acctN.equals(CfItemFilledUtil.getUnhandle())) {
				facctNum = new QFilter("entries.maincfitem", "=", 0);
			} else if (!type.startsWith("3") && type.equals(ACCT_T)) {
				// The number is the text before the first underscore, so "1001_name" gives "1001",
				// and it is expanded into the set of account numbers returned by
				// CfItemFilledUtil.getAcct.
				String acctNum = acctN.split("_")[0];
				Set<String> accts = CfItemFilledUtil.getAcct(acctNum, NUMBER, filterContext);
				facctNum = new QFilter(item, "in", accts);
			} else if (!type.startsWith("3")) {
				String acctNum = acctN.split("_")[0];
				facctNum = new QFilter(item, "=", acctNum);
			} else if (type.startsWith("3")) {
				String exp = null;
				// The assist group id is the part after the first underscore of the type; for
				// example, "31_88" matches entries.assgrp = 88, while another type starting with 3
				// and ending in "_88" matches entries.maincfassgrp = 88.
				String[] types = type.split("_");
				if (type.startsWith("31")) {
					exp = "entries.assgrp";
				} else {
					exp = "entries.maincfassgrp";
				}
				facctNum = new QFilter(exp, "=", GLUtil.transferStr2Long(types[1]));

			}
			// 归并后序时簿对应的流量
			filter.and(facctNum);
			// The row's own condition is always added; the parent condition is added only when a
			// level 3 or 4 branch built one.
			if (facct != null)
				filter.and(facct);
		}
		return filter;
	}

	/**
	 * Walks upward from the row above curIndex and returns the number part of the nearest row at
	 * expectLevel; with curIndex 5, row 4 at level 3 and row 3 at level 2, expectLevel 2 gives row
	 * 3's number. The loop stops before row 0, and null is returned when no row matches.
	 */
	private String getAcctNum(IDataModel m, String prefix, int curIndex, int expectLevel) {
		String acctN;
		for (int i = curIndex - 1; i > 0; i--) {
			int level = (Integer) m.getValue(prefix + LEVELRE, i);
			if (level == expectLevel) {
				acctN = ((String) m.getValue(prefix + ACCT, i)).trim();
				String acctNum = acctN.split("_")[0];
				return acctNum;
			}
		}
		return null;
	}
}
