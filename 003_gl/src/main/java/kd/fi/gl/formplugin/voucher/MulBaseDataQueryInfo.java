package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;

/**
 * What to read for a multi-select base-data field: its value table, the column holding the owning
 * row's key, the database route, and the keys of the owning rows.
 */
class MulBaseDataQueryInfo {

	private final String tableName;
	private final String fieldName;
	private final String dbRouteKey;
	private final boolean pkLongType;
	/**
	 * Filled by callers after construction. The list is mutable and handed out as is.
	 */
	private final List<Object> pkList = new ArrayList<>();

	MulBaseDataQueryInfo(String tableName, String fieldName, String dbRouteKey, boolean pkLongType) {
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.dbRouteKey = dbRouteKey;
		this.pkLongType = pkLongType;
	}

	String getTableName() {
		return tableName;
	}

	String getFieldName() {
		return fieldName;
	}

	String getDbRouteKey() {
		return dbRouteKey;
	}

	boolean isPkLongType() {
		return pkLongType;
	}

	List<Object> getPkList() {
		return pkList;
	}
}
