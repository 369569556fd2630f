package kd.fi.gl.formplugin.voucher;

import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;

/**
 * Turns query rows into list rows of the list's return type: each column goes to the property of
 * the same name (a dotted column "a.b" to "a_b" when the type names it so).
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
		DynamicObjectCollection collection = new DynamicObjectCollection(returnType, null);
		Field[] fields = rowMeta.getFields();
		String[] targets = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			targets[i] = targetName(fields[i].getName());
		}
		for (Row row : rows) {
			DynamicObject obj = new DynamicObject(returnType);
			for (int i = 0; i < fields.length; i++) {
				if (targets[i] != null) {
					obj.set(targets[i], row.get(i));
				}
			}
			collection.add(obj);
		}
		return collection;
	}

	private String targetName(String column) {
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
		return null;
	}
}
