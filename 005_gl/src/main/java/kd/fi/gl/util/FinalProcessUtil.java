package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp.AssgrpValues;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.FieldConfig;

/**
 * Helpers of the ending-process schemes (automatic transfer, exchange adjustment, amortization):
 * the vouchers a scheme generated, common-assist checks, combinations and messages.
 */
public class FinalProcessUtil {

    /**
     * The most assist-group combinations one row of a scheme may generate.
     */
    private static final long MAX_HG_COMBINATIONS = 100000L;

    /**
     * Whether the scheme has generated a voucher (a voucher relation whose source it is).
     */
    public static boolean isExistVoucher(Long schemeId) {
        // Any relation row counts, whatever its period.
        return QueryServiceHelper.exists("gl_voucherrelation", new QFilter[]{new QFilter("srcentity", "=", schemeId)});
    }

    /**
     * Whether the scheme has generated a voucher in the period or later.
     */
    public static boolean isExistVchAfterCurPeriod(Long schemeId, long curPeriodId) {
        // Period ids are compared as numbers, so "later" means an id at or above curPeriodId.
        return QueryServiceHelper.exists("gl_voucherrelation", new QFilter[]{new QFilter("srcentity", "=", schemeId),
                new QFilter("period", ">=", curPeriodId)});
    }

    /**
     * "Organization, book type, scheme: message" for a scheme.
     */
    public static String formatMessage(DynamicObject scheme, String message) {
        Tuple<String, String> keys = FieldConfig.getOrgAndBookTypeFieldKey(scheme.getDataEntityType().getName());
        DynamicObject org = scheme.getDynamicObject(keys.item1);
        DynamicObject bookType = scheme.getDynamicObject(keys.item2);
        // A missing organization or book type prints as empty text rather than failing.
        return formatMessage(org == null ? "" : org.getString("number"), bookType == null ? "" : bookType.getString("number"),
                scheme.getString("billno"), message);
    }

    public static String formatMessage(String orgNumber, String bookTypeNumber, String billNo, String message) {
        // The placeholders are positional, so a translation may reorder them and still get the
        // right values.
        return String.format(ResManager.loadKDString("核算组织：%1$s，账簿类型：%2$s，方案：%3$s，%4$s", "FinalProcessUtil_0",
                "fi-gl-common", new Object[0]), orgNumber, bookTypeNumber, billNo, message);
    }

    /**
     * Every combination taking one value from each list, in list order; none when a list is empty,
     * one empty combination when there are no lists. The combinations may be changed.
     */
    public static List<List<Object>> getCartesianProduct(List<List<Object>> lists) {
        List<List<Object>> result = new ArrayList<>();
        for (List<Object> combination : Lists.cartesianProduct(lists)) {
            // Guava's cartesianProduct gives immutable lists; each combination is copied so
            // callers can add or remove values.
            result.add(new ArrayList<>(combination));
        }
        return result;
    }

    /**
     * Whether the dimension values make few enough assist-group combinations to save them.
     */
    public static boolean canGetHgIds(Collection<AssgrpValues> values) {
        // Starting from 1, a dimension with no values leaves the count as it is. For example, 100
        // and 0 values give 100 combinations.
        long count = 1L;
        for (AssgrpValues value : values) {
            int size = value.getValues().size();
            if (size == 0) {
                continue;
            }
            // Checking after each multiply stops the count before it can overflow. For example,
            // 100, 50 and 30 values give 150000, which fails at the third dimension.
            count *= size;
            if (count > MAX_HG_COMBINATIONS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether any common-assist value ("comassist..." fields, on the bill or on its entries) is not
     * a detail value, that is has values below it.
     */
    public static boolean isComAssistExistsNoLeaf(ExtendedDataEntity entity) {
        return hasNoLeafComAssist(entity.getDataEntity());
    }

    /**
     * Looks through the bill's properties and, recursively, the rows of each entry collection.
     */
    private static boolean hasNoLeafComAssist(DynamicObject dyn) {
        for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dyn.get(name);
            // A common-assist value is checked only for leaves, never searched as an entry.
            if (name.startsWith("comassist")) {
                if (isNoLeafValue(value)) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (hasNoLeafComAssist(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isNoLeafValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // A multi-select value holds each picked record under fbasedataid.
                if (isNoLeafValue(row.getDynamicObject("fbasedataid"))) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof DynamicObject) {
            DynamicObject baseData = (DynamicObject) value;
            // This is one query per value.
            return FlexUtils.isNotLeafData(baseData.getDataEntityType().getName(), baseData.getLong("id"));
        }
        return false;
    }
}
