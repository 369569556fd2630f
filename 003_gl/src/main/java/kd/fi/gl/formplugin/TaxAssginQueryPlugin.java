/*
 * Lists the using organizations assigned to one creating organization for a given account table
 * and type, and lets the user cancel selected assignments. When new data is created, batchSetVal
 * reads orgId, accTableId and type from the form's custom parameters, queries gl_taxassigntable
 * and fills entryentity with createorg and useorg pairs. Clicking btnok collects the selected
 * rows' use orgs and deletes their assignment records. deleteTaxTable then removes their edit and
 * expression data, all in one transaction. After that the grid is cleared and reloaded through
 * batchSetVal.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 企业所得税自动化 税务组织分配表查看取消功能
 */
public class TaxAssginQueryPlugin extends AbstractFormPlugin {

    /**
     * Organization field used when filtering the edit and expression tables, whereas the
     * assignment table is filtered on "useorg".
     */
    public static final String BD_ORG = "org";


	@Override
	public void initialize() {
		super.initialize();
        // Registers the confirm button so that click below receives its events.
        this.addClickListeners("btnok");
	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Only the confirm button is handled; clicks on other controls do nothing beyond the base
        // handling.
        if (control.getKey().equals("btnok")) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selIndexs = entryGrid.getEntryState().getSelectedRows();
            // With no rows selected, a tip shows for 2000 ms and nothing is deleted.
            if (selIndexs.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的组织。", "TaxAssginQueryPlugin_0", "fi-gl-formplugin",
                        new Object[0]), 2000);
                return;
            }
            // Assignment deletion and the dependent data deletion share this transaction, so they
            // commit or roll back together.
            TXHandle h = TX.required();
            Throwable exception = null;
            try {
                // A set, so the same use org on several selected rows becomes one filter value.
                Set<Long> selUseOrgIds = new HashSet<>(selIndexs.length);
                for (int index : selIndexs) {
                    long  useOrgId = (Long)model.getValue("useorg_id", index);
                    selUseOrgIds.add(useOrgId);
                }

                //查询分配关系，将对应的分配关系从分配表中移除
                FormShowParameter showParameter = view.getFormShowParameter();
                String type = (String)showParameter.getCustomParam("type");
                // Parameters go through toString before parsing, so they can arrive as numbers or
                // as strings.
                long orgId = Long.parseLong(showParameter.getCustomParam("orgId").toString());
                long accTableId = Long.parseLong(showParameter.getCustomParam("accTableId").toString());
                QFilter forgId = new QFilter("createorg", QCP.equals, orgId);
                QFilter fuseOrgIds = new QFilter("useorg", QCP.in, selUseOrgIds);
                QFilter faccTableId = new QFilter("accounttable", QCP.equals, accTableId);
                QFilter ftype = new QFilter("type", QCP.equals, type);
                // The four filters all apply together, so only records of this creating org,
                // account table and type whose useorg was selected are removed.
                DeleteServiceHelper.delete("gl_taxassigntable", new QFilter[] {forgId, fuseOrgIds, faccTableId, ftype});

                // 删除其他表中对应的数据
                deleteTaxTable(selUseOrgIds, orgId, accTableId, type);
                view.showSuccessNotification(
                        ResManager.loadKDString("取消分配成功", "TaxAssginQueryPlugin_1", "fi-gl-formplugin", new Object[0]), 2000);
                //删除界面中组织明细相关数据
                model.deleteEntryData("entryentity");
                // 重新查询一次填充数据
                batchSetVal();
            } catch (Throwable cause) {
                // Kept so the finally block can attach a failure from close to the original error.
                exception = cause;
                this.getView().showTipNotification(
                        ResManager.loadKDString("取消分配失败：%s", "TaxAssginQueryPlugin_2", "fi-gl-formplugin", new Object[] {cause.getMessage()}));
                // Rollback is marked before rethrowing, so no deletion from this click persists
                // when any step fails.
                h.markRollback();
                throw cause;
            } finally {
                if (h != null) {
                    // On the failure path, an error from close is added as suppressed so the
                    // original error is the one that propagates.
                    if (exception != null) {
                        try {
                            h.close();
                        } catch (Throwable closeError) {
                            exception.addSuppressed(closeError);
                        }
                    } else{
                        h.close();
                    }
                }
            }
        }





    }

    /**
     * Removes the derived data of the cancelled orgs, and taxType picks which table family is
     * cleared.
     */
    private void deleteTaxTable(Set<Long> selUseOrgIds, long orgId, long acctTableId, String taxType) {
        QFilter fuseOrgIds = new QFilter(BD_ORG, QCP.in, selUseOrgIds);
        QFilter facctTable = new QFilter("accounttable", QCP.equals, acctTableId);
        // For example, "balancesheet" deletes from the balance-sheet tables filtered only by org
        // and account table; any other value deletes from the income tables and also filters on
        // type.
        if("balancesheet".equals(taxType)) {
            delBalanceSheet(new QFilter[] {fuseOrgIds, facctTable});
        } else {
            // 删除其他表的时候要加上type
            QFilter ftaxType = new QFilter("type", QCP.equals, taxType);
            delIncome(new QFilter[] {fuseOrgIds, facctTable, ftaxType});
        }
    }

    // 删除编辑数据、公式
    private void delBalanceSheet(QFilter[] filters) {
        DeleteServiceHelper.delete("gl_balancesheetedit", filters);
        DeleteServiceHelper.delete("gl_balancesheetexpression", filters);
    }

    private void delIncome(QFilter[] filters) {
        DeleteServiceHelper.delete("gl_incomeedit", filters);
        DeleteServiceHelper.delete("gl_incomeexpression", filters);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从分配表查询数据
        batchSetVal();
    }

    // 批量设置值
    private void batchSetVal() {
        // 创建新分配实体行数据
        IFormView view = this.getView();
        AbstractFormDataModel model =(AbstractFormDataModel)this.getModel();

        // 查询对应的组织分配状况
        FormShowParameter showParameter = view.getFormShowParameter();
        String type = (String)showParameter.getCustomParam("type");
        // If any of the three parameters is missing, the grid stays empty.
        if(type == null || showParameter.getCustomParam("orgId") == null || showParameter.getCustomParam("accTableId") == null) {
            return;
        }
        long orgId = Long.parseLong(showParameter.getCustomParam("orgId").toString());
        long accTableId = Long.parseLong(showParameter.getCustomParam("accTableId").toString());
        QFilter forgId = new QFilter("createorg", QCP.equals, orgId);
        QFilter faccTableId = new QFilter("accounttable", QCP.equals, accTableId);
        QFilter ftype = new QFilter("type", QCP.equals, type);
        DataSet querySet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_taxassigntable",
                "createorg, useorg, accounttable, type", new QFilter[] {forgId, faccTableId, ftype}, null);

        // Rows are created between beginInit and endInit so the batch loads as initialization, and
        // updateView then refreshes the grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("createorg", new Object[0]);
        vs.addField("useorg", new Object[0]);
        // Each assignment record becomes one entry row, with values in the field order added
        // above: createorg, then useorg.
        for(Row row : querySet) {
            long createOrgId = row.getLong("createorg");
            long useOrgId = row.getLong("useorg");
            vs.addRow(new Object[] {createOrgId, useOrgId});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        view.updateView("entryentity");
    }


}
