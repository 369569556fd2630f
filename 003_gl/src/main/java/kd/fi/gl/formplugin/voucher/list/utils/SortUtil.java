/*
 * Reads a field's sort direction from an order-by expression and sorts a set, optionally dropping
 * the elements below a start value.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.fi.gl.formplugin.voucher.list.enums.SortType;

public class SortUtil {

    public static Optional<SortType> tryGetSortType(String orderByExpr, String field) {
        if (StringUtils.isEmpty(orderByExpr)) {
            return Optional.empty();
        }
        // The expression is split on commas and then on single spaces without trimming, so for
        // "billno asc,bookeddate desc" the field bookeddate gives DESC.
        Optional<String[]> orderBy = Arrays.stream(orderByExpr.split(",")).map(x -> x.split(" "))
                .filter(x -> x.length > 0 && x[0].equalsIgnoreCase(field))
                .findAny();
        if (!orderBy.isPresent()) {
            return Optional.empty();
        }
        String[] split = orderBy.get();
        // A field listed with no direction word sorts ascending, and any word other than desc also
        // gives ASC.
        if (split.length <= 1) {
            return Optional.of(SortType.ASC);
        }
        if (SortType.DESC.name().equalsIgnoreCase(split[1])) {
            return Optional.of(SortType.DESC);
        }
        return Optional.of(SortType.ASC);
    }

    public static <T> List<T> sort(Set<T> originalSet, Comparator<T> comparator, T startValue) {
        List<T> sortedList;

        if (startValue != null) {
            // Elements that compare below startValue are dropped before sorting, while a null
            // startValue keeps every element.
            sortedList = originalSet.stream().filter(x -> comparator.compare(x, startValue) >= 0).sorted(comparator).collect(Collectors.toList());
        } else {
            sortedList = originalSet.stream().sorted(comparator).collect(Collectors.toList());
        }
        return sortedList;
    }
}
