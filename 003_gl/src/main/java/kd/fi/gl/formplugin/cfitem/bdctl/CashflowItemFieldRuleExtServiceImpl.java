/*
 * Makes the start date field editable for the cash flow item entity during base data control field
 * rule handling. It adds startdate to both the update map and the share map, but only when the
 * framework has not already given startdate a state.
 */
package kd.fi.gl.formplugin.cfitem.bdctl;

import java.util.Map;
import java.util.Optional;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataFieldRuleExtService;

@BaseDataCtrlBusinessSPIParam(entityIds = {"gl_cashflowitem"})
public class CashflowItemFieldRuleExtServiceImpl implements IBaseDataFieldRuleExtService {
    /**
     * 处理字段规则插件
     *
     * @param entityNumber 基础资料编码
     * @param uesOrgId     使用组织ID
     * @param mapShare     基础资料的全共享ui字段,key:字段名，value:是否可编辑（true可编辑，false不可编辑）,此参数提供给控制插件作参考
     * @param mapUpdate    基础资料待重置ui字段,key:字段名，value:读写状态（true可编辑，false不可编辑）
     */
    public void handleFieldRule(String entityNumber, Long uesOrgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate) {
        // An empty mapUpdate leaves both maps untouched. An existing startdate entry is kept as it
        // is, whether true or false.
        if ("gl_cashflowitem".equals(entityNumber) && !mapUpdate.isEmpty()) {
            Optional<Map.Entry<String, Boolean>> first = mapUpdate.entrySet().stream().filter(x -> x.getKey().equals("startdate")).findFirst();
            if (!first.isPresent()) {
                //动态设置生效日期字段可以编辑
                mapUpdate.put("startdate", true);
                mapShare.put("startdate", true);
            }

        }
    }
}
