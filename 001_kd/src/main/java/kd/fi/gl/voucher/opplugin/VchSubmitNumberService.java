/*
 * Assigns voucher numbers at submit time to vouchers whose recorded status is missing or "A"
 * (case-insensitive). Those vouchers are grouped by org id, and each org's code rule for "B" is
 * looked up; an org with no rule is skipped. Within an org, vouchers are grouped again by a JSON
 * key built from the rule's enhanced sort items. Each group is numbered in batches through the
 * code rule service. Vouchers left without a unique number, or whose number already exists, are
 * retried recursively while a per-group set of issued numbers is shared across the retries.
 */
package kd.fi.gl.voucher.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * 提交: 为凭证编号
 * 逻辑: 为待提交的凭证按编码规则批量编号;
 */
@Deprecated
public class VchSubmitNumberService {

    private static final Log LOG = LogFactory.getLog(VchSubmitNumberService.class);

    /**
     * Changes the given voucher objects in place (billno, billstatus) and returns nothing;
     * vouchers removed by the status filter are left untouched.
     */
    protected void setSubmitNumber(DynamicObject[] vchDyns, Map<Long, String> vchIdStatusMap) {
        List<DynamicObject> tempVchDynList = getTempVchDynList(vchDyns, vchIdStatusMap);
        Map<Long, List<DynamicObject>> tempVchDynListGroupByOrgId = groupByOrgId(tempVchDynList);
        for (Map.Entry<Long, List<DynamicObject>> entry : tempVchDynListGroupByOrgId.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> vchDynList = entry.getValue();
            setSubmitNumberWithOrgId(orgId, vchDynList);
        }
    }

    /**
     * 仅处理暂存凭证及无状态记录的凭证
     */
    private List<DynamicObject> getTempVchDynList(DynamicObject[] vchDyns, Map<Long, String> vchIdStatusMap) {
        // Example: with map {1:"a", 2:"C"}, voucher 1 is kept (case-insensitive match), voucher 2
        // is dropped, and voucher 3, which has no entry, is kept.
        return Arrays.stream(vchDyns).filter(x -> vchIdStatusMap.get(x.getLong("id")) == null
                || vchIdStatusMap.get(x.getLong("id")).equalsIgnoreCase("A")).collect(Collectors.toList());
    }

    /**
     * 按组织分组
     */
    private Map<Long, List<DynamicObject>> groupByOrgId(List<DynamicObject> tempVchDynList) {
        // Each distinct org id gets its own list; the order in which orgs are then processed is
        // not fixed by this collector.
        return tempVchDynList.stream().collect(Collectors.groupingBy(x -> x.getLong("org.id")));
    }


    private void setSubmitNumberWithOrgId(Long orgId, List<DynamicObject> vchDynList) {
        // When no rule is returned, this org's vouchers keep whatever number they already had.
        CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
        if (codeRuleInfo != null) {
            // 编码规则适用于所有状态时, 仅为无编号凭证编号
            boolean onlySetNoNumberVch = VoucherNumberUtils.isForAllStatus(codeRuleInfo);
            // 按编码规则的排序依据分组处理
            Map<JSONObject, List<DynamicObject>> vchDynListGroupByBasis = vchDynList.stream().collect(Collectors.groupingBy(voucherDyn -> {
                Set<String> enhancedSortItems = VoucherNumberUtils.getEnhancedSortItems(codeRuleInfo);
                return VoucherNumberUtils.getGroupByInfos(voucherDyn, enhancedSortItems);
            }));

            for (Map.Entry<JSONObject, List<DynamicObject>> entry : vchDynListGroupByBasis.entrySet()) {
                LOG.info("vchsubmitsetnum_basis_" + entry.getKey());
                List<DynamicObject> batchVouchers = entry.getValue();
                // 记录本组已分配的编号, 避免重复分配
                Set<String> batchNumbers = new HashSet<>(batchVouchers.size());
                batchSetNumber(orgId, entry.getKey(), batchVouchers, onlySetNoNumberVch, 0, batchNumbers);
            }
        }
    }


    /**
     * 批量分配编号; 未分到编号或编号已存在的凭证递归重新分配, 重试超过10次则报错
     */
    private void batchSetNumber(Long orgId, JSONObject groupByJson, List<DynamicObject> vchDynList, final boolean onlySetNoNumberVch, int recursiveIndex, Set<String> batchNumbers) {
        // Depths 0 through 10 proceed, so a group gets at most 11 number requests and the twelfth
        // call throws.
        if (recursiveIndex > 10) {
            throw new KDBizException(ResManager.loadKDString("重复10次仍未找到合适的编码，编码规则最大号存在异常，请联系管理员。",
                    "VchSubmitNumberService_0", GLApp.instance.oppluginModule()));
        }
        // 仅为无编号凭证编号时, 过滤出编号为空的凭证
        List<DynamicObject> setNumVchDynList;
        if (onlySetNoNumberVch) {
            // Only the first call can filter here, because retries pass false; every retried
            // voucher is then renumbered even though it already holds a number.
            setNumVchDynList = vchDynList.stream().filter(x -> StringUtils.isBlank(x.getString("billno"))).collect(Collectors.toList());
        } else {
            setNumVchDynList = new ArrayList<>(vchDynList);
        }
        if (setNumVchDynList.isEmpty()) {
            return;
        }

        // The first voucher is cleared, set to status "B" and used as the template for the
        // request, which asks for as many numbers as there are vouchers in the list.
        DynamicObject vchDyn = setNumVchDynList.get(0);
        vchDyn.set("billno", "");
        vchDyn.set("billstatus", "B");
        int curBatchVoucherSize = setNumVchDynList.size();
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("gl_voucher", vchDyn, orgId.toString(), curBatchVoucherSize);
        // The 30-character limit is checked on the first returned number.
        if (batchNumber[0].length() > 30) {
            throw new KDBizException(ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。", "VoucherSaveValidator_2", GLApp.instance.oppluginModule()));
        }
        LOG.info("vchsubmitsetnum_nums_" + Arrays.toString(batchNumber));
        // 去重 & 去重复编码
        List<String> distinctNumberList = Arrays.stream(batchNumber).filter(x -> !batchNumbers.contains(x)).distinct().collect(Collectors.toList());
        batchNumbers.addAll(distinctNumberList);

        int createNumberSize = distinctNumberList.size();
        // 成功获取流水号与仍无流水号的分组归集
        List<DynamicObject> getNumberList = new ArrayList<>(curBatchVoucherSize);
        List<DynamicObject> noNumberList = new ArrayList<>(curBatchVoucherSize);
        // 只做设值
        for (int i = 0; i < curBatchVoucherSize; i++) {
            DynamicObject voucher = setNumVchDynList.get(i);
            // Pairing is by position: voucher i takes the i-th distinct number, and the remaining
            // vouchers go to the retry list.
            if (i < createNumberSize) {
                voucher.set("billno", distinctNumberList.get(i));
                getNumberList.add(voucher);
            } else {
                noNumberList.add(voucher);
            }
        }
        // Vouchers whose new number the utility reports as already existing for this group are
        // retried too; their numbers stay in batchNumbers, so they are not issued again.
        noNumberList.addAll(VoucherNumberUtils.getExistsNumberVouchers(groupByJson, getNumberList));
        if (!noNumberList.isEmpty()) {
            recursiveIndex++;
            // The retry keeps the same group key and the shared number set.
            batchSetNumber(orgId, groupByJson, noNumberList, false, recursiveIndex, batchNumbers);
        }
    }
}
