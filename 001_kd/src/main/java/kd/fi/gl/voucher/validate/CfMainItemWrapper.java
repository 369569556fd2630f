/*
 * Wraps a cash flow item record from "gl_cashflowitem" and copies its number, leaf flag, assist
 * flag and master id into fields. It also splits the item's assist entries into an ordered list of
 * flex fields, a map of required flexes and a map of detail flexes. Callers normally use load,
 * which caches one wrapper per thread and primary key, or create; both run initValue unless create
 * is told not to. The flex maps and the list are inherited from ItemWrapper, and in this class
 * only initValue fills them.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheKeyPrefix;

public class CfMainItemWrapper extends ItemWrapper {

    /**
     * Comma-joined property list passed to the cached single-record load, so only these columns
     * are read. initValue relies on number, isleaf, isassist, masterid and the assistentry
     * sub-fields being among them.
     */
    public static final String SELECT_FIELDS = String.join(",",
        "id", "isleaf", "masterid", "isassist", "number",
        "assistentry.isrequire", "assistentry.isdetail", "assistentry.asstypeid", // 必录、明细、核算维度
        "type", "direction", "isdealactivity", // 类型、方向
        "enable", "startdate", "enddate" // 可用、开始日期、结束日期
    );

    private long masterId;
    private String number;
    private boolean leaf;
    private boolean assist;

    public Map<String, String> getRequiredFlexs() {
        return requiredFlexs;
    }

    /**
     * A repeated flex field replaces the earlier name under the same key instead of adding a
     * second entry.
     */
    public void addRequiredFlex(String flexField, String flexName) {
        this.requiredFlexs.put(flexField, flexName);
    }

    public Map<String, String> getDetailFlexs() {
        return detailFlexs;
    }

    public void addDetailFlex(String flexField, String flexName) {
        this.detailFlexs.put(flexField, flexName);
    }

    public List<String> getFlexFieldList() {
        return flexFieldList;
    }

    private CfMainItemWrapper(DynamicObject dyn) {
        super(dyn);
    }

    public Long getPk() {
        return getId();
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isAssist() {
        return assist;
    }

    private void setNumber(String number) {
        this.number = number;
    }

    private void setLeaf(boolean isleaf) {
        this.leaf = isleaf;
    }

    private void setAssist(boolean isassist) {
        this.assist = isassist;
    }

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }

    /**
     * The key joins the CFMAINITEM_INFO name, an underscore and the primary key, so later calls in
     * the same thread with the same id reuse the first result. create turns a null record into a
     * null result.
     */
    public static CfMainItemWrapper load(Long cfMainItemPk) {
        return (CfMainItemWrapper)ThreadCache.get(CacheKeyPrefix.CFMAINITEM_INFO.name() + "_" + cfMainItemPk,
            () -> CfMainItemWrapper.create(BusinessDataServiceHelper.loadSingleFromCache(cfMainItemPk, "gl_cashflowitem", SELECT_FIELDS)));
    }

    public static CfMainItemWrapper create(DynamicObject accDyn) {
        return create(accDyn, true);
    }

    /**
     * With initValue false the wrapper is returned bare: number stays null, the flags stay false,
     * the master id stays 0 and the flex collections are not filled.
     */
    public static CfMainItemWrapper create(DynamicObject accDyn, boolean initValue) {
        if (accDyn == null) {
            return null;
        }
        CfMainItemWrapper acc = new CfMainItemWrapper(accDyn);
        if (!initValue) {
            return acc;
        }
        return acc.initValue();
    }

    public CfMainItemWrapper initValue() {
        setNumber(getString("number"));
        setLeaf(getBoolean("isleaf"));
        setAssist(getBoolean("isassist"));
        setMasterId(getLong("masterid"));

        // flexFieldList is rebuilt on each call, but the required and detail maps are only added
        // to, so calling initValue twice keeps their earlier entries.
        DynamicObjectCollection asstColl = getDynamicObjectCollection("assistentry");
        this.flexFieldList = new ArrayList<>(asstColl.size());
        for (DynamicObject obj : asstColl) {
            String flexField = obj.getString("asstypeid.flexfield");
            this.flexFieldList.add(flexField);
            if (obj.getBoolean("isrequire")) {
                // 必录维度
                addRequiredFlex(flexField, obj.getString("asstypeid.name"));
            }
            // A detail dimension whose value source is bd_admindivision stays in flexFieldList but
            // is left out of the detail map, while its isrequire flag is still honoured above.
            if (obj.getBoolean("isdetail") && !"bd_admindivision".equals(obj.getString("asstypeid.valuesource.id"))) {
                // 明细维度
                addDetailFlex(flexField, obj.getString("asstypeid.name"));
            }
        }
        return this;
    }
}
