/*
 * Wraps a descriptive flex set record from bd_desc_flexes and turns its entry rows into an ordered
 * list of flex fields plus a map of required flexes keyed by flex field. load caches one instance
 * per thread and primary key. create builds the wrapper and runs initValue unless told not to. No
 * detail flexes are collected here.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheKeyPrefix;

public class DescFlexesWrapper extends ItemWrapper {

    public static final String SELECT_FIELDS = String.join(",",
            "id", "entry.descasstype", "entry.isrequire");

    private DescFlexesWrapper(DynamicObject dyn) {
        super(dyn);
    }

    public Long getPk() {
        return getId();
    }

    /**
     * The key joins the DESCFLEXES_INFO name, an underscore and the primary key, so repeated loads
     * in one thread reuse the first result.
     */
    public static DescFlexesWrapper load(Long descFlexesPk) {
        return (DescFlexesWrapper) ThreadCache.get(CacheKeyPrefix.DESCFLEXES_INFO.name() + "_" + descFlexesPk,
                () -> DescFlexesWrapper.create(BusinessDataServiceHelper.loadSingleFromCache(descFlexesPk, "bd_desc_flexes", SELECT_FIELDS)));
    }

    public static DescFlexesWrapper create(DynamicObject descFlexesDyn) {
        return create(descFlexesDyn, true);
    }

    /**
     * A null record gives null. With initValue false, the flex list and the map stay as
     * ItemWrapper leaves them.
     */
    public static DescFlexesWrapper create(DynamicObject descFlexesDyn, boolean initValue) {
        if (descFlexesDyn == null) {
            return null;
        }
        DescFlexesWrapper descFlexes = new DescFlexesWrapper(descFlexesDyn);
        if (!initValue) {
            return descFlexes;
        }
        return descFlexes.initValue();
    }

    public DescFlexesWrapper initValue() {
        DynamicObjectCollection asstColl = getDynamicObjectCollection("entry");
        // The list gets one position per entry row, in row order, including rows that are not
        // required.
        this.flexFieldList = new ArrayList<>(asstColl.size());
        for (DynamicObject obj : asstColl) {
            String flexField = obj.getString("descasstype.flexfield");
            this.flexFieldList.add(flexField);
            if (obj.getBoolean("isrequire")) {
                // 必录维度
                addRequiredFlex(flexField, obj.getString("descasstype.name"));
            }
        }
        return this;
    }
}
