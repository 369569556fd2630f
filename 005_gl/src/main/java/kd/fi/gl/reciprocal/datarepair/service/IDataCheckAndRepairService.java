package kd.fi.gl.reciprocal.datarepair.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * One check type's contract: query the faulty rows, list their columns and repair them.
 */
public interface IDataCheckAndRepairService {
	
	/**
	 * 修复返回提示信息
	 * @param checktype 检查类型
	 * @param selectIds 选中的行主键ID
	 * @return String
	 */
	String repairSelected(String checktype, List<Long> selectIds);
	
	/**
	 * 按条件进行修复，忽略选中单元格
	 * 
	 * @param queryParameter
	 * @return
	 */
	@SdkDeprecated
	String repairByCondition(ReportQueryParam queryParameter);
	
	/**
	 * 校验时查询
	 * @param param
	 * @return
	 */
	@SdkDeprecated
	DataSet queryCheckDataSet(ReportQueryParam param);
	
	/**
	 * 获取检查结果集的字段列表
	 * @param head 标准列
	 * @return
	 */
	List<AbstractReportColumn> getColums(List<AbstractReportColumn> head);
}
