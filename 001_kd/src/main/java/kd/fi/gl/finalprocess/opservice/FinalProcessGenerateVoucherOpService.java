/*
 * Runs a voucher-generating operation over a batch of scheme records. A service chosen by entity
 * name builds vouchers for each scheme, and null or entry-less results are dropped. The remaining
 * vouchers are saved, either per scheme or merged by group key. Relation records are then saved
 * and the service writes back. All steps share the fields below: pk2successSchemes starts with
 * every loaded scheme and loses each one that gets an error, and at the end only the survivors are
 * handed back as the operation's data entities. Progress counters go to a distributed cache under
 * page-prefixed keys, and the saved voucher ids are put into the operation options.
 */
package kd.fi.gl.finalprocess.opservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.finalprocess.opservice.validator.GenerateVoucherVaildatorFactory;

public class FinalProcessGenerateVoucherOpService extends AbstractOperationServicePlugIn {
	/**
	 * Chosen by entity name in beginOperationTransaction; when none exists the whole generation is
	 * skipped.
	 */
	private IGenerateVoucherService service;

	/**
	 * Scheme pk to scheme; every error reported through addOperateErrorInfo removes its scheme, so
	 * what remains becomes the operation's data entities.
	 */
	private Map<Object, DynamicObject> pk2successSchemes;
	/**
	 * One entry per successful voucher save; beginSaveVoucherOperation leaves it non-null,
	 * possibly an empty immutable list, so later steps can iterate it.
	 */
	private List<GenerateVoucherReslutInfo> genreateSuccessResults;
	/**
	 * Scheme to its generated vouchers; pruned in baforeSaveVoucherOperation before anything is
	 * saved.
	 */
	private Map<DynamicObject, List<VoucherInfo>> all_scheme2vouchers;

	protected DistributeSessionlessCache progressCache;

