// Stand-in for the platform type kd.bos.servicehelper.coderule.CodeRuleServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers by the registered code rules (CodeRuleServiceImp); recycled numbers are handed out again first. */
public class CodeRuleServiceHelper {
    private static final CodeRuleServiceImp SERVICE = new CodeRuleServiceImp();
    private static final Map<String, List<String>> RECYCLED = new ConcurrentHashMap<>();

    private static List<String> recycled(String entity, String orgId) {
        return RECYCLED.computeIfAbsent(entity + "|" + orgId, k -> new CopyOnWriteArrayList<>());
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        CodeRuleInfo rule = SERVICE.getCodeRuleInfoFun().apply(obj);
        return rule != null ? rule : CodeRuleServiceImp.getRegisteredRule(entity);
    }

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        List<String> r = recycled(entity, orgId);
        if (!r.isEmpty()) {
            return r.remove(0);
        }
        return SERVICE.getNumber(entity, obj, orgId);
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        String[] numbers = new String[Math.max(count, 0)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getNumber(entity, obj, orgId);
        }
        return numbers;
    }

    public static boolean recycleNumber(String entity, DynamicObject obj, String orgId, String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        List<String> r = recycled(entity, orgId);
        if (!r.contains(number)) {
            r.add(number);
        }
        return true;
    }

    /** Drops recycled (break) numbers of the rule in the group; a count below zero drops them all. */
    public static void consumeIntermitNumber(CodeRuleInfo rule, String groupKey, int count) {
        for (Map.Entry<String, List<String>> e : RECYCLED.entrySet()) {
            if (rule != null && e.getKey().startsWith(rule.getBizObjectId() + "|")) {
                List<String> r = e.getValue();
                if (count < 0) {
                    r.clear();
                } else {
                    for (int i = 0; i < count && !r.isEmpty(); i++) {
                        r.remove(0);
                    }
                }
            }
        }
    }

    /** Sets the rule's sequence for a group so that the next number follows the given serial. */
    public static boolean updateNumber(CodeRuleInfo rule, String groupKey, int serial) {
        if (rule == null) {
            return false;
        }
        CodeRuleServiceImp.resetSequence(rule.getId(), groupKey, serial);
        return true;
    }

    public static void deleteBreakNumbers(String entity, Map<String, Object> segmentValues, long orgId, Collection<String> numbers) {
        recycled(entity, String.valueOf(orgId)).removeAll(new ArrayList<>(numbers));
    }
}
