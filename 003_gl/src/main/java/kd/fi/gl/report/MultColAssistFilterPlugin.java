/*
 * Fills the assist-item condition grid of a multi-column ledger filter form. When the show
 * parameter carries a query, loadOtherEntryFilter rebuilds one grid row per flex filter item whose
 * assist type is found. Each row's value column points at the matching base data entity, or falls
 * back to plain text. Without a query, the grid is matched row for row to the scheme's entries.
 * Either way every row ends up selected, and verifyQuery hands the grid and filter to
 * GlFormUtil.setSelectedFlexItems before beforeQuerySetParam runs.
 */
package kd.fi.gl.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GlFormUtil;

public class MultColAssistFilterPlugin extends AssistTxtFilterPlugin {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		 // A missing parameter or filter stops the query.
		 if(queryParam == null || queryParam.getFilter() == null) {
			 return false;
		 }
		 	
		 GlFormUtil.setSelectedFlexItems(getModel(), (EntryGrid)this.getControl("entryentity"), queryParam.getFilter());
		 beforeQuerySetParam(queryParam);
		 return true;
	}
	 @Override
	    public void loadOtherEntryFilter(DynamicObject scheme) {
	        super.loadOtherEntryFilter(scheme);
	        IDataModel model = this.getModel();
	        MainEntityType type = model.getDataEntityType();
	        EntryProp entryProp = (EntryProp) type.getProperty("entryentity");
	        ReportQueryParam queryParam = ((ReportShowParameter) this.getView().getFormShowParameter()).getReportQueryParam();
	        // Rows are rebuilt from the query's flex filter items here, and from the scheme's
	        // entries in the else branch.
	        if (queryParam != null) {
	        	
	        	FilterInfo filter = queryParam.getFilter();
	            List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
	            // Blank property names are skipped here and again in the loop below.
	            Set<String> flexFields = new HashSet<>(flexFilterItems.size());
	            for (FilterItemInfo item : flexFilterItems) {
	                String flex = item.getPropName();
	                if (!StringUtils.isEmpty(flex)) {
	                    flexFields.add(flex);
	                }
	            }
	            // Assist types are looked up by flex field so each filter item can find its type;
	            // an item without a match adds no row.
	            Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", new QFilter[]{new QFilter("flexfield", "in", flexFields)});
	            Map<String, DynamicObject> flexFieldAndAssMap = new HashMap<>(asstTypeMap.size());
	            for (DynamicObject assType : asstTypeMap.values()) {
	                flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
	            }
	            // All rows are removed before rebuilding, so the grid holds only the items of this
	            // filter.
	            model.deleteEntryData("entryentity");
	            for (FilterItemInfo item : flexFilterItems) {
	                String flex = item.getPropName();
	                if (kd.bos.util.StringUtils.isEmpty(flex)) {
	                    continue;
	                }
	                DynamicObject asstType = flexFieldAndAssMap.get(flex);
	                if (asstType != null) {
	                    /*
	                        需要对有三种类型的辅助项设置基础资料类型
	                        1. 自定义：bos_assistantdata_detail
	                        2. 枚举：null
	                        3. 动态读取：valuesource
	                     */
	                    String entityNumber = null;
	                    String valueType = asstType.getString("valuetype");
	                    // Value type "2" uses the assistant data detail entity and "1" uses the
	                    // entity named by valuesource; an item of type "1" without a valuesource
	                    // is skipped. Any other type leaves the entity null and takes text input.
	                    if ("2".equals(valueType)) {
	                        entityNumber = "bos_assistantdata_detail";
	                    } else if ("1".equals(valueType)) {
	                        DynamicObject valueSource = asstType.getDynamicObject("valuesource");
	                        if (valueSource == null) {
	                            continue;
	                        }
	                        entityNumber = valueSource.getString("id");
	                    }
	                    int rowIndex = model.createNewEntryRow("entryentity");
	                    model.setValue("fieldname", asstType.getPkValue(), rowIndex);
	                    if (entityNumber != null) {
	                        // The value property and its fbasedataid item are pointed at the
	                        // entity before the ids are set, so the ids resolve against it. Only a
	                        // Set value is copied.
	                        MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty("value");
	                        prop.setBaseEntityId(entityNumber);
	                        BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
	                        baseProp.setBaseEntityId(entityNumber);
	                        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
	                        if (item.getValue() instanceof Set) {
	                            Set<?> pkSet = (Set<?>) item.getValue();
	                            model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
	                        }
	                    } else {
	                        model.setValue("textinput", item.getValue(), rowIndex);
	                    }
	                }

	            }
	        } else {
	            DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
	            int count = model.getEntryRowCount("entryentity");
	            // Rows beyond the scheme's entries are removed, so no stale conditions stay behind.
	            model.deleteEntryRows("entryentity", IntStream.range(entryEntity.size(), count).toArray());
	            // Each scheme entry's getFields() values go into the row of the same index. For
	            // example, 2 entries and 4 rows delete rows 2 and 3, while 3 entries and 1 row
	            // create rows 1 and 2.
	            String[] fields = getFields();
	            for (int i = 0; i < entryEntity.size(); i++) {
	                // Adds rows only when the scheme has more entries than the grid already has.
	                if (i >= count) {
	                    model.createNewEntryRow("entryentity");
	                }
	                DynamicObject dyn = entryEntity.get(i);
	                for (String field : fields) {
	                    Object val = dyn.get(field);
	                    model.setValue(field, val, i);
	                }
	            }
	        }
	        int count = model.getEntryRowCount("entryentity");
	        EntryGrid entryGrid = this.getControl("entryentity");
	        int[] rows = IntStream.range(0, count).toArray();
	        // Selects every row, or none when the grid is empty.
	        entryGrid.selectRows(rows, 0);
	    }
}
