/*
 * Pushes the per-assist-item current-account checking flag (enaccheck) and default assist values
 * entered on a form down to an account and every account whose number starts with its number,
 * across the form's org and its subordinate orgs. The validator blocks the change when the parent
 * account or the parent org's same-numbered account has checking on while the form turns it off.
 * It also reports subordinate orgs that hold current-account initial data. Inside the operation
 * transaction, account rows are updated by SQL, and voucher entries and initial balances get new
 * assist groups carrying the defaults. The affected books are collected in recalBooks, and each is
 * rebuilt under a lock afterwards.
 */
package kd.fi.gl.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.AcctBalanceCalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.FlexUtils;

public class BalanceRecalByAccountAssistFixAddOp extends AbstractOperationServicePlugIn{
	
	private Log logger=LogFactory.getLog(BalanceRecalByAccountAssistFixAddOp.class);
	// books whose balances are rebuilt once the operation's transaction has committed the new assist groups
	private Map<Object,DynamicObject> recalBooks=new HashMap<Object,DynamicObject>(16);
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		// Registers one anonymous validator that checks each entity separately; the label
		// 'entities' lets the first parent-level conflict end that entity's checks after a single
		// error message.
		e.getValidators().add(new AbstractValidator(){
			@Override
			public void validate(){
				entities: for(ExtendedDataEntity extendedDataEntity:this.dataEntities){
					DynamicObject dataEntity=extendedDataEntity.getDataEntity();
					DynamicObject accounttable=dataEntity.getDynamicObject("accounttable");
					DynamicObject org=dataEntity.getDynamicObject("org");
					DynamicObject account=dataEntity.getDynamicObject("account");
					// Keyed by assist item id, each value map holds only the enaccheck flag the
					// form requests; if the entry lists the same item twice, the later row wins.
					Map<Long,Map<String,Boolean>> newAssistItemValues=new HashMap<Long,Map<String,Boolean>>(16);
					DynamicObjectCollection checkitementry=dataEntity.getDynamicObjectCollection("checkitementry");
					//检查事项改写值
					for(DynamicObject assistItem:checkitementry){
						boolean enaccheck=assistItem.getBoolean("enaccheck");
						
						Map<String,Boolean> newAssistItemValue=new HashMap<String,Boolean>(16);
						newAssistItemValue.put("enaccheck", enaccheck);
						newAssistItemValues.put(assistItem.getDynamicObject("asstactitem").getLong("id"), newAssistItemValue);
					}
					//检查事项改写值-需要改写的调整字段值与旧值比较
					boolean isEnaccheckChanges=false;
					// Only items present both on the account and in the form are compared.
					// Example: the account has item 1 on and item 2 off, and the form has item 2
					// on; item 2 differs, so the checks run.
					DynamicObjectCollection oldCheckitementrys=account.getDynamicObjectCollection("checkitementry");
					for(DynamicObject oldCheckitementry:oldCheckitementrys){
						Long oldFlexfield=oldCheckitementry.getDynamicObject("asstactitem").getLong("id");
						Map<String,Boolean> newAssistItemValue=newAssistItemValues.get(oldFlexfield);
						if(newAssistItemValue==null){
							continue;
						}
						boolean oldEnaccheck=oldCheckitementry.getBoolean("enaccheck");
						boolean enaccheck=newAssistItemValue.get("enaccheck");
						if(enaccheck!=oldEnaccheck){
							isEnaccheckChanges=true;
							break;
						}
					}
					// When no enaccheck value differs from the account's current value there is
					// nothing to check for this entity; the next one is validated.
					if(!isEnaccheckChanges){
						continue;
					}
					//检查1.检查上级科目
					DynamicObject parent=account.getDynamicObject("parent");
					// Loads only the parent version whose enddate equals the current version end
					// date, in the same account table and visible to this org; an account with no
					// parent skips this check.
					if(parent!=null){
						String pnumber=parent.getString("number");
						List<QFilter> queryPaccountFilters=new ArrayList<QFilter>(10);
						queryPaccountFilters.add(new QFilter("number","=",pnumber));
						queryPaccountFilters.add(new QFilter("enddate","=",AccountVersionUtil.getEndDate()));
						queryPaccountFilters.add(new QFilter("accounttable.id","=",accounttable.getPkValue()));
						queryPaccountFilters.add(AccountUtils.getAccountDataFilter(org.getLong("id"),((Long)accounttable.getPkValue()).longValue()));
						DynamicObject[] paccounts=BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.asstactitem,checkitementry.enaccheck", queryPaccountFilters.toArray(new QFilter[queryPaccountFilters.size()]));
						for(DynamicObject paccount:paccounts){
							DynamicObjectCollection oldPCheckitementrys=paccount.getDynamicObjectCollection("checkitementry");
							for(DynamicObject oldCheckitementry:oldPCheckitementrys){
								Long oldFlexfield=oldCheckitementry.getDynamicObject("asstactitem").getLong("id");
								Map<String,Boolean> newAssistItemValue=newAssistItemValues.get(oldFlexfield);
								if(newAssistItemValue==null){
									continue;
								}
								boolean oldEnaccheck=oldCheckitementry.getBoolean("enaccheck");
								boolean enaccheck=newAssistItemValue.get("enaccheck");
								// Rejects only a parent that has checking on while the form would
								// turn it off; turning the flag on under a parent that has it off
								// passes.
								if(oldEnaccheck&&enaccheck!=oldEnaccheck){
									this.addMessage(extendedDataEntity, ResManager.loadKDString("当前组织当前科目与上级科目往来核算不满足上下级管控", "BalanceRecalByAccountAssistFixAddOp_1",
					                        "fi-bd-formplugin"), ErrorLevel.Error);
									continue entities;
								}
							}
						}
					}
					//2.检查上级组织同科目上级管控
					QFilter q1=new QFilter("org", "=",org.getLong("id"));
					QFilter q2=new QFilter("view","=",Integer.valueOf(10));
					// The view-10 org structure row gives this org's parent, and a parent id of 0
					// skips the parent-org check.
					DynamicObject orgObj=QueryServiceHelper.queryOne("bos_org_structure", "id,parent",new QFilter[]{q1,q2});
					if(orgObj.getLong("parent")!=0){
						List<QFilter> queryPaccountFilters=new ArrayList<QFilter>(10);
						queryPaccountFilters.add(new QFilter("number","=",account.getString("number")));
						queryPaccountFilters.add(AccountUtils.getAccountDataFilter(orgObj.getLong("parent"),((Long)accounttable.getPkValue()).longValue()));
						queryPaccountFilters.add(new QFilter("enddate","=",AccountVersionUtil.getEndDate()));
						queryPaccountFilters.add(new QFilter("accounttable.id","=",accounttable.getPkValue()));
						DynamicObject[] paccounts=BusinessDataServiceHelper.load("bd_accountview","id,createorg,checkitementry.asstactitem,checkitementry.enaccheck",queryPaccountFilters.toArray(new QFilter[queryPaccountFilters.size()]));
						for(DynamicObject paccount:paccounts){
							DynamicObjectCollection oldPCheckitementrys=paccount.getDynamicObjectCollection("checkitementry");
							for(DynamicObject oldCheckitementry:oldPCheckitementrys){
								Long oldFlexfield=oldCheckitementry.getDynamicObject("asstactitem").getLong("id");
								Map<String,Boolean> newAssistItemValue=newAssistItemValues.get(oldFlexfield);
								if(newAssistItemValue==null){
									continue;
								}
								boolean oldEnaccheck=oldCheckitementry.getBoolean("enaccheck");
								boolean enaccheck=newAssistItemValue.get("enaccheck");
								if(oldEnaccheck&&enaccheck!=oldEnaccheck){
									this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前组织当前科目与上级组织(%1$s)同科目往来核算不满足上下级管控", "BalanceRecalByAccountAssistFixAddOp_1",
					                        "fi-bd-formplugin"),paccount.getDynamicObject("createorg").getString("name")), ErrorLevel.Error);
									// The first parent-org conflict ends checks for this entity,
									// so the subordinate initial-data check below is not run for
									// it.
									continue entities;
								}
							}
						}
					}
					//3.检查下级组织/科目期初录入
					List<Long> porgIds=new ArrayList<Long>(1);
					porgIds.add(org.getLong("id"));
					// This subordinate org list bounds both the leaf-account search and the
					// initial-data filters below.
					List<Long> subordinateOrgIds=OrgServiceHelper.getAllSubordinateOrgs("10", porgIds, true);
					List<QFilter> queryAccountFilters=new ArrayList<QFilter>(10);
					queryAccountFilters.add(new QFilter("createorg.id","in",subordinateOrgIds));
					queryAccountFilters.add(new QFilter("accounttable.id","=",accounttable.getPkValue()));
					// The like pattern matches the account and any number beginning with its
					// digits, e.g. 1122 matches 1122 and 112201; only leaf accounts are then
					// checked.
					queryAccountFilters.add(new QFilter("number", "like", account.getString("number")+"%"));
					queryAccountFilters.add(new QFilter("isleaf", "=", true));
					List<QFilter> queryInitacccurrentFilters=new ArrayList<QFilter>(10);
					List<QFilter> queryReciInitStateFilters=new ArrayList<QFilter>(10);
					DynamicObjectCollection accountObjs=QueryServiceHelper.query("bd_accountview", "id,checkitementry,checkitementry.id",queryAccountFilters.toArray(new QFilter[queryAccountFilters.size()]));
					for(DynamicObject accountObj:accountObjs){
						//a.对于下级组织下级科目-存在往来余额初始化
						queryInitacccurrentFilters.clear();
						queryInitacccurrentFilters.add(new QFilter("org","in",subordinateOrgIds));
						queryInitacccurrentFilters.add(new QFilter("account", "=", accountObj.getLong("id")));
						// Unlike the parent checks, these errors do not stop the loop; grouping by
						// org id and name gives each org one message per leaf account that has
						// current-account initial rows.
						DataSet initacccurrents=QueryServiceHelper.queryDataSet("test", "gl_initacccurrent","org.id oid,org.name oname",queryInitacccurrentFilters.toArray(new QFilter[queryInitacccurrentFilters.size()]),null)
								.groupBy(new String[]{"oid","oname"})
								.finish();
						try{
						for(Row initacccurrent:initacccurrents){
							this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("组织%1$s（id：%2$d）存在往来账余额初始化", "BalanceRecalByAccountAssistFixAddOp_1"
											,"fi-bd-formplugin"), initacccurrent.getString("oname"),initacccurrent.getLong("oid")), ErrorLevel.Error);
						}
						}finally{
							// Closing in finally releases the data set even if adding a message
							// throws.
							initacccurrents.close();
						}
						//b.对于下级组织下级科目-存在余额初始化状态初始化期间
						queryReciInitStateFilters.clear();
						queryReciInitStateFilters.add(new QFilter("org","in",subordinateOrgIds));
						queryReciInitStateFilters.add(new QFilter("account", "=", accountObj.getLong("id")));
						queryReciInitStateFilters.add(new QFilter("isendinit", "=", true));
						// Only init-state rows already marked as ended are reported, one message
						// per distinct org and end-init period.
						DataSet reciInitStates=QueryServiceHelper.queryDataSet("test", "gl_reci_init_state","org.id oid,org.name oname,endinitperiod.number enumber ",queryReciInitStateFilters.toArray(new QFilter[queryReciInitStateFilters.size()]),null)
								.groupBy(new String[]{"oid","oname","enumber"})
								.finish();
						try{
						for(Row reciInitState:reciInitStates){
							this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("组织%1$s（id：%2$d）存在往来余额初始化状态结束初始化,期间%3$s", "BalanceRecalByAccountAssistFixAddOp_2"
											,"fi-bd-formplugin"), reciInitState.getString("oname"),reciInitState.getLong("oid"),reciInitState.getString("enumber")), ErrorLevel.Error);
						}
						}finally{
							reciInitStates.close();
						}
					}
				}
			}
		});
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		for(DynamicObject dataEntity:e.getDataEntities()){
			DynamicObject accounttable=dataEntity.getDynamicObject("accounttable");
			DynamicObject org=dataEntity.getDynamicObject("org");
			DynamicObject account=dataEntity.getDynamicObject("account");
			DynamicObjectCollection checkitementry=dataEntity.getDynamicObjectCollection("checkitementry");
			List<Object[]> updateAccountParams=new ArrayList<Object[]>(10);
			List<Object[]> updateAccountItemEntryParams=new ArrayList<Object[]>(10);
			// Maps flex field name to default id, and only items with a non-empty defaulid get an
			// entry; a non-numeric defaulid makes Long.parseLong throw NumberFormatException out
			// of the operation.
			Map<String,Object> newFlexValue=new HashMap<String,Object>(16);
			Map<Long,Map<String,Boolean>> newAssistItemValues=new HashMap<Long,Map<String,Boolean>>(16);
			//检查事项改写值
			for(DynamicObject assistItem:checkitementry){
				String flexfield=assistItem.getDynamicObject("asstactitem").getString("flexfield");
				
				boolean enaccheck=assistItem.getBoolean("enaccheck");
				
				String defaulVal=assistItem.getString("defaulid");
				if(defaulVal!=null&&!defaulVal.equals("")){
					newFlexValue.put(flexfield, Long.parseLong(defaulVal));
				}
				Map<String,Boolean> newAssistItemValue=new HashMap<String,Boolean>(16);
				newAssistItemValue.put("enaccheck", enaccheck);
				newAssistItemValues.put(assistItem.getDynamicObject("asstactitem").getLong("id"), newAssistItemValue);
			}
			//辅助核算若是指定了核算项目,那么下级核算项目必须指定为对应的值
			List<Long> porgIds=new ArrayList<Long>(1);
			porgIds.add(org.getLong("id"));
			List<Long> subordinateOrgIds=OrgServiceHelper.getAllSubordinateOrgs("10", porgIds, true);
			List<QFilter> queryAccountFilters=new ArrayList<QFilter>(10);
			queryAccountFilters.add(new QFilter("createorg.id","in",subordinateOrgIds));
			queryAccountFilters.add(new QFilter("accounttable.id","=",accounttable.getPkValue()));
			// This query has no isleaf filter, unlike the validator, so both parent and leaf
			// accounts under the number prefix in every subordinate org are updated.
			queryAccountFilters.add(new QFilter("number", "like", account.getString("number")+"%"));
			Set<Long> needUpdateVchAccountIds=new HashSet<Long>(10);
			DynamicObject[] accountObjs=BusinessDataServiceHelper.load("bd_accountview", "id,accheck,checkitementry,checkitementry.id,checkitementry.asstactitem,checkitementry.isrequire,checkitementry.isdetail"
					+ ",checkitementry.enaccheck",queryAccountFilters.toArray(new QFilter[queryAccountFilters.size()]));
			for(DynamicObject accountObj:accountObjs){
				needUpdateVchAccountIds.add(accountObj.getLong("id"));
				// accheck becomes true only when some item that the form also lists is turned on.
				// An account whose only enabled item is absent from the form is written false.
				boolean oldaccheck=false;
				DynamicObjectCollection oldCheckitementrys=accountObj.getDynamicObjectCollection("checkitementry");
				for(DynamicObject oldCheckitementry:oldCheckitementrys){
					long oldentryid=oldCheckitementry.getLong("id");
					//新值
					Long oldFlexfield=oldCheckitementry.getDynamicObject("asstactitem").getLong("id");
					Map<String,Boolean> newAssistItemValue=newAssistItemValues.get(oldFlexfield);
					if(newAssistItemValue==null){
						continue;
					}
					boolean enaccheck=newAssistItemValue.get("enaccheck");
					if(enaccheck){
						oldaccheck=true;
					}
					updateAccountItemEntryParams.add(new Object[]{enaccheck,oldentryid});
				}
				// Every loaded account gets an accheck row, so an account with no matching items
				// is written false.
				updateAccountParams.add(new Object[]{oldaccheck,accountObj.getLong("id")});
			}
			if(updateAccountItemEntryParams.size()>0){
				// Item rows are keyed by entry id; the account rows below are keyed by fid, both
				// on the gl route.
				batchFixSql("update T_BD_AccountAsstActItem set fenaccheck=? where fentryid = ?", updateAccountItemEntryParams);
			}
			if(updateAccountParams.size()>0){
				batchFixSql("update t_bd_account set faccheck=? where fid=?", updateAccountParams);
			}
			//查询凭证
			Set<Object> orgIds=new HashSet<Object>(10);
			List<Object[]> updateVchParams=new ArrayList<Object[]>(10);
			// Voucher entries are read in org batches, only for accounts updated above; the
			// sharding hint limits t_gl_voucher to the batch's orgs and is closed after the query.
			DataSet vouchDataSet=BatchProcessUtil.batchQueryDataSet(subordinateOrgIds,(batchOrgs)->{
			 ShardingHintContext hintContext= ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition("forgid",FilterType.in_range,new ArrayList<Long>(batchOrgs)));
		        try{
		            SqlBuilder queryVch=new SqlBuilder();
		            queryVch.append("select ve.forgid,ve.fentryid,ve.fassgrpid ");
		            queryVch.append("from t_gl_voucherentry as ve ");
		            queryVch.appendIn("where ve.forgid ", new ArrayList<Long>(batchOrgs));
		            queryVch.appendIn("and ve.faccountid ", new ArrayList<>(needUpdateVchAccountIds));
		            return DB.queryDataSet("BalanceRecalByAccountAssistFixAddOp",DBRoute.of("GL"),queryVch);
		        }finally{
		            if(hintContext!=null){
		                hintContext.close();
		            }
		        }
			});
			try{
				boolean needUpdateVch=false;
				for(Row row:vouchDataSet){
					needUpdateVch=false;
					Long fassgrpid=row.getLong("fassgrpid");
					Map<String,Object> flexFieldToValue=new HashMap<String,Object>(16);
					// A group id of 0 or less means the entry has no assist group, so it starts
					// from an empty map; otherwise the stored assvals JSON is parsed into
					// field-to-value pairs.
					if(fassgrpid.compareTo(0L)>0){
						String flexValue=this.getAssitFlexValue(fassgrpid);
						@SuppressWarnings("unchecked")
						Map<String,Object> tempMap=(Map<String,Object>)SerializationUtils.fromJsonString(flexValue, Map.class);
						flexFieldToValue=tempMap;
					}
					// Only missing fields are added, and an existing value that differs from the
					// default is kept. Example: group {a:5} with defaults {a:7,b:9} becomes
					// {a:5,b:9} and is rewritten, while defaults {a:7} alone leave it unchanged.
					for(Map.Entry<String,Object> flexEntry:newFlexValue.entrySet()){
						if(!flexFieldToValue.containsKey(flexEntry.getKey())){
							needUpdateVch=true;
							flexFieldToValue.put(flexEntry.getKey(), flexEntry.getValue());
						}
					}
					if(needUpdateVch){
						// saveFlexData stores the merged map and returns the group id written back
						// to the entry; the org is remembered so its books get recalculated.
						long newAssgrpId=FlexUtils.saveFlexData(flexFieldToValue, true);
						updateVchParams.add(new Object[]{newAssgrpId,row.getLong("fentryid")});
						orgIds.add(row.getLong("forgid"));
					}
				}
			}finally{
				if(vouchDataSet!=null){
					vouchDataSet.close();
				}
			}
			if(updateVchParams.size()>0){
				// Entries whose groups already had every default field keep their group and are
				// not in this batch.
				batchFixSql("update t_gl_voucherentry set fassgrpid = ?  where fentryid = ? ",updateVchParams);
			}
			List<Object[]> updateBalParams=new ArrayList<Object[]>(10);
			//查询期初
			DataSet balDataSet=BatchProcessUtil.batchQueryDataSet(subordinateOrgIds,(batchOrgs)->{
	            SqlBuilder queryBal=new SqlBuilder();
	            queryBal.append("select v.fid,v.forgid,v.fassgrpid ");
	            queryBal.append("from t_gl_initbalance as v ");
	            queryBal.appendIn("where v.forgid ", new ArrayList<Long>(batchOrgs));
	            queryBal.appendIn("and v.faccountid ", new ArrayList<>(needUpdateVchAccountIds));
	            return DB.queryDataSet("BalanceRecalByAccountAssistFixAddOp",DBRoute.of("GL"),queryBal);
			});
			try{
				boolean needUpdateVch=false;
				for(Row row:balDataSet){
					needUpdateVch=false;
					Long fassgrpid=row.getLong("fassgrpid");
					Map<String,Object> flexFieldToValue=new HashMap<String,Object>(16);
					if(fassgrpid.compareTo(0L)>0){
						String flexValue=this.getAssitFlexValue(fassgrpid);
						@SuppressWarnings("unchecked")
						Map<String,Object> tempMap=(Map<String,Object>)SerializationUtils.fromJsonString(flexValue, Map.class);
						flexFieldToValue=tempMap;
					}
					for(Map.Entry<String,Object> flexEntry:newFlexValue.entrySet()){
						if(!flexFieldToValue.containsKey(flexEntry.getKey())){
							needUpdateVch=true;
							flexFieldToValue.put(flexEntry.getKey(), flexEntry.getValue());
						}
					}
					if(needUpdateVch){
						long newAssgrpId=FlexUtils.saveFlexData(flexFieldToValue, true);
						updateBalParams.add(new Object[]{newAssgrpId,row.getLong("fid")});
						orgIds.add(row.getLong("forgid"));
					}
				}
			}finally{
				if(balDataSet!=null){
					balDataSet.close();
				}
			}
			if(updateBalParams.size()>0){
				batchFixSql("update t_gl_initbalance set fassgrpid = ?  where fid = ? ",updateBalParams);
			}
			//重算余额
			QFilter forgid=new QFilter("org","in",orgIds);
			QFilter faccountTableid=new QFilter("accounttable", "=", accounttable.getPkValue());
            recalBooks.putAll(BusinessDataServiceHelper.loadFromCache("gl_accountbook", new QFilter[]{forgid,faccountTableid}));
		}
		
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e){
		// Books are rebuilt one at a time; a book whose lock is held elsewhere is logged and
		// skipped, not retried.
		for (DynamicObject book:recalBooks.values()) {
			this.recalAcctBal(book);
		}
	}
	
    /**
     * Returns the assvals JSON of assist group grpId; when no gl_assist row matches, the value set
     * before the lookup is returned unchanged.
     */
    private String getAssitFlexValue(Long grpId) {
        DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "assvals", (new QFilter("id", "=", grpId)).toArray());
        String value = "";
        if (assist != null) {
            value = assist.getString("assvals");
        }
        return value;
    }
	
    /**
     * Under the BalanceCal lock for the book's org and book type, this clears both balance tables,
     * rebuilds them from the start period and closes initial balances. Then it recalculates every
     * period up to the last voucher period. tryLock returns false when the lock is not obtained,
     * and then only a log line is written.
     */
    private void recalAcctBal(DynamicObject book){
    	long btId = book.getLong("bookstype_id");
        long startperiodd = book.getLong("startperiod_id");
        long orgId = book.getLong("org_id");
        boolean flag = Lock.tryLock(orgId, btId, LockKey.BalanceCal, () -> {
        	// The deletes, the start-period calculation and the init close run inside this new
        	// transaction; delBal and calculate each open further new transactions of their own.
        	TXHandle txh = TX.requiresNew();
	        try{
    	        this.delBal(orgId, btId, "delete from t_gl_balance where forgid=? and fbooktypeid=?");
    	        this.delBal(orgId, btId, "delete from t_gl_acctbalance where forgid=? and fbooktypeid=?");
    	        this.calculate(orgId, btId, startperiodd, "gl_balance_log");
    	        
    	        // Initial balances are closed on the book only after its balance tables were
    	        // rebuilt for the start period.
    	        CloseInitBalanceOp op = new CloseInitBalanceOp();
    	        op.doUpdate(book);
	        } finally {
	        	txh.close();
	        }
            
            Long vperiodId = this.getMaxVchPeriodId(orgId, btId);
            // The end period is the highest period of vouchers whose status is not A, or the
            // book's current period when there is none. Example: start 101 and last voucher period
            // 105 recalculate periods 101 to 105 of the book's period type, in id order.
            long endperiodid = vperiodId != null ? vperiodId : book.getLong("curperiod_id");
            QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
            QFilter fid1 = new QFilter("id", ">=", startperiodd);
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId}, "id");
            if (!col.isEmpty()) {
                Iterator<DynamicObject> iterator = col.iterator();
                while (iterator.hasNext()) {
                    DynamicObject obj = iterator.next();
                    calculate(orgId, btId, obj.getLong("id"), "gl_balance_log");
                }
            }
        });
        if (!flag) {
           logger.info("get lock fail, please try later");
        }
    }
    
    private void batchFixSql(String sql,List<Object[]> updateParams){
    	// Runs the statement once per parameter row on the gl route, inside whatever transaction
    	// is current.
    	DB.executeBatch(DBRoute.of("gl"), sql, updateParams);
    }
    
    private void delBal(long orgId,long btId,String sql){
    	// The delete binds org and book type as its two parameters and runs in its own new
    	// transaction, apart from the caller's.
    	TXHandle txh = TX.requiresNew();
    	try{
	        Object[] args = new Object[]{orgId, btId};
	        DB.execute(DBRoute.of("gl"), sql, args);
    	}finally{
    		txh.close();
    	}
    }
    
    private Long getMaxVchPeriodId(long orgId, long btId) {
        String sql = "select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'";
        return  DB.query(DBRoute.of("gl"), sql, new Object[]{orgId, btId}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet resultSet) throws Exception {
                // Also returns null when the query yields no row at all.
                if (resultSet.next()) {
                    long endperiod = resultSet.getLong("endperiod");
                    // max() yields NULL when there are no vouchers
                    return resultSet.wasNull() ? null : endperiod;
                }
                return null;
            }
        });
    }
    
    /**
     * For gl_balance_log this uses the balance calculator, otherwise the cashflow one. It repeats
     * calculate in fresh transactions until the count is not positive, then recalculates the
     * period for balances and account balances in one transaction. That transaction is rolled back
     * and the error rethrown on failure; normal completion always returns true.
     */
    private boolean calculate(long orgId,long bookTypeId,long periodId,String tableName){
    	 int count = 0;
         ICalculator calculator = "gl_balance_log".equals(tableName) ? CalculatorFactory.createBalanceCalculator()
                 : CalculatorFactory.createCashflowCalculator();
         do {
        	 TXHandle txh = TX.requiresNew();
             try {
                // A count of zero or less ends the loop, so each pass must process pending work
                // for it to continue.
                count = calculator.calculate(orgId, bookTypeId);
             } finally {
            	 txh.close();
             }
         } while (count > 0);
         TXHandle txh = TX.requiresNew();
         try {
	         try{
	             calculator.reCalculate(orgId, bookTypeId, periodId);
	             new AcctBalanceCalculator().reCalculateAcct(orgId, bookTypeId, periodId);
	         } catch (Exception ex) {
	         	txh.markRollback();
	             throw ex;
	         }
         } finally {
        	 txh.close();
         }
         return true;
    } 
	
}
