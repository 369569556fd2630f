/*
 * Decides whether a list of business organization ids all belong to one legal entity. It returns a
 * map with "issucces", a numeric "code" and a localized "message". The single method runs its
 * checks in a fixed order and returns at the first one that fails: empty input, ids with no
 * bos_org record or with fisaccounting false, zero or several legal accounting systems, orgs
 * missing from that system's mapping, and more than one mapped fbizacctorgid. Only input that
 * passes every check gets code 0.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;

public class AccountingSysServiceImpl implements AccountingSysService{
	//通用日志工具
	private static final Log LOGGER = LogFactory.getLog(AccountingSysServiceImpl.class);
	// 路由
    private static final DBRoute DB_ROUTE = DBRoute.of("gl");
	
	/**
	 * Values written to the "code" entry; each return branch of checkBizOrgsIsAcrossLegal puts
	 * exactly one of them.
	 */
	private static final int TYPE_SUCCES = 0;
	// orgIds为空
	private static final int TYPE_ORGIDS_IS_NULL = 1;
	// 组织为非核算组织
	private static final int TYPE_ORG_NOT_ACCOUNTING = 2;
	// 法人核算体系不存在
	private static final int TYPE_NO_LEGAL_ACCOUNTSYS = 3;
	// 法人核算体系存在有两个或以上，这种情况不允许
	private static final int TYPE_TWO_LEGAL_ACCOUNTSYS = 4;
	// orgIds中有多个法人
	private static final int TYPE_ORG_OVER_LEGAL = 5;
	// 组织不在法人核算体系中存在，不能判断是否跨法人，这种情况不允许
	private static final int TYPE_ORG_NOT_IN_LEGAL = 6;
	
	@Override
	public Map<String, Object> checkBizOrgsIsAcrossLegal(List<Long> orgIds) {
		Map<String, Object> result = new HashMap<String, Object>(2);
		// A null list is treated like an empty one, so the caller gets code 1 instead of an
		// exception.
		if (orgIds == null || orgIds.isEmpty()) {
			LOGGER.info("AccountingSysServiceImpl_size==0");
			result.put("issucces", false);
			result.put("code", TYPE_ORGIDS_IS_NULL);
			result.put("message", ResManager.loadKDString("参数不能为空", "AccountingSysServiceImpl_0", "fi-gl-mservice",
					 new Object[0]));
			return result;
		} else {
			
			StringBuilder orgIdStr = new StringBuilder();
			orgIdStr.append("AccountingSysServiceImpl_orgids:");
			orgIds.forEach(orgId -> {
				orgIdStr.append(orgId)
						.append(",");
			});
			
			LOGGER.info(orgIdStr.toString());
			
			// 1、校验传入的组织是否存在，业务核算组织是否为非核算组织，不满足条件的组织不参与判断是否跨法人
			QFilter pkFilter = new QFilter("id", "in", orgIds);
			// Only ids that exist in bos_org come back. Their ids go into acctOrgIds for the
			// mapping query and into acctOrgMap so later messages can show the org name.
			DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name,enable,fisaccounting",
					new QFilter[] { pkFilter });
			List<Long> acctOrgIds = new ArrayList<Long>(orgIds.size());
			Map<Long, DynamicObject> acctOrgMap = new HashMap<Long, DynamicObject>(orgIds.size());
			for (DynamicObject org : orgs) {
				acctOrgIds.add(org.getLong("id"));
				acctOrgMap.put(org.getLong("id"), org);
			}
			// This changes the caller's list in place: from here on, orgIds holds only ids with no
			// bos_org record. For example, [10, 20, 99] becomes [99] when 99 is unknown.
			orgIds.removeAll(acctOrgIds);
			
			List<String> messages = new ArrayList<String>(10);
			StringBuilder message = new StringBuilder();
			// Unknown ids are listed as "99," before the non-accounting text. Errors from this
			// step and from the loop below are collected so one response names every rejected org.
			if (orgIds.size() > 0) {
				for (Long orgId : orgIds) {
					message.append(orgId);
					message.append(",");
				}

				message.append(ResManager.loadKDString("该组织为非核算组织，无法确定是否跨法人。", "AccountingSysServiceImpl_2",
						"fi-gl-mservice", new Object[0]));
				messages.add(message.toString());
			}
			
			for (DynamicObject org : orgs) {
				
				Long id = org.getLong("id");
				String name = org.getString("name");
				Boolean fisaccounting = org.getBoolean("fisaccounting");
				if (!fisaccounting) {
					// The shared builder is cleared before each org so messages for different orgs
					// do not run together.
					message.delete(0, message.length());
					message.append(name);
					message.append("(");
					message.append(id);
					message.append(")");
					message.append(ResManager.loadKDString("该组织为非核算组织，无法确定是否跨法人。", "AccountingSysServiceImpl_2",
							"fi-gl-mservice", new Object[0]));
					messages.add(message.toString());
				}
			}
			if(messages.size() > 0) {
				result.put("issucces", false);
				result.put("code", TYPE_ORG_NOT_ACCOUNTING);
				result.put("message", String.join(",", messages));
				return result;
			}
			
			// 2、数据库中查询是否存在法人核算体系和体系下的她属核算组织及对应业务核算组织
			QFilter islegal = new QFilter("islegal", "=", true);
			DynamicObject[] legalAccountingsyss = BusinessDataServiceHelper.load("bd_accountingsys", "id",
					new QFilter[] { islegal });
			// Exactly one system flagged islegal must exist; none gives code 3, and two or more
			// give code 4.
			if (legalAccountingsyss == null || legalAccountingsyss.length == 0) {
				// 法人核算体系不存在
				result.put("issucces", false);
				result.put("code", TYPE_NO_LEGAL_ACCOUNTSYS);
				result.put("message",
						ResManager.loadKDString("法人核算体系不存在。", "AccountingSysServiceImpl_3", "fi-gl-mservice", new Object[0]));
				return result;
			} else if (legalAccountingsyss.length > 1) {
				// 法人核算体系不止一个
				result.put("issucces", false);
				result.put("code", TYPE_TWO_LEGAL_ACCOUNTSYS);
				result.put("message", ResManager.loadKDString("法人核算体系超过两个。", "AccountingSysServiceImpl_4", "fi-gl-mservice",
						new Object[0]));
				return result;
			} else {
				long legalAccountingSysId = legalAccountingsyss[0].getLong("id");
				// 分批查询业务组织在法人核算体系中对应的核算组织
				Set<Long> legalAcctOrgIds = new HashSet<Long>(10);
				Set<Long> bizAcctOrgIds = new HashSet<Long>(10);
				// The lambda is called with a batch of org ids and reads their rows for the legal
				// system from t_bd_accountingsys_bizorg. Try-with-resources closes the DataSet
				// after all rows are read.
				try (DataSet dt = BatchProcessUtil.batchQueryDataSet(acctOrgIds,(batchOrgs)->{
					SqlBuilder sqlBuilder = new SqlBuilder();
		            sqlBuilder.append("select fbizorgid,fbizacctorgid from t_bd_accountingsys_bizorg where fid = ?", new Object[] {
		                    legalAccountingSysId});
		            sqlBuilder.appendIn("and fbizorgid", batchOrgs.toArray());
		            return DB.queryDataSet(getClass().getName(), DB_ROUTE, sqlBuilder);
				})){
					for (Row row: dt) {
						legalAcctOrgIds.add(row.getLong("fbizorgid"));
						bizAcctOrgIds.add(row.getLong("fbizacctorgid"));
					}
				}
				
				// After this, acctOrgIds keeps only orgs with no row in the legal system. Every id
				// here came from orgs, so acctOrgMap.get finds it. messages is still empty at this
				// point, because any earlier entry would already have returned code 2.
				acctOrgIds.removeAll(legalAcctOrgIds);
				if (acctOrgIds.size()>0) {
					for(Long bizorgid:acctOrgIds) {
						DynamicObject org = acctOrgMap.get(bizorgid);
						String name = org.getString("name");
						message.delete(0, message.length());
						message.append(name);
						message.append("(");
						message.append(bizorgid);
						message.append(")");
						message.append(ResManager.loadKDString("核算组织“%s”，无法判断是否跨法人。",
								"AccountingSysServiceImpl_7", "fi-gl-mservice", new Object[]{name}));
						messages.add(message.toString());
					}
					result.put("issucces", false);
					result.put("code", TYPE_ORG_NOT_IN_LEGAL);
					result.put("message", String.join(",", messages));
					return result;
				}
				//存在多个她属核算组织，说明跨法人了
				if(bizAcctOrgIds.size()>1){
					result.put("issucces", false);
					result.put("code", TYPE_ORG_OVER_LEGAL);
					result.put("message",
							ResManager.loadKDString("组织跨法人", "AccountingSysServiceImpl_5", "fi-gl-mservice", new Object[0]));
					return result;
				}
				result.put("issucces", true);
				result.put("code", TYPE_SUCCES);
				result.put("message",
						ResManager.loadKDString("所传组织不跨法人。", "AccountingSysServiceImpl_6", "fi-gl-mservice", new Object[0]));
				return result;
			}
		}
	}
}
