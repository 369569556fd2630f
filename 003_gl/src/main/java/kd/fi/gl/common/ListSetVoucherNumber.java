/*
 * Shows a voucher number column on a final-processing list and lets the user open those vouchers.
 * The list's data provider is swapped for ListVoucherNumber, which fills the column for each page.
 * Clicking the vouchernumber hyperlink loads the clicked bill's organization and book type, finds
 * that account book's current period, and collects the voucher ids linked to the bill in that
 * period. Those ids are then passed to FPFormUtil to be shown. After any operation the list is
 * refreshed so the column shows current numbers.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.formplugin.FPFormUtil;
import kd.fi.gl.formplugin.comassist.ComAssistFinalProcessListPlugin;
import kd.fi.gl.util.QFBuilder;

public class ListSetVoucherNumber extends ComAssistFinalProcessListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider is built with the list's bill form id, which it uses to choose the
        // book-type field to read.
        args.setListDataProvider(new ListVoucherNumber(((BillList)args.getSource()).getBillFormId(), this.getView()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        IListView view = (IListView)this.getView();
        // Refreshing reruns the provider, so voucher numbers changed by the operation show at
        // once.
        view.refresh();
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = (ListShowParameter)view.getFormShowParameter();
        // In lookup mode the click falls through to the default handling.
        if (!listShowParameter.isLookUp()) {
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            BillList billList = (BillList)this.getControl("BillListAp");
            String booksName = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billList.getBillFormId());
            Object fid;
            if ("vouchernumber".equals(hyperClick.getFieldName())) {
                // Cancelling stops the default hyperlink action, so only the voucher view opens.
                args.setCancel(Boolean.TRUE);
                fid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                // The book-type field key depends on the entity, so it is resolved from the form
                // id rather than hard-coded.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(), "org" + "," + booksName, new QFilter[]{new QFilter("id", "=", fid)});
                if (data != null) {
                    DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", "curperiod.id", new QFilter[]{new QFilter("org", "=", data.get("org.id")), new QFilter("bookstype", "=", data.get(booksName + ".id"))});
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("srcentity", "=", fid);
                    // Relations are limited to the book's current period, so vouchers from earlier
                    // periods are not opened.
                    qfBuilder.add("period", "=", accountbook.getLong("curperiod.id"));
                    DataSet voucherRelationDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucherrelation", "targentity", qfBuilder.toArray(),null);
                    Throwable primaryException = null;
                    try {
                        List<Object> voucherIdList = new ArrayList<>(10);
                        Iterator<Row> rowIterator = voucherRelationDataSet.iterator();
                        while (rowIterator.hasNext()) {
                            Row row = rowIterator.next();
                            voucherIdList.add(row.getLong("targentity"));
                        }
                        // If the bill has no vouchers in the current period, nothing opens.
                        if (CollectionUtils.isNotEmpty(voucherIdList)) {
                            FPFormUtil.queryCurPeriodVoucher(this.getView(), voucherIdList);
                        }
                    } catch (Throwable ex) {
                        primaryException = ex;
                        throw ex;
                    } finally {
                        // Closes the dataset on every path; if the body already failed, a failure
                        // while closing is attached as suppressed so the first exception is the
                        // one thrown.
                        if (voucherRelationDataSet != null) {
                            if (primaryException != null) {
                                try {
                                    voucherRelationDataSet.close();
                                } catch (Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            } else {
                                voucherRelationDataSet.close();
                            }
                        }
                    }
                }
            }

        }
    }
}
