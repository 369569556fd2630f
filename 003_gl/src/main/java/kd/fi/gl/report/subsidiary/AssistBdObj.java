/*
 * Wraps a sort-field value so rows compare with nulls ranked greater and with a numeric rule that
 * treats zero as the largest number.
 */
package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataType;

public class AssistBdObj implements Comparable<AssistBdObj> {

    private final Object val;

    public AssistBdObj(Object val) {
        this.val = val;
    }

    @Override
    public int compareTo(AssistBdObj that) {
        if (val == null && that.val == null){
            //如果都为空时
            return 0;
        }else if(val == null){
            //如果左边为空，右边不为空，返回左边后
            return 1;
        }else if(that.val == null){
            //如果左边不为空，右边为空，返回左边在前
            return -1;
        }
        //文本类型按字符串比较，其他按长整型比较（0视为最大值）
        if (val instanceof String){
            // A string compares against the other value's toString text.
            return ((String) val).compareTo(that.val.toString());
        }
        // Example: 0 against 5 compares Long.MAX_VALUE with 5, so 0 ranks above 5; non-Long values
        // are converted through DataType.
        return toLong(val).compareTo(toLong(that.val));
    }

    Long toLong(Object v) {
        Long r = v instanceof Long ? (Long) v : (Long) DataType.convertValue(DataType.LongType, v);
        if (r == 0L){
            r = Long.MAX_VALUE;
        }
        return r;
    }

    public Object getVal() {
        return val;
    }
}
