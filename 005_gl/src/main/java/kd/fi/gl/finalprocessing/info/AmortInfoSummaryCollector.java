/*
 * Folds a stream of per-period detail maps into one map with the summed (original, local) amounts
 * for each row key. The accumulator and the combiner both go through addAll, and the container map
 * is itself the result.
 */
package kd.fi.gl.finalprocessing.info;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.common.Tuple;

/**
 * Sums the period details of the amortization plan: per dimension key, the original and the local
 * amount of all periods.
 */
public class AmortInfoSummaryCollector implements
        Collector<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> {

    @Override
    public Supplier<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> supplier() {
        return HashMap::new;
    }

    @Override
    public BiConsumer<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> accumulator() {
        return AmortInfoSummaryCollector::addAll;
    }

    @Override
    public BinaryOperator<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> combiner() {
        // Folds right into left and returns left, so the maps of parallel segments collapse into
        // one.
        return (left, right) -> {
            addAll(left, right);
            return left;
        };
    }

    @Override
    public Function<Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.unmodifiableSet(EnumSet.of(Characteristics.IDENTITY_FINISH));
    }

    /**
     * Adds each tuple of detail into sum by key. A key seen for the first time stores the detail's
     * tuple object as it is, so its nulls become zero only when a second tuple for that key
     * arrives. For example, (1, 2) then (3, null) gives (4, 2).
     */
    private static void addAll(Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> sum,
            Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> detail) {
        if (detail == null) {
            return;
        }
        detail.forEach((key, amounts) -> sum.merge(key, amounts,
                (a, b) -> Tuple.create(add(a.item1, b.item1), add(a.item2, b.item2))));
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }
}
