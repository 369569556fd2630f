/*
 * Holds the ordered auxiliary-dimension values of one ledger row, read from a Row during export,
 * and gives them value equality and an ordering. create builds one AssistValueItem per filter
 * entry, in the order of the entries, storing text dimensions as strings and the others as Long
 * ids, so two groups are compared position by position. Outside export every group is the shared
 * EMPTY instance, so all rows are equal on the assist part.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.FlexUtils;

public class AssistValueGroup implements Comparable<AssistValueGroup>,Serializable{
	private static final long serialVersionUID = -8119274603225728245L;

	/**
	 * Shared empty group that create returns when not exporting; its list is immutable and has no
	 * index to read.
	 */
	@JsonIgnore
	public static final AssistValueGroup EMPTY = new AssistValueGroup(Collections.emptyList());

	@JsonProperty
	private List<AssistValueItem> values;
	
	public AssistValueGroup(){}
	
	private AssistValueGroup(List<AssistValueItem> values){
		this.values = values;
	}
	
	/**
	 * A null cell becomes "" for manual text and 0L otherwise, so compareTo never sees a null
	 * value and 0L marks an empty base-data value.
	 */
	public static AssistValueGroup create(List<FlexUtils.AssistFilterEntry> assistFields,Row row,boolean isExport){
		if(!isExport){
			return EMPTY;
		}
		List<AssistValueItem> items = assistFields.stream()
					.map(assist->{
						String flexField = assist.getProperty();
						if(AssistValueType.isManualTxt(assist.getFlexProperty().getValueType())){
							String txtVal = row.getString(flexField);
							return new AssistValueItem(flexField,Objects.isNull(txtVal)?"":txtVal);
							
						}else{
							Long longVal = row.getLong(flexField);
							return new AssistValueItem(flexField,Objects.isNull(longVal)?0L:longVal);
						}
					}).collect(Collectors.toList());
		return new AssistValueGroup(items);
	}
	
	/**
	 * 仅当辅助项是基础资料时判断
	 */
	public Object getSingleBdValue(int index){
		// An index outside the list throws IndexOutOfBoundsException, and on EMPTY every index is
		// outside it.
		return this.values.get(index).value;
	}
	/**
	 * this==o的时候compareTo方法会返回0
	 */
	@Override
	public int compareTo(AssistValueGroup o){
		if(this==o){
			return 0;
		}
		// Both groups must come from the same field list; a null group or a different size is
		// rejected instead of being ordered.
		if(o==null || o.values.size()!=values.size()){
			 throw new IllegalArgumentException();
		}
		int res = 0;
		// The loop stops at the first position that differs; text values compare lexically, with
		// no special case for "".
		for(int i=0;i<values.size() && res==0;i++){
			Object o1 = values.get(i).getValue();
			Object o2 = o.values.get(i).getValue();
			if(o1 instanceof Long){
				res = ((Long)o1).compareTo((Long)o2);
				// 0L stands for an empty value. When one side is zero it is ranked below the
				// other, so together with the final negation empty values go last: 0 vs 5 gives
				// -1, negated to 1, so 0 sorts after 5.
				if(o1.equals(0L) || o2.equals(0L)){//空值放后
					res = o1.equals(0L) ? (o2.equals(0L) ? 0 : -1) : 1;
				}
			}else{
				res = ((String)o1).compareTo((String)o2);
			}
		}
		// The negation turns the ascending comparison into descending order: ids 3 and 7 give -1,
		// which is negated to 1, so 7 sorts first.
		return res * -1;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AssistValueGroup that = (AssistValueGroup) o;
		return Objects.equals(values, that.values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(values);
	}

	public static class AssistValueItem implements Serializable{
		private static final long serialVersionUID = -212251360085047252L;
		private String flexField;
		private Object value;

		public AssistValueItem(){}

		public AssistValueItem(String flexField,Object value){
			this.flexField = flexField;
			this.value = value;
		}
		public AssistValueItem(String flexField,String value){
			this.flexField = flexField;
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public String getFlexField() {
			return flexField;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			AssistValueItem that = (AssistValueItem) o;
			return Objects.equals(flexField, that.flexField) &&
					Objects.equals(value, that.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(flexField, value);
		}

		@Override
		public String toString() {
			return String.format("[%s:%s]",flexField,value);
		}
	}
}
