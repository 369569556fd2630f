/*
 * Shows the outcome of a period-close check for one accounting record. Creating the form reads the
 * serialized check items from a distributed cache under the "closeKey" custom param. It loads the
 * matching gl_closestate row and fills a failure grid, a success grid and summary labels. Book,
 * org and period ids go into the page cache so the failure-row buttons can later open the right
 * repair form. A running progress bar drives a clock display, and the close toolbar item sets the
 * record's line state, saves it, returns the company id to the parent and closes the view.
 */
package kd.fi.gl.formplugin;

import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLApp;

/**
 * 期末结账详情插件
 */
public class PeriodclosedetailsPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, ProgresssListener {

	// 失败分录Key
	private static final String FAIL_ENTRY_KEY = "entryentity_err";
	
	// 失败分录时的卡片字段Key
	private static final String FAIL_CARD_KEY_MESSAGE_CARD = "message_card";
	/**
	 * Field keys on each failure row that hold the target form's query string and form number,
	 * which click reads to decide where to jump.
	 */
	private static final String FAIL_CARD_KEY_FORMQUERY_CARD = "formquery_card";
	private static final String FAIL_CARD_KEY_FORMNUMBER_CARD = "formnumber_card";

	// 处理按钮
	private static final String BTN_HANDLE = "handlebtn";
	/**
	 * Shows the row's stored message, except for the two reconciliation forms, which open the form
	 * instead.
	 */
	private static final String BTN_DETAILS = "detailsbtn";
	
	// 回调用到的custom参数model
	private static final String CUSTOM_PARAMS_KEY_MODEL= "model";
	
	// 页面缓存的key值
	private static final String PAGE_CACHE_ORG_ID = "orgId";
    /**
     * Page cache keys written by initCheckItemCard only after its checks pass; click reads them
     * and treats blanks as missing.
     */
    private static final String PAGE_CACHE_ACCOUNTBOOKS = "accountbooks";
    private static final String PAGE_CACHE_PERIOD = "period";
    
    /**
     * For these two form numbers, both the handle and details buttons open the form and pass the
     * row's query string under the "model" custom param.
     */
    private static final String AI_RECONCILIATION_RST_FST="ai_reconciliation_rst_fst";
    private static final String FMR_RECONCILIATION_RST_FST="frm_reconciliation_rst_fst";

	/**
	 * Distributed cache of the periodClose module; initCheckItemCard reads the serialized check
	 * items from it.
	 */
	private DistributeCache cache;

	public PeriodclosedetailsPlugin(){
		this.cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
	}

	@Override
	public void initialize() {
		super.initialize();
		// The bar is started only so that its periodic onProgress callbacks can refresh the clock
		// labels through setCurDate.
		ProgressBar bar = this.getControl("clockprogress");
		bar.addProgressListener(this);
		bar.start();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both row buttons and "buttonap" go to click; only the two row button keys lead to any
		// action there.
		this.addClickListeners(new String[] { "buttonap", BTN_HANDLE, BTN_DETAILS });
		this.addItemClickListeners(new String[] {"toolbarap" });
	}

