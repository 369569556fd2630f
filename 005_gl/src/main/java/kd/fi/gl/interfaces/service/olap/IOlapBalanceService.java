package kd.fi.gl.interfaces.service.olap;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 通过olap获取余额数据
 * **/
public interface IOlapBalanceService {

    /**
     * 通过olap服务器返回 指定范围内 当前期的余额
     * 
     * @param startPeriod 期间
     */
    DataSet queryCurMonthBalance(long bookType, long org, long startPeriod, long lastPeriod);

    /**
     * 通过olap服务器返回 指定时间范围 内生成的发生额
     */
    DataSet queryBalanceByTime(List<Long> orgIds, Date startTime, Date endTime);

    /**
     * 通过olap服务器返回 指定org、时间范围 删除的发生额
     * */
    DataSet queryDeleteBalanceByTime(List<Long> orgIds, Date startTime, Date endTime);

    /**
     * 通过olap服务器返回 指定期间范围的期初余额
     * 
     * @param startPeriod 期间
     */
    DataSet queryInitBalanceByPeriod(long bookType, long org, long startPeriod, long lastPeriod);

}
