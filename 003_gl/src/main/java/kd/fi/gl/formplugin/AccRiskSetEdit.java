/*
 * Form plugin for editing an account risk setting. On bind it reads a serialized map of
 * risk-setting ids to account id sets from the show parameter. It fills the account field with the
 * union of all those sets, and when the map holds exactly one entry it also loads that setting's
 * currency, field, symbol and value from gl_bill_accriskset. Before a save it fills the hidden
 * org, account table, user and filter-string fields from the serialized account book info, and
 * after a successful save it closes the view.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

/**
 * 科目风险设置
 */
public class AccRiskSetEdit extends AbstractFormPlugin {

	public static final String  ACCOUNT = "accounts";
	public static final String  CUR_FOR = "curfor";
	public static final String  FIELD = "field";
	public static final String  SYMBOL = "symbol";
	public static final String  VALUE = "value";
	public static final String  ORG = "org";
	public static final String  USER = "user";
	public static final String  ACCOUNTTABLE = "accounttable";
	public static final String  FILTER_STR = "encodefilter";
	public static final String  ACC_EIDT = "accedit";
	public static final String  CUR_LOCAL = "curlocal";
	public static final String CURRENCY_NUMBER = "currency.number";
	public static final String DEBIT_LOCAL = "debitlocal";
	public static final String CREDIT_LOCAL = "creditlocal";
	public static final String END_LOCAL ="endlocal";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		FormShowParameter param = this.getView().getFormShowParameter();
		String riskAccMapStr = (String) param.getCustomParam("riskAccMap");
		if (riskAccMapStr != null) {
			Map<Long, Set<Long>> riskAccMap = (Map<Long, Set<Long>>) GLUtil.fromSerializedString(riskAccMapStr);
			// The raw serialized string is stored unchanged in the accedit field, next to the
			// decoded accounts.
			model.setValue(ACC_EIDT, riskAccMapStr);
			Collection<Set<Long>> values = riskAccMap.values();
			// Account ids shared between settings collapse into one set, e.g. {1:{10,11},
			// 2:{11,12}} gives {10,11,12}.
			Set<Long> accSet = new HashSet<>();
			for (Set<Long> value : values) {
				accSet.addAll(value);
			}
			model.setValue(ACCOUNT, accSet.toArray());
			// Condition fields are loaded only when a single setting is being edited; with several
			// settings they keep whatever the model already holds.
			if (riskAccMap.size() == 1) {
				for (Long accRiskSetId : riskAccMap.keySet()) {
					String sel = String.join(",", CUR_FOR, FIELD, SYMBOL, VALUE);
					DynamicObject dyn = QueryServiceHelper.queryOne("gl_bill_accriskset", sel, new QFilter[]{new QFilter("id","=", accRiskSetId)});
					// If the setting record is not found it is skipped and the condition fields
					// stay as they were.
					if (dyn == null) continue;
					// The select string doubles as the list of model keys, so the query column
					// names must match the form field names.
					for (String field : sel.split(",")) {
						model.setValue(field, dyn.get(field));
					}
				}
			}
		}
		// The local currency is always taken from the book, even when no riskAccMap was passed.
		model.setValue(CUR_LOCAL, getBookInfo().getBaseCurrencyId());
		// The model is marked unchanged so the values set programmatically here do not count as
		// user edits.
		model.setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate source = (AbstractOperate) args.getSource();
		// Hidden fields are filled before the save runs so that they are included in what gets
		// saved.
		if ("save".equals(source.getOperateKey())) {
			setHideValue();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		if (result.isSuccess()) {
			// The form closes only after a successful save; a failed save leaves it open.
			if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
				getView().close();
			}
		}
	}

	@Override
	public void registerListener(EventObject eventObject) {
		BasedataEdit account = this.getControl(ACCOUNT);
		account.addBeforeF7SelectListener(evt -> {
			FormShowParameter param = this.getView().getFormShowParameter();
			String bookStr = (String) param.getCustomParam("accountbookinfo");
			AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookStr);
			ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = listParam.getListFilterParameter().getQFilters();
			// These conditions are appended to the picker's existing list filters, restricting it
			// to the book's organization and account table and to accounts whose end date equals
			// GLUtil.getEndDate().
			filters.add(AccountUtils.getAccountDataFilter(bookInfo.getOrgId(), bookInfo.getAccountTableId()));
			filters.add(new QFilter("enddate", "=", GLUtil.getEndDate()));
			filters.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
		});
	}

	/**
	 * 设置隐藏字段值
	 */
	private void setHideValue() {
		IDataModel model = this.getModel();
		model.setValue(ORG, getBookInfo().getOrgId());
		model.setValue(ACCOUNTTABLE, getBookInfo().getAccountTableId());
		model.setValue(USER, RequestContext.get().getUserId());
		model.setValue(FILTER_STR, getFilterStr());
	}

	/**
	 * 拼接过滤条件：字段、符号、数值以及币别
	 *
	 * @return 过滤条件字符串
	 */
	private String getFilterStr() {
		IDataModel model = this.getModel();
		StringBuilder sb = new StringBuilder();
		BigDecimal valB = (BigDecimal) model.getValue(VALUE);
		// 改值后再还原，重新读取模型中的数值
		getModel().setValue(VALUE, BigDecimal.ONE.add(valB));
		getModel().setValue(VALUE, valB);
		valB = (BigDecimal) model.getValue(VALUE);
		String valStr = valB.toString();
		// A zero held with scale 10 prints as "0E-10", so it is written as "0.00" instead.
		if ("0E-10".equals(valStr)) {
			valStr = "0.00";
		}
		// Example: field debitlocal, symbol >, value 100.00 and a currency numbered USD give
		// "debitlocal > 100.00 AND currency.number = 'USD'".
		sb.append(model.getValue(FIELD)).append(" ")
				.append(model.getValue(SYMBOL)).append(" ")
				.append(valStr);
		DynamicObject curFor = (DynamicObject) model.getValue(CUR_FOR);
		// Without a currency, the string holds only the amount condition.
		if (curFor != null) {
			String number = curFor.getString("number");
			sb.append(" AND ")
					.append(CURRENCY_NUMBER).append(" = ").append("'"+number+"'");
		}

		return sb.toString();
	}

	/**
	 * 获取账簿核算信息
	 *
	 * @return AccountBookInfo
	 */
	private AccountBookInfo getBookInfo() {
		// The book info is decoded again on every call, so setHideValue decodes it twice.
		FormShowParameter param = this.getView().getFormShowParameter();
		String bookStr = (String) param.getCustomParam("accountbookinfo");
		return (AccountBookInfo) GLUtil.fromSerializedString(bookStr);
	}
}
