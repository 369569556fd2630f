/*
 * Holds eight QueryTask maps keyed by AcctMapContextKey and partitioned by three yes/no tests. The
 * tests are whether the fetch type is profit-and-loss, whether it is reclassification, and whether
 * the currency id is 0. getAcctKeyObjectObjectMap picks the map for a case. clear empties every
 * task and every map.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.sdk.annotation.SdkDeprecated;

public class AcctMapContext {

    /**
     * Three maps are created here and five in the constructor, so all eight are non-null after
     * construction.
     */
    private Map<AcctMapContextKey, QueryTask> PL_CU_RC       = new HashMap<>(16);    //损益_本位币_重分类
    private Map<AcctMapContextKey, QueryTask> NPL_CU_RC      = new HashMap<>(16);    //非损益_本位币_重分类
    private Map<AcctMapContextKey, QueryTask> PL_NCU_RC;                             //损益_非本位币_重分类
    private Map<AcctMapContextKey, QueryTask> NPL_NCU_RC     = new HashMap<>(16);   //非损益_非本位币_重分类

    private Map<AcctMapContextKey, QueryTask> PL_CU_NRC;                            //损益_本位币_非重分类
    private Map<AcctMapContextKey, QueryTask> NPL_CU_NRC;                           //非损益_本位币_非重分类
    private Map<AcctMapContextKey, QueryTask> PL_NCU_NRC;                           //损益_非本位币_非重分类
    private Map<AcctMapContextKey, QueryTask> NPL_NCU_NRC;                          //非损益_非本位币_非重分类

    public AcctMapContext() {
        this.PL_NCU_RC      = new HashMap<>(16);
        this.PL_CU_NRC      = new HashMap<>(16);
        this.NPL_CU_NRC     = new HashMap<>(16);
        this.PL_NCU_NRC     = new HashMap<>(16);
        this.NPL_NCU_NRC    = new HashMap<>(16);
    }


    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getPL_CU_RC() {
        return PL_CU_RC;
    }

    /**
     * Each setter replaces the map reference outright. If it passes null, the selector returns
     * null for that case and clear skips it.
     */
    public void setPL_CU_RC(Map<AcctMapContextKey, QueryTask> PL_CU_RC) {
        this.PL_CU_RC = PL_CU_RC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getNPL_CU_RC() {
        return NPL_CU_RC;
    }

    public void setNPL_CU_RC(Map<AcctMapContextKey, QueryTask> NPL_CU_RC) {
        this.NPL_CU_RC = NPL_CU_RC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getPL_NCU_RC() {
        return PL_NCU_RC;
    }

    public void setPL_NCU_RC(Map<AcctMapContextKey, QueryTask> PL_NCU_RC) {
        this.PL_NCU_RC = PL_NCU_RC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getNPL_NCU_RC() {
        return NPL_NCU_RC;
    }

    public void setNPL_NCU_RC(Map<AcctMapContextKey, QueryTask> NPL_NCU_RC) {
        this.NPL_NCU_RC = NPL_NCU_RC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getPL_CU_NRC() {
        return PL_CU_NRC;
    }

    public void setPL_CU_NRC(Map<AcctMapContextKey, QueryTask> PL_CU_NRC) {
        this.PL_CU_NRC = PL_CU_NRC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getNPL_CU_NRC() {
        return NPL_CU_NRC;
    }

    public void setNPL_CU_NRC(Map<AcctMapContextKey, QueryTask> NPL_CU_NRC) {
        this.NPL_CU_NRC = NPL_CU_NRC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getPL_NCU_NRC() {
        return PL_NCU_NRC;
    }

    public void setPL_NCU_NRC(Map<AcctMapContextKey, QueryTask> PL_NCU_NRC) {
        this.PL_NCU_NRC = PL_NCU_NRC;
    }
    @SdkDeprecated
    public Map<AcctMapContextKey, QueryTask> getNPL_NCU_NRC() {
        return NPL_NCU_NRC;
    }

    public void setNPL_NCU_NRC(Map<AcctMapContextKey, QueryTask> NPL_NCU_NRC) {
        this.NPL_NCU_NRC = NPL_NCU_NRC;
    }

    public Map<AcctMapContextKey, QueryTask> getAcctKeyObjectObjectMap(String fetchType, Long currencyId) {
        // Both flags test set membership, so a fetch type in neither set lands in the
        // non-profit-and-loss, non-reclassification maps.
        boolean pl=BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);//是否为损益
        boolean rc=BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);//是否为重分类
        Map<AcctMapContextKey, QueryTask> acctMap=null;
        if(pl){
            if(rc){
                // Comparing with 0L unboxes currencyId, so a null id throws NullPointerException.
                // For example, a profit-and-loss fetch type that is not reclassification, with
                // currency id 5, resolves to PL_NCU_NRC.
                if(0L==currencyId){
                    acctMap= getPL_CU_RC();//损益_本位币_重分类
                }else {
                    acctMap= getPL_NCU_RC();//损益_非本位币_重分类
                }
            }else{
                if(0L==currencyId){
                    acctMap= getPL_CU_NRC();//损益_本位币_非重分类
                }else {
                    acctMap= getPL_NCU_NRC();//损益_非本位币_非重分类
                }
            }
        }else{
            if(rc){
                if(0L==currencyId){
                    acctMap= getNPL_CU_RC();//非损益_本位币_重分类
                }else {
                    acctMap= getNPL_NCU_RC();//非损益_非本位币_重分类
                }
            }else{
                if(0L==currencyId){
                    acctMap= getNPL_CU_NRC();//非损益_本位币_非重分类
                }else {
                    acctMap= getNPL_NCU_NRC();//非损益_非本位币_非重分类
                }
            }
        }
        return acctMap;
    }

    /**
     * The order of the calls does not matter, because each map is cleared on its own.
     */
    public void clear(){
        clearMap(this.PL_CU_RC);
        clearMap(this.NPL_CU_RC);
        clearMap(this.NPL_NCU_RC);
        clearMap(this.PL_NCU_RC);
        clearMap(this.PL_CU_NRC);
        clearMap(this.NPL_CU_NRC);
        clearMap(this.PL_NCU_NRC);
        clearMap(this.NPL_NCU_NRC);
    }

    private void clearMap(Map<AcctMapContextKey, QueryTask> map){
        if (null!=map){
            // The tasks are cleared before the map is emptied, so a task still held elsewhere is
            // emptied too. A null value in the map would throw here.
            map.values().forEach(x->x.clear());
            map.clear();
        }
    }
}
