package kd.fi.gl.util.cashflow;

import java.util.Date;

import kd.bos.form.IPageCache;

/**
 * 现金流量预设接口，预设直接覆盖指定数据，并返回预设结果
 */
public interface ICashFlowPreset {

    /**
     * 现金流量预设
     * @param orgId 核算组织id
     * @param bookTypeId 核算账簿id
     * @param startDate 起始期间
     * @param endDate 结束期间
     * @return boolean 是否预设成功
     */
    public boolean preset(long orgId, long bookTypeId, Date startDate, Date endDate);

    /**
     * 现金流量预设
     * @param filterContext 过滤条件参数
     * @param coverDesigned 是否覆盖已经设置数据
     * @param pageCache 存储持久化数据 设计总条数：designTotalCount；设计完成条数：designFinishCount；可分析条数：presetCount
     * @return boolean 是否预设成功
     */
    public boolean preset(FilterContext filterContext, boolean coverDesigned, IPageCache pageCache);
}
