/*
 * Container created per build that pairs a fresh AssistAcctGroupMapContext with a result map, a
 * HashMap sized 64 whose values map strings to objects.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class BuildAcctMapContext {

    private AssistAcctGroupMapContext assistAcctGroupMapContext = new AssistAcctGroupMapContext();//多种辅助核算的修改进行组合分类


    private Map<String, Map<String, Object>> resultMap;

    public BuildAcctMapContext() {
        this.setResultMap(new HashMap<>(64));
    }
    @SdkDeprecated
	public AssistAcctGroupMapContext getAssistAcctGroupMapContext() {
		return assistAcctGroupMapContext;
	}

	public void setAssistAcctGroupMapContext(AssistAcctGroupMapContext assistAcctGroupMapContext) {
		this.assistAcctGroupMapContext = assistAcctGroupMapContext;
	}
    @SdkDeprecated
	public Map<String, Map<String, Object>> getResultMap() {
		return resultMap;
	}

	/**
	 * Marked final because the constructor calls it, so a subclass cannot override that call.
	 */
	public final void setResultMap(Map<String, Map<String, Object>> resultMap) {
		this.resultMap = resultMap;
	}
}
