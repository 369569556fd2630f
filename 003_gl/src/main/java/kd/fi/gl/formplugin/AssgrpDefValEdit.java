/*
 * Backs a bill form that keeps default values of accounting dimensions per entry row, each row
 * tying together an account, an accounting dimension, a currency and a value. Interactive editing
 * runs through registerListener, which filters the account and dimension pickers, and
 * propertyChanged, which fills dimension rows from a chosen account, rejects repeated
 * account-dimension-currency combinations and copies the picked value's primary key into basepk.
 * The value field has no fixed target: setValProp points basedataval at the entity that the row's
 * dimension draws from, on the form's own entity type and on the copy built in getEntityType.
 * afterBindData uses it to show stored values again from basepk. Excel import goes through
 * initImportData, which gathers numbers from the data packages, resolves them to ids with batched
 * queries, cancels rows that fail a check and rewrites the packages in place with ids.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.util.GLUtil;

/**
 *
 * Description: 核算维度默认值编辑 <br>
 */
public class AssgrpDefValEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * 单据分录key
     */
    private static final String Key_Entry = "entryentity";
    /**
     * 科目
     */
    private static final String Key_Account = "account";
    /**
     * 核算维度
     */
    private static final String Key_Assgrp = "assgrptype";
    /**
     * 核算维度值
     */
    private static final String Key_BaseVal = "basedataval";
    /**
     * 文本值
     */
    private static final String Key_TxtVal = "txtval";

    /**
     * Holds the primary key of the chosen dimension value. setBasePk and the import write it, and
     * updateBasedataVal reads it to put the value back into basedataval after binding.
     */
    private static final String Key_BasePk = "basepk";

    /**
     * 币别
     */
    private static final String Key_Currency = "currency";

    /**
     * 核算维度名称
     */
    private static final String Key_ASSGRP_NAME = "assgrpname";
    /**
     * 辅助资料核算维度编号
     */
    private static final String Key_ASSGRP_NUMBER = "assgrpnumber";
    /**
     * Entity that holds assistant-data items. It is the base entity for dimensions whose valuetype
     * is "2", both when the form field is retargeted and when import values are resolved, where it
     * also adds a group filter.
     */
    private static final String ASSIST_DETAIL = "bos_assistantdata_detail";
    /**
     * Written to only when cloning the entity type fails in getEntityType.
     */
    private static final Log logger = LogFactory.getLog(AssgrpDefValEdit.class);

    /**
     * Registers the F7 filters. The account and dimension filters are read each time their F7
     * opens; the value field is set up for the entry row that is current at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        // The lambdas below capture this model and read its values each time a picker opens, so
        // they see the form's state at that moment, not at registration.
        IDataModel model = this.getModel();
        // Read once, here; only the value-field setup at the end of this method uses it, while the
        // dimension picker looks up the current row again when it opens.
        int row = model.getEntryCurrentRowIndex("entryentity");

        // 科目
        BasedataEdit accountEdit = (BasedataEdit) this.getControl("account");
        // Limits the account list to accounts of the form's own account table that carry the
        // isassist flag.
        accountEdit.addBeforeF7SelectListener((evt) -> {
            Long accounttableid = (Long) model.getValue("accounttable_id");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("accounttable", QCP.equals, accounttableid));
            // 过滤核算科目
            qFilters.add(new QFilter("isassist", QCP.equals, Boolean.TRUE));
        });
        // After an account is picked, empty entry rows are dropped and the entry grid is redrawn
        // so that the removed rows disappear from the screen.
        accountEdit.addAfterF7SelectListener((paramAfterF7SelectEvent) -> {
            // 清除空行，防止空分录进入界面
            clearNoDataRow();
            // Without this refresh the grid would keep showing rows already removed from the
            // model.
            this.getView().updateView("entryentity");
        });
        // 核算维度
        BasedataEdit assgrpEdit = (BasedataEdit) this.getControl("assgrptype");
        // Builds the allowed dimension ids when the picker opens. If the current row has an
        // account, the ids come from that account's check items. Otherwise they come from
        // GLUtil.getAssistPKByOrg for the form's organization.
        assgrpEdit.addBeforeF7SelectListener((evt) -> {
            final List<Object> assgrppks = new ArrayList<>();
            // Looks up the current row when the picker opens, so the filter follows whichever row
            // the user is editing.
            DynamicObject account = (DynamicObject) model.getValue("account", model.getEntryCurrentRowIndex("entryentity"));
            if (account != null) {
                DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
                for (DynamicObject dyn : col) {
                    DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
                    // Check items with no dimension set add nothing to the filter.
                    if (null == assgrp) {
                        continue;
                    }
                    assgrppks.add(assgrp.getPkValue());
                }
            } else {
                // 核算组织
                long orgid = (Long) model.getValue("org_id");
                List<Object> assistPKByOrg = GLUtil.getAssistPKByOrg(orgid);
                assgrppks.addAll(assistPKByOrg);
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // Only dimensions whose id is in the collected list are offered.
            qFilters.add(new QFilter("id", QCP.in, assgrppks));

        });
        
        // 核算维度值
        BasedataEdit basedatavalEdit = (BasedataEdit)this.getControl(Key_BaseVal);
        // The value field is retyped and given its picker listener only if the row current at
        // registration already has a dimension; getEntityType retypes it again for whichever row
        // is current.
        DynamicObject assgrpType = (DynamicObject)model.getValue("assgrptype", row);
        if (assgrpType != null) {
            // This changes the form's own entity type, not a copy, so the basedataval field
            // follows this row's dimension source.
            setValProp(row, this.getModel().getDataEntityType());
            basedatavalEdit.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
        }
    }

    /**
     * Removes entry rows that hold no data, through the model's own clearNoDataRow.
     */
    private void clearNoDataRow() {
        IDataModel model = this.getModel();
        model.clearNoDataRow();
    }

    /**
     * Takes org and accounttable from the custom parameters the form was opened with, when
     * present. Each value goes through toString and Long.valueOf, so both a number and a numeric
     * string work, for example "100" becomes 100L. A non-numeric string throws
     * NumberFormatException.
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null && !customParams.isEmpty()) {
            Object org = customParams.get("org");
            if (org != null) {
                model.setValue("org", Long.valueOf(org.toString()));
            }

            Object accounttable = customParams.get("accounttable");
            if (accounttable != null) {
                model.setValue("accounttable", Long.valueOf(accounttable.toString()));
            }
        }

        // 更新核算维度显示值
        updateBasedataVal();

    }

    /**
     * The base handling runs first, so the flag set afterwards is the one the event carries when
     * the close goes ahead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 设置忽略检查数据变化，退出
        e.setCheckDataChange(false);
    }

    /**
     * 更新核算维度显示值<br>
     */
    private void updateBasedataVal() {
        // Goes through every entry row and, where basepk holds a real key, points basedataval at
        // that row's dimension source and then sets the key. The retyping has to come before
        // setValue so the key is read against the right entity. Each row's retyping replaces the
        // previous row's, because all rows share one entity type.
        IDataModel model = this.getModel();
        int entriesSize = model.getEntryRowCount("entryentity");

        for (int index = 0; index < entriesSize; ++index) {
            DynamicObject row = model.getEntryRowEntity("entryentity", index);
            Object pk = row.get(Key_BasePk);
            if (isIdNotNull(pk)) {
                setValProp(index, this.getModel().getDataEntityType());
                model.setValue(Key_BaseVal, pk, index);
                // Both the object field and its _id column get the same key.
                model.setValue("basedataval_id", pk, index);
            }
        }

    }

    /**
     * A key counts as set when it is not blank and its text form is not "0". For example 0L gives
     * "0" and is rejected, while 1234L is accepted.
     */
    private boolean isIdNotNull(Object pk) {
        String pkStr = String.valueOf(pk);
        return StringUtils.isNotBlank(pk) && !"0".equalsIgnoreCase(pkStr);
    }

    @SuppressWarnings(value = {"rawtypes", "unused"})
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, and its row index drives every branch
        // below.
        String name = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        int rowIndex = changeSet.getRowIndex();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        switch(name) {

        case "account":
            DynamicObject account = (DynamicObject)changeSet.getNewValue();
            autoSetAssgrp(account, model, rowIndex);
            break;
        case "assgrptype":
            // The row's currency id is needed for the duplicate check; a row with no currency is
            // checked as currency 0.
            DynamicObject currencyDyo = entryEntity.get(rowIndex).getDynamicObject(Key_Currency);
            Long currencyID = (currencyDyo != null) ? (Long)currencyDyo.getPkValue() : 0L;
            DynamicObject assgrp = (DynamicObject)changeSet.getNewValue();
            // A new dimension makes the old value, text and name meaningless, so they are cleared
            // before the duplicate check runs.
            clearValue(rowIndex);
            existAccountAndAssgrp(currencyID, assgrp, model, rowIndex);
            break;
        case Key_BaseVal:
            DynamicObject newObj = (DynamicObject)changeSet.getNewValue();
            // Keeps basepk in step with the picked value, or clears it when the value is cleared.
            setBasePk(newObj, model, rowIndex);
            break;
        case "currency":
            // A currency change runs the duplicate check again with the new currency against the
            // row's existing dimension. Unlike a dimension change, it clears nothing first.
            DynamicObject newCurrencyDyo = (DynamicObject)changeSet.getNewValue();
            Long newCurrencyID = (newCurrencyDyo != null) ? (Long)newCurrencyDyo.getPkValue() : 0L;
            DynamicObject assgrpDyo = entryEntity.get(rowIndex).getDynamicObject(Key_Assgrp);
            existAccountAndAssgrp(newCurrencyID, assgrpDyo, model, rowIndex);
            break;
        default:
                break;
            
        }
    }

    /**
     * Stores the primary key of the picked value in basepk, or null when no value is picked.
     */
    private void setBasePk(DynamicObject newObj, IDataModel model, int rowIndex) {
        if (newObj != null) {
            model.setValue(Key_BasePk, newObj.getPkValue(), rowIndex);
        } else {
            model.setValue(Key_BasePk, null, rowIndex);
        }
    }

    /**
     * Empties the value, its key, the text value and the stored dimension name and number. Then
     * only the basedataval cell of that row is redrawn.
     */
    private void clearValue(int rowIndex) {
        this.getModel().setValue(Key_BaseVal, null, rowIndex);
        this.getModel().setValue(Key_BasePk, null, rowIndex);
        this.getModel().setValue("txtval", null, rowIndex);
        this.getModel().setValue(Key_ASSGRP_NAME, null, rowIndex);
        this.getModel().setValue(Key_ASSGRP_NUMBER, null, rowIndex);
        this.getView().updateView(Key_BaseVal, rowIndex);
    }

    /**
     * 自动设置核算维度
     * 
     * @param account 科目
     * @param model 模型
     * @param row 行
     */
    private void autoSetAssgrp(DynamicObject account, IDataModel model, int row) {
        // 科目被置空，不处理
        if (account == null || row < 0) {
            return;
        }
        // 检查其他行是否已设置该科目
        Long newid = account.getLong("id");
        // 该科目已被选择
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {

            // Rows are matched by seq, which starts at 1, while row starts at 0. Row index 2 is
            // therefore the entry with seq 3, and that row is left out of the check.
            if (entry.getInt("seq") == row + 1) {
                continue;
            }
            Long accountid = entry.getLong("account_id");
            // If another row already holds this account, only the current row's dimension is
            // cleared and no rows are added, so one account is never spread across rows twice.
            if (accountid.equals(newid)) {
                model.setValue("assgrptype", null, row);
                return;
            }
        }

        AbstractFormDataModel dataModel = (AbstractFormDataModel)model;
        // beginInit is paired with endInit after the batch insert, so both calls wrap the
        // current-row updates and the new rows.
        dataModel.beginInit();
        // Each batch row carries two columns, the account id and one dimension id, in that order.
        TableValueSetter vs = new TableValueSetter(new String[] {"account", "assgrptype"});

        // 科目可设置的辅助核算维度
        DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
        // The first check item that has a dimension goes on the current row; every later one
        // becomes a new row.
        boolean first = true;
        for (DynamicObject dyn : col) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            if (null == assgrp) {
                continue;
            }
            // 直接选中当前行
            if (first) {
                // The current row takes the dimension, and its old value, key and text are cleared
                // because they belonged to the previous dimension.
                model.setValue("assgrptype", assgrp.getLong("id"), row);
                model.setValue(Key_BaseVal, null, row);
                model.setValue(Key_BasePk, null, row);
                model.setValue("txtval", null, row);
                first = false;
                continue;
            }
            // 批量插入剩余行
            vs.addRow(new Object[] {newid, assgrp.getLong("id")});
        }
        // Runs even when the account has only one dimension, in which case the setter holds no
        // rows.
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        // 刷新核算维度显示值
        updateBasedataVal();
    }

    /**
     * 科目和辅助核算维度的组合已经存在。
     * 
     * @param assgrp 核算维度
     * @param model 模型
     * @param row 行
     */
    private void existAccountAndAssgrp(Long newCurrencyID, DynamicObject assgrp, IDataModel model, int row) {
        // Looks for another row with the same account, dimension and currency. Example: row 0 has
        // account 10, dimension 5 and currency 1; if row 1 is set to the same three values, a tip
        // is shown and row 1's dimension and text are cleared. A missing dimension or an id of 0
        // or less only clears the row.
        if (assgrp == null) {
            clearValue(row);
            return;
        }
        // 核算维度变化
        Long assgrpid = assgrp.getLong("id");
        // 置空
        if (assgrpid <= 0) {
            clearValue(row);
            return;
        }

        // The current row's account is compared with each other row; rows are told apart by seq,
        // as in autoSetAssgrp.
        Long accountid = (Long)model.getValue("account_id", row);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            // 本条记录
            if (entry.getInt("seq") == row + 1) {
                continue;
            }

            Long rowaccountid = entry.getLong("account_id");
            Long rowassgrpid = entry.getLong("assgrptype_id");
            Long currencyID = entry.getLong("currency_id");

            // 重复
            if (accountid.equals(rowaccountid) && assgrpid.equals(rowassgrpid) && currencyID.equals(newCurrencyID)) {
                // All three ids must match, so the same account and dimension under a different
                // currency is allowed.
                getView().showTipNotification(ResManager.loadKDString("科目、币种与核算维度的组合已经存在。", "AssgrpDefValEdit_0",
                    "fi-gl-formplugin", new Object[0]));
                model.setValue("assgrptype", null, row);
                model.setValue("txtval", null, row);
                // One match is enough; the scan stops after clearing the row.
                break;
            }
        }

    }

  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
        // The original type is cloned so that retargeting basedataval affects only this form's
        // copy, not the type handed in by the event. A failed clone is logged and raised as a
        // system error.
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException exp) {
            logger.error(exp.getMessage(), exp);
            throw new KDBizException(exp, BosErrorCode.systemError);
        }
        IDataModel model = this.getModel();
     // 获取当前编辑的行
        int row = model.getEntryCurrentRowIndex("entryentity");
        //更新当前辅助核算维度的模型
        setValProp(row, newMainType);
        // The form then uses the retargeted copy, with basedataval pointing at the current row's
        // dimension source.
        e.setNewEntityType(newMainType);
    }

    /**
     * Points the basedataval property of the given entity type at the entity the row's dimension
     * uses. For valuetype "1" that is the id of its valuesource; for "2" it is the assistant-data
     * item entity. Any other valuetype, or a row with no dimension, leaves the property as it is.
     */
    private void setValProp(int row, MainEntityType newMainType) {
        IDataModel model = this.getModel();
        DynamicObject assisType = (DynamicObject)model.getValue("assgrptype", row);
        if (assisType == null) {
            return;
        }

        // 动态属性处理, 调整entry entity中的basedataval
        EntryProp entry = (EntryProp)newMainType.getProperty(Key_Entry);
        // The value field sits inside the entry, so it is reached through the entry property's
        // item type.
        BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(Key_BaseVal);
        DynamicObject valueSource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        // 来自基础资料
        if ("1".equals(valuetype)) {
            valueSource = assisType.getDynamicObject("valuesource");
            entityId = valueSource.getString("id");
        } else if ("2".equals(valuetype)) {
            valueSource = assisType.getDynamicObject("assistanttype");
            entityId = ASSIST_DETAIL;
        }
        // For valuetype "2" the check is on the assistanttype object, but the entity set is always
        // the assistant-data item entity.
        if (valueSource != null) {
            prop.setBaseEntityId(entityId);
            // Both the target entity id and its cached metadata are set, so the field's id and its
            // data shape point at the same entity.
            prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs importArgs) {
        // 单据数据包
        List<Map<String,Object>> importDataMapList = importArgs.getSourceDataList();
        // 组织号码集合
        Set<String> orgNumberSet = new HashSet<>(16);
        // 科目表编码集合
        Set<String> accTableNumberSet = new HashSet<>(16);
        // 核算维度编码集合
        Set<String> assistNumberSet = new HashSet<>(16);
        // 核算维度值集合
        Set<String> assistValSet = new HashSet<>(16);
        // 科目编码集合
        Set<String> accNumberSet = new HashSet<>(16);
        // 科目编码-科目表编码和组织编码映射
        Map<String, Set<String>> numberTableToOrgMap = new HashMap<>(16);
        // 取消行，Key:行号; value:是否分录行
        Map<Integer, Boolean> cancelRowMap = new HashMap<>(8);

        // 数据初始化
        initData(importDataMapList, orgNumberSet, accTableNumberSet, assistNumberSet,
            assistValSet, accNumberSet, numberTableToOrgMap, cancelRowMap, importArgs);

        // 组织ID
        Map<String, Long> orgNumberToIdMap = dealNumberToIdMap("bos_org", orgNumberSet);

        // 科目表ID
        Map<String, Long> accTableNumberToIdMap =
            dealNumberToIdMap("bd_accounttable", accTableNumberSet);

        // 核算维度值字典 <核算维度值编码*数据源，核算维度值id>
        Map<String, Long> numberAndSourceToIdMap = new HashMap<>(16);
        // 核算维度编码-辅助资料所属分组
        Map<String, Long> numberToDetailGroupMap = new HashMap<>(8);
        // 核算维度对应关系
        Map<String, Long> assNumberToIdMap = new HashMap<>(8);
        // Returns dimension number to source entity id, and also fills the group map and the
        // number-to-id map passed to it.
        Map<String, String> numberToEntityMap =
            dealAssist(numberToDetailGroupMap, assistNumberSet, assNumberToIdMap);

        // 获取核算维度的值（基础资料）的映射
        if (!numberToEntityMap.isEmpty()) {
            // Values are resolved only when at least one dimension was found; otherwise the map
            // stays empty, and setAssgrpId skips every entry because no dimension has a source.
            numberAndSourceToIdMap =
                dealAssistValToId(numberToDetailGroupMap, numberToEntityMap, assistValSet);
        }

        // 初始化科目Id, 分享科目的处理
        // 科目id-核算维度id集合映射
        Map<Long, Set<Long>> accountToAssMap = new HashMap<>(8);
        // Also fills accountToAssMap with each resolved account's dimension ids, which
        // checkCurrAssist relies on.
        Map<String, Long> orgTableNumToIdMap =
            dealAccountNumberToId(orgNumberToIdMap, accTableNumberToIdMap,
                accNumberSet, numberTableToOrgMap, accountToAssMap);

        // 封装导入数据
        packageImportData(importDataMapList, numberToEntityMap, orgNumberToIdMap,
            accTableNumberToIdMap, numberAndSourceToIdMap, orgTableNumToIdMap, cancelRowMap,
            importArgs, accountToAssMap, assNumberToIdMap);
    }

    /**
     *
     * @param importDataMapList 数据包
     * @param numberToEntityMap 核算维度编码-核算维度对应实体类型
     * @param orgNumberToIdMap 核算组织-核算组织id
     * @param accTableNumberToIdMap 科目表编码-科目表id
     * @param numberAndSourceToIdMap 核算维度值的字典
     * @param orgTableNumToIdMap 核算组织_科目表_科目id
     * @param cancelRowMap 取消行记录
     * @param importArgs 导入参数
     * @param accountToAssMap 科目id-核算维度id集合映射
     * @param assNumberToIdMap 核算维度编码-核算维度id
     */
    private void packageImportData(List<Map<String, Object>> importDataMapList,
        Map<String, String> numberToEntityMap, Map<String, Long> orgNumberToIdMap,
        Map<String, Long> accTableNumberToIdMap, Map<String, Long> numberAndSourceToIdMap,
        Map<String, Long> orgTableNumToIdMap, Map<Integer, Boolean> cancelRowMap,
        InitImportDataEventArgs importArgs, Map<Long, Set<Long>> accountToAssMap,
        Map<String, Long> assNumberToIdMap) {
        // Works on one data package at a time, rejecting it whole when its organization or account
        // table can't be resolved. For each entry it resolves the account, checks the dimension
        // against that account and converts the dimension value to basepk. Cancellation messages
        // carry the package index i and the entry index j.
        for (int i = 0; i < importDataMapList.size(); i++) {
            Map<String, Object> data = importDataMapList.get(i);
            Map<String, Object> orgnization = (Map<String, Object>)data.get("org");
            // 处理核算组织
            if (orgnization.isEmpty()) {
                continue;
            }
            // 跳过已取消的行
            Integer rowNum = (Integer)data.get("rowNum");
            // Packages whose rowNum was recorded in initData, because of a repeated combination,
            // are skipped whole.
            if (cancelRowMap.containsKey(rowNum)) {
                continue;
            }

            // 处理核算组织编号
            String orgNumber = String.valueOf(orgnization.get("number"));

            if (null == orgNumberToIdMap.get(orgNumber)) {
                importArgs.addCancelMessage(i, 0, 0, String.format(ResManager
                    .loadKDString("方案编码(%1$s)： 组织编码(%2$s)对应组织不存在，请检查excel配置。", "AssgrpDefValEdit_3",
                        "bd-master-formplugin", new Object[0]), data.get("number"), orgNumber));
                continue;
            }
            // Unboxing is reached only after the null check above, so the lookup here always has a
            // value.
            long orgId = orgNumberToIdMap.get(orgNumber);
            // 封装核算组织
            orgnization.put("id", orgId);

            // 处理科目表
            String accountTableNumber = (String)((Map<String, Object>)data.get("accounttable")).get("number");

            if (null == accTableNumberToIdMap.get(accountTableNumber)) {
                importArgs.addCancelMessage(i, 0, 0, String.format(ResManager
                    .loadKDString("方案编码(%1$s)： 科目表编码(%2$s)对应科目表不存在，请检查excel配置。", "AssgrpDefValEdit_4",
                        "bd-master-formplugin", new Object[0]), data.get("number"), accountTableNumber));
                continue;
            }
            // Like the organization, an unknown account-table number cancels the whole package
            // before any entry is touched.
            long accountTableId = accTableNumberToIdMap.get(accountTableNumber);

            // 处理分录行
            List<Map<String, Object>> entitys =
                (List<Map<String, Object>>)data.get("entryentity");
            for (int j = 0; j < entitys.size(); j++) {
                Map<String, Object> entry = entitys.get(j);
                // 处理科目
                Map<String, Object> account = (Map<String, Object>)entry.get("account");
                // Entries without an account skip the account checks but still go through
                // dimension value conversion below.
                if (!CollectionUtils.isEmpty(account)) {
                    String accNumber = (String)account.get("number");
                    // Looks up the account id under organization id, table id and account number.
                    // Example: organization 100, table 200 and account "1001" give the key
                    // "100*200*1001".
                    Long accountId = orgTableNumToIdMap
                        .get(buildKey(new Object[]{orgId, accountTableId, accNumber}));

                    if (null == accountId) {
                        importArgs.addCancelMessage(i, j, 0,
                            String
                                .format(
                                    ResManager.loadKDString(
                                        "方案编码(%1$s)： 当前组织(%2$s)在科目表(%3$s)中不存在该科目(%4$s)或无使用权限，请检查excel配置。",
                                        "AssgrpDefValEdit_6", "bd-master-formplugin", new Object[0]),
                                    data.get("number"), orgNumber, accountTableNumber, accNumber));
                        continue;
                    }
                    // The resolved id is written into the entry's account map before the dimension
                    // check, which reads it back as the key into accountToAssMap.
                    account.put("id", accountId);
                    // A true result means a cancellation was already recorded for this entry, so
                    // its value is not converted.
                    if (checkCurrAssist(importArgs, accountToAssMap, assNumberToIdMap, i, data, j,
                        entry)) {
                        continue;
                    }
                }
                // 当科目上设置核算维度后，分录上的核算维度必须属于科目设置界面上的核算维度。
                setAssgrpId(numberToEntityMap, numberAndSourceToIdMap, entry, i, j, importArgs,
                    data, accountToAssMap);// 核算维度
            }

        }
    }

    /**
     * 校验导入当前行科目与核算维度是否匹配
     * @param importArgs 导入参数对象
     * @param accountToAssMap 科目-核算维度的映射字典
     * @param assNumberToIdMap  核算维度-核算维度Id的映射字典
     * @param i 当前普通行号
     * @param data 导入数据包
     * @param j 当前分录行
     * @param entry 当前录入行数据
     * @return Boolean
     */
    private boolean checkCurrAssist(InitImportDataEventArgs importArgs,
        Map<Long, Set<Long>> accountToAssMap, Map<String, Long> assNumberToIdMap, int i,
        Map<String, Object> data, int j, Map<String, Object> entry) {
        // Runs only when the entry names a dimension. The entry is cancelled when its account has
        // no dimensions on record, or when the id of the named dimension is not among them. An
        // unknown dimension number looks up null, which no set contains, so it is cancelled too. A
        // true return means the caller must skip the entry.
        Map<String, Object> account;
        String accNumber;
        Map<String, Object> assgrpType;
        String assgrpNumber;
        account = (Map<String, Object>)entry.get("account");

        accNumber = (String)account.get("number");
        assgrpType = (Map<String, Object>)entry.get("assgrptype");
        assgrpNumber = (String)assgrpType.get("number");
        if (StringUtils.isNotBlank(assgrpNumber)) {
            // Keyed by the account id written into the entry just before this call.
            Set<Long> assistIds = accountToAssMap.get(account.get("id"));
            if (CollectionUtils.isEmpty(assistIds)) {
                importArgs.addCancelMessage(i, j, 0,
                    String
                        .format(
                            ResManager
                                .loadKDString("方案编码(%1$s)： 科目(%2$s)无该核算维度(%3$s),"
                                    + "请检查excel配置。", "AssgrpDefValEdit_5",
                                    "bd-master-formplugin", new Object[0]),
                            data.get("number"), accNumber, assgrpNumber));
                return true;

            } else if (!CollectionUtils.isEmpty(assNumberToIdMap)
                && !assistIds.contains(assNumberToIdMap.get(assgrpNumber))) {
                importArgs.addCancelMessage(i, j, 0,
                    String.format(ResManager.loadKDString(
                        "方案编码(%1$s)： 科目(%2$s)无该核算维度(%3$s),请检查excel配置。",
                        "AssgrpDefValEdit_5", "bd-master-formplugin", new Object[0]),
                        data.get("number"), accNumber, assgrpNumber));
                return true;
            }
        }
        return false;
    }

    /**
     * 基于accountNumberSet和orgIds查询科目，accountTableIds查询出组织、科目、科目id集合
     * @param orgNumberToIdMap 核算组织编码-核算组织id
     * @param accTableNumberToIdMap 科目表编码-科目表id
     * @param accNumberSet 科目编码集合
     * @param numberTableToOrgMap 科目编码+科目表编码-组织编码(处理分享科目)
     * @param accountToAssMap 科目id-核算维度id集合映射
     * @return Map Key: 核算组织id*科目表id*科目number;value: 科目id
     */
    private Map<String, Long> dealAccountNumberToId(Map<String, Long> orgNumberToIdMap,
        Map<String, Long> accTableNumberToIdMap, Set<String> accNumberSet,
        Map<String, Set<String>> numberTableToOrgMap, Map<Long, Set<Long>> accountToAssMap) {
        // Builds the organization*table*number to account-id map for every account the import
        // names, and gathers the dimensions of all those accounts. It returns an empty map, with
        // no queries run, when accounts, organizations or tables are missing.
        Collection<Long> orgIds = orgNumberToIdMap.values();
        Collection<Long> accTableIds = accTableNumberToIdMap.values();

        Map<String, Long> orgTableNumToIdMap = new HashMap<>(16);
        Set<Long> accountIds = new HashSet<>(8);
        if (accNumberSet.isEmpty() || orgIds.isEmpty() || accTableIds.isEmpty()) {
            return orgTableNumToIdMap;
        }

        // 查询分享类科目
        Set<Long> shareAccIds = dealShareAccount(orgNumberToIdMap, accNumberSet, numberTableToOrgMap,
            accTableIds, orgTableNumToIdMap);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins accounts with their usage rows, so an account is found only for organizations that
        // use it, and only in the account version whose end date AccountVersionUtil.getEndDate
        // returns.
        sqlBuilder.append(
            "select a.fid, a.fnumber,a.faccounttableid,b.fuseorgid from t_bd_account a inner join ");
        sqlBuilder.append(" t_bd_account_u b on a.fid = b.fdataid where ");
        sqlBuilder.append(" a.fenddate = ?", new Object[] {AccountVersionUtil.getEndDate()});
        // The number, organization and table filters are separate IN lists, so the result can
        // include combinations the import never asked for; lookups use exact keys, so these only
        // add unused entries.
        sqlBuilder.appendIn(" and a.fnumber ", new ArrayList<>(accNumberSet));
        sqlBuilder.appendIn(" and b.fuseorgid ", new ArrayList<>(orgIds));
        sqlBuilder.appendIn(" and a.faccounttableid ", new ArrayList<>(accTableIds));
        try (DataSet dataSet =
            DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
            // 封装返回Map：org*accountTable*accountNumber--> account_id
            for (Row row : dataSet) {
                // Built in the same order as the key packageImportData looks up: organization id,
                // table id, account number.
                String orgTableNum = buildKey(new Object[] {row.getLong("fuseorgid"),
                    row.getLong("faccounttableid"), row.getString("fnumber")});
                long accId = row.getLong("fid");
                orgTableNumToIdMap.put(orgTableNum, accId);
                accountIds.add(accId);
            }
        }
        // 包含分享类科目的id
        if (!CollectionUtils.isEmpty(shareAccIds)) {
            accountIds.addAll(shareAccIds);
        }

        // 封装科目版本的核算维度
        if (!accountIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            // Gathers each account's dimension ids into accountToAssMap, making a set the first
            // time an account appears.
            sql.appendIn("select fid,fasstactitemid from t_bd_accountasstactitem where fid ",
                accountIds.toArray());
            DataSet assSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);

            try {
                for (Row row : assSet) {
                    accountToAssMap.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(8))
                        .add(row.getLong("fasstactitemid"));
                }
            } finally {
                // This result set is closed in a finally block, unlike the others, which use
                // try-with-resources.
                if (assSet != null) {
                    assSet.close();
                }
            }
        }

        return orgTableNumToIdMap;
    }

    /**
     * 处理分享类科目：查询导入Excel中科目在对应科目表中的记录，
     * 对控制策略为分享类的科目，按导入数据包中的组织登记科目id
     * 
     * @param orgNumberToIdMap 核算组织 编码-组织id
     * @param accNumberSet 科目编码集合
     * @param numberTableToOrgMap 科目编码+科目表编码-组织编码(处理分享科目)
     * @param accTableIds 科目表id
     * @param orgTableNumToIdMap 核算组织_科目表_科目id
     * @return shareAccountIds
     */
    private Set<Long> dealShareAccount(Map<String, Long> orgNumberToIdMap, Set<String> accNumberSet,
        Map<String, Set<String>> numberTableToOrgMap, Collection<Long> accTableIds,
        Map<String, Long> orgTableNumToIdMap) {
        // 用于记录分享类的科目
        Set<Long> shareAccountIds = new HashSet<>(8);
        // Unlike the main query, this one reads accounts by number and table without the usage
        // table. The join to the account table supplies the table number needed to match the keys
        // initData built.
        SqlBuilder sql = new SqlBuilder();
        sql.append(
            "select a.fid,a.fnumber as accNumber,a.faccounttableid,a.fctrlstrategy,b.fnumber as tableNumber ");
        sql.append(" from t_bd_account a inner join t_bd_accounttable b ");
        sql.append(" on a.faccounttableid = b.fid where ");
        sql.appendIn(" a.fnumber ", new ArrayList<>(accNumberSet));
        sql.appendIn(" and a.faccounttableid ", new ArrayList<>(accTableIds));
        sql.append(" and a.fenddate = ? ", new Object[] {AccountVersionUtil.getEndDate()});

        try (DataSet resDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql)) {
            for (Row row : resDataSet) {
                String accNumber = row.getString("accNumber");
                String tableNumber = row.getString("tableNumber");
                // Example: account "1001" in table "T01" gives "1001*T01", the same key initData
                // puts into numberTableToOrgMap.
                String accNumberTable = buildKey(new Object[] {accNumber, tableNumber});
                /*
                 * 控制策略属于分享类，且科目编码+科目表编码在导入数据包中
                 */
                if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(row.getString("fctrlstrategy"))
                    && numberTableToOrgMap.containsKey(accNumberTable)) {
                    // 找到当前科目对应的orgNumber，进而获取对应的orgId
                    Set<String> orgNumberSet = numberTableToOrgMap.get(accNumberTable);

                    // The same account id is registered once for each importing organization that
                    // named it, since a shared account is reached through its table rather than
                    // through a usage row per organization.
                    for (String orgNumber : orgNumberSet) {
                        Long accId = row.getLong("fid");
                        orgTableNumToIdMap.put(
                            buildKey(new Object[] {orgNumberToIdMap.get(orgNumber),
                                row.getLong("faccounttableid"), accNumber}),
                            accId);
                        shareAccountIds.add(accId);
                    }
                }
            }
        }
        return shareAccountIds;
    }

    /**
     * Converts the entry's dimension value number into its id and stores it in basepk. Dimensions
     * with no source entity (valuetype "3", or not found) are left alone. Example: value "V01" of
     * an assistant-data dimension is looked up as "V01*bos_assistantdata_detail"; if it is
     * missing, the entry is cancelled with a request to set the value.
     */
    private void setAssgrpId(Map<String, String> numberToEntityMap,
        Map<String, Long> numberAndSourceToIdMap, Map<String, Object> entry, int i, int j,
        InitImportDataEventArgs importArgs, Map<String, Object> importDataMap,
        Map<Long, Set<Long>> accountToAssMap) {
        // 处理核算维度
        Map<String, Object> assgrpType = (Map<String, Object>)entry.get("assgrptype");
        String assgrpNumber = (String)assgrpType.get("number");

        // 获取核算维度的来源
        String valueSource = numberToEntityMap.get(assgrpNumber);
        if (StringUtils.isNotBlank(valueSource)) {
            // 处理核算维度值
            String number = (String)entry.get("assgrpnumber");
            // 手动处理核算维度基础资料的情形
            if (StringUtils.isBlank(number) && entry.containsKey(Key_BaseVal)) {
                Map<String, Object> basedataval = (Map<String, Object>)entry.get(Key_BaseVal);
                if (!basedataval.isEmpty()) {
                    number = basedataval.get("number").toString();
                }
            }

            // 情形: 当前核算维度对应的基础资料无法获取到，且核算维度值也没有处理
            String key = buildKey(new Object[] {number, valueSource});
            if (numberAndSourceToIdMap.isEmpty() || null == numberAndSourceToIdMap.get(key)) {
                importArgs.addCancelMessage(i, j, 0,
                    ResManager.loadKDString("方案编码(%s)： 请设置核算维度值。", "AssgrpDefValEdit_2",
                        "bd-master-formplugin", new Object[] {importDataMap.get("number")}));
                return;
            }

            // 将基础资料转为对应核算维度值的ID
            long assistValId = numberAndSourceToIdMap.get(buildKey(new Object[] {number, valueSource}));
            entry.put(Key_BasePk, assistValId);
            // 移除基础资料
            Object baseVal = entry.get(Key_BaseVal);
            // Removing the value map after setting basepk leaves the import carrying the value
            // only as a key.
            entry.remove(Key_BaseVal, baseVal);
        }
    }

    /**
     * Joins the parts with "*"; the commons-lang join writes null parts as empty strings. Example:
     * {100L, 200L, "1001"} becomes "100*200*1001".
     */
    private static String buildKey(Object[] field){
        return org.apache.commons.lang3.StringUtils.join(field, "*");
    }

    /**
     * 核算维度值转换为ID
     *
     * @param numberToDetailGroupMap 核算维度编码-所属辅助资料分组
     * @param numberToEntityMap 核算维度编码-实际数据源
     * @param assistValSet 核算维度值编码set
     * @return Map<String, Long> <核算维度值编码*数据源，核算维度值id>
     */
    private Map<String,Long> dealAssistValToId(Map<String, Long> numberToDetailGroupMap,
        Map<String, String> numberToEntityMap, Set<String> assistValSet) {

        // Runs one query for each dimension that has a source. Each query asks for every value
        // number collected from the whole import, not only that dimension's own numbers. Keys take
        // the form value number*source entity.
        Map<String, Long> numberAndSourceToIdMap = new HashMap<>(16);
        // 遍历每个核算维度的数据源
        for (Map.Entry<String, String> entry : numberToEntityMap.entrySet()) {

            String valueSource = entry.getValue();
            String assistNumber = entry.getKey();
            // 实际数据源为空，表示不需要处理
            if (StringUtils.isBlank(valueSource)) {
                continue;
            }
            // 具体的过滤值
            QFilter qFilter = new QFilter("number", QCP.in, assistValSet);
            // 核算维度为辅助资料，数据源为bos_assistantdata_detail
            if (valueSource.equalsIgnoreCase(ASSIST_DETAIL)) {
                // Assistant-data items of all dimensions sit in one entity, so each dimension's
                // query is narrowed to its own group.
                qFilter.and(new QFilter("group", QCP.equals,
                    numberToDetailGroupMap.get(assistNumber)));
            }
            // 包含number,id
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                valueSource, "number,id", new QFilter[] {qFilter}, null)) {
                for (Row row : dataSet) {
                    // key: 维度值number*数据源，value: 对应维度值id
                    numberAndSourceToIdMap.put(row.getString("number") + "*" + valueSource,
                        row.getLong("id"));
                }
            }
        }

        return numberAndSourceToIdMap;

    }

    /**
     * 按核算维度编号查询核算维度，同时设置numberToDetailGroupMap和assNumberToIdMap
     *
     * @param numberToDetailGroupMap <核算维度编码， 所属辅助资料分组>
     * @param assistNumberSet 核算维度编码
     * @param assNumberToIdMap 核算维度编码-核算维度id
     * @return Map<String, String> <核算维度编码，实际数据源>
     */
    private Map<String, String> dealAssist(Map<String, Long> numberToDetailGroupMap,
        Set<String> assistNumberSet, Map<String, Long> assNumberToIdMap) {

        // key：核算维度编码（number），value：数据源（实际数据源为空的录入行暂时忽略处理）

        Map<String, String> numberToEntityMap = new HashMap<>(16);
        // QFilter过滤值
        QFilter numberFilter = new QFilter("number", QCP.in, assistNumberSet);

        // 查询核算维度
        try (DataSet asstactSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "bd_asstacttype", "id,number,valuetype,assistanttype,valuesource",
            new QFilter[] {numberFilter}, null)) {
            // Each dimension row found gives number to source entity, and number to id. Type "2"
            // also records its assistant-data group when that group is not 0. Types other than "1"
            // and "2" map to a null source, which later steps treat as needing no value lookup.
            for (Row row : asstactSet) {
                // 核算维度所属的辅助资料分组
                long assistGroupId = 0;
                String valType = row.getString("valuetype");
                String entityId = null;
                switch (valType) {
                    case "1":
                        // 基础资料的数据源
                        entityId = row.getString("valuesource");
                        break;
                    case "2":
                        // 设置entityId为bos_assistantdata_detail
                        entityId = ASSIST_DETAIL;
                        assistGroupId = row.getLong("assistanttype");
                        break;
                    case "3":
                        // 无实际数据源，导入时忽略
                        entityId = null;
                        break;
                    default:
                        break;
                }
                String number = row.getString("number");
                if (assistGroupId != 0) {
                    numberToDetailGroupMap.put(number, assistGroupId);
                }

                // Stored even when the source is null, so the number is still known; callers test
                // the source for blank before using it.
                numberToEntityMap.put(number, entityId);
                // 核算维度编码-核算维度id
                assNumberToIdMap.put(number, row.getLong("id"));
            }
        }
        return numberToEntityMap;
    }

    /**
     * 导入数据的初始化，用于服务数据加载（编码转Id）
     *
     * @param importDataMapList 导入数据包
     * @param orgNumberSet 组织号码set
     * @param accTableNumberSet 科目表编码集合
     * @param assistNumberSet 核算维度编码集合
     * @param assistValSet 核算维度值编码集合
     * @param accNumberSet 科目编码集合
     * @param numberTableToOrgMap 科目编码-科目表编码和组织编码映射
     * @param cancelRowMap 取消行，Key:行号; value:是否分录行
     */
    private void initData(List<Map<String, Object>> importDataMapList, Set<String> orgNumberSet,
        Set<String> accTableNumberSet, Set<String> assistNumberSet, Set<String> assistValSet,
        Set<String> accNumberSet, Map<String, Set<String>> numberTableToOrgMap,
        Map<Integer, Boolean> cancelRowMap, InitImportDataEventArgs importArgs) {
        // One pass over every package gathers the organization, table, dimension, account and
        // value numbers that the batched queries need. It also cancels packages that repeat a
        // dimension-account-currency combination. The duplicate set is new for each package, so
        // repeats across packages are allowed.
        for (int i = 0; i < importDataMapList.size(); i++) {
            // 0.维度重复判定依赖
            // 每笔单据的分录中核算维度-科目-币别组合只能存在一条，用于判定重复
            Set<String> currRowAssistNumberSet = new HashSet<>(8);
            // 1.获取核算组织
            Map<String, Object> importDataMap = importDataMapList.get(i);

            Map<String, Object> orgnization = (Map<String, Object>)importDataMap.get("org");
            String orgNumber = String.valueOf(orgnization.get("number"));
            // 当前orgNumber放入orgNumbers
            orgNumberSet.add(orgNumber);

            // 2. 获取科目表
            String accTableNumber =
                (String)((Map<String, Object>)importDataMap.get("accounttable")).get("number");
            accTableNumberSet.add(accTableNumber);

            List<Map<String, Object>> entity =
                (List<Map<String, Object>>)importDataMap.get("entryentity");
            for (int j = 0; j < entity.size(); j++) {
                Map<String, Object> entry = entity.get(j);
                // 核算维度编码
                Map<String, Object> assgrpType = (Map<String, Object>)entry.get("assgrptype");
                String assgrpNumber = (String)assgrpType.get("number");
                assistNumberSet.add(assgrpNumber);

                // 获取科目编码
                Map<String, Object> account = (Map<String, Object>)entry.get("account");
                // A missing account or currency becomes a single space, so the duplicate key still
                // forms. Example: two entries with dimension "D01", account "1001" and no currency
                // both give "D01*1001* ", and the second is cancelled.
                String accNumber = " ";
                if (!CollectionUtils.isEmpty(account)) {
                    accNumber = (String)account.get("number");
                    accNumberSet.add(accNumber);
                    // 填充科目编码+科目表编码-组织编码(用于查询分享类的科目)
                    numberTableToOrgMap.computeIfAbsent(
                        buildKey(new Object[] {accNumber, accTableNumber}),
                        k -> new HashSet<>()).add(orgNumber);
                }
                Map<String, Object> currency = (Map<String, Object>)entry.get("currency");
                String currencyNumber = " ";
                if (!CollectionUtils.isEmpty(currency)) {
                    currencyNumber = (String)currency.get("number");
                }
                // 维度重复校验
                String uniqueCombination = buildKey(new Object[] {assgrpNumber, accNumber, currencyNumber});
                // add returns false for a key already seen in this package, which marks the
                // duplicate.
                if (!currRowAssistNumberSet.add(uniqueCombination)) {
                    Integer rowNum = (Integer)importDataMap.get("rowNum");
                    importArgs
                        .addCancelMessage(i, j, 0,
                            ResManager.loadKDString(
                                "方案编码(%s)： 科目-币别-核算维度组合下存在重复数据，请检查excel配置。",
                                "AssgrpDefValEdit_1", "bd-master-formplugin",
                                new Object[] {importDataMap.get("number")}));
                    // The package's rowNum is recorded so packageImportData skips the whole
                    // package; it checks only the key, not the stored false.
                    cancelRowMap.put(rowNum, false);
                    // A repeated entry adds no value number to the query set.
                    continue;
                }

                // 填充核算维度值编码
                String assgrValNumber = (String)entry.get("assgrpnumber");
                // 手动处理核算维度基础资料的情形
                if (StringUtils.isBlank(assgrValNumber) && entry.containsKey(Key_BaseVal)) {
                    Map<String, Object> basedataval =
                        (Map<String, Object>)entry.get(Key_BaseVal);
                    if (!basedataval.isEmpty()) {
                        assgrValNumber = basedataval.get("number").toString();
                    }
                }
                // 汇总到set集合，方便查询
                assistValSet.add(assgrValNumber);
            }
        }
    }

    /**
     * 获取编码在 orgNumberSet 中的元素ID
     * 
     * @param entityName 实体名字
     * @param orgNumberSet 编码set
     * @return Map<String, Long>
     */
    private Map<String, Long> dealNumberToIdMap(String entityName, Set<String> orgNumberSet) {
        // Maps each number found in the given entity to its id. It serves both organizations and
        // account tables, and numbers not found are simply absent, which packageImportData
        // reports.
        Map<String, Long> numberToIdMap = new HashMap<>(16);

        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("number", QCP.in, orgNumberSet));
        DynamicObjectCollection resultCollection = QueryServiceHelper.query(entityName,
            "id,number", qFilterList.toArray(new QFilter[0]));
        if (!resultCollection.isEmpty()) {
            resultCollection.stream().forEach(
                orgData -> numberToIdMap.put(orgData.getString("number"), orgData.getLong("id")));
        }

        return numberToIdMap;
    }

}
