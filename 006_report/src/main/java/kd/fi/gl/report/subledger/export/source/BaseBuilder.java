/*
 * Source builders share this base, which captures the query context, its filter and the given orgs
 * when the builder is constructed. getSelectField merges the selectors that the context's column
 * managers give for one source into a single select list. wrapperAccountNumberCompare maps a
 * dataset to add the account-number column. CustomCompareString wraps a string whose order can
 * come from a supplied comparator, while equality and hashing use only the string.
 */
package kd.fi.gl.report.subledger.export.source;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

/**
 * 明细账引出取数的基类：持有当前查询上下文、过滤条件和本次的组织，汇总各列管理器的取数字段，
 * 并给数据集补上按级次的科目编码列（用于与其它数据源按同一顺序合并）
 */
public class BaseBuilder {

    protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
    /**
     * Field initializers run in order, so context is already set when filterInfo is read from it.
     */
    protected final FilterInfo filterInfo = context.getFilterInfo();
    protected final Long[] orgs;

    public BaseBuilder(Long[] orgs) {
        this.orgs = orgs;
    }

    /**
     * 本取数器自身没有数据来源时给出空数据集；有来源的子类覆盖
     */
    public DataSet build() {
        return GLUtil.getEmptyDS(this.getClass());
    }

    /**
     * 各启用的列管理器给出的取数字段（去重，保持顺序），以逗号连接
     */
    protected String getSelectField(Function<SubLedgerColumnManager, Set<String>> selectorGetter) {
        Set<String> fields = new LinkedHashSet<>();
        for (SubLedgerColumnManager cm : context.getCms()) {
            // The LinkedHashSet keeps the first-seen order and drops selectors that several
            // managers repeat. For example, {"a","b"} followed by {"b","c"} joins to "a,b,c".
            fields.addAll(selectorGetter.apply(cm));
        }
        return String.join(",", fields);
    }

    /**
     * 在科目 masterid 列后插入按查询级次取得的科目编码列 accountnumber（可比较）
     */
    protected DataSet wrapperAccountNumberCompare(DataSet dataSet) {
        return dataSet.map(new ExportDimVchQuery.AccountNumOnLevelMapper(dataSet.getRowMeta(), "accountmasterid", "accountnumber"));
    }

    /**
     * 用指定比较器比较的字符串值，显示和拼接时即原字符串
     */
    public static class CustomCompareString implements Comparable<CustomCompareString>, Serializable {

        private static final long serialVersionUID = 1L;

        private final String value;
        /**
         * The comparator is transient, so a deserialized instance has none, and compareTo falls
         * back to plain string order.
         */
        private final transient Comparator<Object> comparator;

        public CustomCompareString(String value, Comparator<Object> comparator) {
            this.value = value;
            this.comparator = comparator;
        }

        @Override
        public int compareTo(CustomCompareString o) {
            if (comparator == null) {
                return value.compareTo(o.value);
            }
            return comparator.compare(value, o.value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Equality and hashCode look only at the string, never at the comparator, so they stay
            // consistent with each other.
            return Objects.equals(value, ((CustomCompareString) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
