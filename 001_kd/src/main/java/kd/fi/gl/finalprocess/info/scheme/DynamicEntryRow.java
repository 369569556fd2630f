/*
 * Init tasks are registered once in a static map keyed by PropertyKey, so only the quantity and
 * rate properties can be precomputed. A constructor call runs the task for each requested key that
 * has one and caches the result for that row. get prefers that cached value, even a null one, over
 * the raw field. The typed getters then convert whatever get or a reference path returns.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IEntryRowInitTask;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.QtyInitTask;

/**
 * 期末处理方案的一行分录：按 PropertyKey 取值。构造时对指定的属性执行初始化任务（如按数量来源计算数量、
 * 取解析出的汇率），之后读取这些属性得到初始化后的值；其余属性直接读分录行。
 */
public class DynamicEntryRow {

    /** 属性 ~ 初始化任务 */
    private static final Map<PropertyKey, IEntryRowInitTask> INIT_TASKS = new HashMap<>(4);

    static {
        INIT_TASKS.put(AutoTransConstant.Entry_QTY, new QtyInitTask());
        // 解析出的汇率：上下文中以汇率属性为键存放（行 id ~ 汇率），没有时取行上录入的汇率
        INIT_TASKS.put(AutoTransConstant.Entry_Rate, (row, context) -> {
            // The row id is looked up as a string, so the map's keys must be strings for a hit.
            Object rates = context.get(AutoTransConstant.Entry_Rate.toString());
            if (rates instanceof Map) {
                Object rate = ((Map<?, ?>) rates).get(row.getString(AutoTransConstant.Entry_RowID.toString()));
                if (rate != null) {
                    return rate;
                }
            }
            return row.getBigDecimal(AutoTransConstant.Entry_Rate.toString());
        });
    }

    private final DynamicObject row;

    private final Map<PropertyKey, Object> initValues;

    public DynamicEntryRow(DynamicObject row) {
        this(row, Collections.emptyMap(), new PropertyKey[0]);
    }

    public DynamicEntryRow(DynamicObject row, Map<String, Object> initContext, PropertyKey[] initProps) {
        this.row = row;
        this.initValues = new HashMap<>(initProps.length);
        for (PropertyKey prop : initProps) {
            // Keys with no registered task are skipped silently, and get falls back to the raw row
            // field for them.
            IEntryRowInitTask task = INIT_TASKS.get(prop);
            if (task != null) {
                initValues.put(prop, task.init(row, initContext));
            }
        }
    }

    public DynamicObject getRow() {
        return row;
    }

    public Object get(PropertyKey prop) {
        // Uses containsKey rather than a null check, so an init task that returned null still
        // overrides the row's stored value.
        return initValues.containsKey(prop) ? initValues.get(prop) : row.get(prop.getKey());
    }

    public BigDecimal getBigDecimal(PropertyKey prop) {
        Object value = get(prop);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other types are parsed from their string form: an Integer 5 becomes 5, and a non-numeric
        // string throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * 基础资料属性的主键；未录入时为 null
     */
    public Long getPropertyPK(PropertyKey prop) {
        DynamicObject ref = row.getDynamicObject(prop.getKey());
        // The cast assumes the referenced base data has a Long primary key.
        return ref == null ? null : (Long) ref.getPkValue();
    }

    /**
     * 沿引用逐级取值，如 {币别, 金额精度}；中途引用为空时为 null
     */
    public Object getInnerProperty(PropertyKey[] path) {
        DynamicObject current = row;
        // Follows every key but the last as a reference. A one-key path reads directly from the
        // row, and an empty path throws on index -1.
        for (int i = 0; i < path.length - 1; i++) {
            current = current.getDynamicObject(path[i].getKey());
            if (current == null) {
                return null;
            }
        }
        return current.get(path[path.length - 1].getKey());
    }

    public int getInnerInt(PropertyKey[] path) {
        Object value = getInnerProperty(path);
        // A missing value reads as 0 here but as null in getInnerLong; a non-Number value fails
        // the cast.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public Long getInnerLong(PropertyKey... path) {
        Object value = getInnerProperty(path);
        return value == null ? null : ((Number) value).longValue();
    }

    public DynamicObjectCollection getDynamicObjectCollection(PropertyKey prop) {
        return row.getDynamicObjectCollection(prop.getKey());
    }
}
