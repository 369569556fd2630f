/*
 * Runs the ending-process voucher generation inside an operation's transaction. Each selected
 * scheme is reloaded in full, then subclasses fill fields in initField and build VoucherInfo lists
 * in constructVoucher. Expire dates and references are then set on the vouchers, which are saved
 * either one scheme at a time or merged into one voucher per group key. Voucher relations and
 * adjust-rate logs are written for each saved voucher. Only schemes whose vouchers saved stay as
 * the operation's data entities. initField must run before constructVoucher for the same scheme,
 * because constructVoucher takes no argument and builds only from the state initField leaves on
 * the instance.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.constant.EndingProcessConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.FinalProcessUtil;

/**
 * description: 期末结转-生成凭证 基类
 */
public abstract class AbstractFinalProcessingOperateService extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(AbstractFinalProcessingOperateService.class);

	/**
	 * Period id parsed from the "openedperiod" option at the start of beginOperationTransaction, 0
	 * when the option is absent; getBalance passes it to AccountBookInfo.getCurPeriodId.
	 */
	protected Long specifiedPeriodId = 0L;

	/**
	 * Property keys on the scheme head; onPreparePropertys appends them to the list under the null
	 * key of newPropToPrepare.
	 */
	protected final Set<PropertyKey> propToPrepare = new HashSet<>(8);

	/**
	 * Maps an entry property to the properties to load beneath it, with the null key standing for
	 * the scheme head; filled by the putPropsToPrepare overloads and read in onPreparePropertys.
	 */
	protected final HashMap<PropertyKey, List<PropertyKey>> newPropToPrepare = new HashMap<>(8);

	/**
	 * Distributed cache whose region name joins the current account id with "FPCreateVoucher";
	 * subclasses reach it only through setProgressCache and getProgressCache, typically from the
	 * progress hooks.
	 */
	private DistributeSessionlessCache progressCache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");

	/**
	 * Progress hooks run before, during and after the per-scheme loop, and every scheme counts
	 * toward progress, failed or not. All saving then happens in one required transaction, so a
	 * failure there marks every loaded scheme as failed and rethrows.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		long genstart = System.currentTimeMillis();
		String openedPeriod = operateOption.getVariableValue("openedperiod", "0");
		this.specifiedPeriodId = Long.parseLong(openedPeriod);
		logger.info(String.format("ending process begin for period %s", this.specifiedPeriodId));
		// Reloads the schemes by primary key so later steps see every property, not only the
		// fields the framework prepared; with no rows the method returns and leaves args
		// unchanged.
		DynamicObject[] localDataEntities = loadFullDynamicObjects(args.getDataEntities());
		if (localDataEntities.length == 0) {
			return;
		}
		// 进度progress写入分布式缓存
		this.cacheSchemeProgressBegin(localDataEntities.length);
		int completeScheme = 0;
		Map<DynamicObject, List<VoucherInfo>> scheme2vouchers = new HashMap<>(localDataEntities.length);
		for (DynamicObject schemeDyn : localDataEntities) {
			// A KDBizException from any step only records error rows for that scheme and the loop
			// moves on; any other exception leaves the method at once.
			try {
				this.beforeGenVoucher(schemeDyn);
				List<VoucherInfo> voucherInfo = this.produceVoucher(schemeDyn);
				this.afterGenVoucher(schemeDyn, voucherInfo);
				// Reached only when generation did not throw, so schemes that threw never get a
				// map entry.
				scheme2vouchers.put(schemeDyn, voucherInfo);
				this.logVchGeneratedOnScheme(schemeDyn, voucherInfo);
			} catch (KDBizException e) {
				toOperateErrorInfo(schemeDyn, e.getMessage());
			}
			completeScheme++;
			this.cacheSchemeProgressRuuning(completeScheme);
		}
		this.cacheSchemeProgressEnd();
		// Drops every scheme whose primary key already has error info, which also covers errors
		// added without an exception being thrown.
		Set<Object> errorPks = this.operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue)
				.collect(Collectors.toSet());
		scheme2vouchers.keySet().removeIf(x -> errorPks.contains(x.getPkValue()));
		List<DynamicObject> successDb = new ArrayList<>();
		// On any save failure the data entities are emptied, each loaded scheme gets the message
		// as an error, the transaction is marked for rollback and the exception is rethrown to the
		// framework.
		try (TXHandle tx = TX.required()) {
			try {
				HashMap<Long, OperationResult> operationResult = saveVoucher(scheme2vouchers, successDb);
				afterSaveVoucher(operationResult);
				addVchResultToOption(operationResult);
			} catch (Exception e) {
				logger.error("createvoucher: voucher saving failure", e.getMessage(), e);
				args.setDataEntities(new DynamicObject[0]);
				for (DynamicObject dataEntity : localDataEntities) {
					this.toOperateErrorInfo(dataEntity, e.getMessage());
				}
				tx.markRollback();
				throw e;
			}
		}
		// 只保留凭证生成成功的方案
		args.setDataEntities(successDb.toArray(new DynamicObject[0]));
		long genEnd = System.currentTimeMillis();
		logger.info("[trans_pl_huge_rows][gen_voucher_cost]生成凭证耗时: {} ms", genEnd - genstart);
	}

	/**
	 * 方案处理的进度缓存
	 * @param totalScheme 总方案数
	 */
	protected void cacheSchemeProgressBegin(int totalScheme) {}

	/**
	 * 方案处理的进度缓存
	 * @param completeScheme 处理完成的方案数
	 */
	protected void cacheSchemeProgressRuuning(int completeScheme) {}

	/**
	 * 方案处理的进度缓存
	 */
	protected void cacheSchemeProgressEnd() {}

	/**
	 * 更新分布式缓存
	 * @param key
	 * @param value
	 */
	protected void setProgressCache(String key, String value){
		progressCache.put(key, value);
	}

	/**
	 * 分布式缓存取值
	 * @param key
	 * @return
	 */
	protected String getProgressCache(String key){
		// The cached value is cast to String, so anything stored under a key must be a String.
		return (String)progressCache.get(key);
	}

	/**
	 * 回滚时删除脏分录行，默认不处理
	 */
	protected void deleteDirtyEntryRows(){

	}

	/**
	 * Rollback only delegates to deleteDirtyEntryRows, which does nothing unless a subclass
	 * overrides it.
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e){
		deleteDirtyEntryRows();
	}

	/**
	 * Collects the accounts of all entries in all vouchers so the account views load in one call,
	 * then sets expire dates and calls loadRefence on each voucher; a null or empty list does
	 * nothing.
	 */
	private void afterGenVoucher(DynamicObject schemeDyn, List<VoucherInfo> voucherInfo) {
		if (voucherInfo == null || voucherInfo.size() == 0) {
			return;
		}
		// Duplicate account ids are kept; the "in" filter of the later query takes them as they
		// are.
		List<Long> accountIds = new ArrayList<>(voucherInfo.size() * 2);
		for (VoucherInfo voucher : voucherInfo) {
			for (VoucherEntryInfo entry : voucher.getEntries()) {
				accountIds.add(entry.getAccount());
			}
		}
		Map<Long, DynamicObject> accountMap = this.getAccountMap(accountIds);
		for (VoucherInfo info : voucherInfo) {
			this.setExpireDate(info, accountMap);
			info.loadRefence();
		}
	}

	/**
	 * loadFromCache returns Object keys, so each key is turned into a Long by parsing its string
	 * form.
	 */
	protected Map<Long, DynamicObject> getAccountMap(List<Long> accountIds) {
		Map<Long, DynamicObject> result = new HashMap<>(accountIds.size());
		Map<Object, DynamicObject> map =
				BusinessDataServiceHelper.loadFromCache("bd_accountview",
						"id,masterid,number,accounttable,enddate,startdate", new QFilter("id", "in", accountIds).toArray());
		for (Entry<Object, DynamicObject> entry : map.entrySet()) {
			result.put(Long.parseLong(entry.getKey().toString()), entry.getValue());
		}
		return result;
	}

	/**
	 * 加载必要的属性
	 * @param schemeDyn
	 */
	private void beforeGenVoucher(DynamicObject schemeDyn) {
		this.initField(schemeDyn);
	}

	/**
	 * 每个方案生成凭证后的日志打印
	 * @param schemeDyn
	 * @param voucherInfos
	 */
	private void logVchGeneratedOnScheme(DynamicObject schemeDyn, List<VoucherInfo> voucherInfos) {
		if (voucherInfos == null) {
			return;
		}
		if (!DebugTrace.enable()) {
			return;
		}
		// The entity type of the ending-process scheme supplies the field name that holds the
		// scheme number printed in the log.
		BillEntityType entityType = (BillEntityType) (Object) MetadataServiceHelper
				.getDataEntityType(this.getEndingProcessType());
		// 结账方案的编码属性
		String numProp = entityType.getBillNo();
		long logStart = System.currentTimeMillis();
		// DebugTrace is checked again for each voucher, so tracing switched off mid-loop stops
		// further output.
		voucherInfos.forEach(voucher -> {
			if (DebugTrace.enable()) {
				logger.info(String.format("scheme \"%s\" will generate the voucher before save:\n" + voucher.toString(),
						schemeDyn.get(numProp)));
			}
		});
		long logEnd = System.currentTimeMillis();
		logger.info("[trans_pl_huge_rows][log_voucher_time]凭证日志打印耗时: {} ms", logEnd - logStart);
	}

	/**
	 * 将期末结账动态属性finialProcessResult存入操作参数
	 * 将生成凭证的id存放到FinalProcessingVouchers中去
	 * @param operationResult
	 */
	private void addVchResultToOption(HashMap<Long, OperationResult> operationResult) {
		// Null save results are skipped, and each scheme id maps to a copy of its saved voucher
		// pks, serialized to base64 under "finialProcessResult". In merge mode every scheme of a
		// group shares one result, so the same voucher id appears under several schemes.
		Map<Long, List<Object>> scheme2vouchers =
				operationResult.entrySet().stream().filter(x -> x.getValue() != null).collect(
						Collectors.toMap(Map.Entry::getKey, x -> new ArrayList<>(x.getValue().getSuccessPkIds())));
		getOption().setVariableValue("finialProcessResult", SerializationUtils.serializeToBase64(scheme2vouchers));
		// 将本次期末处理生成的凭证id存入option
		List<Object> allVoucherIds = new LinkedList<>();
		for (List<Object> vouchers : scheme2vouchers.values()) {
			allVoucherIds.addAll(vouchers);
		}
		// "FinalProcessingVouchers" is set only when at least one voucher was saved; distinct()
		// removes the ids repeated across merged schemes.
		if (!allVoucherIds.isEmpty()){
			// 去重
			allVoucherIds = allVoucherIds.stream().distinct().collect(Collectors.toList());
			getOption().setVariableValue(
					"FinalProcessingVouchers", SerializationUtils.serializeToBase64(allVoucherIds));
		}
	}

	/**
	 * Resolves the account version in force for the given period, org and book type. Errors with
	 * code "acct" are rethrown with a location text and the account number, and all other errors
	 * pass through unchanged.
	 */
	protected DynamicObject getAccountOnCurPeriod(DynamicObject accountDyo, long orgID, long bookTypeID,
			DynamicObject periodDyo) {
		String accountNumber = accountDyo.getString("number");
		try {
			return AccountRefUtils.getCurVersionAccount(new AccountVersionReplaceParam(orgID, accountDyo.getLong(
					"masterid"), 0L, 0L, accountNumber, periodDyo, bookTypeID, accountDyo, 0L));
		} catch (KDBizException e) {
			// Location text stored in the thread cache under the account id; a missing value
			// becomes an empty string in the message.
			String locate = (String) ThreadCache.get(accountDyo.getLong("id"));
			if (e.getErrorCode().getCode().equals("acct")) {
				throw new KDBizException(ResManager.loadKDString("%1$s中的会计科目“%2$s”%3$s，请排查。",
						"AbstractFinalProcessingOperateService_4", "fi-gl-opplugin",
						new Object[]{Strings.nullToEmpty(locate), accountNumber, e.getMessage()}));
			}
			throw e;
		}
	}

	/**
	 * 为启用往来核算的科目所在分录设置到期日，即凭证所在会计期间的结束日期
	 * @param voucherInfo
	 * @param accountMap
	 */
	protected void setExpireDate(VoucherInfo voucherInfo, Map<Long, DynamicObject> accountMap) {
		// The voucher's period is loaded once, and both the account table and the end date used
		// below come from it.
		DynamicObject accountPeriodDyo =
				BusinessDataServiceHelper.loadSingleFromCache(voucherInfo.getPeriod(), "bd_period");
		long orgID = voucherInfo.getOrg();
		long bookTypeID = voucherInfo.getBookType();
		QFilter acCheckF = new QFilter("accheck", "=", true);
		Long acctTableID = AccountRefUtils.getCurPeriodAccountTableId(orgID, bookTypeID,
				(Long) accountPeriodDyo.getPkValue());
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(acCheckF);
		// Ids of accounts in that period's account table whose accheck flag is true.
		Set<Long> allACAccountIDs = AccountUtils.queryAccountIds(orgID, acctTableID, filters);
		StringBuilder errorMsg = new StringBuilder();
		for (VoucherEntryInfo entry : voucherInfo.getEntries()) {
			Long accountId = entry.getAccount();
			try {
				DynamicObject accountDyo = accountMap.get(accountId);
				// An entry whose account is in the accheck set gets the period's end date as its
				// expire date; other entries are left unchanged.
				if (allACAccountIDs.contains(accountDyo.getLong("id"))) {
					entry.setExpireDate(accountPeriodDyo.getDate("enddate"));
				}
			} catch (KDBizException e) {
				// 提示科目异常
				errorMsg.append(e.getMessage());
			}
		}
		// Caught messages are joined with no separator. The exception is raised only when the
		// joined text contains a semicolon, and toOperateErrorInfo later splits on semicolons into
		// separate error rows.
		if (errorMsg.toString().contains(";")) {
			throw new KDBizException(errorMsg.toString());
		}
	}

	/**
	 * 凭证保存后的业务处理
	 * @param operationResult
	 */
	public void afterSaveVoucher(HashMap<Long, OperationResult> operationResult) {
	}

	/**
	 * The framework's own data entities supply only the primary keys. The returned array holds
	 * what the cache load finds for those keys in this operation's bill entity, so rows that no
	 * longer exist are absent.
	 */
	private DynamicObject[] loadFullDynamicObjects(DynamicObject[] dataEntities) {
		List<Object> pks = Stream.of(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		QFilter pkFilter = new QFilter("id", "in", pks);
		String entityName = this.billEntityType.getName();
		return BusinessDataServiceHelper.loadFromCache(entityName, pkFilter.toArray()).values()
				.toArray(new DynamicObject[0]);
	}

	/**
	 * 保存操作结果
	 * 
	 * @param id
	 *            数据行的id
	 * @param msg
	 *            错误消息
	 */
	private void toOperateErrorInfo(Long id, String msg) {
		// Error row keyed by a bare id, used inside saveVoucherSingle where the scheme object is
		// not at hand.
		OperateErrorInfo oei = new OperateErrorInfo();
		oei.setMessage(msg);
		oei.setPkValue(id);
		oei.setErrorLevel(ErrorLevel.Error.name());
		// 提示消息无法定位时定位到具体操作的数据行
		oei.setErrorCode("not_format");
		this.getOperationResult().setSuccess(false);
		this.getOperationResult().addErrorInfo(oei);
	}

	protected void toOperateErrorInfo(DynamicObject dataEntity, String msg) {
		// One error row per semicolon-separated part, each formatted with the scheme; for example
		// "A;B" gives two rows with the same pk.
		String[] details = msg.split(";");
		OperationResult operationResult = this.getOperationResult();
		for (String detail : details) {
			OperateErrorInfo oei = new OperateErrorInfo();
			oei.setMessage(FinalProcessUtil.formatMessage(dataEntity, detail));
			oei.setPkValue(dataEntity.getPkValue());
			oei.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(oei);
		}
		// The overall message is cleared so only the per-row details are shown.
		operationResult.setMessage("");
		operationResult.setSuccess(false);
	}

	/**
	 * 生成凭证
	 * 
	 * @param dataEntity
	 * @return
	 */
	private List<VoucherInfo> produceVoucher(DynamicObject dataEntity) {
		// dataEntity is not passed on; constructVoucher builds from the fields initField set for
		// this same scheme just before.
		return this.constructVoucher();
	}

	/**
	 * 初始化主要涉及属性
	 * @param dataEntity
	 */
	public abstract void initField(DynamicObject dataEntity);

	/**
	 * 具体期末结账的业务逻辑
	 * 
	 * @return
	 */
	public abstract List<VoucherInfo> constructVoucher();

	/* 辅助功能的函数 */
	public DataSet getBalance(AccountBookInfo accountBookInfo, String selectField, QueryParam op, Date date) {
		// Queries balances for the book's org and book type over a single period, from periodID to
		// periodID, in the account table valid for that period.
		long orgId = accountBookInfo.getOrgId();
		long bookStypeId = accountBookInfo.getBookTypeId();
		long periodID = accountBookInfo.getCurPeriodId(this.specifiedPeriodId);
		long accountTableID = AccSysUtil.getCurPeriodAccountTableId(orgId, bookStypeId, periodID);
		// These flags overwrite whatever the caller set on op, so zero balances and non-leaf
		// accounts are always excluded here.
		op.setZeroBalNoDisplay(true);
		op.setOnlyLeafAcctBal(true);
		return BalanceQueryExecutor.getInstance().getBalance(selectField, new Long[] {orgId}, bookStypeId,
				accountTableID, periodID, periodID, op);
	}

	/**
	 * Default returns null; subclasses that need a direction override it.
	 */
	public String getAccountDirection(DynamicObject account) {
		return null;
	}

	/**
	 * Default returns null; subclasses that need a rate override it.
	 */
	public DynamicObject getExchangeRate() {
		return null;
	}

	/**
	 * 保存前校验
	 * 
	 * @param voucherInfos
	 */
	public void saveVoucherValidator(Map<DynamicObject, List<VoucherInfo>> voucherInfos) {
		// Finds schemes with a null list, an empty list or a null first voucher. They are
		// collected into a separate map first, because removing from voucherInfos while streaming
		// its own entry set would fail.
		Map<DynamicObject, List<VoucherInfo>> emptyResult =
				voucherInfos.entrySet().stream()
						.filter(x -> x.getValue() == null || x.getValue().isEmpty() || x.getValue().get(0) == null).collect(
								HashMap::new, (m, x) -> m.put(x.getKey(), x.getValue()), Map::putAll);
		emptyResult.forEach((k, v) -> {
			toOperateErrorInfo(k, ResManager.loadKDString("生成凭证信息为空。", "AbstractFinalProcessingOperateService_0",
					"fi-gl-opplugin", new Object[0]));
			// Removes the entry from the caller's map, so the later save and merge steps no longer
			// see the scheme.
			voucherInfos.remove(k);
		});
	}

	/**
	 * @param voucherInfos 各个结账方案产生的凭证信息 successDyns 凭证生成成功的方案
	 * @return 方案id到凭证保存结果的映射
	 */
	public HashMap<Long, OperationResult> saveVoucher(Map<DynamicObject, List<VoucherInfo>> voucherInfos,
			List<DynamicObject> successDyns) {
		HashMap<Long, OperationResult> resultHashMap = new HashMap<>();
		// A null or empty map returns an empty result and leaves successDyns unchanged.
		if (voucherInfos == null || voucherInfos.isEmpty()) {
			return resultHashMap;
		}
		saveVoucherValidator(voucherInfos);
		// Merge mode is chosen whenever the option contains "MergeVoucherEntries", whatever its
		// value.
		if (this.getOption().containsVariable("MergeVoucherEntries")) {
			List<Tuple2<List<DynamicObject>, VoucherInfo>> mergeVoucherEntriesByHead =
					mergeVoucherEntriesByHead(voucherInfos);
			mergeVoucherEntriesByHead.forEach(v -> {
				List<Long> pks =
						v.t1.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
				List<VoucherInfo> vs = Collections.singletonList(v.t2);
				// The merged voucher's bill number is taken from the first scheme in its group.
				DynamicObject dyn = v.t1.get(0);
				String billNo = this.getBillNoByType(dyn);
				OperationResult operationResult = this.saveVoucherSingle(vs, billNo, true, pks.toArray(new Long[0]));
				// A group counts as successful only if the save succeeded and returned at least
				// one pk, and then all its schemes are added together.
				if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()) {
					successDyns.addAll(v.t1);
				}
				// Every scheme of the group maps to the same OperationResult object.
				for (Long pk : pks) {
					resultHashMap.put(pk, operationResult);
				}
				
			});
		} else {
			voucherInfos.forEach((k, v) -> {
				Long pkValue = (Long) k.getPkValue();
				String billNo = this.getBillNoByType(k);
				OperationResult operationResult = this.saveVoucherSingle(v, billNo, false, pkValue);
				// 将未格式化的错误信息按当前方案格式化
				this.getOperationResult().getAllErrorInfo().stream()
						.filter(operateErrorInfo -> StringUtils.isNotEmpty(operateErrorInfo.getErrorCode()) && "not_format".equals(operateErrorInfo.getErrorCode()))
						.forEach(errorInfo -> {
							errorInfo.setMessage(FinalProcessUtil.formatMessage(k, errorInfo.getMessage()));
							errorInfo.setErrorCode("");
						});
				// Success needs both a successful result and at least one saved pk; a scheme whose
				// vouchers were all skipped as empty is not added.
				if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()) {
					successDyns.add(k);
				}
				resultHashMap.put(pkValue, operationResult);
			});
		}
		return resultHashMap;
	}

	/**
	 * The field name for the bill number comes from the scheme's own entity type.
	 */
	private String getBillNoByType(DynamicObject dyn) {
		return dyn.getString(((BillEntityType) dyn.getDataEntityType()).getBillNo());
	}

	/**
	 * 将voucherInfos根据gruopKey合并
	 * 
	 * @param voucherInfos
	 * @return
	 */
	private List<Tuple2<List<DynamicObject>, VoucherInfo>>
			mergeVoucherEntriesByHead(Map<DynamicObject, List<VoucherInfo>> voucherInfos) {
		// key 为 gruopKey
		Map<String, List<Entry<DynamicObject, List<VoucherInfo>>>> collect =
				voucherInfos.entrySet().stream()
						.filter(x -> x.getValue() != null && !x.getValue().isEmpty() && x.getValue().get(0) != null)
						.collect(Collectors.groupingBy(x -> x.getValue().get(0).getGruopKey()));
		// 同一组内所有方案都要记录
		List<Tuple2<List<DynamicObject>, VoucherInfo>> result = new ArrayList<>(collect.size());
		// Groups by the group key of each scheme's first voucher; schemes filtered out here have
		// already been removed by saveVoucherValidator.
		for (List<Entry<DynamicObject, List<VoucherInfo>>> group : collect.values()) {
			List<DynamicObject> schemeDyns =
					group.stream().map(Entry::getKey).collect(Collectors.toList());
			List<VoucherInfo> mergeVoucherInfos = null;
			for (Entry<DynamicObject, List<VoucherInfo>> entry : group) {
				if (mergeVoucherInfos == null) {
					// The first scheme's own list is reused and later lists are appended to it, so
					// that list in voucherInfos grows as a side effect.
					mergeVoucherInfos = entry.getValue();
				} else {
					mergeVoucherInfos.addAll(entry.getValue());
				}
			}
			if (mergeVoucherInfos != null) {
				VoucherInfo mergeVoucherInfo = this.mergeVoucherEntries(mergeVoucherInfos);
				// For source type "1" the entries are sorted by account number and renumbered from
				// 1; for example accounts 6001 then 1001 become 1001 with seq 1 and 6001 with seq
				// 2.
				if (mergeVoucherInfo.getSourceType().equals("1")) {
					VoucherEntryCollection entries = mergeVoucherInfo.getEntries();
					entries.sort(Comparator.comparing(VoucherEntryInfo::getAccNumber));
					int i = 1;
					for (VoucherEntryInfo voucherEntryInfo : entries) {
						voucherEntryInfo.setSeq(i++);
					}
				}
				result.add(new Tuple2<>(schemeDyns, mergeVoucherInfo));
			}
		}
		return result;
	}

	/**
	 * 将若干个voucherInfo合并成一个voucherInfo
	 * 
	 * @param mergeVoucherInfos
	 * @return
	 */
	private VoucherInfo mergeVoucherEntries(List<VoucherInfo> mergeVoucherInfos) {
		// The first voucher takes in the entries of the others and is returned; callers pass only
		// non-empty lists.
		VoucherInfo voucherInfo = mergeVoucherInfos.get(0);
		for (int i = 1; i < mergeVoucherInfos.size(); i++) {
			VoucherInfo tempVoucherInfo = mergeVoucherInfos.get(i);
			voucherInfo.addEntries(tempVoucherInfo.getEntries());
		}
		// seq is renumbered 1..n on the converted object's "entries" collection after entries from
		// several vouchers have been joined.
		DynamicObjectCollection dyns = voucherInfo.toDynamicObject().getDynamicObjectCollection("entries");
		int i = 1;
		for (DynamicObject dyn : dyns) {
			dyn.set("seq", i++);
		}
		return voucherInfo;
	}

	/**
	 * 保存单条
	 * 
	 * @param voucherInfos
	 * @param ids
	 * @return
	 */
	private OperationResult saveVoucherSingle(List<VoucherInfo> voucherInfos, String billNo, boolean isMergeVoucher,
			Long... ids) {
		// 单个方案生成的凭证信息可能有多张
		List<DynamicObject> toSaveVoucherDyns = new ArrayList<>(1);
		List<Object> toSaveVoucherIds = new ArrayList<>(1);
		List<VoucherInfo> dbVoucherInfos = new ArrayList<>(1);
		// 整理要保存的凭证信息
		if (voucherInfos == null) {
			for (Long id : ids) {
				this.toOperateErrorInfo(id,
						ResManager.loadKDString("生成凭证信息为空。", "AbstractFinalProcessingOperateService_0", "fi-gl-opplugin", new Object[0]));
			}
			return this.getOperationResult();
		}
		int size = voucherInfos.size();
		for (int i = 0; i < size; i++) {
			VoucherInfo vo = voucherInfos.get(i);
			// 空值检查
			if (vo == null || vo.getEntries().size() == 0) {
				if (isMergeVoucher) {
					this.toOperateErrorInfo(ids[0],
							ResManager.loadKDString("合并生成凭证的科目金额为0，不需要生成凭证。",
									"AbstractFinalProcessingOperateService_2", "fi-gl-opplugin", new Object[0]));
					continue;
				} else if (vo == null || !vo.isBigEntryMode()) {
					for (Long id : ids) {
						this.toOperateErrorInfo(id,
								ResManager.loadKDString("科目金额为0，不需要生成凭证。",
										"AbstractFinalProcessingOperateService_1", "fi-gl-opplugin", new Object[0]));
					}
					continue;
				}
			}
			// Big-entry vouchers are appended by appendSave and saved later by pk; others become
			// dynamic objects for one batch save.
			if (vo.isBigEntryMode()) {
				vo.appendSave();
				toSaveVoucherIds.add(vo.getPK());
			} else {
				toSaveVoucherDyns.add(vo.toDynamicObject());
			}
			dbVoucherInfos.add(vo);
		}
		// One save on gl_voucher with no option covers every regular voucher collected above.
		OperationResult allOperationResult = OperationServiceHelper.executeOperate(
				"save", "gl_voucher",
				toSaveVoucherDyns.toArray(new DynamicObject[0]), null);
		// 大量分录单独保存
		if (!toSaveVoucherIds.isEmpty()) {
			// Big-entry vouchers are saved by id with sysvoucher and isFirstOperation set to true,
			// and the result is merged into the overall result.
			OperateOption option = OperateOption.create();
			option.setVariableValue("sysvoucher", Boolean.TRUE.toString());
			option.setVariableValue("isFirstOperation", Boolean.TRUE.toString());
			OperationResult idOperationResult = OperationServiceHelper.executeOperate(
					"save", "gl_voucher", toSaveVoucherIds.toArray(), option);
			allOperationResult.mergeOperateResult(idOperationResult);
			// 保存失败的删除头，防止出现空凭证
			for (Object voucherId : toSaveVoucherIds) {
				// A big-entry voucher not among the saved pks is deleted and dropped from
				// dbVoucherInfos, so updateSeq only sees vouchers that were saved.
				if (!idOperationResult.getSuccessPkIds().contains(voucherId)) {
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_voucher"),
							new Object[] {voucherId});
					dbVoucherInfos.removeIf(voucherInfo -> Objects.equals(voucherInfo.getPK(), voucherId));
				}
			}
		}
		// 更新已保存凭证的分录seq
		long updSeqStart = System.currentTimeMillis();
		this.updateSeq(dbVoucherInfos);
		long updSeqEnd = System.currentTimeMillis();
		logger.info("[trans_pl_huge_rows][updfseq_time]更新分录seq期间耗时: {} ms", updSeqEnd - updSeqStart);
		// Relations and adjust-rate logs are written for every scheme id against the same combined
		// result, so merged schemes all link to the merged voucher.
		for (Long id : ids) {
			this.saveAdjustRateLog(id, voucherInfos, allOperationResult);
			this.saveVoucherRelations(id, voucherInfos, allOperationResult);
		}
		// On failure each validation message, and then the overall message, is added to every id
		// as a "not_format" error row.
		if (!allOperationResult.isSuccess()) {
			ValidateResultCollection errList = allOperationResult.getValidateResult();
			for (ValidateResult err : errList.getValidateErrors()) {
				List<OperateErrorInfo> errorInfos = err.getAllErrorInfo();
				for (IOperateInfo r : errorInfos) {
					OperateErrorInfo infos = (OperateErrorInfo) r;
					for (Long id : ids) {
						this.toOperateErrorInfo(id, infos.getMessage());
					}
				}
			}
			for (Long id : ids) {
				this.toOperateErrorInfo(id, allOperationResult.getMessage());
			}
		}

		return allOperationResult;
	}

	/**
	 * 凭证保存后更新分录seq的扩展点，默认不处理
	 * 
	 * @param dbVoucherInfos 已保存的凭证信息
	 */
	protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {
	}

	/**
	 * 保存汇率调整日志
	 * 
	 * @param dataEntityid
	 * @param voucherInfos
	 * @param operationResult
	 */
	public void saveAdjustRateLog(long dataEntityid, List<VoucherInfo> voucherInfos,
			OperationResult operationResult) {
		// Nothing is written when no voucher was saved. The source type is read from the first
		// voucher only, and logs are built only for type "2".
		if (operationResult == null || operationResult.getSuccessPkIds().size() == 0) {
			return;
		}
		VoucherInfo info = voucherInfos.get(0);
		if (info.getSourceType().equals("2")) {
			Map<Long, List<DynamicObject>> map = this.getAdjustRateLogMap();
			List<DynamicObject> newAdjustRateDyns = new ArrayList<>();
			// Each saved voucher receives a copy of every log row for the scheme; for example 2
			// vouchers and 3 logs give 6 rows, all saved in one call.
			if (map.get(dataEntityid) != null) {
				List<DynamicObject> adjustRateDyns = map.get(dataEntityid);
				for (Object pkValue : operationResult.getSuccessPkIds()) {
					for (DynamicObject adjustRateDyn : adjustRateDyns) {
						DynamicObject newAdjustRateDyn = this.copyAdjustRateLog(adjustRateDyn);
						newAdjustRateDyn.set("voucherid", pkValue);
						newAdjustRateDyns.add(newAdjustRateDyn);
					}
				}
				SaveServiceHelper.save(newAdjustRateDyns.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Copies account, assist group, currency, unit and the two ending amounts into a new
	 * gl_adjustratelog object; a null input returns null.
	 */
	public DynamicObject copyAdjustRateLog(DynamicObject adjustRateLog) {
		if (adjustRateLog == null) {
			return null;
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("gl_adjustratelog");
		DynamicObject adjustRateLogDyn = new DynamicObject(type);
		adjustRateLogDyn.set("account_id", adjustRateLog.getLong("account_id"));
		adjustRateLogDyn.set("assgrp_id", adjustRateLog.getLong("assgrp_id"));
		adjustRateLogDyn.set("currency_id", adjustRateLog.getLong("currency_id"));
		adjustRateLogDyn.set("measureunit_id", adjustRateLog.getLong("measureunit_id"));
		adjustRateLogDyn.set("endfor", adjustRateLog.getBigDecimal("endfor"));
		adjustRateLogDyn.set("endlocal", adjustRateLog.getBigDecimal("endlocal"));
		return adjustRateLogDyn;
	}

	/**
	 * Default map is empty, so saveAdjustRateLog saves nothing unless a subclass supplies logs
	 * keyed by scheme id.
	 */
	public Map<Long, List<DynamicObject>> getAdjustRateLogMap() {
		return new HashMap<>();
	}

	/**
	 * 保存单据关联
	 * 
	 * @param id
	 * @param voucherInfos
	 * @param operationResult
	 */
	public void saveVoucherRelations(Long id, List<VoucherInfo> voucherInfos,
			OperationResult operationResult) {
		// Writes one gl_voucherrelation per saved voucher pk, with the voucher as target and the
		// scheme id as source; nothing is written when no pk was saved.
		if (operationResult == null || operationResult.getSuccessPkIds().size() == 0) {
			return;
		}
		VoucherInfo info = voucherInfos.get(0);
		List<DynamicObject> relations = new ArrayList<>(operationResult.getSuccessPkIds().size());
		for (Object pkValue : operationResult.getSuccessPkIds()) {
			DynamicObject voucherrelation = BusinessDataServiceHelper.newDynamicObject("gl_voucherrelation");
			voucherrelation.set("targentity", pkValue);
			voucherrelation.set("srcentity", id);
			// Source type "1" gives relation type "3"; every other source type gives "4".
			if (info.getSourceType().equals("1")) {
				voucherrelation.set("type", "3");
			} else if (info.getSourceType().equals("2")) {
				voucherrelation.set("type", "4");
			} else {
				voucherrelation.set("type", "4");
			}
			voucherrelation.set("iseffective", "1");
			// The period comes from the first voucher for all relations.
			voucherrelation.set("period", info.getPeriod());
			relations.add(voucherrelation);
		}
		SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
	}

	/**
	 * 凭证分录不为空时加入voucherInfos
	 *
	 * @param voucherInfos
	 * @param vch
	 * @return
	 */
	public List<VoucherInfo> preSaveVoucher(List<VoucherInfo> voucherInfos, VoucherInfo vch) {
		// Adds vch only when it has entries and returns the same list, so calls can be chained.
		this.isVchEmpty(vch, voucherInfos);
		return voucherInfos;
	}

	private void isVchEmpty(VoucherInfo debVch, List<VoucherInfo> voucherInfos) {
		if (!debVch.getEntries().isEmpty()) {
			voucherInfos.add(debVch);
		}
	}

	/**
	 * 凭证保存前最后操作
	 * 
	 * @param vch
	 */
	public void sortVoucherInfo(VoucherInfo vch) {
		this.sortVoucherEntryInfo(vch);
	}

	/**
	 * 按原顺序重建凭证分录集合
	 * 
	 * @param vch
	 */
	private void sortVoucherEntryInfo(VoucherInfo vch) {
		VoucherEntryCollection vchEntry = vch.getEntries();
		if (vchEntry.isEmpty()) {
			return;
		}
		// Entries are copied, cleared and added back in the same order; no comparator is applied.
		List<VoucherEntryInfo> veList = new ArrayList<>(vchEntry);
		vchEntry.clear();
		vchEntry.addAll(veList);
	}


	/**
	 * 获取科目的叶子节点
	 *
	 * @param ids
	 * @return
	 */
	protected HashSet<Long> getLeafAcct(Set<Long> ids) {
		// Returns only the ids whose view row has isleaf set; ids with no row, and a null query
		// result, add nothing.
		QFilter fparent = new QFilter("id", "in", ids);
		DynamicObjectCollection col = QueryServiceHelper.query("bd_accountview", "id,parent,level,isleaf",
				fparent.toArray());
		HashSet<Long> leafIds = new HashSet<>();
		if (col != null) {
			for (DynamicObject obj : col) {
				long acctId = obj.getLong("id");
				if (obj.getBoolean("isleaf")) {
					leafIds.add(acctId);
				}
			}
		}
		return leafIds;
	}

	/**
	 * 添加操作需要加载的属性
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The head properties from initPropsToPrepare are appended to the null-key list first, so
		// they are emitted together with any head properties already added through
		// putPropsToPrepare.
		this.initPropsToPrepare();
		List<PropertyKey> noneEntryProp = this.newPropToPrepare.getOrDefault(null, new LinkedList<>());
		noneEntryProp.addAll(propToPrepare);
		this.newPropToPrepare.put(null, noneEntryProp);
		List<String> res = e.getFieldKeys();
		String endingProcessType = this.getEndingProcessType();
		newPropToPrepare.forEach((entryProp, specifiedPropList) -> {
			// The null key is replaced by a PropertyKey for the scheme entity with empty strings,
			// and each property is then turned into a field key through
			// Constant.getSpecifiedKeyToPrepare.
			if (entryProp == null) {
				entryProp = new PropertyKey(endingProcessType, "", "");
			}
			for (PropertyKey prop : specifiedPropList) {
				res.add(Constant.getSpecifiedKeyToPrepare(entryProp, prop));
			}
		});
	}

	/**
	 * 初始化要加载属性的集合
	 */
	public void initPropsToPrepare() {
		// By default only the account book type and the voucher type are prepared; overrides can
		// add more.
		this.propToPrepare.add(EndingProcessConstant.Entity_AccountBookType);
		this.propToPrepare.add(EndingProcessConstant.Entity_VoucherType);
	}

	/**
	 * 往要加载属性的集合中塞入递归实体的属性
	 * @param entryProp
	 * @param specifiedProps
	 */
	public void putPropsToPrepare(PropertyKey entryProp, PropertyKey... specifiedProps) {
		// Each property is appended to the list for entryProp, which is created if absent, and
		// duplicates are kept; with no properties passed, no key is created.
		Arrays.stream(specifiedProps).forEach(specifiedProp -> {
			List<PropertyKey> propList = newPropToPrepare.getOrDefault(entryProp, new LinkedList<>());
			propList.add(specifiedProp);
			newPropToPrepare.put(entryProp, propList);
		});
	}

	/**
	 * 往要加载属性的集合中塞入递归实体的属性
	 * @param entryProp
	 * @param specifiedPropList
	 */
	public void putPropsToPrepare(PropertyKey entryProp, List<PropertyKey> specifiedPropList) {
		// Unlike the varargs form, an empty list still creates an entry for entryProp.
		List<PropertyKey> propList = this.newPropToPrepare.getOrDefault(entryProp, new LinkedList<>());
		propList.addAll(specifiedPropList);
		this.newPropToPrepare.put(entryProp, propList);
	}

	/**
	 * 获取结账类型
	 * @return
	 */
	public abstract String getEndingProcessType();
}
