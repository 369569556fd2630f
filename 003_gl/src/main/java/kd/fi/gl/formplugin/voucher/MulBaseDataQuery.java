/*
 * Loads rows from a multi-select base-data table with one parameterized IN query, matching the
 * named field against the given key list. Each row becomes a MulBaseData of pk id, field value and
 * base-data id, read as Long or as String depending on the query info.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

class MulBaseDataQuery {
	private MulBaseDataQuery() {
	}
	/**
	 * 获取有多选基础资料类字段的pkid, 字段值以及字段的基础资料id的列表，一行只有一个基础资料id
	 */
	static List<MulBaseData> getMulBaseData(MulBaseDataQueryInfo mulBaseDataQueryInfo) {
		// One placeholder is built per key. An empty key list returns an empty list without
		// querying.
		int size = mulBaseDataQueryInfo.getPkList().size();
		List<String> questionMarkList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			questionMarkList.add("?");
		}
		if (questionMarkList.isEmpty()) {
			return new ArrayList<>();
		}

		// The column order FPKID, field, FBASEDATAID matches the indexes 0, 1 and 2 read below.
		String sql = "SELECT FPKID, " + mulBaseDataQueryInfo.getFieldName()
				+ " , FBASEDATAID FROM " + mulBaseDataQueryInfo.getTableName()
				+ "  where " + mulBaseDataQueryInfo.getFieldName() + " IN("
				+ String.join(",", questionMarkList) + ") ";
		try (DataSet dataSet = DB.queryDataSet(MulBaseDataQuery.class.getName(),
				new DBRoute(mulBaseDataQueryInfo.getDbRouteKey()), sql,
				mulBaseDataQueryInfo.getPkList().toArray(new Object[0]))) {
			List<MulBaseData> mulBaseDatas = new ArrayList<>(10);
			while (dataSet.hasNext()) {
				Row rs = dataSet.next();
				Object pkId, fid, fBaseDataId;
				// isPkLongType decides whether all three columns are read as Long or as String.
				if (mulBaseDataQueryInfo.isPkLongType()) {
					pkId = rs.getLong(0);
					fid = rs.getLong(1);
					fBaseDataId = rs.getLong(2);
				} else {
					pkId = rs.getString(0);
					fid = rs.getString(1);
					fBaseDataId = rs.getString(2);
				}
				MulBaseData mulBaseData = new MulBaseData(pkId, fid, fBaseDataId);
				mulBaseDatas.add(mulBaseData);
			}
			return mulBaseDatas;
		} catch (Exception e) {
			String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
			throw new KDException(e ,BosErrorCode.sQL, msg);
		}
	}
}
