/*
 * Exports and imports the localized names and full names of accounts for a multilingual
 * spreadsheet. getOutputData reads one row per account, use org and locale, and groups the rows
 * under a four-value key of account id, number, account table name and creator org name. It
 * returns that map together with the header and the locale list. isFiledIndex and isFiledNumIndex
 * recognise the id and number header cells, and setInfo turns a sheet row and a locale into an
 * AccountLInfo. insertInfoToDB writes a list of these records by replacing the stored locale rows
 * of those accounts in one new transaction.
 */
package kd.fi.gl.formplugin.multilingual.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.formplugin.multilingual.MultilingualImportPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualRepairPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualResultBean;

public class AccMultilingual extends MultilingualImportPlugin {

	private static Log log = LogFactory.getLog(AccMultilingual.class);

    @SuppressWarnings("null")
    @Override
	public MultilingualResultBean getOutputData(String filter) {
        // 科目多语导出数据准备
        // 科目ID,科目编码,科目表,创建组织,[基础资料语言id,基础资料语言id...]
    	Map<List<String>, Map<String, List<String>>> map = new LinkedHashMap<>(16);
        List<String> datas = null;
        // The derived table keeps one row per account and use org, and the join with
        // t_bd_account_l adds one row per locale, so an account assigned to two orgs with names in
        // two locales yields four rows. Ordering by number keeps the LinkedHashMap, and so the
        // export, in account-number order.
        String sql = "select tbau.fdataid ,tbau.fuseorgid forg,tba.faccounttableid faccounttable,tba.fnumber ,tbal.flocaleid ,tbal.fname ,tbal.ffullname,tba.fcreateorgid,tbac.fname acctablename from (select distinct fdataid,fuseorgid from t_bd_account_u) tbau inner join t_bd_account tba on tbau.fdataid = tba.fid inner join t_bd_account_l tbal on tbau.fdataid = tbal.fid  inner join T_BD_Accounttable tbac on tba.faccounttableid = tbac.fid  order by tba.fnumber  ";
        Map<Long, String> orgMap = new HashMap<>();
        // Maps each org id to its name for the creator org column; an id absent from bos_org puts
        // null into the key.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", null, null);
        for (Row row : orgDataSet) {
            orgMap.put(row.getLong("id"), row.getString("name"));
        }
        // 导出包括的语言列表
        List<String> localeList = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql, null)) {
            DataSet ds = dataSet;
            // A non-empty filter is applied to the result set in memory, so it works on the column
            // aliases selected above.
            if (!StringUtils.isEmpty(filter)) {
                ds = dataSet.filter(filter);
            }
            for (Row row : ds) {
                datas = new ArrayList<>(4);
                Map<String, List<String>> localMap = new HashMap<>();
                List<String> headList = new ArrayList<>();
                // The key leaves out the use org, and List equality compares contents, so the
                // per-org duplicates of one account collapse onto a single key.
                headList.add(row.getString("fdataid"));
                headList.add(row.getString("fnumber"));
                headList.add(row.getString("acctablename"));
                headList.add(orgMap.get(row.getLong("fcreateorgid")));
                // datas插入值
                String localeid = row.getString("flocaleid");
                // Locales are recorded in first-seen order, which fixes the column order of the
                // header; a blank locale id still gets an entry in the map but no header columns.
                if (!StringUtils.isBlank(localeid) && !localeList.contains(localeid)) {
                    localeList.add(localeid);
                }
                // For an existing key only the first row of each locale is kept: with rows for
                // orgs A and B both in en_US, B's names are dropped. A new key takes the fresh
                // localMap, which is why one is built on every row.
                if (map.containsKey(headList)) {
                    if (!map.get(headList).containsKey(localeid)) {
                        datas.add(row.getString("fname"));
                        datas.add(row.getString("ffullname"));
                        map.get(headList).put(localeid, datas);
                    }
                } else {
                    datas.add(row.getString("fname"));
                    datas.add(row.getString("ffullname"));
                    localMap.put(localeid, datas);
                    map.put(headList, localMap);
                }
            }
        }
        // 表头：科目ID,科目编码,科目表,创建组织,[各语言的科目名称,科目长名称]
        List<String> headList = new ArrayList<>(10);
        // The four fixed columns match the four key values in order; the id and number labels
        // carry the same source text that isFiledIndex and isFiledNumIndex search for.
        headList.add(ResManager.loadKDString("科目ID", "AccMultilingualPlugin_0", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("科目编码", "AccMultilingualPlugin_1", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("科目表", "AccMultilingualPlugin_2", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("创建组织", "AccMultilingualPlugin_3", "fi-gl-formplugin", new Object[0]));

        // Each locale adds a name column and a full-name column, with the template's %s replaced
        // by the locale id; two locales give 4 + 2 × 2 = 8 columns.
        for (String localId : localeList) {
        	headList.add(String.format(ResManager.loadKDString("科目名称&%s", "AccMultilingualPlugin_4", "fi-gl-formplugin", new Object[0]), localId));
            headList.add(String.format(ResManager.loadKDString("科目长名称&%s", "AccMultilingualPlugin_5", "fi-gl-formplugin", new Object[0]), localId));
        }
        MultilingualResultBean bean = new MultilingualResultBean();
        bean.setHeadNameList(headList);
        bean.setDataMap(map);
        bean.setLocaleList(localeList);
        return bean;
    }

    @Override
	protected Object setInfo(Long id, String number, org.apache.poi.ss.usermodel.Row row, MultilingualRepairPlugin.Local local) {
		AccountLInfo info = new AccountLInfo();
    	info.setId(id);
    	info.setNumber(number);
    	info.setLocalId(local.getLocalId());
    	info.setName(row.getCell(local.getNameIndex()) == null ? "" : getCell(row.getCell(local.getNameIndex())));
    	info.setFullName(row.getCell(local.getFullNameIndex()) == null ? "" : getCell(row.getCell(local.getFullNameIndex())));
		return info;
	}

    @Override
    @SuppressWarnings("null")
	protected void insertInfoToDB(List<Object> list) {
    	// An empty or null list writes nothing, but the end message is logged either way.
    	if (!CollectionUtils.isEmpty(list)) {
    		// The import runs in its own new transaction. Any failure is logged, rolled back and
    		// shown to the user.
    		try (TXHandle txHandle = TX.requiresNew()) {
    			try {
    				// Collects the distinct account ids for the IN filter, e.g. records for ids 5,
    				// 5, 7 give [5, 7].
    				List<Long> accList = new ArrayList<Long>(list.size());
        			for (int i = 0; i < list.size(); i++) {
    					AccountLInfo acc = (AccountLInfo)list.get(i);
    					long id = acc.getId();
    					if (!accList.contains(id)) {
    						accList.add(id);
    					}
    				}
    				// 按主档和编码查询科目版本id
					DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,masterid,number", new QFilter("id", "in", accList).toArray(), null);
					DataSet rightDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id as rid,masterid as rmasterid,number as rnumber", new QFilter("id", "in", accList).toArray(), null);
					// Self-joins the selected rows on master id and number and keeps only the left
					// id; since both sides hold only the imported ids, every returned id is one of
					// them.
					dataSet = dataSet.join(rightDataSet, JoinType.INNER).on("masterid", "rmasterid").on("number", "rnumber").select(new String[]{"id"}).finish();
					Map<Long, Set<Long>> accVersionMap = new HashMap<Long, Set<Long>>(list.size());
					// Each id the join returns becomes a key whose set holds that same id, and
					// repeated rows for one id add nothing. Ids with no bd_accountview row get no
					// key.
					for (Row row : dataSet) {
						long fid = row.getLong("id");
						if (accVersionMap.containsKey(fid)) {
							accVersionMap.get(fid).add(fid);
						}else{
							Set<Long> set = new HashSet<Long>(1);
							set.add(fid);
							accVersionMap.put(fid, set);
						}
					}
					List<Object> fidList = new ArrayList<Object>(list.size());
	    			List<Object[]> paramsList = new ArrayList<Object[]>(list.size());
	    			for (int i = 0; i < list.size(); i++) {
	    				AccountLInfo acc = (AccountLInfo)list.get(i);
    					Set<Long> accSet = accVersionMap.get(acc.getId());
    					// Records whose id has no entry are skipped, so their names are not
    					// written.
    					if (accSet == null) {
    						continue;
    					}
    					// Every locale record of an account yields one insert row and one copy of
    					// its id in fidList; repeated ids in the IN list match the same rows.
    					for (long accId : accSet) {
    						paramsList.add(setAccInfo(accId, acc));
    						fidList.add(accId);
						}
    				}
	    			// 先删除已有多语数据再插入
	    			SqlBuilder sql = new SqlBuilder();
	    			// The delete comes before the batch insert in the same transaction. All stored
	    			// locale rows of these accounts, including locales absent from the sheet, are
	    			// replaced by the imported ones, and a failed insert rolls back the delete
	    			// too.
	    			sql.append("delete from t_bd_account_l where ");
	    			sql.appendIn(" fid",fidList);
	    			DB.execute(DBRoute.of("gl"), sql);
	    			DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_account_l(fid,fpkid,flocaleid,fname,ffullname) values(?,?,?,?,?)", paramsList);
        		}catch(Throwable ex) {
        			// Any Throwable is caught inside the handle, so the rollback mark is set
        			// before the handle closes, and the caller sees only the tip notification, not
        			// an exception.
        			log.error(ex);
        			txHandle.markRollback();
        			getView().showTipNotification(ResManager.loadKDString("导入失败，数据未写入。", "AccMultilingualImortPlugin_6", "fi-gl-formplugin", new Object[0]));
        		}
    		}
    	}
		log.info("AccMultilingual import end");
	}

    /**
     * Builds the parameters in the insert's column order fid, fpkid, flocaleid, fname, ffullname,
     * with a newly generated key for each row.
     */
    protected Object[] setAccInfo(long id, AccountLInfo acc) {
		return new Object[]{id,
				DB.genStringId("t_bd_account_l"), acc.getLocalId(), acc.getName(), acc.getFullName()};
	}

	/**
	 * Holds one imported locale row: id is the account id read from the sheet, and number is the
	 * account code.
	 */
	static class AccountLInfo {
    	private long id;
        private String pkId;
        private String localId;
        private String name;
        private String fullName;
        private String number;
		public String getPkId() {
			return pkId;
		}
		public void setPkId(String pkId) {
			this.pkId = pkId;
		}
		public String getLocalId() {
			return localId;
		}
		public void setLocalId(String localId) {
			this.localId = localId;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getNumber() {
			return number;
		}
		public void setNumber(String number) {
			this.number = number;
		}
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public String getFullName() {
			return fullName;
		}
		public void setFullName(String fullName) {
			this.fullName = fullName;
		}
        
    }

    @Override
	protected boolean isFiledIndex(String value) {
		if (value.contains(ResManager.loadKDString("科目ID", "AccMultilingualImortPlugin_0", "fi-gl-formplugin", new Object[0]))) {
			return true;
		}
		return false;
	}

    @Override
	protected boolean isFiledNumIndex(String value) {
		if (value.contains(ResManager.loadKDString("科目编码", "AccMultilingualImortPlugin_1", "fi-gl-formplugin", new Object[0]))) {
			return true;
		}
		return false;
	}
}
