package kd.fi.gl.formplugin.voucher;

/**
 * One value of a multi-select base-data field: the row of the value table, the owning row's key
 * (the field value) and the selected base data.
 */
class MulBaseData {

	private final Object pkId;
	private final Object fid;
	private final Object baseDataId;

	/**
	 * Keys are held as plain objects, so long and string keys both fit.
	 */
	MulBaseData(Object pkId, Object fid, Object baseDataId) {
		this.pkId = pkId;
		this.fid = fid;
		this.baseDataId = baseDataId;
	}

	Object getPkId() {
		return pkId;
	}

	Object getFid() {
		return fid;
	}

	Object getBaseDataId() {
		return baseDataId;
	}
}
