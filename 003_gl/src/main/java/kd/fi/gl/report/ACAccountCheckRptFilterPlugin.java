/*
 * Runs the filter form and the two result grids of a report that reconciles an account's balance,
 * broken down by accounting dimensions, against the balance a counterpart internal-company
 * organization holds. Changing the organization cascades through setEntityBookType, setBT and
 * setBook into the account table, period type, today's periods and a default check-enabled leaf
 * account, and setFlexInfo then rebuilds the dimension entry from that account's check items.
 * verifyQuery checks the filter and converts the chosen dimension values to master ids before the
 * query runs. processRowData adds voucher-entry check status, re-signs closing amounts against the
 * account direction and copies number columns. afterCreateColumn starts a background task that
 * fills acOrg and caches a counterpart balance text under the page-cache keys "info" and "amount";
 * setLabel reads that text later. Other handlers share the page-cache keys "_childOrgSet",
 * "ptSpMap" and "accountmap" and the start-date tip flag.
 */
package kd.fi.gl.report;

import com.google.common.collect.Lists;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.validation.FieldScanner;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.VoucherUtil;

/**
 * Report form plugin. Apart from the acOrg map, all of its state lives in the form model, the page
 * cache and the report query parameter.
 */
public class ACAccountCheckRptFilterPlugin extends AbstractReportFormPlugin {

  /**
   * Model and filter keys for the two ends of the date-range field; startDate and endDate further
   * down hold the same two strings.
   */
  private static final String DATERANGE_STARTDATE = "daterange_startdate";
  private static final String DATERANGE_ENDDATE = "daterange_enddate";
  private static final Log log = LogFactory.getLog(ACAccountCheckRptFilterPlugin.class);

  private static final String ORG = "org";
  /**
   * Entry grid with one row per dimension to report on: fieldname holds the dimension type and
   * value holds the selected values of that type.
   */
  private static String ENTRY_ENTITY = "entryentity";
  /**
   * Filter item key used as an export marker: syncexportall and getExportAllView set it to "all",
   * processRowData fills ".aspnumber" columns while it is present, and clearExport removes it
   * again.
   */
  private static final String EXPORT_EXCEL = "exportexcel";

  /**
   * Caption meant for the endfor column when the report is shown in base currency (see
   * setColumnVisible).
   */
  private static final LocaleString TXT_AMOUNT = new LocaleString(ResManager.loadKDString("金额", "ACAccountCheckRptFilterPlugin_2", "fi-gl-formplugin", new Object[0]));
  private static final String FIELD_NAME = "fieldname";

  private static final String VALUE = "value";

  /**
   * Keys of the start and end period fields; afterCreateNewData hides them and setPeriod fills
   * them from the dates the user picks.
   */
  private static final String  startPeriod ="startperiod";

  private static final String  endPeriod ="endperiod";

  /**
   * Entity that links a dimension type (asstype) and value (assval) to a dimension group id (hg);
   * getACOrgBal uses it to find the groups whose balances are summed.
   */
  private static final String assistDb  ="gl_assist_bd";

  private static final String startDate = "daterange_startdate";

  private static final String endDate = "daterange_enddate";

  /**
   * Voucher field used both as a voucher filter-grid field and as the date bound in the balance
   * queries of getDateBalance.
   */
  private static final String bookeddate = "bookeddate";

  /**
   * Counterpart organizations as id to name, filled by getOtherOrgInfo on the background thread
   * started in afterCreateColumn and read by getACOrgBal on that same thread.
   */
  private Map<Long,String> acOrg = new HashMap<>();

  /**
   * Entity numbers of organization, customer and supplier; getMap finds the dimension types whose
   * valuesource is one of them, and getACOrgBal and getOtherOrgInfo use that map.
   */
  private static final String bosentity ="bos_org";

  private static final String cusentity ="bd_customer";

  private static final String supentity = "bd_supplier";


  /**
   * Registers the toolbar listener and a hyperlink handler on the detail grid. Clicking a row
   * opens its voucher only when the row's voucherid is non-blank and not "0".
   */
  @Override
  public void initialize() {
    super.initialize();
    // 工具栏监听
    this.addItemClickListeners("toolbarap");

    ReportList list = this.getControl("reportlistap");
    list.addHyperClickListener(clickEvent -> {
      // The row index comes from the form model's current row of "reportlistap", and the row data
      // comes from the list's own report model.
      int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
      IReportListModel reportModel = list.getReportModel();
      DynamicObject rowData = reportModel.getRowData(rowIndex);
      String voucherId = rowData.getString("voucherid");
      if (StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")) {
        viewVoucher(voucherId ,reportModel);
      }
    });
    // Clears the flag setPeriod uses to show its "no period for this date" tip at most once, so
    // the tip can appear again after the form is initialized.
    this.getPageCache().remove(DATERANGE_STARTDATE);
  }

  /**
   * Binds the voucher filter grid to the voucher entity and limits it to the fields listed in
   * setVoucherFilterFields.
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    FilterGrid filterGrid =  this.getControl("voucherfiltergridap");
    filterGrid.setEntityNumber("gl_voucher");
    setVoucherFilterFields(filterGrid);
  }

  private void setVoucherFilterFields (FilterGrid filterGrid){

    // Initial capacity 19 matches the 19 field keys added below.
    List<String> filterFileds = new ArrayList<>(19);
    filterFileds.add("billno");
    filterFileds.add("edescription");
    filterFileds.add("vouchertype.number");
    filterFileds.add("bizdate");
    filterFileds.add(bookeddate);
    filterFileds.add("description");
    filterFileds.add("billstatus");
    filterFileds.add("ispost");
    filterFileds.add("creator.number");
    filterFileds.add("auditor.number");
    filterFileds.add("cashier.number");
    filterFileds.add("poster.number");
    filterFileds.add("currency.number");
    filterFileds.add("debitori");
    filterFileds.add("creditori");
    filterFileds.add("debitlocal");
    filterFileds.add("creditlocal");
    filterFileds.add("debitrpt");
    filterFileds.add("creditrpt");
    filterGrid.setFilterFieldKeys(filterFileds);
  }

  /**
   * Opens the clicked voucher with the organization taken from the filter's org field, which must
   * be set or the cast result is null. The id list passed along is what
   * VoucherUtil.getVoucherIdList collects from the model's voucherid column for the current row.
   */
  public void viewVoucher(String id ,IReportListModel reportModel){
    long orgId = ((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
    VoucherUtil.hyperVoucher(orgId,Long.parseLong(id),getView(),
        VoucherUtil.getVoucherIdList(reportModel, "voucherid", this.getModel().getEntryCurrentRowIndex("reportlistap")));
  }

  /**
   * Wires the entry grid, the dimension F7s and the account F7. Each F7 builds its list filter
   * when the dialog opens, so it always uses the current form values.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    this.addClickListeners(new String[] { ENTRY_ENTITY });
    this.addItemClickListeners("asstopr");

    // Limits the dimension-type list to the check items enabled on the chosen account, minus the
    // types already in the entry. Example: the account has A, B and C with B disabled, and the
    // entry already holds A, so only C is offered.
    BasedataEdit fieldname = this.getControl("fieldname");
    fieldname.addBeforeF7SelectListener(evt -> {
      // 选过的辅助核算项不能再选
      IDataModel model = this.getModel();
      // Without an account, the else branch narrows the list to id 0 instead of leaving it
      // unfiltered.
      DynamicObject account1 = (DynamicObject)model.getValue("account1");
      if (account1 != null) {
        DynamicObjectCollection items = account1.getDynamicObjectCollection("checkitementry");
        Set<Object> assT = new HashSet<>();
        for (DynamicObject item : items) {
          if (item.getBoolean("enaccheck")) {
            assT.add(item.get("asstactitem_id"));
          }
        }
        // Every entry row is collected, including the current one, so the type already on this row
        // is excluded as well.
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        Set<Object> s = new HashSet<>();
        for (DynamicObject entry : entries) {
          s.add(entry.get("fieldname_id"));
        }
        QFilter qFilter = new QFilter("id", "in", assT);
        qFilter.and(new QFilter("id", "not in", s));
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(qFilter);
      } else {
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("id", "=", 0L));
      }
      // 根据核算组织控制
      Long orgId = (Long)this.getModel().getValue("org_id");
      // The use-org restriction is applied only when an organization is chosen; an id of 0 counts
      // as none.
      if (orgId != null && orgId != 0L) {
        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(orgId);
        ((ListShowParameter) evt.getFormShowParameter()).setUseOrgIds(orgIds);
      }

    });

    // Value F7 for the current entry row. It is cancelled when the row has no dimension type yet.
    // For custom types (valuetype "2") the assistant-data list is limited to the group whose
    // number matches the type's assistanttype. Other types get their entity from getEntityType and
    // no extra filter.
    BasedataEdit ass = this.getControl("value");
    ass.addBeforeF7SelectListener(evt -> {
      // 默认只读取自定义核算辅助项的资料
      int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
      DynamicObject dyn = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
      DynamicObject assisType = dyn.getDynamicObject(FIELD_NAME);
      // Without a dimension type the value property has no entity to list, so the dialog is not
      // opened at all.
      if (assisType == null) {
        evt.setCancel(true);
        return;
      }
      // Only valuetype "2" continues past this point; for "1", the base-data list opens with its
      // default filters.
      String valuetype = assisType.getString("valuetype");
      if (!"2".equals(valuetype)) {
        return;
      }
      // The group filter replaces any filters already on the list parameter instead of adding to
      // them.
      DynamicObject valueSource = assisType.getDynamicObject("assistanttype");
      String number = valueSource.getString("number");
      List<QFilter> qFilters = new ArrayList<QFilter>();
      qFilters.add(new QFilter("group.number", "=", number));
      ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
      ListFilterParameter filterParam = showParam.getListFilterParameter();
      filterParam.setQFilters(qFilters);
    });

    // Account F7: adds the acct_filter custom parameter and the rules from getAccountFilter, then
    // keeps only accounts whose reciprocal initialization ended in a period that begins on or
    // before the start date.
    BasedataEdit account = this.getControl("account1");
    account.addBeforeF7SelectListener(evt -> {

      ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();

      param.setCustomParam("acct_filter", "true");

      List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

      // 科目和科目表关联,科目表不同,科目也不同
      qFilters.addAll(getAccountFilter());
      // 只查结束初始化期间不晚于开始日期的科目
      Long orgId = (Long)this.getModel().getValue("org_id");
      Long bookTypeId = (Long)this.getModel().getValue("booktype_id");
      long accountbook =  (Long)this.getModel().getValue("accounttable_id");
      List<Long> accountIds = new ArrayList<>();
      // With no start date, accountIds stays empty and the final filter becomes "masterid in" an
      // empty list.
      Date startDate = (Date) this.getModel().getValue(DATERANGE_STARTDATE);
      if (startDate != null) {
        DataSet info = ReciprocalInitUtils.queryIsEndInitReciprocalInit(false ,orgId, bookTypeId,
                accountbook);
        try {
          while (info.hasNext()) {
            Row infos = info.next();
            Date endInitPeriodBeginDate = infos.getDate("begindate");
            // An account with a null begin date, or one that ends initialization after the start
            // date, is left out. Example: the init period begins on the 1st and the start date is
            // the 10th, so the account is kept.
            if (endInitPeriodBeginDate != null && endInitPeriodBeginDate.compareTo(startDate) <= 0) {
              accountIds.add(infos.getLong("account"));
            }
          }
        }finally {
          // 关闭资源
          if(info != null){
            info.close();
          }
        }
      }
      // The filter matches on masterid, so every version of an account sharing one master record
      // passes.
      qFilters.add(new QFilter("masterid","in",accountIds));
    });
      // Runs on every listener registration, so the form always opens with showcomassist checked.
      this.getModel().setValue("showcomassist", true);
  }


  /**
   * Builds the account filter: same account table, the account version valid at the end period's
   * end date, check-enabled, reciprocal initialization ended for the org and book type, base-data
   * permission for the org, and leaf only. setDefaultAccount and the account F7 both use it.
   */
  private List<QFilter> getAccountFilter() {
    List<QFilter> qFilters = new ArrayList<>(8);
    Object value = this.getModel().getValue("accounttable_id");
    QFilter atF = new QFilter("accounttable", "=", value);
    qFilters.add(atF);
    // An empty end date is replaced by the current date, and that date is also written back into
    // the model.
    Date endDate = (Date) this.getModel().getValue(DATERANGE_ENDDATE);
    Long periodType = (Long) this.getModel().getValue("periodtype_id");
    if (Objects.isNull(endDate)) {
        endDate = new Date();
        this.getModel().setValue(DATERANGE_ENDDATE, endDate);
    }
    // No period for the end date means no version filter, so accounts of every version in the
    // table pass.
    DynamicObject endPeriod = GLUtil.getPeriodByDate(endDate, periodType);
    if (endPeriod != null) {
        QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(endPeriod.getDate("enddate"));
        if (acctRefFilter != null) {
            qFilters.add(acctRefFilter);
        }
    }
    qFilters.add(new QFilter("accheck", "=", true));
    Long orgId = (Long) this.getModel().getValue("org_id");
    Long bookTypeId = (Long) this.getModel().getValue("booktype_id");
    // Restricts the accounts to those whose reciprocal initialization has ended for this org and
    // book type.
    qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
    // 权限过滤
    qFilters.add(BaseDataServiceHelper.getBaseDataIdInFilter("bd_accountview", orgId));
    // 必须是末级科目
    qFilters.add(new QFilter("isleaf", "=", "1"));
    // Filters returned in order: table, optional version, accheck, end-init, permission, isleaf.
    return qFilters;
  }

  // 扩展实体参数
  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
    // get entity
    MainEntityType type = e.getOriginalEntityType();
    // Re-types the multi-select "value" property for the current entry row. Valuetype "1" uses the
    // entity whose id is on the type's valuesource, and "2" uses the assistant-data detail entity.
    // Any other type, or a row without a type, leaves the metadata unchanged. Both the outer
    // property and its inner fbasedataid item must be switched, including the complex type, or the
    // stored references would still point at the old entity.
    EntryProp entry = (EntryProp) type.getProperty(ENTRY_ENTITY);
    // EntryProp中value属性是个特殊属性，本身是个分录，目前types内有记录
    // 所以扩展的时候不能只是addProperty，需要先找到value的基础数据（BosAssDataSingleProp），再修改具体的基资料类型
    MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType()
        .getProperty(VALUE);
    IDataModel model = this.getModel();
    // 设置值类型基资料
    int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
    DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, rowIndex);
    if (assisType == null) {
      return;
    }

    DynamicObject valueSource = null;
    String entityId = null;
    String valuetype = assisType.getString("valuetype");
    if ("1".equals(valuetype)) {// 基础资料
      valueSource = assisType.getDynamicObject("valuesource");
      entityId = valueSource.getString("id");
    } else if ("2".equals(valuetype)) {// 自定义
      valueSource = assisType.getDynamicObject("assistanttype");
      entityId = "bos_assistantdata_detail";
    }
    if (valueSource != null) {
      prop.setBaseEntityId(entityId);
      BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
      baseProp.setBaseEntityId(entityId);
      baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
    }
  }

