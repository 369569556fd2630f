/*
 * Drives a subsidiary-ledger report whose left tree lists accounting-dimension values and whose
 * right list shows the ledger rows for the tree row in focus. verifyQuery checks the filter and
 * calls createTreeEntryField, which turns the selected rows of the dimension entry into tree
 * columns and records two maps in the page cache. refreshEntryValue then fills the tree through
 * SubsidiaryLeftQuery, and verifyQuery submits the report list for the first tree row. Later tree
 * row clicks, exports and prints all rebuild the dimension filter with getRowEntityMap, which
 * needs the cached "keyMap" and so needs a query first. getEntityType and bindBaseData rebind the
 * dynamic tree columns on later entity-type requests, and processRowData post-processes each page
 * of report rows.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.enums.SubsiDiarySortFieldEnum;
import kd.fi.gl.report.subsidiary.SubsidiaryLeftQuery;
import kd.fi.gl.report.subsidiary.v2.SelectObjectUtil;
import kd.fi.gl.report.subsidiary.v2.display.SubsidiaryProcessRowDataHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.LeftTreeUtil;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * Listens for tree row clicks, cell clicks on the dimension entry and toolbar item clicks. Shared
 * state lives in the page cache rather than in instance fields, under keys such as "keyMap",
 * "paramMap", "treename", "firstHyperFormId", "firstQuery", "print" and one key per value-source
 * entity id.
 */