	/**
	 * 失败分录上的按钮绑定事件，点击执行跳转到要修复的界面
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Control) {
			// 获取当前行的指定栏位的值
			Control control = (Control) source;
			String key = control.getKey();
            EntryGrid billList = this.getControl(FAIL_ENTRY_KEY);
            // Only the first selected row is used; an empty selection or an index of -1 means no
            // row, so nothing happens.
            int[] selectRows = billList.getEntryState().getSelectedRows();
            if (selectRows.length <= 0 || selectRows[0] == -1) {
                return;
            }
			DynamicObject dyn = this.getModel().
					getEntryRowEntity(FAIL_ENTRY_KEY, selectRows[0]);
			if(dyn == null) {
				return;
			}
			String periodStr = this.getPageCache().get(PAGE_CACHE_PERIOD);
			// Falls back to 0 when the page cache has no period, which happens when
			// initCheckItemCard returned early.
			Long periodId = StringUtils.isBlank(periodStr)?0:Long.parseLong(periodStr);
			String formNumber = dyn.getString(FAIL_CARD_KEY_FORMNUMBER_CARD);
			String queryContitions = dyn.getString(FAIL_CARD_KEY_FORMQUERY_CARD);
			// 执行跳转操作
			if (key.equals(BTN_HANDLE)) {
				if ("gl_voucherbreakpoint".equals(formNumber)) {
				    String bookStr = this.getPageCache().get(PAGE_CACHE_ACCOUNTBOOKS);
                    String orgStr = this.getPageCache().get(PAGE_CACHE_ORG_ID);
                    // The breakpoint form is opened only when both book and org ids were cached;
                    // otherwise the click does nothing.
                    if (StringUtils.isNotBlank(bookStr) && StringUtils.isNotBlank(orgStr)) {
                        ClosePeriodUtils.createVoucherBreakPoingOnCloseDetail(Long.valueOf(bookStr),
                            Long.valueOf(orgStr), periodId, this.getView());
                    }
                } else if (AI_RECONCILIATION_RST_FST.equals(formNumber) || FMR_RECONCILIATION_RST_FST.equals(formNumber)) {
					Map<String, Object> customParams = new HashMap<String, Object>(1);
					customParams.put(CUSTOM_PARAMS_KEY_MODEL, queryContitions);
					ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, this.getView());
                } else if ("gl_voucher".equals(formNumber)) {
                    QFilter filter = null;
                    try {
                        // The row stores the voucher-list filter as a serialized QFilter string;
                        // any parse failure becomes a GLException with a localized message.
                        filter = QFilter.fromSerializedString(queryContitions);
                    } catch (Exception e) {
                        throw new GLException(GLErrorCode.common, 
                            ResManager.loadKDString("跳转凭证列表的过滤条件不存在。", "PeriodclosedetailsPlugin_0",
                                "fi-gl-formplugin", new Object[0]));
                    }
                    ClosePeriodUtils.createVoucherListOnCloseDetail(filter, periodId, this.getView());
                } else {
					// Any other form number is opened with the raw query string left unparsed.
					ClosePeriodUtils.createJumpInterfaceOnCloseDetail(formNumber, queryContitions, this.getView());
				}
			} else if (key.equals(BTN_DETAILS)) {
				if (AI_RECONCILIATION_RST_FST.equals(formNumber) || FMR_RECONCILIATION_RST_FST.equals(formNumber)) {
					Map<String, Object> customParams = new HashMap<String, Object>(1);
					customParams.put(CUSTOM_PARAMS_KEY_MODEL, queryContitions);
					ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, this.getView());
				} else {
					this.getView().showMessage(dyn.getString(FAIL_CARD_KEY_MESSAGE_CARD));
				}
			}
		}
	}

	/**
	 * 结账按钮，点击后更新结账状态并关闭当前界面
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();	
			if ("periodclosebtn".equals(itemKey)) {
				// Relies on initCheckItemCard having stored "accountId" in the page cache during
				// afterCreateNewData.
				String accountId = this.getPageCache().get("accountId");
				QFilter filter = new QFilter("id","=",Long.valueOf(accountId));
				QFilter[] filters = new QFilter[]{filter};
				// A full entity is loaded, not a query row, because it is modified and saved back.
				DynamicObject[] accountingentityColl = BusinessDataServiceHelper.load("gl_closestate", "id, company, thisclosetime, linestate,entryentity.checkitem, entryentity.checkstate, entryentity.formquery, entryentity.formnumber, entryentity.message, entryentity.menuid", filters);
				if(accountingentityColl != null && accountingentityColl.length>0) {
					// The line state is set to "2" only when the record exists; the view closes
					// either way.
					accountingentityColl[0].set("linestate", "2");
					SaveServiceHelper.save(accountingentityColl);
					// The parent form receives the company's primary key as the returned data.
					this.getView().returnDataToParent(accountingentityColl[0].getDynamicObject("company").getPkValue());
				}
				this.getView().close();
			}
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// Fills the clock labels once at creation, before the first progress tick.
		this.setCurDate();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// 期末结账检查项赋值先放在afterCreateNewData，否则无法赋值
		// 返回期间
		Long period = initCheckItemCard();
		if (period != null && period.longValue() != 0) {
			this.setCurPeriod(period);
			int rowcount_err = getModel().getEntryRowCount("entryentity_err");
			int rowcount_suc = getModel().getEntryRowCount("entryentity_suc");
			// An empty grid is replaced by its placeholder panel: "default_mid" for failures and
			// "default_but" for successes.
			if (rowcount_err == 0) {
				this.getView().setVisible(Boolean.TRUE, "default_mid");
				this.getView().setVisible(Boolean.FALSE, "errcheckflex");
			}
			if (rowcount_suc == 0) {
				this.getView().setVisible(Boolean.TRUE, "default_but");
				this.getView().setVisible(Boolean.FALSE, "succheckflex");
			}
			// 检查任务进来，需要隐藏结账按钮
			if (this.getView().getFormShowParameter().getCustomParam("checkItems") != null) {
				getView().setVisible(Boolean.FALSE, "periodclosebtn");
			}
		} else if (period == null || period.longValue() == 0){
			getView().setVisible(Boolean.FALSE, "periodclosebtn");
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("结账操作未执行完成，请稍后再试。", "PeriodclosedetailsPlugin_9",
									GLApp.instance.formpluginModule(), new Object[0]));
		}
				
	}
	
	/**
	 * 根据菜单id获取菜单信息
	 * @param menuId
	 * @return
	 */
	private Map<String, String> getMenuInfo(String menuId) {
		List<String> menuIDList = new ArrayList<String>(1);
		menuIDList.add(menuId);
		List<Map<String, String>> list = getMenuInfo(menuIDList);
		// Yields an empty map when no menu info is found, so callers' map.get returns null instead
		// of failing.
		return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
	}
	
