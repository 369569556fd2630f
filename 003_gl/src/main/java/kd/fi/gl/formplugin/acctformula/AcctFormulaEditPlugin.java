/*
 * Backs the dialog that edits one account fetch formula. On new data it fills the fields from a
 * formula string the caller passed in, then loads the fetch type options. The account and common
 * assist buttons open modal selectors, and their closed callbacks write the chosen values back
 * into the model. Confirm checks the required fields and builds "=NUMBER(args)" from the current
 * values, then returns that string to the parent. The formula number comes from the custom param
 * "accttype", and AcctFormulaParser's parameter list sets the argument order both when a formula
 * is read and when one is built.
 */
package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.gl.enums.acct.AcctFetchType;

import org.apache.commons.lang3.StringUtils;

public class AcctFormulaEditPlugin extends AbstractFormPlugin {
	private static final String ACCOUNT_AND_ASSGRP_VALUE = "account_and_assgrp_value";
	private static final String COMASSIST_VALUE = "comassist_value";
	private static final String FETCHTYPE = "fetchtype";
	private static final String ACCOUNT = "account";
	private static final String COMMONASSIST = "commonassist";
	private static final String BTN_CONFIRM = "btn_confirm";
	private static final String ORG = "org";
	private static final String GL_ACCOUNTASSGRPF7 = "gl_accountassgrpf7";
	private static final String GL_COMASSISTF7 = "gl_commonassistf7";
	private static final String NUMBER = "number";
	private static final String FORMULA = "formula";
	private static final String ACCOUNTBOOKSTYPE = "accountbookstype";
	/**
	 * Fields are checked in this order, so a blank account is reported before the fetch type is
	 * looked at.
	 */
	private static final String[] MUST_INPUT_FIELDS = { ACCOUNT, FETCHTYPE };
	private static final String FORMULA_TYPE = "formulatype";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(ACCOUNT, COMMONASSIST, BTN_CONFIRM);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		showFormula();
		setFeatchTypeValuesByAcct();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case BTN_CONFIRM:
			callBackFormual();
			break;
		case ACCOUNT:
			showAcctAndAssgrpF7();
			break;
		case COMMONASSIST:
			showComAssistF7();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置取数类型可选项
	 */
	private void setFeatchTypeValuesByAcct() {
		ComboEdit fetchtype = (ComboEdit) this.getControl(FETCHTYPE);
		List<ComboItem> items = new ArrayList<>(36);

		// The option order is foreign currency types, then local currency types, then the group,
		// second and third local currency types, then quantity types. Each of the three middle
		// groups is added only when its number is among the enabled local currencies. For example,
		// if only "GrpLocalCurrency" is enabled, the group types appear between the local and
		// quantity types.
		List<AcctFetchType> acctFetchTypeList = new ArrayList<>(64);
		acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getForCurrencyFetchType()));
		acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getLocalCurrencyFetchType()));
		List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
		Set<String> mulNumbers = voList.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
		if (mulNumbers.contains("GrpLocalCurrency")) {
			acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getGrpLocalCurrencyFetchType()));
		}
		if (mulNumbers.contains("SecLocalCurrency")) {
			acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getSecLocalCurrencyFetchType()));
		}
		if (mulNumbers.contains("TrdLocalCurrency")) {
			acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getTrdLocalCurrencyFetchType()));
		}
		acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getQuantityFetchType()));
		items.addAll(getFetchTypeComboItems(acctFetchTypeList));
		fetchtype.setComboItems(items);
	}

	/**
	 * 获取取数类型文本
	 */
	private List<ComboItem> getFetchTypeComboItems(List<AcctFetchType> acctFetchTypes) {
		List<ComboItem> comboItems = new ArrayList<>(16);
		for (AcctFetchType acctFetchType : acctFetchTypes) {
			// The item value is the fetch type code, which checkMustInput later compares against
			// the combo's client state.
			comboItems.add(new ComboItem(new LocaleString(acctFetchType.getName()), acctFetchType.getFetchType()));
		}
		return comboItems;
	}

	/**
	 * 科目、辅助项
	 */
	protected void showAcctAndAssgrpF7() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(GL_ACCOUNTASSGRPF7);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Org and book type ids are passed as strings only when they are non-null and nonzero, so
		// 0 is treated as unset. The current account is passed too, when present.
		Long org = (Long) this.getModel().getValue("org_id");
		Long accountBookType = (Long) this.getModel().getValue("accountbookstype_id");
		if (org != null && org != 0L)
			parameter.setCustomParam(ORG, (String.valueOf(org)));
		if (accountBookType != null && accountBookType != 0L)
			parameter.setCustomParam(ACCOUNTBOOKSTYPE, (String.valueOf(accountBookType)));
		Object account = this.getModel().getValue(ACCOUNT);
		if (Objects.nonNull(account))
			parameter.setCustomParam(ACCOUNT, account);
		parameter.setCustomParam(FORMULA_TYPE, "acct");
		// The action id here is what closedCallBack uses to tell this selector's result from the
		// common assist one.
		parameter.setCloseCallBack((new CloseCallBack(this, ACCOUNT_AND_ASSGRP_VALUE)));
		this.getView().showForm(parameter);
	}

	/**
	 * 常用辅助项
	 */
	private void showComAssistF7() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(GL_COMASSISTF7);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Long org = (Long) this.getModel().getValue("org_id");
		Long accountBookType = (Long) this.getModel().getValue("accountbookstype_id");
		if (org != null && org != 0L)
			parameter.setCustomParam(ORG, (String.valueOf(org)));
		if (accountBookType != null && accountBookType != 0L)
			parameter.setCustomParam(ACCOUNTBOOKSTYPE, (String.valueOf(accountBookType)));
		Object comassist = this.getModel().getValue(COMMONASSIST);
		if (Objects.nonNull(comassist))
			parameter.setCustomParam(COMMONASSIST, comassist);
		parameter.setCloseCallBack((new CloseCallBack(this, COMASSIST_VALUE)));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The account selector returns a Map, and only its "returnData" entry is stored. The
		// common assist result is stored as is. A null return leaves the field unchanged.
		if (ACCOUNT_AND_ASSGRP_VALUE.equals(e.getActionId()) && Objects.nonNull(e.getReturnData())) {
			this.getModel().setValue(ACCOUNT, ((Map) e.getReturnData()).get("returnData"));
		} else if (COMASSIST_VALUE.equals(e.getActionId()) && Objects.nonNull(e.getReturnData())) {
			this.getModel().setValue(COMMONASSIST, e.getReturnData());
		}
	}

	/**
	 * 回调取数原子公式
	 */
	private void callBackFormual() {
		// 科目和取数类型为必填,其他选填
		if (!this.checkMustInput()) {
			return;
		}
		String formulaNumber = this.getFormulaNumber();
		AcctFormulaParser parser = new AcctFormulaParser(formulaNumber);
		// The parser's parameter numbers must be property names of this form's entity, and their
		// order gives the argument order in the result.
		List<String> numbers = parser.getParamNumbers();

		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();

		List<String> valueList = new ArrayList<>(16);
		for (String field : numbers) {
			IDataEntityProperty property = properties.get(field);
			// For example, with formula number "ACCT", a text field "1001" and an integer field 2,
			// the result is =ACCT("1001",2), because integer values are not quoted.
			String value = this.getFieldValueByType(property);
			valueList.add(value);
		}
		String format = "=%s(%s)";
		String result = String.format(format, formulaNumber, String.join(",", valueList));

		// The result is handed to the parent before the dialog closes.
		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	/**
	 * 校验输入值
	 */
	private boolean checkMustInput() {
		// 科目和取数类型为必填,其他选填
		List<String> checkFieldList = new ArrayList<>(Arrays.asList(MUST_INPUT_FIELDS));
		IDataModel model = this.getModel();
		for (String mustInputField : checkFieldList) {
			Object value = model.getValue(mustInputField);
			if (FETCHTYPE.equals(mustInputField)) {
				// Besides being non-blank, the fetch type value must match one of the combo's
				// current items. These are read from the client state "st", where the first
				// element of each entry is the item value. A value loaded from a formula but
				// missing from the current options fails here with the same "cannot be empty" tip.
				IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
				// 获取下拉值
				Map<String, Object> fetchtypeMap = viewProxy.getControlMetaState(FETCHTYPE);
				List<List<Object>> st = (List<List<Object>>) fetchtypeMap.get("st");
				boolean fetchtypeValid = Boolean.FALSE;
				for (List<Object> fetchtypeLst : st) {
					Object fetchtype = fetchtypeLst.get(0);
					if (Objects.nonNull(value) && value.equals(fetchtype)) {
						fetchtypeValid = Boolean.TRUE;
						break;
					}
				}
				if (!fetchtypeValid) {
					this.getView()
							.showTipNotification(
									String.format(ResManager.loadKDString("“%1$s”不能为空。", "AcctFormulaEditPlugin_100",
											"fi-gl-formplugin", new Object[0]), model.getDataEntityType()
											.findProperty(mustInputField).getDisplayName().getLocaleValue()));
					return false;
				}
			}
			// This is the general null or blank-string check. For the fetch type it runs after the
			// option check.
			if (Objects.isNull(value)
					|| (value instanceof String && StringUtils.isBlank((CharSequence) value)) == true) {
				this.getView()
						.showTipNotification(
								String.format(ResManager.loadKDString("“%1$s”不能为空。", "AcctFormulaEditPlugin_100",
										"fi-gl-formplugin", new Object[0]), model.getDataEntityType()
										.findProperty(mustInputField).getDisplayName().getLocaleValue()));
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据字段属性获取字段值
	 */
	private String getFieldValueByType(IDataEntityProperty property) {
		// A null value becomes an empty quoted string. A basedata value is turned into its quoted
		// "number" field. Integer values stay unquoted, and every other type is quoted through
		// String.valueOf.
		Object fieldValue = this.getModel().getValue(property.getName());
		if (Objects.isNull(fieldValue)) {
			return escapeValue("");
		} else if (property instanceof BasedataProp) {
			DynamicObject dyObj = (DynamicObject) fieldValue;
			return escapeValue(dyObj.getString(NUMBER));
		} else if (property instanceof ComboProp) {
			return escapeValue(String.valueOf(fieldValue));
		} else if (property instanceof IntegerProp) {
			return String.valueOf(fieldValue);
		} else {
			return escapeValue(String.valueOf(fieldValue));
		}
	}

	/**
	 * 给字符值值增加双引号
	 */
	private String escapeValue(String value) {
		return "\"" + value + "\"";
	}

	/**
	 * 显示取数公式
	 */
	private void showFormula() {
		String formulaNumber = this.getFormulaNumber();
		// Without a formula number there is no parameter list, so nothing is filled in.
		if (Objects.isNull(formulaNumber)) {
			return;
		}
		String formulaStr = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
		AcctFormulaParser parse = new AcctFormulaParser(formulaNumber);
		Map<String, String> fieldValues = parse.explainFormulaValue(formulaStr);
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();

		fieldValues.forEach((String fieldKey, String value) -> {
			IDataEntityProperty property = properties.get(fieldKey);
			if (StringUtils.isNotEmpty(value)) {
				// Basedata values in the formula are numbers, so they are turned into ids by a
				// query and the first id found is set. If no id is found, the field is left as it
				// was. Other field types are set from the raw text.
				if (property instanceof BasedataProp) {
					String baseEntityId = ((BasedataProp) property).getBaseEntityId();
					List<Object> baseDataIds = this.getBaseDataIds(value, baseEntityId);
					if (baseDataIds.size() > 0) {
						this.getModel().setValue(property.getName(), baseDataIds.get(0));
					}
				} else {
					this.getModel().setValue(property.getName(), value);
				}
			}
		});
	}

	/**
	 * 根据基础资料编码获取ID
	 */
	private List<Object> getBaseDataIds(String paramValue, String baseEntityId) {
		// The value is split on commas, so "1001,1002" looks up both numbers. A limit of -1 is
		// passed to the query.
		return QueryServiceHelper.queryPrimaryKeys(baseEntityId,
				new QFilter[] { new QFilter(NUMBER, "in", paramValue.split(",")) }, null, -1);
	}

	/**
	 * 获取公式编码
	 */
	private String getFormulaNumber() {
		// This returns null when the caller passed no "accttype" param.
		return (String) this.getView().getFormShowParameter().getCustomParam("accttype");
	}
}
