/*
 * Builds the column layout of the assistant-item balance report from the query options held in the
 * inherited qParam. getReportColumn edits the caller's column list in place. It drops the org-id
 * column and appends any multi-select assistant columns taken from a JSON custom parameter. It
 * then appends a locally built list of tree, assistant, account, currency, org, unit and five
 * amount-group columns. columnCreateHelper maps each amount prefix to a localized caption and a
 * group key, then hands the group to the inherited getColumnGroup.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.ReportHelper;

import org.apache.commons.lang3.StringUtils;

class AssistBalHelper extends ReportHelper {

    private final static Log LOG = LogFactory.getLog(AssistBalHelper.class);
    private static final String MEASUREUNITNAME = "measureunitname";
    private static final String CURRENCYID = "currencyid";
    private static final String ACCOUNTNUMBER = "number";
    private static final String ACCOUNTNAME = "name";
    private static final String ORGID = "orgid";
    /**
     * 期初字段
     */
    private static final String BEGIN = "begin";

    /**
     * 当期字段
     */
    private static final String NOW = "";

    /**
     * 本年字段
     */
    private static final String YEAR = "year";

    /**
     * 期末字段
     */
    private static final String END = "end";

    /**
     * 年初余额字段
     */
    private static final String YEARBEGIN = "yearbegin";

    /**
     * 辅助核算返回的第几个字段前缀
     */
    private static final String ASSIST_FIELD_PREFIX = "assval";

    /**
     * 项目编码
     */
    private static LocaleString getASS_NUMBER() {
        return new LocaleString(ResManager.loadKDString("项目编码", "AssistBalHelper_0", "fi-gl-report", new Object[0]));
    }

    /**
     * 科目编码
     */
    private static LocaleString getACC_NUMBER() {
        return new LocaleString(ResManager.loadKDString("科目编码", "AssistBalHelper_1", "fi-gl-report", new Object[0]));
    }

    /**
     * 科目名称
     */
    private static LocaleString getACC_NAME() {
        return new LocaleString(ResManager.loadKDString("科目名称", "AssistBalHelper_2", "fi-gl-report", new Object[0]));
    }

    /**
     * 币种
     */
    private static LocaleString getCURRENCY() {
        return new LocaleString(ResManager.loadKDString("币种", "AssistBalHelper_3", "fi-gl-report", new Object[0]));
    }

    /**
     * 核算组织
     */
    private static LocaleString getORG() {
        return new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0]));
    }

    /**
     * 期初余额
     */
    private static LocaleString getBALANCE_BEGIN() {
        return new LocaleString(ResManager.loadKDString("期初余额", "AssistBalHelper_5", "fi-gl-report", new Object[0]));
    }

    /**
     * 本期发生额
     */
    private static LocaleString getAMOUNT_NOW() {
        return new LocaleString(ResManager.loadKDString("本期发生额", "AssistBalHelper_6", "fi-gl-report", new Object[0]));
    }

    /**
     * 本年累计
     */
    private static LocaleString getAMOUNT_YEAR() {
        return new LocaleString(ResManager.loadKDString("本年累计", "AssistBalHelper_7", "fi-gl-report", new Object[0]));
    }

    /**
     * 期末余额
     */
    private static LocaleString getBALANCE_END() {
        return new LocaleString(ResManager.loadKDString("期末余额", "AssistBalHelper_8", "fi-gl-report", new Object[0]));
    }

    /**
     * 计量单位
     */
    private static LocaleString getUNIT() {
        return new LocaleString(ResManager.loadKDString("计量单位", "AssistBalHelper_9", "fi-gl-report", new Object[0]));
    }

    /**
     * 年初余额
     */
    private static LocaleString getYearBalanceBegin() {
        return new LocaleString(ResManager.loadKDString("年初余额", "AssistBalHelper_10", "fi-gl-report", new Object[0]));
    }

    public AssistBalHelper(MulOrgQPRpt param) {
        super(param);
    }

    /**
     * Returns the same list it was given, not a new one. That list ends up with any org column
     * removed, then the multi-select assistant columns, then every column collected in list. A
     * null treeAlias means no tree columns are added.
     */
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns,
                                                      List<Tuple<String, String>> asstypeNames, String treeAlias) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        // 移除组织字段
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn col = (ReportColumn)columns.get(i);
            // The caller's org column is dropped here because an org column is re-added further
            // down, but only for non-entity org types with the show-org option set.
            if (ORGID.equals(col.getFieldKey())) {
                columns.remove(i);
            }
        }
        // 添加辅助项目树形相关的列：编码\名称\树形叶子节点\树形结构等级等。
        if (treeAlias != null) {
            for (int i = 0; i < asstypeNames.size(); i++) {
                // Field names follow the position of the assistant type: index 0 gives assval,
                // index 1 gives assval1 and index 2 gives assval2. Only the type whose derived
                // name equals treeAlias gets the tree number and name columns.
                String assVal = i == 0 ? ASSIST_FIELD_PREFIX : ASSIST_FIELD_PREFIX + i;
                if (assVal.equals(treeAlias)) {
                    // 是否树列且是本次对比的辅助项目指标列
                    LocaleString captionNumber = new LocaleString(String.format(ResManager.loadKDString("%s编码",
                            "AssistBalHelper_11", "fi-gl-report", new Object[0]), asstypeNames.get(i).item1));
                    // The number caption is the type name put into the '%s编码' resource text, so
                    // type name P gives 'P编码'. Both tree columns are frozen.
                    ReportColumn column = createColumn(captionNumber, "treenumber", "text");
                    column.setFreeze(true);
                    list.add(column);
                    LocaleString caption = new LocaleString(asstypeNames.get(i).item1);
                    column = createColumn(caption, "treename", "text");
                    column.setFreeze(true);
                    list.add(column);
                }
            }
            // Two hidden integer columns, treeleaf and treelevel, carry tree-shape data next to
            // the visible tree columns. They reuse the item-number caption because they are never
            // shown.
            ReportColumn column = createColumn(getASS_NUMBER(), "treeleaf", "integer");
            column.setHide(true);
            list.add(column);
            column = createColumn(getASS_NUMBER(), "treelevel", "integer");
            column.setHide(true);
            list.add(column);
        }
        // Columns from the inherited buildAssColumn come after the tree columns and before the
        // frozen account number and name. Of those two, only the account number is a hyperlink.
        list.addAll(buildAssColumn(asstypeNames, treeAlias));
        ReportColumn column = createColumn(getACC_NUMBER(), ACCOUNTNUMBER, "text");
        column.setFreeze(true);
        column.setHyperlink(true);
        list.add(column);
        column = createColumn(getACC_NAME(), ACCOUNTNAME, "text");
        column.setFreeze(true);
        list.add(column);
        // 多选核算项目列
        if (!qParam.getComAssistValsList().isEmpty()) {
            // The parameter is a JSON array, and each entry is a list of field key, assistant
            // entity id and a map of locale key to caption text. Each entry becomes a basedata
            // column. These columns go straight into columns, so they sit ahead of everything
            // collected in list.
            String comAssistValsListStr = (String) qParam.getCustomParam("ComAssistEntityListStr");
            if (!StringUtils.isBlank(comAssistValsListStr)) {
                List<List<Object>> comAssistList =
                        SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
                for (List<Object> fieldList : comAssistList) {
                    String comFieldKey = (String)fieldList.get(0);
                    String entityId = (String)fieldList.get(1);
                    LocaleString nameLocal = new LocaleString();
                    LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>)fieldList.get(2);
                    // Every locale entry is copied into the caption, so the header carries each
                    // language text the parameter supplied.
                    for (Map.Entry<String, String> map : nameMap.entrySet()) {
                        String key = map.getKey();
                        String val = map.getValue();
                        nameLocal.setItem(key, val);
                    }
                    columns.add(createComAssist(comFieldKey, entityId, nameLocal));
                }
            }
        }

        // The currency column is always added but stays hidden unless all currencies are queried.
        // It is a hyperlink only for the entity org type.
        column = createColumn(getCURRENCY(), CURRENCYID, "basedata");
        column.setEntityId("bd_currency");
        column.setHide(true);
        column.setFreeze(true);
        if (qParam.isAllCurrency()) {
            column.setHide(false);
            if (qParam.getOrgType() == OrgType.ENTITY) {
                column.setHyperlink(true);
            }
        }
        list.add(column);
        // The org column appears only for non-entity org types when show-org is set. It points at
        // t_org_org and displays the name property.
        if (qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg()) {
            column = createColumn(getORG(), ORGID, "basedata");
            column.setEntityId("t_org_org");
            column.setDisplayProp("name");
            if (qParam.getOrgType() != OrgType.ENTITY) {
                column.setHyperlink(true);
            }
            column.setFreeze(true);
            list.add(column);
        }
        if (qParam.isShowQty()) {
            ReportColumn unitColumn = createColumn(getUNIT(), MEASUREUNITNAME, "text");
            unitColumn.setFreeze(true);
            list.add(unitColumn);
        }
        // The five amount groups are appended in a fixed order: year-opening balance, opening
        // balance, current amount (empty prefix), year-to-date and closing balance.
        list.add(columnCreateHelper(YEARBEGIN));
        list.add(columnCreateHelper(BEGIN));
        list.add(columnCreateHelper(NOW));
        list.add(columnCreateHelper(YEAR));
        list.add(columnCreateHelper(END));
        columns.addAll(list);
        // The joined column list is logged only while debug tracing is on.
        if (DebugTrace.enable()) {
            LOG.info("assist_balance report_columns_info as:" + StringUtils.join(columns));
        }
        return columns;
    }

    /**
     * 创建多选核算项目列
     * 
     * @param fieldKey 单据体字段key
     * @param entityId 辅助核算实体
     * @param nameLocal 表头名称
     * @return 表头列
     */
    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        ReportColumn reportColumn = createColumn(nameLocal, fieldKey, "basedata");
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    /**
     * The caption and group key are chosen by exact match on the prefix, except the closing group,
     * which uses startsWith, so any prefix beginning with end qualifies. For example, the empty
     * NOW prefix gives amountGroup with the current-amount caption, and an unmatched prefix leaves
     * both values null. The prefix itself is passed on to getColumnGroup.
     */
    private AbstractReportColumn columnCreateHelper(String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(prefix.equals(YEARBEGIN) ? getYearBalanceBegin()
            : (prefix.equals(BEGIN) ? getBALANCE_BEGIN()
                : (prefix.equals(NOW) ? getAMOUNT_NOW() : (prefix.equals(YEAR) ? getAMOUNT_YEAR()
                    : prefix.startsWith(END) ? getBALANCE_END() : null))));
        group.setFieldKey(prefix.equals(YEARBEGIN) ? "yearBeginGroup"
            : (prefix.equals(BEGIN) ? "beginGroup"
                : (prefix.equals(NOW) ? "amountGroup"
                    : (prefix.equals(YEAR) ? "yearGroup"
                        : prefix.startsWith(END) ? "endGroup" : null))));
        return getColumnGroup(group, prefix);
    }

}
