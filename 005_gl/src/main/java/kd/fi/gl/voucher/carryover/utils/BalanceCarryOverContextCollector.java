/*
 * Turns a stream of balance carry-over contexts into one tuple list such as
 * ((1,2,3,4,5,6,7,8),(...)). That text is placed after a column list and IN to form a row filter.
 * Each context becomes one inner parenthesised tuple, and an empty stream yields ().
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.Collections;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.balancecarryover.BalanceCarryOverContext;

public class BalanceCarryOverContextCollector implements Collector<BalanceCarryOverContext, StringJoiner, String> {
    @Override
    public Supplier<StringJoiner> supplier() {
        return () -> new StringJoiner(",", "(", ")");
    }

    @Override
    public BiConsumer<StringJoiner, BalanceCarryOverContext> accumulator() {
        return (joiner, context) -> {
            StringJoiner innerJoiner = new StringJoiner(",", "(", ")");
            // The field order is org, book type, account master, assist group, currency, measure
            // unit, then common assists. It must match the column list the tuple is compared
            // against, or values are matched to the wrong columns.
            innerJoiner.add(String.valueOf(context.getOrgId()))
                    .add(String.valueOf(context.getBookTypeId()))
                    .add(String.valueOf(context.getAccountMasterId()))
                    .add(String.valueOf(context.getAssgrpId()))
                    .add(String.valueOf(context.getCurrencyId()))
                    .add(String.valueOf(context.getMeasureunit()));
            for (Long comassistId : context.getComassistIds()) {
                innerJoiner.add(String.valueOf(comassistId));
            }
            joiner.add(innerJoiner.toString());
        };
    }

    @Override
    public BinaryOperator<StringJoiner> combiner() {
        // merge appends the other joiner's items without its brackets, so partial results from a
        // parallel stream still form one outer list.
        return StringJoiner::merge;
    }

    @Override
    public Function<StringJoiner, String> finisher() {
        return StringJoiner::toString;
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.emptySet();
    }
}
