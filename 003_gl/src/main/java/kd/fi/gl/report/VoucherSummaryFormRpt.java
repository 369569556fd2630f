/*
 * Drives the voucher summary report form. The filter grid is bound to the voucher entity, and
 * before each query its condition becomes the "gl_voucher" common filter. After the query, a
 * progress bar polls a distributed cache, keyed by the current user, until the voucher count,
 * attachment count and voucher numbers appear; it then writes them to labels and stops. Clicks on
 * hyperlinked cells open a sub-ledger report or a voucher list through
 * NavToSubLedgerRpt.SLBuilder. Export appends the same three cached figures as extra rows. The
 * voucher panel is hidden on new data and shown once a query starts.
 */
package kd.fi.gl.report;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLApp;

import org.apache.commons.lang3.StringUtils;

/**
 * 凭证汇总 表单插件类
 *
 */
public class VoucherSummaryFormRpt extends AbstractReportFormPlugin implements ProgresssListener {

    /**
     * Serialized "gl_voucher" common filter, captured when listeners are registered and passed to
     * the voucher drill-through; it stays an empty string when no such filter exists.
     */
    private String tempFilter;

    @Override
    public void initialize() {
        // Binding the grid to the voucher entity makes its field keys and conditions resolve
        // against voucher fields.
        FilterGrid filterGrid = (FilterGrid)this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);

    }

    /**
     * Limits the filter grid to the two voucher fields offered to the user.
     */
    private void setVoucherFilterFields(FilterGrid filterGrid){
        List<String> filterFileds = new ArrayList<>();
        filterFileds.add("billno");
        filterFileds.add("vouchertype.number");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * Runs before each query, so the filter reflects the grid state at that moment.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterGrid filterGrid = (FilterGrid)this.getControl("voucherfiltergridap");
        FilterCondition cond = filterGrid.getFilterGridState().getFilterCondition();
        ITimeService iTimeService = getView().getService(ITimeService.class);
        IUserService userService = getView().getService(IUserService.class);
        // The time and user services resolve relative dates and user-dependent values in the
        // condition; the "gl_voucher" key is the same one read back in registerListener.
        queryParam.getFilter().addCommFilter("gl_voucher", cond, iTimeService, userService);

        // Shows the voucher panel that afterCreateNewData hid; its labels are filled later by
        // doProgress.
        setDisplayVoucherNum(true);

    }

    /**
     * Starting the bar makes onProgress fire repeatedly, and each tick runs doProgress until the
     * cached figures are available.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        ProgressBar bar = getControl("progressbarap");
        bar.start();
    }

    @Override
    public void registerListener(EventObject e) {
        // The base registration must run before this form's own controls are wired.
        super.registerListener(e);
        ProgressBar bar = getControl("progressbarap");
        bar.addProgressListener(this);

        // 子分类账联查
        Map<String, QFilter> filtermap = this.getQueryParam().getFilter().getCommFilter();
        // The filter is read when listeners are registered, so tempFilter holds whatever common
        // filter the query parameter carries at that point.
        QFilter temp = filtermap.get("gl_voucher");
        tempFilter = "";
        if (temp != null) {
            tempFilter = temp.toSerializedString();
        }

        ReportList control = getControl("reportlistap");
        // The clicked row is taken from the report list's current row index. The field name picks
        // the target: account or currency cells open the sub-ledger report, and amount cells open
        // the voucher list.
        control.addHyperClickListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = evt.getFieldName();
            if ("number".equals(name)) {
                // number_id carries the account id of the row, and org comes from the report
                // filter rather than from the row.
                Long accId = rowData.getLong("number_id");
                Long orgId = getQueryParam().getFilter().getLong("org");
                new NavToSubLedgerRpt.SLBuilder(getQueryParam(), getView())
                        .accountId(accId)
                        .orgId(orgId)
                        .build()
                        .apply();
            } else if ("currencyid".equals(name)) {
                // Same as the account case, but narrowed to the row's currency.
                Long accId = rowData.getLong("number_id");
                Long curId = rowData.getLong("currencyid_id");
                Long orgId = getQueryParam().getFilter().getLong("org");
                new NavToSubLedgerRpt.SLBuilder(getQueryParam(), getView())
                        .accountId(accId)
                        .currencyId(curId)
                        .orgId(orgId)
                        .build()
                        .apply();
            } else if("debit".equals(name) || "debitlocal".equals(name)) {
                Long accId = rowData.getLong("number_id");
                String number = rowData.getString("number.number");
                Long orgId = getQueryParam().getFilter().getLong("org");
                // Rows without an account number, such as total rows, open nothing; packageData
                // also marks those cells as unlinked.
                if (StringUtils.isNotEmpty(number)) {
                    new NavToSubLedgerRpt.SLBuilder(getQueryParam(), getView())
                            .accountId(accId)
                            .orgId(orgId)
                            .isDebit(true)
                            .number(number)
                            .filterList(tempFilter)
                            .build()
                            .openVoucher();
                }
            } else if("credit".equals(name) || "creditlocal".equals(name)) {
                Long accId = rowData.getLong("number_id");
                Long orgId = getQueryParam().getFilter().getLong("org");
                String number = rowData.getString("number.number");
                if (StringUtils.isNotEmpty(number)) {
                    // Credit cells use isDebit(false) but otherwise match the debit drill-through.
                    new NavToSubLedgerRpt.SLBuilder(getQueryParam(), getView())
                            .accountId(accId)
                            .orgId(orgId)
                            .isDebit(false)
                            .number(number)
                            .filterList(tempFilter)
                            .build()
                            .openVoucher();
                }
            }
        });


    }

    /**
     * 新建数据事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast unboxes the value, so a null org_id throws a NullPointerException here.
        long orgid = (long)this.getModel().getValue("org_id");
        this.setBookTypeView(orgid);
        //默认不显示凭证数，等查询结果完成再显示
        setDisplayVoucherNum(false);
    }

    /**
     * 组织只有一个账簿时隐藏账簿类型
     * @param org 组织id
     */
    public void setBookTypeView(long org){
        // Exactly one book hides the book type field; zero books or several books show it.
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(org);
        if(bookIdList.size() == 1){
            this.getView().setVisible(false, "booktype");
        }else{
            this.getView().setVisible(true, "booktype");
        }
    }

    /**
     * 处理行数据
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Row formatting is delegated to the shared template with an empty option map and no extra
        // argument.
        GLRptTemplatePlugin.processData(Maps.newHashMap(), rowData, queryParam, null);
    }

    private void setDisplayVoucherNum(boolean isDisplay){
        this.getView().setVisible(isDisplay, "voucherpanelap");
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        // An empty export gets no summary rows.
        if(!data.isEmpty()){
            String vounum = ResManager.loadKDString("\u51ed\u8bc1\u6570\uff1a", "VoucherSummaryFormRpt_0", "fi-gl-formplugin");
            String attnum = ResManager.loadKDString("\u9644\u4ef6\u6570\uff1a", "VoucherSummaryFormRpt_1", "fi-gl-formplugin");
            String showBill = ResManager.loadKDString("\u51ed\u8bc1\u53f7\uff1a", "VoucherSummaryFormRpt_2", "fi-gl-formplugin");

            // 获得凭证数、附件数、凭证号
            String id = RequestContext.get().getUserId();
            // Keys follow "VoucherSummaryQueryRpt_<kind>_<userId>", for example
            // "VoucherSummaryQueryRpt_count_100" for user 100, and match the keys read by
            // doProgress.
            String vouchernum = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_count",id));
            String attachnum = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_attachNum",id));
            String showBillno = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_showBillno",id));

            // The rows use the export data's own type so they fit its columns; only "name" is set,
            // and it carries a localized label followed by the cached value.
            DynamicObject row1 = new DynamicObject(data.getDynamicObjectType());
            DynamicObject row2 = new DynamicObject(data.getDynamicObjectType());
            DynamicObject row3 = new DynamicObject(data.getDynamicObjectType());
            row1.set("name", vounum + vouchernum);
            row2.set("name", attnum + attachnum);
            row3.set("name", showBill + showBillno);
            data.add(row1);
            data.add(row2);
            data.add(row3);
        }
    }

    /**
     * The attachment count doubles as the readiness signal. While that cache entry is empty,
     * nothing changes and the progress bar keeps running.
     */
    private void doProgress(){
        Long id = RequestContext.get().getCurrUserId();
        String attachnum = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_attachNum",id));
        if(kd.bos.util.StringUtils.isNotEmpty(attachnum)){
            // 获得凭证数
            Label voucherNum = getControl("vouchernum");
            String vouchernum = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_count",id));
            voucherNum.setText(vouchernum);

            // 获得附件数
            Label attachNum = getControl("attachnum");
            attachNum.setText(attachnum);

            // 获得凭证号
            String showBillno = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_showBillno",id));
            Label billnoCon = this.getControl("showbillno");
            billnoCon.setText(String.format(ResManager.loadKDString("\u51ed\u8bc1\u53f7\uff1a%s","VoucherSummaryFormRpt_3", "fi-gl-formplugin"),showBillno));
            // A value of "~" hides the voucher number label entirely.
            if ("~".equals(showBillno.trim())) {
                this.getView().setVisible(false, "showbillno");
            } else {
                this.getView().setVisible(true, "showbillno");
            }

            // 结束进度条
            ProgressBar bar = getControl("progressbarap");
            // Stopping the bar ends the onProgress ticks.
            bar.stop();

        }

    }

    @Override
    public void onProgress(ProgressEvent event) {
        doProgress();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the four amount columns are examined.
        String colKey = ((ReportColumn)e.getSource()).getFieldKey();
        if (("debit".equalsIgnoreCase(colKey)
                || "credit".equalsIgnoreCase(colKey))
                || "debitlocal".equalsIgnoreCase(colKey)
                || "creditlocal".equalsIgnoreCase(colKey)) {
            // Cells that have a value but no account number, and whose row name equals the
            // localized total label, get a "<nolink>" prefix so they are not rendered as links.
            if (e.getFormatValue() != null && e.getRowData().get("number") == null) {
                if (ResManager.loadKDString("\u5408\u8ba1","VoucherSummaryFormRpt_4", GLApp.instance.formpluginModule()).equalsIgnoreCase(e.getRowData().getString("name"))) {
                    e.setFormatValue("<nolink>" + e.getFormatValue());
                }
            }
        }
    }
}
