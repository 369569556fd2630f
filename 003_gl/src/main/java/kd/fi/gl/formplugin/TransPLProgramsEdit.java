/*
 * Edit-form plugin for a profit-and-loss carry-forward program: it fills defaults on a new record,
 * keeps the form's dependent fields consistent, restricts lookup lists, and checks imported rows.
 * On a new record, setDefaultVouchertype picks an organization and book type, and setProfitAccount
 * then reads the year profit account from the matching account book. Changing the book clears the
 * voucher type and both account fields before refilling the profit account. Every lookup that
 * depends on the organization or book raises a business error when either is empty. During import,
 * initImportData fills orgIds, and beforeImportData then rejects rows whose organization is
 * outside it or whose accounts fail checkAcc.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.constant.TransPLConstant;
import kd.fi.gl.formplugin.importexport.GLImportHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

public class TransPLProgramsEdit extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {
	/**
	 * 核算组织字段
	 */
	private static final String ORG = "org";
	/**
	 * 凭证类型字段
	 */
	private static final String VOUCHER_TYPE = "vouchertypeid";
	/**
	 * 本年利润科目字段
	 */
	private static final String YEAR_PROFIT_ACCT = "yearprofitacct";
	/**
	 * 账簿字段
	 */
	private static final String BOOK = "book";
	/**
	 * 结转损益区域-结转损益科目字段
	 */
	private static final String TRANS_ACCT = "transacct";
	/**
	 * 是否指定结转损益科目
	 */
	private static final String IS_DES_ACCT = "isdesacct";
	/**
	 * 凭证描述
	 */
	private static final String FieldKey_EDesc = "voucherdesc";
	/**
	 * Account-type path on account records; by the code's own comments and messages, "2" is the
	 * equity category and "4" the profit-and-loss category.
	 */
	private static final String KEY_ACCOUNT_TYPE = "accounttype.accounttype";
	/**
	 * Organizations the user may view, filled by initImportData and read by beforeImportData;
	 * nothing here clears it, so it only grows while the plugin instance lives.
	 */
	private Set<Long> orgIds = new HashSet<>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = this.getControl(ORG);
		org.addBeforeF7SelectListener(this);
		BasedataEdit voucherType = this.getControl(VOUCHER_TYPE);
		voucherType.addBeforeF7SelectListener(this);
		BasedataEdit yearprofitacct = this.getControl(YEAR_PROFIT_ACCT);
		yearprofitacct.addBeforeF7SelectListener(this);
		BasedataEdit book = this.getControl(BOOK);
		book.addBeforeF7SelectListener(this);
		BasedataEdit transacct = this.getControl(TRANS_ACCT);
		transacct.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Must run before setProfitAccount, because it sets org and book and setProfitAccount
		// returns early if either is empty.
		this.setDefaultVouchertype();
		this.setProfitAccount();
		// 设置默认凭证描述
		this.getModel().setValue("voucherdesc",
				ResManager.loadKDString("结转损益", "TransPLProgramsEdit_0", "fi-gl-formplugin", new Object[0]));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long orgId = (long) this.getModel().getValue(ORG + "_id");
		List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
		// The book field is hidden only when the organization has exactly one book type; with zero
		// or two or more it stays visible.
		getView().setVisible(bookTypeIds.size() != 1, new String[]{ BOOK });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
			case IS_DES_ACCT:
				// Whether carry-forward accounts are specified has changed, so any accounts picked
				// earlier no longer apply.
				this.getModel().setValue(TRANS_ACCT, null);// 是否指定结转损益科目标识变更时，清空结转损益科目
				break;
			case BOOK:
				IDataModel model = getModel();
				// Voucher type and both account fields belong to the old book, so they are cleared
				// before the new book's profit account is loaded.
				model.setValue(VOUCHER_TYPE, null);// 账簿变更时，清空凭证类型
				model.setValue(YEAR_PROFIT_ACCT, null);// 账簿变更时，清空本年利润科目
				model.setValue(TRANS_ACCT, null);// 账簿变更时，清空结转损益科目
				setProfitAccount();// 账簿变更时，拉取默认的本年利润科目
				break;
			case ORG:
				// 更新核算组织时，带出本年利润科目
				this.setProfitAccount();
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = ((BasedataEdit) e.getSource()).getKey();
		DynamicObject orgDb = (DynamicObject) this.getModel().getValue(ORG);
		DynamicObject bookDb = (DynamicObject) this.getModel().getValue(BOOK);
		if (ORG.equals(key)) {
			// 核算组织过滤条件为：当前用户有新增权限的核算组织。
			List<Long> orgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.NEW);
			QFilter qFilter = new QFilter("id", "in", orgIds);
			this.setListShowFilter(e, qFilter);
		} else if (VOUCHER_TYPE.equals(key)) {
			// 凭证类型过滤条件为：当前核算组织可用的凭证类型
			checkOrg(orgDb);
			long orgId = orgDb.getLong("id");
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
			this.setListShowFilter(e, qFilter);
		} else if (YEAR_PROFIT_ACCT.equals(key)) {
			// 本年利润科目过滤条件为：当前期间科目表下类别为权益类，且未勾选期末调汇的科目。
			checkOrg(orgDb);
			checkBook(bookDb);
			long orgId = (long) getModel().getValue("org_Id");
			long bookstype = (long) getModel().getValue("book_Id");
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
			// Uses the account table of the book's current period, so the lookup shows accounts
			// valid in that period.
			long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
			QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(), Boolean.TRUE,
					new QFilter(KEY_ACCOUNT_TYPE, "=", "2").and("ischangecurrency", "=", "0"));
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			showParam.getCustomParams().put("acct_filter", Boolean.TRUE);
			// Replaces any existing list filters, unlike setListShowFilter, which appends.
			filterParam.setQFilters(accountFilter.toList());
		} else if (BOOK.equals(key)) {
			checkOrg(orgDb);
			// 账簿过滤条件为：当前核算组织下的账簿。
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			Object orgId = this.getModel().getValue("org_id");
			// Collects the book types of every account book in the organization; if there are
			// none, the "in" filter gets an empty list.
			DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
					new QFilter("org", "=", orgId).toArray());
			List<Object> booktypeIds = new ArrayList<>();
			for (DynamicObject b : books) {
				booktypeIds.add(b.get("bookstype"));
			}
			showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
		} else if (TRANS_ACCT.equals(key)) {
			// 结转损益科目过滤条件为：当前期间科目表下类别为损益类的科目。
			checkOrg(orgDb);
			checkBook(bookDb);
			long orgId = (long) getModel().getValue("org_Id");
			long bookstype = (long) getModel().getValue("book_Id");
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
			long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
			QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(), Boolean.FALSE,
					new QFilter(KEY_ACCOUNT_TYPE, "=", "4"));
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			filterParam.setQFilters(accountFilter.toList());
			showParam.setCustomParam("acct_filter", Boolean.TRUE);
		}
	}

	/**
	 * Aborts the lookup with a business error when no organization is set, so the queries below
	 * never see a null.
	 */
	private void checkOrg(DynamicObject orgDb) {
		if (orgDb == null) {
			throw new KDBizException(ResManager.loadKDString("核算组织为空，请先选择核算组织。", "TransPLProgramsEdit_1", "fi-gl-formplugin", new Object[0]));
		}
	}

	private void checkBook(DynamicObject bookDb) {
		if (bookDb == null) {
			throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
		}
	}

	/**
	 * Appends the filter to whatever filters the lookup list already carries.
	 */
	private void setListShowFilter(BeforeF7SelectEvent e, QFilter qFilter) {
		ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter filterParam = showParam.getListFilterParameter();
		List<QFilter> qFilters = filterParam.getQFilters();
		qFilters.add(qFilter);
	}

	/**
	 * Keeps the current organization only if it is a business unit and the user has new-record
	 * permission on gl_transplprogram; otherwise it falls back to the default accounting
	 * organization. An id of 0 means none was found, so org is cleared.
	 */
	private void setDefaultVouchertype() {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		long orgId;
		if (org == null) {
			orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
		} else {
			orgId = org.getLong("id");
			if (!AccSysUtil.isBizUnit(orgId) || !GLUtil.hasPermission(PermissonType.NEW.getPermId(), orgId, "gl_transplprogram")) {
				orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
			}
		}
		if (orgId != 0) {
			model.setValue(ORG, orgId);
			// When the page cache holds "exchangeBook", the organization is taken from the model
			// context and multiple books are assumed. The key is then removed, so this branch runs
			// once.
			String exchangeBook = this.getPageCache().get("exchangeBook");
			if (exchangeBook == null) {
				HashMap<String, Object> book = this.getAllBookByOrg(orgId);
				model.setValue("book", book.get("bookid"));
				model.setValue("ismultiplebook", book.get("ismultiplebook"));
				model.setValue("vouchertypeid", book.get("vouchertype"));
			} else {
				DynamicObject curOrg = (DynamicObject) this.getModel().getContextVariable("org");
				model.setValue("org", curOrg);
				model.setValue("ismultiplebook", "1");
				this.getPageCache().remove("exchangeBook");
			}
		} else {
			model.setValue(ORG, null);
		}
	}

	/**
	 * Returns the book type id (not the account book id) under "bookid", "1" or "0" under
	 * "ismultiplebook", and the default voucher type. With no books it returns bookid 0 and "1".
	 * Example: books of types 10 and 20 with the custom param "book" set to "20" give bookid 20
	 * and "1".
	 */
	private HashMap<String, Object> getAllBookByOrg(Long orgId) {
		HashMap<String, Object> bookInfoMap = new HashMap<>();
		List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
		if (bookIdList.isEmpty()) {
			bookInfoMap.put("bookid", 0);
			bookInfoMap.put("ismultiplebook", "1");
		} else {
			if(bookIdList.size() > 1){
				bookInfoMap.put("ismultiplebook", "1");
			} else{
				bookInfoMap.put("ismultiplebook", "0");
			}
			Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object booktypeId = customParams.get("book");
			Map<Object,DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(),"gl_accountbook");
			DynamicObject book = null;
			if(booktypeId != null) {
				for (Map.Entry<Object,DynamicObject> bookEntry : books.entrySet()) {
					DynamicObject accountbook = bookEntry.getValue();
					long btypeid = accountbook.getLong("bookstype_id");
					if (btypeid == Long.parseLong(booktypeId.toString())) {
						book = accountbook;
						break;
					}
				}
			}
			if(book == null && !books.isEmpty()){
				// Without a matching param, the first entry of the loaded map is used, so the
				// choice follows that map's iteration order.
				book =  books.values().iterator().next();
			}
			if (book != null) {
				bookInfoMap.put("bookid", ((DynamicObject) book.get("bookstype")).getPkValue());
				bookInfoMap.put("vouchertype", book.get("defaultvouchertype"));
			} else {
				bookInfoMap.put("bookid", 0);
			}
		}
		return bookInfoMap;
	}

	/**
	 * Copies the year profit account from the account book matching the current organization and
	 * book type. It does nothing when either field is empty or no account book matches.
	 */
	private void setProfitAccount() {
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		DynamicObject bookType = (DynamicObject) this.getModel().getValue(BOOK);
		if(org == null || bookType == null){
			return;
		}
		QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
		QFilter bookTypeFilter = new QFilter("bookstype", "=", bookType.getPkValue());
		DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", "yearprofitacct",
				new QFilter[]{orgFilter, bookTypeFilter});
		if (accountBook == null) {
			return;
		}
		Long yearProfitAcctId = accountBook.getLong("yearprofitacct");
		this.getModel().setValue("yearprofitacct", yearProfitAcctId);
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		GLImportHelper importHelper = new GLImportHelper(this);
		importHelper.registerBuilder(TransPLConstant.AcctTransFrom, TransPLConstant.AcctTransIn);
		importHelper.build(e);
		Map<String, Object> data = e.getSourceData();
		Long orgId = (Long) ((Map<String, Object>) data.get(ORG)).get("id");
		if (orgId == null) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id",
					new QFilter[]{new QFilter("number", "=", ((Map<String, Object>) data.get(ORG)).get("number"))});
			orgId = dynamicObject.getLong("id");
		}
		if (!orgIds.contains(orgId)) {
			throw new KDBizException(ResManager.loadKDString("无权限或为虚体组织。", "TransPLProgramsEdit_2", "fi-gl-formplugin", new Object[0]));
		}
		Map<String, Object> bookType = (Map<String, Object>) data.get(BOOK);
		DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
				new QFilter[]{new QFilter("number", "=", bookType.get("number"))});
		// Raises a business error when no book type has the imported number.
		this.checkBook(bookTypeDyn);
		long bookTypeId = bookTypeDyn.getLong("id");
		Map<String, Object> yearPlAcc = (Map<String, Object>) data.get(YEAR_PROFIT_ACCT);
		DynamicObjectCollection yearAccount = getAccount(orgId, bookTypeId, (String) yearPlAcc.get("number"));
		checkAcc(YEAR_PROFIT_ACCT, yearAccount.toArray(new DynamicObject[]{}));
		Boolean isDesAcct = data.get("isdesacct") == null ? Boolean.FALSE : (Boolean) data.get("isdesacct");
		if (isDesAcct) {
			Map<String, Object> transAccMap = (Map<String, Object>) data.get("transacct");
			if (transAccMap != null) {
				// The carry-forward account field may hold several numbers separated by commas;
				// for example "6001,6051" is looked up as two accounts.
				DynamicObjectCollection accounts = getAccount(orgId, bookTypeId, ((String) transAccMap.get("number")).split(","));
				checkAcc(TRANS_ACCT, accounts.toArray(new DynamicObject[]{}));
			}
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		// Uses view permission, while the lookup filter in beforeF7Select uses new-record
		// permission.
		orgIds.addAll(AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW));
	}

	/**
	 * Matches the numbers within the data scope of the organization and its book's account table.
	 * It fetches exactly the fields checkAcc reads, and throws only when no account matches at
	 * all.
	 */
	private DynamicObjectCollection getAccount(long orgId, long bookTypeId, String... accountNumber) {
		List<QFilter> qFilters = new ArrayList<>();
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		qFilters.add(new QFilter("number", "in", accountNumber));
		QFilter ctrlFilter = kd.fi.bd.util.AccountUtils.getAccountDataFilter(orgId, bookInfo.getAccountTableId());
		qFilters.add(ctrlFilter);
		DynamicObjectCollection accountView = QueryServiceHelper.query("bd_accountview",
				String.join(",", "id", "number", "ischangecurrency", KEY_ACCOUNT_TYPE),
				qFilters.toArray(new QFilter[]{}));
		if (accountView == null || accountView.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("科目%1$s不可用。", "TransPLProgramsEdit_5", "fi-gl-formplugin", new Object[0]),
					Arrays.toString(accountNumber)));
		}
		return accountView;
	}

	private void checkAcc(String fieldKey, DynamicObject... accDyn) {
		// Budget account types are rejected for every field key, before the field-specific rules.
		Set<String> list = Arrays.stream(AccountType.BUDGET_ACCOUNT).collect(Collectors.toSet());
		for (DynamicObject dyn : accDyn) {
			if (list.contains(dyn.getString(KEY_ACCOUNT_TYPE))) {
				throw new KDBizException(String.format(ResManager.loadKDString("结转科目不能为预算会计科目%1$s。", "TransPLProgramsEdit_6", "fi-gl-formplugin", new Object[0]), dyn.getString("number")));
			}
			switch (fieldKey) {
				case YEAR_PROFIT_ACCT:
					if (!"2".equals(dyn.getString(KEY_ACCOUNT_TYPE)) || dyn.getBoolean("ischangecurrency")) {
						throw new KDBizException(String.format(ResManager.loadKDString("本年利润科目%1$s只能为权益类科目，并且未勾选期末调汇。", "TransPLProgramsEdit_7", "fi-gl-formplugin", new Object[0]), dyn.getString("number")));
					}
					break;
				case TRANS_ACCT:
					// This break leaves only the switch, so the loop goes on to the next account.
					if ("4".equals(dyn.getString(KEY_ACCOUNT_TYPE))) {
						break;
					}
					throw new KDBizException(String.format(ResManager.loadKDString("结转科目%1$s只能是损益类科目。", "TransPLProgramsEdit_8", "fi-gl-formplugin", new Object[0]), dyn.getString("number")));
				default:
					break;
			}
		}
	}
}
