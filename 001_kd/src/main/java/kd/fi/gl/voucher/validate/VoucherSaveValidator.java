/*
 * Validates vouchers before they are saved. It checks each voucher number, then splits the batch.
 * Vouchers that already have an id have their stored entries read in one SQL query. The rows are
 * grouped by voucher, and each entry is added into a VoucherSaveValidatorParam, which
 * dealOneVoucher then turns into totals, a check status and cash flow statuses. New vouchers, and
 * stored ones with no entry rows, have their accounts and assist groups moved to the version valid
 * for the voucher's period. They are also checked against the common assist values returned for
 * each org, and then passed to validateHandle. The message builder is cleared before each voucher,
 * and the account and assist group replacement maps are stored back into the local cache at the
 * end.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherSaveValidatorParam;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.voucher.opplugin.VchTempNumberService;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 凭证保存校验器
 *
 */
public class VoucherSaveValidator extends BaseVoucherValidator {

	/**
	 * Formats the entry business date and the booked date as year-month-day inside the "business
	 * date later than booked date" messages.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Maps voucher id to bill number and is filled by setTempNumber after temporary numbers are
	 * given. The two-argument constructors replace it with the caller's map, so the caller sees
	 * the numbers that were given.
	 */
	private Map<Long, String> idAndNo = new HashMap<>(100);
	/**
	 * Declared but not read anywhere in this class.
	 */
	private static final Log logger = LogFactory.getLog(VoucherSaveValidator.class.getTypeName());

	// 是否启用了业务日期
	private final boolean entryBizDateEnabled =
			GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
	/**
	 * Column list of the entry query in validate, where e is t_gl_voucherentry and b is
	 * t_bd_account. The Row branch of dealForEntry and validateForDataSetRow read rows by these
	 * names and aliases (fid, entryseq, accountnumber and so on), so any column they read must be
	 * listed here.
	 */
	public static final String FIELDS = "e.fid fid,fentryid,fmaincfitemid,fmaincfamount,fsuppcfitemid,fsuppcfamount,fdescription,faccountid,fiscash,fisbank,faccheck,fisjournal,fexpiredate,faccounttypeid, fiscashequivalent,flocaldebit, flocalcredit,b.fnumber accountnumber,e.fseq entryseq,flocalexchangerate,e.fmeasureunitid,e.fquantity,e.fprice,e.febizdate";

	/**
	 * Runs the base init before setting the localized operation name, and keeps its own empty
	 * idAndNo map.
	 */
	public VoucherSaveValidator() {
		init();
		setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0", GLApp.instance.oppluginModule()));
	}

	/**
	 * Keeps a reference to the caller's map rather than a copy, so setTempNumber writes into it.
	 */
	public VoucherSaveValidator(Map<Long, String> idAndNo) {
		this.idAndNo = idAndNo;
		init();
		setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0", GLApp.instance.oppluginModule()));
	}

	/**
	 * @param locks  Not used any more
	 * @param idAndNo
	 * @deprecated
	 */
	@Deprecated
	public VoucherSaveValidator(Map<String, IShareLock> locks, Map<Long, String> idAndNo) {
		// The lock map is ignored and only idAndNo is passed on.
		this(idAndNo);
	}

	@Override
	public void validate() {
		Map<Long, ExtendedDataEntity> vMap = new HashMap<>(dataEntities.length);
		// Voucher id to status as read from the database. baseValidate uses it to report deleted
		// vouchers and any status other than "A".
		Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);

