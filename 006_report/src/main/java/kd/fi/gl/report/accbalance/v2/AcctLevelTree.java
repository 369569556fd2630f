/*
 * Builds the set of leaf accounts the balance report should show, keyed by account long number in
 * sorted order. When there is one entity org and it equals the main org, each leaf long number
 * maps to the master ids found for it. With several orgs, the keys come from the main org's leaf
 * accounts, and each entity org's leaf account is mapped onto the nearest key by shortening its
 * long number level by level. create derives the long-number range either from the selected
 * accounts or, when hiding unused accounts, from the account numbers present in the balance table.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;

public class AcctLevelTree {

    private static final Log logger = LogFactory.getLog(AcctLevelTree.class);
    // 末级科目长编码到科目ID的映射，含聚合模式下
    private final Map<String, List<Long>> leafLongNum2Mid;
    // 查询到的末级科目ID
    private final Set<Long> leafIds;
    // 是否分析所有科目
    private final boolean selectAllNum;

    AcctLevelTree(Long pOrg, List<Long> entityOrgs, long acctTableId,
                  long endPeriod, Set<String> acctLongNumRange, QFilter extFilter) {
        // A null range means no long-number limit, which is what create passes when nothing
        // narrows the accounts.
        this.selectAllNum = acctLongNumRange == null;
        // TreeMap keeps keys in long-number string order, so callers receive the accounts sorted.
        this.leafLongNum2Mid = new TreeMap<>();
        this.leafIds = new HashSet<>();

        QFilter filter = new QFilter("isleaf", "=", true).and(extFilter);
        // Aggregation applies when there are several entity orgs or the single one differs from
        // pOrg.
        boolean isMultiEntity = (entityOrgs.size() != 1 || !entityOrgs.get(0).equals(pOrg));
        // 多主体，使用主组织会计期间数据，保证科目顺序
        if (isMultiEntity) {
            // This step only seeds keys with empty lists; master ids are added by the next query.
            RptAccountServiceHelper
                    .queryAccountData(Collections.singletonList(pOrg), acctTableId, endPeriod, "longnumber", acctLongNumRange, filter)
                    .forEach(r -> leafLongNum2Mid.computeIfAbsent(r.getString("longnumber"), x -> new ArrayList<>()));
        }

        // 算组织会计期间数据
        RptAccountServiceHelper.queryAccountData(entityOrgs, acctTableId, endPeriod,
                "id, masterid, longnumber", acctLongNumRange, filter)
                .forEach(r -> {
                    String longNum = r.getString("longnumber");
                    Long mid = r.getLong("masterid");
                    // 非聚合
                    if (!isMultiEntity) {
                        leafLongNum2Mid.computeIfAbsent(longNum, x -> new ArrayList<>()).add(mid);
                    } else { // 聚合，映射到查到的末级科目
                        int level = TreeNodeUtil.getLongNumLevel(longNum, '_');
                        // Drops one level per pass through TreeNodeUtil until the truncated number
                        // is a seeded key or the level falls below zero.
                        while (!leafLongNum2Mid.containsKey(longNum) && level > -1) {
                            --level;
                            longNum = TreeNodeUtil.getSubLongNumByLevel(longNum, level, '_');
                        }
                        if (level > -1) {
                            // Several orgs can contribute the same master id to one key, so the
                            // lists may contain repeats.
                            leafLongNum2Mid.get(longNum).add(mid);
                        } else { // 非已启用的叶子科目
                            logger.warn("error long num with " + r.getString("longnumber"));
                        }
                    }
                    leafIds.add(r.getLong("id"));
                });
    }

    public static AcctLevelTree create(MulOrgQPRpt param) {
        return create(param, null);
    }

    /**
     * extFilter is ANDed with the leaf condition in the constructor.
     */
    public static AcctLevelTree create(MulOrgQPRpt param, QFilter extFilter) {
        DynamicObjectCollection acctDos = param.getFilterInfo().getDynamicObjectCollection("account");
        Set<String> selectedAcctNums = new HashSet<>();
        // A non-null selection takes priority over hide-unused. An empty selection and a balance
        // table with no rows both end as a null range, which means all leaf accounts.
        if (acctDos != null) {
            // 前端参数，选择的科目
            acctDos.forEach(dyo -> selectedAcctNums.add(dyo.getString("longnumber")));
        } else if (param.isHideUnused()) {
            // 不过滤科目时，未使用的科目排除
            List<QFilter> balFilters = AccBalQueryUtil.getBalBaseFilters(param, param.getAllEntityOrgSet(), null);
            // Passing null account ids leaves the balance query unrestricted by account, so it
            // lists every account number that has balance rows in range.
            QueryServiceHelper.queryDataSet("AcctLevelTree", "gl_acctbalance", "account.longnumber longnumber",
                    balFilters.toArray(new QFilter[0]), null)
                    .forEach(r -> selectedAcctNums.add(r.getString("longnumber")));
        }
        return new AcctLevelTree(
                param.getPorg(),
                param.getAllEntityOrgs(),
                param.getAccountTable(),
                param.getEndPeriod(),
                selectedAcctNums.isEmpty() ? null : selectedAcctNums,
                extFilter
        );
    }

    // 一级科目编码到其下末级科目ID
    public TreeMap<String, Set<Long>> getFirstLevelNum2ChildrenMid() {
        // Groups by the text before the first underscore, so "1001_01_02" goes under "1001"; a
        // number without an underscore forms its own group. The sets drop repeated master ids.
        TreeMap<String, Set<Long>> res = new TreeMap<>(Comparator.comparing(x -> x));
        leafLongNum2Mid.forEach((detailLongNum, mid) -> {
            String firstLevelNum = detailLongNum;
            int endIndex = detailLongNum.indexOf("_");
            if (endIndex != -1) {
                firstLevelNum = detailLongNum.substring(0, endIndex);
            }
            Set<Long> mids = res.computeIfAbsent(firstLevelNum, x -> new HashSet<>());
            mids.addAll(mid);
        });
        return res;
    }

    /**
     * Returns the live map, so any change a caller makes alters this tree.
     */
    public Map<String, List<Long>> getLeafLongNum2Mid() {
        return leafLongNum2Mid;
    }

    public Set<Long> getLeafIds() {
        return leafIds;
    }

    public boolean isSelectAllNum() {
        return selectAllNum;
    }
}