  /**
   * Kept as a pass-through; the filter is rewritten in verifyQuery and beforeQuerySetParam
   * instead.
   */
  @Override
  public void beforeQuery(ReportQueryParam queryParam) {
    super.beforeQuery(queryParam);

  }

  /**
   * After a query, selects row index 1 of the left list, the same index getExportAllView uses when
   * no row has focus.
   */
  @Override
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    ReportList reportllistap = this.getView().getControl("reportllistap");
    reportllistap.selectRows(1);
  }

  /**
   * Drives the field cascade. account1 is handled before the null check so that clearing the
   * account also rebuilds the dimension entry and the minimum date. Every other key is ignored
   * when its new value is null.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String key = e.getProperty().getName();
    IDataModel model = this.getModel();
    // Only the first change set is read, so a batch change reacts to its first row only.
    ChangeData changeSet = e.getChangeSet()[0];
    Object value = changeSet.getNewValue();
    if ("account1".equals(key)) {
      setFlexInfo(model);
    }
    // Stops here when a field was cleared, so clearing org or booktype leaves the dependent fields
    // untouched.
    if (value == null) {
      return;
    }

    switch (key) {
      case DATERANGE_STARTDATE:
        setPeriod(key, changeSet);
        break;
      // A new end date can change which account-table version applies, so the table is reselected
      // and the current account is checked again against the new filter.
      case DATERANGE_ENDDATE:
        setPeriod(key, changeSet);
        setAccountTable();
        // setDefaultAccount calls setFlexInfo, so the dimension entry is rebuilt as well.
        setDefaultAccount(model, (Long) this.getModel().getValue("org_id"));
        break;
      case ORG:
        Long orgId = ((DynamicObject) value).getLong("id");
        setEntityBookType(orgId);
        break;
      case "booktype":
        Long bookTypeId = ((DynamicObject) value).getLong("id");
        setBook(bookTypeId);
        break;
      case "accounttable":
        Long accountTableId = ((DynamicObject) value).getLong("id");
        setAccount(accountTableId);
        break;
      // 期间类型
      case "periodtype":
        // ptSpMap (period type to the start-period ids of its books) is cached by setBook and is
        // read here when the user switches period types.
        String str = this.getPageCache().get("ptSpMap");
        Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>) GLUtil.fromSerializedString(str);
        long periodType = ((DynamicObject) value).getLong("id");
        setPeriodFilter(periodType, ptSpMap);
        break;
      case "account":
        DynamicObjectCollection accCols = (DynamicObjectCollection)value;
        // An empty multi-account selection leaves accountlevel as it was.
        if (accCols.size() == 0) return;
        List<Integer> levels = accCols.stream()
            .map(x -> x.getDynamicObject("fbasedataid"))
            .mapToInt(x -> x.getInt("level"))
            .boxed()
            .collect(Collectors.toList());
        // accountlevel becomes the deepest level among the chosen accounts. Example: levels 2, 4
        // and 3 give 4.
        this.getModel().setValue("accountlevel", Collections.max(levels));
        break;
      default:
    }
  }


  /**
   * Picks the first account table valid for the org, book type and period type at the end date,
   * and limits the table F7 to those candidates. With no candidates both the value and the F7
   * filter stay as they were. org_id, booktype_id and periodtype_id must be non-null because they
   * are unboxed to long.
   */
  private void setAccountTable() {
    IDataModel model = this.getModel();
    long orgId = (Long) model.getValue("org_id");
    long bookTypeId = (Long) model.getValue("booktype_id");
    long periodTypeId = (Long) model.getValue("periodtype_id");
    Date endDate = (Date) model.getValue(DATERANGE_ENDDATE);
    List<Long> acctTableIds = ReportUtils.getVerAcctTable(orgId, bookTypeId, periodTypeId,
            endDate);
    // The order of acctTableIds is whatever ReportUtils.getVerAcctTable returns; its first entry
    // becomes the default.
    if (!acctTableIds.isEmpty()) {
        model.setValue("accounttable", acctTableIds.get(0));
        BasedataEdit acctTblEdit = (BasedataEdit) this.getControl("accounttable");
        acctTblEdit.setQFilters(
                Collections.singletonList(new QFilter("id", "in", acctTableIds)));
    }
  }

  /**
   * Maps a date to the start or end period field. A null change set means today, which setBook
   * uses. Start dates go through the local getPeriodByDate and end dates through GLUtil. Without a
   * period type nothing happens.
   */
  private void setPeriod(String daterange, ChangeData changeSet) {
    IDataModel model = this.getModel();
    DynamicObject period = null;
    DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
    if (null == periodType) {
      return;
    }
    long type = periodType.getLong("id");
    // Null change set: both period fields are filled from today's date regardless of the
    // date-range values.
    if (changeSet == null) {
      period = GLUtil.getPeriodByDate(new Date(), type);
    } else {
      Date newValue = (Date) changeSet.getNewValue();
      if (newValue == null) {
        return;
      }
      // Start dates look the period up at the end of that day (see getPeriodByDate); end dates use
      // GLUtil's lookup.
      if (DATERANGE_STARTDATE.equals(daterange)) {
        period = getPeriodByDate(newValue, type);
      } else {
        period = GLUtil.getPeriodByDate(newValue, type);
      }
    }
    // When no period is found the period field keeps its old value. The tip appears once, and
    // later misses are silent until initialize removes the flag.
    if (period == null) {
      if (Objects.isNull(this.getPageCache().get(DATERANGE_STARTDATE))){
          this.getView().showTipNotification(ResManager.loadKDString("不存在选择时间所对应的期间。", "ACAccountCheckRptFilterPlugin_3", "fi-gl-formplugin", new Object[0]));
          this.getPageCache().put(DATERANGE_STARTDATE,"true");
      }
      return;
    }
    switch (daterange) {
      case DATERANGE_STARTDATE:
        model.setValue(startPeriod, period.getLong("id"));
        break;
      case DATERANGE_ENDDATE:
        model.setValue(endPeriod, period.getLong("id"));
        break;
      default:
        break;
    }
  }

  /**
   * Finds the period of the given type that contains the end of the given day. Example: a date
   * inside a period whose begin date is on or before 23:59:59.999 of that day and whose end date
   * is at or after it matches. If several periods match, the smallest id wins; if none match, the
   * result is null.
   */
  private DynamicObject getPeriodByDate(Date date, long periodType) {
    // Using the end of the day lets a period whose begin date carries a time of day still match a
    // date on that same day.
    Date end = DateUtil.makeDateOnDayEnd(date);
    QFilter f = new QFilter("beginDate", "<=", end);
    QFilter g = new QFilter("enddate", ">=", end);
    QFilter t = new QFilter("periodtype", "=", periodType);
    String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
    // Ordering by "id asc" makes the choice among overlapping periods repeatable.
    DynamicObjectCollection period = QueryServiceHelper.query("bd_period", selectField,
        new QFilter[] {f, g, t}, "id asc");
    if (!period.isEmpty()) {
      return period.get(0);
    }
    return null;
  }

  /**
   * Post-processes each page of rows: attaches the voucher-entry check status, aligns closing
   * amounts with the account direction, sets the reconciliation label, copies number columns,
   * fixes booked dates and warns when detail rows were cut off by the limit.
   */
  @Override
  public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    super.processRowData(gridPK, rowData, queryParam);

    Map<Long, Boolean> acNoticeMap = new HashMap<>(16);
    // Check status is skipped while printing (ThreadCache flag isPrintOperation), so printed rows
    // keep a null checkstatus.
    Boolean flag = (Boolean) ThreadCache.get("isPrintOperation");
    if (flag == null || !flag) {
      List<Long> voucherIds = rowData.stream().filter(row -> row.getLong("voucherid") != 0)
          .map(row -> row.getLong("voucherid")).distinct().collect(Collectors.toList());
      // Voucher ids are queried in slices of at most 999. Example: 2500 distinct ids run as 999,
      // 999 and 502.
      List<List<Long>> vchIdsPartition = Lists.partition(voucherIds, 999);
      for (List<Long> vchIds : vchIdsPartition) {
        QFilter[] qf = new QFilter[] {new QFilter("voucher", "in", vchIds)};
        DataSet resultDt = QueryServiceHelper
            .queryDataSet(this.getClass() + ".queryACnotice", "gl_acnotice",
                "voucher,voucherentry,checkstatus", qf, null);
        // Keys are voucher-entry ids; if an entry has several notice rows, the last one read wins.
        resultDt.forEach(
            ac -> {
              Boolean b =
                  acNoticeMap.put(ac.getLong("voucherentry"), ac.getBoolean("checkstatus"));
            });
      }
    }

    FilterInfo filterInfo = queryParam.getFilter();
    long orgId = (Long) getModel().getValue("org_id");
    // When the "showbyaccountdc" parameter is missing, it is treated as false.
    Boolean isShowByAccountDC =
            (Boolean) GLUtil.getSystemParam("showbyaccountdc", orgId); // 当借/贷方向与列头所示方向不一致时，是否使用负数显示
    if (isShowByAccountDC == null) {
        isShowByAccountDC = false;
    }
    // dc is the direction string of the filter's account and is parsed as a BigDecimal multiplier
    // below. A blank dc leaves the amounts as they are.
    String dc = filterInfo.getDynamicObject("account1").getString("dc");
    boolean showTip = false;
    for (DynamicObject row : rowData) {
      // The data-limit warning at the end is shown only if at least one row has rowtype "1".
      if ("1".equals(row.getString("rowtype"))) {
        showTip = true;
      }
      // Rows whose entry has no notice get null here.
      row.set("checkstatus", acNoticeMap.get(row.getLong("entryid")));
      BigDecimal endlocal = row.getBigDecimal("endlocal");
      // Rows with a null or zero closing local amount get dc "0" and keep their amounts.
      if (endlocal != null && !GLUtil.isZero(endlocal)) {
        if (StringUtils.isNotBlank(dc)) {
          BigDecimal dcVal = new BigDecimal(dc);
          BigDecimal endForVal = row.getBigDecimal("endfor").multiply(dcVal);
          BigDecimal endLocalVal = row.getBigDecimal("endlocal").multiply(dcVal);
          BigDecimal endQtyVal = row.getBigDecimal("endqty");
          // With showbyaccountdc off, a negative signed balance flips the direction and shows
          // positive amounts. Example: dc "1", endfor -50, endlocal -50 gives dc "-1", endfor 50,
          // endlocal 50 and endqty negated. With it on, negatives stay negative. endfor and endqty
          // must be non-null here.
          if(!isShowByAccountDC && (endForVal.compareTo(BigDecimal.ZERO) < 0 || endLocalVal.compareTo(BigDecimal.ZERO) <0)){
            dcVal = dcVal.multiply(new BigDecimal("-1"));
            endForVal = endForVal.abs();
            endLocalVal = endLocalVal.abs();
            endQtyVal = endQtyVal.negate();
          }
          row.set("dc", dcVal.toString());
          row.set("endfor", endForVal);
          row.set("endlocal", endLocalVal);
          row.set("endqty", endQtyVal);
        }
      } else {
          // Zero-balance rows get direction "0".
          row.set("dc", "0");
      }
    }




    // 显示关联核算组织期末余额对账信息
    setLabel(rowData);

    // Only export queries, which carry the exportexcel item, get their ".aspnumber" columns
    // filled.
    FilterItemInfo itemInfo = filterInfo.getFilterItem(EXPORT_EXCEL);
    if(itemInfo != null){
      dealAssgrpDisplay(rowData,"aspnumber");
    }

    // This overload acts only on the left grid "reportllistap"; dealBookeddate acts only on
    // "reportlistap".
    dealAssgrpDisplay(gridPK,rowData);

    // dealBookeddate reads the model's end period and end date, so those must still match the
    // query that produced these rows.
    dealBookeddate(gridPK,rowData);
    // The limit check reads the view's current query parameter, not the queryParam argument.
    if (showTip && ReportUtils.checkIfDetailOutOfLimit(this.getView().getQueryParam())) {
        this.getView()
                .showTipNotification(
                        ResManager.loadKDString(
                                "查询范围内的凭证数据量超出限制，超出限制的凭证仅计入本期合计和本年累计，不会在列表和导出中显示。",
                                "ACAccountCheckRptFilterPlugin_27",
                                GLApp.instance.formpluginModule(), new Object[0]));
    }
  }

  /**
   * Fills every "x.<...endSplit>" column whose prefix "x" is itself a column with the number of
   * the object in x. Example: columns "flex2" and "flex2.aspnumber" give field "flex2.", and each
   * row's flex2.number is written into "flex2.aspnumber". Rows where x is null are skipped.
   */
  private void dealAssgrpDisplay(DynamicObjectCollection rowData, String endSplit) {
    if(CollectionUtils.isEmpty(rowData)){
      return;
    }
    List<String> numberObject =new ArrayList<>();
    // Column names come from the row type, so one scan serves all rows.
    DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
    if(!CollectionUtils.isEmpty(properties)){
      for (IDataEntityProperty property : properties) {
        if(property.getName().endsWith(endSplit) &&
                properties.stream().anyMatch(
                        item ->item.getName().equals(property.getName().substring(0,property.getName().indexOf(".")))
                )){
          // The stored prefix keeps the dot, so it is stripped before the lookup and the suffix is
          // appended directly.
          numberObject.add(property.getName().substring(0,property.getName().indexOf(".")+1));
        }
      }
    }
    if(!CollectionUtils.isEmpty(numberObject)){
      for (DynamicObject rowDatum : rowData) {
        for (String field : numberObject) {
          // Drops the trailing dot to get the object column, as in "flex2." becoming "flex2".
          DynamicObject dynamicObject = rowDatum.getDynamicObject(field.substring(0, field.length() - 1));
          if(null == dynamicObject){
            continue;
          }
          rowDatum.set(field + endSplit, dynamicObject.getString("number"));
        }
      }
    }

  }

  /**
   * Left-grid variant of the method above, fixed to the ".number" suffix: for each object column
   * "x" that also has an "x.number" column, it copies x's number into "x.number".
   */
  private void dealAssgrpDisplay(String gridPK,DynamicObjectCollection rowData) {
    if(!"reportllistap".equals(gridPK)){
      return;
    }

    if(CollectionUtils.isEmpty(rowData)){
      return;
    }
    List<String> numberObject =new ArrayList<>();
    DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
    if(!CollectionUtils.isEmpty(properties)){
      for (IDataEntityProperty property : properties) {
        if(property.getName().endsWith(".number") &&
                properties.stream().anyMatch(
                        item ->item.getName().equals(property.getName().substring(0,property.getName().indexOf(".")))
                )){
          // The prefix is stored without the dot here, unlike the other overload.
          numberObject.add(property.getName().substring(0,property.getName().indexOf(".")));
        }
      }
    }
    if(!CollectionUtils.isEmpty(numberObject)){
      for (DynamicObject rowDatum : rowData) {
        for (String field : numberObject) {
          DynamicObject dynamicObject = rowDatum.getDynamicObject(field);
          if(null == dynamicObject){
            continue;
          }
          rowDatum.set(field + ".number", dynamicObject.getString("number"));
        }
      }
    }

  }

  /**
   * Shows the counterpart text cached by getACOrgBal in the acorgendlocal label. The last row's
   * endlocal is taken as positive for dc 1 and negated otherwise, then added to the cached amount;
   * a non-zero sum adds the "not balanced" suffix. Example: endlocal 100, dc 1, amount -100 sums
   * to 0, so the text is shown as is; amount 80 sums to 180, so the suffix is added.
   */
  private void setLabel(DynamicObjectCollection rowData) {
    String info = this.getPageCache().get("info");
    String amount = this.getPageCache().get("amount");
    // If either cache entry is missing or the page has no rows, the label is left untouched. A
    // blank info hides it.
    if (info != null && amount != null && !rowData.isEmpty()) {
      DynamicObject dyo = rowData.get(rowData.size() - 1);
      if (StringUtils.isNotBlank(info)) {
        BigDecimal decimal = dyo.getBigDecimal("endlocal");
        int dc = dyo.getInt("dc");
        // Any dc other than 1, including "-1" and "0" set in processRowData, negates the value.
        if(dc != 1){
          decimal = decimal.negate();
        }
        // The cached amount is a two-decimal string written by getACOrgBal.
        if (decimal.add(new BigDecimal(amount)).compareTo(BigDecimal.ZERO) != 0) {
          info = String.format(ResManager.loadKDString("%s，期末余额对账不平。", "ACAccountCheckRptFilterPlugin_4", "fi-gl-formplugin", new Object[0]), info);
        }
        Label la = this.getControl("acorgendlocal");
        la.setText(info);
        this.getView().setVisible(true, "acorgendlocal");
      } else {
        // Reached when info is present but blank.
        this.getView().setVisible(false, "acorgendlocal");
      }
    }
  }


  /**
   * Toolbar add and remove buttons of the dimension entry grid.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    switch (key) {
      // 新增一行
      case "addnewbtn":
        this.getModel().createNewEntryRow(ENTRY_ENTITY);
        break;
      // 删除选中行
      case "removebtn":
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Deletes whichever rows the grid has selected; with no selection the array is empty.
        int[] selectRows = entryGrid.getSelectRows();
        model.deleteEntryRows(ENTRY_ENTITY, selectRows);
        break;
      default:
        break;
    }
  }

  /**
   * Runs print or export-all only when the operation succeeded; a null result counts as failure.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    super.afterDoOperation(afterDoOperationEventArgs);
    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
    // Failed or missing results stop here, so print and export-all never run for them.
    if (operationResult == null || !operationResult.isSuccess()) {
      return;
    }

    // Other operation keys fall through with nothing to do.
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    switch (operateKey) {
      // 打印
      case "barprint":
        printOperation();
        break;
        case "exportallexcel":
            this.syncexportall();
            break;
      default:
    }
  }

    /**
     * Marks the current query parameter as a full export, then opens the modal export form with
     * the entity number, caption, the query parameter as Base64 and a selected object of "0".
     */
    private void syncexportall() {

        ReportQueryParam queryParam = getQueryParam();
        // The existing exportexcel item is reused when present, so the filter never holds two of
        // them from this method.
        FilterItemInfo item = queryParam.getFilter().getFilterItem(EXPORT_EXCEL);
        if (item == null) {
            queryParam.getFilter().addFilterItem(EXPORT_EXCEL, "all");
        } else {
            item.setValue("all");
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
        showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
        // The query parameter is serialized after the marker is set, so the export form receives
        // it with exportexcel "all".
        showParameter.getCustomParams().put("queryparam",  SerializationUtils.serializeToBase64(queryParam));
        showParameter.getCustomParams().put("selectobj",  SerializationUtils
            .serializeToBase64("0"));
        getView().showForm(showParameter);
    }

    /** 打印操作 */
  private void printOperation() {
    // Print path. A default template is required; getExportAllView reruns the detail query in full
    // for the chosen left-grid row, and an empty result stops with a tip.
    String formId = "gl_rpt_acaccountcheck";
    // Without a default template for this report nothing is queried and only a tip is shown.
    Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
    if (ObjectUtils.isEmpty(defaultTemplateId)) {
      this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板。", "SubLedgerFormRpt_5",
          "fi-gl-formplugin", new Object[0]));
      return;
    }
    // The view returned here is the detail list's view, whose model holds the rerun rows.
    ReportView rptFormView = (ReportView) getExportAllView(this.getView().getPageId());
    ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
    int rowCount = listModel.getRowCount();
    // An empty rerun result stops before the progress form is opened.
    if (rowCount == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "SubLedgerFormRpt_7",
          "fi-gl-formplugin", new Object[0]));
      return;
    }
    String pageId = rptFormView.getPageId();

    // The row count and page id of the rerun list are passed to the printing-progress form.
    ShowBosPrintingProgress.showProgressForm(rowCount, formId, pageId, defaultTemplateId, "",
        this.getView());

    // Removes the export marker that getExportAllView added, so later normal queries of this page
    // don't carry it.
    clearExport();
  }

  /**
   * Builds a print data provider for a report page: collects the type and class name of every
   * enabled plugin on the print metadata root, wraps them in a proxy only if there is at least
   * one, and scans the metadata for custom fields.
   */
  public static IPrintDataProvider createReportDataProvider(String pageId,String formId, PrintMetadata printMeta) {
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
    IPrintDataProvider provider = null;
    List<Map<String, Object>> pluginMap = new ArrayList<>();
    // Disabled plugins are skipped, so the proxy holds only enabled ones.
    for (Plugin p : printMeta.getRootAp().getPlugins()) {
      if (p.isEnabled()) {
        Map<String, Object> mp = new HashMap<>(1);
        mp.put("type", p.getType());
        mp.put("className", p.getClassName());
        pluginMap.add(mp);
      }
    }
    PrintServicePluginProxy proxy = null;
    Map<String, Set<String>> customFields = null;
    // With no enabled plugin the proxy stays null and is passed to the provider that way.
    if (!pluginMap.isEmpty()) {
      proxy = new PrintServicePluginProxy(pluginMap);
    }
    // Custom fields are always scanned, whether or not any plugin is enabled.
    FieldScanner fieldScanner = new FieldScanner(printMeta);
    customFields = fieldScanner.scanCustomFields();
    provider = new ReportDataProvider( pageId, entityType, customFields, proxy);
    return provider;
  }
    /**
     * Prepares a full detail query: sets exportexcel to "all", takes the focused left-grid row as
     * the selected object, stores the parameter in the report cache and submits an asynchronous
     * query to the detail list. When pageId is null, freshly created ids are used.
     */
    public IFormView getExportAllView(String pageId) {

        ReportQueryParam queryParam = getQueryParam();
        // The marker is set on the live query parameter, which clearExport later strips.
        FilterItemInfo item = queryParam.getFilter().getFilterItem(EXPORT_EXCEL);
        if (item == null) {
            queryParam.getFilter().addFilterItem(EXPORT_EXCEL, "all");
        } else {
            item.setValue("all");
        }
        ReportList leftList = this.getControl("reportllistap");
        IReportListModel leftReportModel = leftList.getReportModel();
        // The focus row is -1 when nothing has focus.
        int leftIndex = leftList.getEntryState().getFocusRow();
        int count = leftReportModel.getRowCount();
        // No focus but rows present falls back to index 1, the row afterQuery selects. No rows at
        // all means the selected object stays null.
        if (leftIndex == -1 && count > 0) {
            leftIndex = 1;
        }
        DynamicObject obj = null;
        if (leftIndex > -1) {
            obj = leftReportModel.getRowData(leftIndex);
        }
        ReportList list = this.getControl("reportlistap");
        // The parameter is cached before the task is submitted.
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(pageId == null ? Uuid16.create().toString() : pageId, queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
        reportModel.setPageId(pageId == null ? Uuid16.create().toString() : pageId);
        // The list is switched to asynchronous querying before the task is submitted.
        list.setAsynQuery(true);
        list.submitTask(queryParam, obj);
        return list.getView();
    }
  // 设置核算维度
  private void setFlexInfo(IDataModel model) {
    // With an account, rebuilds the dimension entry from its enabled check items, mirrors the
    // account into the multi-select "account" field and limits the date range's minimum to the
    // begin date of the account's end-init period. Without one, the minimum comes from the
    // earliest end-init period of all cached accounts. Finally every entry row is selected.
    DynamicObject account = (DynamicObject) model.getValue("account1");
    if (account != null) {
      TableValueSetter tvs = new TableValueSetter();
      tvs.addField(FIELD_NAME);

      // Old rows are deleted first, so the entry ends up with exactly the enabled check items, in
      // the account's order.
      model.deleteEntryData(ENTRY_ENTITY);

      // Only items with enaccheck set become rows, the same rule the fieldname F7 uses.
      DynamicObjectCollection items = account.getDynamicObjectCollection("checkitementry");
      for (DynamicObject item : items) {
        if (item.getBoolean("enaccheck")) {
          tvs.addRow(new Object[] {item.getDynamicObject("asstactitem").getPkValue()});
        }
      }

      // Rows are created in bulk inside beginInit and endInit, and the grid is refreshed
      // explicitly afterwards.
      AbstractFormDataModel m = (AbstractFormDataModel) model;
      m.beginInit();
      m.batchCreateNewEntryRow(ENTRY_ENTITY, tvs);
      m.endInit();
      this.getView().updateView(ENTRY_ENTITY);
      DynamicObjectCollection c = new DynamicObjectCollection();
      // The multi-select account field receives a one-element collection holding the chosen
      // account.
      c.add(account);
      model.setValue("account", c);
      // accountmap is cached by setBook as "org_booktype_account" mapped to the end-init period
      // id; without it the minimum date is not changed.
      String actMap = this.getPageCache().get("accountmap");
      if (actMap != null) {
        // 按结束初始化期间限制可选的最小日期
        Map<String, Number> map = (Map<String, Number>) SerializationUtils.fromJsonString(actMap,
            Map.class);
        Object org = model.getValue("org_ID");
        Object type = model.getValue("booktype_ID");
        // Key example: org 100, book type 1 and account master 555 give "100_1_555".
        String str = org + "_" + type + "_" + account.getLong("masterid");
        if (map.containsKey(str)) {
          DateRangeEdit date = (DateRangeEdit) this.getControl("daterange");
          Long periodid = null;
          // After a JSON round trip the ids can come back as Integer or Long, so both are turned
          // into a Long.
          if (map.get(str) instanceof Long) {
            periodid = (Long) map.get(str);
          } else if (map.get(str) instanceof Integer) {
            periodid = Long.parseLong(map.get(str) + "");
          }
          // A period id of 0 or one that can't be read leaves the minimum date unchanged.
          if (periodid != null && periodid != 0L) {
            DynamicObject begin = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter("id", "=", periodid).toArray());
            if (begin != null) {
              date.setMinDate(begin.getDate("begindate"));
            }
          }
        }
      }
    } else {
      // No account: the earliest end-init period in the cache is used instead.
      String actMap = this.getPageCache().get("accountmap");
      if (actMap != null) {
        // 取最早的结束初始化期间作为最小日期
        Map<String, Number> map = (Map<String, Number>) SerializationUtils.fromJsonString(actMap,
            Map.class);
        Collection<Number> values = map.values();
        // A value of 0 means "not yet set", so the first value seeds the minimum. Example: 300,
        // 120 and 450 give 120.
        long minPeriod = 0l;
        for (Number number : values) {
          if (minPeriod == 0l) {
            minPeriod = Long.parseLong(number.toString());
            continue;
          }
          minPeriod = Math.min(Long.parseLong(number.toString()), minPeriod);
        }
        // Nothing is changed when the cache is empty.
        if (minPeriod != 0l) {
          DynamicObject begin = QueryServiceHelper.queryOne("bd_period", "begindate",
              new QFilter("id", "=", minPeriod).toArray());

          DateRangeEdit date = (DateRangeEdit) this.getControl("daterange");
          date.setMinDate(begin.getDate("begindate"));
        }
      }
    }
    // select all row
    int count = this.getModel().getEntryRowCount(ENTRY_ENTITY);
    // Every entry row is selected because verifyQuery reads the selected rows as the dimensions to
    // report on.
    EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
    // all rows list
    int[] rows = java.util.stream.IntStream.range(0, count).toArray();
    entryGrid.selectRows(rows, 0);
  }

  /**
   * Copies the selected entry rows into the filter's flex items, then checks the required fields
   * in order. The first failure shows a tip and blocks the query. On success the dimension values
   * are converted to master ids.
   */
  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    // 设置选择的核算维度
      FilterInfo filterInfo = queryParam.getFilter();
    // Must run first, because the flex-item checks below read what this writes.
    GlFormUtil.setSelectedFlexItems(this.getModel(),
        (EntryGrid) this.getControl(ENTRY_ENTITY), queryParam.getFilter());

      // A value of 0 from getLong means the field is empty.
      if (filterInfo.getLong(ORG) == 0l) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "ACAccountCheckRptFilterPlugin_9", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getLong("booktype") == 0l) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "ACAccountCheckRptFilterPlugin_10", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getLong("accounttable") == 0l) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择科目表。", "ACAccountCheckRptFilterPlugin_11", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getLong("periodtype") == 0l) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "ACAccountCheckRptFilterPlugin_12", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getLong(startPeriod) == 0l) {
      this.getView().showTipNotification(ResManager.loadKDString("日期范围。", "ACAccountCheckRptFilterPlugin_13", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getLong(endPeriod) == 0l) {
          this.getView().showTipNotification(ResManager.loadKDString("日期范围。", "ACAccountCheckRptFilterPlugin_13", "fi-gl-formplugin", new Object[0]));
          return false;
      }

      if (filterInfo.getValue(DATERANGE_STARTDATE) == null) {
      this.getView().showTipNotification(ResManager.loadKDString("日期范围不能为空。", "ACAccountCheckRptFilterPlugin_14", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      // Compares period ids, not dates.
      if (filterInfo.getLong(startPeriod) > filterInfo.getLong(endPeriod)) {
      this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "ACAccountCheckRptFilterPlugin_15", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getLong("account1") == 0l) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择“科目”。", "ACAccountCheckRptFilterPlugin_16", "fi-gl-formplugin", new Object[0]));
      return false;
    }

      if (filterInfo.getFlexFilterItems().isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请添加核算维度。", "ACAccountCheckRptFilterPlugin_17", "fi-gl-formplugin", new Object[0]));
      return false;
    }
      // The maximum number of dimension types is a system parameter; more selected types than that
      // blocks the query.
      int assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
      if (queryParam.getFilter().getFlexFilterItems().size() > assistFilterLimit) {
          this.getView().showTipNotification(String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个，请前往“公共设置-系统参数-应用-总账”修改自定义参数。（参数名称：rpt_intersection_assistlimit）", "SubsiDiaryTreeFormRpt_21", "fi-gl-formplugin", new Object[0]), assistFilterLimit));
          return false;
      }
    // A non-null result names the period where the account-table version changed, and the query is
    // blocked.
    String period = ReportUtils.isOverAcctVer(filterInfo.getDate("daterange_startdate"),filterInfo.getDate("daterange_enddate"), filterInfo.getLong("periodtype"), filterInfo.getLong("org") , filterInfo.getLong("booktype"));
    if (Objects.nonNull(period)) {
      String msg = String.format(ResManager.loadKDString("选择日期对应%s进行了科目表版本化，不允许查询，请调整。", "ACAccountCheckRptFilterPlugin_18", "fi-gl-formplugin", new Object[0]), period);
      this.getView().showTipNotification(msg);
      return false;
    }

    // Runs only after every check passed, so a rejected filter keeps its ids unchanged.
    this.beforeQuerySetParam(queryParam);
    return true;
  }

  /**
   * Converts the chosen values of base-data and custom dimension types from record ids to master
   * ids on the matching flex filter items. Rows without a type, or whose flexfield has no item,
   * are skipped.
   */
  private void beforeQuerySetParam(ReportQueryParam queryParam) {
    // 修改辅助资料相关的参数
    IDataModel model = this.getModel();
    int rowCount = model.getEntryRowCount(ENTRY_ENTITY);
    FilterInfo filterInfo = queryParam.getFilter();

    // If two items share a property name, the later one wins.
    Map<String, FilterItemInfo> filterMap = new HashMap<>(filterInfo.getFlexFilterItems().size());
    for (FilterItemInfo item : filterInfo.getFlexFilterItems()) {
      filterMap.put(item.getPropName(), item);
    }

    for (int i = 0; i < rowCount; i++) {
      DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
      if (assisType == null) {
        continue;
      }
      // eg. flex2
      String flexfield = assisType.getString("flexfield");
      // The type's flexfield, such as "flex2", is the name of its flex filter item.
      FilterItemInfo item = filterMap.get(flexfield);
      if (item == null) {
        continue;
      }

      // Only valuetype "1" and "2" are converted; other types keep their values.
      String valueType = assisType.getString("valuetype");
      switch (valueType) {
        case "1":// 基础资料
        case "2":// 自定义
          Object value = item.getValue();
          if (value == null) {
            continue;
          }

          // The entity chosen here mirrors getEntityType, so the ids are looked up in the entity
          // they were picked from.
          String entityId;
          if ("2".equals(valueType)) {
            entityId = "bos_assistantdata_detail";
          } else {
            DynamicObject valueSource = assisType.getDynamicObject("valuesource");
            entityId = valueSource.getString("id");
          }
          // Items with a null value are left as they are.
          setMasterIdById(item, value, entityId);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Replaces the item's id values with the master ids of those records. Entities that are not base
   * data, or whose masterid type is 0, are left alone.
   */
  private void setMasterIdById(FilterItemInfo item, Object value, String entityId) {

    // The entity id decides both whether conversion applies and where the ids are looked up.
    IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
    if (!(dataEntityType instanceof BasedataEntityType)) {
      // 非主数据类型
      return;
    }

    // A masterid type of 0 means the entity has no master record, so the ids stay.
    if (((BasedataEntityType) dataEntityType).getMasteridType() == 0) {
      // 未开启主档
      return;
    }

    String masterIdPropName = ((BasedataEntityType) dataEntityType).getMasteridPropName();
    Set<Object> val = new HashSet<>();

    // Queries the "masterid" field of each selected id; the rows are read by the entity's
    // master-id property name.
    DataSet set = QueryServiceHelper.queryDataSet("gl assist report filter", entityId, "masterid",
        new QFilter("id", "in", value).toArray(),
        null);
    try {
      while (set.hasNext()) {
        val.add(set.next().get(masterIdPropName));
      }
    } finally {
      // 关闭资源
      if (set != null) {
        set.close();
      }
    }
    // Duplicates collapse. Example: ids 11 and 12 sharing master 10 give {10}.
    item.setValue(val);
  }

  /**
   * New form: sets the default org, which starts the whole cascade, hides the helper fields and
   * the label, and fills the currency list.
   */
  @Override
  public void afterCreateNewData(EventObject e) {

    this.initOrg();

    // The period, multi-account, measure-unit and org-view fields stay hidden; code fills them.
    this.getView().setVisible(false,"startperiod","endperiod","account","measureunits","orgview","acorgendlocal");

    this.initCurrency();
  }

  /**
   * Fills the currency combo from ReportUtils.getCurrencyItems with both flags true.
   */
  private void initCurrency() {
    ComboEdit currency = getControl("currency");
    currency.setComboItems(ReportUtils.getCurrencyItems(true, true));
  }

  /**
   * Restricts the org F7 to organizations the user may view in this report and picks the default
   * one. If the platform default isn't permitted, GlFormUtil.getDefaultAcctOrg chooses one from
   * the permitted list.
   */
  private void initOrg() {
    BasedataEdit orgEdit = this.getControl("org");

    // The permitted set is also cached under "_permOrgList".
    Set<Long> orgSet = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), false,
        PermissonType.VIEW);
    this.getPageCache().put("_permOrgList", GLUtil.toSerializedString(orgSet));

    // The F7 filter lists only the permitted organizations.
    GlFormUtil.setF7ClickFilter(orgEdit, new QFilter("id", "in", orgSet));

    Long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), false,
        PermissonType.VIEW);

    // A default org outside the permitted set is replaced by a pick from that set.
    if (!orgSet.contains(defaultOrgId)) {

      defaultOrgId = getDefaultOrg(new ArrayList<>(orgSet));

    }

    this.getModel().setValue("org", defaultOrgId);
    setEntityBookType(defaultOrgId);
  }

  /**
   * Thin wrapper around GlFormUtil.getDefaultAcctOrg.
   */
  private Long getDefaultOrg(List<Long> orgList) {
    return GlFormUtil.getDefaultAcctOrg(orgList);
  }

  /**
   * Caches the org as a one-element set for setBook and finds the book types of that org's account
   * books. The default is one whose account type is "1"; otherwise it is the first found. With no
   * books the method stops, and the book and later fields keep their previous values.
   */
  private void setEntityBookType(Long orgId) {

    HashSet<Long> childOrg = new HashSet<>();
    childOrg.add(orgId);

    // 缓存下查询范围方便后面使用
    this.getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrg));
    Long defaultBookType = null;
    List<Long> bookTypes = new ArrayList<>();
    QFilter orgFiler = new QFilter("org", "=", orgId);
    // One row per account book of the org, each giving its book type id and account type.
    DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook",
        "bookstype id, bookstype.accounttype type", new QFilter[] {orgFiler});
    for (DynamicObject bt : btCol) {
      bookTypes.add(bt.getLong("id"));
      // If several books have account type "1", the last one read becomes the default.
      if ("1".equals(bt.getString("type"))) {// 取主要账簿类型
        defaultBookType = bt.getLong("id");
      }
    }
    // Falls back to the first book type when none has account type "1".
    if (defaultBookType == null && bookTypes.size() > 0) {
      defaultBookType = bookTypes.get(0);
    }
    // No books for the org: the cascade stops here.
    if (defaultBookType == null) {
      return;
    }
    setBT(bookTypes, defaultBookType);
  }

  /**
   * Limits the book-type F7 to the org's types, sets the default and continues the cascade
   * directly through setBook.
   */
  private void setBT(Collection<Long> bookTypes, long defaultBookType) {
    // set booktype list
    BasedataEdit bookTypeEdit = this.getControl("booktype");
    GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
    // The book-type field is shown only when there is a choice.
    this.getView().setVisible(bookTypes.size() > 1, "booktype");
    this.getModel().setValue("booktype", defaultBookType);

    setBook(defaultBookType);
  }


  /**
   * Starts getOtherOrgInfo on a background thread without waiting for it, then sets column
   * visibility. The report counts as base currency when the currency filter is "basecurrency" or
   * equals the book's base-currency id.
   */
  @Override
  public void afterCreateColumn(CreateColumnEvent event) {
    FilterInfo filter = event.getQueryParam().getFilter();

    // The counterpart balance text is produced by this task; setLabel shows it only once it is in
    // the page cache.
    ThreadService.execute(() -> getOtherOrgInfo(event), TaskType.GL_QUERY_AC_ACCT_BALANCE_ASYN);


    String currency = filter.getString("currency");
    // Uses the book of the filter's org and book type to get the base currency.
    AccountBookInfo book = AccSysUtil.getBookFromAccSys(
        filter.getLong(ORG),
        filter.getLong("booktype"));
    Long baseCurrency = book.getBaseCurrencyId();

    boolean isBaseCurrency = false;
    if (currency != null) {
      // A null currency filter counts as foreign currency. Example: base currency 1 and filter "1"
      // count as base currency.
      isBaseCurrency =  "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
    }
    // The same flag is passed for the currency column and the foreign-amount columns.
    setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency, filter.getBoolean("showqty"));
  }

  /**
   * After a saved scheme is loaded, copies its two dates back into the model fields.
   */
  @Override
  public void afterSetModelValue(DynamicObject scheme) {
    super.afterSetModelValue(scheme);
    IDataModel model = this.getModel();
    model.setValue(DATERANGE_STARTDATE, scheme.get("daterange_startdate"));
    model.setValue(DATERANGE_ENDDATE, scheme.get("daterange_enddate"));
  }


  /**
   * For each counterpart org in acOrg, finds enabled business partners whose internal company is
   * the report org and their first customer and supplier, and collects the dimension groups that
   * carry the report org, that customer or that supplier. Those groups' balance in the counterpart
   * org's books becomes the cached text and amount. A zero or null balance stores a null "info".
   * The returned text is the last org's.
   */
  private String getACOrgBal(FilterInfo filterInfo) {
    StringBuilder str = new StringBuilder();
    for (Map.Entry<Long , String> org : acOrg.entrySet()) {
      // The partners searched are those whose internal company is the report org, so the groups
      // describe the report org as seen from the counterpart.
      QFilter[] qf = new QFilter[] {
          new QFilter("internal_company_id", "=", filterInfo.getLong("org")),
          // 内部公司，不包含外部伙伴。
          // 伙伴启用
          new QFilter("enable", "=", "1")
      };
      DynamicObjectCollection bizs = QueryServiceHelper.query("bd_bizpartner",
          "id", qf);
      Set<Long> set = new HashSet<>();
      for (DynamicObject biz : bizs) {
          set.add(biz.getLong("id"));
      }
      // Dimension flexfield per value-source entity (org, customer, supplier).
      Map<String,String> map = getMap();
      Map<String,Object> value = new HashMap<>();
      // queryOne keeps a single customer even if several match the partners; the supplier lookup
      // below does the same.
      DynamicObject customer = QueryServiceHelper.queryOne("bd_customer", "id,name",new QFilter("bizpartner","in",set).toArray());
      if(customer != null) {
          value.put(map.get(cusentity), customer.get("id"));
      }
      DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,name",new QFilter("bizpartner","in",set).toArray());
      if(supplier != null) {
          value.put(map.get(supentity), supplier.get("id"));
      }
      // The org dimension value is always the report org's id.
      value.put(map.get(bosentity),filterInfo.getLong("org"));
      // Groups match when their type is any of the collected flexfields and their value is any of
      // the collected ids.
      QFilter[] q = new QFilter[] {
              new QFilter("asstype", "in",value.keySet()),
              new QFilter("assval", "in",value.values())
      };
      // Dimension groups carrying any of those type and value pairs.
      DynamicObjectCollection hgs = QueryServiceHelper.query(assistDb,
              "hg,asstype", q);
      List<Long> ids = new ArrayList<>();
      Set<String> assTy =new HashSet<>();
      for (DynamicObject hg : hgs) {
          ids.add(hg.getLong("hg"));
          assTy.add(hg.getString("asstype"));
      }
      // The org key is the counterpart, so the balance is taken from its books.
      BigDecimal amount = getDateBalance(filterInfo ,org.getKey() ,ids);
      // Clearing "info" makes setLabel leave the label untouched on its next run.
      if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {// 余额为零时清空信息
          getPageCache().put("info",null);
      } else {
          DynamicObjectCollection names = QueryServiceHelper.query("bd_asstacttype", "name,flexfield,valuesource",
                  new QFilter("flexfield", "in", assTy).toArray());
          for (DynamicObject name : names) {
              // Each dimension type's valuesource is an entity number, and its name is read by the
              // value id stored under that type's flexfield.
              DynamicObject one = QueryServiceHelper.queryOne(name.getString("valuesource"), "name",
                      new QFilter("id", "=", value.get(name.getString("flexfield"))).toArray());
              str.append(name.getString("name"));
              str.append(":");
              str.append(one.getString("name"));
              str.append(" |");
          }
          StringBuilder strTemp = new StringBuilder();
          // The amount is shown with two decimals; the same string is cached as "amount" for
          // setLabel.
          strTemp.append(String.format(ResManager.loadKDString("核算组织“%1$s”  的核算维度 “%2$s ”期末借方余额为: %3$s。", "ACAccountCheckRptFilterPlugin_20", "fi-gl-formplugin", new Object[0]), org.getValue(),
              str.toString(), amount.setScale(2).toString()));
          str = strTemp;
          this.getPageCache().put("info", str.toString());
          this.getPageCache().put("amount",amount.setScale(2).toString());
      }
    }

    return str.toString();
  }

  /**
   * Value sources looked up by getMap.
   */
  private static final String[] Entity_Strs = {
          bosentity, cusentity, supentity
  };
  /**
   * Maps each of the three entity numbers to the flexfield of a dimension type using it as its
   * value source. If several types share a source, the last one read wins, and a source with no
   * type is left out.
   */
  private static  Map<String,String> getMap() {
      Map<String,String> appMap = new LinkedHashMap<>();
      QFilter qf = new QFilter("valuesource", "in" ,Entity_Strs);
      DynamicObjectCollection values = QueryServiceHelper.query("bd_asstacttype",
              "flexfield,valuesource", qf.toArray());
      // Any other valuesource is ignored.
      values.forEach(dyo->{
          switch (dyo.getString("valuesource")) {
              case bosentity:
                  appMap.put(bosentity,dyo.getString("flexfield"));
                  break;
              case cusentity:
                  appMap.put(cusentity,dyo.getString("flexfield"));
                  break;
              case supentity:
                  appMap.put(supentity,dyo.getString("flexfield"));
                  break;
              default:
                  break;
          }
      });
      return appMap;
  }
  /**
   * Local-currency balance of the given dimension groups in one org's books for the filter's book
   * type and periods. When start and end period are the same, it is just the sum of voucher debits
   * minus credits between the two dates. Example: debits 500 and credits 200 give 300. Otherwise
   * it combines a start-side and an end-side balance.
   */
  private BigDecimal getDateBalance(FilterInfo filterInfo, Long org , List<Long> ids) {
      // The balance service's fields are renamed to match the voucher columns, so both data sets
      // share names such as assgrpid and endlocal.
      String balanceSel = "beginlocal, debitfor debitfor, creditfor creditfor, " +
              "debitlocal, creditlocal, beginfor endfor, endlocal, assgrp assgrpid";
      String select = "entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal," +
              "entries.creditlocal creditlocal, entries.assgrp assgrpid, entries.account.dc dc";
      // Begin date of the start period, the lower bound of the opening-balance voucher window.
      DynamicObject startDa = QueryServiceHelper.queryOne("bd_period",	"begindate",
              new QFilter("id","=",filterInfo.getLong(startPeriod)).toArray());
      QFilter orgF = new QFilter("org", "=", org);
      QFilter assId = new QFilter("entries.assgrp", "in", ids);
      QFilter booktype = new QFilter("booktype", "=", filterInfo.getLong("booktype"));
      QFilter starperiodF = new QFilter("period", "=", filterInfo.getLong(startPeriod));
      // 如果开始期间和结束期间是同一期间，那么只需要查开始期间的即可。
      if( filterInfo.getLong(startPeriod) == filterInfo.getLong(endPeriod)){
          // The end date is moved to 23:59:59 so postings made during that day are included.
          QFilter dataF = new QFilter(bookeddate, ">=", filterInfo.getDate(startDate))
                  .and(new QFilter("bookeddate", "<=",
                          getLastHour(filterInfo.getDate(endDate))));
          DataSet startV = VoucherQueryUtils.queryDataSet(select,
                  new QFilter[] { dataF, orgF, assId, booktype, starperiodF },
                  null, -1);
          // Grouping by group and direction, then summing endlocal across all groups, gives one
          // total.
          startV = startV.groupBy(new String[] { "assgrpid" ,"dc"})
                  .sum("debitlocal").sum("creditlocal").finish()
                  .select("debitlocal - creditlocal endlocal,dc");
          BigDecimal amount = BigDecimal.ZERO;
          while (startV.hasNext()) {
              Row next = startV.next();
              amount= amount.add(next.getBigDecimal("endlocal"));
          }
          return amount;
      }
      // 期初余额
      QFilter startdataF = new QFilter(bookeddate, ">=", startDa.getDate("begindate"))
                              .and(new QFilter(bookeddate, "<=",
                                      getLastHour(filterInfo.getDate(startDate))));
      // Start side: vouchers from the start period's first day up to the end of the start date.
      DataSet startV = QueryServiceHelper.queryDataSet(this.getClass() + "voucherQuery",
              "gl_voucher", select,
              new QFilter[] { startdataF, orgF, assId, booktype, starperiodF }, null);

      // Opening balance of the start period for the same groups.
      DataSet startBalance = getBalance(org ,filterInfo ,balanceSel ,ids ,filterInfo.getLong(startPeriod)
              ,filterInfo.getLong(startPeriod));
      // Collapses vouchers to one net debit-minus-credit per group before the join.
      startV = startV.groupBy(new String[] { "assgrpid" })
              .sum("debitlocal").sum("creditlocal").finish();
      startV=  startV.select(new String[] {"debitlocal - creditlocal sumendlocal", "assgrpid"});

      startBalance = startBalance.groupBy(new String[] { "assgrpid" })
              .sum("beginlocal").finish();
      // The left join keeps groups with no vouchers and gives them 0. Opening balance plus those
      // vouchers gives the balance at the start date.
      startBalance =startBalance.join(startV, JoinType.LEFT)
              .on("assgrpid","assgrpid")
              .select(new String[] {"beginlocal","case when sumendlocal == null  then 0 else sumendlocal end sumendlocal"})
              .finish();
      // Per-group balance at the start date.
      startBalance =startBalance.select("beginlocal+sumendlocal beginlocal");
      // 截止余额
      QFilter endperiodF = new QFilter("period", "=", filterInfo.getLong(endPeriod));
      // End side: vouchers in the end period from the end date up to, but not including, that
      // period's end date.
      QFilter enddateF = new QFilter(bookeddate, "<", filterInfo.getDynamicObject(endPeriod).getDate("enddate"))
              .and(new QFilter(bookeddate, ">=", filterInfo.getDate(endDate)));
    DataSet endV = VoucherQueryUtils.queryDataSet(select,
              new QFilter[] {enddateF, orgF, assId, booktype, endperiodF},
              null, -1);
      // Closing balance of the end period for the same groups.
      DataSet endBalance = getBalance(org ,filterInfo ,balanceSel ,ids ,filterInfo.getLong(endPeriod)
              ,filterInfo.getLong(endPeriod));


      endV = endV.groupBy(new String[] { "assgrpid" })
              .sum("debitlocal").sum("creditlocal").finish();
      endV= endV.select(new String[] {"debitlocal - creditlocal sumendlocal", "assgrpid"});
      endBalance = endBalance.groupBy(new String[] { "assgrpid" })
              .sum("endlocal").finish();
      // Subtracting those later vouchers from the period's closing balance gives the balance at
      // the end date. Example: closing 900 with 100 booked after gives 800.
      endBalance = endBalance.join(endV, JoinType.LEFT).on("assgrpid","assgrpid")
              .select(new String[] {"endlocal","case when sumendlocal == null  then 0 else sumendlocal end sumendlocal"})
              .finish().select("endlocal-sumendlocal endlocal");

      // Both data sets are summed across all groups into one figure each.
      BigDecimal amount = BigDecimal.ZERO;
      while (startBalance.hasNext()) {
        Row next = startBalance.next();
        amount =amount.add(next.getBigDecimal("beginlocal"));
      }
      BigDecimal endamout = BigDecimal.ZERO;
      while (endBalance.hasNext()) {
        Row next = endBalance.next();
        endamout =endamout.add(next.getBigDecimal("endlocal"));
      }
      if (amount.compareTo(endamout) == 0) {
        return amount;
      }
      return endamout.subtract(amount);
  }

  /**
   * Calls the balance service for one org, leaf accounts only and the given groups, for the
   * filter's account table and the given period range. It applies the filter's measure units and,
   * unless the currency is "basecurrency" or "allcurrency", that single currency id.
   */
  private static DataSet getBalance(Long orgId, FilterInfo filterInfo,
                                    String balanceSel, List<Long> assrgIds, long startPeriodId, long endPeriodId) {
    long bookTypeId = filterInfo.getLong("booktype");
    // 未选择账簿类型时取核算组织的默认账簿
    if (bookTypeId == 0) {
      // A book type of 0 falls back to the org's default book; if there is none, 0 is passed on.
      AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys(
          (Long) filterInfo.getDynamicObject(ORG).getPkValue());
      if (defaultBook != null) {
        bookTypeId = defaultBook.getBookTypeId();
      }
    }

    QueryParam param = new QueryParam();
    // Only leaf-account balances are returned, matching the leaf-only account filter.
    param.setOnlyLeafAcctBal(true);
    // 核算维度
    if (assrgIds != null) {
      // A null group list means no dimension-group restriction.
      param.setAssGrpIds(new HashSet<>(assrgIds));
    }
    if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
      DynamicObjectCollection unitsDynColl = filterInfo
          .getDynamicObjectCollection("measureunits");
      List<Long> uList = new ArrayList<>();
      for (DynamicObject dyn : unitsDynColl) {
        uList.add(dyn.getLong("id"));
      }
      param.setMeasureUnitIds(uList.toArray(new Long[0]));
    }

    long currencyId = 0L;
    String currencyVal = filterInfo.getString("currency");
    // Any other currency value must be a numeric id string.
    if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
      currencyId = Long.parseLong(filterInfo.getString("currency"));
      param.setCurrencyIds(new Long[] {currencyId});
    }

    BalanceQueryExecutor balanceQueryExecutor = BalanceQueryExecutor.getInstance();

    // 调用科目余额查询接口
    DataSet balanceData = balanceQueryExecutor.getBalance(balanceSel, new Long[] {orgId}, bookTypeId,
        filterInfo.getLong("accounttable"), startPeriodId, endPeriodId,
        param);

    return balanceData;
  }

  /**
   * Column keys hidden when the quantity option is off.
   */
  private static final String[] Qty_List = new String[]{"measureunit", "debitqty","creditqty","endqty"};
  // 设置币别列、原币列和数量列的显隐
  private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency, boolean showQty) {
    // Walks the columns recursively through groups. The currency column is hidden when the flag is
    // true, and in base currency columns whose key ends in "for" are hidden. Quantity columns are
    // hidden when showQty is false. The branches are tried in order, so a key takes only the first
    // one it matches.
    for (AbstractReportColumn column : columns) {
      if (column instanceof ReportColumn) {
        ReportColumn col = (ReportColumn) column;
        String key = col.getFieldKey();
        if (key == null) {
          continue;
        } else if (key.equals("currencycolumn")) {
          // The currency column is hidden whenever the report counts as base currency.
          col.setHide(showCurrencyColumn);
        } else if (isBaseCurrency && key.endsWith("for")) {
          col.setHide(isBaseCurrency);
        } else if (isBaseCurrency && key.equals("endfor")) {
          col.setCaption(TXT_AMOUNT);
        } else if(!showQty && Arrays.asList(Qty_List).contains(key)) {
          col.setHide(!showQty);
        }
      } else if (column instanceof ReportColumnGroup) {
        // Groups are walked with the same flags.
        ReportColumnGroup colGroup = (ReportColumnGroup) column;
        List<AbstractReportColumn> columnsTmps = colGroup.getChildren();
        setColumnVisible(columnsTmps, showCurrencyColumn, isBaseCurrency, showQty);
      }
    }
  }
  /**
   * Moves a date to 23:59:59 of the same day, keeping any milliseconds; null becomes the current
   * moment. Example: noon of a day becomes 23:59:59 that day.
   */
  private Date getLastHour(Date date) {
    if(date != null) {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      c.set(Calendar.HOUR_OF_DAY, 23);
      c.set(Calendar.MINUTE, 59);
      c.set(Calendar.SECOND, 59);
      date = c.getTime();
      return date;
    }else {
      return new Date();
    }

  }
  /**
   * Resets both dates to today, then reads the books of the cached org set for this book type.
   * From them it collects period types, start periods per period type, base currencies and the
   * end-init period of each account. It then sets the period type, currency, today's periods and
   * the default account. The first book supplies the defaults.
   */
  private void setBook(Long bookTypeId) {
    IDataModel model = this.getModel();
    // Each setValue of a date can trigger propertyChanged; setPeriod is still called at the end
    // with a null change set, so both periods follow today.
    model.setValue(DATERANGE_STARTDATE, LocalDate.now());
    model.setValue(DATERANGE_ENDDATE, LocalDate.now());

    Set<Long> childOrgSet = new HashSet<>();
    String str = this.getPageCache().get("_childOrgSet");
    if(str != null) {
      childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
    }
    // The org set is the single org cached by setEntityBookType; it stays empty if the cache is
    // missing.
    List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);
    int size = bookInfoList.size();

    Set<Long> periodTypes = new HashSet<>(size);
    Set<Long> baseCurs = new HashSet<>(size);
    Map<String, Long> map = new HashMap<>();
    // Must run before the loop, which reads accounttable_id for the end-init query.
    setAccountTable();
    long defaultPeriodType = 0;
    long defaultBaseCur = 0;
    // Period type mapped to the start periods of its books, for setPeriodFilter.
    Map<Long, Set<Long>> ptSpMap = new HashMap<>();
    for (int i = 0; i < size; i++) {
      AccountBookInfo book = bookInfoList.get(i);
      long periodtype = book.getPeriodTypeId();
      long startperiod = book.getStartPeriodId();
      long baseCurrencyId = book.getBaseCurrencyId();
      // Collects each book's start period under its period type.
      GlFormUtil.putMap(ptSpMap, periodtype, startperiod);
      periodTypes.add(periodtype);
      baseCurs.add(baseCurrencyId);
      // The first book's period type and base currency become the defaults.
      if (i == 0) {
        defaultPeriodType = periodtype;
        defaultBaseCur = baseCurrencyId;
      }
        // accounttable_id must be set here because it is unboxed; setAccountTable above sets it
        // only when a candidate table exists.
        long accountbook =  (Long)this.getModel().getValue("accounttable_id");
        DataSet info = ReciprocalInitUtils.queryIsEndInitReciprocalInit(false ,book.getOrgId(), book.getBookTypeId(),
                accountbook);
        try {
          while (info.hasNext()) {
            Row infos = info.next();
            // Key "org_booktype_account" as setFlexInfo rebuilds it; the account part is the
            // "account" column of the end-init query, matched there against the account's
            // masterid.
            String str1 = book.getOrgId() + "_" + book.getBookTypeId() + "_" + infos.getString("account");
            map.put(str1, infos.getLong("endinitperiod"));
          }
        }finally {
          // 关闭资源
          if(info != null){
            info.close();
          }
        }
    }
    // Cached for the periodtype case of propertyChanged.
    this.getPageCache().put("ptSpMap", GLUtil.toSerializedString(ptSpMap));
    // The multi-select account field is cleared; setFlexInfo fills it again when an account is
    // chosen.
    model.setValue("account", null);
    BasedataEdit periodTypeEdit = this.getControl("periodtype");
    GlFormUtil.setF7ClickFilter(periodTypeEdit, new QFilter("id", "in", periodTypes));
    // The period-type field is shown only when the books use more than one type.
    this.getView().setVisible(periodTypes.size() > 1, "periodtype");
    model.setValue("periodtype", defaultPeriodType);
    model.setValue("currency", defaultBaseCur);

    Long orgId = (Long)model.getValue("org_id");

    setOrgTypeAndRpt(
        childOrgSet.contains(orgId),
            baseCurs.size() > 1);
    // Null change set means both periods follow today's date.
    setPeriod(DATERANGE_STARTDATE, null);
    setPeriod(DATERANGE_ENDDATE, null);
    // 缓存各科目的结束初始化期间
    this.getPageCache().put("accountmap", SerializationUtils.toJsonString(map));

      // Runs after accountmap is cached, because setFlexInfo reads it to set the minimum date.
      setDefaultAccount(model, orgId);
  }

  /**
   * Keeps the current account if it still passes getAccountFilter, clears it if not, and picks the
   * first allowed account when none is set. It always finishes by rebuilding the dimension entry.
   */
  private void setDefaultAccount(IDataModel model, Long orgId) {
    List<QFilter> acctFilters = this.getAccountFilter();
    DynamicObjectCollection acctColl = QueryServiceHelper.query("bd_accountview", "id",
            acctFilters.toArray(new QFilter[0]));

    // A null result clears the account; an empty result with no account set leaves it empty.
    if (acctColl != null) {
        List<Long> acctIdSet = acctColl.stream().map(v -> v.getLong("id"))
                .collect(Collectors.toList());

        DynamicObject account1 = (DynamicObject) model.getValue("account1");

        // A current account that no longer passes the filter is cleared and not replaced.
        if (account1 != null) {
            if (!acctIdSet.contains(account1.getLong("id"))) {
                model.setValue("account1", null);
            }
        } else {
          // The default is the first id in query order.
          if(acctIdSet.size()>0){
            model.setValue("account1", acctIdSet.get(0));
          }
        }
    } else {
        model.setValue("account1", null);
    }

    // Runs even when the account did not change, so the entry is always rebuilt from the account's
    // check items.
    this.setFlexInfo(model);
  }

  private void setOrgTypeAndRpt(boolean isEntityOrg, boolean isMulCur) {
  }

  /**
   * A new account table clears the account, then rebuilds the account-level combo for that table
   * and selects its first item. A missing or zero table leaves the combo as it was.
   */
  private void setAccount(Long accountTable) {
    this.getModel().setValue("account1", null);
    if (accountTable == null || accountTable == 0) {
      return;
    }
    // A null or empty list leaves the level combo and its value unchanged.
    List<ComboItem> com = ReportFormUtil.createAcctLevel(accountTable);
    if (com != null && !com.isEmpty()) {
        ComboEdit levelEdit = this.getControl("accountlevel");
        levelEdit.setComboItems(com);
        this.getModel().setValue("accountlevel",  com.get(0).getValue());
    }
  }

  /**
   * Limits both period F7s to ids at or above the smallest start period among the books of this
   * period type, and sets both periods to it. Example: start periods {40, 25} give 25.
   */
  private void setPeriodFilter(long periodType, Map<Long, Set<Long>> ptSpMap) {
    BasedataEdit startPeriod = this.getControl("startperiod");
    BasedataEdit endPeriod = this.getControl("endperiod");
    Set<Long> spSet = ptSpMap.get(periodType);
    // No start periods for the type leaves minPeriod null, and that null goes into the filters and
    // values.
    Long minPeriod = null;
    if (spSet != null && spSet.size() != 0) {
        minPeriod = Collections.min(spSet);
    }
    // Both F7s get the same lower bound.
    GlFormUtil.setF7ClickFilter(startPeriod,
        new QFilter("id", ">=", minPeriod));
    GlFormUtil.setF7ClickFilter(endPeriod,
        new QFilter("id", ">=", minPeriod));

    this.getModel().setValue("startperiod", minPeriod);
    this.getModel().setValue("endperiod", minPeriod);
  }

  /**
   * Builds the filter summary: org name, booked-date range in the user's date format and
   * account-table name. It is built only when a start date is present.
   */
  @Override
  public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    if(evt.getFilter().getDate(DATERANGE_STARTDATE) != null) {
      StringBuilder sb = new StringBuilder();
      FilterInfo filter = evt.getFilter();
      // The pattern comes from the current user's date-format setting.
      String dateformatStr = InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getUserId()));
      SimpleDateFormat format = new SimpleDateFormat(dateformatStr);

      String dateStr = format.format(evt.getFilter().getDate(DATERANGE_STARTDATE)) + " ~ " + format
              .format(evt.getFilter().getDate(DATERANGE_ENDDATE));
      sb.append(ResManager.loadKDString("核算组织：", "ACAccountCheckRptFilterPlugin_24", "fi-gl-formplugin", new Object[0]));
      sb.append(getDisplayName(filter.getDynamicObject(ORG)));
      sb.append("; ");
      sb.append(ResManager.loadKDString("记账日期：", "ACAccountCheckRptFilterPlugin_25", "fi-gl-formplugin", new Object[0]));
      sb.append(dateStr);
      sb.append("; ");
      sb.append(ResManager.loadKDString("科目表：", "ACAccountCheckRptFilterPlugin_26", "fi-gl-formplugin", new Object[0]));
      sb.append(getDisplayName(filter.getDynamicObject("accounttable")));
      evt.setFormatedFilterString(sb.toString());
    }
  }

  /**
   * Null-safe name lookup; a missing object shows as an empty string.
   */
  private String getDisplayName(DynamicObject object) {
    return object == null ? "" : object.getString("name");
  }

  // 往缓存里面添加其他核算组织信息
  private void getOtherOrgInfo(CreateColumnEvent event) {
    // Runs on the background thread from afterCreateColumn. It reads the row selected in the left
    // grid, finds the counterpart org, adds it to acOrg and computes the balance text. Without a
    // selected row the label is hidden.
    FilterInfo filter = event.getQueryParam().getFilter();
    DynamicObject select = (DynamicObject) event.getSelectedObj();
    // No selected row: the label is hidden and nothing is added to acOrg.
    if(select != null){
      List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
      List<String> assKeys = new ArrayList<>(flexFilterItems.size());
      for (FilterItemInfo itemInfo : flexFilterItems) {
        String key = itemInfo.getPropName();
        assKeys.add(key);
      }
      Map<String,String> map = getMap();
      // The first flex item is the default dimension to look at.
      String key = assKeys.get(0);
      // 核算组织的辅助资料的key
      String assValue = map.get(bosentity);
      // If the org dimension is among the chosen dimensions, its value in the selected row is the
      // counterpart org itself.
      if(assKeys.contains(assValue)){
        key = assValue;
        DynamicObject value = select.getDynamicObject(key);
        acOrg.put(value.getLong("id"),value.getString("name"));
      }else if(map.containsValue(key)){
        DynamicObject value = select.getDynamicObject(key);
        value.getLong("bizpartner_id");
        // Reads the internal company's id and name from the business partner.
        DynamicObject internalOrg = QueryServiceHelper.queryOne("bd_bizpartner","internal_company id,internal_company.name name",
                new QFilter("id","=",value.get("bizpartner_id")).toArray());
        if(internalOrg == null){
          return;
        }
        acOrg.put(internalOrg.getLong("id"),internalOrg.getString("name"));
      }
      // Runs over every org gathered in acOrg so far.
      getACOrgBal(filter);
    }else{
      // Hiding the label here stops an earlier reconciliation text from staying on screen.
      this.getView().setVisible(false,"acorgendlocal");
    }


  }
  /**
   * In the detail grid, when there are more than two rows and the last one belongs to the end
   * period, the last two rows get the end date as their datefield. Example: 5 rows change rows 3
   * and 4.
   */
  private void dealBookeddate(String gridPK, DynamicObjectCollection rowData) {
    if(!"reportlistap".equals(gridPK)){
      return;
    }
    if(rowData.isEmpty()){
      return;
    }

    int size = rowData.size();
    // With two or fewer rows nothing changes.
    if(size > 2){
      Long rowPeriod = rowData.get(size - 1).getLong("period.id");
      DynamicObject endperiodObj = (DynamicObject)this.getModel().getValue("endperiod");
      Long endPeriod = (Long) endperiodObj.get("id");
      // The end period is read from the model, so it must be set; its id is compared with the last
      // row's period id.
      if(rowPeriod.equals(endPeriod)){
        rowData.get(size - 2).set("datefield",this.getModel().getValue("daterange_enddate"));
        rowData.get(size - 1).set("datefield",this.getModel().getValue("daterange_enddate"));
      }
    }
  }
  /**
   * Removes every exportexcel item from the current query parameter and stores the parameter in
   * the report cache under this page id, so later queries run without the export marker.
   */
  private void clearExport(){

    // Removing through the iterator lets items be deleted while the list is being walked.
    Iterator<FilterItemInfo> iterator = getQueryParam().getFilter().getFilterItems().iterator();
    while (iterator.hasNext()){
      FilterItemInfo filterItems =iterator.next();
      if(Objects.equals(filterItems.getPropName(),EXPORT_EXCEL)){
        iterator.remove();
      }
    }
    // The list returned for the key is also cleared.
    List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems(EXPORT_EXCEL);
    filterItems.clear();

    // Re-caching makes the cached parameter match the cleaned one.
    IReportCache reportCache = ReportCacheManager.getInstance().getCache();
    reportCache.setReportQueryParam(this.getView().getPageId(), getQueryParam());
  }

  /**
   * After a scheme loads its entry rows, all of them are selected so verifyQuery takes every
   * dimension as chosen.
   */
  @Override
  public void loadOtherEntryFilter(DynamicObject scheme) {
    int count = this.getModel().getEntryRowCount(ENTRY_ENTITY);
    EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
    // all rows list
    int[] rows = java.util.stream.IntStream.range(0, count).toArray();
    entryGrid.selectRows(rows, 0);
  }
}