		getOption().containsVariable("isdap");
		boolean isCommonAssistEnabled = CommonAssistUtil.isCommonAssistEnabled();
		StringBuilder sb = new StringBuilder();
		// Replacement caches shared through LocalCacheHelper, keyed by account version and by
		// assist group. Either may be null here. Both are put back at the end of this method, so
		// later calls can reuse them.
		Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
		Map<String, DynamicObject> assgrpReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), Map.class);
		List<ExtendedDataEntity> vlist = new ArrayList<>(dataEntities.length);
		// Org ids of the whole batch, handed to CashflowLocalSetUtil.cacheLocalSet once the loop
		// ends.
		Set<Long> allOrgs = new HashSet<>(1);
		//设置临时凭证号
		if (getOption().containsVariable("sysvoucher")) {
			setTempNumber();
		}
		Set<String> orgAndAccountTables = new HashSet<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
		    // 校验凭证号
			if (dataEntity.getDataEntity().getString("billno") == null || dataEntity.getDataEntity().getString("billno").trim().equals("")) {
				addErrorMessage(dataEntity, ResManager.loadKDString("凭证号为空，请填写凭证号或配置适用的凭证编码规则。", "VoucherSaveValidator_1", GLApp.instance.oppluginModule()));
			} else {
				String vouchernumber = dataEntity.getDataEntity().getString("billno");
				if (vouchernumber.length() > 30) {
					addErrorMessage(dataEntity, ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。", "VoucherSaveValidator_2", GLApp.instance.oppluginModule()));
				}
			}
			// Every entity must carry org_id, because the cast unboxes it.
			long orgId = (Long) dataEntity.getValue("org_id");
			allOrgs.add(orgId);
			// Id 0 marks a new voucher, which goes straight to vlist. A stored voucher's id is
			// added to the comma-joined list sb and indexed in vMap so the query rows can find it.
			if (dataEntity.getDataEntity().getLong("id") == 0) {
				//新增凭证
				vlist.add(dataEntity);
			} else {
				sb.append(dataEntity.getBillPkId()).append(",");
				vMap.put(Long.valueOf(dataEntity.getBillPkId().toString()), dataEntity);
			}
			// An "orgId-accountTableId" key is collected only when common assists are switched on
			// and the book's account table has them; handelCommonAssist later splits these keys
			// apart.
			Long accountTableId = AccSysUtil.getBookFromAccSys( (Long)dataEntity.getValue("org_id"),(Long) dataEntity.getValue("booktype_id")).getAccountTableId();
			if (isCommonAssistEnabled && CommonAssistUtil.existCommonAssist(accountTableId)) {
				orgAndAccountTables.add(dataEntity.getDataEntity().getString("org.id")+"-"+accountTableId);
			}
		}
		CashflowLocalSetUtil.cacheLocalSet(allOrgs);
		Map<String, Set<Long>> commonAssistAndIds = new HashMap<>();
		Map<Long, Integer> accountTable2Assitsize = new HashMap<>();
		Map<String, String> org2CommonAssistName = new HashMap<>();
		//handel common assist
		if (isCommonAssistEnabled) {
			//if can to existed common assist ,do this
			if (!orgAndAccountTables.isEmpty()) {
				handelCommonAssist(orgAndAccountTables, accountTable2Assitsize, org2CommonAssistName,
						commonAssistAndIds);
			}
		}

		if (sb.length() > 0) {
			// Drops the trailing comma, then parses the ids back. For example, "11,12," becomes
			// "11,12", which becomes the set {11, 12}.
			sb.setLength(sb.length() - 1);
			Set<Long> idSet = Arrays.stream(sb.toString().split(",")).map(Long::valueOf).collect(Collectors.toSet());
			preReadAccount(idSet);
			//查询凭证分录并校验
			long voucherId = -1;
			int entryCounts = 0;
			DynamicObject v = null;
			ExtendedDataEntity exd = null;
			boolean isResovle = false;
			Map<Long, DynamicObject> entries = new HashMap<>();
			List<DynamicObject> newentries = new ArrayList<>();
			VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();
			Set<Object> entryOidSet = null;
            if(sb.length()>0) {
            	StringBuilder sqlStr = new StringBuilder();
            	// The ids are Long values joined into the IN list. Ordering by fid keeps all rows
            	// of one voucher together, which the grouping loop below relies on.
            	String sql = sqlStr.append("select ")
            			.append(FIELDS)
            			.append(" from t_gl_voucherentry e left join t_bd_account b on e.faccountid=b.fid where e.fid in (").append(sb).append(") order by fid")
            			.toString();
            	// 生成 sharding filter
    			HintCondition cond = new HintCondition("fid", FilterType.in_range, idSet);
    			try(ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher", cond);
	    			DataSet ds = DB.queryDataSet("VoucherSaveValidator", DBRoute.of("gl"), sql);) {
                	for (Row row : ds) {
                		// A new fid closes the previous voucher before the per-voucher state is
                		// reset. For rows with fid 11, 11, 12, the third row finishes voucher 11
                		// here, and voucher 12 is finished after the loop.
                		if(voucherId!=row.getLong("fid")) {
                			if(voucherId!=-1) {
                				dealOneVoucher(exd, entryCounts, v, newentries, cp);
                			}                			
                			voucherId = row.getLong("fid");
                			entryCounts = 0;
                			entries = new HashMap<Long, DynamicObject>();
                			newentries = new ArrayList<>();
                			
                			// dealOneVoucher reports everything in the builder for its voucher, so
                			// it is cleared before each voucher to keep one voucher's errors off
                			// the next.
                			getMsgBuilder().clear();
                			// Removing the voucher from vMap means that, after the loop, vMap
                			// holds only stored vouchers that had no entry rows in the database.
                			exd = vMap.remove(voucherId);                		
                			v = exd.getDataEntity();
                			// Database rows whose entry id is in this set are skipped further
                			// down, and so are all rows when the set is null.
                			entryOidSet = VoucherUtils.getEntryOidSet(v, v.getDynamicObjectType());
                			isResovle = true;
                			DynamicObject book = v.getDynamicObject("book");
        					// A missing or zero local currency is filled with the book's base
        					// currency.
        					long baseCur = book.getLong("basecurrency.id");
        					if (v.get("localcur_id") == null || (Long)v.get("localcur_id") == 0) {
        						v.set("localcur_id", baseCur);
        					}
        					// For an edit action with entries loaded, in-memory entries are split
        					// into those that already have an id (used instead of their database
        					// rows) and new ones (handled in dealOneVoucher).
        					if(editAction() && v.getDynamicObjectType().getProperty("entries")!=null) {
        						resolveEntry(entries, newentries, v);
        					}
        					
        					// 如果是冲销凭证 校验其来源凭证是否允许冲销
        					if (v.getBoolean("isreverse") && "save".equals(getOperateKey())) {
        						getMsgBuilder().appendErrorMsg(VoucherAgainst.saveValidator(v, false, VoucherAgainst.isFromDapOption(getOption())));
        					}
        					
        					// 校验日期合法性
    						checkPeriodAndBizData(v);
    						
    						baseValidate(v, map);
    						// A fresh accumulator per voucher holds the totals, flags and cash
    						// flow amounts that dealForEntry adds up.
    						cp = new VoucherSaveValidatorParam(exd);
                		}
                		if(v!=null) {
                			Long entryId = row.getLong("fentryid");
                			// When the user's in-memory copy of a stored entry exists, it is
                			// validated instead of the database row, but only if it has an
                			// account; otherwise it is not counted.
                			if(editAction() && entries.containsKey(entryId)) {
                				DynamicObject entry = entries.get(entryId);
                				DynamicObject acct = entry.getDynamicObject("account");
                				if(null != acct) {
        							entryCounts++;
        							dealForEntry(cp, entry, v.getDate("bizdate"));
        						}
                			}else {
                				// Database rows with account id 0 are skipped and not counted, so
                				// a voucher made only of such rows ends with the "at least one
                				// entry" error.
                				if (entryOidSet == null || entryOidSet.contains(entryId) ||  0L == row.getLong("faccountid")) {
                					continue;
                				}
                				entryCounts++;
    							dealForEntry(cp, row, v.getDate("bizdate"));
            				}
                		}
                	}
                }
            }		
			// Set once any row has been read, so the last voucher in the result is finished here.
			if(isResovle) {
				dealOneVoucher(exd, entryCounts, v, newentries, cp);
			}
		}

		// Stored vouchers with no database entry rows either lack an entries property, which is an
		// error, or go on to the full check with the new vouchers.
		for (ExtendedDataEntity voucherWithId : vMap.values()) {
			if (voucherWithId.getDataEntity().getDynamicObjectType().getProperty("entries") == null) {
				addErrorMessage(voucherWithId, ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9", GLApp.instance.oppluginModule()));
			} else {
				vlist.add(voucherWithId);
			}
		}
		if (!vlist.isEmpty()) {
			//冲销凭证的来源凭证
			Set<Long> srcIds = new HashSet<>(vlist.size());
			Set<Long> reverseVoucherIds = new HashSet<>(vlist.size());
			for (ExtendedDataEntity dataEntity : vlist) {
				DynamicObject voucher = dataEntity.getDataEntity();
				
				boolean isreverse = voucher.getBoolean("isreverse");
				if (isreverse) {
					srcIds.add(voucher.getLong("sourcebill"));
					reverseVoucherIds.add(voucher.getLong("id"));
				}
			}
			if (!CollectionUtils.isEmpty(srcIds)) {
				// Source vouchers are loaded once for the batch. The balance result and the loaded
				// vouchers are put into the ThreadCache under REVERSE_INFO and REVERSEVOU_DYN for
				// code later on the same thread.
				DynamicObject[] srvVchs = BusinessDataServiceHelper.load(srcIds.toArray(), EntityMetadataCache.getDataEntityType("gl_voucher"));
				Map<Long, DynamicObject> srcVchDyn = new HashMap<>(srvVchs.length);
				for (DynamicObject dyn : srvVchs) {
					srcVchDyn.put(dyn.getLong("id"), dyn);
				}
				Map<Long, Map<Integer, WriteOffBalance>> balanceResult = VoucherAgainst.judgeBalanceBatch(srcVchDyn, reverseVoucherIds);
				ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString(), balanceResult);
				ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString(), srcVchDyn);
			}

			// 账簿会计期间有对应的会计科目表版本等信息，不能根据凭证日期所在期间来处理，否则可能出现公用的问题，与具体业务日期不匹配
			for (ExtendedDataEntity dataEntity : vlist) {
			    DynamicObject voucher = dataEntity.getDataEntity();
			    DynamicObject periodDyn = voucher.getDynamicObject("period");
			    long orgid = voucher.getLong("org.id");
			    long bookTypeId = voucher.getLong("booktype.id");
			    // The account table in force for the voucher's period, which may differ from the
			    // table of the account on an entry.
			    long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgid,bookTypeId,periodDyn.getLong("id"));
			    DynamicObjectCollection voucherentries = voucher.getDynamicObjectCollection("entries");
			    boolean isreverse = voucher.getBoolean("isreverse");
			    Set<Long> useAccountIds = null;
			    if (isreverse) {
			        // Only reverse vouchers need the org's usable accounts. useAccountIds stays
			        // null otherwise, and the condition below reads it only when isreverse is
			        // true.
			        useAccountIds = getCurOrgUseAccount(orgid, curAccountTableId);
			    }
			    Map<String, Set<Long>> assistName2ValueId = new HashMap<>();
			    for (DynamicObject voucherEntry : voucherentries) {
			        int entrySeq = voucherEntry.getInt("seq");
			        DynamicObject accountOld = voucherEntry.getDynamicObject("account");
			        if (accountOld == null) {
			            // An entry with no account is reported and skipped.
			            addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, null, ResManager.loadKDString("科目未填写", "VoucherSaveValidator_3", GLApp.instance.oppluginModule())));
			            continue;
			        }
			        String oldAccountNumber = accountOld.getString("number");
			        long accountTableId = accountOld.getLong("accounttable_id");
			        boolean isTableVersion = false;
			        // 如果凭证的账簿会计期间已对应不同于科目表或科目或核算项目的科目表，则必须根据当时的更新后的字段值来获取正确的科目数据
			        if (accountTableId != curAccountTableId) {
			            isTableVersion = true;
			            if (isreverse) {
			                addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
			                        ResManager.loadKDString("跨科目表版本不允许冲销。", "VoucherSaveValidator_4", GLApp.instance.oppluginModule())));
			                break;
			            }

			        }

			        // 当科目未维护多版本信息，但科目和核算项目发生相应的变化时，必须根据最新更新时间的科目数据来处理
			        // 由于科目信息中没有更新时间信息（也可能无更新且会计期间的开启结束时间正确），所以只能根据会计期间的结束时间来处理
			        // 但是如果存在冲销，则必须要判断核算项目最新版本数据是否需要替换的

			        if ("5".equals(voucher.getString("sourcetype"))
			                || isTableVersion  //跨科目表版本
			                || AccountRefUtils.checkDate(accountOld, periodDyn.getDate("enddate"))  //科目有修改
			                || (isreverse && !useAccountIds.contains(accountOld.getLong("id"))) //冲销凭证，且科目不在当前组织可用科目中
			                ) {
			            long acctMasterid = accountOld.getLong("masterid");
			            // Versions are cached per org, account master id and period, so entries
			            // that share these reuse one lookup from accountReplaceMap.
			            String accountKey = AccountRefUtils.getVersonKey(orgid, acctMasterid, periodDyn.getLong("id"));
			            DynamicObject accountInfo = null;
			            //在批量处理时，缓存会被复用，此处需线程安全
			            if (accountReplaceMap != null) {
			                accountInfo = accountReplaceMap.get(accountKey);
			            } else {//批量暂存时会出现，为避免替换取id出现空指针
			                // When no cache exists, an empty ConcurrentHashMap is created so a
			                // non-null map is stored back at the end.
			                accountReplaceMap = new ConcurrentHashMap<>(16);
			            }
			            AssGrpDefaultVal tableVersonDefaultAssgrp = null;
			            if(Objects.isNull(accountInfo)){
			                AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgid, acctMasterid, accountTableId,
			                    curAccountTableId, null, periodDyn,bookTypeId, accountOld,0L);
			                // The default assist group values from the parameter are passed on
			                // only for a cross-table version.
			                if (isTableVersion) {
			                    tableVersonDefaultAssgrp = param.getAssgrpDefVal();
			                }
			                param.setIsFromVoucherEdit(isreverse);
			                try {
			                    accountInfo = AccountRefUtils.getCurVersionAccount(param);
			                } catch (KDBizException e) {
			                    Optional<String> accNumber = AccountRefUtils.getAccountNumber(param);
			                    Object accountNumber = accNumber.isPresent() ? accNumber.get() : acctMasterid;
			                    addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
			                        String.format(ResManager.loadKDString("该组织下找不到编码为：%s的科目数据。", "VoucherSaveValidator_6", GLApp.instance.oppluginModule()), accountNumber)));
			                    continue;
			                }
			            }

			            DynamicObject assgrp = null;
			            // Assist groups are carried over only when both the old and the
			            // replacement account use assists. A missing group is first created empty,
			            // then each dimension is replaced through getAssgrpReplace.
			            if(accountOld.getBoolean("isassist")&&accountInfo.getBoolean("isassist")){
			                assgrp = voucherEntry.getDynamicObject("assgrp");
			                if(assgrp == null){
			                    assgrp = AccountRefUtils.createNewFlex();
			                }
			                // 检查在当时的核算项目集合中，各个核算维度的替换结果
                            AccountRefUtils.getAssgrpReplace(assgrp, accountInfo, orgid, acctMasterid, assgrpReplaceMap, tableVersonDefaultAssgrp,periodDyn.getLong("id"));
			            }
			            voucherEntry.set("account", accountInfo);
						// A replacement account that needs an expiry date gets the default from
						// the voucher's expire-date option when the entry has none.
						if (voucherEntry.getDate("expiredate") == null
								&& accountInfo.getBoolean("accheck")) {
							// 替换后为往来科目且未填到期日，设置默认的到期日
							voucherEntry.set("expiredate", VoucherEditArgHelper.getExpireDateOption(voucher)
									.getDateGetter().apply(voucher, voucherEntry));
						}
			            // A group with id 0 counts as empty. Both assgrp and assgrp_id are set
			            // together so the id always matches the object.
			            if (assgrp != null && assgrp.getLong("id") != 0) {
			                voucherEntry.set("assgrp", assgrp);
			                // 侧栏分录结果集从专门的entry处获取对应的核算项目数据做过滤，注意此处要同步更新核算项目id
			                voucherEntry.set("assgrp_id", assgrp.getLong("id"));
			            } else {
			                voucherEntry.set("assgrp", null);
			                voucherEntry.set("assgrp_id", 0L);
			            }
			        }
			        // For assist slots 1 to size, values are looked up under
			        // "org-table-comassist<i>". Only slots whose assist key has that form, and
			        // whose filters were not empty, are checked. A non-zero value outside the
			        // queried id set is recorded under the slot's value source name.
			        if(isCommonAssistEnabled && CommonAssistUtil.existCommonAssist(accountTableId)){
						int size = accountTable2Assitsize.get(accountTableId);
                        for(int i=1; i<= size; i++){
                            String key = orgid+"-"+accountTableId+"-comassist"+i;
                            if(commonAssistAndIds.containsKey(key)){
                                Set<Long> ids = commonAssistAndIds.get(key);
                                Long commmonAssistId = voucherEntry.getLong("comassist"+i+"_id");
                                if(commmonAssistId!=0&&!ids.contains(commmonAssistId)){
                                    Set<Long> set = assistName2ValueId.computeIfAbsent(org2CommonAssistName.get(key),assistname->new HashSet<>());
                                    set.add(commmonAssistId);
                                }
                            }
                        }
                    }
			    }
			    // One combined message per voucher lists every flagged common assist value.
			    if(CommonAssistUtil.existCommonAssist(curAccountTableId) && !assistName2ValueId.isEmpty()){
			        String commonAssistTips = genCommonAssistTips(assistName2ValueId);
			        addErrorMessage(dataEntity,commonAssistTips);
			    }
			    // validateHandle runs with the same status map, and the builder is cleared
			    // afterwards so its messages do not reach the next voucher.
			    validateHandle(dataEntity, map);
			    getMsgBuilder().clear();
			}
			// Both replacement maps are written back, including one created above when none was
			// cached.
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), assgrpReplaceMap);
		}
	}

    /**
     * Fills the maps used by validate. accountTable2Assitsize gets each table's assist count.
     * org2CommonAssistName maps "org-table-key" to the assist's value source. commonAssistAndIds
     * maps "org-table-key" to the ids returned by the back-query filters. Each org and value
     * source pair is queried once: if org 1 has tables 7 and 8 whose assists share one value
     * source, the table 8 key reuses the table 7 result. A pair whose filters are empty is never
     * queried, and its keys get no id set.
     */
    void handelCommonAssist(Set<String> orgAndAccountTables, Map<Long, Integer> accountTable2Assitsize,
        Map<String, String> org2CommonAssistName, Map<String, Set<Long>> commonAssistAndIds) {
        Map<String, String> finalKey2OrgAndAssit = new HashMap<>();
        Map<String, Set<Long>> orgAssistAndIds = new HashMap<>();
        Set<String> ignoreKeys = new HashSet<>();

        for (String orgAndAccountTable : orgAndAccountTables) {
            // Keys are "orgId-accountTableId" as built in validate, so index 0 is the org and
            // index 1 is the table.
            Long orgId = Long.parseLong(orgAndAccountTable.split("\\-")[0]);
            Long accountTableId = Long.parseLong(orgAndAccountTable.split("\\-")[1]);
            if (CommonAssistUtil.existCommonAssist(accountTableId)) {
                List<CommonAssist> commonAssists = ComAssistTable.get(accountTableId).getCommonAssists();
                accountTable2Assitsize.put(accountTableId, commonAssists.size());
                // 设置进缓存，key值为组织-科目表-辅助项key
                // value值为辅助项基础资料名称
                for (CommonAssist commonAssist : commonAssists) {
                    String finalkey = orgId + "-" + accountTableId + "-" + commonAssist.getKey();
                    org2CommonAssistName.put(finalkey, commonAssist.getValueSource());
                    finalKey2OrgAndAssit.put(finalkey, orgId + "-" + commonAssist.getValueSource());
                    if (!commonAssistAndIds.containsKey(finalkey)) {
                        // The org plus value source key shared across tables.
                        String orgAndAssistKey = finalKey2OrgAndAssit.get(finalkey);
                        if (ignoreKeys.contains(orgAndAssistKey)) {
                            continue;
                        }
                        if (orgAssistAndIds.containsKey(orgAndAssistKey)) {
                            commonAssistAndIds.put(finalkey, orgAssistAndIds.get(orgAndAssistKey));
                            continue;
                        }
                        List<QFilter> qFilters = ComAssistService.generateBackQueryQFilter(commonAssist,
                            Collections.singletonList(orgId));
                        // With no filters there is nothing to query, so the pair is marked and
                        // skipped for every later table.
                        if (qFilters.isEmpty()) {
                            ignoreKeys.add(orgAndAssistKey);
                            continue;
                        }
                        Set<Long> invalidataIds = getInvalidataIds(commonAssist, qFilters);
                        // 设置进缓存，key值为组织-辅助项
                        // value值为查出来的辅助项id集合
                        orgAssistAndIds.put(orgAndAssistKey, invalidataIds);
                        // 设置进辅助项key和数据id集合的缓存里
                        // key值为组织-科目表-辅助项key
                        // value值为查出来的辅助项id集合
                        commonAssistAndIds.put(finalkey, invalidataIds);
                    }
                }
            }
        }
        // The working maps exist only for this call; the results live in the three output maps.
        finalKey2OrgAndAssit.clear();
        orgAssistAndIds.clear();
    }


	/**
	 * Returns a new service each time; setTempNumber gets its service only through this method.
	 */
	VchTempNumberService getTempNumberService() {
		return new VchTempNumberService();
	}

	/**
	 * Numbers are given to the whole batch in one call, then each voucher's id and new bill number
	 * are recorded in idAndNo.
	 */
	void setTempNumber() {
		VchTempNumberService vchTempNumberService = getTempNumberService();
		List<DynamicObject> vchDyns = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			vchDyns.add(dataEntity.getDataEntity());
		}
		vchTempNumberService.setTempNumber(vchDyns);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			idAndNo.put(dataEntity.getDataEntity().getLong("id"), dataEntity.getDataEntity().getString("billno"));
		}
	}

    /**
     * Builds one message of the form "prefix DisplayName:[a,b];OtherName:[c];suffix". For each
     * value source entity it queries the names of the flagged ids and keys them by the entity's
     * display name. The index counter places a comma after every name except the last, so a single
     * name gives "[a]".
     */
    protected String genCommonAssistTips(Map<String, Set<Long>> assistName2ValueId) {
        Map<String, Set<String>> assistName2ValueName = new HashMap<>(assistName2ValueId.size());
        for(Map.Entry<String, Set<Long>> entry: assistName2ValueId.entrySet()){
            String entityName = entry.getKey();
            Set<String> names = new HashSet<>();
			try (DataSet ds = QueryServiceHelper.queryDataSet("genCommonAssistTips" + entityName, entityName, "name",
					new QFilter("id", "in", entry.getValue()).toArray(), null)) {
				ds.forEachRemaining(row -> names.add(row.getString("name")));
			}
            assistName2ValueName.put(MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().toString(),names);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("保存凭证失败。该用户无以下公共维度的数据权限：", "VoucherSaveValidator_19", GLApp.instance.oppluginModule()));
        for(Map.Entry<String, Set<String>> entry:assistName2ValueName.entrySet()){
            sb.append(entry.getKey()).append(":").append("[");
            int index =0;
            for(String name:entry.getValue()){
                ++index;
                sb.append(name);
                if(index!=entry.getValue().size())
                    sb.append(",");
            }
            sb.append("];");
        }
        sb.append(ResManager.loadKDString("请修改数据权限或修改方案后重试。", "VoucherSaveValidator_20", GLApp.instance.oppluginModule()));
        return sb.toString();
    }

    /**
     * Runs the back-query filters against the assist's value source entity and returns the ids of
     * all matching rows.
     */
    protected Set<Long> getInvalidataIds(CommonAssist commonAssist, List<QFilter> qFilters) {
        Set<Long> ids = new HashSet<>();
        DataSet dataSet = QueryServiceHelper.queryDataSet("VoucherSaveValidator#getInvalidataIds",
            commonAssist.getValueSource(),
            "id",
            qFilters.toArray(new QFilter[0]), null);
        for (Row row : dataSet) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

	@Override
	public Context buildContext() {
		// This validator supplies no big-data context, select list or wrappers, so each of these
		// overrides returns null.
		return null;
	}

	@Override
	public String getDataSetSelect() {
		return null;
	}

	@Override
	public RowWrapper wrapRow(Row row) {
		return null;
	}

	@Override
	public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
		return null;
	}

	@Override
	public EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
		return null;
	}
	
	/**
	 * Id 0 means no cash flow item and returns null. On the first call in a thread, every cash
	 * flow item's id, direction and isdealactivity are loaded into the ThreadCache under
	 * "local-cf-key". An id missing from that map also returns null.
	 */
	protected DynamicObject getCfItem(long itemId) {
		if(itemId==0) return null;
		Map<Long, DynamicObject> map = (Map<Long, DynamicObject>)ThreadCache.get("local-cf-key");
		if(map==null) {
			map = new HashMap<Long, DynamicObject>();
			DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem", "id,direction,isdealactivity", null);
			for (DynamicObject obj : col) {
				map.put(obj.getLong("id"), obj);
			}
			ThreadCache.put("local-cf-key", map);
		}
		return map.get(itemId);
	}
	
	/**
	 * A row with no measure unit must have zero or null price and quantity. For example, unit 0
	 * with price 5 returns the message, and unit 0 with price 0 and quantity 0 returns empty.
	 */
	private Optional<String> validateForDataSetRow(Row row) {
		BigDecimal quantity = row.getBigDecimal("fquantity");
		BigDecimal price = row.getBigDecimal("fprice");
		Long unitId = row.getLong("fmeasureunitid");
		if((unitId == null || unitId == 0) && ((price != null && price.signum() !=0) || (quantity != null && quantity.signum() != 0))) {
			return Optional.of(ResManager.loadKDString("未填写计量单位，请清除单价和数量。", "VoucherSaveValidator_16", GLApp.instance.oppluginModule()));
		}
		return Optional.empty();
	}
	
	
	/**
	 * A DynamicObject entry goes to validateDynamicEntry with cash flow collection on. A Row is a
	 * stored entry read by the SQL in validate, and its account flags come from the joined account
	 * columns.
	 */
	void dealForEntry(VoucherSaveValidatorParam cp, Object entry, Date bizDate) {
		Date entryBizDate = null;
		if(entry instanceof DynamicObject) {
			validateDynamicEntry(cp, (DynamicObject)entry,true);
			return ;
		}else {
			Row row = (Row) entry;
			int entrySeq = row.getInteger("entryseq");
			String accountNumber = row.getString("accountnumber");	        
			DynamicObject mainItem = getCfItem(row.getLong("fmaincfitemid"));
			BigDecimal mainCFAmt = row.getBigDecimal("fmaincfamount");
			DynamicObject suppItem = getCfItem(row.getLong("fsuppcfitemid"));
			BigDecimal suppCFAmt = row.getBigDecimal("fsuppcfamount");
	        
	        // Cash, bank and cash-equivalent accounts all count as cash for the status rules.
	        boolean isCash = row.getBoolean("fiscash")
					|| row.getBoolean("fisbank")
					|| row.getBoolean("fiscashequivalent");
	        boolean isPLAcct = GLUtil.isPLAcct(row.getLong("faccounttypeid").longValue());
	        boolean isBudget = AccountType.isBudgetType(row.getLong("faccounttypeid"));
	        
	        BigDecimal debitLoc = row.getBigDecimal("flocaldebit");
			BigDecimal creditLoc = row.getBigDecimal("flocalcredit");	        
			boolean isAc = row.getBoolean("faccheck");
			Date expireDate = row.getDate("fexpiredate");
			// The first entry that reaches this point sets the voucher description.
			if (null == cp.getVdesc()) {
				cp.setVdesc(row.getString("fdescription"));
			}
			row.getBigDecimal("flocalexchangerate");
			BigDecimal price = row.getBigDecimal("fprice");
			if(entryBizDateEnabled) {
				entryBizDate = row.getDate("febizdate");
			}
			//数量单位为空，则数量和单价填入的也应为空
			validateForDataSetRow(row).ifPresent(x -> getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, x)));

			// 校验业务日期
			 if (entryBizDateEnabled) {
			   	 // A missing entry business date ends the check at once, so the entry adds nothing
			   	 // to the totals or cash flow amounts.
			   	 if (entryBizDate == null) { // 分录必须填写
					getMsgBuilder().appendErrorMsg(
						getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("业务日期必录",
							"VoucherSaveValidator_27", "fi-gl-opplugin")));
					return;
				 }
				 
				 IVoucherBizDateService voucherBizDateService = GLServiceFactory.getService(IVoucherBizDateService.class);
				 // A result above zero means the entry business date is later than the voucher's
				 // booked date. That is an error, and the entry is again left out of the totals.
				 int compareDate = voucherBizDateService.compareDate(entryBizDate, cp.getBookedDate());
				 if (compareDate > 0) {
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
						String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "BizDateValidator_1", GLApp.instance.oppluginModule()),
							format.format(entryBizDate), format.format(cp.getBookedDate()))));
					return;
					}
			 }
			
			if(VoucherOption.enablePriceCheck()){
				if (price!=null && price.compareTo(BigDecimal.ZERO)<0) {
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
							ResManager.loadKDString("单价不能为负数。", "VoucherSaveValidator_17", GLApp.instance.oppluginModule())));	
				}
			}

			// Entries with an expiry-checked account need an expiry date. Unless the bill
			// parameter allows an earlier date, it must not be before the entry business date, or
			// the voucher business date when the entry has none. Here the dates are compared as
			// stored.
			if (isAc) {
				boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue(
                    "83bfebc8000017ac", "fi.gl.voucher.expiredatebeforebizdate", false);
				if (null == expireDate) {
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
							ResManager.loadKDString("往来科目的到期日不能为空。", "VoucherSaveValidator_7", GLApp.instance.oppluginModule())));
				} else if (!exDateBeforeBizdate && expireDate.before(entryBizDate == null ? bizDate : entryBizDate)) {
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
							ResManager.loadKDString("到期日必须晚于业务日期。", "VoucherSaveValidator_8", GLApp.instance.oppluginModule())));
				}
			}
			
			// Local debit and credit are added before the budget and cash returns below, so every
			// entry that passes the date checks counts toward the totals.
			cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
			cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);
			
			//检查是否有日记账科目
			if(!cp.isExistJournalAccount() && ((Row)entry).getBoolean("fisjournal")){
				cp.setExistJournalAccount(true);
			}

			// Budget account entries stop here and never touch the cash flow flags or amounts.
			if (isBudget) return;
			
			// 科目勾选现金、银行等
			if (isCash) {
				if(!cp.isHashCash())
				    cp.setHashCash(true);
				cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
				return ;
			}

			// 存在非现金非损益科目
			if(!cp.isNotC_NotPL() && !isPLAcct) {
				cp.setNotC_NotPL(true);
			}
			// 勾选有一个是损益
			if(!cp.isHasPL() && isPLAcct) {
				cp.setHasPL(true);
			}

			if (mainItem != null) {
				if(!cp.isHashMainCf())
					cp.setHashMainCf(true);
				boolean in = true;
				// An item with direction "o" subtracts its amount from the used cash flow and any
				// other direction adds it. For example, an inflow of 100 and an outflow of 30
				// leave cashtotalused at 70.
				if("o".equals(mainItem.getString("direction"))) {
					cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
					in = false;
				}else {
					cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
				}
				boolean isDealactivity = mainItem.getBoolean("isdealactivity");
				// Only items marked isdealactivity feed cashAmt[0], with the same sign as above;
				// setDesignStatus later compares it with the profit-and-loss net.
				if (isDealactivity) {
					cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCFAmt) : cp.getCashAmt()[0].subtract(mainCFAmt);
				}
				if(!cp.isPlMainCf() && isPLAcct)
					cp.setPlMainCf(true);
			}
			
			if (isPLAcct) {
				// cashAmt[1] collects profit-and-loss credit minus debit; for example, an income
				// credit of 100 adds 100.
				cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
			}
			
			if (suppItem != null) {
				if(!cp.isHasSuppCf())
					cp.setHasSuppCf(true);
				// cashAmt[2] adds up the supplementary cash flow amounts on entries that have a
				// supplementary item.
				cp.getCashAmt()[2] = cp.getCashAmt()[2].add(suppCFAmt);
			}
	        
		}
	}

	/**
	 * Chooses mainstatus and suppstatus from the flags in cp. Source type "1" always gets "0" and
	 * "0". With cash and profit-and-loss entries and a main item, mainstatus is "3" when
	 * cashtotalused equals cashtotalamt and "2" otherwise. For example, a cash debit of 100
	 * against an income credit of 100 that has an inflow item of 100 gives 100 against 100, so
	 * "3". With cash but no main item, mainstatus is "1".
	 */
	protected void setCFStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp) {
		if ("1".equals(voucherInfo.getString("sourcetype"))) {
			voucherInfo.set("mainstatus", "0");
			voucherInfo.set("suppstatus", "0");
			return;
		}
		if (cp.isHashCash()) {
			if (cp.isHasPL()) {
				if (cp.isHashMainCf()) {
					if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0) {
						voucherInfo.set("mainstatus", "3");
					} else {
						voucherInfo.set("mainstatus", "2");
					}
					setDesignStatus(voucherInfo, cp);
				} else {
					voucherInfo.set("mainstatus", "1");
					voucherInfo.set("suppstatus", "0");
				}
			} else if (cp.isNotC_NotPL()) {
				if (cp.isHashMainCf()) {
					if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0) {
						voucherInfo.set("mainstatus", "3");
					} else {
						voucherInfo.set("mainstatus", "2");
					}
				} else {
					voucherInfo.set("mainstatus", "1");
				}
				setDesignStatus(voucherInfo, cp);
			}
		} else if (cp.isHasPL()) {
			voucherInfo.set("mainstatus", "0");
			if (cp.isNotC_NotPL()) {
				setDesignStatus(voucherInfo, cp);
			} else {
				voucherInfo.set("suppstatus", "0");
			}
		} else if (cp.isNotC_NotPL()) {
			voucherInfo.set("suppstatus", "a");
		}else{
			voucherInfo.set("mainstatus", "0");
			voucherInfo.set("suppstatus", "0");
		}
	}

	/**
	 * The expected supplementary amount is the operating main flow minus the profit-and-loss net,
	 * or cashAmt[0] minus cashAmt[1]. For example, 100 minus 100 gives 0, and with no
	 * supplementary entries ([2] = 0) it balances, so "0". A supplementary amount of 20 against 0
	 * gives "2" when items exist, "1" when none exist, and "0" when there is cash but no main
	 * item.
	 */
	protected void setDesignStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp) {
		BigDecimal[] cashAmt = cp.getCashAmt();
		BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
		// 是否配平， 补充资料明细金额
		if (suppAmt.compareTo(cashAmt[2]) != 0) {
			if (cp.isHashCash() && !cp.isHashMainCf()) {
				voucherInfo.set("suppstatus", "0");
			} else {
				if (cp.isHasSuppCf()) {
					voucherInfo.set("suppstatus", "2");
				} else {
					voucherInfo.set("suppstatus", "1");
				}
			}
		} else if (suppAmt.compareTo(cashAmt[2]) == 0) {
			if (cp.isHasSuppCf()) {
				voucherInfo.set("suppstatus", "3");
			} else {
				voucherInfo.set("suppstatus", "0");
			}
		}
	}

	
	/**
	 * Finishes one stored voucher. It sets the local-set flag, validates the new in-memory entries
	 * that have an account, and, when at least one entry was counted, writes the totals,
	 * description, check status and cash flow statuses. A count of zero gets the "at least one
	 * entry" error instead. Every message collected in the builder for the voucher is added as one
	 * error.
	 */
	protected void dealOneVoucher(ExtendedDataEntity exd, int entryCounts, DynamicObject v,
			List<DynamicObject> newentries, VoucherSaveValidatorParam cp) {
		if(v==null)
			return ;
		cp.setLocalSet(CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate")));
		if(!newentries.isEmpty()) {
			for (DynamicObject entry : newentries) {
				DynamicObject acct = entry.getDynamicObject("account");
				if(null != acct) {
					entryCounts++;
					dealForEntry(cp, entry, v.getDate("bizdate"));
				}
			}
		}
		
		if (entryCounts == 0) {
			addMessage(exd, ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9", GLApp.instance.oppluginModule()), ErrorLevel.Error);
		} else {
			v.set("debitlocamount", cp.getTotal()[0]);
			v.set("creditlocamount", cp.getTotal()[1]);
			v.set("vdescription", cp.getVdesc());
			String isCheck = v.getString("ischeck");
			// Status "c" is never overwritten. Otherwise "a" means no cash and no journal account,
			// and "b" means at least one of them.
			if (!"c".equals(isCheck)) {
				if (!cp.isHashCash() && !cp.isExistJournalAccount()) {
					v.set("ischeck", "a");
				} else {
					// 有现金、银行或日记账科目
					v.set("ischeck", "b");
				}
			}
			// 凭证状态
			v.set("mainstatus", "0");
			// Both statuses are reset to "0" first, because setCFStatus does not set both fields
			// on every path.
			v.set("suppstatus", "0");
			setCFStatus(v, cp);
		}

		if (getMsgBuilder().getErrorMsg().length() > 0) {
			addMessage(exd, getMsgBuilder().getErrorMsg().toString(), ErrorLevel.Error);
		}
	}
	
	/**
	 * Entries with an id go into the map keyed by id, and entries with id 0 go into the new list.
	 */
	private void resolveEntry(Map<Long, DynamicObject> entries, List<DynamicObject> newentries, DynamicObject v) {
		DynamicObjectCollection col = v.getDynamicObjectCollection("entries");
		for (DynamicObject o : col) {
			long entryId = o.getLong("id");
			if(entryId!=0)
				entries.put(entryId, o);
			else newentries.add(o);
		}
	}
	
	
	/**
	 * A voucher loaded from the database but absent from the status map is reported as deleted and
	 * not checked further. Otherwise the database status wins over the entity's billstatus, and
	 * anything other than "A" is an error; for example, a stored "B" fails even if the entity
	 * shows "A".
	 */
	@Override
	protected void baseValidate(DynamicObject v, Map<Long, String> map) {
		if (v.getDataEntityState().getFromDatabase()) {
			if (!map.containsKey(v.getLong("id"))) {
				getMsgBuilder().appendErrorMsg(ResManager.loadKDString("该条数据已被删除。", "VoucherSaveValidator_10", GLApp.instance.oppluginModule()));
				return;
			}
		}
		String status = map.get(v.getLong("id")) != null ? map.get(v.getLong("id")) : v.getString("billstatus");
		if (status != null && !status.equals("A")) {
			getMsgBuilder().appendErrorMsg(ResManager.loadKDString("仅暂存凭证允许暂存。", "VoucherSaveValidator_11", GLApp.instance.oppluginModule()));
		}
	}



	
	/**
	 * Checks an in-memory voucher in two passes over its entries. The first pass skips entries
	 * with no account and records whether cash, profit-and-loss or other accounts appear, along
	 * with the sum of supplementary amounts. The second pass counts non-blank lines and validates
	 * each entry without collecting cash flow. When cash flow design is allowed for the book and
	 * period, it also clears cash flow fields through checkCF. It returns early, without any
	 * message, when the book or the entries are null.
	 */
	@Override
	public void entryValidate(ExtendedDataEntity dataEntity) {
		DynamicObject v = dataEntity.getDataEntity();
		
		boolean localSet = CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate"));
		
		DynamicObject book = v.getDynamicObject("book");
		if (book == null) {
			return;
		}
		long baseCur = book.getLong("basecurrency.id");
		if (v.get("localcur_id") == null || (Long)v.get("localcur_id") == 0) {
			v.set("localcur_id", baseCur);
		}
		
		VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam(dataEntity);
		DynamicObjectCollection entrys = v.getDynamicObjectCollection("entries");
		if (entrys == null) {
    		return ;
    	}
		int entryCounts = 0;
		boolean hasCashAcc = false;
		boolean hasPlAcc = false;
		boolean hasNcNpAcc = false;
		BigDecimal suppAmountSum = BigDecimal.ZERO;
		for (DynamicObject entry : entrys) {
			DynamicObject account = entry.getDynamicObject("account");
    		if (account == null ) { //科目为空的是空行
    			continue;
    		}
    		if(!hasCashAcc && GLUtil.isCashAcct(account)) {
    			hasCashAcc = true;
    		}
    		if(!hasPlAcc && GLUtil.isPLAcct(account)) {
    			hasPlAcc = true;
    		}
    		if(!hasNcNpAcc && GLUtil.isNCashNPLAcct(account)) {
    			hasNcNpAcc = true;
    		}
			// Each supplementary amount must be non-null for this sum.
			suppAmountSum = suppAmountSum.add(entry.getBigDecimal("suppcfamount"));
		}
		for (DynamicObject entry : entrys) {
			if(!VoucherUtils.isBlankLine(entry)) {
				entryCounts++;
			}
			validateDynamicEntry(cp, entry,false);
			// Whether cash flow design is allowed is looked up again for every entry.
			if (CashFlowItemHelper.permitDesignCashflow(book.getLong("id"),v.getLong("period_id"))) {//允许现金流量设计
				checkCF(hasCashAcc,hasPlAcc,hasNcNpAcc,suppAmountSum.compareTo(BigDecimal.ZERO) == 0,entry,localSet);
			}
		}
	
		CashFlowItemHelper.calculateEntry(v,localSet);
		
		// The description comes from the first entry, even if it is blank.
		v.set("vdescription", entrys.isEmpty() ? "" : entrys.get(0).getString("edescription"));
		// 传递给主表所需的数据
		v.set("debitlocamount", cp.getTotal()[0]);
		v.set("creditlocamount", cp.getTotal()[1]);
		
		String checkStatus = v.getString("ischeck");
		// Unlike dealOneVoucher, "a" is written even over status "c" when there is no cash or
		// journal account, while "b" never replaces "c".
		if (!cp.isHashCash() && !cp.isExistJournalAccount()) {
			v.set("ischeck", "a");
		} else {//有现金、银行或日记账科目
			if (!"c".equals(checkStatus)) {
				v.set("ischeck", "b");
			}
		}
		if (entryCounts == 0) {
			getMsgBuilder().appendErrorMsg(ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9", GLApp.instance.oppluginModule()));
		}
	}
	/**
	 * Validates one in-memory entry and adds it into cp. An entry without an account is ignored.
	 * Several failures return early, leaving the entry out of the totals: a missing or late
	 * business date, or a budget account on a book that is not a budget book. A failed expiry
	 * check also returns early, but after the entry has been added to the totals.
	 */
	void validateDynamicEntry(VoucherSaveValidatorParam cp,DynamicObject entry,boolean collectCashFlow) {
		DynamicObject account = entry.getDynamicObject("account");
		if (account == null) {
			return;
		}
		int seq = entry.getInt("seq");
		String accountNumber = account.getString("number");
		Date entryBizDate = null;
		if(entryBizDateEnabled) {
			if((entryBizDate = entry.getDate("ebizdate")) == null) {
				getMsgBuilder().appendErrorMsg(
						getMsgFormtter().createEntryErrorMsg(seq, accountNumber, ResManager.loadKDString("业务日期必录",
							"VoucherSaveValidator_27", "fi-gl-opplugin")));
				return;
			}
			IVoucherBizDateService voucherBizDateService = GLServiceFactory.getService(IVoucherBizDateService.class);
			int compareDate = voucherBizDateService.compareDate(entryBizDate, cp.getBookedDate());
			 if (compareDate > 0) {
					getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
						String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "BizDateValidator_1", GLApp.instance.oppluginModule()),
							format.format(entryBizDate), format.format(cp.getBookedDate()))));
					return;
					}
		}
		
		long accountTypeId = account.getLong("accounttype_id");
		boolean budgetType = AccountType.isBudgetType(accountTypeId);
		if (!cp.isBudget() && budgetType) {
			getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
					ResManager.loadKDString("此账簿未开启预算会计，无法录入预算科目。", "VoucherSaveValidator_21", GLApp.instance.oppluginModule())));
			return;
		}
		
		//不允许手工录入的科目不能通过API新增录入
		long entryId = entry.getLong("id");
		// An existing stored entry counts as an edit. New entries sent by the API client with an
		// account that does not allow manual input are rejected unless the option ignoreManual is
		// "true".
		boolean isEdit = (entryId > 0) && entry.getDataEntityState().getFromDatabase();
		boolean isFromApi = RequestContext.get().getClient().equals("api");
		boolean ignoreManual = Boolean.parseBoolean(getOption().getVariableValue("ignoreManual", Boolean.FALSE.toString()));
		if(isFromApi && !isEdit && !ignoreManual && !account.getBoolean("ismanual")) {
			getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
					ResManager.loadKDString("不支持手工录入，请重新选择。", "VoucherSaveValidator_26", GLApp.instance.oppluginModule())));
		}
		
		if (null == cp.getVdesc()) {
			cp.setVdesc(entry.getString("edescription"));
		}
    	
    	// 校验详细信息
		String entryDc = VoucherUtils.getEntryDc(entry);
		entry.set("entrydc", entryDc);
		// 按借贷方向清空另一方金额，避免给凭证合计金额带来错误
		if ("1".equalsIgnoreCase(entryDc)) {
			entry.set("creditlocal", BigDecimal.ZERO);
			entry.set("creditori", BigDecimal.ZERO);
		} else {
			entry.set("debitlocal", BigDecimal.ZERO);
			entry.set("debitori", BigDecimal.ZERO);
		}
		BigDecimal dl = entry.getBigDecimal("debitlocal");
		// Local amounts are rounded half-up to the base currency scale before being added; at
		// scale 2, 10.005 becomes 10.01. The rounded value is not written back to the local
		// fields.
		dl = dl.setScale(cp.getBaseCurrencyScale(), RoundingMode.HALF_UP);
		BigDecimal cl = entry.getBigDecimal("creditlocal");
		cl = cl.setScale(cp.getBaseCurrencyScale(), RoundingMode.HALF_UP);
		
		// 本位币合计金额
		cp.getTotal()[0] = cp.getTotal()[0].add(dl);
		cp.getTotal()[1] = cp.getTotal()[1].add(cl);
		
		// For a base currency entry, the original amounts become the rounded local amounts and the
		// rate is set to 1. Other currencies round their original amounts to their own scale, or
		// to the base scale when the currency object is missing.
		if (entry.getLong("currency_id") == cp.getBaseCurId()) {
			entry.set("debitori", dl);
			entry.set("creditori", cl);
			entry.set("localrate", BigDecimal.ONE);
		} else {
			DynamicObject currency = entry.getDynamicObject("currency");
			int scale = currency == null ? cp.getBaseCurrencyScale()
					: currency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
			BigDecimal debitOriAmount = entry.getBigDecimal("debitori");
			BigDecimal creditOriAmount = entry.getBigDecimal("creditori");
			entry.set("debitori", debitOriAmount.setScale(scale, RoundingMode.HALF_UP));
			entry.set("creditori", creditOriAmount.setScale(scale, RoundingMode.HALF_UP));
		}
		
		// 校验单价
		BigDecimal price = entry.getBigDecimal("price");
		if(VoucherOption.enablePriceCheck()){
			if (price!=null && price.compareTo(BigDecimal.ZERO)<0) {
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, 
						ResManager.loadKDString("单价不能为负数。", "VoucherSaveValidator_17", GLApp.instance.oppluginModule())));	
			}
		}
		
		//校验计量单位是否属于科目计量单位分组
		if(!MeasureUnit.matchGroup(entry.getLong("measureunit.id"), account.getLong("measureunitgroup_id"))) {
			getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, 
					ResManager.loadKDString("计量单位不在科目的计量单位分组内。", "VoucherSaveValidator_23", GLApp.instance.oppluginModule())));		
		}
		
		boolean isQty = account.getBoolean("isqty");
		boolean isAc = account.getBoolean("accheck");
		//非数量科目不能有数量和计量单位
		if (!isQty) {
			entry.set("measureunit", null);
			entry.set("measureunit_id", 0L);
			entry.set("quantity", 0);
			entry.set("price" , 0);
		}
		// A failed expiry check stops the rest of the entry checks. Accounts without expiry
		// checking have their business number and expiry date cleared.
		if(isAc){
			if(validateAC(cp, entry,seq,accountNumber,entryBizDate)){
				return;
			}
		}else{
			entry.set("businessnum", null);
			entry.set("expiredate", null);
		}
		
		//终止类流程、引入、冲销及同步凭证不校验核算项目有效性
		if(!(cp.isFinalProcess()||cp.isDap()||cp.isReverse() || cp.isSynVoucher())){
			//此分录核算项目是否存在
			validateFlexValueAvailable(entry,cp.getOrgId());
		}
		if(!cp.isHashCash() && (account.getBoolean("iscash") || account.getBoolean("iscashequivalent") || account.getBoolean("isbank"))) {
			cp.setHashCash(true);
		}
		if(!cp.isExistJournalAccount() && account.getBoolean("isjournal")){
			cp.setExistJournalAccount(true);
		}
		checkCurrency(cp.getDataEntity(), entry).ifPresent(s -> getMsgBuilder().appendErrorMsg(
				getMsgFormtter().createEntryErrorMsg(seq, accountNumber, s)));

		validateCashFlow(cp, entry, collectCashFlow, budgetType, seq, accountNumber, account, dl, cl, accountTypeId);
	}
  
	/**
	 * When cash flow design is allowed and the account is not a budget account, this checks that
	 * the main and supplementary items are leaf items of the right type and direction. It adds to
	 * cp only when collectCashFlow is true, using the same arithmetic as the Row branch of
	 * dealForEntry, so the two must be kept alike. Otherwise both cash flow groups on the entry
	 * are cleared, including on every budget account entry.
	 */
	void validateCashFlow(VoucherSaveValidatorParam cp, DynamicObject entry, boolean collectCashFlow,
			boolean budgetType, int seq, String accountNumber, DynamicObject account, BigDecimal dl, BigDecimal cl,
			long accountTypeId) {
		if(CashFlowItemHelper.permitDesignCashflow(cp.getBookId(), cp.getPeriodId()) && !budgetType) {//允许现金流量设计且非预算科目
			DynamicObject mainCf = entry.getDynamicObject("maincfitem");
			DynamicObject supCf = entry.getDynamicObject("suppcfitem");
			if ((mainCf != null && !mainCf.getBoolean("isleaf")) || (supCf != null && !supCf.getBoolean("isleaf"))) {
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
						ResManager.loadKDString("凭证不能录入非明细现金流量项目，请检查现金流量项目是否为明细。", "VoucherSaveValidator_12",
								GLApp.instance.oppluginModule())));
			}
			// 主表项目的类型校验
			if (mainCf != null && "3".equals(mainCf.getString("type"))) {
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
						ResManager.loadKDString("“补充资料”录入的是“主表项目”", "VoucherSaveValidator_24",
								GLApp.instance.oppluginModule())));
			}
			// 补充资料不能录入主表项目
			if (supCf != null && "1".equals(supCf.getString("type"))) {
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
						ResManager.loadKDString("补充资料录入的是主表项目", "VoucherSaveValidator_25",
								GLApp.instance.oppluginModule())));
			}
			// Direction "b" cannot be used to sign the amount, so it is refused for main items.
			if (mainCf != null && "b".equals(mainCf.getString("direction"))) {
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, String
						.format(ResManager.loadKDString("主表项目%s的方向为流入流出", "VoucherSaveValidator_18", GLApp.instance.oppluginModule()),
								mainCf.getString("number"))));
			}
			if(supCf!=null && supCf.getBoolean("isprefit")) {//补充资料的科目不能是净利润项目
				getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, String.format(ResManager.loadKDString("补充资料不允许录入净利润项目。", "VoucherSaveValidator_22", GLApp.instance.oppluginModule()),
						supCf.getString("number"))));
			}
			// 统计表头
			if (collectCashFlow) {
				if (account.getBoolean("iscash") || account.getBoolean("iscashequivalent")
						|| account.getBoolean("isbank")) {
					// As in the Row path, cash accounts change only the net cash figure and skip
					// the other flags.
					cp.setCashtotalamt(cp.getCashtotalamt().add(dl).subtract(cl));
				} else {
					boolean isPLAcct = GLUtil.isPLAcct(accountTypeId);
					// 存在非现金非损益科目
					if (!cp.isNotC_NotPL() && !isPLAcct) {
						cp.setNotC_NotPL(true);
					}
					// 勾选有一个是损益
					if (!cp.isHasPL() && isPLAcct) {
						cp.setHasPL(true);
					}
					if (mainCf != null) {
						if (!cp.isHashMainCf())
							cp.setHashMainCf(true);
						boolean in = true;
						BigDecimal mainCFAmt = entry.getBigDecimal("maincfamount");
						if ("o".equals(mainCf.getString("direction"))) {
							cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
							in = false;
						} else {
							cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
						}
						boolean isDealactivity = mainCf.getBoolean("isdealactivity");
						if (isDealactivity) {
							cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCFAmt)
									: cp.getCashAmt()[0].subtract(mainCFAmt);
						}
						if (!cp.isPlMainCf() && isPLAcct)
							cp.setPlMainCf(true);
					}
					if (isPLAcct) {
						cp.getCashAmt()[1] = cp.getCashAmt()[1].add(cl).subtract(dl);
					}
					if (supCf != null) {
						if (!cp.isHasSuppCf())
							cp.setHasSuppCf(true);
						cp.getCashAmt()[2] = cp.getCashAmt()[2].add(entry.getBigDecimal("suppcfamount"));
					}
				}
			}
		} else {// 不允许现金流量设计，则把分录上的现金流量信息置空
			clearSupp(entry);
			clearMain(entry);
		}
	}
	
	
	/**
	 * Returns true when the entry failed, which makes the caller stop checking it. The expiry date
	 * is compared with the business date as passed through DateUtil.makeDateOnDayStrart, using the
	 * entry's own date when present and the voucher business date otherwise. The bill parameter
	 * can turn off the before-date rule, but a missing expiry date is always an error.
	 */
	boolean validateAC(VoucherSaveValidatorParam cp, DynamicObject entry,int seq,String accountNumber, Date entryBizDate) {
		boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue(
                "83bfebc8000017ac", "fi.gl.voucher.expiredatebeforebizdate", false);
		Date expireDate = entry.getDate("expiredate");
		if (null == expireDate) {
			getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
					ResManager.loadKDString("往来科目的到期日不能为空。", "VoucherSaveValidator_7", GLApp.instance.oppluginModule())));
			return true;
		} else if (!exDateBeforeBizdate
                    && expireDate.before(DateUtil.makeDateOnDayStrart(entryBizDate == null ? cp.getBizDate() : entryBizDate))) {
			getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
					ResManager.loadKDString("到期日必须晚于业务日期。", "VoucherSaveValidator_8", GLApp.instance.oppluginModule())));
			return true;
		}
		return false;
	}

	/**
	 * 分录币别校验
	 */
	protected Optional<String> checkCurrency(ExtendedDataEntity extendedDataEntity, DynamicObject entryDyn) {
		DynamicObject accDyn = entryDyn.getDynamicObject("account");
		String currType = accDyn.getString("acctcurrency");
		long currId = entryDyn.getLong("currency.id");
		DynamicObject vchDyn = extendedDataEntity.getDataEntity();
		long baseCurrId = vchDyn.getLong("localcur_id");
		if (baseCurrId == 0L) {
			baseCurrId = vchDyn.getLong("localcur.id");
		}
		if ("nocurrency".equals(currType)) {// 本位币核算
			if (currId != baseCurrId) {
				return Optional.of(
						ResManager.loadKDString("未指定币种核算，请使用本位币。", "VoucherSaveValidator_14", GLApp.instance.oppluginModule()));
			}
		} else if ("descurrency".equals(currType)) {// 指定币别核算
			// 科目核算币别
			DynamicObjectCollection currDynColl = accDyn.getDynamicObjectCollection("currencyentry");
			Set<Long> currIdSet = currDynColl.stream().map(x -> x.getLong("currency.id")).collect(Collectors.toSet());
			if (!currIdSet.contains(currId) && (currId != baseCurrId)) {
				return Optional.of(
						ResManager.loadKDString("当前币种不包含在核算的币种中。", "VoucherSaveValidator_15", GLApp.instance.oppluginModule()));
			}
		}
		return Optional.empty();
	}

	/**
	 * 进行核算项目有效性校验
	 */
	private void validateFlexValueAvailable(DynamicObject entry, long orgId) {
		// 核算项目有效性
		Optional<String> error = getAccountFlexValueValidateService()
				.validateAvailable(getAccCache().get(entry.getLong("account.id")), entry, orgId);
		error.ifPresent(s -> getMsgBuilder().appendErrorMsg(
				getMsgFormtter().createEntryErrorMsg(entry.getInt("seq"),
						entry.getString("account.number"), s)));

		Optional<String> mainCfItemError = getCashFlowItemFlexValueValidateService()
				.validateAvailable(getCfMainItemCache().get(entry.getLong("maincfitem.id")), entry, orgId);
		mainCfItemError.ifPresent(s -> getMsgBuilder().appendErrorMsg(
				getMsgFormtter().createEntryErrorMsg(entry.getInt("seq"),
						entry.getString("account.number"), s)));
	}

	
	/**
	 * Clears cash flow fields that do not fit the mix of account kinds in the voucher. It does
	 * nothing when the skip bill parameter is on, when the entry has no account, or when the
	 * account is a budget account. For example, in a voucher with cash and profit-and-loss entries
	 * and localSet false, a cash entry loses both groups, and a profit-and-loss entry with an
	 * operating main item loses its supplementary data.
	 */
	protected void checkCF(boolean hasCashAcc,boolean hasPlAcc,boolean hasNcNpAcc,boolean suppAmountSumZero,DynamicObject entry,boolean localSet) {
		if(GLBillParamEnum.VOUCHER_CASHFLOW_SAVEFIX_SKIP.getBooleanValue()) {
			return;
		}
		DynamicObject acct = entry.getDynamicObject("account");
		if(acct==null)
			return;
		if(AccountType.isBudgetType(acct.getLong("accounttype_id"))) return;
		DynamicObject mainCF = entry.getDynamicObject("maincfitem");
		boolean isCashAcct = GLUtil.isCashAcct(acct);
		boolean isPlAcct = GLUtil.isPLAcct(acct);
		//本组分录只包含现金科目
		boolean onlyCashAcc = hasCashAcc && (!hasPlAcc && !hasNcNpAcc);
		//本组分录只包含损益科目
		boolean onlyPlAcc = !hasCashAcc && (hasPlAcc && !hasNcNpAcc);
		//本组分录只包含非现金非损益科目
		boolean onlyNcNpAcc = !hasCashAcc && (!hasPlAcc && hasNcNpAcc);
		// Mixed vouchers keep main items on cash entries under local settings and on non-cash
		// entries otherwise.
		if(hasCashAcc && !onlyCashAcc) {// 有现金科目且还有其他类型的科目
			if(localSet) {
				if(!isCashAcct) {//非现金科目，清除主表
					clearMain(entry);
					if(!isPlAcct) {//非现金非损益科目，清除补充资料明细
						clearSupp(entry);
					}
				}else if (mainCF == null || !mainCF.getBoolean("isdealactivity")) {
					clearSupp(entry);
				}
			} else {
				if(isCashAcct) {// 现金科目，清除主表和补充资料明细
					clearMain(entry);
					clearSupp(entry);
				}else {//非现金科目
					if(mainCF == null) {//主表为空，清除补充资料明细
						clearSupp(entry);
					}else {
						if(isPlAcct && mainCF.getBoolean("isdealactivity")) {
							clearSupp(entry);
						}else if (!isPlAcct && !mainCF.getBoolean("isdealactivity")) {
							clearSupp(entry);
						}
					}
				}
			}
		} else {// 无现金科目或只有现金科目
			// With no cash, or only cash, main items are always cleared.
			clearMain(entry);
			//只有现金科目或只有损益科目必然要清除补充资料明细
			if(onlyCashAcc || onlyPlAcc || (onlyNcNpAcc && !suppAmountSumZero)) {
				clearSupp(entry);
			}
			// For other mixes, local settings keep supplementary data only on profit-and-loss
			// entries, and non-local settings keep it only on the other entries.
			if(!onlyNcNpAcc) {
				if(localSet && !isPlAcct) {
					clearSupp(entry);
				}else if(!localSet && isPlAcct) {
					clearSupp(entry);
				}
			}
		}
		
	}
	
	/**
	 * Removes the supplementary item and sets its amount to zero.
	 */
	private void clearSupp(DynamicObject entry) {
		entry.set("suppcfitem", null);
		entry.set("suppcfamount", 0);
	}
	
	/**
	 * Removes the main item, its amount and its assist group.
	 */
	private void clearMain(DynamicObject entry) {
		entry.set("maincfitem", null);
		entry.set("maincfamount", 0);
		entry.set("maincfassgrp", null);
	}
	



	/**
	 * Returns the ids of accounts the org can use in the given table, caching them in
	 * LocalCacheHelper under GL_ACCOUNT_ORGUSE. The cache is keyed by org id alone, so while it
	 * lives, the first table queried for an org is the one whose ids are returned. The map is
	 * stored back only when a new org is added.
	 */
	protected static Set<Long> getCurOrgUseAccount(Long orgid, long accountTableId) {
		Map<Long, Set<Long>> accountUseMap = (Map<Long, Set<Long>>)LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), Map.class);
        if (accountUseMap == null) {
       	 accountUseMap = new HashMap<Long, Set<Long>>(10);
        }
        Set<Long> useAccountIds = accountUseMap.get(orgid);
        if (useAccountIds == null) {
       	// 查询组织在该科目表下的科目id并缓存
   			 useAccountIds = AccountUtils.queryAccountIds(orgid, accountTableId, null);
   			 accountUseMap.put(orgid, useAccountIds);
   			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), accountUseMap);
        }
        return useAccountIds;
	}
}
