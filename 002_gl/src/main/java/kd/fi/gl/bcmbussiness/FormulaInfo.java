/*
 * Parses one formula's parameter list into the pieces used for cash-flow fetching: index 2 is a
 * '|'-separated fetch string and index 3 is the rule type. The constructor walks that string once.
 * The first segment is the cash-flow item number. Each odd position names an assist item, and the
 * following even position lists its values. Those values are either plain comma-separated numbers
 * or, when ReClassUtils.isCollectionNumber accepts the segment, "standard#groups". The results go
 * into two maps read through getters, and the caller's assist key map is stored unchanged.
 */
package kd.fi.gl.bcmbussiness;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.ReClassUtils;

public class FormulaInfo {

	/** 公式参数列表 */
    private List<String> formulaStr;
    private String key;
    private String formulaId;
	/** 现金流量取数串，以|分隔 */
    private String acctcfStr;
	/** 现金流量项目编码 */
    private String cashItemNum;
	/** 取数规则 */
    private String calType;
	/** 辅助核算项的值 */
    private Map<String, Set<String>> assistNumValsMap;
	/** 辅助核算项 -> 分类标准 -> 分类 */
    private Map<String, Map<String, Set<String>>> groupValsMap;
    private Map<String, Set<String>> comAssistKeyToNumMap;

    public FormulaInfo(List<String> formulastr, String key, String formulaId,
                       Map<String, Set<String>> comAssistKeyToNumMap) {

        this.formulaStr = formulastr;
        this.acctcfStr = formulastr.get(2);
        this.calType = formulastr.get(3);
        this.key = key;
        this.formulaId = formulaId;
        // For segments [item, a1, vals1, a2, vals2], a1 pairs with vals1 and a2 with vals2.
        // String.split drops a trailing empty value segment, so that assist item keeps an empty
        // set.
        String[] cfs = acctcfStr.split("\\|");

        this.assistNumValsMap = new HashMap<>();
        this.groupValsMap = new HashMap<>();
        for (int i = 0; i < cfs.length; i++) {
            if (i == 0) {
                cashItemNum = cfs[i];
            } else if (i % 2 != 0) {
                if (!StringUtils.isEmpty(cfs[i])) {
                    // Empty assist names get no set, so the plain-value branch below finds nothing
                    // under "" and drops their values.
                    assistNumValsMap.put(cfs[i], new HashSet<>());
                }

            } else if (!StringUtils.isEmpty(cfs[i])) {
                boolean isNoCategory = ReClassUtils.isCollectionNumber(cfs[i]);
                if (!isNoCategory) {
                    // The set was created when the preceding odd segment was read, and the values
                    // are added into it in place.
                    Set<String> assistValNumSet = assistNumValsMap.get(cfs[i - 1]);
                    if(Objects.nonNull(assistValNumSet)) {
                        String[] valNums = cfs[i].split(",");
                        assistValNumSet.addAll(Arrays.asList(valNums));
                    }
                } else {
                    // Part 0 is the standard and part 1 is the comma-separated groups. For
                    // example, "S1#g1,g2" under assist A1 adds g1 and g2 to groupValsMap[A1][S1],
                    // merging with any earlier entries for the same pair.
                    String[] strings = cfs[i].split("#");
                    String assistNum = cfs[i - 1];
                    String groupStandard = strings[0];
                    String groupString = strings[1];
                    Map<String, Set<String>> groupStandardToGroupMap = groupValsMap.computeIfAbsent(assistNum, e -> new HashMap<>());
                    Set<String> groupSet = groupStandardToGroupMap.computeIfAbsent(groupStandard, e -> new HashSet<>());
                    String[] groups = groupString.split(",");
                    groupSet.addAll(Arrays.asList(groups));
                }
            }
        }

        this.comAssistKeyToNumMap = comAssistKeyToNumMap;
    }

    public String getKey() {
        return key;
    }

    public String getFormulaId() {
        return formulaId;
    }

    public String getAcctcfStr() {
        return acctcfStr;
    }

    public String getCashItemNum() {
        return cashItemNum;
    }

    public String getCalType() {
        return calType;
    }

    public Map<String, Set<String>> getAssistNumValsMap() {
        return assistNumValsMap;
    }

    public Map<String, Map<String, Set<String>>> getGroupValsMap() {
        return groupValsMap;
    }

    public List<String> getFormulaStr() {
        return formulaStr;
    }

    public Map<String, Set<String>> getComAssistKeyToNumMap() {
        return comAssistKeyToNumMap;
    }
}
