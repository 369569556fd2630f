package kd.fi.gl.interfaces.service.olap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.gl.business.service.olap.OlapConfigService;
import kd.fi.gl.business.service.olap.balflat.FlatBalanceRow;

/**
 * 账户余额的olap服务
 * **/
public interface IAcctOlapService {

    /** 返回该账户余额表对应的olap连接 */
    OlapConnection getOlapConn();

    /** 返回账户表在olap服务器中对应的 cube 名称 */
    String getCubeName();

    /** 创建用于账户余额表的cube */
    void createCube();

    /**
     * Partitions the cube on the dimension returned by getPartitionDim.
     */
    void partitionByPeriod();

    /** 删除账户余额cube */
    void dropCube();

    /**
     * 增加账户余额的维度
     * 
     * @param needCheck 是否需要判断该维度是否已存在再创建
     * @param dimensionName 维度名
     */
    void createDimension(boolean needCheck, String... dimensionName);
    /** 增加账户余额的维度，创建前检查维度是否已存在 */
    default void createDimension(String... dimensionName) {
        // Defaults to true, so a dimension that already exists is not created again.
        createDimension(true, dimensionName);
    }

    /**
     * 创建不存在的维度成员
     * @param membersToCheck 维度名->需要检测的维度成员id
     */
    default void createNotExistMembers(Map<String, Set<String>> membersToCheck) {
        // Creates only the members that getNotExistMembers reports as missing.
        createMember(getNotExistMembers(membersToCheck));
    }

    /** 返回余额表的所有维度 */
    List<String> getAllDimensions();

    /** 返回公共维度和类型维度之后的核算维度 */
    default List<String>  getAllFlexDims(){
        // The dimension list must be ordered: common dims, then type dims, then flex dims. With 3
        // common and 2 type dims out of 8 in all, this returns indexes 5 to 7. If the list is
        // shorter than common plus type dims, subList throws.
        List<String> allDimensions = getAllDimensions();
        return allDimensions.subList(OlapConfigService.COMMON_DIMS.size() + OlapConfigService.TYPE_DIMS.size(), allDimensions.size());
    }

    /**
     * 创建数据度量
     * 
     * @param measure 度量名
     */
    void createMeasure(String... measure);

    /**
     * 创建维度成员
     * 
     * @param membersToCreate 维度名 -> 需要创建的成员名
     */
    void createMember(Map<String, Set<String>> membersToCreate);

    /**
     * 返回维度下不存在的成员
     * 
     * @param membersToCheck 维度名 -> 需要检测的成员名
     * @return 维度名 -> 不存在的成员名
     */
    Map<String, Set<String>> getNotExistMembers(Map<String, Set<String>> membersToCheck);

    /**
     * 按维度、度量和过滤条件查询数据
     * 
     * @param filters 维度名 -> 维度值
     */
    DataSet queryData(String[] dimensions, MeasureType[] measures, Map<String, Set<String>> filters);

    /**
     * incrUpdate selects incremental writing over a full write of the rows.
     */
    void writeOlapData(List<FlatBalanceRow> rows, boolean incrUpdate);

    /** 用于分区键的维度， 默认是 period */
    default String getPartitionDim() {
        return "period";
    }

}
