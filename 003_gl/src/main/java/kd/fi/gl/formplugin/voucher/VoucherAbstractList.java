/*
 * List form for one org's voucher abstract texts: it shows them ordered by id and lets the user
 * add, edit and delete them, or return one to the calling form. The abstractid field holds the
 * record being edited. A value of 0 means the next save creates a new record, and editbtn sets it
 * to the loaded record's id so that savebtn overwrites that record. The org always comes from the
 * orgid custom parameter, both for the list filter and for saved records.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**凭证摘要 **/
public class VoucherAbstractList extends AbstractListPlugin implements ListRowClickListener {
    private static final String ENTITY_NAME = "gl_voucherabstract";
    private static final String BILLLIST = "billlistap";
    private static final String TEXTAREA = "textarea";
    private static final String ABSTRACT = "abstract";
    private static final String ABSTRACTID = "abstractid";


    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("id ASC");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"savebtn", "clearbtn", "return"});
        this.addItemClickListeners(new String[]{"listtools"});
        BillList list = (BillList)this.getControl(BILLLIST);
        list.addListRowDoubleClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList list = (BillList)this.getControl(BILLLIST);
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgid");
        // The orgid custom parameter must be present and parse as a long; the list is restricted
        // to that org.
        list.setMainOrgQFilter(new QFilter("org", "=", Long.valueOf(Long.parseLong(orgId.toString()))));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Starts in create mode, so the first save makes a new record.
        this.getModel().setValue(ABSTRACTID, Long.valueOf(0L));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "return":
                BillList billList = (BillList)this.getView().getControl(BILLLIST);
                // Returning needs a selected row; otherwise a tip is shown and the form stays
                // open.
                if (billList.getCurrentSelectedRowInfo() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条摘要内容。", "VoucherAbstractList_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }

                // The parent receives the selected row's primary key, then this form closes.
                this.getView().returnDataToParent(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                this.getView().close();
                break;
            case "clearbtn":
                this.getModel().setValue(TEXTAREA, "");
                break;
            case "savebtn":
                Object txt = this.getModel().getValue(TEXTAREA);
                // Null or empty text makes save do nothing.
                if (txt != null && !StringUtils.isEmpty(txt.toString())) {
                    Long editId = (Long)this.getModel().getValue(ABSTRACTID);
                    DynamicObject abstractObj = null;
                    // An id of 0 creates a new record; any other id reloads that record and
                    // overwrites its text.
                    if (editId.longValue() == 0L) {
                        abstractObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                    } else {
                        abstractObj = BusinessDataServiceHelper.loadSingle(editId, ENTITY_NAME);
                    }

                    abstractObj.set(ABSTRACT, txt);
                    Object orgId = this.getView().getFormShowParameter().getCustomParam("orgid");
                    // The org is set from orgid on every save, including edits.
                    abstractObj.set("org", BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(orgId.toString())), "bos_org"));
                    SaveServiceHelper.save(new DynamicObject[]{abstractObj});
                    // Only the text is cleared; abstractid is not reset here, so a record loaded
                    // by edit stays the save target.
                    this.getModel().setValue(TEXTAREA, "");
                    this.getView().updateView();
                }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        BillList billList = (BillList)this.getView().getControl(BILLLIST);
        // Toolbar items act only on a selected row; with none, the click is ignored.
        if (billList.getCurrentSelectedRowInfo() == null) {
            return;
        }

        Long id = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        switch(key) {
            case "deletebtn":
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_NAME), new Object[]{id});
                // Clearing the selection keeps the deleted row from being used by a later return
                // or edit.
                billList.clearSelection();
                this.getView().updateView();
                break;
            case "editbtn":
                // Loads only the abstract field, then fills the textarea and sets abstractid so
                // that the next save updates this record.
                DynamicObject vabstract = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME, ABSTRACT);
                this.getModel().setValue(TEXTAREA, vabstract.getString(ABSTRACT));
                this.getModel().setValue(ABSTRACTID, Long.valueOf(vabstract.getLong("id")));
                this.getView().updateView(TEXTAREA);
        }

    }
}
