/*
 * Form plugin for a bill that records an accounting org, a book type, a book and a multiple-book
 * flag. In initialize, the org picker is narrowed to orgs that own account books flagged
 * isbizunit. For a new bill, afterCreateNewData fills in the creator's department, picks an org,
 * and defaults the book fields from that org's first book. In propertyChanged, a book type choice
 * is rejected and cleared when no org is set or the org has no matching book.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class BillOrgTplEdit extends AbstractBillPlugIn implements ClickListener {
    private static final String S_BOOKSTYPE = "bookstype";
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit org = this.getControl("org");

        // The filter is rebuilt each time the picker opens, so it always reflects the current
        // account book rows; if no book is flagged isbizunit, the "in" filter gets an empty id
        // list.
        org.addBeforeF7SelectListener(e -> {
            List<QFilter> qFilters = new ArrayList<>();
            List<Long> orgIds = getBizUnitOrgIDs();
            QFilter qFilter = new QFilter("id", "in", orgIds);
            qFilters.add(qFilter);
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.setQFilters(qFilters);
        });
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"pic"});
    }

    /**
     * 新增时，获单据生成默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置科目表、核算组织,核算组织默认当前系统参数用户默认组织
        changeBookVision();
    }
    /**
     * 属性值改变事件，
     * 当核算体系改变时，通过核算组织及核算体系找账簿
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
        // 当核算体系改变时，通过核算组织及核算体系找账簿
        case S_BOOKSTYPE:
            // Only the first entry of the change set is checked; clearing the book type (null)
            // skips all checks.
            ChangeData obj = e.getChangeSet()[0];
            DynamicObject dataEntity = obj.getDataEntity();
            DynamicObject book = dataEntity.getDynamicObject(S_BOOKSTYPE);
            if (book == null) {
                return;
            }
            Object orgid = getModel().getValue("org");
            if (orgid == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("核算组织为空，请先选择核算组织。", "BillOrgTplEdit_0", "fi-gl-formplugin"));
                // Setting 0 clears the book type so a choice made without an org is not kept.
                getModel().setValue("bookstype", 0);
                return;
            }
            Long bookid = book.getLong("id");
            // 判断是否有期间
            AccountBookInfo cc =
                    AccSysUtil.getBookFromAccSys(((DynamicObject) getModel().getValue("org")).getLong("id"), bookid);
            // A null result means AccSysUtil found no book for this org and book type; the tip
            // text says the period is not set, and the field is cleared as above.
            if (null == cc) {
                getView().showTipNotification(
                        ResManager.loadKDString("还未对当前组织下的账簿进行期间设置。", "BillOrgTplEdit_1", "fi-gl-formplugin"));
                getModel().setValue("bookstype", 0);
                return;
            }
            break;
        default:
            break;
        }

    }

    private List<Long> getBizUnitOrgIDs() {
        List<Long> orgIds = new ArrayList<>();
        // The org column is read from each matching account book row, so an org with several
        // flagged books appears more than once in the list.
        QFilter qFilter = new QFilter("isbizunit", "=", true);
        DynamicObjectCollection dync =
                QueryServiceHelper.query("gl_accountbook", "id,org", new QFilter[] {qFilter});
        for (DynamicObject dyn : dync) {
            orgIds.add(dyn.getLong("org"));
        }
        return orgIds;
    }

    /**
     * 根据核算组织默认值，默认核算体系、账簿
     */
    private void changeBookVision() {
        // Org is read before the creator check, but nothing is defaulted when the creator is
        // empty.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 根据单据创建人填入部门
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        if (null != creator) {
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
            getModel().setValue("dptnames", dpt.get("dpt"));
            long orgId = 0L;
            // curOrgId is 0 when no org is set; a set org is kept only if AccSysUtil.isBizUnit
            // accepts it, otherwise the accounting org for the NEW permission is looked up.
            long curOrgId = (null != org) ? org.getLong("id") : 0L;
            if ((null != org) && AccSysUtil.isBizUnit(curOrgId)) {
                orgId = curOrgId;
            } else {
                // 查询有权限的核算组织
                orgId = AccSysUtil.getAccountingOrg(getView().getEntityId(), false, PermissonType.NEW);
            }
            // An orgId of 0 means no usable org was found, so the org is cleared and the book
            // fields stay untouched.
            if (orgId != 0) {
                // 如果单据上的核算组织的主业务组织用户权限内，选用单据上的 否则 选用允许 允许新增的核算组织的第一个
                getModel().setValue("org", orgId);
                // 根据orgid查询此组织下第一个科目表
                HashMap<String, Object> book = getAllBookByOrg(orgId);
                // 科目表
                getModel().setValue("bookstype", book.get("bookstype"));
                // 账簿
                getModel().setValue("book", book.get("bookid"));
                // 是否多账簿
                getModel().setValue("ismultiplebook", book.get("ismultiplebook"));
            } else {
                getModel().setValue("org", null);
            }
        }
    }

    /**
     * 通过核算组织默认科目表，账簿,如果未设置账簿将科目表默认为空
     */
    private HashMap<String, Object> getAllBookByOrg(Long orgId) {
        // Builds the values copied into bookstype, book and ismultiplebook. With no books, both
        // ids are 0 and the flag is "1". With books [a, b], a's book type and id are used and the
        // flag is "1". With only [a], the flag key is never put, so the caller sets ismultiplebook
        // to null.
        HashMap<String, Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
        if (bookIdList.isEmpty()) {
            bookInfoMap.put("bookstype", 0L);
            bookInfoMap.put("bookid", 0L);
            bookInfoMap.put("ismultiplebook", "1");
        } else {
            // Only the first id returned by getAllBookFromAccSys is loaded, so the list order
            // decides the default book.
            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(bookIdList.get(0), "gl_accountbook");
            bookInfoMap.put("bookstype", book.getLong("bookstype.id"));
            if (bookIdList.size() > 1) {
                bookInfoMap.put("ismultiplebook", "1");
            }
            bookInfoMap.put("bookid", book.getLong("id"));
        }
        return bookInfoMap;
    }
}
