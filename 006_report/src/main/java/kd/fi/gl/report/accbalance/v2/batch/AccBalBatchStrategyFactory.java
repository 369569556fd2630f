/*
 * Chooses how the account balance report is split into query batches and builds them. getStrategy2
 * first checks that accounts exist for the parent org and account table, otherwise yielding no
 * batches. getStrategy walks four strategies in a fixed order, skips indices disabled by
 * configuration and takes the first whose enable test passes, falling back to first-level-account
 * batching. Each strategy reads the account level tree, and the account-and-org strategy also
 * queries balance data to make one sub batch per org, account and currency.
 */
package kd.fi.gl.report.accbalance.v2.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.AcctLevelTree;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class AccBalBatchStrategyFactory {

  public static IAccBalBatchStrategy getStrategy(MulOrgQPRpt param) {
    // The setting is a comma-separated list of indices into ALL_BATCH_STRATEGY, so "1,2" disables
    // the account-and-org and leaf-account strategies; a non-numeric entry makes parseInt throw.
    String disableStrategy = ReportConfiguration.ACCBAL_DISABLE_BATCH_STRATEGY.getString();
    Set<Integer> disableIndex = new HashSet<>(4);
    if (StringUtils.isNotEmpty(disableStrategy)) {
      Arrays.stream(disableStrategy.split(",")).map(Integer::parseInt)
          .forEach(disableIndex::add);
    }
    // If every strategy is disabled or declines, BY_FIRST_LEVEL_ACCOUNT is returned, even when its
    // own index is disabled.
    return IntStream.range(0, ALL_BATCH_STRATEGY.size())
        .filter(i -> !disableIndex.contains(i)).mapToObj(ALL_BATCH_STRATEGY::get)
        .filter(strategy -> strategy.enable(param)).findFirst()
        .orElse(BY_FIRST_LEVEL_ACCOUNT);
  }

  public static IAccBalBatchStrategy getStrategy2(MulOrgQPRpt param) {
    QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter(
        "bd_accountview",
        param.getPorg())
        .and(new QFilter("accounttable", "=", param.getAccountTable()));
    // With no account view rows for this org and account table there is nothing to batch, so the
    // returned strategy yields an empty list and the caller ends up with only its total batch.
    if (QueryServiceHelper.exists("bd_accountview",
        acctFilter.toArray())) {
      return getStrategy(param);
    }
    return new IAccBalBatchStrategy() {
      @Override
      public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
        return new ArrayList<>();
      }

      @Override
      public boolean enable(MulOrgQPRpt param) {
        return true;
      }
    };
  }

  /**
   * Produces one row flagged as the single batch; enable holds when neither org nor assist is
   * shown, or whenever the org tree is shown, since && binds tighter than ||.
   */
  static final IAccBalBatchStrategy BY_SINGLETON_BATCH = new IAccBalBatchStrategy() {
    @Override
    public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
      AccBalBatchRow batchRow = new AccBalBatchRow();
      batchRow.setSingleBatchRow(true);
      return Collections.singletonList(batchRow);
    }

    @Override
    public boolean enable(MulOrgQPRpt param) {
      return !param.isShowOrg() && !param.isShowAssist() || param.isShowOrgTree();
    }
  };

  /**
   * One batch per leaf account long number holding that leaf's mids, or flagged as no-data when it
   * has none; enabled only for leaf display without assist and more than ten filtered child orgs.
   */
  static final IAccBalBatchStrategy BY_LEAF_ACCOUNT = new IAccBalBatchStrategy() {
    @Override
    public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
      Map<String, List<Long>> num2Mid = AcctLevelTree.create(param).getLeafLongNum2Mid();
      List<AccBalBatchRow> res = new ArrayList<>();
      num2Mid.forEach((num, mids) -> {
        AccBalBatchRow batch = new AccBalBatchRow();
        batch.setAcctNums(Collections.singletonList(num));
        if (mids.isEmpty()) {
          batch.setNoDataBatch(true);
        } else {
          batch.setAcctMids(mids);
        }
        res.add(batch);
      });
      return res;
    }

    @Override
    public boolean enable(MulOrgQPRpt param) {
      return param.isShowLeafAccount()
          && !param.isShowAssist()&&param.getFilteredChildOrg().size()>10;
    }
  };
  /**
   * One batch per first-level account number with its children's mids copied into a list; a
   * first-level account without child mids becomes a no-data batch.
   */
  static final IAccBalBatchStrategy BY_FIRST_LEVEL_ACCOUNT = new IAccBalBatchStrategy() {


    @Override
    public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
      Map<String, Set<Long>> firstLevelNum2ChildrenMid = AcctLevelTree.create(param)
          .getFirstLevelNum2ChildrenMid();
      List<AccBalBatchRow> res = new ArrayList<>();
      firstLevelNum2ChildrenMid.forEach((num, mid) -> {
        AccBalBatchRow batch = new AccBalBatchRow();
        batch.setAcctNums(Collections.singletonList(num));
        if (mid.isEmpty()) {
          batch.setNoDataBatch(true);
        } else {
          batch.setAcctMids(new ArrayList<>(mid));
        }
        res.add(batch);
      });
      return res;
    }

    @Override
    public boolean enable(MulOrgQPRpt param) {
      return param.isShowOrg() && !param.isShowLeafAccount() && !param.isShowAssist();
    }
  };
  /**
   * For each first-level account, a summary batch followed by detail sub batches, one per distinct
   * org, account and currency group found in the balance table for that account's mids.
   */
  static final IAccBalBatchStrategy BY_ACCOUNT_AND_ORG = new IAccBalBatchStrategy() {
    @Override
    public List<AccBalBatchRow> getBatches(MulOrgQPRpt param) {
      AcctLevelTree acctLevelTree = AcctLevelTree.create(param);
      Map<String, Set<Long>> num2Mids = acctLevelTree.getFirstLevelNum2ChildrenMid();
      List<AccBalBatchRow> res = new ArrayList<>(64);
      // collect Summary data
      DataSet sumGrpDs = getSumGrpDs(param, acctLevelTree);
      Map<Long, Set<BalSumGroup>> acct2Grp = new HashMap<>(128);
      sumGrpDs.forEach(sumGrp -> {
        Long acct = sumGrp.getLong("account");
        Set<BalSumGroup> grps = acct2Grp.computeIfAbsent(acct, x -> new HashSet<>());
        grps.add(new BalSumGroup(sumGrp.getLong("org"), acct,
            sumGrp.getLong("currency")));
      });
      // The limit is checked only before a summary batch is added, so a summary's detail batches
      // can take the list past it.
      int batchLimit = ReportConfiguration.ACCBAL_BATCHES_LIMIT.getInt();

      num2Mids.forEach((num, mids) -> {
        if (res.size() >= batchLimit) {
          return;
        }
        AccBalBatchRow batchRow = new AccBalBatchRow();
        batchRow.setSummaryBatch(true);
        batchRow.setAcctMids(new ArrayList<>(mids));
        batchRow.setAcctNums(Collections.singletonList(num));
        res.add(batchRow);
        boolean hasData = false;
        for (Long mid : mids) {
          Set<BalSumGroup> grps = acct2Grp.getOrDefault(mid, new HashSet<>());
          for (BalSumGroup grp : grps) {
            AccBalBatchRow detailRow = new AccBalBatchRow();
            detailRow.setSummaryBatch(false);
            detailRow.setOrgIds(Collections.singletonList(grp.getOrgId()));
            detailRow.setCurrencyIds(Collections.singletonList(grp.getCurrencyId()));
            detailRow.setAcctMids(Collections.singletonList(grp.getAccountId()));
            detailRow.setAcctNums(Collections.singletonList(num));
            res.add(detailRow);
          }
          hasData = hasData || !grps.isEmpty();
        }
        // Example: first level 1001 with mids 10 and 11, where 10 has groups (org 1, currency 1)
        // and (org 2, currency 1) and 11 has none, yields summary, detail, detail; the last detail
        // added gets lastSubBatch and the summary is not a no-data batch.
        if (hasData) {
          res.get(res.size() - 1).setLastSubBatch(true);
        }
        batchRow.setNoDataBatch(!hasData);
      });
      res.forEach(row -> row.setEnableSubBatch(true));
      return res;
    }

    // Fetches distinct balance rows ordered by the summary fields plus account, capped at the
    // batch limit; leaf mids are gathered only when not all numbers are selected, otherwise the
    // filter gets an empty list.
    private DataSet getSumGrpDs(MulOrgQPRpt param, AcctLevelTree acctLevelTree) {
      // collect leaf account mids
      List<Long> leafAcctMids = new ArrayList<>();
      if (!acctLevelTree.isSelectAllNum()) {
        acctLevelTree.getLeafLongNum2Mid().values().forEach(leafAcctMids::addAll);
      }
      StateChart stateChart = new StateChart(param);
      List<String> orderFields = AccBalQueryUtil.getSumFieldsOrderBys(stateChart,
          "accountmid.number");
      List<String> selectFields = new ArrayList<>(orderFields);
      selectFields.add("account");
      List<QFilter> baseFilters = AccBalQueryUtil.getBalBaseFilters(param, param.getAllEntityOrgSet(), leafAcctMids);
      int batchLimit = ReportConfiguration.ACCBAL_BATCHES_LIMIT.getInt();
      ORM orm = ORM.create();
      orm.setDataEntityType("gl_acctbalance",
          AccBalQueryUtil.getBalEntity("gl_acctbalance"));
      DataSet sumGrpDs = orm.queryDataSet("AccBalBatchStrategyFactory",
          "gl_acctbalance",
          String.join(",", selectFields),
          baseFilters.toArray(new QFilter[0]),
          String.join(",", orderFields),
          batchLimit,
          WithDistinctable.get());
      // Adds a constant currency column of "0" when the summary fields lack one, so
      // getLong("currency") above still reads a value.
      if (sumGrpDs.getRowMeta().getFieldIndex("currency", false) == -1) {
        sumGrpDs = sumGrpDs.addField("0", "currency");
      }
      return sumGrpDs;
    }


    @Override
    public boolean enable(MulOrgQPRpt param) {
      return param.isShowAssist() && param.isShowOrg()
          && !AccBalQueryUtil.needCollectWithDetail(param);
    }
  };

  /**
   * The order sets priority and the indices used by the disable setting: 0 singleton, 1 account
   * and org, 2 leaf, 3 first level.
   */
  final static List<IAccBalBatchStrategy> ALL_BATCH_STRATEGY =
      Arrays.asList(BY_SINGLETON_BATCH, BY_ACCOUNT_AND_ORG, BY_LEAF_ACCOUNT, BY_FIRST_LEVEL_ACCOUNT);
}
