/*
 * Drives a dialog where the user ticks auxiliary-ledger types of an account table and gives each
 * either a continuous member range or a list of members, then returns the choice to the opening
 * form as a pipe-separated string. On creation the org comes from the org custom parameter or the
 * request context, the account book for that org and book type yields the account table, and its
 * named comassistentry rows become grid rows. The commonassist custom parameter is then parsed
 * back into ticks and members. Clicking a member field opens a list picker chosen by the entry's
 * value source type, and closedCallBack writes the picked numbers into that field. Confirm
 * validates the rows, and buildReturnData emits the format parseComAssistParam reads, so the two
 * must change together.
 */
package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.CommonAssistUtil;

public class CommonAssistF7Plugin extends AbstractFormPlugin {
    private final static String ORG = "org";
    private final static String ACCOUNT_BOOK_TYPE = "accountbookstype";//会计核算体系
    private final static String ACCOUNT_TABLE = "accounttable";
    private final static String COM_ASSIST_ENTITY = "commonassistentity";
    private static final String IS_SELECT = "isselect";
    private final static String COM_ASSIST = "comassist";//辅助账类型
    private final static String SELECT_TYPE = "selecttype";//选择类型
    private final static String COM_ASSIST_MEMBER = "comassistmember";//辅助账成员
    /**
     * The start and end keys also end with comassistmember, which closedCallBack relies on to
     * accept callbacks from all three member fields.
     */
    private final static String START_ASSIST_MEMBER = "scomassistmember";//开始辅助账成员
    private final static String END_ASSIST_MEMBER = "ecomassistmember";//结束辅助账成员
    private final static String CANCEL_BUTTON = "cancel";
    private final static String CONFIRM_BUTTON = "confirm";
    /**
     * Value source types read from the entry's valuesourcetype: 1 opens a list of the base data
     * entity named by valuesource, 2 opens assistant data of the group in assistantvaluesource.
     */
    private final static String BASEDATA_TYPE = "1";
    private final static String ASSISTANT_TYPE = "2";
    /**
     * Select type values of a grid row: 1 means a start/end range written as [start,end], 2 means
     * a member list; they share digits with the source types but belong to a different field.
     */
    private final static String CONTINUE_TYPE = "1";
    private final static String DISPERSED_TYPE = "2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The member fields are text edits, so click tells them apart from the two buttons by
        // control type rather than by key.
        addClickListeners(COM_ASSIST_MEMBER, START_ASSIST_MEMBER, END_ASSIST_MEMBER
                , CANCEL_BUTTON, CONFIRM_BUTTON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // Both parameters are optional; a null or empty book type later falls back to the main
        // book type in setAccountTable.
        String orgId = (String) param.getCustomParam(ORG);
        String accountBookType = (String) param.getCustomParam(ACCOUNT_BOOK_TYPE);
        if (!StringUtils.isEmpty(orgId)) {
            this.getModel().setValue(ORG, Long.parseLong(orgId));
        } else {
            // Without an org parameter the current request's org is used, and orgId is refilled so
            // the account table lookup below still runs.
            this.getModel().setValue(ORG, RequestContext.get().getOrgId());
            orgId = String.valueOf(RequestContext.get().getOrgId());
        }
        if (StringUtils.isNotBlank(orgId)) {
            this.setAccountTable(Long.parseLong(orgId), accountBookType);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        // Only the member fields are text edits here, so this branch opens a picker for whichever
        // of them was clicked, with its control key as the callback action id.
        if (evt.getSource() instanceof TextEdit) {
            EntryGrid comAssistEntity = this.getControl(COM_ASSIST_ENTITY);
            int[] selectRows = comAssistEntity.getSelectRows();
            // With no selected row or no rows there is no entry to resolve, so the click does
            // nothing.
            if (selectRows.length == 0 || model.getEntryEntity(COM_ASSIST_ENTITY).isEmpty()) {
                return;
            }
            // The grid's selected row index counts only the account table's comassistentry
            // rows with a non-blank name, matching how setComAssistEntry builds the entry.
            DynamicObject comAssist = null;
            int entryRow = -1;
            for (DynamicObject entry : ((DynamicObject) model.getValue(ACCOUNT_TABLE))
                    .getDynamicObjectCollection("comassistentry")) {
                if (!StringUtils.isBlank(entry.getString("comassistname")) && ++entryRow == selectRows[0]) {
                    comAssist = entry;
                    break;
                }
            }
            if (comAssist != null) {
                String valueType = comAssist.getString("valuesourcetype");
                if (model.getValue(ORG) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CommonAssistF7Plugin_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // Assistant data: the list is limited to the group configured on the entry, and
                // only the member list field allows multi-select, so a range end receives one row.
                if (ASSISTANT_TYPE.equals(valueType)) {
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                    long groupId = comAssist.getLong("assistantvaluesource.id");
                    lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    lsp.setCloseCallBack(closeCallBack);
                    if (COM_ASSIST_MEMBER.equals(key)) {
                        lsp.setMultiSelect(true);
                    }
                    // A nonzero org is kept as the orgId custom parameter of this dialog and
                    // cached, while a null or zero org removes it, so an org from an earlier click
                    // is not left behind.
                    Object orgId = this.getModel().getValue("org_id");
                    if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0L) {
                        this.getView().getFormShowParameter().setCustomParam("orgId", orgId);
                    } else {
                        this.getView().getFormShowParameter().getCustomParams().remove("orgId");
                    }
                    this.getView().cacheFormShowParameter();
                    this.getView().showForm(lsp);
                    //辅助账值来自基础资料
                } else if (BASEDATA_TYPE.equals(valueType)) {
                    // Base data: valuesource holds the entity name, and the picker gets an enable
                    // = 1 filter only if that entity has an enable property, plus whatever org
                    // filter the base data service returns for the current org.
                    String entityName = comAssist.getString("valuesource.id");
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
                    ListFilterParameter filterParam = lsp.getListFilterParameter();
                    List<QFilter> qFilters = filterParam.getQFilters();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                    DynamicProperty statusProp = entityType.getProperty("enable");
                    if (statusProp != null) {
                        qFilters.add(new QFilter("enable", "=", "1"));
                    }
                    // 获取对应实体的数据过滤
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(model.getValue("org_id"))));
                    if (orgFilter != null) {
                        qFilters.add(orgFilter);
                    }
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    lsp.setCloseCallBack(closeCallBack);
                    if (COM_ASSIST_MEMBER.equals(key)) {
                        lsp.setMultiSelect(true);
                    }
                    this.getView().showForm(lsp);
                }
            }
        } else if (CANCEL_BUTTON.equals(key)) {
            this.getView().close();
        } else if (CONFIRM_BUTTON.equals(key)) {
            DynamicObject org = (DynamicObject) model.getValue(ORG);
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "CommonAssistF7Plugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            DynamicObject accountTable = (DynamicObject) model.getValue(ACCOUNT_TABLE);
            if (accountTable == null) {
                this.getView().showTipNotification(ResManager.loadKDString("科目表不能为空。", "CommonAssistF7Plugin_2", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Only ticked continuous rows are checked: exactly one of start and end filled is
            // rejected, while both empty passes and is emitted without members by buildReturnData.
            for (DynamicObject assistRow : model.getEntryEntity(COM_ASSIST_ENTITY)) {
                String selectType = assistRow.getString(SELECT_TYPE);
                String startDimensionMember = assistRow.getString(START_ASSIST_MEMBER);
                String endDimensionMember = assistRow.getString(END_ASSIST_MEMBER);
                if (assistRow.getBoolean(IS_SELECT) && CONTINUE_TYPE.equals(selectType)
                        && (StringUtils.isBlank(startDimensionMember) && StringUtils.isNotBlank(endDimensionMember)
                        || StringUtils.isBlank(endDimensionMember) && StringUtils.isNotBlank(startDimensionMember))) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择方式为连续时，开始成员和结束成员必须同时有值。", "CommonAssistF7Plugin_3", "fi-gl-formplugin", new Object[0]));
                    return;
                }
            }
            String returnData = this.buildReturnData();
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // An org change reloads the account table for the new org with an empty book type, so the
        // main book's table is used.
        if (ORG.equals(propName) && Objects.nonNull(changeSet[0].getNewValue())) {
            this.setAccountTable(((DynamicObject) changeSet[0].getNewValue()).getLong("id"), "");
        } else if (ACCOUNT_TABLE.equals(propName)) {
            // A new account table rebuilds the grid from its comassistentry rows with no
            // parameter, so ticks and members are not restored; clearing the table to null just
            // empties the grid.
            DynamicObject newAccountTable = (DynamicObject) changeSet[0].getNewValue();
            if (newAccountTable != null) {
                DynamicObjectCollection comAssistDyns = newAccountTable
                        .getDynamicObjectCollection("comassistentry");
                this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
                if (CollectionUtils.isNotEmpty(comAssistDyns)) {
                    this.setComAssistEntry(comAssistDyns, null);
                }
            } else {
                this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
            }
        } else if (SELECT_TYPE.equals(propName)) {
            String selectType = ((String) changeSet[0].getNewValue());
            // Each select type enables only its own member fields and clears the others on that
            // row, so a row never carries both a range and a list; any other value, such as an
            // empty one, clears and disables all three.
            if (CONTINUE_TYPE.equals(selectType)) {
                this.getModel().setValue(COM_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), COM_ASSIST_MEMBER);
                this.getView().setEnable(Boolean.TRUE, changeSet[0].getRowIndex(), START_ASSIST_MEMBER, END_ASSIST_MEMBER);
            } else if (DISPERSED_TYPE.equals(selectType)) {
                this.getModel().setValue(START_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getModel().setValue(END_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.TRUE, changeSet[0].getRowIndex(), COM_ASSIST_MEMBER);
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), START_ASSIST_MEMBER, END_ASSIST_MEMBER);
            } else {
                this.getModel().setValue(COM_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getModel().setValue(START_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getModel().setValue(END_ASSIST_MEMBER, null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), COM_ASSIST_MEMBER, START_ASSIST_MEMBER, END_ASSIST_MEMBER);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // actionId is the key of the clicked field; the scomassistmember and ecomassistmember keys
        // also pass this endsWith test.
        if (returnData != null && actionId.endsWith(COM_ASSIST_MEMBER)) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
            if (!coll.isEmpty()) {
                EntryGrid dimensionEntity = this.getControl(COM_ASSIST_ENTITY);
                int[] selectRows = dimensionEntity.getSelectRows();
                StringBuilder sb = new StringBuilder();
                // Numbers are joined with commas and empty ones are skipped; picking A, an empty
                // number and B gives A,B.
                for (ListSelectedRow row : coll) {
                    if (StringUtils.isNotEmpty(row.getNumber())) {
                        if (sb.length() != 0) {
                            sb.append(',');
                        }
                        sb.append(row.getNumber());
                    }
                }
                // The value goes to the first selected grid row, the same row whose entry chose
                // the picker in click.
                this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }
        }
    }

    /**
     * Builds the string parseComAssistParam reads: each ticked row adds |field|value, where field
     * comes from CommonAssistUtil for the row's 1-based position among all rows, and the leading
     * pipe is dropped at the end. Example: rows 1 and 3 ticked, row 1 a list A,B and row 3 a range
     * X to Y, with fields F1 and F3, gives F1|A,B|F3|[X,Y].
     */
    private String buildReturnData() {
        StringBuilder returnData = new StringBuilder();
        DynamicObjectCollection comAssistEntity = this.getModel().getEntryEntity(COM_ASSIST_ENTITY);
        int index = 0;
        for (DynamicObject comAssistRow : comAssistEntity) {
            boolean isSelect = comAssistRow.getBoolean(IS_SELECT);
            if (isSelect) {
                String selectType = comAssistRow.getString(SELECT_TYPE);
                String startAssistMember = comAssistRow.getString(START_ASSIST_MEMBER);
                String endAssistMember = comAssistRow.getString(END_ASSIST_MEMBER);
                String comAssistMember = comAssistRow.getString(COM_ASSIST_MEMBER);
                String comAssistTypeNumber = CommonAssistUtil.getComassistField(index + 1);
                returnData.append('|').append(comAssistTypeNumber).append('|');
                // A ticked row with no members, or a range missing an end, still emits its field
                // with an empty value, which parseComAssistParam reads back as a tick alone or
                // with an empty member list.
                boolean hasComAssistValue = StringUtils.isNotBlank(comAssistMember) ||
                        (StringUtils.isNotBlank(startAssistMember) && StringUtils.isNotBlank(endAssistMember));
                //不带成员为|comassist|模式
                if (hasComAssistValue) {
                    if (CONTINUE_TYPE.equals(selectType)) {
                        returnData.append('[').append(startAssistMember).append(',').append(endAssistMember).append(']');
                    } else if (DISPERSED_TYPE.equals(selectType)) {
                        returnData.append(comAssistMember);
                    }
                }
            }
            // index advances for unticked rows too, so the field number always matches the grid
            // row position.
            index++;
        }
        // With no ticked rows the result is the empty string.
        return returnData.length() > 0 ? returnData.deleteCharAt(0).toString() : "";
    }

    /**
     * Adds one grid row per comassistentry with a non-blank name, in collection order, so grid row
     * i matches the i-th named entry, the same mapping click uses. Each new row starts with the
     * member list disabled until a select type is chosen, and then comAssistParam, which may be
     * null, is applied.
     */
    private void setComAssistEntry(DynamicObjectCollection comAssistDyns, String comAssistParam) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        List<Integer> indexList = new ArrayList<>(8);
        for (int index = 0; index < comAssistDyns.size(); index++) {
            DynamicObject comAssistDyn = comAssistDyns.get(index);
            String comAssistName = comAssistDyn.getString("comassistname");
            if (!StringUtils.isBlank(comAssistName)) {
                indexList.add(index);
            }
        }
        if (CollectionUtils.isNotEmpty(indexList)) {
            model.batchCreateNewEntryRow(COM_ASSIST_ENTITY, indexList.size());
            int rowIndex = 0;
            for (int index : indexList) {
                DynamicObject comAssistDyn = comAssistDyns.get(index);
                String comAssistName = comAssistDyn.getString("comassistname");
                model.setValue(COM_ASSIST, comAssistName, rowIndex);
                view.setEnable(Boolean.FALSE, rowIndex, COM_ASSIST_MEMBER);
                rowIndex++;
            }
        }
        this.parseComAssistParam(comAssistParam);
    }

    /**
     * 根据核算组织设置科目表
     */
    private void setAccountTable(long orgId, String accountBookTypeId) {
        // An org id of zero leaves the account table and grid unchanged.
        if (orgId != 0L) {
            List<QFilter> filterList = new ArrayList<>(8);
            filterList.add(new QFilter("org", "=", orgId));
            // 默认取主账簿的科目表
            if (StringUtils.isBlank(accountBookTypeId)) {
                // With no book type given, the book type whose accounttype is the main book is
                // looked up; if none exists the account book is matched by org alone.
                DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype"
                        , "id", new QFilter[]{new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())});
                if (bookTypeDyn != null) {
                    filterList.add(new QFilter("bookstype", "=", bookTypeDyn.getLong("id")));
                }
            } else {
                filterList.add(new QFilter("bookstype", "=", Long.parseLong(accountBookTypeId)));
            }
            DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook", "accounttable"
                    , filterList.toArray(new QFilter[0]));
            if (accountBookDyn != null) {
                this.getModel().setValue(ACCOUNT_TABLE, accountBookDyn.get(ACCOUNT_TABLE));
                //触发科目表带出辅助账分录
                DynamicObjectCollection comAssistDyns = QueryServiceHelper.query("bd_accounttable"
                        , "comassistentry.seq seq, comassistentry.comassistname comassistname"
                        , new QFilter[]{new QFilter("id", "=", accountBookDyn.getLong(ACCOUNT_TABLE))}
                        , "comassistentry.seq");
                if (CollectionUtils.isNotEmpty(comAssistDyns)) {
                    this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
                    this.setComAssistEntry(comAssistDyns, (String) this.getView().getFormShowParameter()
                            .getCustomParam("commonassist"));
                }
            }
        }
    }

    /**
     * True for a value such as [A,B]: bracketed and with exactly one comma; [A,B,C] or A,B count
     * as member lists instead.
     */
    private boolean isContinueValue(String value) {
        if (value.startsWith("[") && value.endsWith("]") && value.split(",").length == 2) {
            return true;
        }
        return false;
    }

    /**
     * Reads pairs from the pipe-separated parameter: an even-position token comassistN ticks grid
     * row N-1 when N is at most the row count, and the following token sets that row's members.
     * Example: comassist2|[X,Y]|comassist1|A,B gives row 1 the range X to Y and row 0 the members
     * A,B.
     */
    private void parseComAssistParam(String comAssistParam) {
        if (StringUtils.isNotBlank(comAssistParam)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            String[] params = comAssistParam.split("\\|");
            for (int i = 0; i < params.length; i = i + 2) {
                // A suffix that is not an integer makes Integer.parseInt throw
                // NumberFormatException; tokens not starting with comassist are skipped together
                // with their partner token.
                if (params[i].startsWith("comassist") &&
                        Integer.parseInt(params[i].substring("comassist".length())) <=
                                model.getEntryEntity(COM_ASSIST_ENTITY).size()) {
                    model.setValue(IS_SELECT, true, Integer.parseInt(params[i].substring("comassist".length())) - 1);
                    int index = Integer.parseInt(params[i].substring("comassist".length())) - 1;
                    // String.split drops trailing empty tokens, so a last field with no value
                    // arrives without a partner and its row is only ticked.
                    if (i + 1 < params.length) {
                        if (this.isContinueValue(params[i + 1])) {
                            model.setValue(SELECT_TYPE, CONTINUE_TYPE, index);
                            // The brackets are stripped and the two comma parts become the start
                            // and end members.
                            String[] values = params[i + 1]
                                    .substring(1, params[i + 1].length() - 1)
                                    .split(",");
                            model.setValue(START_ASSIST_MEMBER, values[0], index);
                            model.setValue(END_ASSIST_MEMBER, values[1], index);
                        } else {
                            // Anything else, an empty token included, is taken as a member list,
                            // and the row's fields are enabled to match.
                            model.setValue(SELECT_TYPE, DISPERSED_TYPE, index);
                            model.setValue(COM_ASSIST_MEMBER, params[i + 1], index);
                            view.setEnable(Boolean.TRUE, index, COM_ASSIST_MEMBER);
                            view.setEnable(Boolean.FALSE, index, START_ASSIST_MEMBER, END_ASSIST_MEMBER);
                        }
                    }
                }
            }
        }
    }
}
