package kd.fi.gl.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Reads the org, book type and other values a list's filter container has set.
 */
public class ControlFilterUtil {

    /**
     * Control filters are keyed by the id path of the base data field, so this key, not "org",
     * reaches the org's id.
     */
    private static final String ORG = "org.id";
    private static final String BOOK_TYPE = "booktype.id";

    private ControlFilterUtil() {
    }

    /**
     * The book of the first org and book type of the control filters; null when either is missing
     * or there is no such book.
     */
    public static DynamicObject getAcctBookByOrgAndBookType(ControlFilters controlFilters) {
        // Both ids are read before anything is loaded; without either one no book can be chosen.
        Long orgId = firstId(controlFilters, ORG);
        Long bookTypeId = firstId(controlFilters, BOOK_TYPE);
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        // Only these properties are loaded, so a caller reading any other property of the book
        // must add it here.
        return AccSysUtil.loadSingleBook(orgId, bookTypeId, "id, org, bookstype, accounttable, curperiod, startperiod");
    }

    /**
     * Accounts the org may use in the account table of its book (of the filtered book type) in the
     * book's current period; null when no book is filtered.
     */
    public static QFilter getAccountFilterByOrgAndBookType(ControlFilters controlFilters) {
        Long orgId = firstId(controlFilters, ORG);
        Long bookTypeId = firstId(controlFilters, BOOK_TYPE);
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (book == null) {
            return null;
        }
        QFilter[] filters = AccountUtils.getAccountFilter(orgId, book.getAccountTableId(), book.getCurPeriodId(),
                false, null).toArray();
        // The parts are joined with "and"; an empty array leaves the result null, which means no
        // account filter.
        QFilter result = null;
        for (QFilter filter : filters) {
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    /**
     * The first value the filter container's common (custom) filter holds for the field; null when
     * it holds none.
     */
    public static Long getCustomFilterId(String fieldName, FilterContainer filterContainer) {
        if (filterContainer == null) {
            return null;
        }
        // A value picked in the filter container wins over the cached common filter values.
        Map<String, Object> selectedValues = filterContainer.getSelectedValues();
        Object selected = selectedValues == null ? null : selectedValues.get(fieldName);
        Long id = toId(selected);
        if (id != null) {
            return id;
        }
        FilterContainerFilterValues cached = filterContainer.getCachedFilterValues();
        FilterKeyValueCollections others = cached == null ? null : cached.getOtherFilterValues();
        if (others == null) {
            return null;
        }
        // The first entry whose field name matches decides: an empty value there gives null, and
        // later entries are not looked at.
        for (Map<String, List<Object>> filterValue : others.createFilterValuesList()) {
            List<Object> names = filterValue.get("FieldName");
            // Names are compared as text, so a non-string name still matches its printed form.
            if (names != null && !names.isEmpty() && fieldName.equals(String.valueOf(names.get(0)))) {
                List<Object> values = filterValue.get("Value");
                return values == null || values.isEmpty() ? null : toId(values.get(0));
            }
        }
        return null;
    }

    private static Long firstId(ControlFilters controlFilters, String fieldName) {
        if (controlFilters == null) {
            return null;
        }
        List<Object> values = controlFilters.getFilter(fieldName);
        // Only the first filtered value counts; a filter on several orgs or book types is read as
        // its first.
        return values == null || values.isEmpty() ? null : toId(values.get(0));
    }

    /**
     * Lists give their first element, read again; numbers are cut to whole, e.g. 3.9 gives 3; base
     * data gives its "id"; text " 42 " gives 42, and blank or non-numeric text gives null instead
     * of throwing.
     */
    private static Long toId(Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : toId(list.get(0));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
