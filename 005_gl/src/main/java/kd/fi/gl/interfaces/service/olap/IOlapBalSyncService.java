/*
 * Syncs balance data into OLAP: init prepares the sync and is told whether the book is new, sync
 * moves the data, and initCurMonthBal loads current-period balances. SyncInfo holds the progress
 * state that querySyncInfo reads and saveSyncInfo stores, and isDataSynced answers for one book
 * type and org. Both init methods declare InterruptedException, so callers must handle thread
 * interruption.
 */
package kd.fi.gl.interfaces.service.olap;

import java.beans.Transient;
import java.io.Serializable;
import java.time.YearMonth;

import kd.fi.gl.common.Tuple;

/**
 * olap余额同步服务
 * */
public interface IOlapBalSyncService {

    /**
     * 初始化
     * @param isNewOrg 是否新建账簿
     * @throws InterruptedException
     */
    void init(boolean isNewOrg) throws InterruptedException;

    /**
     * 同步数据
     * */
    void sync();

    /**
     * 初始化当前期的余额
     * */
    void initCurMonthBal() throws InterruptedException;

    /**
     * 查询olap同步信息
     * */
    SyncInfo querySyncInfo();

    /**
     * 保存olap同步信息
     * */
    void saveSyncInfo(SyncInfo syncInfo);

    /**
     * 数据是否已同步
     * @param bookTypeId    账簿类型
     * @param OrgId         核算主体
     * @return
     */
    boolean isDataSynced(long bookTypeId, long OrgId);

  /**
   * 同步信息
   */
  class SyncInfo implements Serializable {

    private static final long serialVersionUID = 639150304258417192L;

    private long syncTime;

    private int initState;

    private int initMonth;

    /**
     * Defaults to 1, so a fresh SyncInfo covers only the current year in getYearRange.
     */
    private int yearCount = 1;

    public long getSyncTime() {
      return syncTime;
    }

    public void setSyncTime(long curSyncTime) {
      this.syncTime = curSyncTime;
    }

    public int getInitState() {
      return initState;
    }

    public void setInitState(int initState) {
      this.initState = initState;
    }

    public int getInitMonth() {
      return initMonth;
    }

    public void setInitMonth(int initMonth) {
      this.initMonth = initMonth;
    }

    public int getYearCount() {
      return yearCount;
    }

    public void setYearCount(int yearCount) {
      this.yearCount = yearCount;
    }

    /** 以当前年为末年、共 yearCount 年的年份范围 */
    @Transient
    public Tuple<Integer, Integer> getYearRange() {
      // The java.beans Transient marker keeps bean-based encoders from treating the range as a
      // stored property; the year comes from the system clock, so the range moves with calendar
      // time and not with syncTime.
      int curYear = YearMonth.now().getYear();
      // With current year Y and yearCount 3 this returns (Y-2, Y); yearCount 1 gives (Y, Y), and
      // yearCount 0 gives (Y+1, Y), where the start lies after the end.
      return new Tuple<>(curYear - this.yearCount + 1, curYear);
    }
  }

}
