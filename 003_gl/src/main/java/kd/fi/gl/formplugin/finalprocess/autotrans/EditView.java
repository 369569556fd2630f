/*
 * Bundles a form's view, data model and page cache so filter listeners take a single argument. All
 * three are fixed at construction, and the entity ID is read from the view on each call.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class EditView {

    private final IFormView formView;
    private final IDataModel editModel;
    private final IPageCache pageCache;

    public EditView(IFormView formView, IDataModel editModel, IPageCache pageCache) {
        this.formView = formView;
        this.editModel = editModel;
        this.pageCache = pageCache;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IDataModel getEditModel() {
        return editModel;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getEntityId() {
        return formView.getEntityId();
    }
}
