/*
 * Drives a form that starts an automatic reciprocal write-off run for one organization, book type,
 * period range and set of accounts. When the form is created, it fills defaults in a fixed chain:
 * organization, then book type, then start and end periods, then the first eligible account. Later
 * changes to organization or book type rerun the same chain. The selected organization, book type
 * and account table id are kept as strings in the page cache, and the F7 filters and scheme
 * queries read them from there. The "autowriteoff" operation checks the inputs and the book,
 * counts the matching records, marks the task as running in a distributed cache, and runs the
 * write-off operation on a background thread. The progress bar callback then polls that cache
 * until the task reports that it has finished.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Task;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 自动核销任务界面
 */
public class ReciprocalAutoWriteOffPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {

	/**
	 * Distributed cache that the page shares with the background task. For each task it holds the
	 * key taskId itself plus taskId+"isFinish", "isSuccess", "haswriteoffcount", "allcount" and
	 * "errMsg", all stored as strings.
	 */
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
	/**
	 * Columns selected when the default write-off scheme is queried.
	 */
	private static final String select_fileds = "number,name,useorg,account,currency,verifiorder,reverordersamedire,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher";
	/**
	 * Used both as the model field key and as the page-cache key, where the selected organization
	 * id is stored as a string.
	 */
	private static final String ORG ="org";
	private static final String BOOK_TYPE ="booktype";
	// 所选科目，用于无核销方案时的提示
	private Map<Long,String> accountMap = new HashMap<Long,String>();
	/**
	 * Key of the button that is registered for clicks and disabled while a run is in progress.
	 */
	private static final String WRITEOFF = "writeoff";



	@Override
	public void registerListener(EventObject e) {
		// Registers the progress listener so the bar's timer calls onProgress, and adds an F7
		// filter to each selector field.
		super.registerListener(e);
		this.addClickListeners(WRITEOFF);
		ProgressBar bar = getView().getControl("progressbarap");
		bar.addProgressListener(this);
		filterOrg();
		filterBookType();
		filterPeriod("startperiod");
		filterPeriod("endperiod");
		filterAccount();
	}