	/**
	 * 根据菜单id列表获取菜单信息
	 * @param menuIdList
	 * @return
	 */
	private List<Map<String, String>> getMenuInfo(List<String> menuIdList) {
		List<Map<String, String>> menuInfoList = new ArrayList<Map<String, String>>(menuIdList.size());
		return menuInfoList;
	}
	
	/**
	 * 设置当前期间
	 */
	private void setCurPeriod(Long period) {
		QFilter filter = new QFilter("id","=", period);
		QFilter[] filters = new QFilter[]{filter};
		// Only the first row of the result is used, so the period id must exist in bd_period.
		DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id,begindate,enddate,periodyear,periodnumber",filters);
		int periodyear = (int) periodColl.get(0).get("periodyear");
		int periodnumber = (int) periodColl.get(0).get("periodnumber");
		Label periodLabe = this.getControl("periodlabe");
		Label yearLabe = this.getControl("yearlabe");
		// Periods and years are inserted into localized templates, e.g. period number 3 becomes
		// "3期".
		periodLabe.setText(String.format(ResManager.loadKDString("%s期", "PeriodclosedetailsPlugin_1", "fi-gl-formplugin", new Object[0]), (periodnumber + "")));
		yearLabe.setText(String.format(ResManager.loadKDString("%s年", "PeriodclosedetailsPlugin_2", "fi-gl-formplugin", new Object[0]), (periodyear + "")));
	}
	
	public String getWeek(Date date) {
		// The weekday language follows the request language: zh_CN maps to CHINA, zh_TW to TAIWAN
		// and anything else to US, where "EEEE" yields a full name such as "Monday".
		Lang lang = RequestContext.get().getLang();
		Locale locale = Locale.US;
		if(Lang.zh_CN.equals(lang)) {
			locale = Locale.CHINA;
		}else if(Lang.zh_TW.equals(lang)) {
			locale = Locale.TAIWAN;
		}
		return new SimpleDateFormat("EEEE", locale).format(date);
	}
	
