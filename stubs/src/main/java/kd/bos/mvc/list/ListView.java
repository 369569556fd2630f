// Stand-in for the platform type kd.bos.mvc.list.ListView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A plain list view: a form view whose "billlistap" control is the bill list of billFormId. */
public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListView treeListView = new TreeListView();
    private IListModel listModel;

    public ListView() {
        this(null);
    }

    public ListView(String billFormId) {
        super("bos_list", null);
        getListShowParameter().setBillFormId(billFormId);
    }

    @Override
    protected FormShowParameter newShowParameter() {
        return new ListShowParameter();
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) formShowParameter;
    }

    public BillList getBillList() {
        BillList list = getControl("billlistap");
        if (list.getBillFormId() == null) {
            list.setBillFormId(getBillFormId());
        }
        return list;
    }

    @Override
    public String getBillFormId() {
        return formShowParameter instanceof ListShowParameter ? ((ListShowParameter) formShowParameter).getBillFormId() : null;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The list's model: of the bill the list shows, unless a run sets another. */
    public IListModel getListModel() {
        if (listModel == null) {
            listModel = new IListModel() {
                private kd.bos.entity.list.IListDataProvider provider;

                @Override
                public kd.bos.entity.list.IListDataProvider getProvider() {
                    return provider;
                }

                @Override
                public void setProvider(kd.bos.entity.list.IListDataProvider provider) {
                    this.provider = provider;
                }

                @Override
                public String getEntityId() {
                    return getBillFormId();
                }
            };
        }
        return listModel;
    }

    public void setListModel(IListModel listModel) {
        this.listModel = listModel;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    public void refreshWithSelected() {
        getBillList().refresh();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }
}
