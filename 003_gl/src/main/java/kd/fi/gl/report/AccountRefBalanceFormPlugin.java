/*
 * Drives the account reference balance report: it sets up the filter panel, checks the query, and
 * reshapes the returned rows before display. When new filter data is created, and again when the
 * organization or book type changes, the effective period list is rebuilt and its largest id is
 * selected. Picking a period then narrows the account table choices. Detail rows (row type "0")
 * may be re-signed by account direction and have repeated new-account columns blanked, while every
 * other row receives running local-currency totals. Loading a saved scheme clears organizations
 * the user may not view.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 科目余额引用插件
 *
 */
public class AccountRefBalanceFormPlugin extends AbstractReportFormPlugin {
	private static final String ROWTYPE = "rowtype";
	private static final String _ID = ".id";
	private static final String SHOWASSIST = "showassist";
	private static final String DC_DEBIT = "1";
	private static final String ID = "id";

	/**
	 * Stops the query with a tip when no effective period is chosen; a period id of 0 counts as
	 * none.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo.getLong("effectiveperiod") == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择会计期间。",
					"AccountRefBalanceFormPlugin_0", "fi-gl-formplugin", new Object[0]));
			return false;
		}

		return super.verifyQuery(queryParam);
	}

	/**
	 * Rows are handled in grid order, so the previous-row state and the running totals depend on
	 * that order. Totals are never reset, so each non-detail row holds the sums of all detail rows
	 * above it, not only those since the last total row.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData,
							   ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// These hold the ids of the last row that kept its new-account columns. Because they start
		// at 0, the first detail row is blanked only if its own ids are 0.
		Long preAcctId = 0L, preAssgrpId = 0L, preCurrencyId = 0L;
		FilterInfo filterInfo = queryParam.getFilter();
		boolean isShowAssist = filterInfo.getBoolean(SHOWASSIST);
		Long orgId = filterInfo.getLong("org");
		// 是否按科目性质显示
		Boolean isShowByDC = isShowByAccDc(orgId);
		BigDecimal totalOldDebit = BigDecimal.ZERO,
				totalOldCredit = BigDecimal.ZERO,
				totalNewDebit = BigDecimal.ZERO,
				totalNewCredit = BigDecimal.ZERO,
				totalDiff = BigDecimal.ZERO;
		for (DynamicObject row : rowData) {

			String rowType = row.getString(ROWTYPE);
			if ("0".equals(rowType)) {
				setAmountByDC(isShowByDC, row, "oldaccountid", "olddebitfor", "oldcreditfor");
				setAmountByDC(isShowByDC, row, "oldaccountid", "olddebitlocal", "oldcreditlocal");
				Long newAccountId = row.getLong("newaccountid" + _ID);
				Long newAssgrpId = row.getLong("newassgrpid" + _ID);
				Long currencyId = row.getLong("currencyfor" + _ID);
				// Two rows count as the same new account when account and currency match, and also
				// the assist group when assist display is on. For example, rows A/CNY, A/CNY,
				// A/USD keep new columns on the first and third rows only.
				boolean isEql = preAcctId.equals(newAccountId) && preCurrencyId.equals(currencyId);
				if (isShowAssist) {
					isEql = isEql && preAssgrpId.equals(newAssgrpId);
				}
				// 当前科目和上一条科目相同，且币别相同，且（不显示辅助或者辅助相同）时，将新科目相关字段设空
				if (isEql) {
					row.set("newaccountid", null);
					row.set("newaccountname", null);
					row.set("newassgrpid", null);
					row.set("newdebitfor", null);
					row.set("newcreditfor", null);
					row.set("newdebitlocal", null);
					row.set("newcreditlocal", null);
					row.set("dc", null);
					row.set("diffamountfor", null);
					row.set("diffamountlocal", null);
				} else {
					// Only rows that keep their columns become the comparison base, so a run of
					// equal rows is compared against its first row.
					preAcctId = newAccountId;
					preAssgrpId = newAssgrpId;
					preCurrencyId = currencyId;
					setAmountByDC(isShowByDC, row, "newaccountid", "newdebitfor", "newcreditfor");
					setAmountByDC(isShowByDC, row, "newaccountid", "newdebitlocal", "newcreditlocal");
				}
				// The sums are taken after the re-signing and blanking above, so they add the
				// values as displayed.
				totalOldDebit = totalOldDebit.add(row.getBigDecimal("olddebitlocal"));
				totalOldCredit = totalOldCredit.add(row.getBigDecimal("oldcreditlocal"));
				totalNewDebit = totalNewDebit.add(row.getBigDecimal("newdebitlocal"));
				totalNewCredit = totalNewCredit.add(row.getBigDecimal("newcreditlocal"));
				// 合计行差额由明细行差额累加
				totalDiff = totalDiff.add(row.getBigDecimal("diffamountlocal"));
			} else {
				row.set("olddebitlocal", totalOldDebit);
				row.set("oldcreditlocal", totalOldCredit);
				row.set("newdebitlocal", totalNewDebit);
				row.set("newcreditlocal", totalNewCredit);
				row.set("diffamountlocal", totalDiff);
				// 更新合计行借贷方向
				if (totalDiff.compareTo(BigDecimal.ZERO) > 0) {
					row.set("dc", "1");
				} else if (totalDiff.compareTo(BigDecimal.ZERO) < 0) {
					row.set("dc", "-1");
				} else {
					row.set("dc", "0");
				}
			}
		}
	}

	/**
	 * Applies only when the organization shows amounts by account nature. It moves a positive
	 * amount from the side opposite the account's direction onto its own side, as a negative. For
	 * example, a debit-nature account ("1") with credit 100 ends as debit -100, credit 0. Any
	 * other direction with debit 50 ends as debit 0, credit -50. Rows without the account, or with
	 * no positive amount on the opposite side, are left unchanged.
	 */
	private void setAmountByDC(Boolean isShowByDC, DynamicObject row, String accountField,
							   String debitField, String creditField) {
		if (!isShowByDC) {
			return;
		}
		DynamicObject account = row.getDynamicObject(accountField);
		if (account == null) {
			return;
		}
		String dc = account.getString("dc");
		BigDecimal debitAmt = row.getBigDecimal(debitField),
				creditAmt = row.getBigDecimal(creditField);
		if (DC_DEBIT.equals(dc)) {
			if (creditAmt.compareTo(BigDecimal.ZERO) > 0) {
				row.set(debitField, creditAmt.negate());
				row.set(creditField, 0);
			}
		} else { // 贷方科目
			if (debitAmt.compareTo(BigDecimal.ZERO) > 0) {
				row.set(debitField, 0);
				row.set(creditField, debitAmt.negate());
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setBook();
		initCurrency();
	}

	/**
	 * 获取币别下拉框的选项，首项为所有币种
	 */
	private List<ComboItem> getCurrencyItems() {
		List<ComboItem> currColl = new ArrayList();
		ComboItem allCur = new ComboItem();
		allCur.setValue("allcurrency");
		allCur.setCaption(getAllCurrency());
		currColl.add(allCur);
		DynamicObjectCollection coll = QueryServiceHelper
				.query("bd_currency", "id, name", null);
		for (DynamicObject obj : coll) {
			ComboItem item = new ComboItem();
			item.setValue(obj.getString("id"));
			item.setCaption(new LocaleString(obj.getString("name")));
			currColl.add(item);
		}
		return currColl;
	}

	private static LocaleString getAllCurrency() {
		return new LocaleString(ResManager.loadKDString("所有币种", "AccountRefBalanceFormPlugin_1", "fi-gl-formplugin", new Object[0]));
	}

	/**
	 * 初始化币别下拉框
	 */
	private void initCurrency() {
		ComboEdit currency = this.getControl("currency");
		currency.setComboItems(getCurrencyItems());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change-set entry is read; a cleared field (null new value) triggers no
		// reload.
		String propertyName = e.getProperty().getName();
		Object value = e.getChangeSet()[0].getNewValue();
		if (value == null) {
			return;
		}
		switch (propertyName) {
			case "org":
			case "booktype":
				setBook();
				break;
			// Limits the account table picker to the version tables found for the organization (if
			// set), book type and period, and defaults to the first of them. When none are found,
			// the picker and value are left as they were.
			case "effectiveperiod":
				IDataModel model = this.getModel();
				long endPeriod = ((DynamicObject) value).getLong(ID);
				List<Long> orgIds = new ArrayList<>();
				Long orgId = (Long) this.getModel().getValue("org_id");
				if (orgId != null && orgId != 0) {
					orgIds.add(orgId);
				}
				long btId = (Long) model.getValue("booktype_id");
				List<Long> tableIds = ReportFormUtil.getVerAcctTable(orgIds, btId, endPeriod);
				if (!tableIds.isEmpty()) {
					BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
					GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter(ID, "in", tableIds));
					model.setValue("accounttable", tableIds.get(0));
				}
				break;
			default:
		}
	}

	/**
	 * 初始化有效期间
	 */
	private void setBook() {
		initPeriod();
	}

	/**
	 * Limits the period picker to the effective periods of the current organization and book type.
	 * It selects the largest id among them, or clears the period when there are none.
	 */
	private void initPeriod() {
		Long orgId = (Long) this.getModel().getValue("org_id");
		Long bookTypeId = (Long) this.getModel().getValue("booktype_id");
		Set<Long> periodIds = BalanceTransferUtils.queryEffectivePeriod(orgId, bookTypeId);
		BasedataEdit periodEdit = (BasedataEdit) this.getControl("effectiveperiod");
		periodEdit.setQFilter(new QFilter(ID, "in", periodIds));
		if (periodIds.isEmpty()) {
			this.getModel().setValue("effectiveperiod", null);
		} else {
			this.getModel().setValue("effectiveperiod", Collections.max(periodIds));
		}
	}

	/**
	 * 是否按科目性质显示
	 *
	 * @param orgId 核算组织ID
	 */
	private Boolean isShowByAccDc(Long orgId) {
		// A missing showbyaccountdc parameter is treated as false.
		Boolean bIsShowByAccountDC = (Boolean) GLUtil.getSystemParam(
				"showbyaccountdc", orgId);
		if (null == bIsShowByAccountDC) {
			bIsShowByAccountDC = false;
		}
		return bIsShowByAccountDC;
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		IDataModel model = this.getModel();

		List<Long> newOrgs = new ArrayList<>();
		Set<Long> allPermOrgs = getPermOrgs();
		if (model.getProperty("orgs") != null) {
			DynamicObjectCollection orgs = (DynamicObjectCollection) this
					.getModel().getValue("orgs");
			if (CollectionUtils.isEmpty(orgs)) {
				return;
			}

			orgs.stream().map(org -> org.getLong("fbasedataid.id"))
					.forEach(newOrgs::add);
			boolean allLegalOrg = allPermOrgs.containsAll(newOrgs);

			if (!allLegalOrg) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"没有该方案组织的查询权限，无法加载方案。", "GLRptTemplatePlugin_100",
						GLApp.instance.formpluginModule()));
				model.setValue("orgs", null);
			}

		} else {

			Long orgId = (Long) model.getValue("org_id");
			if (orgId == 0) {
				return;
			}

			newOrgs.add(orgId);

			boolean allLegalOrg = allPermOrgs.containsAll(newOrgs);

			if (!allLegalOrg) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"没有该方案组织的查询权限，无法加载方案。", "GLRptTemplatePlugin_100",
						GLApp.instance.formpluginModule()));
				model.setValue("org", null);
			}
		}
	}

	/**
	 * Uses the list serialized in the page cache under "_permOrgList" when present. Otherwise it
	 * asks for the organizations with view permission on this form, honoring the issupvir flag.
	 * The result is returned as a new HashSet.
	 */
	protected Set<Long> getPermOrgs() {
		String str = getPageCache().get("_permOrgList");

		Set<Long> permOrgs;
		if (str != null) {
			permOrgs = (Set<Long>) GLUtil.fromSerializedString(str);
		} else {
			Boolean isSupVir = (Boolean) getModel().getValue("issupvir");
			permOrgs = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(),
					isSupVir, PermissonType.VIEW);
		}
		return new HashSet<>(permOrgs);
	}
}
