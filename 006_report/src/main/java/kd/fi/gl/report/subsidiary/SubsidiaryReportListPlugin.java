/*
 * Serves the subsidiary ledger report. When the SUBSIDIARY_ENABLE_NEW_VERSION configuration flag
 * is on, batching, querying and column building are handed to a SubsidiaryReportListPluginNew
 * instance that keeps a back reference to this plugin. When the flag is off, the inherited
 * two-batch detail/total flow runs with SubsidiaryDetailQuery and SubsidiaryTotalQuery. Column
 * building always unhides the "descassgrp" column when the account table binds that assist group.
 * The legacy path then appends custom, hidden entry-id and common-assist columns, and on export it
 * prepends accountancy-type columns.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.subsidiary.v2.SubsidiaryReportListPluginNew;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SubsidiaryReportListPlugin extends TotalCalculateReportPlugin<Map<String, HashSet<Object>>> {

	/**
	 * One delegate per plugin instance; the constructor links it back via setOldPlugin so the new
	 * implementation can reach this plugin's state.
	 */
	private final SubsidiaryReportListPluginNew newPlugin = new SubsidiaryReportListPluginNew();

	public SubsidiaryReportListPlugin() {
		super(new SubsidiaryDetailQuery(), new SubsidiaryTotalQuery());
		newPlugin.setOldPlugin(this);
	}

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		// The flag is read on every call, so switching it affects the next request; the new path
		// replaces the two-row detail/total batch set built by the base class.
		if (ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean()){
			return newPlugin.queryBatchBy(queryParam);
		}
		return super.queryBatchBy(queryParam);
	}

	@Override
	@SdkDeprecated
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		if (ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean()){
			return newPlugin.query(queryParam, selectedObj);
		}
		// The legacy path runs the base detail/total flow first, then applies extension processing
		// registered for the "gl_rpt_subsidiaryledger" form.
		DataSet dataSet = super.query(queryParam, selectedObj);
		dataSet = ReportDsExtProcessHelper.doExtProcess(queryParam, dataSet, "gl_rpt_subsidiaryledger");
		return dataSet;
	}

	/** 导出强制使用明细数据集合计 */
	@Override
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<Map<String, HashSet<Object>>> detailQuery) {
		// On export the total is always unioned into the detail data set and never fetched as a
		// separate total batch; otherwise the base size-versus-limit rule decides.
		return SubsiDiaryHelper.isExport(this.getQueryParam().getFilter()) || super.needCalculateTotalWithDetailAfterDetailQuery(detailQuery);
	}

	@Override
	@SdkDeprecated
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// The filter is read before the version branch, so the descassgrp unhiding below applies
		// to both versions.
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		//科目表绑定了辅助资料时，签名代码为“descassgrp”的“辅助资料”列强制不隐藏
		long org = filterInfo.getLong("org");
		long accounttable = filterInfo.getLong("accounttable");
		// Only the single org from the filter is checked against the account table binding.
		if (ReportUtils.isBindDescAssgrp(Collections.singletonList(org), accounttable)) {
			columns.stream().filter(x -> x instanceof ReportColumn)
					.filter(x -> Objects.equals(((ReportColumn) x).getFieldKey(), "descassgrp")).forEach(col -> ((ReportColumn) col).setHide(false));
		}

		// The new version returns here, so none of the custom, entry-id, common-assist or export
		// columns below are added on that path.
		if (ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean()){
			return newPlugin.getColumns(columns);
		}
		super.getColumns(columns);
		columns.addAll(ReportFieldSettingUtil.createCustomColumns("gl_rpt_subsidiaryledger"));
		// Order matters: custom columns, then the hidden fentryid column, then common-assist
		// columns; export columns are inserted in front afterwards.
		columns.add(createVentryColumn());
		addComassistColunms(columns);
		if (SubsiDiaryHelper.isExport(filterInfo)) {
            return addLeftColumn(columns, filterInfo);
		} else {
		    return columns;
        }
	}
	
	private void addComassistColunms(List<AbstractReportColumn> columns) {
		// The custom parameter is a JSON list of tuples; when the key is absent, no assist columns
		// are added.
		String comAssistValsListStr = (String) getQueryParam().getCustomParam().get("ComAssistEntityListStr");
		if (comAssistValsListStr == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<List<Object>> comAssistList = (List<List<Object>>) SerializationUtils.fromJsonString(comAssistValsListStr,
				List.class);
		if (!comAssistList.isEmpty()) {
			for (int i = 0; i < comAssistList.size(); i++) {
				List<Object> tuplMap = comAssistList.get(i);
				// Tuple layout: index 0 is the field key, index 1 the basedata entity id, index 2
				// a map from locale to caption.
				String comFieldKey = (String) tuplMap.get(0);
				String entityId = (String) tuplMap.get(1);
				LocaleString nameLocal = new LocaleString();
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) tuplMap.get(2);

				// Every locale entry is copied, so the column caption carries all supplied
				// languages.
				for (Map.Entry<String, String> map : nameMap.entrySet()) {
					String key = map.getKey();
					String val = map.getValue();
					nameLocal.setItem(key, val);
				}
				columns.add(createComAssist(comFieldKey, entityId, nameLocal));
			}
		}
	}

	/**
	 * Parameter order differs from the three-argument overload below (caption first here, field
	 * key first there), so check the order when calling either one.
	 */
	private ReportColumn createComAssist(LocaleString caption, String fieldKey, String fieldType) {
		ReportColumn column = new ReportColumn();
		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType(fieldType);
		return column;
	}

	private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
		// The "basedata" type together with the entity id makes the column resolve and display
		// basedata values instead of raw ids.
		ReportColumn reportColumn = createComAssist(nameLocal, fieldKey, "basedata");
		reportColumn.setEntityId(entityId);
		return reportColumn;
	}
	
	private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo){
		List<AbstractReportColumn> leftColumns = new ArrayList<>();
		SubsiDiaryHelper.createAccountancyTypeColumns2(leftColumns,filterInfo);
		// Inserting at index 0 puts the accountancy-type columns to the left of every existing
		// column, keeping their relative order.
		columns.addAll(0, leftColumns);
		return columns;
	}
	
	private ReportColumn createVentryColumn() { 
		// The hidden text column carries the entry id in each row without showing it to the user.
		ReportColumn ventryColumn = new ReportColumn(); 
		ventryColumn.setHide(true); 
		ventryColumn.setFieldKey("fentryid"); 
		ventryColumn.setFieldType("text");
		return ventryColumn; 
	}
}
