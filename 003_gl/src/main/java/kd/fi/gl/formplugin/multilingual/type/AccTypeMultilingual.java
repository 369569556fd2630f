/*
 * Exports and imports the localized names of account types. getOutputData joins each type with its
 * locale rows and its account table, and groups the rows under a key of table id, table name, type
 * number, type name and org name. It returns that map with a header and a locale list. On import
 * the id column is the account table id and the number column is the type number. setInfo turns
 * each row and locale into an AccountLInfo, and insertInfoToDB resolves each table and number pair
 * to a type id and replaces that type's locale rows in one new transaction.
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
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.fi.gl.formplugin.multilingual.MultilingualImportPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualRepairPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualResultBean;

/**
 * 科目类型多语 插件
 */
public class AccTypeMultilingual extends MultilingualImportPlugin {
	
	private static Log log = LogFactory.getLog(AccTypeMultilingual.class);

	@Override
	public MultilingualResultBean getOutputData(String filter) {
		// The result of the base call is not used; the bean returned here is built entirely below.
		super.getOutputData(filter);
		// 科目类型多语导出数据准备
		// 科目表ID,科目表,科目类型编码,科目类型名称,创建组织,[基础资料语言id,基础资料语言id]
		Map<List<String>, Map<String, List<String>>> map = new LinkedHashMap<>(16);
		List<String> datas = null;
		// The comma join yields one row per type and locale: a is the type, b its locale row and c
		// its account table. fname is the type's own name and fname_l the localized one.
		String sql = "select a.faccounttableid faccounttable, c.fname acctablename,a.fnumber ,a.fname , a.fcreatorid forg, b.flocaleid ,b.ffullname ,b.fname fname_l from t_bd_accounttype a ,t_bd_accounttype_l b,T_BD_Accounttable c where a.fid = b.fid and a.faccounttableid  = c.fid";
		Map<Long, String> orgMap = new HashMap<>();
        // Org names are looked up by the forg column, which is the type's fcreatorid; an id absent
        // from bos_org puts null into the key.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", null, null);
        for (Row row : orgDataSet) {
            orgMap.put(row.getLong("id"), row.getString("name"));
        }
        // 导出包括的语言列表
        List<String> localeList = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql, null)) {
        	for (Row row : dataSet) {
        		datas = new ArrayList<>(4);
        		Map<String, List<String>> localMap = new HashMap<>();
        		List<String> headList = new ArrayList<>();
        		// The key has five values, and List equality compares contents, so all locale rows
        		// of one type meet under one key.
        		headList.add(row.getString("faccounttable"));
        		headList.add(row.getString("acctablename"));
        		headList.add(row.getString("fnumber"));
        		headList.add(row.getString("fname"));
        		headList.add(orgMap.get(row.getLong("forg")));
        		// datas插入值
                String localeid = row.getString("flocaleid");
                // Locales are recorded in first-seen order to fix the header column order; blank
                // ids are left out of the header but are still stored in the map.
                if (!StringUtils.isBlank(localeid) && !localeList.contains(localeid)) {
                    localeList.add(localeid);
                }
                // Only the first row per key and locale is kept; a new key takes the fresh
                // localMap built for this row.
                if (map.containsKey(headList)) {
                	if (!map.get(headList).containsKey(localeid)) {
                		datas.add(row.getString("fname_l"));
                        datas.add(row.getString("ffullname"));
                        map.get(headList).put(localeid, datas);
                	}
                }else{
                	datas.add(row.getString("fname_l"));
                    datas.add(row.getString("ffullname"));
                    localMap.put(localeid, datas);
                    map.put(headList, localMap);
                }
        	}
        }
        // 表头
        List<String> headList = new ArrayList<>(10);
        // The five fixed columns match the five key values in the same order.
        headList.add(ResManager.loadKDString("科目表ID", "AccTypeMultilingual_0", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("科目表", "AccTypeMultilingual_1", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("科目类型编码", "AccTypeMultilingual_2", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("科目类型名称", "AccTypeMultilingual_3", "fi-gl-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("创建组织", "AccTypeMultilingual_4", "fi-gl-formplugin", new Object[0]));

        // Two columns per locale follow, e.g. zh_CN and en_US make 5 + 4 = 9 columns.
        for (String localId : localeList) {
        	headList.add(String.format(ResManager.loadKDString("科目类型名称&%s", "AccTypeMultilingual_5", "fi-gl-formplugin", new Object[0]), localId));
            headList.add(String.format(ResManager.loadKDString("科目类型长名称&%s", "AccTypeMultilingual_6", "fi-gl-formplugin", new Object[0]), localId));
        }
        MultilingualResultBean bean = new MultilingualResultBean();
        bean.setHeadNameList(headList);
        bean.setDataMap(map);
        bean.setLocaleList(localeList);
		return bean;
	}

	@Override
	protected boolean isFiledIndex(String value) {
		// The id column is found by the account-table-ID label, so on import id holds the account
		// table id, not a type id; the plain table-name header lacks the ID text and does not
		// match.
		if (value.contains(ResManager.loadKDString("科目表ID", "AccTypeMultilingual_0", "fi-gl-formplugin", new Object[0]))) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isFiledNumIndex(String value) {
		// The number column is found by the type-number label; the name headers contain the
		// type-name label instead and do not match.
		if (value.contains(ResManager.loadKDString("科目类型编码", "AccTypeMultilingual_2", "fi-gl-formplugin", new Object[0]))) {
			return true;
		}
		return false;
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
	protected void insertInfoToDB(List<Object> list) {
		// Empty or null input writes nothing but still logs the end message.
		if (!CollectionUtils.isEmpty(list)) {
    		// The import runs in its own new transaction. Errors are logged, rolled back and
    		// shown to the user.
    		try (TXHandle txHandle = TX.requiresNew()) {
    			try {
    				Map<String, List<AccountLInfo>> accTypeMap = new HashMap<String, List<AccountLInfo>>(list.size());
    				Set<String> numberSet = new HashSet<String>(list.size());
    				Set<Long> accounttableSet = new HashSet<Long>(list.size());
    				for (int i = 0; i < list.size(); i++) {
    					AccountLInfo acc = (AccountLInfo)list.get(i);
    					// The key is number_tableID; the records of one type, one per locale, are kept together.
    					String key = acc.getNumber() + "_" + acc.getId();
    					// Records for the same type share one list, e.g. two locales of type 1001
    					// in table 9 both go under 1001_9.
    					accTypeMap.computeIfAbsent(key, k -> new ArrayList<>()).add(acc);
    					numberSet.add(acc.getNumber());
    					accounttableSet.add(acc.getId());
    				}
    				// Querying numbers and tables as two separate IN sets can return a type whose
    				// pair was never imported: numbers {1, 2} with tables {10, 20} may also return
    				// type 1 of table 20.
    				QFilter qFilter = new QFilter("number", "in", numberSet);
    				QFilter qFilter1 = new QFilter("accounttableid", "in", accounttableSet);
    				DynamicObjectCollection collection =  QueryServiceHelper.query("bd_accounttype",  "id, number, accounttableid", new QFilter[]{qFilter, qFilter1});
    				List<Object> fidList = new ArrayList<Object>(collection.size());
	    			List<Object[]> paramsList = new ArrayList<Object[]>(collection.size());
	    			for (DynamicObject dyn : collection) {
	    				// Rebuilding the key from the stored type lets such extra pairs fall
	    				// through the null check below, so only imported pairs are written.
	    				String key = dyn.getString("number") + "_" + dyn.getLong("accounttableid");
	    				List<AccountLInfo> accList = accTypeMap.get(key);
	    				if (accList == null) {
	    					continue;
	    				}
	    				// Each locale record of the type gives one insert row against the type id
	    				// found here, and that type id goes into fidList once.
	    				for (AccountLInfo acc : accList) {
	    					paramsList.add(setAccInfo(dyn.getLong("id"), acc));
	    				}
	    				fidList.add(dyn.getLong("id"));
	    			}
	    			SqlBuilder sql = new SqlBuilder();
	    			// The delete precedes the insert in the same transaction. Every stored locale
	    			// row of the matched types is removed, including locales not in the sheet, and
	    			// a failure rolls both back.
	    			sql.append("delete from t_bd_accounttype_l where ");
	    			sql.appendIn(" fid",fidList);
                    DB.execute(DBRoute.of("gl"), sql);
	    			DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_accounttype_l(fid,fpkid,flocaleid,fname,ffullname) values(?,?,?,?,?)", paramsList);
        		}catch(Throwable ex) {
        			// Catching Throwable inside the handle marks the rollback before the handle
        			// closes, so the user sees a notification rather than an exception.
        			log.error(ex);
        			txHandle.markRollback();
        			getView().showTipNotification(ResManager.loadKDString("导入失败，数据未写入。", "AccTypeMultilingual_7", "fi-gl-formplugin", new Object[0]));
        		}
        	}
    	}
		log.info("AccMultilingualImortPlugin import end");
	}

	/**
	 * Parameters follow the insert's column order, with a freshly generated key for fpkid on each
	 * row.
	 */
	protected Object[] setAccInfo(long id, AccountLInfo acc) {
		return new Object[]{id,
				DB.genStringId("t_bd_accounttype_l"), acc.getLocalId(), acc.getName(), acc.getFullName()};
	}
	
	/**
	 * Holds the locale record of one sheet row; id carries the account table id and number the
	 * type number, and together they identify the type.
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
}
