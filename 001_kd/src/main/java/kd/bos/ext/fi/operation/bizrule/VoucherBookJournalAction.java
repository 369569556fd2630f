/*
 * Adds a validator that sends the selected voucher ids, the rule's action and the operate key to
 * the cas voucherbook service, and turns each returned message into an error on its voucher. When
 * the operation transaction ends, the vouchers are handed to VoucherBookEndConsistentService
 * through an eventual-consistency global session. A delete sends all vouchers as one message. A
 * book splits them into batches by their entry counts from t_gl_voucherentry, measured against a
 * configurable threshold. The action comes from the rule's JSON parameter, which each stage reads
 * on its own.
 */
package kd.bos.ext.fi.operation.bizrule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.util.BillParamUtil;

public class VoucherBookJournalAction extends AbstractOpBizRuleAction {
    private static final Log logger = LogFactory.getLog(VoucherBookJournalAction.class);
    /**
     * Name of the bill parameter read by getVoucherBookThreshold; its value caps a book batch's
     * summed entry count and sets the length of the batch id array.
     */
    private static final String VOUCHER_BOOK_JOURNAL_THRESHOLD = "fi.gl.voucher.book.journal.threshold";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OpBizRule bizRule = this.getBizRule();
        // The rule parameter must be a JSON object; its "action" value is captured by the
        // validator below.
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        String action = params.get("action");
        e.addValidator(new AbstractValidator() {
            public void validate() {
                Long[] voucherPks = new Long[dataEntities.length];
                for (int i = 0; i < this.dataEntities.length; i++) {
                    voucherPks[i] = (Long)this.dataEntities[i].getDataEntity().getPkValue();
                }
                // One remote call covers all selected vouchers and returns a map from voucher id
                // to error text, so each primary key must be a Long.
                Map<Long, String> result = (Map)DispatchServiceHelper.invokeBizService("fi", "cas", "voucherbook", "validate", new Object[] { voucherPks, action, this.getOperateKey() });
                // A null map means no errors; vouchers absent from the map, or mapped to null,
                // pass.
                if (result != null) {
                    for (ExtendedDataEntity voucher : this.dataEntities) {
                        Object voucherPk = voucher.getDataEntity().getPkValue();
                        String content = result.get((Long) voucherPk);
                        if (content != null) {
                            this.addErrorMessage(voucher, content);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        this.sendMessageByEndConsistent(e);
    }

    private void sendMessageByEndConsistent(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        OpBizRule bizRule = this.getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        String action = params.get("action");
        // A delete puts every voucher into one message, a book goes through entry-count batching,
        // and any other action sends nothing.
        if("delete".equals(action)) {
            int voucherLen = dataEntities.length;
            Long[] voucherPks = new Long[voucherLen];
            List<String> voucherPkssList = new ArrayList<>(voucherLen);
            for(int i = 0; i < voucherLen; ++i) {
                voucherPks[i] = (Long)dataEntities[i].getPkValue();
                voucherPkssList.add(String.valueOf(voucherPks[i]));
            }
            this.doSendMessageByEndConsistent(voucherPks, voucherPkssList, action);
        }else if("book".equals(action)) {
            sendBookConsistenceMessage(dataEntities, action);
        }

    }

    // Groups vouchers into batches whose total entry count stays below the threshold;
    // vouchers that reach the threshold on their own are sent one by one.
    private void sendBookConsistenceMessage(DynamicObject[] dataEntities, String action) {
        // Entry counts per voucher id; a voucher missing from the result is treated as having one
        // entry.
        Map<Long, Integer> voucherIdCountMap = this.countVoucherEntries(dataEntities);
        int batchThreshold = this.getVoucherBookThreshold();
        // The array has the threshold's length and is filled from index 0, so slots past
        // batchIndex stay null when it is sent; the list holds just the batch's ids as strings.
        Long[] voucherPks = new Long[batchThreshold];
        List<String> voucherPksList = new ArrayList<>(batchThreshold);
        int batchIndex = 0;
        int batchSize = 0;
        int voucherSize = dataEntities.length;
        int lastIndex = voucherSize - 1;
        // A lone voucher is always sent by itself, whatever its entry count.
        boolean isSingle = voucherSize == 1;

        for (int i = 0; i < voucherSize; ++i) {
            Long voucherId = (Long)dataEntities[i].getPkValue();
            int entrySize = voucherIdCountMap.getOrDefault(voucherId, 1);
            if (!isSingle && entrySize < batchThreshold) {
                int tempSize = batchSize + entrySize;
                // Example with threshold 3000 and entry counts 1000, 1500, 800, 4000: batchSize
                // goes to 1000, then 2500; adding 800 makes 3300, so [v1, v2] is sent and v3
                // starts a new batch at 800; 4000 is not below the threshold, so v4 goes alone
                // through the else branch and, being last, is followed by sending [v3].
                if (batchSize > 0 && tempSize >= batchThreshold) {
                    this.doSendMessageByEndConsistent(voucherPks, voucherPksList, action);
                    voucherPks = new Long[batchThreshold];
                    voucherPksList.clear();
                    batchIndex = 0;
                    batchSize = entrySize;
                } else {
                    batchSize = tempSize;
                }

                voucherPks[batchIndex++] = voucherId;
                voucherPksList.add(String.valueOf(voucherId));
                // The last voucher flushes the open batch, which has just received it.
                if (i == lastIndex) {
                    this.doSendMessageByEndConsistent(voucherPks, voucherPksList, action);
                }
            } else {
                // A voucher whose entries alone reach the threshold gets a message of its own and
                // leaves the open batch untouched.
                Long[] singleVoucherPks = new Long[1];
                List<String> singleVoucherPksList = new ArrayList<>(1);
                singleVoucherPks[0] = voucherId;
                singleVoucherPksList.add(String.valueOf(voucherId));
                this.doSendMessageByEndConsistent(singleVoucherPks, singleVoucherPksList, action);
                // If that voucher is last, the open batch would get no later chance to be sent, so
                // it is flushed here.
                if (i == lastIndex && batchIndex > 0) {
                    this.doSendMessageByEndConsistent(voucherPks, voucherPksList, action);
                }
            }
        }

    }

    private Map<Long, Integer> countVoucherEntries(DynamicObject[] vouchers) {
        Map<Long, Integer> voucherIdCountMap = new HashMap(16);
        Set<Long> voucherIds = (Set) Arrays.stream(vouchers).map((v) -> {
            return v.getLong("id");
        }).collect(Collectors.toSet());
        SqlBuilder countEntriesSql = new SqlBuilder();
        countEntriesSql.append("select fid,count(fentryid) as num from t_gl_voucherentry where ", new Object[0]);
        countEntriesSql.appendIn("fid", voucherIds.toArray());
        countEntriesSql.append("group by fid", new Object[0]);

        // Counts entry rows per voucher id while a sharding hint on t_gl_voucher, limited to these
        // ids, is active; try-with-resources closes both the data set and the hint, and ids with
        // no entries yield no row.
        try (ShardingHintContext hintContext = buildPKHint(voucherIds);
             DataSet dataSet = DB.queryDataSet("VoucherBookJournalAction.countVoucherEntries", DBRoute.of("gl"), countEntriesSql)) {
            for (Row row : dataSet) {
                voucherIdCountMap.put(row.getLong("fid"), row.getInteger("num"));
            }
        }

        return voucherIdCountMap;
    }

    private void doSendMessageByEndConsistent(Long[] voucherPks, List<String> voucherPkssList, String action) {
        CommonParam param = new CommonParam();
        param.put("action", action);
        param.put("voucherPks", voucherPks);
        // A fresh id from the cas_mq_record entity's alias is generated for every message and
        // passed as recordPk.
        Long recordPk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_mq_record").getAlias());
        param.put("recordPk", recordPk);
        try {
            // Each message opens its own asynchronous global session on the cas route, with the
            // voucher ids as string business info, before registering the consumer service with
            // the parameters.
            ECGlobalSession.begin("voucher_book_journal", DBRoute.of("cas"), true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessType("voucherPks");
            ECGlobalSession.setBusinessInfo(voucherPkssList);
            logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性，向服务端发送消息：%s。", "VoucherBookJournalAction_0", "bos-ext-fi", new Object[0]), JSONObject.toJSONString(param)));
            ECGlobalSession.register("fi", "cas", "VoucherBookEndConsistentService", param, null, "");
        } catch (Exception ext) {
        	logger.error("凭证登账最终一致性向服务端发送消息异常：", ext);
            throw ext;
        }
    }

    private static ShardingHintContext buildPKHint(Collection<Long> pks) {
        // Callers must close the returned context, as countVoucherEntries does through
        // try-with-resources.
        return ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{new HintCondition("fid", FilterType.in_range, pks)});
    }

    private Integer getVoucherBookThreshold() {
        // Reads the threshold as an integer bill parameter, falling back to 3000.
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", VOUCHER_BOOK_JOURNAL_THRESHOLD, 3000);
    }
}
