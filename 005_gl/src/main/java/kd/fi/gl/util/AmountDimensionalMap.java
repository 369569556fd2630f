package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Amounts summed by a path of dimension keys (for example voucher, then budget or financial, then
 * a common assist), so totals can be compared dimension by dimension.
 */
public class AmountDimensionalMap<T> {

    /**
     * Insertion order decides which differing prefix differenceWith reports first within a level.
     */
    private final Map<List<T>, BigDecimal> sums = new LinkedHashMap<>(8);

    /**
     * Adds the amount (null counts as zero) under the key path.
     */
    @SafeVarargs
    public final void accumulate(BigDecimal amount, T... keys) {
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        // The keys are copied, so a reused varargs array cannot change a stored path. Passing no
        // keys gives an empty path.
        sums.merge(new ArrayList<>(Arrays.asList(keys)), amount, BigDecimal::add);
    }

    /**
     * The total of every path.
     */
    public BigDecimal getSum() {
        return sums.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal getSum(int precision) {
        // HALF_UP rounding: for example, 2.345 at precision 2 becomes 2.35.
        return getSum().setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * A dimension key that can describe itself for a message, given the caller's wrapper and context
     * (for example the voucher being checked).
     */
    public interface DimensionKey<W, C> {
        String getDescription(W wrapper, C context);
    }

    /**
     * Compares with other level by level, at the precision: at the first key prefix whose totals
     * differ, answers the key of that level (a DimensionKey; null when no keys were used) with this
     * total and the other total. Empty when all agree.
     */
    public <W, C> Optional<Triple<DimensionKey<W, C>, BigDecimal, BigDecimal>> differenceWith(AmountDimensionalMap<T> other, int precision) {
        // A depth of 0 means both maps hold only empty paths or nothing at all, so only the grand
        // totals are compared.
        int depth = Math.max(maxDepth(), other.maxDepth());
        if (depth == 0) {
            BigDecimal mine = getSum(precision);
            BigDecimal theirs = other.getSum(precision);
            return mine.compareTo(theirs) == 0 ? Optional.empty() : Optional.of(Triple.of(null, mine, theirs));
        }
        // Coarse levels are checked first. For example, [v,b]=10 plus [v,f]=5 against [v,b]=12
        // plus [v,f]=3 agree at level 1 (15 against 15), then answer b with 10 and 12.
        for (int level = 1; level <= depth; level++) {
            Map<List<T>, BigDecimal> mine = prefixSums(level);
            Map<List<T>, BigDecimal> theirs = other.prefixSums(level);
            // A prefix found on one side only counts as zero on the other side.
            Set<List<T>> prefixes = new LinkedHashSet<>(mine.keySet());
            prefixes.addAll(theirs.keySet());
            for (List<T> prefix : prefixes) {
                // Each prefix total is rounded before comparing, so differences below the
                // precision are ignored.
                BigDecimal a = mine.getOrDefault(prefix, BigDecimal.ZERO).setScale(precision, RoundingMode.HALF_UP);
                BigDecimal b = theirs.getOrDefault(prefix, BigDecimal.ZERO).setScale(precision, RoundingMode.HALF_UP);
                if (a.compareTo(b) != 0) {
                    // The reported key is the last element of the prefix; an empty path gives
                    // null.
                    return Optional.of(Triple.of(prefix.isEmpty() ? null : toKey(prefix.get(prefix.size() - 1)), a, b));
                }
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private static <W, C> DimensionKey<W, C> toKey(Object key) {
        return (DimensionKey<W, C>) key;
    }

    private int maxDepth() {
        return sums.keySet().stream().mapToInt(List::size).max().orElse(0);
    }

    private Map<List<T>, BigDecimal> prefixSums(int level) {
        Map<List<T>, BigDecimal> result = new LinkedHashMap<>(sums.size());
        sums.forEach((path, amount) ->
                result.merge(new ArrayList<>(path.subList(0, Math.min(level, path.size()))), amount, BigDecimal::add));
        return result;
    }
}
