/*
 * Resolves which business organisations the current user may work on in general-ledger navigation,
 * by combining organisations that hold account books in accounting-system views with the user's
 * organisation permissions. queryViewOrgBTMapAndCache is the core: it joins books, views and leaf
 * org-structure rows, then builds two maps per view (leaf org to book types, and view to the
 * ancestors of those leaves) and stores both in the local cache under main-view or non-main-view
 * keys. The public lookups read those maps, combine main and non-main results as needed, and
 * intersect with getAllPermOrgs unless the user has all-org permission. removeOrgLocalCache drops
 * all four cache entries so that the next lookup rebuilds them from the database.
 */
package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.level.TreeStructureField;
import kd.fi.gl.level.TreeStructureQueryHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.PermissonType;

import org.apache.commons.collections.MapUtils;

public class AcctOrgPermUtil {
  
  private static Log LOG = LogFactory.getLog(AcctOrgPermUtil.class);

  /**
   * 获取可操作的业务组织id集合
   *
   * @param entityId 导航所在的主实体
   * @param isIncludeUnit true：包括主账簿和准则账簿下的业务单元及其上级组织 false：只包括主账簿下的业务单元
   * @param permType 权限项
   * @return 有权限的业务组织集合
   */
  public static List<Long> getAcctOrgPkList(String entityId, boolean isIncludeUnit, PermissonType permType) {
    // Each phase is timed separately and the whole breakdown is logged once at the end.
    PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class,
        "AcctOrgPermUtil.getAcctOrgPkList", true);
    watch.start("AcctOrgPermUtil.getAcctOrgPkList getAcctOrgPkList isIncludeUnit: " + isIncludeUnit);
    Set<Long> orgSet = new HashSet<>(1024);
    // When isIncludeUnit is true, the result is the union of leaf orgs and their ancestor orgs for
    // both main and non-main views. Otherwise it is only the leaf orgs that have books in main
    // views, with no ancestors.
    if (isIncludeUnit) {
      // 包含主核算组织 || 包含准则核算组织
      Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> mainTuple = queryViewOrgBTMapAndCache(true);
      Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> noMainTuple = queryViewOrgBTMapAndCache(false);
      // 主账簿：组织+上级组织
      mainTuple.item1.entrySet().stream().forEach(x -> orgSet.addAll(x.getValue().keySet()));
      mainTuple.item2.entrySet().stream().forEach(x -> orgSet.addAll(x.getValue()));
      // 准则账簿：组织+上级组织
      noMainTuple.item1.entrySet().stream().forEach(x -> orgSet.addAll(x.getValue().keySet()));
      noMainTuple.item2.entrySet().stream().forEach(x -> orgSet.addAll(x.getValue()));
    } else {
      // 只包括主核算组织
      Map<Long, Map<Long, List<Long>>> leafOrgMap = getViewOrgBTMapHelper(true);
      leafOrgMap.entrySet().stream().forEach(x -> orgSet.addAll(x.getValue().keySet()));
    }
    watch.stop();
    watch.start("AcctOrgPermUtil.getAcctOrgPkList getAllPermOrgList orgSet: " + orgSet);
    // Permission is checked against the navigation entity and the permission item's id. If the
    // user has all-org permission, no filtering is done and every collected org is kept.
    HasPermOrgResult hasPermOrgResult = getAllPermOrgs(entityId, permType.getPermId());
    if (!hasPermOrgResult.hasAllOrgPerm()) {
      Set<Long> permOrgSet = new HashSet<>(hasPermOrgResult.getHasPermOrgs());
      orgSet.retainAll(permOrgSet);
    }
    watch.stop();
    watch.start("AcctOrgPermUtil.getAcctOrgPkList result orgSet: " + orgSet);
    watch.stop();
    LOG.info(watch.show());
    // Order is not defined because the result comes from a HashSet.
    return new ArrayList<>(orgSet);
  }

  /**
   * Returns the permitted org list when isPerm accepts the result. A null result, or no all-org
   * flag with an empty list, gives an empty list.
   */
  public static List<Long> getAllPermOrgList(String entityId, String permType) {
    HasPermOrgResult permOrgRs = getAllPermOrgs(entityId, permType);
    if (isPerm(permOrgRs)) {
      List<Long> permOrgs = permOrgRs.getHasPermOrgs();
      return permOrgs;
    }
    return new ArrayList<>(0);
  }

  public static HasPermOrgResult getAllPermOrgs(String entityId, String permType){
    // Permissions are always evaluated for the current user, org view type "10" and the "gl"
    // application.
    String appId = AppMetadataCache.getAppInfo("gl").getId();
    return PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", appId, entityId, permType);
  }

  /**
   * 判断是否有权限
   */
  public static boolean isPerm(HasPermOrgResult hasPermOrg) {
    // Passes when the user has all-org permission or at least one permitted org. Null counts as no
    // permission.
    return hasPermOrg != null && (hasPermOrg.hasAllOrgPerm() || !hasPermOrg.getHasPermOrgs().isEmpty());
  }

  /**
   * 根据业务组织返回对应的会计核算体系
   * @param orgId 业务组织
   * @return 会计核算体系id集合
   */
  public static Set<Long> getViewByOrg(Long orgId) {
    PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class,
        "AcctOrgPermUtil.getViewByOrg:", true);
    watch.start("AcctOrgPermUtil.getViewByOrg queryViewOrgBTMapAndCache getViewByOrg orgId: " + orgId);
    // A view qualifies if orgId is a leaf org with books in it, or an ancestor of such a leaf.
    // Main views are checked for both cases, while non-main views are checked only for the
    // ancestor case.
    Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> viewOrgsTuple = queryViewOrgBTMapAndCache(true);
    Map<Long, Map<Long, List<Long>>> viewToleafOrgMap = viewOrgsTuple.item1;
    Map<Long, Set<Long>> viewToParentOrgIdsMap = viewOrgsTuple.item2;
    // 该组织作为明细组织所在的核算体系
    Set<Long> viewSet = viewToleafOrgMap.entrySet().stream().filter(x -> x.getValue().containsKey(orgId))
        .map(x -> x.getKey()).collect(Collectors.toSet());
    // 主账簿：该组织作为上级组织所在的会计核算体系
    viewSet.addAll(viewToParentOrgIdsMap.entrySet().stream().filter(x -> x.getValue().contains(orgId))
        .map(x -> x.getKey()).collect(Collectors.toSet()));
    watch.stop();
    watch.start("AcctOrgPermUtil.getViewByOrg getViewParentOrgMap mainViewSet: " + viewSet);
    // Only the copied outer maps returned by the tuple are cleared, so the cached maps stay intact
    // for later callers.
    viewOrgsTuple.item1.clear();
    viewOrgsTuple.item2.clear();
    // 准则账簿：该组织作为上级组织所在的会计核算体系
    viewToParentOrgIdsMap = getViewParentOrgMap(false);
    viewSet.addAll(viewToParentOrgIdsMap.entrySet().stream().filter(x -> x.getValue().contains(orgId))
        .map(x -> x.getKey()).collect(Collectors.toSet()));
    watch.stop();
    watch.start("AcctOrgPermUtil.getViewByOrg viewSet: " + viewSet);
    watch.stop();
    LOG.info(watch.show());
    // Example: org 5 is a leaf in main view 1 and an ancestor in non-main view 7, so the result is
    // {1, 7}.
    return viewSet;
  }

  /**
   * 获取上级组织下可操作的子级组织列表
   *
   * @param org 上级组织
   * @param view 核算体系
   * @param formId 导航对应的单据Id
   * @return 可操作的子级组织列表
   */
  public static Set<Long> getChildOrgsByView(Long org, Long view , String formId) {
    // The result is the children of org in the given view, narrowed to orgs that have books in
    // that view. If none remain, org itself is used. The set is then narrowed to orgs with VIEW
    // permission on formId.
    PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class,
        "AcctOrgPermUtil.getChildOrgsByView start", true);
    watch.start(String.format("AcctOrgPermUtil.getChildOrgsByView getChildOrgId org: %s, view: %s, formId: %s", org, view, formId));
    // 获取当前上级组织下的所有子级组织列表
    Set<Long> parent = new HashSet<>(1);
    // getChildOrgId takes a set of parents, so the single org is wrapped in one.
    parent.add(org);
    // includeParentSelf is false, so org is removed from its own child set.
    Set<Long> childOrgList = getChildOrgId("10", view, parent, false);
    // 获取当前核算体系下有账簿的明细组织列表
    Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> mainTuple = queryViewOrgBTMapAndCache(true);
    Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> noMainTuple = queryViewOrgBTMapAndCache(false);
    // Leaf orgs with books in this view are gathered from both the main and non-main maps.
    Set<Long> viewOrgIdSet = mainTuple.item1.get(view) == null ? new HashSet<>(0) : mainTuple.item1.get(view).keySet();
    viewOrgIdSet.addAll(noMainTuple.item1.get(view) == null ? new HashSet<>(0) : noMainTuple.item1.get(view).keySet());
    if (DebugTrace.enable()) {
      LOG.info(String.format("AcctOrgPermUtil.getChildOrgsByView父组织 %s 获取子组织，viewOrgIdSet size: %s; viewOrgIdSet: %s",
          org, viewOrgIdSet.size(), viewOrgIdSet));
    }
    // 子级组织列表与核算体系下的组织取交集
    childOrgList.retainAll(viewOrgIdSet);
    watch.stop();
    watch.start("AcctOrgPermUtil.getChildOrgsByView getAcctOrgPkList");
    if (DebugTrace.enable()) {
      LOG.info(String.format("AcctOrgPermUtil.getChildOrgsByView父组织 %s 获取子组织，childOrgList size: %s; childOrgList: %s",
          org, childOrgList.size(), childOrgList));
    }
    // 没有可操作的子级组织时，上级组织做为子级组织返回
    if (CollectionUtils.isEmpty(childOrgList)) {
      // The fallback to the parent runs before the permission filter. If the user has no
      // permission on org, the final set can still be empty.
      childOrgList.add(org);
    }
    // 不具备全部组织权限时，与有权限的业务组织取交集
    HasPermOrgResult hasPermOrgResult = getAllPermOrgs(formId, PermissonType.VIEW.getPermId());
    // Example: children {11, 12} with books, permitted orgs {12, 30}, so the result is {12}.
    if (!hasPermOrgResult.hasAllOrgPerm()) {
      Set<Long> permOrgSet = new HashSet<>(hasPermOrgResult.getHasPermOrgs());
      childOrgList.retainAll(permOrgSet);
      if (DebugTrace.enable()) {
        LOG.info(String.format("AcctOrgPermUtil.getChildOrgsByView获取权限组织permOrgList size: %s; permOrgList: %s",
            permOrgSet.size(), permOrgSet));
      }
    }
    if (DebugTrace.enable()) {
      LOG.info(String.format("AcctOrgPermUtil.getChildOrgsByView父组织 %s 获取子组织最终返回结果，childOrgList size: %s; childOrgList: %s",
          org, childOrgList.size(), childOrgList));
    }
    watch.stop();
    LOG.info(watch.show());
    return childOrgList;
  }

  /**
   * 获取父组织下的子级组织id
   *
   * @param ovType 组织类型
   * @param iOrgViewId 组织视图id
   * @param parentList 父组织id
   * @param includeParentSelf 结果是否包括组织自己
   */
  public static Set<Long> getChildOrgId(String ovType, Long iOrgViewId, Set<Long> parentList, boolean includeParentSelf) {
    Set<Long> result = new HashSet<>();
    // A null or empty parent set returns an empty set without querying.
    if (parentList==null||parentList.isEmpty()){
      return result;
    }
    QFilter mainViewFilter = new QFilter("view", "=", iOrgViewId);

    // Every org-structure row of the view is loaded, and the tree helper then resolves descendants
    // from the long numbers.
    DataSet orgDataSet = QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId", "bos_org_structure",
        "org id,parent,longnumber,number",
        new QFilter[]{mainViewFilter}, null);
    try {
      // "!" is the separator between segments of an org long number.
      TreeStructureField treeStructureField = new TreeStructureField("!");
      result = TreeStructureQueryHelper
          .queryChildIdByParentIds(orgDataSet, treeStructureField, parentList, "bos_org");
    } finally {
      if (orgDataSet != null) {
        orgDataSet.close();
      }
    }
    if(!includeParentSelf){
      result.removeAll(parentList);
    }
    return result;
  }

  /**
   * 给父级组织编码设置核算体系id
   *
   * @param orgLongNumber bos_org_struct主表长编码
   * @param mainView 核算体系id
   */
  private static void setParentOrgToViewMap(String orgLongNumber, long mainView, Map<String, Set<Long>> parentNumberToViewIdsMap) {
    // Every segment except the last, which is the leaf org's own number, is recorded as an
    // ancestor of this view. Example: "A!B!C" adds the view under A and B.
    String[] orgNumbers = splitOrgLongNumber(orgLongNumber);
    for (int i = 0; i < orgNumbers.length - 1; i++) {
      parentNumberToViewIdsMap.computeIfAbsent(orgNumbers[i], x -> new HashSet<>(8)).add(mainView);
    }
  }

  /**
   * 拆分长编码
   *
   * @param orgLongNumber 长编码
   * @return 不带！的编码
   */
  private static String[] splitOrgLongNumber(String orgLongNumber) {
    // A blank long number gives an empty array, so the caller's loop bound of length - 1 = -1
    // skips it.
    if (StringUtils.isBlank(orgLongNumber)) {
      return new String[0];
    }
    String[] orgNumbers = orgLongNumber.split("!");
    return orgNumbers;
  }

  /**
   * 通过上级组织编码查询对应组织id
   */
  private static Map<String,Long> queryOrgIdToMap(Set<String> orgNumbers) {
    Map<String, Long> orgNumberToLongMap = new HashMap<>(1024);
    // Ancestor numbers are resolved to ids in one IN query. Numbers with no matching bos_org row
    // get no entry in the map.
    DataSet orgSet = QueryServiceHelper.queryDataSet(AcctOrgPermUtil.class.getName() + "queryOrg", "bos_org", "id,number", new QFilter[] { new QFilter("number", "in", orgNumbers) }, null);
    try {
      for (Row row : orgSet) {
        long orgId = row.getLong("id");
        String orgNumber = row.getString("number");
        // If two rows share a number, the last row read wins.
        orgNumberToLongMap.put(orgNumber, orgId);
      }
    } finally {
      if (orgSet != null) {
        orgSet.close();
      }
    }
    return orgNumberToLongMap;
  }

  /**
   * 获取核算体系组织账簿类型map和核算体系下上级组织map
   *
   * @param isMainView 是否主核算体系
   * @return 核算体系组织账簿类型map和核算体系下上级组织map
   */
  public static synchronized Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> queryViewOrgBTMapAndCache(
      boolean isMainView) {
    // The method is synchronized, so only one thread at a time checks the cache and rebuilds it.
    PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class,
        "AcctOrgPermUtil.queryViewOrgBTMapAndCache", true);
    watch.start("AcctOrgPermUtil.queryViewOrgBTMapAndCache getCache");
    // Main and non-main views use separate cache keys, so the two flavours are built and cached
    // independently.
    CacheKey orgCacheKey = CacheKey
        .getCacheKey(isMainView ? CacheKeyPrefix.ACCSYS_MAINVIEWORGBOOKTYPE : CacheKeyPrefix.ACCSYS_STATVIEWORGBOOKTYPE);
    Map<Long, Map<Long, List<Long>>> orgViewMap = LocalCacheHelper.get(orgCacheKey, Map.class);
    CacheKey parentCacheKey = CacheKey
        .getCacheKey(isMainView ? CacheKeyPrefix.ACCSYS_MAINVIEWPARENTORGID : CacheKeyPrefix.ACCSYS_STATVIEWPARENTORGID);
    Map<Long, Set<Long>> parentViewMap = LocalCacheHelper.get(parentCacheKey, Map.class);
    watch.stop();
    // The cache is used only when both maps are present and non-empty. Otherwise both are rebuilt
    // from the database, so an empty result is re-queried on every call.
    if (MapUtils.isNotEmpty(orgViewMap) && MapUtils.isNotEmpty(parentViewMap)) {
      if (DebugTrace.enable()) {
        LOG.info(String.format("AcctOrgPermUtil.queryViewOrgBTMapAndCache缓存数据，orgViewMap size: %s; parentViewMap size: %s; orgViewMap: %s; parentViewMap: %s",
            orgViewMap.size(), parentViewMap == null ? 0 : parentViewMap.size(), orgViewMap, parentViewMap));
      }
      parentViewMap = parentViewMap == null ? new HashMap<>(0) : parentViewMap;
      LOG.info(watch.show());
      // Only the outer maps are copied. The inner maps and sets are still the cached instances.
      return new Tuple<>(new HashMap<>(orgViewMap), new HashMap<>(parentViewMap));
    }
    watch.start("AcctOrgPermUtil.queryViewOrgBTMapAndCache query org isMainView:" + isMainView);
    // This maps view id to leaf org id to book type ids. A leaf org can carry several book types
    // in one view.
    Map<Long, Map<Long, List<Long>>> viewLeafOrgMap = new HashMap<>(1024);
    // This maps ancestor org number to view ids. Numbers are resolved to ids in one batch after
    // the loop.
    Map<String, Set<Long>> parentNumberToViewIdsMap = new HashMap<>(1024);
    // 查询核算体系下有账簿的明细组织
    QFilter[] bookQF = new QFilter[] { new QFilter("isbizunit", "=", "1")};
    // The flag picks main views or non-main views. Org structure rows are limited to tree type
    // "10" and to leaf orgs.
    QFilter[] viewQF = new QFilter[] { new QFilter("ismainview", "=", isMainView)};
    QFilter[] structQF = new QFilter[] {new QFilter("view.treetype", "=", "10"), new QFilter("isleaf", "=", true)};
    DataSet finish = queryViewOrgBT(bookQF, viewQF, structQF);
    try {
      for (Row row : finish) {
        long mainView = row.getLong("id");
        long orgId = row.getLong("org");
        long bookType = row.getLong("bookstype");
        // The row's id column is the view id, because queryViewOrgBT renames it that way.
        setParentOrgToViewMap(row.getString("longnumber"), mainView, parentNumberToViewIdsMap);
        // Example: rows (view 1, org 5, book type 100) and (view 1, org 5, book type 200) give {1:
        // {5: [100, 200]}}.
        viewLeafOrgMap.computeIfAbsent(mainView, v -> new HashMap<>(8)).computeIfAbsent(orgId, v -> new ArrayList<>(2))
            .add(bookType);
      }
    } finally {
      if (finish != null) {
        finish.close();
      }
    }
    Map<Long, Set<Long>> viewToParentOrgIdsMap = new HashMap<>(1024);
    Map<String, Long> orgNumberToIdMap = queryOrgIdToMap(parentNumberToViewIdsMap.keySet());
    // This inverts number-to-views into view-to-ancestor-ids. Each ancestor id is looked up in
    // orgNumberToIdMap.
    parentNumberToViewIdsMap.entrySet().stream()
        .forEach(x -> x.getValue().stream()
            .forEach(view -> viewToParentOrgIdsMap.computeIfAbsent(view, org -> new HashSet<>(1024)).add(orgNumberToIdMap.get(x.getKey()))));
    // The freshly built maps are cached as they are, while callers get outer copies.
    LocalCacheHelper.put(orgCacheKey, viewLeafOrgMap);
    LocalCacheHelper.put(parentCacheKey, viewToParentOrgIdsMap);
    if (DebugTrace.enable()) {
      LOG.info(String.format("AcctOrgPermUtil.queryViewOrgBTMapAndCache查询数据，viewLeafOrgMap size: %s; viewToParentOrgIdsMap size: %s; viewLeafOrgMap: %s; viewToParentOrgIdsMap: %s",
          viewLeafOrgMap.size(), viewToParentOrgIdsMap == null ? 0 : viewToParentOrgIdsMap.size(), viewLeafOrgMap, viewToParentOrgIdsMap));
    }
    watch.stop();
    watch.start("AcctOrgPermUtil.queryViewOrgBTMapAndCache new Tuple");
    Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> tuple = new Tuple<>(new HashMap<>(viewLeafOrgMap),
        new HashMap<>(viewToParentOrgIdsMap));
    watch.stop();
    LOG.info(watch.show());
    return tuple;
  }

  /**
   * The join runs in two steps. First, views are matched to their leaf org-structure rows. Then
   * books are matched on the same accounting system and the same org.
   */
  private static DataSet queryViewOrgBT(QFilter[] bookQF, QFilter[] viewQF, QFilter[] structQF) {
    // 账簿、核算体系、组织结构关联查询
    DataSet bookDataSet = QueryServiceHelper.queryDataSet(
        AcctOrgPermUtil.class.getName() + ".getMainViewOrgBTMap#getBook", "gl_accountbook",
        "bookstype,org,accountingsys", bookQF, null);
    DataSet viewDataSet = QueryServiceHelper.queryDataSet(
        AcctOrgPermUtil.class.getName() + ".getMainViewOrgBTMap#getView", "bd_accountingsysviewsch",
        "id,accountingsys", viewQF, null);

    DataSet orgstructure = QueryServiceHelper.queryDataSet(
        AcctOrgPermUtil.class.getName() + ".getMainViewOrgBTMap#getOrgStructure", "bos_org_structure",
        "org,view,longnumber", structQF, null);
    // The view's id is kept so that each final row knows the view it came from.
    DataSet structure = viewDataSet.join(orgstructure, JoinType.INNER).on("id", "view")
        .select(new String[] { "id", "accountingsys", "org", "longnumber" }).finish();
    // The result has columns bookstype, org, id (the view) and longnumber, which are read by name
    // in queryViewOrgBTMapAndCache.
    DataSet finish = bookDataSet.join(structure, JoinType.INNER).on("accountingsys", "accountingsys").on("org", "org")
        .select(new String[] { "bookstype", "org" }, new String[] { "id", "longnumber" }).finish();
    return finish;
  }

  /**
   * 获取参数map（会计核算体系、组织、账簿组 = View-Leaforg-BookTypes）
   *
   * @param isMainView 是否主核算体系
   */
  public static Map<Long, Map<Long, List<Long>>> getViewOrgBTMapHelper(boolean isMainView) {
    // Returns view to leaf org to book types, without the ancestor map.
    PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class, "AcctOrgPermUtil.getViewOrgBTMapHelper", true);
    watch.start("AcctOrgPermUtil.getViewOrgBTMapHelper getCacheKey");
    CacheKey orgCacheKey = CacheKey.getCacheKey(isMainView ? CacheKeyPrefix.ACCSYS_MAINVIEWORGBOOKTYPE : CacheKeyPrefix.ACCSYS_STATVIEWORGBOOKTYPE); 
    Map<Long, Map<Long, List<Long>>> orgViewMap = LocalCacheHelper.get(orgCacheKey, Map.class);
    watch.stop();
    // Unlike queryViewOrgBTMapAndCache, any cached map is accepted here, including an empty one,
    // and the ancestor entry is not checked.
    if(orgViewMap != null){
      LOG.info(watch.show());
      return new HashMap<>(orgViewMap);
    }
    watch.start("AcctOrgPermUtil.getViewOrgBTMapHelper queryViewOrgBTMapAndCache");
    // On a cache miss, both maps are built and cached, but only the leaf-org map is returned.
    Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> result = queryViewOrgBTMapAndCache(isMainView);
    watch.stop();
    LOG.info(watch.show());
    return result.item1;
  }

  /**
   * 返回核算体系下的上级组织map
   * @param isMainView 是否主核算组织
   * @return 核算体系对应的上级组织
   */
  private static Map<Long, Set<Long>> getViewParentOrgMap(boolean isMainView) {
    // A cache hit returns the cached instance without copying it, so callers must treat the result
    // as read-only.
    CacheKey parentOrgCacheKey = CacheKey.getCacheKey(
        isMainView ? CacheKeyPrefix.ACCSYS_MAINVIEWPARENTORGID : CacheKeyPrefix.ACCSYS_STATVIEWPARENTORGID);
    Map<Long, Set<Long>> viewParentOrgMap = LocalCacheHelper.get(parentOrgCacheKey, Map.class);
    if (viewParentOrgMap!= null) {
      return viewParentOrgMap;
    }
    Tuple<Map<Long, Map<Long, List<Long>>>, Map<Long, Set<Long>>> result = queryViewOrgBTMapAndCache(isMainView);
    return result.item2;
  }

  /**
   *  删除本地缓存中核算体系组织账簿缓存
   */
  private static void removeAccSysLocalCacheHelper(boolean isMainView){
    // Both keys of one view flavour are removed together, so the pair is rebuilt as a unit.
    CacheKey orgCacheKey = CacheKey.getCacheKey(isMainView ? CacheKeyPrefix.ACCSYS_MAINVIEWORGBOOKTYPE : CacheKeyPrefix.ACCSYS_STATVIEWORGBOOKTYPE);
    CacheKey parentCacheKey = CacheKey.getCacheKey(isMainView ? CacheKeyPrefix.ACCSYS_MAINVIEWPARENTORGID : CacheKeyPrefix.ACCSYS_STATVIEWPARENTORGID);
    LocalCacheHelper.remove(orgCacheKey);
    LocalCacheHelper.remove(parentCacheKey);
  }

  /**
   * 删除组织账簿核算体系本地缓存
   */
  public static void removeOrgLocalCache(){
    // Clears the main-view and non-main-view entries, so both are re-queried on the next lookup.
    removeAccSysLocalCacheHelper(true);
    removeAccSysLocalCacheHelper(false);
  }
}
