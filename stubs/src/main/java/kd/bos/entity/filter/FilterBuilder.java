// Stand-in for the platform type kd.bos.entity.filter.FilterBuilder: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final boolean ignoreInvalidField;
    private ITimeService timeService;
    private IUserService userService;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType) {
        this(entityType, new FilterCondition(), false);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(entityType, condition, false);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalidField) {
        this.entityType = entityType;
        this.condition = condition == null ? new FilterCondition() : condition;
        this.ignoreInvalidField = ignoreInvalidField;
    }

    public MainEntityType getEntityType() { return entityType; }
    public void setTimeService(ITimeService timeService) { this.timeService = timeService; }
    public void setUserService(IUserService userService) { this.userService = userService; }

    public void addFilterField(String fieldName, String compareType, String leftBracket, String rightBracket,
            List<Object> values, String logic) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setLeftBracket(leftBracket == null ? "" : leftBracket);
        row.setRightBracket(rightBracket == null ? "" : rightBracket);
        row.setValue(values == null ? new ArrayList<>() : values);
        row.setLogic(logic == null || logic.isEmpty() ? "0" : logic);
        condition.getFilterRow().add(row);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Combines the rows left to right with their and/or logic, honouring brackets. */
    public void buildFilter(boolean ignoreEmptyValue) {
        Deque<Object[]> stack = new ArrayDeque<>();
        QFilter cur = null;
        String curOp = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            for (int i = 0; i < count(row.getLeftBracket(), '('); i++) {
                stack.push(new Object[] { cur, curOp });
                cur = null;
                curOp = null;
            }
            QFilter q = rowFilter(row, ignoreEmptyValue);
            cur = combine(cur, curOp, q);
            for (int i = 0; i < count(row.getRightBracket(), ')') && !stack.isEmpty(); i++) {
                Object[] prev = stack.pop();
                cur = combine((QFilter) prev[0], (String) prev[1], cur);
            }
            curOp = "1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and";
        }
        while (!stack.isEmpty()) {
            Object[] prev = stack.pop();
            cur = combine((QFilter) prev[0], (String) prev[1], cur);
        }
        qFilter = cur;
    }

    private static int count(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(ch -> ch == c).count();
    }

    private static QFilter combine(QFilter a, String op, QFilter b) {
        if (a == null) {
            return b;
        }
        return "or".equals(op) ? a.copy().or(b) : a.copy().and(b);
    }

    private QFilter rowFilter(SimpleFilterRow row, boolean ignoreEmptyValue) {
        if (row.getFieldName() == null || row.getFieldName().isEmpty()) {
            return null;
        }
        if (ignoreInvalidField && entityType != null && entityType.getAllFields().get(row.getFieldName().split("\\.")[0]) == null
                && entityType.findProperty(row.getFieldName().split("\\.")[0]) == null) {
            return null;
        }
        CompareTypeEnum ct = CompareTypeEnum.getById(row.getCompareType());
        String op = ct == null ? row.getCompareType() : ct.getOperator();
        List<Object> values = row.getValue();
        if ("is null".equals(op) || "is not null".equals(op)) {
            return new QFilter(row.getFieldName(), op);
        }
        if (values.isEmpty() && ignoreEmptyValue) {
            return null;
        }
        if ("in".equals(op) || "not in".equals(op)) {
            return new QFilter(row.getFieldName(), op, new ArrayList<>(values));
        }
        return new QFilter(row.getFieldName(), op, values.isEmpty() ? null : values.get(0));
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(qFilter));
    }

    public String getFilterString() {
        return qFilter == null ? "" : qFilter.toString();
    }
}
