/*
 * Checks a batch of vouchers before deletion and attaches an error message to each entity that
 * must not be deleted. A first loop runs per-voucher checks on the closed period, disabled book,
 * missing database row, status, review flag, the per-org auto-voucher rule and the balance-log
 * anomaly. Vouchers that pass every one of these checks are collected into an id list, an
 * id-to-entity map and sets of org ids and booked dates. Batch checks then run on those
 * collections: reciprocal write-off, and notices that are already checked. Distributed-transaction
 * checks and a collaboration-relation query follow; these cover every entity, including ones
 * already flagged. Account books are cached per call, and the org parameter is cached in a field.
 */
package kd.fi.gl.voucher.validate;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证删除校验
 */
public class VoucherDeleteValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(VoucherDeleteValidator.class);
	/**
	 * Caches the "autovouallowdel" parameter per org id. Because it is an instance field, values
	 * stay cached across validate calls on the same validator.
	 */
	private final Map<Long, Boolean> autoVouAllowDel = new HashMap<>();

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		setOperationName(ResManager.loadKDString("凭证删除", "VoucherDeleteValidator_0", "fi-gl-opplugin"));
	}

	private static IDAPService getDAPService() {
	    return GLServiceFactory.getService(IDAPService.class);
	}

	@Override
	public void validate() {
		// When the operation option carries "mechanism", the manual-delete restriction on source
		// type "4" is skipped further down.
		boolean mechanismDel = getOption().containsVariable("mechanism");

		// 从数据库获取状态
		Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);

		// 批量判断凭证对应的日志存不存在
		boolean checkBalLog = VoucherOption.checkBalLog();
		// The empty default means the anomaly check near the end of the loop matches nothing when
		// checkBalLog is off.
		Set<Long> submittedVchId = Collections.emptySet();
		if (checkBalLog) {
			// Only vouchers whose database status is "A" are checked for submitted balance logs.
			List<Long> tempIds = map.entrySet().stream().filter(e->"A".equals(e.getValue())).map(e-> e.getKey()).collect(Collectors.toList());
			submittedVchId = VoucherUtils.hasSubmittedVchId(tempIds);
		}
		
		List<Long> tempVoucherIdList = new ArrayList<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> tempVoucherIdDataEntityMap = new HashMap<>(dataEntities.length);
		List<String> businessIds = new ArrayList<>(dataEntities.length);
		// Caches each book by id so vouchers sharing a book load it only once; for example, 10
		// vouchers over 2 books cause 2 loads.
		Map<Long, DynamicObject> accountBookMap = new HashMap<>(8);
		Set<Long> orgIds = new HashSet<>();
		Set<Date> bookDates = new HashSet<>();
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			businessIds.add(voucher.getString("id"));
			Long bookId = voucher.getLong("book_id");
			DynamicObject book = accountBookMap.get(bookId);
			if (book == null) {
				book = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(voucher.getLong("book_id")), "gl_accountbook", "curperiod.id,enable");
				accountBookMap.put(bookId, book);
			}
			long curPeriodId =  book.getLong("curperiod.id");
			long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
			// Period ids are compared numerically. A voucher is rejected when its period id is
			// below the book's current period and is not among the open periods for its org and
			// book type.
			if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
				addMessage(entity,
						ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherDeleteValidator_1", "fi-gl-opplugin"),
						ErrorLevel.Error);
				// Every failing check ends with continue, so an entity gets at most one message
				// from this loop and stays out of the batch collections.
				continue;
			}
			String enable = book.getString("enable");
			if ("0".equals(enable)) {
				addMessage(entity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherDeleteValidator_2", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}
			long id = voucher.getLong("id");
			
			// A voucher loaded from the database that has no status row is reported as gone. A
			// voucher not loaded from the database falls back to its in-memory billstatus on the
			// next line.
			if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(id)) {
				addErrorMessage(entity, ResManager.loadKDString("该条数据不存在，可能已被删除。", "VoucherDeleteValidator_3", "fi-gl-opplugin"));
				continue;
			}
			
			String status = map.get(id) != null ? map.get(id) : voucher.getString("billstatus");
			// checkStatus returns true for any status other than A, B or D, so a voucher in status
			// "C" or with a null status is rejected here.
			if (checkStatus(status)) {
				addErrorMessage(entity, ResManager.loadKDString("暂存、提交或作废状态的凭证才允许删除。", "VoucherDeleteValidator_4", "fi-gl-opplugin"));
				continue;
			}

			if (voucher.getString("ischeck").equals("c")) {// 判断是否已复核
				addErrorMessage(entity, ResManager.loadKDString("已复核的凭证不允许删除。", "VoucherDeleteValidator_5", "fi-gl-opplugin"));
				continue;
			}

			if (!mechanismDel) {
				long orgId = voucher.getLong("org_id");
				boolean isAllowDel;
				// The first voucher of each org reads the parameter, which defaults to true, and
				// caches it. Later vouchers of that org reuse the cached value.
				if (autoVouAllowDel.get(orgId) == null) {
					isAllowDel = SystemParamHelper.getBooleanParam("autovouallowdel",
							orgId, true);
					autoVouAllowDel.put(orgId, isAllowDel);
				} else {
					isAllowDel = autoVouAllowDel.get(orgId);
				}
				// With the parameter false, vouchers of source type "4" are rejected, but only
				// when the operation is not a mechanism delete.
				if (!isAllowDel && "4".equals(voucher.getString("sourcetype"))) {
					addMessage(entity, ResManager.loadKDString("机制凭证不允许手工删除。", "VoucherDeleteValidator_6", "fi-gl-opplugin"),
							ErrorLevel.Error);
					continue;
				}
			}

			// 校验凭证数据状态是否异常
 			if (checkBalLog && submittedVchId.contains(entity.getBillPkId())) {
 				// Matches vouchers with status "A" that hasSubmittedVchId reported; they are
 				// flagged as being in an abnormal data state.
 				addMessage(entity,ResManager.loadKDString("凭证数据状态异常，操作失败。请联系管理员。", "VoucherDeleteValidator_10", "fi-gl-opplugin"),ErrorLevel.Error);
				continue;
 			}
			
			// Only vouchers that passed every check above reach these collections, so the batch
			// checks below ignore entities that already failed.
			tempVoucherIdList.add(id);
			orgIds.add(voucher.getLong("org_id"));
			bookDates.add(voucher.getDate("bookeddate"));
			tempVoucherIdDataEntityMap.put(id, entity);
		}
		// The surviving ids, together with their distinct org ids and booked dates, go to
		// isReciprocal; the returned ids are the write-off vouchers.
		Set<Long> reciIds = VoucherUtils.isReciprocal(tempVoucherIdList, orgIds, bookDates);
		//逐条报错
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			if (reciIds.contains(voucher.getLong("id")))  {
				addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不能删除。", "VoucherDeleteValidator_7", "fi-gl-opplugin"));
			}
		}
		// 批量查询，逐条报错
		tempVoucherIdList.removeAll(reciIds);
		// Reciprocal ids are removed first, so a written-off voucher does not also get the notice
		// error. Every remaining id has an entry in tempVoucherIdDataEntityMap, which the lookup
		// below relies on.
		Set<Long> noticeCheckedVoucherIdSet = NoticeUtils.getNoticeCheckedVoucherIdSet(tempVoucherIdList);
		for (Long id : noticeCheckedVoucherIdSet) {
			addErrorMessage(tempVoucherIdDataEntityMap.get(id),
					ResManager.loadKDString("存在已勾稽通知单，凭证不允许删除。", "VoucherDeleteValidator_9", GLApp.instance.oppluginModule()));
		}

		// businessIds holds the id of every entity, including those that failed earlier, so these
		// transaction errors can add to existing ones.
		if (!businessIds.isEmpty() && TccUtil.isDtxEnable()) {
			// Asks for unfinished distributed transactions of business type "voucher" among the
			// voucher ids passed as strings.
			List<String> list = TxCheckUtil.loadUnfinishedTx("voucher", businessIds);
			if (list != null && list.size() > 0) {
				for (ExtendedDataEntity entity : dataEntities) {
					DynamicObject voucher = entity.getDataEntity();
					if (list.contains(voucher.getString("id"))) {
						addErrorMessage(entity, ResManager.loadKDString("分布式事务进行中，无法删除。", "VoucherDeleteValidator_8", "fi-gl-opplugin"));
					}
				}
			}
			// Repeats the transaction check for the bills linked to these vouchers.
			checkDtxForBillId(businessIds);
		}

        // Builds a set of every entity's id, so duplicates are queried once.
        Set<Long> voucherIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toSet());
        if (!voucherIds.isEmpty()) {
            QFilter srcVoucherF = new QFilter("srcvoucherid", "in", voucherIds);
            // Collects the srcvoucherid values of matching gl_voucher_relation rows; any voucher
            // that appears there as a source is blocked.
            Set<Long> vchIDExistRelation = QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid", new QFilter[]{srcVoucherF}).stream()
                    .mapToLong(relationDyo -> relationDyo.getLong("srcvoucherid"))
                    .collect(HashSet::new, Set::add, AbstractCollection::addAll);

            Arrays.stream(dataEntities).filter(entity -> vchIDExistRelation.contains(entity.getBillPkId())).forEach(entity ->
                    addErrorMessage(entity, ResManager.loadKDString("存在凭证协同关系，不允许删除。", "VoucherDeleteValidator_12",
                            "fi-gl-opplugin")));
        }
    }

	/**
	 * Groups the DAP relations as bill type to bill id to voucher ids, and queries unfinished
	 * transactions per bill type under "dap_" plus the type. It then maps the unfinished bill ids
	 * back to their vouchers. For example, relation (type X, bill 7, voucher 100) with "7"
	 * reported unfinished for "dap_X" flags voucher "100".
	 */
	private void checkDtxForBillId(List<String> businessIds) {
		Map<String, Map<String, Set<String>>> billAndVchMap = new HashMap<>();
		//将voucherIds转换为Long类型
		Set<Long> voucherIds = businessIds.stream().map(Long::parseLong).collect(Collectors.toSet());
		BillToVchRelationDto voucherRelations = getDAPService().getBillToVchRelationDtoByVchIDSet(voucherIds);
		for (BillToVchRelationDto.BillToVoucherRelation voucherRelation : voucherRelations) {
			Long voucherId = voucherRelation.getVoucherId();
			// Relations that carry voucher id 0 are skipped and never reach the map.
			if (voucherId != 0) {
				billAndVchMap.computeIfAbsent(voucherRelation.getBillType(), billType -> new HashMap<>())
						.computeIfAbsent(String.valueOf(voucherRelation.getBillId()), vchId -> new HashSet<>())
						.add(String.valueOf(voucherRelation.getVoucherId()));
			}
		}
		Map<String, List<String>> unfinishedIdMap = new HashMap<>();
		for (Map.Entry<String, Map<String, Set<String>>> entry : billAndVchMap.entrySet()) {
			List<String> billIds = TxCheckUtil.loadUnfinishedTx("dap_" + entry.getKey(),
					new ArrayList<>(entry.getValue().keySet()));

			if (null != billIds && !billIds.isEmpty()) {
				unfinishedIdMap.put(entry.getKey(), billIds);
			}
		}
		if (!unfinishedIdMap.isEmpty()) {
			Set<String> vchIds = new HashSet<>();
			for (Map.Entry<String, List<String>> entry : unfinishedIdMap.entrySet()) {
				for (String unfinishedId : entry.getValue()) {
					// Each unfinished bill id returned for a type is looked up in that type's
					// group, and all voucher ids under it are added.
					Map<String, Set<String>> billIdAndVchIds = billAndVchMap.get(entry.getKey());
					if (null != billIdAndVchIds){
						vchIds.addAll(billIdAndVchIds.get(unfinishedId));
					}
				}
			}

			if (!vchIds.isEmpty()) {
				for (ExtendedDataEntity entity : dataEntities) {
					DynamicObject voucher = entity.getDataEntity();
					if (vchIds.contains(voucher.getString("id"))) {
						addErrorMessage(entity, ResManager.loadKDString("凭证关联的“单据ID”还在分布式事务中,禁止删除。", "VoucherDeleteValidator_11", "fi-gl-opplugin"));
					}
				}
			}
			// Logs the unfinished bill ids per type only when at least one was found.
			logger.info("BillIds in UnfinishedTx: {}", unfinishedIdMap);
		}
	}

	/**
	 * Returns true for a status that blocks deletion, meaning anything other than "B", "A" or "D",
	 * including null.
	 */
	private boolean checkStatus(String status) {
		return !"B".equals(status) && !"A".equals(status)
				&& !"D".equals(status);
	}

}
