/*
 * Three period slots that each MeasureType carries as a tag.
 */
package kd.fi.gl.interfaces.service.olap;

public enum PeriodType {
    /** 用于筛选期初，不分借贷 */
    begin,
    /** 用于筛选本期发生，分借贷 */
    current,
    /** 用于筛选最末期，分借贷 */
    end;
    
}