	{
		// A distributed cache keyed by the current account id, so the progress written here can be
		// read outside this operation instance.
		progressCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");
	}

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String entityName = billEntityType.getName();
        // Only entity names with a registered validator get one; the rest run without an extra
        // validator.
        AbstractValidator generateVoucherVaildator = GenerateVoucherVaildatorFactory.getGenerateVoucherVaildator(entityName);
        if(generateVoucherVaildator != null){
            e.addValidator(generateVoucherVaildator);
        }
    }
	
	private DynamicObject[] loadFullDynamicObjects(DynamicObject[] dataEntities){
		// Looks up every incoming pk with one "in" filter and returns whatever records the cache
		// load finds, so a pk with no record is silently absent.
		List<Object> pks = Stream.of(dataEntities).map(x->x.getPkValue()).collect(Collectors.toList());  
		 QFilter pkFilter = new QFilter("id", "in", pks);  
		 String entityName = billEntityType.getName();
		 Collection<DynamicObject> dynamicObjects=BusinessDataServiceHelper.loadFromCache(entityName, pkFilter.toArray()).values();
		 return dynamicObjects.toArray(new DynamicObject[0]);
	}
	
	@SuppressWarnings("unchecked")
    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String entityName = billEntityType.getName();
		service = GenerateVoucherServiceFactory.getGenerateVoucherService(entityName);
		// No service for this entity means no vouchers are generated and the data entities are
		// left unchanged.
		if(service == null){
            return;
        }
		
		
		DynamicObject[] localDataEntities = loadFullDynamicObjects(args.getDataEntities());
		if(localDataEntities == null || localDataEntities.length == 0){
			return;
		}
		// Keys are unique because the records come from an id lookup; toMap would throw on a
		// duplicate.
		pk2successSchemes = Stream.of(localDataEntities).collect(Collectors.toMap(x->x.getPkValue(), x->x));

		all_scheme2vouchers = new HashMap<DynamicObject, List<VoucherInfo>>(localDataEntities.length);
		
		// Progress keys are prefixed with the page id, or carry no prefix when the option is
		// absent; for example 3 schemes give amountScheme=3 and completeScheme counting 0, 1, 2,
		// 3.
		String pageId = getOption().containsVariable("pageId") ? getOption().getVariableValue("pageId") : "";
		setProgressCache(pageId + "amountScheme", String.valueOf(localDataEntities.length));
		Long completeScheme = 0L;
		setProgressCache(pageId + "completeScheme", String.valueOf(completeScheme));
		// 1.生成凭证
		for (DynamicObject schemeDyn : localDataEntities) {
			try{
				List<VoucherInfo> singleSchemeVoucherInfos = service.generateVoucher(schemeDyn,operateOption);
				all_scheme2vouchers.put(schemeDyn, singleSchemeVoucherInfos);
			}catch (Exception e){
				// Only GLException is a per-scheme business failure: it marks that scheme failed
				// and the loop goes on, while any other exception aborts the whole operation.
				if(!(e instanceof GLException)){
					throw e;
				}
				addOperateErrorInfo(schemeDyn, e.getMessage());
			}
			// Counted for failed schemes too, so completeScheme reaches amountScheme unless an
			// unexpected exception ends the loop.
			setProgressCache(pageId + "completeScheme", String.valueOf(++completeScheme));
        }
		
		setProgressCache(pageId + "progress", "99");
		// 2.保存凭证 ，回写继续进行
		try (TXHandle tx = TX.requiresNew()) {
			try {
				baforeSaveVoucherOperation();
				beginSaveVoucherOperation();
				endSaveVoucherOperation();
			    // 保存凭证之后记录凭证id
	            afterSaveVoucherOperation();
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		
		// Schemes that got any error were removed from the map, so later operation stages see only
		// successful schemes.
		args.setDataEntities(pk2successSchemes.values().toArray(new DynamicObject[0]));
	}

	/**
	 * Every message here also removes the scheme from pk2successSchemes, so a scheme with one
	 * empty voucher is reported failed even though its other vouchers stay in the save list.
	 */
	private void baforeSaveVoucherOperation(){
		Iterator<Entry<DynamicObject, List<VoucherInfo>>> iterator = all_scheme2vouchers.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<DynamicObject, List<VoucherInfo>> entry = iterator.next();
			DynamicObject schemeDyn = entry.getKey();
			List<VoucherInfo> voucherInfos = entry.getValue();
			if(voucherInfos == null){
				addOperateErrorInfo(schemeDyn, ResManager.loadKDString("该方案未生成凭证，请检查方案配置。", "FinalProcessGenerateVoucherOpService_0", "fi-gl-opplugin"));
				iterator.remove();
				continue;
			}
			
			Iterator<VoucherInfo> voucherInfoIterator = voucherInfos.iterator();
			while(voucherInfoIterator.hasNext()){
				VoucherInfo voucherInfo = voucherInfoIterator.next();
				if(voucherInfo == null || voucherInfo.getEntries() == null || voucherInfo.getEntries().isEmpty()){
					addOperateErrorInfo(schemeDyn, ResManager.loadKDString("该方案生成一张空分录凭证。", "FinalProcessGenerateVoucherOpService_1", "fi-gl-opplugin"));
					voucherInfoIterator.remove();
					continue;
				}
				voucherInfo.loadRefence();
			}
			
			if(voucherInfos.isEmpty()){
				addOperateErrorInfo(schemeDyn, ResManager.loadKDString("该方案生成凭证分录信息为空，请检查方案配置。", "FinalProcessGenerateVoucherOpService_2", "fi-gl-opplugin"));
				iterator.remove();
			}
		}
	}

	// 合并凭证分录时，分组键相同的多个方案的凭证会合并为一张凭证
	public void beginSaveVoucherOperation() {
		if (all_scheme2vouchers != null && !all_scheme2vouchers.isEmpty()) {
			if(this.getOption().containsVariable("MergeVoucherEntries")){
				List<Tuple2<Map<DynamicObject, List<VoucherInfo>>, VoucherInfo>> mergeVoucherInfos = mergeVoucher(all_scheme2vouchers);
				mergeVoucherInfos.forEach(mergeVoucherInfo->{
					List<VoucherInfo> voucherInfos = Collections.singletonList(mergeVoucherInfo.t2);
					for (VoucherInfo voucherInfo : voucherInfos) {
						setExpireDate(voucherInfo);
					}
					List<DynamicObject> voucherDyns = voucherInfos.stream().map(x->x.toDynamicObject()).collect(Collectors.toList());
					if(voucherDyns == null) return;
					saveVoucherOperation(voucherDyns, mergeVoucherInfo.t1);
				});
			}else{
				all_scheme2vouchers.forEach((k, voucherInfos)->{
					for (VoucherInfo voucherInfo : voucherInfos) {
						setExpireDate(voucherInfo);
					}
					List<DynamicObject> voucherDyns = voucherInfos.stream().map(x->x.toDynamicObject()).collect(Collectors.toList());
					if(voucherDyns == null) return;
					Map<DynamicObject, List<VoucherInfo>> singletonMap = Collections.singletonMap(k, voucherInfos);
					saveVoucherOperation(voucherDyns,singletonMap);
				});
			}
			
			// If no save succeeded the list is still null here; an empty list keeps
			// endSaveVoucherOperation and afterSaveVoucherOperation from failing on null.
			if(genreateSuccessResults == null){
				genreateSuccessResults = Collections.emptyList();
			}
		} else {
			genreateSuccessResults = Collections.emptyList();
		}
	}

	/**
	 * Entries whose account is flagged accheck in bd_accountview get the end date of the voucher's
	 * period as expire date. For example, with entries on accounts 11, 12 and 13 where only 12 is
	 * flagged, only the entries on 12 get the date. Nothing changes when no account is flagged or
	 * the period is not found.
	 */
	private void setExpireDate(VoucherInfo voucherInfo) {
		String fieldEntry = "entries";
		String fieldAccountId = "account_id";
		Set<Long> accounts = voucherInfo.toDynamicObject().getDynamicObjectCollection(fieldEntry).stream().map(x->x.getLong(fieldAccountId)).collect(Collectors.toSet());
		if(accounts.isEmpty()){
			return;
		}
		
		String filedAcCheck = "accheck";
		@SuppressWarnings("unchecked")
		List<Object> acAccounts = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("id", "in", accounts).and(new QFilter(filedAcCheck, "=", Boolean.TRUE)).toArray(), null, -1);
		if(acAccounts.isEmpty()){
			return;
		}
		
		String filedEndDate = "enddate";
		DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filedEndDate, new QFilter("id", "=", voucherInfo.getPeriod()).toArray());
		if(periodDyn == null){
			return;
		}
		
		Date date = periodDyn.getDate(filedEndDate);
		voucherInfo.getEntries().forEach(x->{
			if(acAccounts.contains(x.getAccount())){
				x.setExpireDate(date);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
    private void saveVoucherOperation(List<DynamicObject> voucherDyns,Map<DynamicObject, List<VoucherInfo>> scheme2vouchers){
		// Every scheme behind this save shares its outcome; on failure each gets the same error.
		DynamicObject[] pkVlaues = scheme2vouchers.keySet().toArray(new DynamicObject[0]);
		
		// A new transaction per save, so a failed save rolls back only its own vouchers and not
		// those of other schemes.
		try (TXHandle tx = TX.requiresNew()) {
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "gl_voucher",voucherDyns.toArray(new DynamicObject[0]),null);
			if(!operationResult.isSuccess()){
				List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
				// All error and validation messages are joined, one per line, into a single
				// message.
				String errorMsg = infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator()));
				addOperateErrorInfo(errorMsg,pkVlaues);
				tx.markRollback();
				operationResult.getSuccessPkIds().clear(); //全部视为保存失败
			}else if(operationResult.getSuccessPkIds().size() == 0){
				addOperateErrorInfo(ResManager.loadKDString("该方案未生成凭证。", "FinalProcessGenerateVoucherOpService_3", "fi-gl-opplugin"),pkVlaues);
			}else{
				addSuccessResult(operationResult,scheme2vouchers);
			}
		}
	}
	
	//按首张凭证的分组键对各方案的凭证分组，每组合并为一张凭证
	private List<Tuple2<Map<DynamicObject, List<VoucherInfo>>, VoucherInfo>> mergeVoucher(Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos){
		// Grouping uses only the group key of each scheme's first voucher, and all of that
		// scheme's vouchers join that group.
		Map<String, List<Entry<DynamicObject, List<VoucherInfo>>>> collect = scheme2voucherInfos.entrySet().stream()
		        //过滤可能出现的空凭证,后面会产生报错
		        .filter(x->x.getValue() != null && !x.getValue().isEmpty() && x.getValue().get(0) != null)
		        .collect(Collectors.groupingBy(x -> x.getValue().get(0).getGruopKey()));
		List<Tuple2<Map<DynamicObject, List<VoucherInfo>>, VoucherInfo>> result = new ArrayList<>(collect.size());
		
		for (List<Entry<DynamicObject, List<VoucherInfo>>> group : collect.values()) {
			// Keys come from a map's entries, so they are distinct and toMap cannot clash.
			Map<DynamicObject, List<VoucherInfo>> groupScheme2voucherInfos = group.stream().collect(Collectors.toMap(x->x.getKey(), x->x.getValue()));
			List<VoucherInfo> mergeVoucherInfos = new ArrayList<>();
			for (Entry<DynamicObject, List<VoucherInfo>> entry : group) {
				mergeVoucherInfos.addAll(entry.getValue());
			}
			if(mergeVoucherInfos == null || mergeVoucherInfos.isEmpty()){
				continue;
			}
			// The first voucher's copy supplies the header, and the entries of every other voucher
			// in the group are appended. For example, scheme A with vouchers of 3 and 2 entries
			// and scheme B with one of 4 entries, sharing a key, give one voucher of 9 entries.
			VoucherInfo voucherInfo = mergeVoucherInfos.get(0).copy();
			if(mergeVoucherInfos.size() > 1){
				for (int i = 1; i< mergeVoucherInfos.size(); i++) {
					VoucherInfo tempVoucherInfo = mergeVoucherInfos.get(i);
					voucherInfo.addEntries(tempVoucherInfo.getEntries());
				}
			}
			
			DynamicObjectCollection dyns = voucherInfo.toDynamicObject().getDynamicObjectCollection("entries");
			int i = 1;
			for (DynamicObject dyn : dyns) {
				// Renumbers entry seq from 1 across the merged voucher, for example 1 to 9 above.
				dyn.set("seq", i++);
			}
			result.add(new Tuple2<Map<DynamicObject, List<VoucherInfo>>, VoucherInfo>(groupScheme2voucherInfos,voucherInfo));
		}
		
		return result;
	}
	
	private void endSaveVoucherOperation(){
		// Relation records of all successful saves are stored in one batch, and write-back is
		// called even with an empty list.
		if(genreateSuccessResults != null && !genreateSuccessResults.isEmpty()){
			List<DynamicObject> relations = new ArrayList<>(10);
			genreateSuccessResults.stream().map(x->x.getVoucherRelationDyns()).forEach(x->relations.addAll(x));
			SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
		}
		service.writeBack(genreateSuccessResults);
	}
	
	private void afterSaveVoucherOperation() {
        // Maps each scheme pk to the voucher ids of the save that included it; in a merged save
        // every scheme of the group gets the same ids.
        Map<Object, List<Object>> scheme2vouchers = new HashMap<Object, List<Object>>(16);
        genreateSuccessResults.stream().filter(x -> x.getVoucherSaveResult() != null).forEach(x -> {
            x.getScheme2voucherInfos().keySet().forEach(k -> {
                scheme2vouchers.put(k.getPkValue(), new ArrayList<Object>(x.getVoucherSaveResult().getSuccessPkIds()));
            });
        });
        getOption().setVariableValue("finialProcessResult",
            SerializationUtils.serializeToBase64(scheme2vouchers));
        // 保存到option中的生成的凭证id集合
        List<Object> allVoucherIds = new LinkedList<Object>();
        for (List<Object> vouchers : scheme2vouchers.values()) {
            allVoucherIds.addAll(vouchers);
        }
        // Distinct drops the ids repeated across schemes of one merged group.
        allVoucherIds = allVoucherIds.stream().distinct().collect(Collectors.toList());
        getOption().setVariableValue("FinalProcessingVouchers",
            SerializationUtils.serializeToBase64(allVoucherIds));

    }

    private void addSuccessResult(OperationResult operationResult,Map<DynamicObject, List<VoucherInfo>> scheme2vouchers) {
		GenerateVoucherReslutInfo generateVoucherReslutInfo = new GenerateVoucherReslutInfo(scheme2vouchers,operationResult);

		// Created lazily on the first success; beginSaveVoucherOperation swaps in an empty list
		// only when none was created.
		if(genreateSuccessResults == null){
			genreateSuccessResults = new ArrayList<GenerateVoucherReslutInfo>(10);
		}
		genreateSuccessResults.add(generateVoucherReslutInfo);
	}

	private void addOperateErrorInfo(String errorMsg,DynamicObject... schemeDyns) {
		for (DynamicObject schemeDyn : schemeDyns) {
			addOperateErrorInfo(schemeDyn,errorMsg);
		}
	}

	private void addOperateErrorInfo(DynamicObject schemeDyn, String errorMsg) {
		addOperateErrorInfo(schemeDyn.getPkValue(),errorMsg);
	}
	
	private void addOperateErrorInfo(Object pkValue, String errorMsg) {
		// Removing the pk is how a scheme is excluded from the final data entities, and one error
		// marks the whole operation result unsuccessful.
		pk2successSchemes.remove(pkValue);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(errorMsg);
            errorInfo.setPkValue(pkValue);
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            getOperationResult().setSuccess(false);
            getOperationResult().addErrorInfo(errorInfo);
	}

	
	private void setProgressCache(String key,String value){
		this.progressCache.put(key,value);
	}
}
