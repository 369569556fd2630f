package kd.fi.gl.formplugin.voucher;

import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;

/**
 * Turns query rows into list rows of the list's return type: each column goes to the property of
 * the same name (a dotted column "a.b" to "a_b" when the type names it so, else to field b of the
 * row's object of a reference property a).
 */
class DataSetMapper {

	private final MainEntityType mainEntityType;
	private final DynamicObjectType returnType;
	private final RowMeta rowMeta;
	private final List<Row> rows;
	private final List<ListField> pkFields;

	DataSetMapper(MainEntityType mainEntityType, DynamicObjectType returnType, RowMeta rowMeta, List<Row> rows,
			List<ListField> pkFields) {
		this.mainEntityType = mainEntityType;
		this.returnType = returnType;
		this.rowMeta = rowMeta;
		this.rows = rows;
		this.pkFields = pkFields;
	}

	MainEntityType getMainEntityType() {
		return mainEntityType;
	}

	List<ListField> getPkFields() {
		return pkFields;
	}

	DynamicObjectCollection getDynamicObjectCollection() {
		// The collection has no parent object.
		DynamicObjectCollection collection = new DynamicObjectCollection(returnType, null);
		Field[] fields = rowMeta.getFields();
		// Each column's target is worked out once from the row meta and then reused for every row.
		String[] targets = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			targets[i] = targetName(fields[i].getName());
		}
		for (Row row : rows) {
			DynamicObject obj = new DynamicObject(returnType);
			for (int i = 0; i < fields.length; i++) {
				// A null target means the return type has no property for the column, so the value
				// is dropped.
				if (targets[i] != null) {
					set(obj, targets[i], row.get(i));
				}
			}
			collection.add(obj);
		}
		return collection;
	}

	private String targetName(String column) {
		// With no return type, or one without properties, every column keeps its own name.
		if (returnType == null || returnType.getProperties().isEmpty()) {
			return column;
		}
		if (returnType.getProperties().get(column) != null) {
			return column;
		}
		String underscored = column.replace('.', '_');
		if (returnType.getProperties().get(underscored) != null) {
			return underscored;
		}
		int dot = column.indexOf('.');
		// dot > 0, so a column starting with a dot is never split. The column name is kept so that
		// set() can split it.
		if (dot > 0 && returnType.getProperties().get(column.substring(0, dot)) instanceof DynamicComplexProperty) {
			return column;
		}
		return null;
	}

	/** Sets a row's property, or for "a.b" of a reference a the field b of the row's object of a. */
	private void set(DynamicObject obj, String target, Object value) {
		int dot = target.indexOf('.');
		// A property with the full dotted name wins over splitting. For example, if "org.name"
		// exists, it is set directly; otherwise field "name" of the row's "org" object is set.
		Object head = dot > 0 && returnType != null && returnType.getProperties().get(target) == null
				? returnType.getProperties().get(target.substring(0, dot)) : null;
		if (!(head instanceof DynamicComplexProperty)) {
			obj.set(target, value);
			return;
		}
		DynamicComplexProperty ref = (DynamicComplexProperty) head;
		DynamicObject refObj = (DynamicObject) obj.get(ref.getName());
		// The first column of a reference creates its object, and later columns of the same row
		// reuse it.
		if (refObj == null) {
			refObj = new DynamicObject(ref.getComplexType());
			obj.set(ref.getName(), refObj);
		}
		refObj.set(target.substring(dot + 1), value);
	}
}