	public Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		ParsePosition pos = new ParsePosition(0);
		// Parsing with a ParsePosition returns null on bad input instead of throwing; the pattern
		// reads the day first, then the month, then a four-digit year.
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		this.setCurDate();
	}
	
	/**
	 * 获取当前时间并显示
	 */
	private void setCurDate() {
		Date date = new Date();
		Long userID = Long.valueOf(RequestContext.get().getUserId());
		FormatObject formatObject = InteServiceHelper.getUserFormat(userID);
		Format formatter2 = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
		// The time label uses a 24-hour "HH:mm" format; the date label uses the user's own date
		// format followed by two spaces and the weekday.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String hms = formatter.format(date);
		String hms2 = formatter2.format(date);
		String day = getWeek(date);
		Label timeLabe = this.getControl("timelabe");
		Label dateLabe = this.getControl("datelabe");
		timeLabe.setText(hms);
		dateLabe.setText(hms2+"  "+day);
	}
	
	
	private Long initCheckItemCard() {
		
		// The key is built by string concatenation, so a missing "closeKey" param looks up the
		// literal key "null".
		String checkItemsStr = this.cache.get(this.getView().
				getFormShowParameter().getCustomParams().get("closeKey") + "");
		if (StringUtils.isBlank(checkItemsStr)) {
			// Returning 0 makes afterCreateNewData hide the close button and show the "not
			// finished" notification.
			return 0L;
		}
		
		FormShowParameter parameter = this.getView().getFormShowParameter();
	    Map<String, Object> customParams = parameter.getCustomParams();
	    Object accountIdObj = customParams.get("accountId");
	    // Stored for itemClick, which later reloads and saves the same gl_closestate row.
	    this.getPageCache().put("accountId", String.valueOf(accountIdObj));
	    QFilter filter = new QFilter("id","=",Long.valueOf(Long.parseLong(accountIdObj.toString())));
	    QFilter[] filters = new QFilter[]{filter};
		DynamicObjectCollection closestateColl = QueryServiceHelper.query("gl_closestate", "id, company, subsysformnum, accountbooks, period, thisclosetime,closedetails",filters);
		if (closestateColl.size() == 0) {
			return null;
		}
		Long companyid = closestateColl.get(0).getLong("company");
		Object curPeriod = this.getView().getFormShowParameter().getCustomParam("curperiod");
		// An explicit "curperiod" custom param overrides the period stored on the close-state row.
		Long period = StringUtils.isBlank(curPeriod) ? closestateColl.get(0).getLong("period") : Long.parseLong(curPeriod.toString());
		if (StringUtils.isEmpty(checkItemsStr)) {
			checkItemsStr = (customParams.get("checkItems") == null) ? "" : customParams.get("checkItems").toString();
		}
		// The cached string is a serialized bd_closecheckitem entity whose "entryentity" rows are
		// the individual check results.
		DynamicObject checkItemsObj = (DynamicObject) DataEntitySerializer.deSerializerFromString(checkItemsStr,
				EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
		DynamicObjectCollection checkItemColl = checkItemsObj.getDynamicObjectCollection("entryentity");
		if (checkItemColl.size() == 0) {
			return null;
		}
		this.getPageCache().put(PAGE_CACHE_ACCOUNTBOOKS, closestateColl.get(0).getString("accountbooks"));
		this.getPageCache().put(PAGE_CACHE_ORG_ID, String.valueOf(companyid));
		this.getPageCache().put(PAGE_CACHE_PERIOD, String.valueOf(period));
		QFilter comFilter = new QFilter("id","=",companyid);
		QFilter[] comFilters = new QFilter[]{comFilter};
		DynamicObject companyObj = QueryServiceHelper.queryOne("bos_org", "id, name",comFilters);
		String companyName = companyObj.getString("name");
		// The "thisclosetime" value is taken as a duration in milliseconds and shown as hh:mm:ss.
		Long thisclosetime = closestateColl.get(0).getLong("thisclosetime");
		String time = converLongTimeToStr(thisclosetime);
		// A checkstate of "0" adds a failure row and "1" a success row; any other value counts
		// only toward itemNum. For example, 5 items with two "0" and two "1" give labels reading 5
		// checked, 2 with problems, 2 without.
		int itemNum = checkItemColl.size(), errNum = 0, sucNum = 0;
		for(int i = 0; i < checkItemColl.size(); i++) {
			DynamicObject checkItemObj = checkItemColl.get(i);
			String checkstate = checkItemObj.getString("checkstate");
			if ("0".equals(checkstate)) {
				genErrItemCard(checkItemObj);
				errNum++;
			} else if ("1".equals(checkstate)) {
				genSucItemCard(checkItemObj);
				sucNum++;
			}
		}
		this.setLabe(companyName, time, itemNum + "", errNum + "", sucNum + "");
		return period;
	}

	private void genErrItemCard(DynamicObject closestateObj) {
		// 0  依次从后台获取检查项信息
		String checkname = closestateObj.getString("checkitem");
		String formquery = closestateObj.getString("formquery");
		String formnumber = closestateObj.getString("formnumber");
		String message = closestateObj.getString("message");
		String menuid = closestateObj.getString("menuid");
		// 1  通过菜单id获取图标
		Map<String, String> map = this.getMenuInfo(menuid);
		String  url = map.get("icon");
		String url3 = map.get("picon");
		url = StringUtils.isEmpty(url)? url3: url;
		// 2  通过菜单id获取菜单地址
		String rootUrl = UrlService.getDomainContextUrl();
		if (rootUrl.endsWith("/")) {
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		if (menuid.startsWith("/")) {
			menuid = rootUrl + menuid;
		} else {
			menuid = rootUrl + "/" + menuid;
		}
		
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		// Field order here must match the value order in addRow; "icon_err" receives the URL built
		// from the menu id.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("checkname_err", new Object[0]);
		vs.addField("formquery_card", new Object[0]);
		vs.addField("formnumber_card", new Object[0]);
		vs.addField("message_card", new Object[0]);
		vs.addField("icon_err", new Object[0]);
		vs.addRow(new Object[]{checkname, formquery, formnumber, message, menuid});
		// One row is added per call between beginInit and endInit, and the grid is refreshed right
		// after.
		model.batchCreateNewEntryRow("entryentity_err", vs);
		model.endInit();
		this.getView().updateView("entryentity_err");
	}
	
	private void genSucItemCard(DynamicObject closestateObj) {
		// 0  依次从后台获取检查项信息
		String checkname = closestateObj.getString("checkitem");
		String menuid = closestateObj.getString("menuid");
		// 1  通过菜单id获取图标
		Map<String, String> map = this.getMenuInfo(menuid);
		String  url = map.get("icon");
		String url3 = map.get("picon");
		url = StringUtils.isEmpty(url)? url3: url;
		// 2  通过菜单id获取菜单地址
		String rootUrl = UrlService.getDomainContextUrl();
		if (rootUrl.endsWith("/")) {
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		if (menuid.startsWith("/")) {
			menuid = rootUrl + menuid;
		} else {
			menuid = rootUrl + "/" + menuid;
		}

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		// Same pattern as the failure row, but with only the name and the URL built from the menu
		// id.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("checkname_suc", new Object[0]);
		vs.addField("icon_suc", new Object[0]);
		vs.addRow(new Object[]{checkname,menuid});
		model.batchCreateNewEntryRow("entryentity_suc", vs);
		model.endInit();
		this.getView().updateView("entryentity_suc");
	}
	
	public Map<String, String> mapStringToMap(String mapStr) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Expects a "{k=v, k2=v2}" shape: the first and last characters are dropped, then the
			// string is split on commas and each pair on "=".
			mapStr = mapStr.substring(1, mapStr.length() - 1);
			String[] strs = mapStr.split(",");
			for (String pair : strs) {
				String key = pair.split("=")[0];
				String value = "";
				try {
					value = pair.split("=")[1];
					// Splitting on "=" breaks operators apart: "op=!=" gives "!" and is restored
					// to "!=", while "op==" leaves no value part, so the catch sets "=".
					if ("!".equals(value) || "<".equals(value) || ">".equals(value)) {
						value = value + "=";
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					value = "=";
				}
				// 过滤条件名称中有些存在空格
				map.put(key.trim(), value.trim());
			}
		} catch (Exception e) {
			// On any other failure, such as a null or too-short string, a message is shown and the
			// pairs parsed so far are returned.
			this.getView().showMessage(ResManager.loadKDString("过滤条件有误，打开表单失败。", "PeriodclosedetailsPlugin_3", "fi-gl-formplugin", new Object[0]));
		}
		return map;
	}
	
	/**
	 * 对整体进行赋值，标签名称、时间、检查项数量
	 * @param companyName
	 * @param time
	 * @param itemNum
	 * @param errNum
	 * @param sucNum
	 */
	private void setLabe(String companyName, String time, String itemNum, String errNum, String sucNum) {
		Label  orgindex= this.getControl("orgindex");
		orgindex.setText(companyName);
		Label timeconsuminglabel = this.getControl("timeconsuminglabel");
		timeconsuminglabel.setText(time);
		Label errorlabe = this.getControl("errorlabe");
		// Both counts are passed as strings into a positional template, e.g. itemNum "5" and
		// errNum "2".
		errorlabe.setText(String.format(ResManager.loadKDString("共检查%1$s项内容，以下%2$s项有问题","PeriodclosedetailsPlugin_4","fi-gl-formplugin",new Object[0]), itemNum, errNum));
		Label suclabe = this.getControl("suclabe");
		suclabe.setText(String.format(ResManager.loadKDString("以下%s项无问题","PeriodclosedetailsPlugin_7","fi-gl-formplugin",new Object[0]), sucNum));
	}

	/** 
	* @Description: 将long型的时间转化为String类型 
	* @Param: [time] 
	* @return: java.lang.String 
	*/
	public static String converLongTimeToStr(long time) {
		int ss = 1000;
		int mi = ss * 60;
		int hh = mi * 60;

		// Hours are not wrapped into days, so large values show more than two hour digits. For
		// example, 3,725,000 ms gives 1 hour, 125,000 ms left gives 2 minutes, and 5,000 ms left
		// gives 5 seconds, producing "01:02:05".
		long hour = (time) / hh;
		long minute = (time - hour * hh) / mi;
		long second = (time - hour * hh - minute * mi) / ss;

		// Each part below 10 is zero-padded to two digits.
		String strHour = hour < 10 ? "0" + hour : "" + hour;
		String strMinute = minute < 10 ? "0" + minute : "" + minute;
		String strSecond = second < 10 ? "0" + second : "" + second;

		return strHour + ":" + strMinute + ":" + strSecond;
	}
}
