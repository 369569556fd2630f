/*
 * Extension that reads a fixed number of common assist values from a balance row, adds them to the
 * grouping key, and copies them into the voucher entry's numbered assist slots.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.finalprocessing.util.GenVchUtil;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * @Description: 辅助资料属性
 */
public class ComAssistBalanceDTO implements IBalanceDTO {

    // 辅助资料固定列数量
    private final Integer comAssistCount;

    // 辅助资料
    private final Map<String, Long> comAssistMap;

    public ComAssistBalanceDTO(int comAssistCount) {
        this.comAssistCount = comAssistCount;
        this.comAssistMap = new HashMap<>(this.comAssistCount);
    }

    @Override
    public void init(Row balanceRow) {
        // Fields are numbered from 1 up to the count, and each value is stored as the row returns
        // it.
        for (int i = 0; i < this.comAssistCount; i++) {
            String comAssistField = CommonAssistUtil.getComassistField(i + 1);
            comAssistMap.put(comAssistField, balanceRow.getLong(comAssistField));
        }
    }

    @Override
    public String getSumKey() {
        String comAssistKey = GenVchUtil.getComAssistKey(this.comAssistMap);
        // An empty or null key becomes "", so BalanceDTO still adds just "_" for this extension.
        if (!StringUtils.isEmpty(comAssistKey)) {
            return comAssistKey;
        }
        return "";
    }

    @Override
    public void fillVchEntry(TransPLProgramInfo info, VoucherEntryInfo preEntry) {
        // Before init the map is empty, so no slots are set.
        for (int i = 0; i < comAssistMap.size(); i++) {
            preEntry.setComAssist(i + 1, comAssistMap.get(CommonAssistUtil.getComassistField(i + 1)));
        }
    }
}
