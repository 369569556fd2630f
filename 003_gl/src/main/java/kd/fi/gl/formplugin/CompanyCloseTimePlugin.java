/*
 * Lets a user keep, per company, the day of the month on which books close. The days are held as
 * rows of the "bookclosetime" entry grid and stored in gl_closebooktimedata. On new data the grid
 * is filled from stored records, limited to the companies the login user has permission for.
 * Company picks are limited by an F7 filter, and a company already used in another row is cleared.
 * Clicking the save button checks the days, deletes the stored records of the permitted companies,
 * saves each complete grid row and closes the view.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CompanyCloseTimePlugin extends AbstractFormPlugin implements ClickListener {
    private static final String COMPANY = "company";
    private static final String SAVE_BTN = "save_btn";

    @Override
    public void initialize() {
        // Registers the save button so its clicks reach click().
        this.addClickListeners(new String[]{SAVE_BTN});

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit be = this.getControl(COMPANY);
        // Each time the company F7 list opens, restricts it to the "org" ids of gl_accountbook
        // records with isbizunit = "1", narrowed by the user's permitted organizations. If that
        // query returns no rows, the "in" filter gets an empty array.
        be.addBeforeF7SelectListener(arg -> {
            final ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
            QFilter qf = new QFilter("isbizunit", "=", "1");
            qf.and(getPermOrgOfLoginUser("org"));
            DynamicObjectCollection ids = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{qf});
            Object[] o = new Object[ids.size()];
            int i = 0;
            for (DynamicObject dyo : ids) {
                o[i++] = dyo.get("org");
            }
            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", o));
        });
    }

    /**
     * Builds an "in" filter on the given field from the organizations the login user may access
     * for gl_autocloseperiod in the gl app. It returns null instead of a filter when the user has
     * permission for all organizations.
     */
    private QFilter getPermOrgOfLoginUser(String orgKey) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(RequestContext.get()
                .getUserId())), appId, "gl_autocloseperiod", "4730fc9f000001ae");
        return rs.hasAllOrgPerm() ? null :
                new QFilter(orgKey, "in", rs.getHasPermOrgs());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SAVE_BTN.equals(key)) {
            boolean result = this.validate();
            // When validation fails, nothing is deleted or saved and the view stays open.
            if (result) {
                // Deleting must come before saving, so the stored records of the permitted
                // companies are replaced as a whole by the grid rows. A company removed from the
                // grid therefore loses its record.
                this.deleteData();
                this.saveData();
                getView().close();
            }
        }
    }

    /**
     * 保存前校验数据，“结账时间”不能超过31
     */
    private boolean validate() {
        IDataModel model = this.getModel();
        int n = model.getEntryRowCount("bookclosetime");
        for (int i = 0; i < n; i++) {
            DynamicObject entity = model.getEntryRowEntity("bookclosetime", i);
            // Rows without a day are skipped here and later left out by saveData.
            if (entity.get("closetime") == null) {
                continue;
            }
            int closeday = Integer.parseInt(entity.get("closetime").toString());
            // Only an upper bound is checked: 31 passes, while 32 stops at the first such row and
            // shows a tip.
            if (closeday > 31) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("“结账时间”不能超过31。",
                                "CompanyCloseTimePlugin_0", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads each stored company/day pair visible under the permission filter and appends one
        // grid row per record, mapping closeday to the grid's closetime.
        DynamicObjectCollection bookEntity = QueryServiceHelper.query("gl_closebooktimedata", "company,closeday"
                , new QFilter[]{getPermOrgOfLoginUser("company")});
        for (DynamicObject entry : bookEntity) {
            int rowKey = this.getModel().createNewEntryRow("bookclosetime");
            this.getModel().setValue("company", entry.get("company"), rowKey);
            this.getModel().setValue("closetime", entry.get("closeday"), rowKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String keyName = e.getProperty().getName();
        // Only the first change in the set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if (COMPANY.equals(keyName)) {
            int n = model.getEntryRowCount("bookclosetime");
            int currentRow = changeData.getRowIndex();
            // Collects the company ids of all other rows. If the new pick matches one, the current
            // row is cleared; for example, choosing in row 2 the company already in row 0 empties
            // row 2, so each company appears at most once.
            List<Long> companyIdList = new ArrayList();
            for (int i = 0; i < n; i++) {
                if (i != currentRow) {
                    DynamicObject entity = model.getEntryRowEntity("bookclosetime", i);
                    DynamicObject cp = (DynamicObject) entity.get(COMPANY);
                    if (cp != null) {
                        companyIdList.add(cp.getLong("id"));
                    }
                }
            }
            Object companyObj = changeData.getNewValue();
            if (companyObj != null && companyIdList.contains(((DynamicObject) companyObj).getLong("id"))) {
                model.setValue(COMPANY, null, currentRow);
            }
        }
    }

    private void saveData() {
        IDataModel model = this.getModel();
        int n = model.getEntryRowCount("bookclosetime");
        List<DynamicObject> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            MainEntityType type = EntityMetadataCache
                    .getDataEntityType("gl_closebooktimedata");
            DynamicObject dyt = new DynamicObject(type);
            DynamicObject entity = model.getEntryRowEntity("bookclosetime", i);
            // Rows missing either company or day are dropped. Because deleteData ran first, a
            // half-filled row leaves that company with no stored record.
            if (entity.get(COMPANY) != null && entity.get("closetime") != null) {
                dyt.set(COMPANY, entity.get(COMPANY));
                dyt.set("closeday", entity.get("closetime"));
                list.add(dyt);
            }

        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
    }

    private void deleteData() {
        // Removes the gl_closebooktimedata records whose company matches the login user's
        // permission filter.
        DeleteServiceHelper.delete("gl_closebooktimedata", new QFilter[]{getPermOrgOfLoginUser("company")});
    }
}
