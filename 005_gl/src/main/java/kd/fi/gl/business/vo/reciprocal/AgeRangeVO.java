/*
 * Describes one ageing bucket: a named span from start to end and whether it counts as overdue.
 * convert turns the overdue and not-yet-due range maps into one list of such buckets.
 */
package kd.fi.gl.business.vo.reciprocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;

public class AgeRangeVO {

    // 账龄名称
    private String name;

    // 起始时间
    private int start;

    // 结束时间
    private int end;

    // 是否逾期
    private boolean isDue;

    public AgeRangeVO(String name, int start, int end, boolean isDue) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.isDue = isDue;
    }

    public String getName() {
        return name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isDue() {
        return isDue;
    }

    /**
     * Overdue ranges come first, marked isDue true, then not-due ranges marked false; within each
     * group order follows the map's iteration order. A null map is skipped, so two nulls give an
     * empty list, and a name present in both maps yields two entries.
     */
    public static List<AgeRangeVO> convert(Map<String, Tuple<Integer, Integer>> overDueRangeMap, Map<String, Tuple<Integer, Integer>> unDueRangeMap) {
        List<AgeRangeVO> ageRangeVOS = new ArrayList<>(8);
        if (Objects.nonNull(overDueRangeMap)) {
            overDueRangeMap.forEach((k, v) -> {
                // Tuple item1 becomes start and item2 becomes end.
                AgeRangeVO ageRangeVO = new AgeRangeVO(k, v.item1, v.item2, true);
                ageRangeVOS.add(ageRangeVO);
            });
        }
        if (Objects.nonNull(unDueRangeMap)) {
            unDueRangeMap.forEach((k, v) -> {
                AgeRangeVO ageRangeVO = new AgeRangeVO(k, v.item1, v.item2, false);
                ageRangeVOS.add(ageRangeVO);
            });
        }
        return ageRangeVOS;
    }

    @Override
    public String toString() {
        return "AgeRangeVO{" +
                "name='" + name + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", isDue=" + isDue +
                '}';
    }
}
