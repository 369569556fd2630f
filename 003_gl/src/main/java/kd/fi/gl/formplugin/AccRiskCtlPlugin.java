/*
 * Shows the current user's account risk-control rules for the selected account book as grid rows,
 * one row per rule, account and currency. Each row holds the account's current-period amount and
 * whether it meets the rule. On load, the rules are read and their condition text is split into
 * parts. One balance dataset is queried for all accounts in all rules, each rule's condition is
 * run against a filtered copy of it, and the results are written into the entry grid. Add and edit
 * open the rule bill in a modal window, and closing it reloads the grid. Delete removes the
 * selected accounts from their rules, and a rule left with no accounts is deleted.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

public class AccRiskCtlPlugin extends CardHomePlugin implements HyperLinkClickListener {

	public static final String ADD_OP = "addop";
	public static final String DEL_OP = "delop";
	public static final String EDIT_OP = "editop";

	public static final String ACCOUNT = "account";
	public static final String ACCOUNTS = "accounts";
	public static final String CURRENCY_NUMBER = "currency.number";
	public static final String RISK_COND = "riskcond";
	public static final String RISK_STAT = "riskstatus";
	public static final String RISK_ID = "riskid";
	public static final String BASEDATA_ID = "fbasedataid_id";
	public static final String VALUE = "value";
	public static final String CURRENCY = "currency";
	public static final String ENTRY_NAME = "entryentity";

	private static final String CALLBACK_KEY = "accrisksettingcallback";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without an account book there is no org or period to query, so the grid stays empty.
		if (getAccountBook() == null) {
			return;
		}
		loadRiskControlData();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The add, edit and delete buttons all go to click; hyperlinks in the entry grid go to
		// hyperLinkClick.
		addClickListeners(ADD_OP, EDIT_OP, DEL_OP);
		addItemClickListeners(ENTRY_NAME);
		EntryGrid entryGrid = this.getControl(ENTRY_NAME);
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Every hyperlink in the grid opens the same drill-down, whichever column was clicked.
		this.hyperAccbalanceFormRpt();
	}

	private void hyperAccbalanceFormRpt() {
		// Reads the account and rule id from the model's current values, then reloads the account
		// only to get its level for the report filter.
		Object accPkValue = ((DynamicObject) this.getModel().getValue(ACCOUNT)).getPkValue();
		DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accPkValue, "bd_accountview",
				"level");
		AccountBookInfo bookInfo = this.getAccountBook();

		Long riskId = (Long) this.getModel().getValue(RISK_ID);
		DynamicObject riskSet = BusinessDataServiceHelper.loadSingle("gl_bill_accriskset", "curfor",
				new QFilter("id", "=", riskId).toArray());
		// Stays 0 when the rule can no longer be loaded, and the report then falls back to base
		// currency.
		long curforId = 0L;
		if (riskSet != null) {
			curforId = riskSet.getLong("curfor_id");
		}

		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_accountbalance");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		FilterInfo filter = new FilterInfo();
		filter.addFilterItem("orgs", bookInfo.getOrgId());
		filter.addFilterItem("booktype", bookInfo.getBookTypeId());
		filter.addFilterItem("periodtype", bookInfo.getPeriodTypeId());
		// Start and end period are both the book's current period, the same single-period range
		// that BalanceDAO queries, so the report matches the grid value.
		filter.addFilterItem("startperiod", bookInfo.getCurPeriodId());
		filter.addFilterItem("endperiod", bookInfo.getCurPeriodId());
		filter.addFilterItem("accounttable", bookInfo.getAccountTableId());
		filter.addFilterItem("account", account.getLong("id"));
		filter.addFilterItem("accountlevel", String.valueOf(account.get("level")));
		if (curforId != 0) {
			filter.addFilterItem("currency", String.valueOf(curforId));
		} else {
			filter.addFilterItem("currency", "basecurrency");
		}
		filter.addFilterItem("orgview", AccSysUtil.getMainViewByOrgAndBT(bookInfo.getOrgId(), bookInfo.getBookTypeId()));

		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);

		this.getView().showForm(report);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// No button does anything without an account book, because both the bill and the delete
		// path need it.
		if (this.getAccountBook() == null) {
			return;
		}
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		if (ADD_OP.equals(key)) {
			addAccRiskSetting(null);
		} else if (EDIT_OP.equals(key)) {
			Map<Long, Set<Long>> map = getSelectedRiskAccMap();
			// Edit and delete need at least one selected row. The tip is raised on the parent
			// view, and sendFormAction pushes it to the client.
			if (map.size() == 0) {
				this.getView().getParentView()
						.showTipNotification(ResManager.loadKDString("请选择需要编辑的行。", "AccRiskCtlPlugin_0",
								"fi-gl-formplugin", new Object[0]));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
			addAccRiskSetting(map);
		} else if (DEL_OP.equals(key)) {
			Map<Long, Set<Long>> map = getSelectedRiskAccMap();
			if (map.size() == 0) {
				this.getView().getParentView()
						.showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "AccRiskCtlPlugin_1",
								"fi-gl-formplugin", new Object[0]));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
			deleteAccRiskSetting(map);
		}
	}

	/**
	 * @param riskAccMap key: riskid, value: accids
	 */
	private void deleteAccRiskSetting(Map<Long, Set<Long>> riskAccMap) {
		// Rules are loaded by the selected rule ids, so every loaded rule has an entry in
		// riskAccMap and rmvAccSet is not null.
		QFilter filter = new QFilter("id", "in", riskAccMap.keySet());
		DynamicObject[] riskSets = BusinessDataServiceHelper.load("gl_bill_accriskset", "id,accounts", new QFilter[] { filter });
		for (DynamicObject riskSet : riskSets) {
			Set<Long> rmvAccSet = riskAccMap.get(riskSet.getLong("id"));
			DynamicObjectCollection accounts = riskSet.getDynamicObjectCollection("accounts");
			// Only the selected accounts are taken off each rule; other accounts on the same rule
			// stay.
			accounts.removeIf(x -> rmvAccSet.contains(x.getLong(BASEDATA_ID)));
		}
		// Rules with no accounts left are collected here, after the removal, so they can be
		// deleted instead of saved empty.
		long[] emptyRiskIds = Stream.of(riskSets).filter(x -> x.getDynamicObjectCollection("accounts").isEmpty())
				.mapToLong(y -> y.getLong("id")).toArray();
		EntryGrid entryGrid = this.getControl(ENTRY_NAME);
		int[] selectRows = entryGrid.getSelectRows();
		// The save, the delete of empty rules and the grid row removal run in one transaction; any
		// exception marks it for rollback and is rethrown.
		try (TXHandle txHandle = TX.required("fi_gl_" + getClass().getName())) {
			try {
				SaveServiceHelper.save(riskSets);
				DeleteServiceHelper.delete("gl_bill_accriskset", new QFilter[]{new QFilter("id", "in", emptyRiskIds)});
				// The selected grid rows are removed directly instead of reloading, so other rows
				// keep their values from the last load.
				this.getModel().deleteEntryRows(ENTRY_NAME, selectRows);
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * Builds rule id to account ids from the selected grid rows. Two rows of the same rule end up
	 * under one key, for example rows (rule 5, account 10) and (rule 5, account 11) give {5=[10,
	 * 11]}.
	 */
	private Map<Long, Set<Long>> getSelectedRiskAccMap() {
		IDataModel model = this.getModel();
		EntryGrid entryGrid = this.getControl(ENTRY_NAME);
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_NAME);
		Map<Long, Set<Long>> map = new HashMap<>();
		for (int rowNo : selectRows) {
			DynamicObject dyn = entryEntity.get(rowNo);
			long riskId = dyn.getLong(RISK_ID);
			long accId = dyn.getLong(ACCOUNT + "_id");
			GlFormUtil.putMap(map, riskId, accId);
		}
		return map;
	}

	private void loadRiskControlData() {
		// Order matters: the balances need the parsed rules, and the grid is filled from the
		// balances.
		List<RiskControl> riskControls = RiskControlDAO.queryRiskControl(this.getAccountBook());
		List<RiskControlBalance> balances = getBalances(riskControls);
		fillEntries(balances);
	}

	private static class RiskControlDAO {

		public static List<RiskControl> queryRiskControl(AccountBookInfo accountBook) {
			// Only rules for the book's org that belong to the current user are shown.
			QFilter filter = new QFilter("org", "=", accountBook.getOrgId()).and("user", "=",
					ContextUtil.getUserId());
			DynamicObject[] loads = BusinessDataServiceHelper.load("gl_bill_accriskset", "accounts,encodefilter",
					filter.toArray());
			List<RiskControl> riskControls = Arrays.stream(loads)
					.map(x -> {
						RiskControl riskControl = new RiskControl();
						riskControl.setId(x.getLong("id"));
						riskControl.setCondition(x.getString("encodefilter"));
						riskControl.setAccounts(
								x.getDynamicObjectCollection(ACCOUNTS)
									.stream()
									.map(y -> y.getDynamicObject("fbasedataid"))
									.filter(Objects::nonNull)
									.map(y -> {
										RiskControlAccount account = new RiskControlAccount();
										account.setId(y.getLong("id"));
										account.setNumber(y.getString("number"));
										return account;
									})
									.collect(Collectors.toSet())
						);
						// The amount field is the text up to the first "local" plus "local". For
						// example, "endlocal > 100 AND currency.number = 'X'" gives "endlocal".
						riskControl.setBalanceField(riskControl.getCondition().split("local")[0] + "local");
						// AND 前面的
						riskControl.setBalanceCondition(riskControl.getCondition().split("AND")[0]);
						// AND 后面的
						if (riskControl.getCondition().contains(CURRENCY_NUMBER)) {
							// For the example the currency condition is " currency.number = 'X'".
							// Splitting it on quotes gives two parts, so the number is X. Any
							// other part count leaves the number unset.
							riskControl.setCurrencyCondition(riskControl.getCondition().split("AND")[1]);
							String[] currencies = riskControl.getCurrencyCondition().split("\'");
							if (currencies.length == 2) {
								riskControl.setCurrencyNumber(currencies[1]);
							}
						}
						// The description is built from the raw condition first; currency numbers
						// in it are replaced by names below.
						riskControl.setConditionDesc(formatCondition(riskControl.getCondition()));
						return riskControl;
					}).collect(Collectors.toList());
			Set<String> currencyNumbers = riskControls
					.stream()
					.map(RiskControl::getCurrencyNumber)
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toSet());
			// The currency table is queried only when some rule names a currency.
			if (!currencyNumbers.isEmpty()){
			Map<Object, DynamicObject> currencies = BusinessDataServiceHelper
					.loadFromCache("bd_currency", "number,name", new QFilter("number", "in", currencyNumbers).toArray());
			Map<String, String> currencyNumberName = currencies.values()
					.stream()
					.collect(Collectors.toMap(x -> x.getString("number"), x -> x.getString("name"), (o, n) -> n));
			riskControls.forEach(x -> {
				if (StringUtils.isNotEmpty(x.getCurrencyCondition()) && StringUtils.isNotEmpty(x.getCurrencyNumber())) {
					// A currency number with no loaded name is replaced by an empty string in the
					// description.
					x.setConditionDesc(x.getConditionDesc().replace(x.getCurrencyNumber(), currencyNumberName.getOrDefault(x.getCurrencyNumber(), "")));
				}
			});
			}
			return riskControls;
		}

		private static String formatCondition(String condition) {
			// Turns the stored field names and the AND/OR operators into localized labels for the
			// description column; the stored condition itself is left unchanged.
			return condition.replace("currency.number",
							ResManager.loadKDString("币种", "AccRiskCtlPlugin_2", "fi-gl-formplugin",
									new Object[0]))
					.replace("debitlocal",
							ResManager.loadKDString("借方发生额", "AccRiskCtlPlugin_3", "fi-gl-formplugin",
									new Object[0]))
					.replace("creditlocal",
							ResManager.loadKDString("贷方发生额", "AccRiskCtlPlugin_4", "fi-gl-formplugin",
									new Object[0]))
					.replace("endlocal",
							ResManager.loadKDString("余额", "AccRiskCtlPlugin_5", "fi-gl-formplugin",
									new Object[0]))
					.replace("AND",
							ResManager.loadKDString("并且", "AccRiskCtlPlugin_6", "fi-gl-formplugin", new Object[0]))
					.replace("OR",
							ResManager.loadKDString("或者", "AccRiskCtlPlugin_7", "fi-gl-formplugin", new Object[0]));
		}

	}

	/**
	 * 风险控制信息
	 */
	private static class RiskControl {

		/**
		 * 风险控制规则Id
		 */
		private Long id;

		/**
		 * 风险控制关联的会计科目
		 */
		private Set<RiskControlAccount> accounts;

		/**
		 * 风险控制规则的编码过滤条件
		 */
		private String condition;

		/**
		 * 风险控制校验时需要取数的金额字段
		 */
		private String balanceField;

		/**
		 * 风险控制校验时需要取数的编码过滤条件
		 */
		private String balanceCondition;

		/**
		 * 风险控制校验的币种编码
		 */
		private String currencyNumber;

		/**
		 * 风险控制校验时需要取数的币种过滤条件
		 */
		private String currencyCondition;

		/**
		 * 展示的风险规则条件
		 */
		private String conditionDesc;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Set<RiskControlAccount> getAccounts() {
			return accounts;
		}

		public void setAccounts(Set<RiskControlAccount> accounts) {
			this.accounts = accounts;
		}

		public String getCondition() {
			return condition;
		}

		public void setCondition(String condition) {
			this.condition = condition;
		}

		public String getBalanceField() {
			return balanceField;
		}

		public void setBalanceField(String balanceField) {
			this.balanceField = balanceField;
		}

		public String getBalanceCondition() {
			return balanceCondition;
		}

		public void setBalanceCondition(String balanceCondition) {
			this.balanceCondition = balanceCondition;
		}

		public String getCurrencyNumber() {
			return currencyNumber;
		}

		public void setCurrencyNumber(String currencyNumber) {
			this.currencyNumber = currencyNumber;
		}

		public String getCurrencyCondition() {
			return currencyCondition;
		}

		public void setCurrencyCondition(String currencyCondition) {
			this.currencyCondition = currencyCondition;
		}

		public String getConditionDesc() {
			return conditionDesc;
		}

		public void setConditionDesc(String conditionDesc) {
			this.conditionDesc = conditionDesc;
		}

		/**
		 * 风控规则条件
		 *
		 * @return 风控规则条件
		 */
		public String getRiskCondition() {
			if (StringUtils.isNotEmpty(this.getCurrencyCondition())) {
				// When the rule filters on currency, it also matches rows whose currency number is
				// null but whose amount meets the balance condition. These are accounts with no
				// balance rows, which the left join in getAccountBalance fills with zero amounts.
				// For example, "endlocal < 1" would match an account with no balance at all.
				return this.getCondition() + " or (" + this.getBalanceCondition() + " and " + CURRENCY_NUMBER + " = null)";
			} else {
				return this.getCondition();
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			RiskControl that = (RiskControl) o;
			// Rules are equal by id alone.
			return Objects.equals(id, that.id);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id);
		}
	}

	private static class RiskControlBalance {

		/**
		 * 风险控制规则
		 */
		private RiskControl riskControl;

		/**
		 * 风险控制科目
		 */
		private RiskControlAccount account;

		/**
		 * 风险控制币种
		 */
		private Long currencyId;

		/**
		 * 风险控制值
		 */
		private BigDecimal balance;

		/**
		 * 是否是风险点，也即是否符合风险控制条件
		 */
		private boolean matchCondition;

		public RiskControl getRiskControl() {
			return riskControl;
		}

		public void setRiskControl(RiskControl riskControl) {
			this.riskControl = riskControl;
		}

		public RiskControlAccount getAccount() {
			return account;
		}

		public void setAccount(RiskControlAccount account) {
			this.account = account;
		}

		public Long getCurrencyId() {
			return currencyId;
		}

		public void setCurrencyId(Long currencyId) {
			this.currencyId = currencyId;
		}

		public BigDecimal getBalance() {
			return balance;
		}

		public void setBalance(BigDecimal balance) {
			this.balance = balance;
		}

		public boolean isMatchCondition() {
			return matchCondition;
		}

		public void setMatchCondition(boolean matchCondition) {
			this.matchCondition = matchCondition;
		}
	}

	/**
	 * Builds one result per rule, account and currency row, marking the rows that meet the rule's
	 * condition.
	 */
	private List<RiskControlBalance> getBalances(List<RiskControl> riskControls) {
		List<RiskControlBalance> result = new ArrayList<>(riskControls.size());
		// 所有关联的科目
		Set<RiskControlAccount> allAccounts = riskControls
				.stream()
				.map(RiskControl::getAccounts)
				.filter(CollectionUtils::isNotEmpty)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		// The set already holds at most one account per number, so toMap meets no duplicate keys
		// here.
		Map<String, RiskControlAccount> accountNumberMap = allAccounts
				.stream()
				.collect(Collectors.toMap(RiskControlAccount::getNumber, x -> x));

		// The balance dataset is queried once and closed after the loop; each rule works on its
		// own copy, so one rule's filtering does not consume the data for the next.
		try (DataSet balance = BalanceDAO.queryBalance(this.getAccountBook(), allAccounts)) {
			for (RiskControl riskControl : riskControls) {
				Set<RiskControlAccount> accounts = riskControl.getAccounts();
				// accountBalance is iterated from a copy so that the filter below can still read
				// it.
				DataSet accountBalance = getAccountBalance(balance.copy(), riskControl);

				List<RiskControlBalance> balanceList = new ArrayList<>(accounts.size());
				Map<String, RiskControlBalance> accountBalanceMap = new HashMap<>();
				for (Row row : accountBalance.copy()) {
					RiskControlBalance riskControlBalance = new RiskControlBalance();
					riskControlBalance.setRiskControl(riskControl);
					riskControlBalance.setAccount(accountNumberMap.get(row.getString("number")));
					// The stored currency is the book's base currency, taken from the constant
					// column that getAccountBalance adds, and not the row's own currency.
					riskControlBalance.setCurrencyId(row.getLong("basecurrency"));
					riskControlBalance.setBalance(row.getBigDecimal(riskControl.getBalanceField()));
					balanceList.add(riskControlBalance);
					// The key is account number plus currency, for example "1001|7", and the
					// matching rows below are found by the same key.
					accountBalanceMap.put(row.getString("number") + "|" + row.getLong(CURRENCY), riskControlBalance);
				}

				// Rows that pass the risk condition are looked up by the same number|currency key
				// and flagged; all other rows keep matchCondition false.
				DataSet riskBalance = accountBalance.filter(riskControl.getRiskCondition());
				riskBalance.forEach(row -> accountBalanceMap
						.get(row.getString("number") + "|" + row.getLong(CURRENCY))
						.setMatchCondition(true));
				result.addAll(balanceList);
			}
		}
		return result;
	}

	private DataSet getAccountBalance(DataSet balanceCopy, RiskControl riskControl) {
		Set<RiskControlAccount> accounts = riskControl.getAccounts();

		// An empty account set gives the list "(' ')", which only matches a number consisting of a
		// single space.
		String accountFilter = CollectionUtils.isEmpty(accounts) ? "(' ')" : "("
				+ accounts.stream().map(x -> "'" + x.getNumber() + "'").collect(Collectors.joining(",")) + ")";
		balanceCopy = balanceCopy.filter("number in" + accountFilter);

		// Without a currency condition, rows are summed per account and currency for the three
		// amount fields. With one, the rows are only filtered to that currency.
		if (StringUtils.isEmpty(riskControl.getCurrencyCondition())) {
			balanceCopy = balanceCopy
					.select("number", CURRENCY, CURRENCY_NUMBER, "debitlocal", "creditlocal", "endlocal")
					.groupBy("number", CURRENCY, CURRENCY_NUMBER)
					// 借方发生额
					.sum("debitlocal")
					// 贷方发生额
					.sum("creditlocal")
					// 余额
					.sum("endlocal")
					.finish();
		} else {
			// 币种过滤
			balanceCopy = balanceCopy.filter(riskControl.getCurrencyCondition());
		}

		// A one-column dataset of the rule's account numbers is the left side of the join, so
		// every account gets at least one row even when it has no balance.
		DataSetBuilder dataSetBuilder = Algo
				.create(this.getClass().getName())
				.createDataSetBuilder(new RowMeta(new Field("number", DataType.StringType)));
		accounts.forEach(x -> dataSetBuilder.append(x.getNumber()));

		return dataSetBuilder
				.build()
				.leftJoin(balanceCopy)
				.on("number", "number")
				.select(new String[]{"number"}, new String[]{
						CURRENCY, CURRENCY_NUMBER, "debitlocal", "creditlocal", "endlocal"
				})
				.finish()
				.select(new String[]{
						"number",
						CURRENCY, CURRENCY_NUMBER,
						"case debitlocal when null then 0.0 else debitlocal end as debitlocal",
						"case creditlocal when null then 0.0 else creditlocal end as creditlocal",
						"case endlocal when null then 0.0 else endlocal end as endlocal"
				})
				.addField(String.valueOf(this.getAccountBook().getBaseCurrencyId()), "basecurrency");
	}

	private void fillEntries(List<RiskControlBalance> balances) {
		// 按科目编码、风险规则Id排序
		balances.sort(Comparator.comparing(x -> ((RiskControlBalance) x).getAccount().getNumber())
				.thenComparing(x -> ((RiskControlBalance) x).getRiskControl().getId()));
		IDataModel dataModel = this.getModel();
		// Old rows are cleared first, so a reload after the bill closes replaces the grid instead
		// of appending to it.
		dataModel.deleteEntryData(ENTRY_NAME);
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		// Column order here must match the value order in addRow below.
		TableValueSetter valueSetter = new TableValueSetter(RISK_ID, RISK_COND, ACCOUNT, RISK_STAT, VALUE, CURRENCY);
		for (RiskControlBalance balance : balances) {
			valueSetter.addRow(
					balance.getRiskControl().getId(),
					balance.getRiskControl().getConditionDesc(),
					balance.getAccount().getId(),
					// 是风险点时展示“0”，非风险点时展示“1”
					balance.isMatchCondition() ? "0" : "1",
					balance.getBalance(),
					balance.getCurrencyId());
		}
		// The rows are created in one batch between beginInit and endInit, and updateView then
		// refreshes the grid on the client.
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRY_NAME, valueSetter);
		model.endInit();
		this.getView().updateView(ENTRY_NAME);
	}

	private static class BalanceDAO {

		public static DataSet queryBalance(AccountBookInfo accountBook, Collection<RiskControlAccount> accounts) {
			// account.number is aliased to number, the key used by every later filter, join and
			// lookup.
			String selectFields = "account.number number,currency,currency.number,debitlocal,creditlocal,endlocal";
			QueryParam param = new QueryParam();
			// Balances are restricted to the numbers of the given accounts; null entries are
			// skipped.
			param.setAccountFilter(new QFilter("number", "in",
					accounts.stream().filter(Objects::nonNull).map(RiskControlAccount::getNumber).collect(Collectors.toSet())));
			// Queries only the book's org, book type and account table, with the current period as
			// both start and end.
			return BalanceQueryExecutor.getInstance().getBalance(
					selectFields,
					new Long[]{accountBook.getOrgId()},
					accountBook.getBookTypeId(),
					accountBook.getAccountTableId(),
					accountBook.getCurPeriodId(),
					accountBook.getCurPeriodId(),
					param);
		}
	}

	private static class RiskControlAccount {

		private Long id;

		private String number;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			RiskControlAccount that = (RiskControlAccount) o;
			// Accounts are equal by number only, so two objects with the same number and different
			// ids count as one.
			return Objects.equals(number, that.number);
		}

		@Override
		public int hashCode() {
			return Objects.hash(number);
		}
	}

	private void addAccRiskSetting(Map<Long, Set<Long>> riskAccMap) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId("gl_bill_accriskset");
		// The bill receives the account book; on edit it also gets the selected rule id to account
		// ids map, and on add that parameter is left out.
		param.setCustomParam("accountbookinfo", GLUtil.toSerializedString(super.getAccountBook()));
		if (riskAccMap != null) {
			param.setCustomParam("riskAccMap", GLUtil.toSerializedString(riskAccMap));
		}
		param.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the modal bill calls closedCallBack with this key.
		param.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY));
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only this plugin's callback key reloads the grid, so rule changes made in the bill
		// appear after it closes.
		if (CALLBACK_KEY.equals(e.getActionId())) {
			loadRiskControlData();
		}
	}

}
