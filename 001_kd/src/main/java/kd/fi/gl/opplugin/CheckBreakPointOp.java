/*
 * Renumbers the vouchers of an organization, book type and period so that the numbers built from
 * the organization's voucher code rule run without gaps, and records each change as a voucher
 * breakpoint record. beginOperationTransaction resolves and validates each incoming voucher, then
 * takes the ClosePeriod lock for its organization and book type and hands adjustBreakPoint to it.
 * adjustBreakPoint processes each organization, book type and period key once per plugin instance,
 * loads the code rule and its sort fields, and calls adjustByOrgPeriod. That method streams the
 * vouchers, works out the expected number per sort-item group, hands changed numbers in pages to
 * SaveVoucherThread tasks and waits for all of them. It then updates the code rule's
 * maximum-number and gap tables in a separate transaction.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class CheckBreakPointOp extends AbstractOperationServicePlugIn{
	private static final Log LOGGER = LogFactory.getLog(CheckBreakPointOp.class);
	/**
	 * Number of changed vouchers collected before one batch is handed to a SaveVoucherThread task.
	 */
	private static final int PAGESIZE = 20000;
	/**
	 * Upper bound on a regenerated voucher number's length; any longer number stops the whole
	 * period with an error.
	 */
	private static final int NUMLEN = 30;
	/**
	 * Keys made of organization, book type and period ids joined with no separator, already
	 * processed by this plugin instance, so that several vouchers from one period trigger only one
	 * renumbering.
	 */
	private final LinkedHashSet<String> list = new LinkedHashSet<>();

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// 清空操作成功的id列表
		getOperationResult().getSuccessPkIds().clear();
		for(DynamicObject dataEntity : dataEntities){
			DynamicObject voucher;
			String id = dataEntity.getString("id");
			// An id of "0" marks an unsaved entity, which is used as passed; any other id is
			// reloaded in full from gl_voucher.
			if(!"0".equals(id)) {
				voucher = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("gl_voucher"));
			}else{
				voucher = dataEntity;
			}
			// Each failed check returns from the loop, so later entities in the same call are not
			// processed.
			if(voucher == null) {
				operationResult.setSuccess(false);
				operationResult.setMessage(ResManager.loadKDString("传入的凭证不存在。","CheckBreakPointOp_0","fi-gl-opplugin"));
				return;
			}
			if(voucher.get("org") == null){
				operationResult.setSuccess(false);
				operationResult.setMessage(ResManager.loadKDString("传入时组织无法获取。","CheckBreakPointOp_1","fi-gl-opplugin"));
				return;
			}
			if(voucher.get("period") == null){
				operationResult.setSuccess(false);
				operationResult.setMessage(ResManager.loadKDString("传入时期间无法获取。","CheckBreakPointOp_2","fi-gl-opplugin"));
				return;
			}
			if(voucher.get("booktype") == null){
				operationResult.setSuccess(false);
				operationResult.setMessage(ResManager.loadKDString("传入时账簿类型无法获取。","CheckBreakPointOp_3","fi-gl-opplugin"));
				return;
			}
            String org;
            String curperiod;
            String bookstype;
            // The shape of org decides how all three values are read, so period and booktype are
            // taken to be references too when org is one, and raw ids otherwise.
            if(voucher.get("org") instanceof DynamicObject){
                org = ((DynamicObject) voucher.get("org")).getString("id");
                curperiod = ((DynamicObject) voucher.get("period")).getString("id");
                bookstype = ((DynamicObject) voucher.get("booktype")).getString("id");
            }else{
                org = voucher.getString("org");
                curperiod = voucher.getString("period");
                bookstype = voucher.getString("booktype");
            }
            // org and bookstype must parse as longs or a NumberFormatException is thrown. The
            // adjustment is passed as a callback, and a false result is reported as the book
            // already being adjusted.
            boolean locked = Lock.tryLock(Long.parseLong(org), Long.parseLong(bookstype), LockKey.ClosePeriod,() -> adjustBreakPoint(org, curperiod, bookstype, voucher));
			//获取锁失败
			if(!locked){
			    operationResult.setSuccess(false);
			    operationResult.setMessage(ResManager.loadKDString("当前账簿正在调整断号请稍后再试。", "CheckBreakPointOp_100", GLApp.instance.oppluginModule()));
            }
		}
	}

	/**
	 * Runs under the ClosePeriod lock and reports failures through operationResult instead of
	 * throwing, because it catches every exception raised by adjustByOrgPeriod.
	 */
	private void adjustBreakPoint(String org, String curperiod, String bookstype, DynamicObject voucher) {
        Map<String, Object> map = new HashMap<>(10);
        //如果已经计算该期间，直接返回
        if (list.contains(org + bookstype + curperiod)) {
            return;
        }
        //记录当前已经计算的期间
        list.add(org + bookstype + curperiod);
        //加到map中，给后面使用
        map.put("orgId", org);
        map.put("period", curperiod);
        map.put("booktype", bookstype);
        // A null code rule means the organization has none set up for this lookup; the error is
        // added without touching the processed-key set, which already holds the key.
        CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(Long.valueOf(Long.parseLong(org)), "B");
        //如果没有找到该组织对应的编码规则，提示并返回
        if(coderule == null){
            this.operationResult.setSuccess(false);
            kd.bos.entity.operate.result.OperateErrorInfo error = new kd.bos.entity.operate.result.OperateErrorInfo();
            error.setMessage(ResManager.loadKDString("该组织没有设置凭证提交编码规则，请设置编码规则。","CheckBreakPointOp_4","fi-gl-opplugin"));
            this.operationResult.addErrorInfo(error);
            return;
        }

        //先判断条件
        boolean condition = VoucherNumberUtils.isOnlyForSubmit(coderule);
        // The flag rides in the parameter map that adjustByOrgPeriod passes to the voucher query.
        map.put("condition", condition);
        // 获取编码显示内容
        DynamicObjectCollection entries = GLBreakPointUtil.getCodeRuleEntry(coderule);

        //获取各项对应的值属性
        List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(entries);
        //获取给编码排序的字段
        List<Map<String, String>> issortitemFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes, false);
        // 获取额外排序字段
        List<Map<String, String>> issortitemTrueFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes, true);

        try {
            long tick = System.currentTimeMillis();
            adjustByOrgPeriod(map, issortitemFields, issortitemTrueFields,
                    codeRuleEntryAttributes, coderule, voucher);
            LOGGER.info("checkBreakPoint_adjustByOrgPeriod cost:" + (System.currentTimeMillis() - tick));
        } catch (Exception e) {
            LOGGER.error(voucher.get("org")+": 执行断号调整失败", e);
            this.operationResult.setMessage(GLUtil.printError(e));
            this.operationResult.setSuccess(false);
        }
    }

	/**
	 * Copies the voucher row into a new breakpoint object, then stamps the current user and time
	 * and sets both the current and new number to the regenerated one.
	 */
	private DynamicObject buildVoucherBreakPointFromRow(Row voucherRow, MainEntityType voucherBreakPointType,
			Date curtime, String newvoucherno) {
		DynamicObject voucherBreakPoint = BreakPointCommonUtil.buildVoucherBreakPointFromRow(voucherRow,voucherBreakPointType);

		voucherBreakPoint.set("adjuster", RequestContext.get().getCurrUserId());// 调整人
		voucherBreakPoint.set("adjustdate", curtime); // 调整时间
		// 当前凭证号、新凭证号均为调整后的凭证号
		voucherBreakPoint.set("curvoucherno", newvoucherno);
		voucherBreakPoint.set("newvoucherno", newvoucherno);
		return voucherBreakPoint;
	}

	// 按单个期间检查断号
	private void adjustByOrgPeriod(Map<String, Object> paramMap, List<Map<String, String>> issortitemFields,
                                   List<Map<String, String>> issortitemTrueFields,
                                   List<HashMap<String, String>> codeRuleEntryAttributes,
								   CodeRuleInfo coderule, DynamicObject voucher) {
        List<Future<Boolean>> resultList = new ArrayList<>();
        // The bookeddateorder option must be present and numeric; otherwise parseInt throws, and
        // adjustBreakPoint reports that as a failure.
        int dateordertype = Integer.parseInt(getOption().getVariableValue("bookeddateorder"));
        long startTick = System.currentTimeMillis();
        try (DataSet voucherDataset = GLBreakPointUtil.queryVoucherDataset(paramMap, codeRuleEntryAttributes, null, 1, 1, dateordertype)) {
            //没有凭证，跳出
            if (!voucherDataset.hasNext()){
            	LOGGER.info( String.format(ResManager.loadKDString("%1$s组织在%2$s%3$s期间没有需要检查的凭证。",
						"CheckBreakPointOp_5","fi-gl-opplugin"),
						voucher.get("org") instanceof DynamicObject ? ((DynamicObject) voucher.get("org")).getString("name"): voucher.get("org"),
						voucher.get("booktype") instanceof DynamicObject ? ((DynamicObject) voucher.get("booktype")).getString("name")  : voucher.get("booktype"),
						voucher.get("period") instanceof DynamicObject ? ((DynamicObject) voucher.get("period")).getString("name")  : voucher.get("period")));
                return;
            }
            //存实际生成的编码规则序号
            Map<String, Integer> itemSortSerialmap = new HashMap<>();
            // 凭证最大流水号
            Map<String, Integer> maxSerialmap = new HashMap<>();
            List<Object[]> paramList = new LinkedList<>();
            List<DynamicObject> voucherBreakPointList = new LinkedList<>();
            MainEntityType voucherBreakPointType = EntityMetadataCache.getDataEntityType("gl_voucherbreakpoint");
            Date curtime = new Date();
            while (voucherDataset.hasNext()) {
                // The size is checked before the next row is added, so each full batch holds
                // exactly PAGESIZE entries. New lists are created after submitting, so the running
                // task keeps the old ones.
                if (paramList.size() == PAGESIZE) {
                    Future<Boolean> future = ThreadService.submit(new SaveVoucherThread(paramList, voucherBreakPointList)
                            , TaskType.GL_CHECK_POINT_SAVE_VOUCHER);
                    resultList.add(future);
                    paramList = new LinkedList<>();
                    voucherBreakPointList = new LinkedList<>();
                }
                Object[] params = new Object[2];
                Row row = voucherDataset.next();
                String number = row.getString("billno");
                StringBuilder issortitemValues = new StringBuilder();
                // 会计区间额外排序字段
                Map<String, Object> voucherInfo = new HashMap<>(issortitemTrueFields.size());
                for (Map<String, String> fieldmap : issortitemTrueFields){
                    String field = fieldmap.get("valueatribute");
                    voucherInfo.put(field, row.get(field));
                }
                // Group key example: sort values "2024" and "01" give "2024_split_01".
                for (Map<String, String> fieldmap : issortitemFields) {
                    if(issortitemValues.length() != 0){
                        issortitemValues.append("_split_");
                    }
                    issortitemValues.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
                }

                String issortitemvalue = issortitemValues.toString();
                if(StringUtils.isEmpty(issortitemvalue)){
                    // A rule with no sort items would give an empty key, so all such vouchers
                    // share the single key "_split_".
                    issortitemvalue = "_split_";
                }
                // Serials start at 1 in each group and follow the dataset order, so three vouchers
                // in one group get 1, 2 and 3, and the map ends at 4.
                int curSerial = itemSortSerialmap.get(issortitemvalue) == null ? 1 : itemSortSerialmap.get(issortitemvalue);
                Map<String, String> resetResult = GLBreakPointUtil.resetBreakNumber(coderule.getId(), String.valueOf(curSerial), voucherInfo);
                String resetNumber = resetResult.get("resetNumber");
                // 凭证编号长度大于NUMLEN定义的长度
                if (resetNumber.length() > NUMLEN) {
                    operationResult.setSuccess(false);
                    String message = String.format(
                            ResManager.loadKDString("按编码规则生成的编码为%1$s,长度大于凭证编码规定长度%2$d，请重新设置编码规则。",
									"CheckBreakPointOp_7",
									"fi-gl-opplugin"),resetNumber,
                            NUMLEN);
                    kd.bos.entity.operate.result.OperateErrorInfo error = new kd.bos.entity.operate.result.OperateErrorInfo();
					error.setLevel(ErrorLevel.Error);
					error.setMessage(message);
					this.operationResult.addErrorInfo(error);
					this.operationResult.setMessage(message);
                    return;
                }
                int indexOfSerial = Integer.parseInt(resetResult.get("indexOfSerial"));
                int lengthOfSerial = Integer.parseInt(resetResult.get("lengthOfSerial"));
                // The index and length from resetResult locate the serial segment inside the
                // regenerated number, and they are used to check the existing number against it.
                boolean ismatch = GLBreakPointUtil.isMatchCodeRule(number, resetNumber, indexOfSerial, lengthOfSerial);
                if(ismatch) {
                    // 记录该排序项下已有编号的最大流水号
                    int maxSerial = Integer.parseInt(number.substring(indexOfSerial, indexOfSerial + lengthOfSerial));
                    if (maxSerialmap.get(issortitemvalue) == null) {
                        maxSerialmap.put(issortitemvalue, maxSerial);
                    } else if (maxSerialmap.get(issortitemvalue) < maxSerial) {
                        maxSerialmap.put(issortitemvalue, maxSerial);
                    }
                }
                // 若新旧编号不同，则加入待保存集合
                if (!Objects.equals(resetNumber, number)) {
                    long vid = row.getLong("id");
                    params[0] = resetNumber;
                    params[1] = vid;
                    paramList.add(params);
					DynamicObject voucherBreakPoint = buildVoucherBreakPointFromRow(row, voucherBreakPointType, curtime, resetNumber);
					voucherBreakPointList.add(voucherBreakPoint);
                }
                // The serial advances for every voucher, changed or not, so vouchers that already
                // have the right number still take their place in the sequence.
                itemSortSerialmap.put(issortitemvalue, curSerial + 1);
                // 最后一批
                if (!voucherDataset.hasNext()) {
	                Future<Boolean> future = ThreadService.submit(new SaveVoucherThread(paramList, voucherBreakPointList)
                               , TaskType.GL_CHECK_POINT_SAVE_VOUCHER);
                    resultList.add(future);
                }
            }

	        try {
		        // Waits for every save task in order; the first failure is wrapped in a
		        // RuntimeException, which adjustBreakPoint turns into an error message.
		        for (Future<Boolean> task : resultList) {
		        	task.get();
		        }
	        } catch (Exception e) {
                throw new RuntimeException(e);
	        }

            LOGGER.info("finished_adjust_period cost:" + (System.currentTimeMillis() - startTick));

            long delTick = System.currentTimeMillis();

            //加写库事务
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (Map.Entry<String, Integer> entry : itemSortSerialmap.entrySet()) {
                        Integer serial = entry.getValue();
                        // Each stored value is the next serial to hand out, so serial - 1 is the
                        // last one used: a group that ended at 4 gets a maximum of 3.
                        if (serial != null && serial > 0) {
                            // 清理断号表中的断号
                            CodeRuleServiceHelper.consumeIntermitNumber(coderule, entry.getKey(), -1);
                            // 更新最大流水号，失败则重置
                            boolean success = CodeRuleServiceHelper.updateNumber(coderule, entry.getKey(), serial - 1);
                            // When the normal update reports failure, the rule's signer for this
                            // key is reset directly to the same last-used serial.
                            if (!success) {
                                CodeRuleSignerFactory.newInstance(coderule).reset(coderule.getId(), entry.getKey(),
                                        serial - 1);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error(ex);
                    // 编码规则状态不一致，回滚事务
                    txHandle.markRollback();
                    throw new KDBizException(ResManager.loadKDString("编码规则最大号表及断号表数据处理异常，请手工处理。",
														"CheckBreakPointOp_8",
														GLApp.instance.oppluginModule()));
                }
            }
            LOGGER.info("consume_intermit_number cost:" + (System.currentTimeMillis() - delTick));
            // Both timings are measured from the same start point and cover the whole code-rule
            // update block.
            LOGGER.info("recycle_number cost:" + (System.currentTimeMillis() - delTick));
        }
    }
}
