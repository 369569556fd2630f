/*
 * Carries the state of one real-time write-off calculation for an organization and book type: an
 * optional account table, the scene, id sets that callers collect, and two per-BaseKey maps of
 * origin points. Callers fill balLogOriPoint and unAccOriPoint first. The first call to
 * getNeedCalAssgrp or getNoNeedCalAssgrp then splits auxiliary groups into those that need
 * recalculation and those that do not, and caches that split. Most collection getters create an
 * empty collection on first access, so callers can add to the result directly.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.enums.FiFoSimulateCalScene;

import org.apache.commons.lang3.tuple.Pair;

public class RealTimeWriteOffContext {

    private FiFoSimulateCalScene    scene;
    private Long        orgId;
    private Long        bookTypeId;
    private Long        acctTableId;

    /**
     * Both origin-point maps start empty and are replaced whole by their setters; groupAssgrp
     * walks only the keys present in balLogOriPoint.
     */
    private Map<BaseKey, Map<GroupKey, OriginPoint>> balLogOriPoint = new HashMap<>(8);
    private Map<BaseKey, Map<GroupKey, OriginPoint>> unAccOriPoint  = new HashMap<>(8);
    private Set<Long>   acctMasterIds;
    private Set<Long>   currencyIds;
    private Set<Long>   assgrpIds;
    private Map<BaseKey, Set<Long>> needCalAssgrp;
    private Map<BaseKey, Set<Long>> noNeedCalAssgrp;

    /**
     * Keyed by a pair of ids and then by voucher id, with each list holding the balance-log ids
     * appended by addAcctToBalLogIds.
     */
    private Map<Pair<Long, Long>, Map<Long, List<Long>>> acctToBalLogIds;

    public RealTimeWriteOffContext(Long orgId, Long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public RealTimeWriteOffContext(Long orgId, Long bookTypeId, Long acctTableId) {
        this(orgId, bookTypeId);
        this.acctTableId = acctTableId;
    }
    // gets & sets
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAcctTableId() {
        // A missing account table is reported as 0 and stored, so later calls also return 0
        // instead of null.
        if (Objects.isNull(acctTableId)) {
            acctTableId = 0L;
        }
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Map<BaseKey, Map<GroupKey, OriginPoint>> getBalLogOriPoint() {
        return balLogOriPoint;
    }

    public void setBalLogOriPoint(Map<BaseKey, Map<GroupKey, OriginPoint>> balLogOriPoint) {
        this.balLogOriPoint = balLogOriPoint;
    }

    public Map<BaseKey, Map<GroupKey, OriginPoint>> getUnAccOriPoint() {
        return unAccOriPoint;
    }

    public void setUnAccOriPoint(Map<BaseKey, Map<GroupKey, OriginPoint>> unAccOriPoint) {
        this.unAccOriPoint = unAccOriPoint;
    }

    public Set<Long> getAcctMasterIds() {
        if (Objects.isNull(acctMasterIds)) {
            acctMasterIds  = new HashSet<>(8);
        }
        return acctMasterIds;
    }

    public void setAcctMasterIds(Set<Long> acctMasterIds) {
        this.acctMasterIds = acctMasterIds;
    }

    public Set<Long> getCurrencyIds() {
        if (Objects.isNull(currencyIds)) {
            currencyIds = new HashSet<>(3);
        }
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Set<Long> getAssgrpIds() {
        if (Objects.isNull(assgrpIds)) {
            assgrpIds = new HashSet<>(10);
        }
        return assgrpIds;
    }

    public void setAssgrpIds(Set<Long> assgrpIds) {
        this.assgrpIds = assgrpIds;
    }

    public Map<BaseKey, Set<Long>> getNeedCalAssgrp() {
        // The split runs only while neither result map exists, so it is computed once from the
        // origin points present at that moment; later changes to those maps are not reflected.
        if (Objects.isNull(needCalAssgrp) && Objects.isNull(noNeedCalAssgrp)) {
            groupAssgrp();
        }
        if (Objects.isNull(needCalAssgrp)) {
            this.needCalAssgrp = new HashMap<>(0);
        }
        return needCalAssgrp;
    }

    public Map<BaseKey, Set<Long>> getNoNeedCalAssgrp() {
        if(Objects.isNull(needCalAssgrp) && Objects.isNull(noNeedCalAssgrp)) {
            groupAssgrp();
        }
        if (Objects.isNull(noNeedCalAssgrp)) {
            this.noNeedCalAssgrp = new HashMap<>(0);
        }
        return noNeedCalAssgrp;
    }

    public Map<Pair<Long, Long>, Map<Long, List<Long>>> getAcctToBalLogIds() {
        if (Objects.isNull(acctToBalLogIds)) {
            this.acctToBalLogIds = new HashMap<>(8);
        }
        return acctToBalLogIds;
    }

    public void addAcctToBalLogIds(Pair<Long, Long> pair, Long voucherId, Long balLogId) {
        // The inner map and list are created on demand, and because the innermost collection is a
        // list, the same balLogId added twice for one voucher is kept twice.
        this.getAcctToBalLogIds()
                .computeIfAbsent(pair, x -> new HashMap<>(8))
                .computeIfAbsent(voucherId, x -> new ArrayList<>(8))
                .add(balLogId);
    }
    // other methods

    private void groupAssgrp() {
        if (Objects.isNull(needCalAssgrp) && Objects.isNull(noNeedCalAssgrp)) {
            this.needCalAssgrp = new HashMap<>(8);
            this.noNeedCalAssgrp = new HashMap<>(8);
        }
        // Each BaseKey of the balance-log map is classified; keys found only in unAccOriPoint are
        // ignored, and a null inner map is skipped.
        for (Map.Entry<BaseKey, Map<GroupKey, OriginPoint>> baseEntry : this.getBalLogOriPoint().entrySet()) {
            BaseKey key = baseEntry.getKey();
            Map<GroupKey, OriginPoint> unAccOriginPointMap = this.getUnAccOriPoint().get(key);
            if (Objects.nonNull(baseEntry.getValue())) {
                // 表示当前维度下不存在未生成凭证的日志记录，整个组织维度下的辅助项分组集合维度都需要进行计算。
                if (Objects.isNull(unAccOriginPointMap)) {
                    // Example: with no unaccounted points for a key, groups 5/FOR, 5/LOCAL and
                    // 7/LOCAL put assgrpIds {5, 7} into needCalAssgrp.
                    Set<Long> assgrpIds = baseEntry.getValue().keySet().stream().map(GroupKey::getAssgrpId).collect(Collectors.toSet());
                    this.needCalAssgrp.computeIfAbsent(key, x -> new HashSet<>(10))
                            .addAll(assgrpIds);
                } else {
                    baseEntry.getValue().forEach((balLogGroupKey, balLogOriginPoint) -> {
                        // The lookup matches on both assgrpId and currency type, so one assgrpId
                        // can land in both result maps, for example when its FOR point is skipped
                        // and its LOCAL point is recalculated.
                        OriginPoint unAccOriginPoint = unAccOriginPointMap.get(balLogGroupKey);
                        // 同分组、同维度下未生成凭证的日志与已生成凭证的日志余额方向相同，且其核销时间不晚于已生成凭证日志的最后核销时间时，不需要重新计算
                        if (Objects.nonNull(unAccOriginPoint) && unAccOriginPoint.getBalDc().equals(balLogOriginPoint.getBalDc())
                                && Objects.nonNull(unAccOriginPoint.getLastWriteOffDate())
                                && unAccOriginPoint.getLastWriteOffDate().compareTo(balLogOriginPoint.getLastWriteOffDate()) <= 0) {
                            // Example: with matching balDc, an unaccounted date of day 8 against a
                            // balance-log date of day 10 gives compareTo ≤ 0, so the group is
                            // skipped; day 12, a different balDc, a null date or no unaccounted
                            // point sends it to needCalAssgrp.
                            this.noNeedCalAssgrp.computeIfAbsent(key, x -> new HashSet<>(10))
                                    .add(balLogGroupKey.getAssgrpId());
                        } else {
                            this.needCalAssgrp.computeIfAbsent(key, x -> new HashSet<>(10))
                                    .add(balLogGroupKey.getAssgrpId());
                        }
                    });
                }
            }
        }
    }

    /**
     * The scene is only stored and returned; nothing in this class reads it.
     */
    public FiFoSimulateCalScene getScene() {
        return scene;
    }

    public void setScene(FiFoSimulateCalScene scene) {
        this.scene = scene;
    }
}