	/**
	 * 过滤科目，权限
	 */
	private void filterAccount() {
		// The account F7 takes organization and book type from the page cache, not the model, so
		// those cache entries must be current. An organization id of 0 adds no organization
		// filter. If no book is found, the account-table filter compares with 0.
		BasedataEdit account = getControl("account");
		account.addBeforeF7SelectListener(evt->{
			ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			//组织
			Long orgId = 0L;
			if(getPageCache().get(ORG) != null){
				orgId = Long.valueOf(getPageCache().get(ORG));
			}
			QFilter orgfilter = null;
			if(orgId > 0){
				orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
				qFilters.add(orgfilter);
			}
			//末级科目
			QFilter isLeafQfilter = new QFilter("isleaf","=","1");
			//支持往来核销
			QFilter reciQfFilter = new QFilter("accheck","=","1");
			//账簿类型
			Long booktypeId = Long.valueOf((getPageCache().get(BOOK_TYPE) == null ? "0" : getPageCache().get(BOOK_TYPE)));
			DynamicObject accontbook = queryAccountBook(orgId,booktypeId);
			Long accounttableid = 0L;
			//会计科目表
			if(accontbook != null){
				accounttableid = accontbook.getLong("accounttableid");
				// querySchemes and queryDefaultScheme later parse this entry with Long.valueOf, so
				// it must be set before the write-off runs; setDeafaultAccount also writes it
				// during defaulting.
				getPageCache().put("accounttableid", accounttableid.toString());
			}
			QFilter accounttableFilter = new QFilter("accounttable","=",accounttableid);
			qFilters.add(isLeafQfilter);
			qFilters.add(reciQfFilter);
			qFilters.add(accounttableFilter);
			//往来期初科目及有效期过滤
			QFilter refAcctFilter = new QFilter("enddate", "=", BalanceTransferUtils.getEndDate());
			qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), booktypeId));
			qFilters.add(refAcctFilter);
		});
	}

	/**
	 * 对起始期间和结束期间过滤，权限
	 *
	 * @param key
	 */
	private void filterPeriod(String key) {
		// Shared by the start and end period fields. It limits the list to the book's periods and
		// preselects the row that is currently chosen.
		BasedataEdit period = getControl(key);
		period.addBeforeF7SelectListener(evt->{
			ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			//获取期间范围
			qFilters.add(getPeriodQfilter());
			// The current value is read when the F7 opens, so the preselected row follows any
			// earlier period change.
			DynamicObject periodObj = (DynamicObject)getModel().getValue(key);
			if(periodObj != null){
				sp.setSelectedRow(periodObj.getPkValue());
			}
		});
	}

	/**
	 * 查询期间范围
	 *
	 * @return
	 */
	private QFilter getPeriodQfilter() {
		//组织
		Long orgId = 0L;
		// Period ids are treated as ordered: the list holds every period of the book's period type
		// whose id is at least the book's start period. For example, start period 2001 gives the
		// ids 2001, 2002 and so on, in ascending order.
		if(getPageCache().get(ORG) != null){
			orgId = Long.valueOf(getPageCache().get(ORG));
		}
		//账簿类型
		Long booktypeId = 0L;
		if(getPageCache().get(BOOK_TYPE) != null){
			booktypeId = Long.valueOf(getPageCache().get(BOOK_TYPE));
		}

		DynamicObject accontbook = queryAccountBook(orgId,booktypeId);
		Long periodtypeid = 0L;
		Long startperiodid = 0L;
		// With no book for this pair, both ids stay 0, so the filter compares period type with 0.
		if(accontbook != null){
			periodtypeid = accontbook.getLong("periodtypeid");
			startperiodid = accontbook.getLong("startperiodid");
		}
		QFilter periodTypefilter = new QFilter("periodtype","=",periodtypeid);
		QFilter startPeriodFilter = new QFilter("id",">=",startperiodid);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id",
				new QFilter[] { periodTypefilter ,startPeriodFilter},"id asc");
		List<Long> periodList = new ArrayList<Long>();
		for(DynamicObject dyn : periods){
			periodList.add(dyn.getLong("id"));
		}
		return new QFilter("id", "in", periodList);
	}

	/**
	 * 账簿
	 */
	private void filterBookType() {
		// Reads the organization from the model rather than the page cache. With no organization
		// chosen, it asks for the book types of organization 0.
		BasedataEdit booktype = getControl("booktype");
		booktype.addBeforeF7SelectListener(evt->{
			ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			//组织
			DynamicObject orgDynamicObject = (DynamicObject)getModel().getValue(ORG);
			Long orgid =0L;
			if(orgDynamicObject != null){
				orgid = orgDynamicObject.getLong("id");
			}
			List<Long> bookType = AccSysUtil.getAllBookTypeByOrg(orgid);
			qFilters.add(new QFilter("id", "in", bookType));
		});
	}

	private void filterOrg() {
		// Recomputes the allowed organizations each time the F7 opens, which runs the SQL in
		// getReciInitOrgList again.
		BasedataEdit org = getControl(ORG);
		org.addBeforeF7SelectListener(evt->{
			ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(new QFilter("id", "in", getAllOrg()));
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The progress labels stay hidden until a run starts; stopProgressBar hides them again
		// when it ends.
		getView().setVisible(false,"processlable","leftbrackets","haswriteoffcount","percent","allcount","rightbrackets");
		setDefaultValue();
	}

	/**
	 * 默认值设置
	 */
	private void setDefaultValue() {
		// 默认值-组织
		Long orgId = 0L;
		// A positive default organization is taken when loading its account books returns a
		// non-null map. Otherwise the first organization that getAllOrg returns is used.
		long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), false, PermissonType.VIEW);
		if (defaultOrgId > 0) {
			QFilter filter = new QFilter("org", "=", defaultOrgId);
			Map<Object, DynamicObject> loadAcctBooks = BusinessDataServiceHelper
				.loadFromCache("gl_accountbook", "id", filter.toArray());
			if (Objects.nonNull(loadAcctBooks)) {
				orgId = defaultOrgId;
			}
		} else {
			List<Long> orgList = getAllOrg();
			if (orgList != null && !orgList.isEmpty()) {
				// getAllOrg builds its list from a HashSet, so which organization comes "first" is
				// not a defined order.
				orgId = orgList.get(0);
				if (orgList.contains(defaultOrgId)) {
					orgId = defaultOrgId;
				}
			}
		}
		this.getModel().setValue(ORG, orgId);
		// The page cache must hold the organization before setDeafaultAccount runs, because it
		// reads the id from there and not from the model.
		this.getPageCache().put(ORG, orgId + "");
		// 账簿类型
		Long booktypeId = setBookTypeByOrgid(orgId);
		// Written before setDeafaultAccount, which reads the book type from the page cache.
		getPageCache().put(BOOK_TYPE, booktypeId + "");

		//起始期间和结束期间
		setPeriodByOrgAndBooktype(orgId, booktypeId);
		//科目
		setDeafaultAccount();
	}


	/**
	 * 科目默认值，过滤：组织，末级，往来核销，科目表，有效期
	 */
	private void setDeafaultAccount() {
		// Applies the same filters as the account F7, except for the end-date rule. It then
		// selects the account with the lowest number, or clears the field when none matches.
		List<QFilter> list = new ArrayList<>();
		//组织
		Long orgId = 0L;
		if(getPageCache().get(ORG) != null){
			orgId = Long.valueOf(getPageCache().get(ORG));
		}
		QFilter orgfilter = null;
		if(orgId > 0){
			orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
			list.add(orgfilter);
		}
		//末级科目
		QFilter isLeafQfilter = new QFilter("isleaf","=","1");
		//支持往来核销
		QFilter reciQfFilter = new QFilter("accheck","=","1");
		//账簿类型
		Long booktypeId = Long.valueOf((getPageCache().get(BOOK_TYPE) == null ? "0" : getPageCache().get(BOOK_TYPE)));
		DynamicObject accontbook = queryAccountBook(orgId,booktypeId);
		Long accounttableid = 0L;
		//会计科目表
		if(accontbook != null){
			accounttableid = accontbook.getLong("accounttableid");
			getPageCache().put("accounttableid", accounttableid.toString());
		}
		QFilter accounttableFilter = new QFilter("accounttable","=",accounttableid);

		QFilter qdate = new QFilter("enddate", ">=", GLUtil.getEndDate());
		list.add(qdate);
		list.add(isLeafQfilter);
		list.add(reciQfFilter);
		list.add(accounttableFilter);
		//往来期初科目过滤
		list.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), booktypeId));
		DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id", list.toArray(new QFilter[]{}),
				"number asc");
		if(dyns != null && !dyns.isEmpty()){
			DynamicObject dyn = dyns.get(0);
			// The account field is multi-select, so even a single default is set as an array of
			// ids.
			getModel().setValue("account", new Long[]{dyn.getLong("id")});
		}else {
			getModel().setValue("account", null);
		}
	}

	/**
	 * 设置期间，根据组织和账簿类型
	 *
	 * @param orgId
	 * @param booktypeId
	 */
	private void setPeriodByOrgAndBooktype(Long orgId, Long booktypeId) {
		// Sets both start and end to the book's current period. When no book exists, the period
		// fields are left unchanged.
		DynamicObject accontbook = queryAccountBook(orgId, booktypeId);
		//当前期间
		if (accontbook != null) {
			getModel().setValue("startperiod", accontbook.getString("curperiodid"));
			getModel().setValue("endperiod", accontbook.getString("curperiodid"));
		}
	}

	/**
	 * 设置账簿类型默认值，只有一种账簿类型时隐藏该字段。
	 *
	 * @param orgId
	 * @return
	 */
	private Long setBookTypeByOrgid(Long orgId) {
		// Returns 0 when the organization has no book types, and in that case leaves the field's
		// value and visibility as they were. The field is hidden only when the system has exactly
		// one book type in total, not when this organization has one.
		Long booktypeid = 0L;
		List<Long> books = AccSysUtil.getAllBookTypeByOrg(orgId);
		if(books != null && !books.isEmpty()){
			booktypeid = books.get(0);
			getModel().setValue("booktype", booktypeid);
			if(AccSysUtil.getAllBookTypeCount() == 1){
				getView().setVisible(false, "booktype");
			}else{
				getView().setVisible(true, "booktype");
			}
		}
		return booktypeid;
	}

	/**
	 * query 账簿，根据组织id，账簿类型id
	 *
	 * @param orgId
	 * @param booktypeId
	 * @return
	 */
	private DynamicObject queryAccountBook(Long orgId, Long booktypeId) {
		// The account-book filter field is "bookstype". The aliases let callers read
		// accounttableid, periodtypeid, startperiodid and curperiodid directly from the returned
		// row.
		QFilter orgQFilter = new QFilter("org", "=", orgId);
		QFilter bookTypeQfFilter = new QFilter("bookstype", "=", booktypeId);
		String selectFields = "accounttable.id accounttableid,periodtype.id periodtypeid,startperiod.id startperiodid,curperiod.id curperiodid";
		DynamicObject accontbook = QueryServiceHelper.queryOne("gl_accountbook", selectFields,
				new QFilter[] { orgQFilter, bookTypeQfFilter });
		return accontbook;
	}

	/**
	 * 有权限的核算组织与有往来期初状态的组织的交集
	 *
	 * @return
	 */
	private List<Long> getAllOrg() {
		// Example: permitted organizations {1,2,3} and organizations with reciprocal opening state
		// {2,3,4} give {2,3}.
		Set<Long> acctOrgPkList = new HashSet<Long>(
				AccSysUtil.getAcctOrgPkList("gl_reci_autowriteoff", false, PermissonType.VIEW));
		// 往来期初
		Set<Long> reciInitOrgList = getReciInitOrgList();
		// 取交集
		acctOrgPkList.retainAll(reciInitOrgList);
		return new ArrayList<Long>(acctOrgPkList);
	}

	/**
	 * 获取有往来期初状态记录的所有组织
	 *
	 * @return
	 */
	private Set<Long> getReciInitOrgList() {
		// Reads the reciprocal opening-state table with raw SQL on the "gl" route and collects the
		// distinct organization ids.
		String sql = "select distinct(forgid) org from t_gl_reci_init_state";
		Set<Long> reciInitOrgIds = DB.query(DBRoute.of("gl"), sql, null, rs -> {
			Set<Long> orgIds = new HashSet<>(10);
			while (rs.next()) {
				orgIds.add(rs.getLong("org"));
			}
			return orgIds;
		});
		return reciInitOrgIds;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		// A change to null is ignored, so clearing organization or book type does not reset the
		// fields that depend on it.
		Object value = e.getChangeSet()[0].getNewValue();
		if(value != null){
			switch (keyName) {
			case ORG:
				changeOrg();
				break;
			case BOOK_TYPE:
				changeBookType();
				break;
			case "startperiod":
				// Keeps start ≤ end by comparing ids. Example: start set to 105 while end is 100
				// moves end to 105. An empty end field (id 0) is filled the same way.
				long sp = ((DynamicObject) value).getLong("id");
				long ep = (Long) getModel().getValue("endperiod_id");
				if (ep == 0L || ep < sp) {
					getModel().setValue("endperiod", sp);
				}
				break;
			case "endperiod":
				long endPeriod = ((DynamicObject) value).getLong("id");
				long startPeriod = (Long) getModel().getValue("startperiod_id");
				// The mirror rule: an end earlier than the start, or an empty start, pulls the
				// start to the new end.
				if (startPeriod == 0L || startPeriod > endPeriod) {
					getModel().setValue("startperiod", endPeriod);
				}
				break;
			}
		}
	}

	/**
	 * 账簿变化
	 */
	private void changeBookType() {
		// Organization comes from the page cache. The new book type is cached before
		// setDeafaultAccount, which reads it from there.
		Long orgId = 0L;
		if(getPageCache().get(ORG) != null){
			orgId = Long.valueOf(getPageCache().get(ORG));
		}
		if(getModel().getValue(BOOK_TYPE) == null)
		{
			return;
		}
		Long booktypeId = ((DynamicObject)getModel().getValue(BOOK_TYPE)).getLong("id");
		//设置起始期间和截止期间
		setPeriodByOrgAndBooktype(orgId,booktypeId);
		getPageCache().put(BOOK_TYPE, booktypeId + "");
		setDeafaultAccount();
	}

	/**
	 * 组织变化
	 */
	private void changeOrg() {
		// The order matters: book type and periods are set from the new organization first, then
		// both ids are cached, and only then is the account defaulted from those cache entries.
		if(getModel().getValue(ORG) == null)
		{
			return;
		}
		Long orgId = ((DynamicObject)getModel().getValue(ORG)).getLong("id");
		// 账簿类型
		Long booktypeId = setBookTypeByOrgid(orgId);
		//设置起始期间和截止期间
		setPeriodByOrgAndBooktype(orgId,booktypeId);
		getPageCache().put(ORG, orgId + "");
		getPageCache().put(BOOK_TYPE, booktypeId + "");
		setDeafaultAccount();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		// Only "autowriteoff" is handled here; every other operation passes through unchanged.
		String key = op.getOperateKey();
		switch (key) {
		case "autowriteoff":
			//非空校验
			if(!notNullCheck()){
				return;
			}
			//查询账簿是否可用
			Long orgId = Long.parseLong(
							((DynamicObject)getModel().getValue(ORG)).getString("id") == null ? "0" : ((DynamicObject)getModel().getValue(ORG)).getString("id"));
			Long bookType = Long.parseLong(
							((DynamicObject)getModel().getValue(BOOK_TYPE)).getString("id") == null ? "0" : ((DynamicObject)getModel().getValue(BOOK_TYPE)).getString("id"));
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookType);
			// The run stops unless the account system returns a book for this pair with an enable
			// flag of "1".
			if(bookInfo == null || !"1".equals(bookInfo.getEnable()))
			{
				this.getView().showMessage(ResManager.loadKDString("当前所选条件下没有可用账簿。", "ReciprocalAutoWriteOffPlugin_0", "fi-gl-formplugin"));
				return;
			}

			// The task key joins the organization id and book type id as strings. For example,
			// "100" and "25" give "10025". It is used as the prefix of every cache key for the
			// run.
			String taskId = ((DynamicObject)getModel().getValue(ORG)).getString("id") + ((DynamicObject)getModel().getValue(BOOK_TYPE)).getString("id");
			// A run counts as in progress when the key exists with itself as value and isFinish is
			// not "true". Finished runs therefore do not block a new start.
			if(cache.get(taskId) != null && cache.get(taskId).equals(taskId) && !String.valueOf(true).equals(cache.get(taskId+"isFinish")))
			{
				this.getView().showTipNotification(ResManager.loadKDString("该组织和账簿组合已经在核销，请稍后再核销。", "ReciprocalAutoWriteOffPlugin_1", "fi-gl-formplugin"));
				return;
			}
			//清空缓存
			cache.remove(taskId);
			cache.remove(taskId+"isSuccess");
			cache.remove(taskId+"isFinish");
			cache.remove(taskId+"haswriteoffcount");
			cache.remove(taskId+"allcount");
			//是否存在核销方案
			DynamicObject[] schemeDys = querySchemes();
			if(schemeDys == null || schemeDys.length < 1)
			{//查询默认的核销方案
				DynamicObject defaultScheme = queryDefaultScheme();
				if(defaultScheme == null)
				{
					StringBuilder buff = new StringBuilder();
					for (Map.Entry<Long,String> m : accountMap.entrySet()) {
						buff.append(m.getValue()).append(",");
					}
					if(buff.length() > 0)
					{
						// Removes the trailing comma. For example, "A,B," becomes "A,B".
						buff.setLength(buff.length()-1);
					}
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("%s科目，在当前核算组织不存在核销方案。", "ReciprocalAutoWriteOffPlugin_2", "fi-gl-formplugin"),buff.toString()));
					return;
				}
			}
			OperateOption option = OperateOption.create();
			// Every ID travels in the operation option as a string. The organization comes from
			// the page cache, with "0" used when the cache holds none.
			option.setVariableValue(ORG, (getPageCache().get(ORG) != null ? getPageCache().get(ORG) : "0") );
			option.setVariableValue(BOOK_TYPE, ((DynamicObject)getModel().getValue(BOOK_TYPE)).getString("id") );
			option.setVariableValue("startperiod", ((DynamicObject)getModel().getValue("startperiod")).getString("id") );
			option.setVariableValue("endperiod", ((DynamicObject)getModel().getValue("endperiod")).getString("id") );
			option.setVariableValue("accounttable", String.valueOf(bookInfo.getAccountTableId()));
			// 页面发起核销操作的标记位
			option.setVariableValue("autoByPage", "1");
			DynamicObjectCollection accountDyns = (DynamicObjectCollection)getModel().getValue("account");
			List<Long> accountMasterIdList = new ArrayList<Long>();
			List<Long> accountIdList = new ArrayList<Long>();
			for(DynamicObject account : accountDyns)
			{
				// Each row of the multi-select account field wraps the account in "fbasedataid".
				// Master ids and row ids are serialised as two separate Base64 lists.
				DynamicObject dyAct = account.getDynamicObject("fbasedataid");
				accountMasterIdList.add(dyAct.getLong("masterid"));
				accountIdList.add(dyAct.getLong("id"));
			}
			String account = SerializationUtils.serializeToBase64(accountMasterIdList);
			option.setVariableValue("accountmater", account);
			option.setVariableValue("account",SerializationUtils.serializeToBase64(accountIdList));
			// The model is serialised into the page cache and then deserialised again, so the
			// background task receives its own copy of the data package rather than the live model
			// object.
			String value = DataEntitySerializer.serializerToString(getModel().getDataEntity(), true, true);
			getPageCache().put("DataEntity", value);
			final DynamicObject data = getDataEntity();
			//查询符合条件的往来记录数
			int allRecordSize = queryAllRecord(option);
			if(allRecordSize < 1)
			{
				this.getView().showTipNotification(ResManager.loadKDString("当前所选条件没有符合条件的核销。", "ReciprocalAutoWriteOffPlugin_3", "fi-gl-formplugin"));
				return;
			}
			// Disabling the button blocks a second click on this page; the cache check above
			// covers other pages.
			this.getView().setEnable(false, WRITEOFF);
			this.getView().setVisible(true, "processlable","leftbrackets","haswriteoffcount","percent","allcount","rightbrackets");
			Label label = getControl("allcount");
			label.setText(allRecordSize + "");
			getPageCache().put("taskId", taskId);
			// These keys mark the task as running. onProgress reads the counts and stopProgressBar
			// removes them.
			cache.put(taskId, taskId);
			cache.put(taskId+"isFinish", String.valueOf(false));
			cache.put(taskId+"haswriteoffcount", "0");
			cache.put(taskId+"allcount", String.valueOf(allRecordSize) + "");
			// 参数
			ITimeService timeService = this.getView().getService(ITimeService.class);
			IUserService userService = this.getView().getService(IUserService.class);
			// Only the class names of the time and user services are passed to the operation in
			// the option.
			option.setVariableValue("ITimeService", timeService.getClass().getName());
			option.setVariableValue("IUserService", userService.getClass().getName());

			Runnable writeOffTask = new Task(new Runnable() {
				@Override
				public void run() {
					// Runs on a pooled thread. It sets isFinish only after executeOperate returns,
					// and stores the operation's success flag alongside it.
					OperationResult res = OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff", new DynamicObject[] {data},option);
					cache.put(taskId+"isFinish", String.valueOf(true));
					cache.put(taskId+"isSuccess", String.valueOf(res.isSuccess()));
				}
			});
			GLThreadService.ayncPageLoadingTask(ReciprocalAutoWriteOffPlugin.this.getClass().getName(), writeOffTask);
			// 启动进度条
			ProgressBar bar = getView().getControl("progressbarap");
			// Starting the bar makes the framework call onProgress repeatedly until
			// stopProgressBar stops it.
			bar.start();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询符合条件的记录
	 *
	 * @param option
	 * @return
	 */
	private int queryAllRecord(OperateOption option) {
		// Counts the current-account records whose status is "0" or "1" and which match the
		// organization, book type, account master ids and period id range. This is the total shown
		// as "allcount".
		List<QFilter> list = new ArrayList<>();
		// 组织
		long orgId = Long.parseLong(option.getVariableValue(ORG));
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// 账簿
		QFilter bookTypeQfFilter = new QFilter("booktype", "=",Long.valueOf(option.getVariableValue(BOOK_TYPE)));
		// 核算期间
		long startPeriod = Long.parseLong(option.getVariableValue("startperiod"));
		long endPeriod = Long.parseLong(option.getVariableValue("endperiod"));
		QFilter startPeriodFilter = new QFilter("period", ">=", startPeriod);
		QFilter endPeriodFilter = new QFilter("period", "<=", endPeriod);
		// The period dates feed only the sharding hint; the period filter itself compares ids.
		Map<Long, Tuple<Date, Date>> periodDates = PeriodService.getPeriodDates(Arrays.asList(new Long[] { startPeriod,endPeriod }));
		// 科目
		String account = option.getVariableValue("accountmater");
		// The Base64 string holds the master-id list built in beforeDoOperation, so it is
		// deserialised back to a List<Long>.
		List<Long> accountList = (List<Long>)SerializationUtils.deSerializeFromBase64(account);
		QFilter accountFilter = new QFilter("account", "in", accountList);
		// 核销状态为0、1的记录
		List<String> lstStatus = new ArrayList<>();
		lstStatus.add("0");
		lstStatus.add("1");
		list.add(new QFilter("status", "in", lstStatus));
		list.add(orgFilter);
		list.add(bookTypeQfFilter);
		list.add(accountFilter);
		QFilter periodFilter = startPeriodFilter.and(endPeriodFilter);
		list.add(periodFilter);
		// The sharding hint limits the t_gl_acccurrent query to the organization and to the
		// booked-date range taken from the period dates. Try-with-resources closes the hint
		// context after the count.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
				new HintCondition[] {
					new HintCondition("forgid", "=", orgId),
					new HintCondition("fbookeddate", ">=", periodDates.get(startPeriod).item1),
					new HintCondition("fbookeddate", "<=", periodDates.get(endPeriod).item1)
				}
			).prepareShardingIndex()) {
			return ORM.create().count(this.getClass().getName(), "gl_acccurrent", list.toArray(new QFilter[]{}));
		}
	}

	/**
	 * 非空校验
	 * @return
	 */
	private boolean notNullCheck() {
		// The checks run in this order: organization, book type, start, end, period order,
		// accounts. The first failure shows a tip and returns false. Start and end are compared by
		// primary key, matching how the period filter orders them.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 核算组织
		DynamicObject org = (DynamicObject)model.getValue(ORG);
		if(org == null){
			view.showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ReciprocalAutoWriteOffPlugin_4", "fi-gl-formplugin"));
			return false;
		}
		// 账簿类型
		DynamicObject bookType = (DynamicObject)model.getValue(BOOK_TYPE);
		if(bookType == null){
			view.showTipNotification(ResManager.loadKDString("账簿类型不能为空", "ReciprocalAutoWriteOffPlugin_5", "fi-gl-formplugin"));
			return false;
		}
		// 开始期间
		DynamicObject startperiod = (DynamicObject)model.getValue("startperiod");
		if(startperiod == null){
			view.showTipNotification(ResManager.loadKDString("开始期间不能为空。", "ReciprocalAutoWriteOffPlugin_6", "fi-gl-formplugin"));
			return false;
		}
		// 结束期间
		DynamicObject endperiod = (DynamicObject)model.getValue("endperiod");
		if(endperiod == null){
			view.showTipNotification(ResManager.loadKDString("结束期间不能为空", "ReciprocalAutoWriteOffPlugin_7", "fi-gl-formplugin"));
			return false;
		}
		// 开始期间不能大于结束期间
		if((Long)endperiod.getPkValue() < (Long)startperiod.getPkValue()){
			view.showTipNotification(ResManager.loadKDString("开始期间不能大于结束期间。", "ReciprocalAutoWriteOffPlugin_8", "fi-gl-formplugin"));
			return false;
		}
		// 科目
		DynamicObjectCollection accounts = (DynamicObjectCollection)model.getValue("account");
		if(accounts == null || accounts.isEmpty()){
			view.showTipNotification(ResManager.loadKDString("科目不能为空", "ReciprocalAutoWriteOffPlugin_9", "fi-gl-formplugin"));
			return false;
		}
		// Stores the selected account names, which beforeDoOperation uses if no write-off scheme
		// is found.
		putAccountMap(accounts);
		return true;
	}

	/**
	 * 将科目信息放到对象中，用作提示
	 * @param accounts
	 */
	private void putAccountMap(DynamicObjectCollection accounts){
		for(DynamicObject account : accounts)
		{
			// Keyed by account id, so selecting the same account twice keeps one entry.
			accountMap.put(account.getLong("fbasedataid_id"), account.getDynamicObject("fbasedataid").getString("name"));
		}
	}

	/**
	 * 查询默认的核销方案
	 * @return
	 */
	private DynamicObject queryDefaultScheme() {
		//组织
		Long orgid = ((DynamicObject)getModel().getValue(ORG)).getLong("id");
		// Returns one enabled scheme that the organization can see under the base-data filter and
		// whose account table matches the cached account table id.
		DynamicObject scheme = QueryServiceHelper.queryOne("gl_reciprocal_scheme",
													select_fileds, new QFilter[]{
													BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid),
													new QFilter("enable","=","1"),
													new QFilter("accounttable","=",Long.valueOf(getPageCache().get("accounttableid")))
											});
		return scheme;
	}

	/**
	 * 查询核销方案
	 * @return
	 */
	private DynamicObject[] querySchemes() {
		//组织
		Long orgid = ((DynamicObject)getModel().getValue(ORG)).getLong("id");
		//科目,支持多科目
		DynamicObjectCollection acountDyns = (DynamicObjectCollection)getModel().getValue("account");
		// Uses master ids, matching how queryAllRecord filters by "accountmater".
		List<Long> accountMasterIdList = new ArrayList<>();
		for(DynamicObject dyn : acountDyns)
		{
			accountMasterIdList.add(dyn.getLong("fbasedataid.masterid"));
		}
		//科目表id
		Long accountTableId = Long.valueOf(getPageCache().get("accounttableid"));
		//核销方案
		DynamicObject[] schemeDynamicObjects = ReciprocalUtils.querySchemes(orgid, accountTableId, accountMasterIdList, null, "2");
		// Falls back to the same query with no account list when no scheme matches the selected
		// accounts.
		if(schemeDynamicObjects == null || schemeDynamicObjects.length == 0){//没有找到则不按科目查询核销方案
			schemeDynamicObjects = ReciprocalUtils.querySchemes(orgid, accountTableId, null, null, "2");
		}
		return schemeDynamicObjects;
	}

	/**
	 * 核销进度
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Called on each progress tick. It refreshes both counters from the distributed cache, and
		// once isFinish is "true" it shows the outcome and stops the bar.
		boolean isFinish = Boolean.parseBoolean(cache.get(getPageCache().get("taskId")+"isFinish"));
		String taskId = getPageCache().get("taskId");

		Label label1 = getControl("haswriteoffcount");
		Label label2 = getControl("allcount");
		label1.setText(cache.get(taskId+"haswriteoffcount"));
		label2.setText(cache.get(taskId+"allcount"));

		if(isFinish){
			boolean isSuccess = Boolean.parseBoolean(cache.get(getPageCache().get("taskId")+"isSuccess"));
			if(isSuccess){
				// On success, a written-off count of 0 is reported as "no matching data" rather
				// than as a success.
				int count = Integer.parseInt(cache.get(taskId+"haswriteoffcount"));
				if(count > 0)
				{
					this.getView().showSuccessNotification(ResManager.loadKDString("“核销”成功。", "ReciprocalAutoWriteOffPlugin_10", "fi-gl-formplugin"));
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("当前所选条件没有符合条件的核销数据。", "ReciprocalAutoWriteOffPlugin_11", "fi-gl-formplugin"));
				}
			}else{
				// 错误信息
				String errMsg = cache.get(taskId+"errMsg");
				String errorResult = ResManager.loadKDString("“核销”失败。", "ReciprocalAutoWriteOffPlugin_12", "fi-gl-formplugin");
				if(!StringUtils.isEmpty(errMsg))
				{
					errorResult += errMsg;
					cache.remove(taskId+"errMsg");
				}
				this.getView().showErrorNotification(errorResult);
			}
			stopProgressBar();
		}
	}

	/**
	 * Stops polling, removes the run's cache keys so the pair can start again, re-enables the
	 * button, and resets and hides the counters.
	 */
	private void stopProgressBar() {
		ProgressBar bar = getView().getControl("progressbarap");
		bar.stop();
		removeCache();
		getView().setEnable(true, WRITEOFF);
		Label label1 = getControl("haswriteoffcount");
		Label label2 = getControl("allcount");
		label1.setText("0");
		label2.setText("0");
		this.getView().setVisible(false, "processlable","leftbrackets","haswriteoffcount","percent","allcount","rightbrackets");
	}

	private void removeCache() {
		// Removing the task key, together with isFinish, is what lets a new run of the same pair
		// start.
		String taskId = getPageCache().get("taskId");
		cache.remove(taskId);
		cache.remove(taskId+"isFinish");
		cache.remove(taskId+"isSuccess");
		cache.remove(taskId+"haswriteoffcount");
		cache.remove(taskId+"allcount");
		getPageCache().remove("taskId");
	}

	/**
	 * 从页面缓存中还原单据数据包
	 * @return
	 */
	private DynamicObject getDataEntity(){
		// Rebuilds the data package that beforeDoOperation serialised into the page cache. Returns
		// null when that entry is blank.
		String value = getPageCache().get("DataEntity");
		if(!StringUtils.isBlank(value))
		{
			return (DynamicObject)DataEntitySerializer.deSerializerFromString(value, this.getModel().getDataEntityType());
		}
		return null;
	}
}