public class SubsiDiaryTreeFormRpt
extends AbstractReportFormPlugin
implements RowClickEventListener,CellClickListener,ItemClickListener
{
  private static final Log log=LogFactory.getLog(SubsiDiaryTreeFormRpt.class);
  private static final String SORTCOMBO="sortcombo";
  private static final String FIELDCOMBO="fieldcombo";
  private static final String CUSTOMSORTENTRY="customsortentry";
  /**
   * Columns hidden by setColumnVisible when the "showqty" filter is off.
   */
  private static final String list[]={ "measureunit", "debitqty", "creditqty", "endqty", "debitprice", "creditprice", "endprice" };
  /**
   * Price columns hidden when quantities are shown but the "p_showprice" system parameter is off
   * or unset.
   */
  private static final String listShow[]={ "debitprice", "creditprice", "endprice" };
  /**
   * Key of the left tree entry; entryKey below is the entry where the user picks accounting
   * dimensions and their show types.
   */
  private static final String treeEntryKey="treeentryentity";
  private static final String entryKey="entryentity";
  private static final String flexField="flexfield";
  private static final String SHOW_TYPE="showtype";
  private static final String groupStandard="groupstandard";
  /**
   * Field key "groupstandard_id", read as the id of the group standard chosen on a dimension row;
   * checkGroupStandard treats a value of 0 or less as no choice.
   */
  private static final String groupValue=groupStandard + "_id";
  private static final String FIELD_NAME="fieldname";

  /**
   * Caption that setColumnVisible gives the end-balance amount column in place of the
   * currency-specific caption.
   */
  private static LocaleString getTxtAmount(){                               
      return ResManager.getLocaleString("金额", "SubsiDiaryTreeFormRpt_0",  
          "fi-gl-formplugin");  
  }  
  
  /**
   * Used both as the key of the tree column in the tree entry and as the page cache key that names
   * the flex field shown as a tree.
   */
  private static final String treeName="treename";
  /**
   * Prefixes of the preset dynamic columns in the tree entry, numbered from 0 in selection order,
   * for example textfield0, basedata0, basedata1, assistantdata0.
   */
  private static final String PREFIX_TXT="textfield";
  private static final String PREFIX_BD="basedata";
  private static final String PREFIX_AD="assistantdata";

  @Override
  public void initialize() {
      super.initialize();
      // Binds the voucher filter panel to gl_voucher and offers it only the fields set up for
      // gl_rpt_subsidiaryledger.
      FilterGrid filterGrid = ((FilterGrid) this.getControl("voucherfiltergridap"));
      filterGrid.setEntityNumber("gl_voucher");
      setVoucherFilterFields(filterGrid);
      ReportList list = ((ReportList) this.getControl("reportlistap"));
      // Hyperlink click on a report row opens its voucher; rows with a blank voucherid or "0" open
      // nothing.
      list.addHyperClickListener(arg0 -> {
          int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
          IReportListModel reportModel = list.getReportModel();
          DynamicObject rowData = reportModel.getRowData(rowIndex);
          String voucherId = rowData.getString("voucherid");
          if(StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")){
              // Collects the voucher ids around the clicked row so the opened voucher view can
              // move between them.
              List<Object> voucherIdList = VoucherUtil.getVoucherIdList(reportModel, "voucherid", rowIndex);
              viewVoucher(voucherId,voucherIdList);
          }
      });
  	this.addItemClickListeners("toolbarap");
  }
  
  /**
   * Returns true only for a dimension of value type "1" whose value source id is bd_customer,
   * bd_supplier or bd_material; null input and the other value types give false.
   */
  public boolean isContainGroupAssist(DynamicObject fieldNameDyn){
  	if(fieldNameDyn != null){
  	 String valuetype = fieldNameDyn.getString("valuetype");
  	 if("1".equals(valuetype)){
  		 DynamicObject valueSource =fieldNameDyn.getDynamicObject("valuesource");
  		 return getGroupAssistKey().contains(valueSource.get("id"));
  	 }
  	}
  	return false;
  }
  
  /*
   * (non-Javadoc)
   * @see kd.bos.report.plugin.AbstractReportFormPlugin#afterQuery(kd.bos.entity.report.ReportQueryParam)
   */
  @Override
  public void afterQuery(ReportQueryParam queryParam) {
	  super.afterQuery(queryParam);
	  // Warns when ReportUtils reports that the voucher detail exceeded its limit, so the user
	  // knows subtotals are incomplete.
	  if(ReportUtils.checkIfDetailOutOfLimit(queryParam)) {
		  getView().showTipNotification(ResManager.loadKDString("查询范围的凭证数据量超出限制，超出限制的凭证不计入小计，仅计入总合计，如需显示全部数据，请使用导出功能。",  
				  "SubsiDiaryTreeFormRpt_100", GLApp.instance.formpluginModule()));  
	  }
  }
  
  @Override
  public void registerListener(EventObject e) {
	  super.registerListener(e);
	  //注册树控件监听
	  EntryGrid treeEntryGrid = this.getControl(treeEntryKey);
	  // Tree row clicks drive the right-hand report through entryRowClick.
	  treeEntryGrid.addRowClickListener(this);
	  //注册表单分类标准监听
	  EntryGrid entryGrid=this.getControl(entryKey);
	  // Cell clicks on the dimension entry reach cellClick, which fills the default group
	  // standard.
	  entryGrid.addCellClickListener(this);
      addClickListeners(new String[]{"fieldname","groupstandard"});
      this.addItemClickListeners("toolbarap");
  }
  
  /**
   * 设置凭证筛选面板
   * @param filterGrid
   */
  private void setVoucherFilterFields(FilterGrid filterGrid) {
      // The field list comes from the report field settings of gl_rpt_subsidiaryledger, the same
      // form id that the "setfield" toolbar item edits.
      List<String> filterFileds = ReportFieldSettingUtil.getFilterFieldConfigs("gl_rpt_subsidiaryledger");
      filterGrid.setFilterFieldKeys(filterFileds);
  }
  
  /**
   * 查看凭证
   * @param id
   * @param vhIds
   */
  public void viewVoucher(String id,List<Object> vhIds){
      // Takes the organisation from the form model; the id is parsed to a long, and the whole list
      // is passed so the voucher view can page through it.
      long orgId = ((DynamicObject) this.getModel().getValue("org"))
              .getLong("id");
      VoucherUtil.hyperVoucher(orgId,Long.parseLong(id), this.getView(), vhIds);
  }
  
	/**  
	 * 表头金额列样式设置  
	 */  
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
	  // Hides currency-specific columns when the chosen currency is the book's base currency and
	  // applies the quantity and price column rules.
	  FilterInfo filter=event.getQueryParam().getFilter();
	  String currency=filter.getString("currency");
	
	  AccountBookInfo book=AccSysUtil.getBookFromAccSys(filter.getLong("org"),filter.getLong("booktype"));
	  // Resolves the base currency from the "mulcur" setting, falling back to the book's base
	  // currency id.
	  long baseCurrency=MulCurReportUtil.getMulCurrency(filter.getString("mulcur"),filter.getLong("org"),filter.getLong("booktype"),book.getBaseCurrencyId());
	  boolean isBaseCurrency=false;
	  // Example: base currency id 1 and currency "1" or "basecurrency" give true; a base currency
	  // of 0 or a null currency leaves the flag false, so every column stays visible.
	  if (currency != null && baseCurrency !=0 ) {  
      //选择的是本币或本位币则隐藏原币字段
      isBaseCurrency="basecurrency".equals(currency) || currency.equals(String.valueOf(baseCurrency));
		} 
	  // The same flag is passed both as showCurrencyColumn and as isBaseCurrency.
	  setColumnVisible(event.getColumns(),isBaseCurrency,isBaseCurrency, filter.getBoolean("showqty"));
	}
  
  @Override
	  public void itemClick(ItemClickEvent evt){
	  super.itemClick(evt);
	  String itemKey = evt.getItemKey();
	  // Export "all" and "single" both go through syncExportAll; print preview prints the focused
	  // tree row and bar print prints all rows.
	  if("syncexportall".equals(itemKey)){
		  syncExportAll("all");
      } else if ("exportexcel".equals(itemKey)) {
          syncExportAll("single");
      }else if("printview".equals(itemKey)){
		  this.printOperationNew("single");
	  } else if("barprint".equals(itemKey)){
		  this.printOperationNew("all");
	  } else if("refresh".equals(itemKey)){
		   // Refresh re-fires the click on the first selected tree row, or on row 0 if none is
		   // selected, which reruns the right-hand query; with an empty tree it does nothing.
		   if(this.getModel().getEntryRowCount("treeentryentity")>0){
		        EntryGrid entryGrid=this.getControl("treeentryentity");
		        int rows[]=entryGrid.getSelectRows();
		        int row=0;
		        if(rows.length>0){
			       row=rows[0];
		        }
		        entryGrid.entryRowClick(row);
		        entryGrid.selectRows(row);
		   }
	  }else if("removebtn".equals(itemKey)){
		 // After rows of the dimension entry are removed, the conditional fields are shown or
		 // hidden again.
		 setVisibleAssistEntry();
	  } else if ("multipleorgexportall".equals(itemKey)) {
            String formId = this.getView().getFormShowParameter().getFormId();
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("gl_exportorg_setting");
            param.setCustomParam("formid", formId);
            // The current organisation id is passed serialized as a one-element list to the
            // multi-organisation export settings form.
            param.setCustomParam("orgParam", SerializationUtils.serializeToBase64(Collections.singletonList(this.getView().getModel().getValue("org_id"))));
            this.getView().showForm(param);
        } else if ("setfield".equals(itemKey)) {
			// Opening the field-setting form needs the form's "setting" permission; without it the
			// user gets an error and nothing opens.
			if (!AccSysUtil.isPerm(this.getView().getEntityId(), "3+T3DWZJF6/L")) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“设置”权限，请联系管理员。", "SubLedgerFormRpt_14", "fi-gl-formplugin"));
				return;
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("gl_report_field_seting");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("form_id", "gl_rpt_subsidiaryledger");
			this.getView().showForm(parameter);
		}
	  }
  /**
   * Records the time of the left-tree query stages under labels such as "queryLeftHg".
   */
  private final TimerFactory.Timer timer= TimerFactory.getTimer(this.getClass());
  /**
   * Page cache key holding the print scope ("single" or "all") while a print run is open;
   * closedCallBack removes it.
   */
  private static final String PRINT_FLAG_KEY="print";

  /**
   * Fills the left tree: keyMap keys become the tree-entry fields, a one-time drill-through flag
   * goes into the filter, SubsidiaryLeftQuery returns the rows, and they are loaded either flat by
   * createValue or as a multi-level tree.
   */
  private void refreshEntryValue(Map<String,String> keyMap, Map<String,Object> paramMap){
	     TableValueSetter vs=new TableValueSetter();
	     for (String key:keyMap.keySet()){
	    	 vs.addField(key);
	     }
	     AbstractFormDataModel model=(AbstractFormDataModel)this.getView().getModel();
	     //是否为科目余额表和辅助资料余额表穿透过来第一次查询
	     String hyperFormId = this.getView().getFormShowParameter().getParentFormId();
	     // On the first query after a drill-through from the account balance report, the parent
	     // form id goes to the left query and the page cache flag stops the branch from repeating.
	     if (("gl_rpt_accountbalance".equals(hyperFormId)) && (this.getPageCache().get("firstHyperFormId") == null)) {
	         paramMap.put("hyperFormId", hyperFormId);
	         this.getPageCache().put("firstHyperFormId", "false");
	         this.getQueryParam().getFilter().addFilterItem("firstHyperFormId", true);
	     } else if (("gl_rpt_assistbalance".equals(hyperFormId)) && (this.getPageCache().get("firstHyperFormId") == null)) {
	         paramMap.put("hyperFormId", hyperFormId);
	         this.getPageCache().put("firstHyperFormId", "false");
	         this.getQueryParam().getFilter().addFilterItem("firstHyperFormId", true);
            //非文本类型且未指定值的核算维度，过滤值补 0
	         List<FilterItemInfo> flexFilterItems = this.getQueryParam().getFilter().getFlexFilterItems();
	         List<String> flexfields = flexFilterItems.stream().map(x -> x.getPropName()).collect(Collectors.toList());
	         Map<String,String> flexFieldAndValueType = new HashMap<>(16);
	         QFilter flexFilter = new QFilter("flexfield", "in", flexfields);
             // Looks up the value type of each filtered flex field in bd_asstacttype so text
             // dimensions can be skipped below.
             DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "flexfield,number,valuesource,valuetype",flexFilter.toArray(), null);
            for (Row row : assistSet) {
                flexFieldAndValueType.put(row.getString("flexfield"),row.getString("valuetype"));
            }

           for (FilterItemInfo flexFilterItem : flexFilterItems) {
              Object value = flexFilterItem.getValue();
              if(value instanceof Set){
                  Set flexFilterItemValue = (Set)value;
                  if(flexFilterItemValue.isEmpty()){
                      String valueType = flexFieldAndValueType.get(flexFilterItem.getPropName());
                      if(valueType != null && !"3".equals(valueType)){
                          flexFilterItemValue.add(0L);
                      }
                  }
              }
           }
       }else {
            // Every later query, and any query not opened by drill-through, marks the filter with
            // firstHyperFormId false.
            this.getQueryParam().getFilter().addFilterItem("firstHyperFormId", false);
        }

      SubsidiaryLeftQuery leftQueryHelper=new SubsidiaryLeftQuery();
     // The data set is closed by try-with-resources; a null result clears the tree and returns
     // before any rows are built.
     try (DataSet ds = leftQueryHelper.query(this.getQueryParam(), paramMap)){
         timer.time("queryLeftHg");
         if(ds == null)
         {
             model.deleteEntryData(treeEntryKey);
             this.getView().updateView(treeEntryKey);
             return;
         }
         List<String> dsList = GLUtil.getDataSetCols(ds);
	     // When a group standard was chosen and a tree column exists, the plain treename column is
	     // swapped for an expression chosen by the display property stored in paramMap under the
	     // tree flex field.
	     if (paramMap.get("standardId") != null && (keyMap.get("treename") != null || paramMap.get("treename") !=null)){
             dsList.removeIf((x)->x.equals("treename"));
             String treeName = (String) paramMap.get("treename");
             String showType = (String) paramMap.get(treeName);
             //显示属性为名称或空值时，直接取名称列
             if ("name".equals(showType) || "".equals(showType)){
	    		 dsList.add("treename");
	    	 } else if ("number".equals(showType)){
	    		 dsList.add("treenumber" + "  " + "treename");
	    	 }else {
	    		 dsList.add("treename" + " + ',' + " + "treenumber" + "  " + "treename");
	    	 }
	     }
         // treenumber is needed only for the expression above, so it is dropped from the selected
         // columns.
         dsList.removeIf((x)->x.equals("treenumber"));
         DataSet result =ds.select(dsList.toArray(new String[0]));
	     // No tree column in either map means a flat list; otherwise the tree is built and
	     // collapsed from the "asstlevel" value, which defaults to 0.
	     if (keyMap.get("treename") == null && paramMap.get("treename") ==null){
             createValue(result,vs,model,keyMap);
             timer.time("create left entry2");
        }else{
            int level=0;
            if(paramMap.get("asstlevel")!=null){
                level=(int)paramMap.get("asstlevel");
            }
            leftQueryHelper.createMulTreeValue(result, vs, model,keyMap,this.getView());
            collapseEntry(level);
            timer.time("create left entry");
        }
     } catch (Exception e) {
    	 // Any failure in the query or the fill is logged and shown as an error notice with the
    	 // exception message instead of being thrown.
    	 log.error("SubsiDiaryTreeFormRpt_refreshEntryValue_query_error", e);
    	 this.getView().showErrorNotification(String.format(ResManager.loadKDString("左表查询报错，异常信息：%s", "SubsiDiaryTreeFormRpt_18", "fi-gl-formplugin"), e.getMessage()));
     }
  }
  
  /**  
   * 找到相应核算维度下空的资料  
   * @param linkFlexs 前台资料集合  
   * @return  
   */  
  private Map<Long, String> nullFlexsByAcct(Set<Long> linkFlexs){  
      long accountId = 0;  
      if(this.getQueryParam().getFilter().getDynamicObjectCollection("account")!=null){  
          accountId = this.getQueryParam().getFilter().getDynamicObjectCollection("account").get(0).getLong("id");  
      }  
      QFilter filter = new QFilter("id", "=", accountId);  
      Map<Long, String> idToFlexMap = new HashMap<>(8);  
      DataSet flexsSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "checkitementry.asstactitem id, checkitementry.asstactitem.flexfield flex", new QFilter[]{filter}, null);  
      for(Row row : flexsSet){  
          long id = row.getLong("id");  
          if (!linkFlexs.contains(id) ) {  
              idToFlexMap.put(id, row.getString("flex"));  
          }  
      }  
      return idToFlexMap;  
  }

  /**
   * 分录折叠
   * @param level 起始折叠层级
   */
  private void collapseEntry(int level){
		// Expands the whole tree first, then collapses every group node whose level is at least
		// the given level; a level of 0 or less leaves it fully expanded.
		TreeEntryGrid entryGrid = (TreeEntryGrid)this.getControl(treeEntryKey);
  		entryGrid.setCollapse(false);
		if(level>0){
			  IDataModel model = this.getModel();
			  int count=model.getEntryRowCount(treeEntryKey);
			  Set<Integer> rows=new HashSet<Integer>();	  
	        	for(int i=0;i<count;i++){
	        		Object levelObj= model.getValue("level", i);
	        		if(StringUtils.isBlank(levelObj)){
	        			continue;
	        		}
	        		// Example: with level 2, group rows at levels 2 and 3 collapse while level 1
	        		// rows stay open; rows with a blank level are skipped.
	        		int elevel=Integer.parseInt(levelObj+"");
	        		if(elevel<level){
	        			continue;
	        		}
	        		if((Boolean) model.getValue("isGroupNode", i)){
	        			int row = i;
	        			rows.add(row);
	        		}
	        	}
	        	if(!rows.isEmpty()){
	        		// The row indexes are copied from the set into an int array because collapse
	        		// takes an array; their order does not matter.
	        		int[] row =new int[rows.size()];
	        		int index=0;
	        		for(int i:rows){
	        			row[index++]=i;
	        		}
		        	entryGrid.collapse(row);
	        	}	  
    	}

    }
  
  /**  
   * 将报表数值对应到分录  
   * @param ds 报表数据  
   * @param vs TableValueSetter  
   * @param model 单据数据模型  
   * @param keyMap key[分录字段]:value[核算维度字段]  
   */  
  private void createValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model, Map<String, String> keyMap){
	  // Only the first row is tested for being empty; if all its values are null, 0L or an empty
	  // string, it is held back and appended last.
	  List<Object[]> tempList=new ArrayList<>(10);
      Object[] allZeroRow=null;
	  boolean firstRow=true;
	  for (Row row:ds){
          int i=0;
          Object[] obj = new Object[vs.getFields().size()];
          boolean allZero=true;
          for (String field : vs.getFields()){
              if (field.equals(treeName)){
                  obj[i] = row.get(treeName);
              }else{
                  obj[i] = row.get(keyMap.get(field));
              }
              if(firstRow && allZero){
            	  // Once any value of the first row is non-empty, allZero stays false for the rest
            	  // of that row.
            	  allZero=(obj[i]==null || (obj[i] instanceof Long && obj[i].equals(0L))||(obj[i] instanceof String && StringUtils.isEmpty((String)obj[i])));
              }
              i++;
          }
          // Example: a first row [null, 0L, ""] is moved to the end of the list; any first row
          // with a real value keeps its place.
          if(firstRow && allZero){
        	  allZeroRow=obj;
          }else{
              tempList.add(obj);
          }
          firstRow=false;
	  }
       if(allZeroRow!=null){
    	   tempList.add(allZeroRow);
       }

      // For each flex field stored by masterid, gathers every masterid seen in the rows as a map
      // key whose value is filled below.
      Map<String,Map<Long,DynamicObject>> flexfieldToMasteridAndId = new HashMap<>(16);
      List<String> fields = vs.getFields();
      for (int i=0 ;i<fields.size(); i++) {
          String field = fields.get(i);
          String fieldName = keyMap.get(field);
          if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
              for (Object[] objects : tempList) {
                  flexfieldToMasteridAndId.computeIfAbsent(fieldName, k -> new HashMap<>()).put((Long)objects[i],null);
              }
          }
      }
      if (DebugTrace.enable()) {
          log.info("{}_flexfieldToMasteridAndId_1:{}", this.getClass().getName(), DebugTraceHelper.toString(flexfieldToMasteridAndId));
      }

      // Base data is read as valid at the end date of the end period and for the current
      // organisation.
      Date enddate = ((DynamicObject) model.getValue("endperiod")).getDate("enddate");
      long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
      for (Map.Entry<String, Map<Long, DynamicObject>> entry : flexfieldToMasteridAndId.entrySet()) {
          String flexfield = entry.getKey();
          // 核算维度对应的资料实体
          String valuesource = FlexUtils.getFlexProperty(flexfield).getValueSource();
          Map<Long, DynamicObject> value = entry.getValue();
          String displayProperty = "name";

          //按核算维度配置的显示属性取值
          FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(flexfield);
          if (flexProp != null) {
              // The display property from the flex field's display style decides which property
              // the loaded objects carry.
              displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
          }

          Set<Long> ids = value.keySet();
          // Removing through keySet also removes those entries from the map, so null and 0 values
          // are never queried and keep their raw value in the rows.
          ids.removeIf(x -> x == null || x == 0L);
          if (ids.size() > 0) {
              // Masterids are queried in batches of 1000.
              for (List<Long> batchIds : Lists.partition(new ArrayList<>(ids), 1000)) {
                  QFilter qFilter = new QFilter("masterid", "in", batchIds);
                  String nameField = "name";
                  //先从缓存中取名称属性，取不到用默认的name
                  String nameFieldCache = getPageCache().get(valuesource);
                  if (StringUtils.isNotEmpty(nameFieldCache)) {
                      nameField = nameFieldCache.split(",")[0];
                  }

                  DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(valuesource, orgid, qFilter, "id,masterid," + nameField, enddate);
                  // The ids returned by the dated query are then loaded from cache with the sub
                  // entity type limited to the display property.
                  List<Long> assistIds = assistObjs.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

                  QFilter idFilter = new QFilter("id", "in", assistIds);

                  DynamicObjectType dataEntityType = EntityMetadataCache.getSubDataEntityType(valuesource, Sets.newHashSet(displayProperty));
                  Map<Object, DynamicObject> assistObjMap = BusinessDataServiceHelper.loadFromCache(dataEntityType, idFilter.toArray());

                  for (DynamicObject assistObj : assistObjs) {
                      DynamicObject assistObjTarget = assistObjMap.get(assistObj.getLong("id"));
                      // The cached object gets the name read by the dated query, wrapped as a
                      // LocaleString, and is stored under its masterid.
                      assistObjTarget.set(nameField, new LocaleString(assistObj.getString(nameField)));
                      value.put(assistObj.getLong("masterid"), assistObjTarget);
                  }
              }
         }
      }
      if (DebugTrace.enable()) {
          log.info("{}_flexfieldToMasteridAndId_2:{}", this.getClass().getName(), DebugTraceHelper.toString(flexfieldToMasteridAndId));
      }

      // Replaces each masterid cell with its loaded object; masterids with no loaded object keep
      // their raw value.
      for (int i=0 ;i<fields.size(); i++) {
          String field = fields.get(i);
          String fieldName = keyMap.get(field);
          if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
              Map<Long, DynamicObject> masteridAndIds = flexfieldToMasteridAndId.get(fieldName);
              if (masteridAndIds != null && !masteridAndIds.isEmpty()) {
                  for (Object[] objects : tempList) {
                      if (masteridAndIds.get(objects[i]) != null) {
                          objects[i] = masteridAndIds.get(objects[i]);
                      }
                  }
              }
          }
      }

	  // The tree is always cleared; new rows are created in one batch and filled by field position
	  // inside beginInit and endInit.
	  model.deleteEntryData(treeEntryKey);
	  if(tempList.size()>0){
          model.beginInit();
          int idxes[] = model.batchCreateNewEntryRow(treeEntryKey,tempList.size());
          for (int i = 0; i < idxes.length; i++) {
              for (int j = 0; j < fields.size(); j++) {
                  model.setValue(fields.get(j), tempList.get(i)[j], idxes[i]);
              }
          }
          model.endInit();
      }
      this.getView().updateView(treeEntryKey);
	  int count=tempList.size();
      // A single tree row collapses the group panel; any other count, zero included, expands it.
      if(1 == count){
           SplitContainer splitContainer=this.getView().getControl("splitcontainerap");
           splitContainer.setCollapse("grouppanelap", true);
      }else{
           SplitContainer splitContainer=this.getView().getControl("splitcontainerap");
           splitContainer.setCollapse("grouppanelap", false);
      }
  }
  
  /**
   * Opens the export form for the focused tree row, or row 0 if none has focus, with that row's
   * dimension values and the query parameters serialized into it.
   */
  private void syncExportAll(String flagKey){
      long orgId = (long) this.getModel().getValue("org_id");
      // Exporting needs the export permission on the current organisation; without it only a tip
      // is shown.
      if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgId, this.getView().getEntityId())) {
          this.getView().showTipNotification(ResManager.loadKDString("请分配导出权限。", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin"));
          return;
      }
      IDataModel model = this.getModel();
      ReportQueryParam queryParam = this.getQueryParam();
      queryParam.getFilter().addFilterItem("exportexcel", flagKey);
      List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("exportexcel");
      if (Objects.isNull(filterItems)) {
          // The else branch removes every "exportexcel" item and adds one with the current scope
          // and "=", so only one such item remains.
          queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
      } else {
          queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
          filterItems.clear();
          queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
      }

      TreeEntryGrid leftList = this.getControl(treeEntryKey);
      int leftIndex = leftList.getEntryState().getFocusRow();
      int count = model.getEntryRowCount(treeEntryKey);
      if (leftIndex == -1 && count > 0) {
          leftIndex = 0;
      }
      DynamicObject obj = null;
      if (leftIndex > -1) {
          obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
      }
      if (obj == null) {
          // An empty tree leaves no row to export, so only a tip is shown.
          this.getView().showTipNotification(ResManager.loadKDString("数据为空，不能导出。", "SubsiDiaryTreeFormRpt_2", "fi-gl-formplugin"));
          return;
      }
      Map<String,Set<Object>> param=getRowEntityMap(obj);
      // Stores the row's dimension values in the query parameters so the export uses the same
      // filter as the right-hand list.
      SelectObjectUtil.saveAssistValues(queryParam,param);
      FormShowParameter showParameter=new FormShowParameter();
      showParameter.setFormId("gl_reportexportall");
      if (Objects.equals("single", flagKey)) {
          // Only single export sets the caption; "all" keeps the form's own caption.
          showParameter.setCaption(ResManager.loadKDString("导出", "SubsiDiaryTreeFormRpt_17", "fi-gl-formplugin"));
      }
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
      showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
      showParameter.getCustomParams().put("selectobj",SerializationUtils.serializeToBase64(param));
      showParameter.getCustomParams().put("queryparam",SerializationUtils.serializeToBase64(queryParam));
      this.getView().showForm(showParameter);
  }

	  /**
	   * Checks the print permission, prepares the cached query through getPrintView, records the
	   * scope, and opens the printing progress form when a default template and rows exist.
	   */
	  private void printOperationNew(String allFlag){
      if(!AccSysUtil.isPerm(getView().getEntityId(),"4730fc9e000000ac")){
          this.getView().showTipNotification(ResManager.loadKDString("请分配打印权限。", "SubsiDiaryTreeFormRpt_3", "fi-gl-formplugin"));
          return;
      }
      ReportView rptFormView=(ReportView)getPrintView(allFlag);
      if(rptFormView == null){
          return;
      }
      // The scope is cached before the template and row checks, so it stays cached when those
      // checks stop the print.
      this.getPageCache().put(PRINT_FLAG_KEY, allFlag);

      String formId="gl_rpt_subsidiaryledger";
      Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
      if(ObjectUtils.isEmpty(defaultTemplateId)){
          this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板。", "SubsiDiaryTreeFormRpt_4", "fi-gl-formplugin"));
          return;
      }
      ReportListModel listModel = (ReportListModel)rptFormView.getReportList().getReportModel();
      // The row count comes from the right-hand report list model; zero rows means nothing to
      // print.
      int rowCount=listModel.getRowCount();
      if(rowCount==0){
          this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6","fi-gl-formplugin"));
          return;
      }
      String pageId = rptFormView.getPageId();
      // The list model's page id goes to the progress form, and the view's page id names the
      // cached query parameters.
      JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageID", listModel.getPageId()).getSource();
      ShowBosPrintingProgress.showProgressFormV2(rowCount,formId, pageId, defaultTemplateId, "", this.getView(), extParam, this);
  }

  /**
   * Returns this view after storing the query parameters, with the focused or first tree row's
   * dimension values, in the report cache under the page id; returns null with a tip when the tree
   * is empty.
   */
  public IFormView getPrintView(String flag){
      ReportQueryParam queryParam=this.getQueryParam();
      IDataModel model=this.getModel();
      TreeEntryGrid leftList=this.getControl(treeEntryKey);
      int leftIndex=leftList.getEntryState().getFocusRow();
      int count=model.getEntryRowCount(treeEntryKey);
      if (leftIndex==-1 && count>0)
          leftIndex=0;
	  DynamicObject obj=null;
	  if(leftIndex>-1)
	      obj=model.getEntryRowEntity(treeEntryKey,leftIndex);
	  else{
		  this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
		  return null;
	  }
      Map<String,Set<Object>> param=getRowEntityMap(obj);
      Map<String,Object> customParam=queryParam.getCustomParam();
      // exportFlag carries the print scope; any earlier printPageId is removed first.
      customParam.put("exportFlag", flag);
      customParam.remove("printPageId");
      SelectObjectUtil.saveAssistValues(queryParam,param);
      IReportCache reportCache = ReportCacheManager.getInstance().getCache();
      reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
      return this.getView();
  }

  /**
   * Walks the columns recursively into column groups and hides or renames them by field key,
   * trying the rules in order for each column.
   */
  private void setColumnVisible(List<AbstractReportColumn> columns,boolean showCurrencyColumn,boolean isBaseCurrency, boolean showQty){
	  long orgId=((Long) this.getModel().getValue("org_id"));
      // A missing "p_showprice" system parameter counts as false.
      Boolean showPrice=(Boolean)GLUtil.getSystemParam("p_showprice",orgId);
      if(showPrice==null){
          showPrice=false;
      }
      for(AbstractReportColumn column:columns){
          if (column instanceof ReportColumn) {
              ReportColumn col=(ReportColumn)column;
              String key = col.getFieldKey();
              // Currency and local rate columns are hidden when the base currency is chosen.
              if("currencycolumn".equals(key) || "localrate".equals(key)){
                 col.setHide(showCurrencyColumn);
              }else {
                  if (isBaseCurrency && key.endsWith("for")){
                      col.setHide(isBaseCurrency);
                  } else if (isBaseCurrency && key.equals("endfor")) {
                      col.setCaption(getTxtAmount());
                  } else if ("endlocal".equals(key) && showCurrencyColumn) {
                      column.setCaption(
                          ResManager.getLocaleString("金额", "SubsiDiaryTreeFormRpt_0",  
                              "fi-gl-formplugin"));  
                  } else if(!showQty){
                      if(Arrays.asList(list).contains(key)){
                         col.setHide(!showQty);
                      }
                  }else{
                      if(showQty&&!showPrice){
                          if(Arrays.asList(listShow).contains(key)){
                             col.setHide(!showPrice);
                          }
                      }
                  }
              }

          } else if (column instanceof ReportColumnGroup) {
              ReportColumnGroup colGroup=(ReportColumnGroup)column;
              setColumnVisible(colGroup.getChildren(),showCurrencyColumn,isBaseCurrency,showQty);
          }
      }
  }
  
  /**
   * 动态设置树表
   */
  private void createTreeEntryField(){
	  // Rebuilds the tree columns from the selected rows of the dimension entry: hides the
	  // existing columns, adds missing dimensions on a first drill-through, fills keyMap
	  // (tree-entry field to flex field) and paramMap, then fills the tree through createData.
	  MainEntityType type = getModel().getDataEntityType();
      EntryProp entry=(EntryProp)type.getProperty(treeEntryKey);
      
      TreeEntryGrid grid = (TreeEntryGrid)this.getControl(treeEntryKey);
      LeftTreeUtil.hideTreeEntryColumns(grid);//隐藏已有的控件
      
  	  IDataModel model = this.getModel();
      int baseDataIndex=0,textDataIndex=0,assistantDataIndex=0;
      // Must run before the selected rows are read, because it may add and select dimension rows.
      setNullFlex();
      EntryGrid entryGrid=this.getControl(entryKey);
      int[] selectRows=entryGrid.getSelectRows();
      JSONArray treeFlexFields = new JSONArray();
      Map<String,String> keyMap=new HashMap<String, String>();
      Map<String,Object> paramMap=new HashMap<String, Object>();
      for (int idx=0; idx < selectRows.length; idx++){
          int i=selectRows[idx];
    	  // Stops once LeftTreeUtil reports no more preset columns for the base-data plus
    	  // assistant count or for the text count.
    	  if(LeftTreeUtil.isOutOfIndex(getView(),baseDataIndex+assistantDataIndex,textDataIndex)){
				break;
    	  }
          DynamicObject assisType = (DynamicObject)model.getValue(FIELD_NAME, i);
          if (assisType != null){
              DynamicObject valuesource = null;
              String entityId = null;
              //判断核算维度是 “文本”还是“资料”还是 “基础资料”
              String valuetype = assisType.getString("valuetype");
              //显示属性
              String displayProperty = "name";

              //按核算维度配置的显示属性取值
              FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(assisType.getString("flexfield"));
              if (flexProp != null) {
                  displayProperty = (flexProp.getDisplayStyle().getDisplayProperty()).toString();
              }
              // The client proxy is used to change the display property shown by a column's
              // editor.
              IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            if ("1".equals(valuetype)) {
            	valuesource = assisType.getDynamicObject("valuesource");
            	// A dimension of value type "1" without a value source gets no column.
            	if(valuesource == null){
                    continue;
                }
                entityId = valuesource.getString("id");

            } else if ("2".equals(valuetype)) {
            	valuesource = assisType.getDynamicObject("assistanttype");
                entityId = "bos_assistantdata_detail";
            }
			// A row with show type "3" passes its level to refreshEntryValue, which collapses the
			// tree from that level.
			if ("3".equals(model.getValue(SHOW_TYPE, i))) {
				paramMap.put("asstlevel", model.getValue("asstlevel", i));
			}
			// Show type "1", or any value source other than customer, supplier and material,
			// becomes a column; otherwise the dimension becomes the group-standard tree.
			if ("1".equals(model.getValue(SHOW_TYPE, i)) || !getGroupAssistKey().contains(entityId)) {
				// 除客户、供应商、物料按分类树显示外，核算维度按列显示
				if (!"1".equals(model.getValue(SHOW_TYPE, i))) {
					// A column dimension with a show type other than "1" is recorded as the tree
					// field in the page cache and in paramMap.
					getPageCache().put(treeName, assisType.getString("flexfield"));
					paramMap.put("showType", model.getValue(SHOW_TYPE, i));
					paramMap.put("entityId", entityId);
					paramMap.put("treeAlias", assisType.getString("flexfield"));
					paramMap.put(treeName, assisType.getString("flexfield"));
				}
				if ("3".equals(valuetype)) {
					LeftTreeUtil.gridSetHVL(grid, PREFIX_TXT + textDataIndex, assisType.getString("name"), true);
					keyMap.put(PREFIX_TXT + textDataIndex, assisType.getString("flexfield"));
					textDataIndex++;
				} else if ("1".equals(valuetype)) {
					//动态设置控件提示
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							PREFIX_BD + baseDataIndex, "dsp", displayProperty);

					// The preset base-data column is pointed at this entity, with a sub type
					// holding only the display property, before it is shown.
					BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
							.getProperty(PREFIX_BD + baseDataIndex);
					prop.setBaseEntityId(entityId);
					DynamicObjectType dataEntityType = EntityMetadataCache.getSubDataEntityType(entityId, Sets.newHashSet(displayProperty));
					prop.setComplexType(dataEntityType);
					LeftTreeUtil.gridSetHVL(grid, PREFIX_BD + baseDataIndex, assisType.getString("name"), true);
					keyMap.put(PREFIX_BD + baseDataIndex, assisType.getString("flexfield"));
					baseDataIndex++;
					
				} else if ("2".equals(valuetype)) {
					//动态设置控件提示
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							PREFIX_AD + assistantDataIndex, "dsp", displayProperty);
					//设置动态核算维度
					AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType()
									.getProperty(PREFIX_AD + assistantDataIndex);
					// No preset assistant column at this index means the assistant columns ran
					// out; the user is warned and the dimension is skipped.
					if(prop ==null){
						this.getView().showTipNotification(ResManager.loadKDString("辅助资料类型核算维度默认不能超过5个，可能出现数据显示问题，建议扩展增加预置辅助资料列个数。", "SubsiDiaryTreeFormRpt_14", "fi-gl-formplugin"),4000);
						continue;
					}
					if(valuesource==null){
						continue;
					}
					prop.setAsstTypeId(String.valueOf(valuesource.getPkValue()));
					prop.setBaseEntityId( entityId);
					LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex, assisType.getString("name"),true);
					keyMap.put(PREFIX_AD + assistantDataIndex, assisType.getString("flexfield"));
					assistantDataIndex++;
				}
            	// Caches "nameProperty,numberProperty" under the entity id for createValue; the
            	// metadata is cast to BasedataEntityType.
            	if(Objects.nonNull(entityId)){
            	    BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                    getPageCache().put(entityId,String.join(",",entityType.getNameProperty(),entityType.getNumberProperty()));
                }
              } else {
                  // The tree dimension fills the treename column and passes its show type, group
                  // standard id and display property through paramMap.
                  String ff = assisType.getString("flexfield");
                  treeFlexFields.add(ff);
              	  LeftTreeUtil.gridSetHVL(grid, (treeName), assisType.getString("name"), true);
                  keyMap.put(treeName, ff);
              	  paramMap.put("showType", model.getValue(SHOW_TYPE, i));
              	  paramMap.put("entityId", entityId);
              	  paramMap.put("treeAlias", ff);
                  paramMap.put("standardId", model.getValue(groupValue, i));
                  paramMap.put(treeName, ff);
                  paramMap.put(ff, displayProperty);
           	  }
            } 
          }
      // The flex fields shown as a tree go into the custom parameters as a JSON array.
      getQueryParam().getCustomParam().put("treeflexfields", treeFlexFields.toJSONString());
      createData(keyMap, paramMap);
      }

    private void createData(Map<String, String> keyMap, Map<String, Object> paramMap) {
        // When a tree column exists, the id, pid, isGroupNode and level fields are mapped too, so
        // the tree shape lands in the entry.
        if (keyMap.get(treeName) !=null || getPageCache().get(treeName) !=null){	    	  
	    	  keyMap.put("id", "id");
	    	  keyMap.put("pid", "pid");
	    	  keyMap.put("isGroupNode", "isgroupnode");
	    	  keyMap.put("level", "level");
	      }
          // Both maps are cached before the refresh so later row clicks, exports and prints can
          // rebuild the filter through getRowEntityMap.
          this.getPageCache().put("paramMap", SerializationUtils.toJsonString(paramMap));
          this.getPageCache().put("keyMap", SerializationUtils.toJsonString(keyMap));
          refreshEntryValue(keyMap,paramMap);
	}
  
  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
	  // Validates the filter, records the custom sort, rebuilds the tree, and when the first tree
	  // row yields dimension values submits the list itself and returns false.
	  if (queryParam == null || queryParam.getFilter() == null) {
		  return false;
	  }
      FilterInfo filterInfo = queryParam.getFilter();
      //判断核算维度是否为空
      if (filterInfo.getFlexFilterItems()== null
    		  || filterInfo.getFlexFilterItems().size() == 0) {
    	  this.getView().showTipNotification(ResManager.loadKDString("核算维度类型不能为空。", "SubsiDiaryTreeFormRpt_10", "fi-gl-formplugin"));
    	  return false;
      }
	  // 自定义排序，校验排序对象是否正确、重复
	  Set<String> voucherFields = SubsiDiarySortFieldEnum.getAllSortFieldNumbers();
      voucherFields.addAll(MetadataServiceHelper.getDataEntityType("gl_voucher").getAllFields().keySet());
	  DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
	  Set<String> fieldSet = new HashSet<>();
	  if(Objects.nonNull(sortEntry)) {
		  for(DynamicObject sortRow : sortEntry) {
			  String fieldName = sortRow.getString(FIELDCOMBO);
			  // A field that appears twice in the custom sort entry stops the query with a tip.
			  if(!fieldSet.add(fieldName)) {
				  this.getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复。","SubsiDiaryTreeFormRpt_11","fi-gl-formplugin"));
				  return false;
			  }
              if (!fieldSet.add(fieldName)) {
                  if (fieldName.startsWith("entries")){
                      fieldName = fieldName.substring(8);
                  }
                  if (!voucherFields.contains(fieldName)){
                      this.getView().showTipNotification(ResManager.loadKDString("凭证无此字段，请修改自定义排序字段。","SubsiDiaryTreeFormRpt_15","fi-gl-formplugin"));
                      return false;
                  }
              }
		  }
	  }
	  for(DynamicObject sortRow : sortEntry) {
		  // Each sort row becomes a filter item "sort<field>" with the chosen direction.
		  filterInfo.addFilterItem(("sort"+sortRow.getString(FIELDCOMBO)),sortRow.getString(SORTCOMBO));
	  }
	  // The cached tree field and both maps are dropped so the tree is rebuilt from scratch.
	  this.getPageCache().remove(treeName);
	  this.getPageCache().remove("paramMap");
	  this.getPageCache().remove("keyMap");

	  // Returns true before the tree is rebuilt when the filter's other-entry part already holds
	  // the custom sort entry.
	  if(filterInfo.getOtherEntryFilter().containsKey(CUSTOMSORTENTRY)) {
		// 加载方案时取消重新设置左边树列表
		  return true;
	  }

	  createTreeEntryField();//根据核算维度设置树表
	  // Caches the show types for FlexHandler, which bindBaseData reads on later entity-type
	  // requests.
	  this.getFlexHandler().cacheShowType();
	  IDataModel model = this.getModel();
	  int count=model.getEntryRowCount(treeEntryKey);
	  if(count>0 ){
		  DynamicObject dyo = model.getEntryRowEntity(treeEntryKey, 0);
		  if (dyo != null) {
			Map<String, Set<Object>> rowEntityMap = this.getRowEntityMap(dyo);
			SelectObjectUtil.saveAssistValues(queryParam,rowEntityMap);
			if(!rowEntityMap.isEmpty()){
				IReportCache reportCache = ReportCacheManager.getInstance().getCache();
				reportCache.setReportQueryParam(this.getView().getPageId(), this.getQueryParam());
				ReportList list = (ReportList)this.getControl("reportlistap");
				ReportViewPluginProxy viewProxy = (ReportViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
	            // Submits the list for the first tree row between the before- and after-query
	            // events, caches the query under the page id, collapses the filter and shows the
	            // report area.
	            viewProxy.fireBeforeQuery(queryParam);
				list.submitTask(queryParam, rowEntityMap);
				viewProxy.fireAfterQuery(queryParam);
				// 显示报表区域
				ReportFilter filter = (ReportFilter)this.getControl("reportfilterap");
				filter.setCollapse(true);
				IFormView view=this.getView();
				view.setVisible(true,new String[]{"splitcontainerap","toolbarap"});
		        setVisibleAssistEntry();
				return false;
			}
		  }
	  }else{
		  // With an empty tree the stored dimension values are removed and the query proceeds.
		  SelectObjectUtil.removeAssistValues(queryParam);
	  }
	  return true;
  }
  /* 启用多币种时重新格式化过滤条件显示
   * @see kd.bos.report.plugin.AbstractReportFormPlugin#formatDisplayFilterField(kd.bos.report.events.FormatShowFilterEvent)
   */
  @Override
  public void formatDisplayFilterField(FormatShowFilterEvent evt) {
      super.formatDisplayFilterField(evt);
      String formatedFilterString = evt.getFormatedFilterString();
      FilterInfo filter = evt.getFilter();

      // Only when the page cache has "enableMulCur" set to "true" is the filter text rewritten for
      // the "mulcur" setting.
      if(Objects.equals(this.getPageCache().get("enableMulCur") , "true")){
          formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"),
                  formatedFilterString);
          evt.setFormatedFilterString(formatedFilterString);
      }
  }

  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
      super.getEntityType(e);
      MainEntityType type;
      try{
        // Starts from the new entity type if one was already set, else from a clone of the
        // original, so the original metadata is never changed.
        type = e.getNewEntityType() == null ? (MainEntityType) e.getOriginalEntityType().clone() : e.getNewEntityType();
      } catch (CloneNotSupportedException ex)
      {
          throw new KDBizException(ex, BosErrorCode.systemError);
      }

      this.getFlexHandler().setRefreshTag();
      // The first request only records "firstQuery" as "false"; each later request rebinds the
      // dynamic tree columns.
      String firstQuery = this.getPageCache().get("firstQuery");
      if("false".equals(firstQuery)){
          bindBaseData(type);
      }else{
          firstQuery = "false";
          this.getPageCache().put("firstQuery", firstQuery);
      }
      e.setNewEntityType(type);
  }

  /**
   * Reapplies the tree column bindings from FlexHandler's cached flex properties and show types;
   * unlike createTreeEntryField it fills no maps and runs no query.
   */
  private void bindBaseData(MainEntityType type){
      // Returns at once when FlexHandler reports a refresh.
      if(this.getFlexHandler().isRefresh()){
          return;
      }
	  this.getQueryParam().getFilter();
      //绑定基础资料控件
      EntryProp entry=(EntryProp)type.getProperty(treeEntryKey);
      TreeEntryGrid grid = (TreeEntryGrid)this.getControl(treeEntryKey);
      int baseDataIndex=0,textDataIndex=0,assistantDataIndex=0;
      FlexHandler flexHandler = getFlexHandler();
      EntryGrid entryGrid=this.getControl(entryKey);
      int[] selectRows=entryGrid.getSelectRows();
      for (int idx=0; idx < selectRows.length; idx++){
          int i=selectRows[idx];
		  // Same column-limit rule as createTreeEntryField, counted through LeftTreeUtil's variant
		  // for this path.
		  if(LeftTreeUtil.isOutOfIndexByBindBaseData(baseDataIndex+assistantDataIndex,textDataIndex)){
				break;
		  }
	      FlexProperty flexProp = flexHandler.getFlexProperty(i);
	      if (flexProp != null) {
	          String entityId = null;
	          //判断核算维度是 “文本”还是“资料”还是 “基础资料”
	          String valuetype = flexProp.getValueType();
	          //显示属性
	          String displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();

	          IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
	          String showType = flexHandler.getShowType(i);
        if ("1".equals(valuetype)) {
            entityId = flexProp.getValueSource();

        } else if ("2".equals(valuetype)) {
            entityId = "bos_assistantdata_detail";
        }
			// Same split as createTreeEntryField: column dimensions take the next numbered column,
			// and the group-standard dimension takes the treename column.
			if ("1".equals(showType) || !getGroupAssistKey().contains(entityId)) {
				if (!"1".equals(showType)) {
					getPageCache().put(treeName, flexProp.getFlexField());
				}
				if ("3".equals(valuetype)) {
					LeftTreeUtil.gridSetHVL(grid, PREFIX_TXT + textDataIndex, flexProp.getName().toString(), true);
					textDataIndex++;
				} else if ("1".equals(valuetype)) {
					BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
							.getProperty(PREFIX_BD + baseDataIndex);
					prop.setBaseEntityId(entityId);
					// Here the base-data column gets the entity's full type rather than a sub
					// type.
					prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
					 //动态设置控件提示
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							PREFIX_BD + baseDataIndex, "dsp", displayProperty);
					LeftTreeUtil.gridSetHVL(grid, PREFIX_BD + baseDataIndex, flexProp.getName().toString(), true);
					baseDataIndex++;
				} else if ("2".equals(valuetype)) {
					//动态设置控件提示
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							PREFIX_AD + assistantDataIndex, "dsp", displayProperty);
					LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex,flexProp.getName().toString(), true);
					assistantDataIndex++;
				}
			} else {
                LeftTreeUtil.gridSetHVL(grid, treeName, flexProp.getName().toString(), true);
            }
        }
      }
  }

    @Override
    public void processRowData(String gridPK,DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // The legacy path runs only when the new subsidiary version is off and the filter has no
        // "enablev2" item; otherwise the v2 helper processes the rows.
        if (!ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean() && !queryParam.getFilter().containProp("enablev2")) {
            long orgId = (Long) this.getModel().getValue("org_id");
            // A missing "showbyaccountdc" system parameter counts as false.
            Boolean isShowByAccountDC = (Boolean) GLUtil.getSystemParam("showbyaccountdc", orgId);
            if (isShowByAccountDC == null) {
                isShowByAccountDC = false;
            }
            boolean isExport = SubsiDiaryHelper.isExport(queryParam.getFilter());
            boolean isBaseCurrency = SubsiDiaryHelper.isBaseCurrencyByQuery(queryParam.getFilter());
            List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(this.getView().getEntityId());
            Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, rowData);
            // Rows with an account number get their end balances signed by the account direction;
            // a null or zero local end balance sets the direction to "0".
            for (DynamicObject row : rowData) {
                String number = row.getString("accountnumber");
                if (StringUtils.isNotBlank(number)) {
                    BigDecimal endlocal = row.getBigDecimal("endlocal");
                    if (endlocal != null && !GLUtil.isZero(endlocal)) {
                        if (StringUtils.isNotBlank(row.getString("accountdc"))) {
                            String dc = row.getString("accountdc");
                            BigDecimal dcVal = new BigDecimal(dc);
                            BigDecimal endForVal = row.getBigDecimal("endfor").multiply(dcVal);
                            BigDecimal endLocalVal = row.getBigDecimal("endlocal").multiply(dcVal);
                            BigDecimal endQtyVal = row.getBigDecimal("endqty").multiply(dcVal);
                            //不按科目方向显示时，余额为负则反转方向；本位币按本位币余额判断，否则按原币余额判断
                            if (!isShowByAccountDC && ((!isBaseCurrency && 0 > endForVal.compareTo(BigDecimal.ZERO)) ||
                                    (isBaseCurrency && 0 > endLocalVal.compareTo(BigDecimal.ZERO)))) {

                                dcVal = dcVal.multiply(new BigDecimal("-1"));
                                endForVal = endForVal.negate();
                                endLocalVal = endLocalVal.negate();
                                endQtyVal = endQtyVal.negate();
                            }
                            row.set("dc", dcVal.toString());
                            row.set("endfor", endForVal);
                            row.set("endlocal", endLocalVal);
                            row.set("endqty", endQtyVal);
                        }
                    } else {
                        row.set("dc", "0");
                    }
                }

                // Outside export, account number and name are kept only on rowtype 1 rows.
                if (!isExport && row.getInt("rowtype") != 1) {
                    row.set("accountnumber", "");
                    row.set("accountname", "");
                }

                Long fentryid = row.getLong("fentryid");
                // Voucher display fields are copied from the voucher entry with the row's
                // fentryid; a missing voucher entry skips only that copy.
                if (fentryid!=0 && displayFields != null && !displayFields.isEmpty()) {
                    DynamicObject voucherObj = vchMap.get(fentryid);
                    //没从凭证分录实体查到数据，跳过
                    if(Objects.isNull(voucherObj)){
                        continue;
                    }
                    for (ReportFieldSettingVo vo : displayFields) {
                        row.set(vo.getField(), voucherObj.get(vo.getFieldMark()));
                    }
                }
            }
            // After the loop, summary rows get their localized descriptions.
            setSummaryRowDesc(rowData);
        } else {
            QueryParamRpt queryParamRpt = QueryParamFactory.createOrGetWithThreadCache(queryParam.getFilter(),"gl_rpt_subsidiaryledger");
            SubsidiaryProcessRowDataHelper.processRowData(rowData, this.getView(), queryParamRpt);
        }
    }

    /**
     * Sets the description for rowtypes 1, 3, 4 and 5; other row types keep their description.
     */
    private void setSummaryRowDesc(DynamicObjectCollection rowData) {
        String s1 = ResManager.loadKDString("期初余额", "SubsiDiaryTreeFormRpt_101", "fi-gl-formplugin");
        String s2 = ResManager.loadKDString("本期合计", "SubsiDiaryTreeFormRpt_103", "fi-gl-formplugin");
        String s3 = ResManager.loadKDString("本年累计", "SubsiDiaryTreeFormRpt_104", "fi-gl-formplugin");
        String s4 = ResManager.loadKDString("本期总合计", "SubsiDiaryTreeFormRpt_105", "fi-gl-formplugin");
        for (DynamicObject row : rowData) {
            int rowType = row.getInt("rowtype");
            if (rowType == 1) {
                row.set("desc", s1);
            } else if (rowType == 3) {
                row.set("desc", s2);
            } else if (rowType == 4) {
                row.set("desc", s3);
            } else if (rowType == 5) {
                row.set("desc", s4);
            }
        }
    }

    @Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new filter form shows or hides the text input, group standard and level fields from
		// the rows already in the dimension entry.
		setVisibleAssistEntry();
	}
    
    /**
     * 从科目余额表穿透时，将科目上未带入的核算维度补充到报表核算维度分录中
     */
    private void setNullFlex(){
        String hyperFormId = this.getView().getFormShowParameter().getParentFormId();
        if (("gl_rpt_accountbalance".equals(hyperFormId)) && (this.getPageCache().get("firstHyperFormId") == null)) {
          IDataModel model = this.getModel();
          DynamicObjectCollection coll = model.getEntryEntity(entryKey);
          //分录中已有的核算维度
          Set<Long> linkFlexs = new HashSet<>(8);
          DynamicObject fieldDyn = null;
          for (DynamicObject row : coll) {
            fieldDyn = row.getDynamicObject("fieldname");
            // Ids of the dimensions already in the entry; a row without a dimension would fail
            // here.
            linkFlexs.add(fieldDyn.getLong("id"));
          }
          //找出科目上有、分录中没有的核算维度
          Map<Long, String> nullFlexMap = nullFlexsByAcct(linkFlexs);
          // Nothing is added and the flag stays unset when every check item is already present.
          if(nullFlexMap.isEmpty()){
              return;
          }
          int[] newRows = model.batchCreateNewEntryRow(entryKey, nullFlexMap.size());
          int index = 0;
          List<FilterItemInfo> listFlexs = getQueryParam().getFilter().getFlexFilterItems();
          for (Map.Entry<Long, String> entry : nullFlexMap.entrySet()) {
              long id = entry.getKey();
              String flex = entry.getValue();
              model.setValue(FIELD_NAME, id, newRows[index]);
              listFlexs.add(new FilterItemInfo(flex,new HashSet(8),"in"));
              index++;
          }

          int count = model.getEntryRowCount(entryKey);
          EntryGrid entryGrid=this.getControl(entryKey);
          int[] rows = IntStream.range(0, count).toArray();
          // All rows are selected, focus on the first, so createTreeEntryField builds a column for
          // each.
          entryGrid.selectRows(rows, 0);
          // Setting the flag here makes refreshEntryValue take its else branch in this same query.
          this.getPageCache().put("firstHyperFormId", "false");
        }
    }
    
    /**
     * 切换显示方式为分类，此时进行相应校验
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
		// Validates show-type changes and resets the group standard when the dimension changes;
		// only the first change in the set is read.
		IDataModel model = this.getModel();
    	String propName = e.getProperty().getName();
    	ChangeData data = e.getChangeSet()[0];
    	Object newVal = data.getNewValue();

    	if(SHOW_TYPE.equals(propName)){//切换显示方式为分类
    		// Show types "2" and "3" are allowed on one row only, need a group standard for
    		// customer, supplier and material, and are refused for sources that
    		// checkIsParentOrGroup rejects.
    		if("2".equals(newVal)||"3".equals(newVal)){
    			int seq = data.getRowIndex();
    			if(checkShowType(seq)){
    				this.getView().showTipNotification(ResManager.loadKDString("只能选择一个核算维度为逐级或者指定显示方式。", "SubsiDiaryTreeFormRpt_12", "fi-gl-formplugin"));
    				// A clash with another row restores the old value; the other two failures
    				// reset the row to "1", and the last one also locks the cell.
    				model.setValue(SHOW_TYPE, data.getOldValue(), seq);
    				return;
    			}
    			if(checkGroupStandard(seq)){
    				this.getView().showTipNotification(ResManager.loadKDString("请先选择分类标准。", "SubsiDiaryTreeFormRpt_13", "fi-gl-formplugin"));
    				model.setValue(SHOW_TYPE, "1", seq);
    				return;
    			}
    			if(checkIsParentOrGroup(seq)){
    				model.setValue(SHOW_TYPE, "1", seq);
    				this.getView().setEnable(false, seq, SHOW_TYPE);
    				return;
    			}
    		}
    		setVisibleAssistEntry();
    	} else if(FIELD_NAME.equals(propName)){
    		int seq = data.getRowIndex();
    		// A new dimension clears the group standard, fills the default one, then locks show
    		// type at "1" or unlocks it.
    		model.setValue(groupStandard, null, seq);//清空分类标准
     		this.setComboVal(seq);//设置默认分类标准
    		if(checkIsParentOrGroup(seq)){
				model.setValue(SHOW_TYPE, "1", seq);
				this.getView().setEnable(false, seq, SHOW_TYPE);
	       	}else{
	       		this.getView().setEnable(true, seq, SHOW_TYPE);
	       	}
    		setVisibleAssistEntry();
    	}
    }

	/**
	 * Shows the text input if any row has a text dimension, the group standard if any source
	 * number matches the customer, supplier or material list, and the level field if any row uses
	 * show type "3".
	 */
	private void setVisibleAssistEntry() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int size = model.getEntryRowCount(entryKey);
		boolean isManualAssist = false;//文本
		boolean isMulTree = false;//多级树
		boolean isLevel =false;//层级		
		for (int i = 0; i < size; i++) {
			DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, i);
			if (fieldNameDyn == null) {
				continue;
			}
			if("3".equals(fieldNameDyn.getString("valuetype"))){				
				isManualAssist = true;
				// Enables the text input cell on each text dimension row.
				view.setEnable(true, i, "textinput");				
			}else{
				String sourceNumber = fieldNameDyn.getString("valuesource.number");
				if(null!= sourceNumber && "bd_customer,bd_supplier,bd_material".contains(sourceNumber))
					isMulTree = true;
			}
			if("3".equals(model.getValue(SHOW_TYPE, i))){
				isLevel = true;
			}
		}
		view.setVisible(isManualAssist, "textinput");
		view.setVisible(isMulTree, groupStandard);
		view.setVisible(isLevel, "asstlevel");
	}

    /**
     * 检查分类标准
     * @param i
     */
    private boolean checkGroupStandard(int i){
    	IDataModel model = this.getModel();
    	DynamicObject assisType = (DynamicObject)model.getValue("fieldname", i);
    	if(assisType == null){
            return false;
        }
     	DynamicObject valuesource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {
        	valuesource = assisType.getDynamicObject("valuesource");
        	if(valuesource == null){
                return false;
            }
            entityId = valuesource.getString("id");
            if(getGroupAssistKey().contains(entityId) && ((Long)model.getValue(groupValue,i))<=0L){
            	return true;
            }
        }
        return false;
    }

    /**
     * 检查行是不是上级
     */
    private boolean checkIsParentOrGroup(int i) {
		IDataModel model = this.getModel();
		DynamicObject assisType = (DynamicObject) model.getValue("fieldname", i);
		if (assisType == null) {
			return false;
		}
		DynamicObject valuesource = null;
		String entityId = null;
		String valuetype = assisType.getString("valuetype");
		if ("1".equals(valuetype)) {
			valuesource = assisType.getDynamicObject("valuesource");
			if (valuesource == null) {
				return true;
			}
			entityId = valuesource.getString("id");
			if (getGroupAssistKey().contains(entityId)) {// 多级树不用隐藏
				return false;
			}
			if (specialGroupTree().contains(entityId)) {// 机构需要默认上级
				return false;
			}
			if (hasParent(entityId)) {
				return false;
			}
		} else if ("2".equals(valuetype)) {// 暂不处理辅助资料
			return false;
		}
		return true;
	}

	/**
	 * 根据父类属性，判断是否需要隐藏方式
	 *
	 * @param entityId
	 * @return
	 */
	private boolean hasParent(String entityId) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty parent = mainEntityType.getProperty("parent");
		DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
		DynamicProperty level = mainEntityType.getProperty("level");
		if (parent != null && !StringUtils.isBlank(parent.getAlias()) && isleaf != null
				&& !StringUtils.isBlank(isleaf.getAlias()) && level != null && !StringUtils.isBlank(level.getAlias())) {
			return true;
		}
		return false;
	}

    /**
     * 除本行外 其他列有无设置 分类或指定 方式
     * @param seq
     * @return
     */
    private Boolean checkShowType(int seq){
    	IDataModel model = this.getModel();
    	int count = model.getEntryRowCount(entryKey);
    	for(int i = 0; i<count;i++){
    		if(i == seq){
    			continue;
    		}
    		String showtype = (String) model.getValue(SHOW_TYPE, i);
    		if("2".equals(showtype) || "3".equals(showtype)){
    			return true;
    		}
    	}
    	return false;
    }

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Passes the search click to the base plugin only.
		super.filterContainerSearchClick(args);
	}

    /**
     * 支持分类标准的多级树核算维度
     * @return
     */
    private List<String> getGroupAssistKey(){
    	return Arrays.asList("bd_customer","bd_supplier","bd_material");
    }
    
    /**
     * Organisation entities that checkIsParentOrGroup accepts without checking for a parent
     * property.
     */
    private List<String> specialGroupTree(){
    	return Arrays.asList("bos_adminorg","bos_org");
    }
  
  @Override
  public void entryRowClick(RowClickEvent evt) {
     Control ce = (Control)evt.getSource();
     String entryname = ce.getKey();
     if(treeEntryKey.equals(entryname)){
    	 int index = evt.getRow();
    	 if(index<0){
    		 index=0;
    	 }
    	 DynamicObject dyo = this.getModel().getEntryRowEntity(treeEntryKey, index);
    	 Map<String, Set<Object>> param = this.getRowEntityMap(dyo);
    	 ReportList list = (ReportList)this.getControl("reportlistap");
		 ReportQueryParam queryParam = this.getQueryParam();
         queryParam.getFilter().addFilterItem("exportexcel",null);
    	 SelectObjectUtil.saveAssistValues(queryParam, param);
		 ReportViewPluginProxy viewProxy = (ReportViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
	        viewProxy.fireBeforeQuery(queryParam);
		list.submitTask(this.getQueryParam(), param);
        viewProxy.fireAfterQuery(queryParam);
     }
  }
  
  /**
   * Turns one tree row into flex field to value set, driven by the cached keyMap; throws if the
   * map has expired from the page cache.
   */
  private Map<String,Set<Object>> getRowEntityMap(DynamicObject dyo) {
	  // Loads referenced objects first so base-data columns can expose their masterid.
	  BusinessDataServiceHelper.loadRefence(new Object[]{dyo},dyo.getDataEntityType());
	  Map<String, String> keyMap = getKeyMapFromCache();
	  Map<String,Set<Object>> param = new HashMap<String,Set<Object>> (keyMap.size());
	  String treefield = this.getPageCache().get(treeName);
	  // Works on a clone because getAllSons removes leaf rows as it walks.
	  DynamicObjectCollection treeEntryEntities = (DynamicObjectCollection)this.getModel().getEntryEntity(treeEntryKey).clone();
	  for(Map.Entry<String,String> keyentry:keyMap.entrySet()){
		  String key = keyentry.getValue();
		  Set<Object> value =new HashSet<Object>(2);
		  if(keyentry.getKey().equals(treeName)){
			  // A group node matches all leaf values beneath it; a leaf matches its own id. For
			  // masterid-based dimensions, ids are turned into masterids by querying the value
			  // source.
			  if(dyo.getBoolean("isGroupNode")){
		    		List<Long> pids =new ArrayList<Long>();
		    	  	pids.add(dyo.getLong("id"));
                    if (FlexUtils.isBaseDataAndMasteridProperty(key)) {
                        List<Long> sons = getAllSons(treeEntryEntities, pids,"id");

                        QFilter idFilter = new QFilter("id", "in", sons);
                        FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
                        DataSet valuesourceObjs = QueryServiceHelper.queryDataSet(this.getClass().getName(), flexProperty.getValueSource(), "masterid", idFilter.toArray(), null);
                        sons.clear();
                        for (Row row : valuesourceObjs) {
                            sons.add(row.getLong("masterid"));
                        }
                        value.addAll(sons);
                    } else {
                        value.addAll(getAllSons(treeEntryEntities, pids,"id"));
                    }
		    	  }else{
		    		  // Ids of 0 or less are kept as they are, without a masterid lookup.
		    		  Long masterid = dyo.getLong("id");

                      if (masterid>0 && FlexUtils.isBaseDataAndMasteridProperty(key)) {
                          FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
                          DynamicObject assitObj = BusinessDataServiceHelper.loadSingle(masterid, flexProperty.getValueSource(), "masterid");
                          masterid = assitObj.getLong("masterid");
                      }
                      value.add(masterid);
		    	  }
		  }else if(treefield != null && key.equals(treefield)){
			    if(dyo.getBoolean("isGroupNode")){
		    		List<Long> pids =new ArrayList<Long>();
		    	  	pids.add(dyo.getLong("id"));
                    if (FlexUtils.isBaseDataAndMasteridProperty(key)) {
                        List<Long> sons = getAllSons(treeEntryEntities, pids,keyentry.getKey()+"_id");

                        QFilter idFilter = new QFilter("id", "in", sons);
                        FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
                        DataSet valuesourceObjs = QueryServiceHelper.queryDataSet(this.getClass().getName(), flexProperty.getValueSource(), "masterid", idFilter.toArray(), null);
                        sons.clear();
                        for (Row row : valuesourceObjs) {
                            sons.add(row.getLong("masterid"));
                        }
                        value.addAll(sons);
                    } else {
                        value.addAll(getAllSons(treeEntryEntities, pids,keyentry.getKey()+"_id"));
                    }
		    	  }else{
                      long masterid = dyo.getLong(keyentry.getKey()+"_id");

                      if (masterid > 0 && FlexUtils.isBaseDataAndMasteridProperty(key)) {
                          FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
                          DynamicObject assitObj = BusinessDataServiceHelper.loadSingle(masterid, flexProperty.getValueSource(), "masterid");
                          masterid = assitObj.getLong("masterid");
                      }
                      value.add(masterid);
		    	  }
		  }else if(keyentry.getKey().startsWith(PREFIX_BD)){
              DynamicObject badataObj = dyo.getDynamicObject(keyentry.getKey());
              if (badataObj != null && badataObj.containsProperty("masterid")) {
                  value.add(badataObj.getLong("masterid"));
              } else {
                  long baseDataId = dyo.getLong(keyentry.getKey()+"_id");

                  if (baseDataId > 0 && FlexUtils.isBaseDataAndMasteridProperty(key)) {
                      FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
                      DynamicObject assitObj = BusinessDataServiceHelper.loadSingleFromCache(baseDataId, flexProperty.getValueSource(), "masterid");
                      baseDataId = assitObj.getLong("masterid");
                  }
                  value.add(baseDataId);
              }
		  }else if(keyentry.getKey().startsWith(PREFIX_TXT)){
			  value.add(dyo.getString(keyentry.getKey()));
		  }else if(keyentry.getKey().startsWith(PREFIX_AD)){
			  value.add(dyo.getLong(keyentry.getKey()+"_id"));
		  }else{
			continue;
		  }
		  param.put(key, value);
	  }
	  return param;
  }

	/**
	 * Reads the keyMap cached by createData; a missing entry means no query has run or the cache
	 * has expired, so a business exception asks for a new query.
	 */
	private Map<String, String> getKeyMapFromCache() {
		String keyMapStr = this.getPageCache().get("keyMap");
		if (keyMapStr == null) {
			throw new KDBizException(ResManager.loadKDString("当前查询结果的缓存已失效请重新查询。", "SubsiDiaryTreeFormRpt_19", GLApp.instance.formpluginModule()));
		}
		return (Map<String, String>) SerializationUtils.fromJsonString(keyMapStr,Map.class);
	}
  
  /**
   * Collects the idKey values of every leaf below the given parents, level by level. Example:
   * group 10 with leaves 11 and 12 and subgroup 13 holding leaf 14 gives [11, 12, 14].
   */
  private List<Long> getAllSons(DynamicObjectCollection entries,List<Long> pids, String idKey){
      List<Long> sons=new ArrayList<>();
      List<Long> parents=new ArrayList<>();
      Iterator<DynamicObject> iterator = entries.iterator();
      while (iterator.hasNext()) {
          DynamicObject dyo = iterator.next();
          if(pids.contains(dyo.getLong("pid"))){
			if(dyo.getBoolean("isGroupNode")){
				  parents.add(dyo.getLong("id"));
			  }else{
                  sons.add(dyo.getLong(idKey));
                  // Collected leaves are removed from the entries, so each leaf is returned at
                  // most once; group nodes stay and become the parents of the next level.
                  iterator.remove();
			  }	  
		  }
      }
      if(!parents.isEmpty()){
          sons.addAll(getAllSons(entries,parents,idKey));
          return sons;   
      }else{
          return sons;   
      }
  }
  
  @Override
  public void cellClick(CellClickEvent e){
  // A click on the group standard cell refreshes its lookup and default value.
  int selIndex = e.getRow();
      if(groupStandard.equals(e.getFieldKey())){
         setComboVal(selIndex);
       }
  }

/* 点击事件
 * @see kd.bos.form.events.ClickListener#click(java.util.EventObject)
 */
@Override
public void click(EventObject e) {
    super.click(e);
    String key = ((Control)e.getSource()).getKey();
    if(groupStandard.equals(key)){
    	AbstractGrid entryGrid=this.getView().getControl(entryKey);
    	int selIndex = entryGrid.getEntryState().getFocusRow();
    	setComboVal(selIndex);
    }
}
  
  @Override
  public void cellDoubleClick(CellClickEvent e){
  }
  
  /**
   * 表体赋值“分类标准”
   * @param selIndex
   */
  private void setComboVal(int selIndex){
	  MainEntityType type = getModel().getDataEntityType();
      EntryProp entry=(EntryProp)type.getProperty(entryKey);
      IDataModel model = this.getModel();
	  DynamicObject fieldNameDyn = (DynamicObject)model.getValue(FIELD_NAME, selIndex);
	  if(fieldNameDyn == null){
          return;
      }
	  String valuetype = fieldNameDyn.getString("valuetype");
	  String entityNumber = "";
	  if(("1".equals(valuetype))){
		  DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
      	  // Value type "1" is expected to carry a value source here.
      	  entityNumber = valuesource.getString("id");
      	  if(getGroupAssistKey().contains(entityNumber)){
          	  String formId = entityNumber + groupStandard;
          	//设置分类标准
              BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType()
            		  .getProperty(groupStandard);
              prop.setBaseEntityId(formId);
              prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
              QFilter fispreset = new QFilter("ispreset", "=", '1');
              QFilter fstatus = new QFilter("status", "=", 'C');
              DataSet defaultSet = queryDataSet(formId, "id", new QFilter[]{fispreset, fstatus});
              long defaultId = 0;
              if(null != defaultSet && defaultSet.hasNext()){
            	  Row row = defaultSet.next();
            	  defaultId = row.getLong("id");
              }
              model.setValue(groupStandard, defaultId, selIndex);
              
          }
	  }
  }
  
  /**
   * Runs a query under this class name, with no ordering.
   */
  public DataSet queryDataSet(String formId,String sel,QFilter[] filters){  
      return QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, sel, filters, null);   
  }

  /**
   * 设置自定义排序字段到过滤条件里面
   * @param filterInfo 过滤条件
   */
  @Override
  public void setOtherEntryFilter(FilterInfo filterInfo) {
	  super.setOtherEntryFilter(filterInfo);
	  Map<String, List<Object>> otherEntryFilter = new HashMap<>();
	  DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
	  List<Object> saveEntrys = new ArrayList<>();
	  for(DynamicObject sortRow : sortEntry){
		  saveEntrys.add(sortRow);
	  }
	  otherEntryFilter.put(CUSTOMSORTENTRY, saveEntrys);
	  filterInfo.setOtherEntryFilter(otherEntryFilter);
  }

  @Override
  public void loadOtherEntryFilter(DynamicObject scheme) {
	  super.loadOtherEntryFilter(scheme);
	  DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(CUSTOMSORTENTRY);
	  if(sortEntry != null && !sortEntry.isEmpty()){
		  IDataModel model = this.getModel();
		  model.beginInit();
		  model.deleteEntryData(CUSTOMSORTENTRY);
		  model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
		  for(int i = 0; i < sortEntry.size(); i++){
			  DynamicObject sortRow = sortEntry.get(i);
			  model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i);
			  model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i);
		  }
		  model.endInit();
		  this.getView().updateView(CUSTOMSORTENTRY);
	  }
  }
  /**
   * Returns a new handler over this report view each call, so it holds no state of its own beyond
   * what it reads from the view.
   */
  FlexHandler getFlexHandler(){
      return new FlexHandler((ReportView) this.getView());
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
      // The print scope is cleared only when the print form closes with the "printFormClose"
      // action.
      if("printFormClose".equals(closedCallBackEvent.getActionId())){
           this.getPageCache().remove(PRINT_FLAG_KEY);
      }
  }

}
