package kd.fi.gl.interfaces.service.olap;

import kd.bos.algo.DataSet;

/**
 * Field-name constants shared by the balance query and its results.
 */
public interface IBalanceService {

    /** 科目字段名 */
    String ACCOUNT = "account";
    /** olap中科目编码字段名 */
    String ACCOUNT_NUM = "accountnum";
    String ACCOUNT_ID = "accountid";

    /**
     * 通过olap查询余额
     * 
     * @param cube
     * @param acctOrgIds
     * @param bookTypeId
     * @param orgId
     * @param queryBegin
     * @param queryEnd
     * @param queryParam 查询条件
     */
    DataSet getBalanceByOlap(String cube, Long[] acctOrgIds,  long bookTypeId,long orgId,
            long queryBegin, long queryEnd, OlapBalQueryParam queryParam);

}
