package kd.fi.gl.interfaces.service.cf;

import java.util.List;

import kd.fi.gl.assistitem.IAccountingItemValueMapper;

/**
 * 获取现金流量核算项目源对象信息
 * */
public interface ICashFlowFlexService {

  /**
   * 判断现金流量核算项目是否从凭证的核算维度值中获取
   * @param orgId 账簿id
   * @return 开启状态：true 关闭状态：false
   */
  boolean isGetFromAccountFlexValueEnable(long orgId);

  /**
   * 获取现金流量核算项目依赖的辅助项目 的获取规则
   * @param orgId 账簿id
   * @return List<IAccountingItemValueMapper>
   */
  List<IAccountingItemValueMapper> getMappers(long orgId);

}
