/*
 * Narrows the rows offered in a base-data selection list just before it opens, by adding query
 * filters to the list's show parameter. beforeF7Select gets the form view, model and referenced
 * base entity from either a multi-select or a single-select base-data field. It then picks a
 * filter builder by the form's entity id: gl_finalprocess_assgrp or gl_assgrpdefval. Each builder
 * reads organization, account, book and assist-type context and stacks status, leaf-only,
 * organization, bank-account, assistant-data, assist-group and base-data filters onto one shared
 * QFilter list. Any other form gets no filters.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.voucher.AssgrpDefaultValConstant;
import kd.fi.gl.util.AssgrpFilterUtil;
import kd.fi.gl.util.SystemParamHelper;

public class FlexBasedataBeforeF7SelectListener implements BeforeF7SelectListener {


	/**
	 * Entry field holding the current row's assist item id; the closing-scheme builder uses its
	 * value both for the account's detail check and as the assist group id.
	 */
	public final static String ASSIST_ITEM_ID = "fieldname_id";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        IFormView view = null;
        String entityId = "";
        IDataModel model = null;
        String basedataId = null;

        // A source of any other kind leaves view, model and basedataId null, so the check below
        // returns without adding filters.
        if(source instanceof MulBasedataEdit){
            MulBasedataEdit mulBasedataEdit = (MulBasedataEdit)source;
            view = mulBasedataEdit.getView();
            model = view.getModel();
            entityId = view.getEntityId();

            MulBasedataProp mulBasedataProp = (MulBasedataProp)e.getProperty();
            basedataId = mulBasedataProp.getBaseEntityId();
        }
        else if(source instanceof BasedataEdit){
            BasedataEdit basedataEdit = (BasedataEdit)source;
            view = basedataEdit.getView();
            model = view.getModel();
            entityId = view.getEntityId();

            BasedataProp basedataProp = (BasedataProp)e.getProperty();
            basedataId = basedataProp.getBaseEntityId();
        }
        if(null == model || null == view || null == basedataId) {
            return;
        }
        // Row of the edited entry; the builders add row-dependent filters only when it is above
        // -1.
        int row = e.getRow();
        switch (entityId) {
            case "gl_finalprocess_assgrp":
                if("bos_org".equals(basedataId)){
                    // Reads the flex field of the current entryentity row's fieldname and passes
                    // its org function number to the list as orgFuncId, but only when that number
                    // is non-blank.
                    String flexfield = ((FormDataModel) model).getEntryCurrentRow("entryentity").getDynamicObject("fieldname").getString("flexfield");
                    FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexfield);
                    if(null != flexProperty && StringUtils.isNotBlank(flexProperty.getOrgFuncNumber())) {
                        e.getFormShowParameter().setCustomParam("orgFuncId", flexProperty.getOrgFuncNumber());
                    }
                }
                addFilterToFinalProcessAssgrp(e, view, model, row, basedataId);
                break;
            case "gl_assgrpdefval":
                addFilterToAssgrpDefValAssgrp(e, view, model, row, basedataId);
                break;
            default:
                break;
        }
    }

    /**
     * 添加过滤
     */
    private void addFilter(BeforeF7SelectEvent e, QFilter filter) {
        // Assumes the show parameter is a ListShowParameter, and appends to that list's own filter
        // list, so every call adds another condition to the same list.
        ListShowParameter list = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        qFilters.add(filter);
    }

    /**
     * 添加组织过滤条件
     * 1、控制单级核算组织基础资料仅显示最末级核算组织
     * 2、控制行政组织仅显示当前组织及当前组织下的所有下级组织
     */
    private void addOrgFilter(BeforeF7SelectEvent e, long orgId, String basedataId, boolean isLeaf) {
        // When only leaves may be picked, bos_org passes the job to the list through a custom
        // parameter, while bos_adminorg gets an explicit id filter built from leaf orgs of tree
        // type "01".
        if(isLeaf) {
            if("bos_org".equals(basedataId)){
                e.getFormShowParameter().setCustomParam("isOnlyDisplayOrgLeaves", Boolean.TRUE);
            } else if("bos_adminorg".equals(basedataId)){
                List<Long> ids = getLeafOrgId("01");
                this.addFilter(e, new QFilter("id", "in", ids));
            }
        }

        // Runs whatever isLeaf is. When the currorg parameter is on for this org and the org sits
        // in the default "01" tree, the list is limited to that org's subtree. Both filters can
        // apply together.
        if("bos_adminorg".equals(basedataId)) {
            boolean param = SystemParamHelper.getBooleanParam("currorg", orgId, false);
            if (param) {
                if (isAdminOrg(orgId)) {
                    List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "01", true);
                    this.addFilter(e, new QFilter("id", "in", orgs));
                }
            }
        }
    }

    /**
     * True when bos_org_structure has a row for this org in a default view whose tree type is
     * "01".
     */
    private boolean isAdminOrg(long orgId) {
        QFilter filterOrgId = new QFilter("org.id", "=", orgId);
        QFilter filterTreeType = new QFilter("view.treetype", "=", "01");
        QFilter filterDefault = new QFilter("view.isdefault","=","1");

        QFilter[] filters = new QFilter[] { filterOrgId, filterTreeType, filterDefault };
        return QueryServiceHelper.exists("bos_org_structure", filters);
    }

    /**
     * Collects the org ids flagged isleaf in the default view of the given tree type. If there are
     * none, the caller's "in" filter gets an empty list.
     */
    private List<Long> getLeafOrgId(String orgViewType) {
        List<Long> ids = new ArrayList<>();
        QFilter fviewType = new QFilter("view.treetype", "=", orgViewType);
        QFilter fisleaf = new QFilter("isleaf", "=", "1");
        QFilter filterDefault = new QFilter("view.isdefault","=","1");

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getLeafOrgId",
                "bos_org_structure", "org", new QFilter[] { fviewType, fisleaf, filterDefault }, null)) {
            for (Row r : ds) {
                ids.add(r.getLong("org"));
            }
        }

        return ids;
    }

    /**
     * 如果核算数据需控制结果集仅显示最末级,则添加末级过滤（树形基础资料）
     */
    private void addTreeBasedataLeafFilter(BeforeF7SelectEvent e, String baseEntityId, boolean isLeaf){
        if(isLeaf) {
            // Org, admin org and admin division are left out here; addOrgFilter handles leaf
            // limits for the org types.
            if (!"bos_org".equals(baseEntityId) && !"bos_adminorg".equals(baseEntityId) && !"bd_admindivision".equals(baseEntityId)) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(baseEntityId);
                Map<String, IDataEntityProperty> fields = mainType.getFields();
                IDataEntityProperty parent = fields.get("parent");
                IDataEntityProperty isleaf = fields.get("isleaf");
                // Only entities that have both a parent and an isleaf field get the filter. It is
                // added only when isleaf has a non-blank alias, meaning it maps to a stored
                // column.
                if(parent != null && isleaf != null) {
                    if(StringUtils.isNotBlank(isleaf.getAlias())) {
                        addFilter(e, new QFilter("isleaf", "=", "1"));
                    }
                }
            }
        }
    }

    /**
     * 如果存在状态字段（非基础字段），则添加状态过滤
     */
    private void addStatusFilter(BeforeF7SelectEvent e, String baseEntityId){
        // Finds the status field and target value from the parameters of the entity's audit
        // operation, and filters to rows already at that value. For example, statusProp "status"
        // with value "C" adds status = "C".
        Operations ops = EntityMetadataCache.getDataEntityOperations(baseEntityId);
        if(ops != null) {
            if (StringUtils.isNotBlank(ops.getAudit())) {
                Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(baseEntityId, ops.getAudit());
                if(opMeta != null && opMeta.containsKey("parameter")){
                    Map<String, Object> opParam = (Map<String, Object>)opMeta.get("parameter");
                    if(opParam != null) {
                        Object statusProp = opParam.get("statusProp");
                        Object value = opParam.get("value");
                        if(statusProp != null && value != null) {
                            String statusFieldKey = (String)statusProp;
                            if(StringUtils.isNotBlank(statusFieldKey)) {
                                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                                // The property is cast to BillStatusProp, and the filter is added
                                // only when it has a non-blank alias, so only stored status fields
                                // are filtered.
                                BillStatusProp statusProperty = (BillStatusProp)dataEntityType.getProperty(statusFieldKey);
                                if(statusProperty != null && StringUtils.isNotBlank(statusProperty.getAlias())) {
                                    String val = (String)value;
                                    QFilter filter = new QFilter(statusFieldKey, "=", val);
                                    addFilter(e, filter);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 添加核算类别相关过滤
     */
    private void addAssgrpFilter(BeforeF7SelectEvent e, long orgId, long accountTableId, long accountId, long assgrpId, MainEntityType mainType){
        // Adds nothing unless org, account table and assist group ids are positive. The account id
        // may be 0. A null result from AssgrpFilterUtil is also skipped.
        if(orgId > 0 && accountTableId > 0 && accountId >= 0 && assgrpId > 0) {
            QFilter assgrpFilter = AssgrpFilterUtil.getAssgrpFilter(orgId, accountTableId, accountId, assgrpId, mainType);
            if(assgrpFilter != null) {
                addFilter(e, assgrpFilter);
            }
        }
    }

    /**
     * 添加银行账户相关过滤，不限制币别
     */
    private void addBankAccountFilter(BeforeF7SelectEvent e, String basedataId, Long booktypeId, Long orgId) {
        // Passes -1 as the currency, so the currency list stays empty and no currency limit
        // applies.
        addBankAccountFilter(e, basedataId, booktypeId, orgId, -1L);
    }


    /**
     * 添加银行账户相关过滤
     * @param currencyID 币别，小于等于0时不限制币别
     */
    private void addBankAccountFilter(BeforeF7SelectEvent e, String basedataId, long booktypeId, Long orgId, Long currencyID) {
        // Only the three bank and cash account entities are handled; any other base data passes
        // through untouched.
        if(basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank") || basedataId.equals("cas_accountcash")) {
            List<Long> curIds = new ArrayList<>(1);
            // A currency of 0 or less leaves curIds empty.
            if (currencyID > 0) {
                curIds.add(currencyID);
            }
            FlexFilterUtil.getAccountbankFilter(basedataId,e, orgId, booktypeId, curIds);
        }
    }

    private void addAssistdataFilter(BeforeF7SelectEvent e, String basedataId, long orgId, DynamicObject assgrpDyn){
        // Keeps only details whose group number equals the assist type's assistant type number and
        // that were created by this org or one of its superiors in that type's control view.
        if("bos_assistantdata_detail".equals(basedataId)){
            this.addFilter(e, new QFilter("group.number", "=", assgrpDyn.getString("assistanttype.number")));
            List<Long> superiorIds = BDUtil.getAllSuperiorOrgIds(orgId,assgrpDyn.getDynamicObject("assistanttype.ctrlview").getLong("id"), true);
            this.addFilter(e, new QFilter("createorg.id", "in", superiorIds));
        }
    }

    private void addBaseDataFilter(BeforeF7SelectEvent e, String basedataId, long orgId){
        // Adds the platform's per-org visibility filter for the base entity, when one exists.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(basedataId, orgId);
        if(baseDataFilter != null) {
            addFilter(e, baseDataFilter);
        }
    }

    /**
     * 科目是否只允许录入明细
     */
    protected boolean getAccountAsstactitemIsDetail(DynamicObject account, Long assistItemId){
        // Returns the isdetail flag of the first checkitementry row whose asstactitem id matches.
        // A null account, a null or 0 id, or no match gives false.
        if(account != null && assistItemId != null && assistItemId != 0){
            DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
            return assistEntries.stream().filter(assistEntry -> assistItemId.equals(assistEntry.getLong(GLField.id_("asstactitem"))))
                    .findFirst().map(assistEntry -> assistEntry.getBoolean("isdetail")).orElse(false);
        }
        return false;
    }

    /**
     * 结账方案分录添加过滤
     */
    private void addFilterToFinalProcessAssgrp(BeforeF7SelectEvent e, IFormView view, IDataModel model, int row, String basedataId){
        //添加状态字段过滤
        this.addStatusFilter(e, basedataId);
        // Context comes from the form's custom params: accountId, orgId and bookstypeId. Without
        // accountId, only the status filter added above applies.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object accountObj = customParams.get("accountId");
        if(accountObj != null) {
            Long accountId = Long.valueOf(accountObj.toString());
            DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", new QFilter("id", "=", accountId).toArray());
            // The same field value serves as the assist item id here and as the assist group id
            // below.
            Long assistItemId = (Long) model.getValue(ASSIST_ITEM_ID, row);
            boolean isDetail = getAccountAsstactitemIsDetail(accountDyn, assistItemId);
            //添加树形基础资料都选择过滤（单据上的核算类别是否组结构或树结构，只能选择末级）
            addTreeBasedataLeafFilter(e, basedataId, isDetail);
            Object orgObj = customParams.get("orgId");
            Object bookTypeObj = customParams.get("bookstypeId");
            // Org and bank-account filters need both orgId and bookstypeId.
            if(orgObj != null && bookTypeObj != null) {
                Long orgId = Long.valueOf(orgObj.toString());
                addOrgFilter(e, orgId, basedataId, isDetail);
                //银行账户、内部系统账户基础过滤
                Long bookTypeId = Long.valueOf(bookTypeObj.toString());
                // Looks up the book for this org and book type in the accounting system. If none
                // is found, the bank, assist-group, assistant-data and base-data filters are all
                // skipped.
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if(bookInfo != null) {
                    addBankAccountFilter(e, basedataId, bookTypeId, orgId);
                    Long accountTableId = bookInfo.getAccountTableId();
                    // Row-dependent filters need a real entry row and a filled assist item.
                    if(row > -1) {
                        Object assgrpObj = model.getValue(ASSIST_ITEM_ID, row);
                        if(assgrpObj != null) {
                            Long assgrpId = Long.valueOf(assgrpObj.toString());
                            //辅助数据过滤
                            if ("bos_assistantdata_detail".equals(basedataId)) {
                                DynamicObject assgrpDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
                                        "assistanttype.number, assistanttype.ctrlview", new QFilter("id", "=", assgrpId).toArray());
                                if (assgrpDyn != null) {
                                    addAssistdataFilter(e, basedataId, orgId, assgrpDyn);
                                }
                            }
                            //核算类别相关过滤
                            addAssgrpFilter(e, orgId, accountTableId, accountId, assgrpId, EntityMetadataCache.getDataEntityType(basedataId));
                            //基础数据相关过滤
                            addBaseDataFilter(e, basedataId, orgId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 核算类别默认值添加过滤
     */
    private void addFilterToAssgrpDefValAssgrp(BeforeF7SelectEvent e, IFormView view, IDataModel model, int row, String basedataId){
        if(row > -1) {
            DynamicObject rowEntity = model.getEntryRowEntity("entryentity", row);
            if(rowEntity != null) {
                // Org and account table come from the header. Account and assist type come from
                // the selected entry row.
                long orgId = (long)model.getValue("org_id");
                long accountTableId = (long)model.getValue("accounttable_id");
                long accountId = rowEntity.getLong("account_id");
                long assgrpId = rowEntity.getLong("assgrptype_id");
                DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", new QFilter("id", "=", accountId).toArray());
                // Leaf-only selection follows the account's isdetail flag for this assist type.
                boolean isLeaf = getAccountAsstactitemIsDetail(accountDyn, assgrpId);
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(basedataId);
                addAssgrpFilter(e, orgId, accountTableId, accountId, assgrpId, mainType);
                //添加状态字段过滤
                this.addStatusFilter(e, basedataId);

                Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
                if(customParams != null) {
                    // Book type is taken from the book named in the book custom param.
                    Long bookid = Long.valueOf(customParams.get("book").toString());
                    AccountBookInfo book = new AccountBookInfo(bookid);
                    // Passes the row's currency, so bank and cash accounts are limited to that
                    // currency when it is positive.
                    addBankAccountFilter(e, basedataId, book.getBookTypeId(), orgId, rowEntity.getLong(AssgrpDefaultValConstant.Entry_Currency.toIDString()));
                }

                //辅助数据过滤
                DynamicObject assgrpDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
                        "assistanttype.number, assistanttype.ctrlview", new QFilter("id", "=", assgrpId).toArray());
                if (assgrpDyn != null) {
                    addAssistdataFilter(e, basedataId, orgId, assgrpDyn);
                }

                addOrgFilter(e, orgId, basedataId, isLeaf);
                addTreeBasedataLeafFilter(e, basedataId, isLeaf);
            }
        }
    }

}
