/*
 * Helpers for synchronizing vouchers between books. They check that the common assist setups of a
 * source and target table are compatible and collect account and assistant-group mappings supplied
 * by extension plugins. They then turn those mappings into a table keyed by source account number
 * and source assistant-group id, with each target account id resolved from the target account
 * number.
 */
package kd.fi.gl.business.service.synbook;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.vo.synbook.AccountAssGrpMappingDTO;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMappingParam;
import kd.sdk.fi.gl.extpoint.syncbookvch.IAccountAssgrpMapping;

public class SynBookCommonServiceImpl implements ISynBookCommonService {
    /**
     * Returns true whenever the target has no common assists, whether or not the source has any;
     * returns false when the counts differ; otherwise the result comes from the item-by-item
     * comparison.
     */
    @Override
    public boolean verifyCommonAssist(ComAssistTable srcTable, ComAssistTable tarTable){
        //如果源表和目标表都不存在公共核算，则无需判断
        if ((!srcTable.existCommonAssists()) && (!tarTable.existCommonAssists())){
            return true;
        }

        if (!tarTable.existCommonAssists()){
            return true;
        }

        if (srcTable.getCommonAssists().size() != tarTable.getCommonAssists().size()){
            return false;
        }

        //是否同一公共核算项目
        return CommonAssistUtil.isSameCommonAssist(srcTable, tarTable);
    }

    @Override
    public List<AccountAssgrpMapping> loadCustomAccountAssGrpMapping(long srcBookId, long destBookId, List<Long> voucherIds) {
        // callReplace runs the registered dealMapping implementations, each returning a list, and
        // the lists are flattened into one in order.
        PluginProxy<IAccountAssgrpMapping> proxy = PluginProxy.create(null,IAccountAssgrpMapping.class,"kd.sdk.fi.gl.extpoint.syncbookvch.IAccountAssgrpMapping.dealMapping",null);
        return proxy.callReplace(x -> x.dealMapping(new AccountAssgrpMappingParam(srcBookId,destBookId,voucherIds))).stream()
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    @Override
    public Table<String, Long, AccountAssGrpMappingDTO> convertMappings(long orgId, long accTabId, Date accDate,List<AccountAssgrpMapping> mappings){
        Table<String, Long, AccountAssGrpMappingDTO> table = HashBasedTable.create();
        if (CollectionUtils.isEmpty(mappings)){
            return table;
        }
        Set<String> tarAccNumSet = new HashSet<>(mappings.size());
        for (AccountAssgrpMapping mapping : mappings) {
            // The first mapping for a given source account and group wins; later duplicates are
            // skipped and their target numbers are not queried.
            if (!table.contains(mapping.getSrcAccNum(),mapping.getSrcAssgrpId())){
                table.put(mapping.getSrcAccNum(),mapping.getSrcAssgrpId(), AccountAssGrpMappingDTO.convert(mapping));
                tarAccNumSet.add(mapping.getTarAccNum());
            }
        }
        // Target accounts must be enabled leaf accounts valid on accDate, matched by number.
        QFilterBuilder filterBuilder = QFilterBuilder.create("isleaf", "=", true)
                .add("enable", "=", true)
                .add("startdate", "<=", accDate)
                .add("enddate", ">=", accDate)
                .add("number", "in", tarAccNumSet);
        Map<String,Long> numberIdMap = new HashMap<>(tarAccNumSet.size());
        try(DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, accTabId, "id,number", filterBuilder.getFilters())){
            dataSet.forEach(row -> {
                // Columns are read by position from the "id,number" select: 1 is the number, 0 the
                // id.
                numberIdMap.put(row.getString(1),row.getLong(0));
            });
        }
        table.values().forEach(x -> {
            // A target number with no matching account leaves the target id as 0.
            x.setTarAccId(numberIdMap.getOrDefault(x.getTarAccNum(),0L));
        });
        return table;
    }
}
