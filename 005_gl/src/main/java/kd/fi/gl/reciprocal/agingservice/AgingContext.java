/*
 * Bundles an aging query's parameters with the assist item details it needs, resolving those
 * details from the parameters when built.
 */
package kd.fi.gl.reciprocal.agingservice;

import java.util.Map;

import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

public class AgingContext {
    //查询参数
    private AgingQueryParam queryParam;

    //需要查询的辅助项信息
    private Map<String, AssistVO> assistVoMap;

    /**
     * Leaves both fields null until the setters are called.
     */
    public AgingContext(){}

    /**
     * Calls AgingApiUtil.getAssistVoMap at once, so a later setQueryParam does not refresh
     * assistVoMap.
     */
    public AgingContext(AgingQueryParam queryParam){
        this.queryParam = queryParam;
        //查询需要的辅助项信息
        assistVoMap=AgingApiUtil.getAssistVoMap(queryParam);
    }

    public AgingQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(AgingQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public Map<String, AssistVO> getAssistVoMap() {
        return assistVoMap;
    }

    public void setAssistVoMap(Map<String, AssistVO> assistVoMap) {
        this.assistVoMap = assistVoMap;
    }
}
