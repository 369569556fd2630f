/*
 * Drives a period-close monitoring form. On new data it finds the bd_period that contains today
 * and shows its year and number, then caches the period types of account books in the orgs the
 * user may see. It then shows the days left to the monthly close day and fills a ranking grid of
 * books closed in the selected period. It also shows closed and unclosed counts, a progress bar, a
 * pie chart and a grid of unclosed books. The ranking is rebuilt when the period field changes or
 * the asc/desc buttons are clicked, and closing the close-time dialog refreshes the cache and the
 * days-left label. The current period is looked up once and kept in a field for the life of the
 * plugin.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.gl.formplugin.info.NoCloseAccountBookInfo;
import kd.fi.gl.formplugin.info.SeqAccountBookinfo;
import kd.fi.gl.util.GLUtil;

public class PeriodclosemonitorPlugin extends AbstractFormPlugin implements ProgresssListener, ClickListener{

	/**
	 * Entity holding a close day per company; it is read for the company list, for the largest
	 * close day and for each ranked book's close day.
	 */
	private static final String GL_CLOSEBOOKTIMEDATA = "gl_closebooktimedata";

	private static final int NODESIZE = 4;


	/**
	 * Pie slice colors, by index: closed, not closed, in progress.
	 */
	private static String[] colors={"#84a2fb","#2EC6C8","#FC8555"};
	
	/**
	 * Image paths for the unclosed-book grid; buildRow reads only index 4 for circles and index 3
	 * for lines.
	 */
	private static String[] urls={"/FI/GL/10001_0_0oB0pC7y2IunEHQCFh.png",
			"/FI/GL/10003_0_7QaaSZGxjUv8QZu8k3.png",
			"/FI/GL/10005_0_7TCruK4c395jQlwjcl.png",
			"/FI/GL/10002_0_XG29ZqkZyw24wip3Ez.png",
			"/FI/GL/10004_0_A2JNRSS0gXV736H349.png"};
	
	/**
	 * Page-cache key under which cacheMulOrgAccountBookInfo stores a JSON set of period type ids.
	 */
	private static final String MULORG_PERIODTYPE_CACHE_KEY = "mulorgperiodtype-pagecache-key";
	
	/**
	 * Gives the suffix appended to the book counts on the labels. When the localized text equals
	 * "Home" ignoring case, the suffix is empty; otherwise it is a space followed by the text.
	 */
	private static String getHome(){
		String s=ResManager.loadKDString("家", "PeriodclosemonitorPlugin_0", "fi-gl-formplugin");
		if("Home".equalsIgnoreCase(s)){
			return "";
		}
		return " "+s;
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin as the click listener for the two sort buttons, the close-time
		// button, the progress bar and the pie chart, so all of them arrive in click().
		addClickListeners("asc","desc","closetimeset");
		addClickListeners("progressbarap");
		Chart chart=(Chart)this.getControl("piechartap");
		chart.addClickListener(this);
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
		bar.addProgressListener(this);
		
		BasedataEdit f7 = (BasedataEdit) this.getControl("periodfield");
		
		// The period type is read when the F7 opens, so the filter follows the period type
		// chosen at that time.
		f7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				// Read at the moment the F7 opens, so the list is limited to periods of the period
				// type shown in the form at that time.
				Object periodTypeId = getModel().getValue("periodtype_id");
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("periodtype","=",periodTypeId));
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel model = this.getModel();
		String key = ((Control) evt.getSource()).getKey();
		if ("asc".equals(key)) {
			Object period = model.getValue("periodfield");
			Button bt1 = (Button) this.getControl("asc");
			updateButtonStyle(bt1);
			if (period != null) {
				String periodId = ((DynamicObject) period).getString("id");
				createBookRank(periodId, "asc");
			}
		} else if ("desc".equals(key)) {
			Object period = model.getValue("periodfield");
			Button bt1 = (Button) this.getControl("desc");
			updateButtonStyle(bt1);
			if (period != null) {
				String periodId = ((DynamicObject) period).getString("id");
				createBookRank(periodId, "desc");
			}
		} else if ("closetimeset".equals(key)) {
			FormShowParameter show = new FormShowParameter();
			// The action id "setTime" is matched in closedCallBack to refresh the cached data
			// after the dialog closes.
			CloseCallBack closeCallBack = new CloseCallBack(this, "setTime");
			show.setCloseCallBack(closeCallBack);
			show.setFormId("gl_accountbookclosetime");
			show.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(show);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("setTime".equals(closedCallBackEvent.getActionId())) {
			cacheMulOrgAccountBookInfo();
			setLeftCloseDay();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		int periodnumber = 0;
		DynamicObject period = getCorrentPeriod();
		Integer year= 0;
		if(period != null) {
			periodnumber =Integer.valueOf(period.get("periodnumber").toString());
			// The year label comes from the system calendar, not from the period's periodyear
			// field.
			year = getYear();
			Label periodLabel = (Label) this.getControl("period");
			periodLabel.setText(periodnumber + "");
			Label yearLabel = (Label) this.getControl("year");
			yearLabel.setText(String.format(ResManager.loadKDString("%s年", "PeriodclosemonitorPlugin_1", "fi-gl-formplugin"), year));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("不存在当前日期对应的期间。", "PeriodclosemonitorPlugin_14", "fi-gl-formplugin"));
			return;
		}
		
		cacheMulOrgAccountBookInfo();
			
		setLeftCloseDay();
		
		String periodId = "0";
		// The period is non-null at this point, because the null case returned above, so the
		// ranking is always built in ascending order on load.
		if(period != null) {
			periodId = period.getString("id");
			createBookRank(periodId, "asc");
		}
		
		model.setValue("periodfield", periodId);
		
		// Also fills the count labels, the unclosed grid and the chart, and returns the closed
		// percentage for the bar.
		int progressValue = initNoCloseCardInfo(); 

		ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
		
		bar.start();

		bar.setPercent(progressValue);
		
		Button bt1 = (Button) this.getControl("asc");
		updateButtonStyle(bt1);
	}
	
	/**
	 * Rebuilds the set of period types that appear in account books of the companies in
	 * gl_closebooktimedata that the user may see. The key is removed first. When no company
	 * remains, nothing is cached, and setDefaultPeriodType then hides the period type field.
	 */
	private void cacheMulOrgAccountBookInfo() {
		IPageCache cache = this.getPageCache();
		
		cache.remove(MULORG_PERIODTYPE_CACHE_KEY);
		
		DynamicObjectCollection query = QueryServiceHelper.query(GL_CLOSEBOOKTIMEDATA, "company", null);
		List<Long> orgList = query.stream().map(x -> x.getLong("company")).collect(Collectors.toList());
		
		List<Long> permissionOrg = getPermissionOrg();
		// An empty permission list means every org is allowed only when the gl check grants all
		// orgs; otherwise no org is kept.
		if(!permissionOrg.isEmpty()) {
			orgList.retainAll(permissionOrg);
		} else if(!hasAllGlOrgPerm()) {
			orgList.clear();
		}
		
		if(!orgList.isEmpty()) {
			QFilter orgFilter = new QFilter("org", "in", orgList);
			DynamicObjectCollection periodtypes = QueryServiceHelper.query("gl_accountbook", "periodtype", orgFilter.toArray());
			// Collected into a set, so books that share a period type give one id.
			Set<Long> periodTypeIds = periodtypes.stream().map(x -> x.getLong("periodtype")).collect(Collectors.toSet());
			cache.put(MULORG_PERIODTYPE_CACHE_KEY, SerializationUtils.toJsonString(periodTypeIds));
		}
		
		setDefaultPeriodType(); 
	}
	
	/**
	 * Returns null when the key is absent or blank, that is when no permitted company was found.
	 */
	private Set<Long> getPeriodTypesFromCache() {
		IPageCache cache = this.getPageCache();
		String cacheStr = cache.get(MULORG_PERIODTYPE_CACHE_KEY);
		if(StringUtils.isNotBlank(cacheStr)) {
			Set<Long> periodTypeIds = SerializationUtils.fromJsonString(cacheStr, HashSet.class);
			return periodTypeIds;
		}
		
		return null;
	}
	
	/**
	 * Limits the period type F7 to the cached ids. The current value is kept if it is among them;
	 * otherwise the first id the set's iterator yields is chosen. With a single id the field is
	 * set but hidden, because there is nothing to choose from.
	 */
	private void setDefaultPeriodType() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		Set<Long> periodTypesFromCache = getPeriodTypesFromCache();
		if(periodTypesFromCache != null && !periodTypesFromCache.isEmpty()) {
			BasedataEdit periodTypeEdit = (BasedataEdit) this.getControl("periodtype");
			periodTypeEdit.setQFilter(new QFilter("id", "in", periodTypesFromCache));
			
			Object defafultPeriodType = model.getValue("periodtype_id");
			if(!periodTypesFromCache.contains(defafultPeriodType)) {
				defafultPeriodType = periodTypesFromCache.iterator().next();
			}
			model.setValue("periodtype", defafultPeriodType);
			
			// the period type selector is only shown when there is more than one to choose from
			if(periodTypesFromCache.size() > 1) {
				view.setVisible(true, "periodtype");
			} else {
				view.setVisible(false, "periodtype");
			}
		} else {
			view.setVisible(false, "periodtype");
		}
	}
	
	/**
	 * Only one close day is shown: the largest closeday across all companies, taken from the first
	 * row of a descending query limited to one row. If there are no rows or that value is 0, the
	 * label asks the user to set a close time, and the days-left label shows 0.
	 */
	private void setLeftCloseDay(){
		DynamicObjectCollection bookEntity = QueryServiceHelper.query(GL_CLOSEBOOKTIMEDATA, "closeday", null,"closeday desc",1);
		int days = 0;
		Label dailyclosetime = (Label) this.getControl("dailyclosetime");
		if (bookEntity.isEmpty() || bookEntity.get(0).getInt("closeday") == 0) {
			dailyclosetime.setText(ResManager.loadKDString("设置结账时间。", "PeriodclosemonitorPlugin_4", "fi-gl-formplugin"));
		} else {
			int lastCloseDay = bookEntity.get(0).getInt("closeday");
			days = getLeftDays(lastCloseDay);
			dailyclosetime.setText(String.format(ResManager.loadKDString("每月结账日期为%s日。", "PeriodclosemonitorPlugin_3", "fi-gl-formplugin"), lastCloseDay));
		}
		Label dayLabel = (Label) this.getControl("leftdays");
		dayLabel.setText(String.valueOf(days));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String keyName = e.getProperty().getName();
		if ("periodfield".equals(keyName) && model.getValue("periodfield") != null) {
			String periodId = ((DynamicObject) model.getValue("periodfield")).getString("id");
			createBookRank(periodId, "asc");
		}
	}

	/**
	 * getAccountBook returns a map with exactly one entry, so the loop just picks up its key and
	 * its value. The percent is closed / (unclosed + closed) * 100, rounded. For example, 3 closed
	 * and 1 unclosed give 3/4*100 = 75. With no books at all, the float division yields NaN, which
	 * the int cast turns into 0.
	 */
	private int initNoCloseCardInfo() {		
		Map<Integer,DynamicObjectCollection> infos =getAccountBook();
		DynamicObjectCollection nocloseAccountbook = null;
		int closedAccountBookSize = 0;
		// Nothing assigns this value, so the in-progress slice of the chart is always 0.
		int accountingEntitySize = 0;
		for(Map.Entry<Integer, DynamicObjectCollection> info : infos.entrySet()) {
			nocloseAccountbook = info.getValue();
			closedAccountBookSize = info.getKey();
        } 
		int nocloseaAccountbookSize = 0;
		if(null != nocloseAccountbook) {
			nocloseaAccountbookSize = nocloseAccountbook.size();
		}
		int nocloseSize = this.getModel().getEntryEntity("entryentity_noclose").size();
		
		showProgress(nocloseaAccountbookSize, closedAccountBookSize);
	
		int progressValue = (int)Math.rint((float) closedAccountBookSize/(nocloseaAccountbookSize + closedAccountBookSize) * 100);
		
		// When the number of unclosed books equals the current row count of the unclosed grid, the
		// grid and the chart are left as they are.
		if(nocloseaAccountbookSize == nocloseSize) {
			return progressValue;
		}
		
		nocloseAccountBookDetailShow(nocloseAccountbook);
		
		showChart(closedAccountBookSize, nocloseaAccountbookSize, accountingEntitySize);
		
		return progressValue;
		
	}

	/**
	 * Progress ticks are ignored; the bar's percent is set only in afterCreateNewData.
	 */
	@Override
	public void onProgress(ProgressEvent event) {
	}

	/**
	 * Builds a three-slice series in the order of the colors array and binds it after the chart
	 * data has been cleared. The second setLegendAlign call determines the final legend position.
	 */
	private void showChart(int closedAccountBookSize, int  nocloseaAccountbookSize, int accountingEntitySize) {
		ItemValue data[] = new ItemValue[3];
		data[0] = new ItemValue(ResManager.loadKDString("已结账","PeriodclosemonitorPlugin_5", "fi-gl-formplugin"),closedAccountBookSize,colors[0]);
		data[1] = new ItemValue(ResManager.loadKDString("未结账","PeriodclosemonitorPlugin_6", "fi-gl-formplugin"),nocloseaAccountbookSize,colors[1]);
		data[2] = new ItemValue(ResManager.loadKDString("进行中","PeriodclosemonitorPlugin_7", "fi-gl-formplugin"),accountingEntitySize,colors[2]);
		Chart pieChart = (Chart) this.getControl("piechartap");
		pieChart.clearData();
		pieChart.setLegendAlign(XAlign.center, YAlign.bottom);
		pieChart.setShowTooltip(true);
		pieChart.setMargin(Position.top, "50");
		pieChart.setLegendAlign(XAlign.right, YAlign.bottom);
		PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("结账进度统计","PeriodclosemonitorPlugin_8", "fi-gl-formplugin"));
		series.setData(data);
		pieChart.setTitleAlign(XAlign.center,YAlign.center);
		series.setRadius("25%", "80%");
		pieChart.bindData(null);
	}

	private void showProgress(int nocloseaAccountbookSize, int closedAccountBookSize) {
		Label nocloseaccounts = (Label) this.getControl("needcloseaccounts");
		nocloseaccounts.setText(nocloseaAccountbookSize + getHome());
		Label accountings = (Label) this.getControl("closedaccounts");
		accountings.setText(closedAccountBookSize + getHome());
	}

	/**
	 * Queries the enabled business-unit account books of the orgs the user may access for
	 * gl_periodclosemonitor. Every book whose current period has reached today's period is removed
	 * from the collection and counted. The result maps that count to the books that remain.
	 */
	private Map<Integer, DynamicObjectCollection> getAccountBook(){
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		String PERMISSION_ITEM_ID = "47150e89000000ac";
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "gl_periodclosemonitor", PERMISSION_ITEM_ID);
		QFilter qf = new QFilter("isbizunit","=","1");
		if(!rs.hasAllOrgPerm()){
			qf.and(new QFilter("org","in",rs.getHasPermOrgs()));
		}
		qf.and(new QFilter("enable","=",true));
		String select="org,curperiod,curperiod.periodnumber periodnumber,curperiod.periodyear periodyear, bookstype.name name";
		DynamicObjectCollection closeStateInfo = QueryServiceHelper.query("gl_accountbook", select, qf.toArray());
		
		// books whose current period has reached the current date's period count as closed and are removed from the list
		Iterator<DynamicObject> iterator = closeStateInfo.iterator();
		DynamicObject next = null;
		// Relies on a non-null current period. afterCreateNewData returns before this point when
		// none exists.
		DynamicObject currentPeriod = getCorrentPeriod();
		int finish = 0;
		while(iterator.hasNext()){
			next = iterator.next();
			boolean largeYear = next.getInt("periodyear") > currentPeriod.getInt("periodyear");
			// Example: today's period is number 5 of year Y. A book at Y/5, Y/7 or any period of
			// year Y+1 counts as closed, while a book at Y/4 or in year Y-1 stays in the list.
			boolean largeMonth = next.getInt("periodnumber") >= currentPeriod.getInt("periodnumber");
			boolean equalsYear = currentPeriod.getInt("periodyear") == next.getInt("periodyear");
			if (largeYear || (largeMonth && equalsYear) ) {
				iterator.remove();
				finish ++;
			} 
		}
		Map<Integer, DynamicObjectCollection> map = new HashMap<Integer, DynamicObjectCollection>();
		map.put(finish, closeStateInfo);
		return map;
	}

	/**
	 * Rebuilds the unclosed grid from at most 2000 books, while the count label shows the full
	 * size of the collection. Old rows are deleted, and the new rows are created in one batch
	 * between beginInit and endInit. updateView then pushes the rows to the client. With no
	 * unclosed books, the count label shows 0 and the detail panel is hidden.
	 */
	private void nocloseAccountBookDetailShow(DynamicObjectCollection nocloseAccountbook) {
		if (null != nocloseAccountbook && !nocloseAccountbook.isEmpty()) {
			getView().setVisible(false, "nodataflex");
			List<NoCloseAccountBookInfo> list = new ArrayList<NoCloseAccountBookInfo>();
			for(DynamicObject nocloseAccountBookEntry : nocloseAccountbook) {
				if(list.size()>=2000){
					break;
				}
				// Each book gets a single org type, "10", so buildRow draws one circle and no
				// connecting line.
				Set<String> orgTypeList = new HashSet<String>();
				orgTypeList.add("10");
				NoCloseAccountBookInfo noCloseAccountBookInfo = new NoCloseAccountBookInfo();
				// The name column receives the org field of the query row as a string.
				noCloseAccountBookInfo.setName(nocloseAccountBookEntry.getString("org"));
				noCloseAccountBookInfo.setPeriod(nocloseAccountBookEntry.getString("curperiod"));
				noCloseAccountBookInfo.setOrgTypeList(orgTypeList);
				noCloseAccountBookInfo.setTypeName(nocloseAccountBookEntry.getString("name"));
				list.add(noCloseAccountBookInfo);
			}
			Label noclosedNum = (Label) this.getControl("noclosebooknum");
			noclosedNum.setText(nocloseAccountbook.size() +getHome());
			AbstractFormDataModel formModel = (AbstractFormDataModel) this.getModel();
			TableValueSetter vs = new TableValueSetter();
			formModel.deleteEntryData("entryentity_noclose");
			formModel = (AbstractFormDataModel) this.getModel();
			formModel.beginInit();
			int row = 0;
			for(NoCloseAccountBookInfo noCloseAccountBookInfo : list) {
				buildRow(row, vs, noCloseAccountBookInfo);
				row ++;
			}
			formModel.batchCreateNewEntryRow("entryentity_noclose", vs);
			formModel.endInit();
			getView().updateView("entryentity_noclose");
		} else {
			Label noclosedNum = (Label) this.getControl("noclosebooknum");
			noclosedNum.setText("0" +getHome());
			getView().setVisible(false, "noclosedetailsflex");
		}
	}

	/**
	 * For n org types, it sets circle fields circle1 to circlen and the connecting lines line1 to
	 * line(n-1). With n = 1, only circle1 is set.
	 */
	private void buildRow(int row, TableValueSetter vs, NoCloseAccountBookInfo noCloseAccountBookInfo) {
		int subSysSize = noCloseAccountBookInfo.getOrgTypeList().size();
		vs.set("accountname", noCloseAccountBookInfo.getName(), row);
		vs.set("periodname", noCloseAccountBookInfo.getPeriod(), row);
		vs.set("booktype", noCloseAccountBookInfo.getTypeName(), row);
		for (int i = 1; i <= subSysSize ; i++) {
			vs.set("circle" + i, urls[4], row);
		}

		for(int j = 1; j < subSysSize; j++) {
			vs.set("line" + j, urls[3], row);
		}
	}
	/**
	 * The ranking grid is cleared first, so every early return leaves it empty. The method finds
	 * gl_closestate rows with close state "1" for the selected period's year and number and the
	 * two account-book subsystems. For each row it measures how late this period and the previous
	 * period were closed, and how much the delay improved. The rows are then sorted by that
	 * improvement and written ascending or in reverse.
	 */
	private void createBookRank(String periodId, String seq) {
		AbstractFormDataModel model1 = (AbstractFormDataModel) this.getModel();
		model1.deleteEntryData("entryentity");
		IDataModel model = this.getModel();
		
		DynamicObject periodD = QueryServiceHelper.queryOne("bd_period", "periodyear,periodnumber", new QFilter("id", "=", Long.valueOf(periodId)).toArray());
		QFilter periodYear=new QFilter("period.periodyear","=",periodD.get("periodyear"));
		QFilter periodNumber=new QFilter("period.periodnumber", "=", periodD.get("periodnumber"));
		QFilter subSysFilter=new QFilter("subsysformnum","in", new String[]{"gl_accountbook", "bd_accountbooks"});
		QFilter closeStateFilter=new QFilter("closestate","=", "1");
		
		// When the list is empty and the user lacks all-org rights, nothing is shown. When the
		// list is empty and the user has all-org rights, no company filter is added.
		List<Long> permissionOrg = getPermissionOrg();
		if(!permissionOrg.isEmpty()){
			closeStateFilter.and(new QFilter("company","in",getPermissionOrg()));
		} else if(!hasAllGlOrgPerm()){
			return;
		}
		
		DynamicObjectCollection bookOksbyDate=QueryServiceHelper.query("gl_closestate", "company, period, closedate, accountbooks, closeuser",
				new QFilter[] {periodYear,periodNumber,subSysFilter,closeStateFilter});
		
		List<SeqAccountBookinfo> bookList=new ArrayList<SeqAccountBookinfo>();
		for(DynamicObject bookEntry:bookOksbyDate){
			String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
			// The row's own period; GLUtil supplies the period before it, which is null when there
			// is none.
			DynamicObject period1  = QueryServiceHelper.queryOne("bd_period", selector, new QFilter("id", "=", bookEntry.get("period")).toArray());
			DynamicObject period2 =null;
			if(period1 != null){
				period2  = GLUtil.getPreviousPeriod(period1.get("id"));
			}
			DynamicObject day=QueryServiceHelper.queryOne(GL_CLOSEBOOKTIMEDATA, "closeday",new QFilter("company","=",bookEntry.get("company")).toArray());
			
			// Companies without a close-time record are left out of the ranking. A close day of 0
			// gives an entry without times.
			if(day == null){
				continue;
			}
			if(day.getInt("closeday") == 0){ 
				bookList.add(addDefaultSeqAccountBookInfo(bookEntry));
				continue;
			}
			
			QFilter companyFilter=new QFilter("company", "=", bookEntry.get("company"));
			QFilter periodf1=new QFilter("period", "=", period1.get("id"));
			Object periodid = null;
			if(period2 != null){
				periodid=period2.get("id");
			}
			// When there is no previous period, the filter compares period with null.
			QFilter periodf2=new QFilter("period","=",periodid);
			DynamicObject bookOksbyperiod1 = QueryServiceHelper.queryOne("gl_closestate" , "closedate,period.periodyear year,period.periodnumber month",
					new QFilter[]{companyFilter, periodf1, subSysFilter});
			DynamicObject bookOksbyperiod2 = QueryServiceHelper.queryOne("gl_closestate", "closedate,period.periodyear year,period.periodnumber month",
					new QFilter[]{companyFilter,periodf2, subSysFilter});
			
			// index 0: this period, index 1: previous period
			DynamicObject[] datas = new DynamicObject[2];
			datas[0] = bookOksbyperiod1;
			datas[1] = bookOksbyperiod2;
			// Index 0 of each returned array is for this period and index 1 for the previous one;
			// all values are 0 when a closestate row is missing.
			Map<String ,int[]> closeTime = getCloseTime(day.getInt("closeday"), datas);
			int[] hours = closeTime.get("hours");
			int[] days = closeTime.get("days");
			int[] minites = closeTime.get("minites");
			double range = 0;
			// The range is the percentage by which the delay in days shrank against the previous
			// period. For example, 10 days late last time and 4 days now give (10 - 4) / 10 * 100
			// = 60. The value is negative when this period was later, and it stays 0 unless both
			// day counts are non-zero.
			if(days[0] != 0 && days[1] != 0){
				range= Math.rint((float) (days[1]-days[0])/days[1] * 100) ;
			}
			SeqAccountBookinfo seqAccountBookinfo = new SeqAccountBookinfo();
			seqAccountBookinfo.setCompany(bookEntry.get("company").toString());
			// The text lists the non-zero days and hours, with minutes always shown. When days and
			// hours are both 0, no text is set.
			if(days[0] != 0 && hours[0] != 0) {
				seqAccountBookinfo.setThisclosetime(String.format(ResManager.loadKDString("%s天", "PeriodclosemonitorPlugin_9", "fi-gl-formplugin"), String.valueOf(days[0]))
						+ String.format(ResManager.loadKDString("%s小时", "PeriodclosemonitorPlugin_10", "fi-gl-formplugin"), String.valueOf(hours[0]))
						+ String.format(ResManager.loadKDString("%s分钟", "PeriodclosemonitorPlugin_11", "fi-gl-formplugin"), String.valueOf(minites[0])));
			} else if(days[0] == 0 && hours[0] != 0) {
				seqAccountBookinfo.setThisclosetime(String.format(ResManager.loadKDString("%s小时", "PeriodclosemonitorPlugin_10", "fi-gl-formplugin"), String.valueOf(hours[0]))
						+ String.format(ResManager.loadKDString("%s分钟", "PeriodclosemonitorPlugin_11", "fi-gl-formplugin"), String.valueOf(minites[0])));
			} else if(hours[0] == 0 && days[0] != 0) {
				seqAccountBookinfo.setThisclosetime(String.format(ResManager.loadKDString("%s天", "PeriodclosemonitorPlugin_9", "fi-gl-formplugin"), String.valueOf(days[0]))
						+ String.format(ResManager.loadKDString("%s分钟", "PeriodclosemonitorPlugin_11", "fi-gl-formplugin"), String.valueOf(minites[0])));
			}
			if(days[1] != 0 && hours[1] != 0) {
				seqAccountBookinfo.setLastclosetime(String.format(ResManager.loadKDString("%s天", "PeriodclosemonitorPlugin_9", "fi-gl-formplugin"), String.valueOf(days[1]))
						+ String.format(ResManager.loadKDString("%s小时", "PeriodclosemonitorPlugin_10", "fi-gl-formplugin"), String.valueOf(hours[1]))
						+ String.format(ResManager.loadKDString("%s分钟", "PeriodclosemonitorPlugin_11", "fi-gl-formplugin"), String.valueOf(minites[1])));
			} else if(days[1] == 0 && hours[1] != 0) {
				seqAccountBookinfo.setLastclosetime(String.format(ResManager.loadKDString("%s小时", "PeriodclosemonitorPlugin_10", "fi-gl-formplugin"), String.valueOf(hours[1]))
						+ String.format(ResManager.loadKDString("%s分钟", "PeriodclosemonitorPlugin_11", "fi-gl-formplugin"), String.valueOf(minites[1])));
			} else if(hours[1] == 0 && days[1] != 0) {
				seqAccountBookinfo.setLastclosetime(String.format(ResManager.loadKDString("%s天", "PeriodclosemonitorPlugin_9", "fi-gl-formplugin"), String.valueOf(days[1]))
						+ String.format(ResManager.loadKDString("%s分钟", "PeriodclosemonitorPlugin_11", "fi-gl-formplugin"), String.valueOf(minites[1])));
			}

			seqAccountBookinfo.setRange(range);
			seqAccountBookinfo.setClosedate(bookEntry.getString("closedate"));
			seqAccountBookinfo.setBooktype(bookEntry.getLong("accountbooks"));
			seqAccountBookinfo.setCloseUserId(bookEntry.getLong("closeuser"));
			bookList.add(seqAccountBookinfo);
		}
		
		Collections.sort(bookList, new Comparator<SeqAccountBookinfo>(){
			// Sorts by range ascending. Collections.sort is stable, so entries with equal ranges
			// keep their query order.
			@Override
			public int compare(SeqAccountBookinfo book1, SeqAccountBookinfo book2) {
				if(book1.getRange() == book2.getRange()){
					return 0;
				}else if(book1.getRange() > book2.getRange()) {
					return 1;
				} else{
					return -1;
				}			}
		
		});
		
		int n=bookList.size();
		if(n == 0){
			return;
		}
		if("asc".equals(seq)){
			for(int i = 0; i < n; i++){
				int rowKey = model.createNewEntryRow("entryentity");
				model.setValue("company", bookList.get(i).getCompany(), rowKey);
				model.setValue("thisclosetime", bookList.get(i).getThisclosetime(), rowKey);
				model.setValue("lastclosetime", bookList.get(i).getLastclosetime(), rowKey);
				// The range cell stays empty when there is no close-time text and the range is 0,
				// as for entries created by addDefaultSeqAccountBookInfo.
				if (bookList.get(i).getThisclosetime() == null && bookList.get(i).getRange() == 0) {
					model.setValue("range", null, rowKey);
				} else {
					model.setValue("range", bookList.get(i).getRange() + "%", rowKey);
				}
				model.setValue("closedate", bookList.get(i).getClosedate(), rowKey);
				model.setValue("accountbooks", bookList.get(i).getBooktype(), rowKey);
				model.setValue("closeuser", bookList.get(i).getCloseUserId(), rowKey);
			}
		} else if("desc".equals(seq)){
			// Descending order is the ascending list walked from its end.
			for(int x = n-1; x >= 0; x--){
				int rowKey = model.createNewEntryRow("entryentity");
				model.setValue("company", bookList.get(x).getCompany(), rowKey);
				model.setValue("thisclosetime", bookList.get(x).getThisclosetime(), rowKey);
				model.setValue("lastclosetime", bookList.get(x).getLastclosetime(), rowKey);
				if (bookList.get(x).getThisclosetime() == null && bookList.get(x).getRange() == 0) {
					model.setValue("range", null, rowKey);
				} else {
					model.setValue("range", bookList.get(x).getRange() + "%", rowKey);
				}
				model.setValue("closedate", bookList.get(x).getClosedate(), rowKey);
				model.setValue("accountbooks", bookList.get(x).getBooktype(), rowKey);
				model.setValue("closeuser", bookList.get(x).getCloseUserId(), rowKey);
			}
		}
	}
	
	/**
	 * Builds an entry for companies whose close day is 0, carrying only the company, close date,
	 * book type and closing user, with no times or range set.
	 */
	private SeqAccountBookinfo addDefaultSeqAccountBookInfo(DynamicObject bookEntry) {
		SeqAccountBookinfo seqAccountBookinfo = new SeqAccountBookinfo();
		seqAccountBookinfo.setCompany(bookEntry.get("company").toString());
		seqAccountBookinfo.setClosedate(bookEntry.getString("closedate"));
		seqAccountBookinfo.setBooktype(bookEntry.getLong("accountbooks"));
		seqAccountBookinfo.setCloseUserId(bookEntry.getLong("closeuser"));
		return seqAccountBookinfo;
	}
	
	/**
	 * For each non-null closestate row, it builds the due date from the row's year and month and
	 * the close day. It then returns the whole days by which the close date passed it, the hour
	 * past 08:00 and the minute. Example: close day 20 and period 3 of year Y give a due date of
	 * March 20. A close on March 25 at 14:30 gives 5 days, 6 hours and 30 minutes.
	 */
	private Map<String,int[]> getCloseTime(int day, DynamicObject[] datas) {
		Map<String, int[]> closetime=new HashMap<String, int[]>();
		int[] days=new int[]{0,0};
		int[] hours = new int[]{0,0};
		int[] minites = new int[] {0,0};
		Date d = null;
		Calendar c_date = null;
		Calendar c = null;
		for(int i = 0; i < datas.length; i++ ){
			DynamicObject data=datas[i];
			if(data != null){
				d = data.getDate("closedate");
				c_date = Calendar.getInstance();
				c_date.setTime(d);
				c = Calendar.getInstance();
				// close days after the 15th fall in the period's own month, earlier ones in the following month
				if(day>15){
					c.set(data.getInt("year"), data.getInt("month")-1, day);
				} else {
					if(data.getInt("month") < 12){
						c.set(data.getInt("year"), data.getInt("month"), day);
					}else{
						c.set(data.getInt("year")+1, 0, day);
					}
				}
				// Within one year, the difference of days-of-year is used, which is negative when
				// the close came before the due date. If the close date lies in an earlier year
				// than the due date, days stays 0.
				if(c_date.get(Calendar.YEAR) == c.get(Calendar.YEAR)){
					days[i] = c_date.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
				} else if(c_date.get(Calendar.YEAR) > c.get(Calendar.YEAR)){
					Calendar endPeriod = Calendar.getInstance();
					endPeriod.set(c.get(Calendar.YEAR), 11, 31);
					// Days left in the due year plus the close date's day of the year. Example:
					// due December 20 in a non-leap year and closed January 3 give 365 - 354 + 3 =
					// 14.
					int residue = endPeriod.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
					days[i] = residue + c_date.get(Calendar.DAY_OF_YEAR);
				}
				
				hours[i] = c_date.get(Calendar.HOUR_OF_DAY);
				// Hours up to 08:00 count as 0, and later hours count from 08:00; 14:30 gives 6.
				if(hours[i]>8){
					hours[i] = hours[i] - 8;
				} else{
					hours[i] = 0;
				}
				minites[i] =c_date.get(Calendar.MINUTE);
			}
		}
			closetime.put("days", days);
			closetime.put("hours", hours);
			closetime.put("minites", minites);
			return closetime;
	}

	/**
	 * Cached period containing today's date. A null result is not stored, so the query runs again
	 * on the next call.
	 */
	private DynamicObject currentPeriod = null;
	private DynamicObject getCorrentPeriod() {
		if(currentPeriod == null) {
			Date datetime = new Date();
			QFilter periodf1 = new QFilter("begindate", "<=", datetime);
			QFilter periodf2 = new QFilter("enddate", ">=", datetime);
			QFilter[] filter = {periodf1, periodf2};
			currentPeriod = QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber", filter);
		}
		return currentPeriod;
	}

	/**
	 * Builds two button metadata objects from the user's theme color. The clicked button is filled
	 * with the theme color and has white text. Its partner is white, with theme-colored text and a
	 * one-pixel theme-colored border. Both are then pushed to the view, so the pair always shows
	 * one active and one inactive button. Keys other than asc and desc change nothing.
	 */
	private void updateButtonStyle(Button ct) {
		String userId = RequestContext.get().getUserId();
		long lUserId1 = Long.parseLong(userId);
		Map<String, Object> themeMap = UserServiceHelper.getUserThemeNumAndVer(lUserId1);
		 String[] color={(String) themeMap.get("color"),"#ffffff"};
		ButtonAp btn1 = new ButtonAp();
		btn1.setForeColor(color[1]);
		btn1.setBackColor(color[0]);
		btn1.setHeight(new LocaleString("22px"));
		Style style1 = new Style();
		Border border1 = new Border();
		String border = "0px_solid";
		border1.setBottom(border);
		border1.setTop(border);
		border1.setLeft(border);
		border1.setRight(border);
		style1.setBorder(border1);
		Margin margin = new Margin();
		margin.setTop("0px");
		margin.setLeft("0px");
		margin.setRight("0px");
		margin.setBottom("0px");
		style1.setMargin(margin);
		btn1.setStyle(style1);
		
		ButtonAp btn2 = new ButtonAp();
		btn2.setForeColor(color[0]);
		btn2.setBackColor(color[1]);
		btn2.setHeight(new LocaleString("22px"));
		Style style2 = new Style();
		Border border2 = new Border();
		String border_2 = "1px_solid_"+color[0];
		border2.setBottom(border_2);
		border2.setTop(border_2);
		border2.setLeft(border_2);
		border2.setRight(border_2);
		style2.setBorder(border2);
		style2.setMargin(margin);
		btn2.setStyle(style2);
		
		if ("asc".equals(ct.getKey())) {
			LocaleString name1 = new LocaleString(ResManager.loadKDString("升序", "PeriodclosemonitorPlugin_12", "fi-gl-formplugin"));
			btn1.setName(name1);
			btn1.setKey(ct.getKey());
			LocaleString name2 = new LocaleString(ResManager.loadKDString("降序", "PeriodclosemonitorPlugin_13", "fi-gl-formplugin"));
			btn2.setName(name2);
			btn2.setKey("desc");

			this.getView().updateControlMetadata(ct.getKey(), btn1.createControl());
			this.getView().updateControlMetadata("desc", btn2.createControl());
		} else if ("desc".equals(ct.getKey())) {
			LocaleString name1 = new LocaleString(ResManager.loadKDString("降序", "PeriodclosemonitorPlugin_13", "fi-gl-formplugin"));
			btn1.setName(name1);
			btn1.setKey(ct.getKey());
			LocaleString name2 = new LocaleString(ResManager.loadKDString("升序", "PeriodclosemonitorPlugin_12", "fi-gl-formplugin"));
			btn2.setName(name2);
			btn2.setKey("asc");

			this.getView().updateControlMetadata(ct.getKey(), btn1.createControl());
			this.getView().updateControlMetadata("asc", btn2.createControl());
		}
	}
	
	/**
	 * Gives the days from today to the next close day. For example, on day 10 of a 30-day month,
	 * close day 25 gives 15 and close day 5 gives 5 + 20 = 25. A close day beyond this month's
	 * length counts to the month end. A passed close day at or beyond next month's length counts
	 * to next month's end; for example, on day 31 with close day 30 and a 30-day next month, the
	 * result is 30.
	 */
	private int getLeftDays(int lastCloseDay){
		int leftDays=0;
		Calendar cal1=Calendar.getInstance();
		int nowDay=cal1.get(Calendar.DAY_OF_MONTH);
		int maxDays=cal1.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal1.add(Calendar.MONTH, 1);
		int nextMonthMaxDays=cal1.getActualMaximum(Calendar.DAY_OF_MONTH);
		if(lastCloseDay>maxDays){
			leftDays=(maxDays)-(nowDay);
		}else if(lastCloseDay >= nowDay){
			leftDays=lastCloseDay-nowDay;
		}else if(lastCloseDay >= nextMonthMaxDays){
			leftDays = nextMonthMaxDays + (maxDays-nowDay);
		}else{
			leftDays=lastCloseDay+(maxDays-nowDay);
		}
		return leftDays;
	}
	
	private int getYear(){
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	private boolean hasAllGlOrgPerm() {
		// Asks whether the user holds the permission item on gl_accountbook for every org in the
		// gl app.
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		return PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), appId, "gl_accountbook", "47150e89000000ac").hasAllOrgPerm();
	}

	/**
	 * Returns an empty list when the gl app grants all orgs. Otherwise it returns the gl orgs,
	 * with the fibd app's orgs added unless fibd grants all orgs. The list may hold duplicates.
	 * Because an empty result can also mean no orgs, callers check hasAllGlOrgPerm before using
	 * it.
	 */
	public List<Long> getPermissionOrg() {
		String useId = RequestContext.get().getUserId();
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		HasPermOrgResult glBook = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(useId)), appId, "gl_accountbook", "47150e89000000ac");
		List<Long> orgIds = new ArrayList<Long>();
		if (!glBook.hasAllOrgPerm()) {
		    orgIds = glBook.getHasPermOrgs();
		}
		appId = AppMetadataCache.getAppInfo("fibd").getId();
		HasPermOrgResult oldPerm = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(useId)), appId, "gl_accountbook", "47150e89000000ac");
		if (!glBook.hasAllOrgPerm() && !oldPerm.hasAllOrgPerm()) {
			if(orgIds != null){
				orgIds.addAll(oldPerm.getHasPermOrgs());
			}else{
				orgIds = oldPerm.getHasPermOrgs();
			}
		}

		return orgIds;
	}

}
