/*
 * Holds the settings of one auto-transfer voucher generation run, read from the data entity and
 * layered on the base class's account book and current period. getPeriodDyn chooses the voucher
 * period once and caches it. With voucher date type "2" it uses the period containing today for
 * the book's period type; otherwise it uses the base class's current period. getBizDate then
 * returns today or that period's end date. The voucher source type and default entry description
 * come from the transfer type, and the common assist field names come from a count fixed at
 * construction.
 */
package kd.fi.gl.finalprocessing.info;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * <p>自动转账生成凭证处理信息
 */
public class AutoTransGenVchInfo extends FinalProcessingInfo {
    private static final long serialVersionUID = 1L;
    private DynamicObject periodDyn;
    /**
     * Field initializers run after the superclass constructor has resolved the account book, so
     * the book is available here. The count stays fixed for the life of the object.
     */
    private final int comAssistCount = CommonAssistUtil.getComAssistValSource(getAccountBookInfo().getAccountTableId()).size();

    public AutoTransGenVchInfo(DynamicObject dataEntity, OperateOption option) {
        super(dataEntity, "bookstype", option);
    }

    @Override
    public Date getBizDate() {
        String dateType = this.getDataEntity().getString("voucherdatetype");
        if (this.getPeriodDyn() != null) {
            // Date type "2" means today's date; any other value means the period end date. When no
            // period is found, the result is null instead of the inherited default.
            if ("2".equals(dateType)) {
                return new Date();
            } else {
                return periodDyn.getDate("enddate");
            }
        }
        return null;
    }

    public int getComAssistCount() {
        return comAssistCount;
    }

    /**
     * <p>生成凭证的凭证类型id
     *
     * @return .
     */
    public long getVoucherTypeId() {
        return getDataEntity().getDynamicObject("vouchertypeid").getLong("id");
    }

    public String getVoucherDesc() {
        return getDataEntity().getString("description");
    }

    public String getSourceType() {
        String transfertype = getDataEntity().getString("transfertype");
        // A null transfer type makes this string switch throw NullPointerException. Type "2" maps
        // to "1", "3" maps to "e", and every other value maps to "6".
        switch (transfertype) {
            case "2": // 结转损益
                return "1";
            case "3":
                return "e";
            default: // 自动转账
                return "6";
        }
    }

    public String getEntryDefaultDesc() {
        String transfertype = getDataEntity().getString("transfertype");
        // Only transfer type "2" gets the first text; every other value, including null, gets the
        // second.
        return "2".equals(transfertype) ? ResManager.loadKDString("结转损益", "AutoTransGenVchInfo_0", "fi-gl-opplugin", new Object[0]) : ResManager.loadKDString("自动转账", "AutoTransGenVchInfo_1", "fi-gl-opplugin", new Object[0]);
    }

    /**
     * <p>转出科目至是否为明细转明细
     */
    public boolean isLeafToLeaf() {
        return "1".equals(getDataEntity().getString("leafintype"));
    }

    public DynamicObject getPeriodDyn() {
        // A null lookup result is not cached, so the next call repeats the lookup.
        if (periodDyn == null) {
            String dateType = getDataEntity().getString("voucherdatetype");
            if ("2".equals(dateType)) {
                this.periodDyn = GLUtil.getPeriodByDate(new Date(), this.getAccountBookInfo().getPeriodTypeId());
            } else {
                periodDyn = super.getCurPeroid();
            }
        }
        return periodDyn;
    }

    /**
     * <p>获取生成凭证时，辅助核算字段字段集合
     */
    public Set<String> getComAssistFields() {
        HashSet<String> comAssistFieldSet = new HashSet<>(2);
        // Field numbers start at 1. For example, a count of 3 adds the fields for 1, 2 and 3. The
        // initial capacity of 2 does not limit the set's size.
        for (int index = 0; index < comAssistCount; index++) {
            comAssistFieldSet.add(CommonAssistUtil.getComassistField(index + 1));
        }
        return comAssistFieldSet;
    }
}
