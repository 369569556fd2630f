/*
 * Voucher list for the management-book view that narrows two filters. The org column filter offers
 * only organizations that own an enabled business-unit account book; these are found by applying
 * the column's own org conditions to the account book entity. When the filter panel is searched,
 * the chosen book type is checked against the book types available for the selected orgs. If it is
 * not among them, it is replaced by the first available type, or by blank.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.util.GLUtil;

public class ManageBookVoucherList extends VoucherList {
    
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        
        switch (args.getFieldName()) {
            case "org.name": {
                // 仅可选业务单元的核算主体
                AccountBookSchema bookSchema = new AccountBookSchema();
                String orgPropPrefix = bookSchema.org.toFullName() + ".";
                // Each org condition, such as a name match, is prefixed with the book's org path
                // so that it tests the org referenced by the book.
                List<QFilter> bookFilters =
                        args.getQFilters().stream().map(filterForOrg -> new QFilter(orgPropPrefix + filterForOrg.getProperty(), filterForOrg.getCP(), filterForOrg.getValue()))
                                .collect(Collectors.toList());
                // 只查启用的业务单元账簿
                bookFilters.add(bookSchema.enable.toFilter(Boolean.TRUE));
                bookFilters.add(bookSchema.isBizUnit.toFilter(true));
                DynamicObjectCollection bizUnitBooks = QueryServiceHelper.query(bookSchema.entity, Prop.toSelectFieldStr(bookSchema.org), bookFilters.toArray(new QFilter[0]));
                Set<Long> orgSet = bizUnitBooks.stream().map(bizUnitBook -> bizUnitBook.getLong(bookSchema.org.toFullName())).collect(Collectors.toSet());
                // The found org ids are added as an extra "in" condition on top of the column's
                // original conditions.
                args.getQFilters().add(new OrgSchema().id.toFilter("in", orgSet));
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    	super.filterContainerSearchClick(args);
    	Map<String , List<Map<String , List<Object>>>> filValues = args.getFilterValues();
    	List<Map<String , List<Object>>> customFils = filValues.get("customfilter");
    	if( customFils==null || customFils.size()==0 ) {
    		return;
    	}
    	// 核算组织和账簿类型联动
    	boolean isClear = true;
    	List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
    	// With no org selected, the book type filter is left unchecked.
    	if( orgIds!=null && orgIds.size()>=1 ) {
    		// 账簿类型设定
    		List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
    		for ( Map<String , List<Object>> map : customFils) {
    			String fieldName = (String) map.get("FieldName").get(0);
    			List<Object> val = map.get("Value");
    			if( !"booktype.id".equals(fieldName)) {
    				continue;
    			}
    			// An empty book type selection is kept as it is and ends the scan.
    			if( val.get(0).equals("") ) {
    				break;
    			}
    			//  判断是否需要清
    	        for (ComboItem ci : comboItems) {
					if( ci.getValue().equals(val.get(0).toString()) ) {
						isClear=false;
						break;
					}
				}
    			// Example: if the selected type is missing from the combos for the chosen orgs,
    			// the value list is replaced by the first combo's value, or by "" when the orgs
    			// offer no book type.
    			if( isClear ) {
    				// 无需保留
    				val.clear();
    				if( comboItems.size()>0 ) {
     	                val.add( comboItems.get(0).getValue());
        			}else {
        				val.add("");
        			}
    			}
    			
        	}
    	}
    }
    
}
