/*
 * Serializable response for a closing job: a finish flag and a list of per-organization
 * SubJobResult beans, each with its own list of SubJobItemResult check results. The nested classes
 * are static beans with their own serialVersionUID. They only hold values; nothing here computes
 * or validates them.
 */
package kd.fi.gl.api.response.closeperiod;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 结账任务执行结果: whether the job has finished, and the state and check item results of each
 * organization's sub-job (unset while no sub-job exists).
 */
@ApiModel
public class ClosingJobResultResponse implements Serializable {

    /**
     * Serialization version of the outer class; each nested class declares its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so it reads false until set and is never null.
     */
    @ApiParam(value = "任务是否执行完成", example = "true")
    private boolean finish;

    /**
     * Has no default, so it stays null until set rather than holding an empty list.
     */
    @ApiParam(value = "各组织结账结果")
    private List<SubJobResult> results;

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public List<SubJobResult> getResults() {
        return results;
    }

    public void setResults(List<SubJobResult> results) {
        this.results = results;
    }

    /**
     * One organization's sub-job: its number, its closing state and the results of its check
     * items.
     */
    @ApiModel
    public static class SubJobResult implements Serializable {

        private static final long serialVersionUID = 1L;

        @ApiParam(value = "组织编码", example = "org-001")
        private String orgNumber;

        /**
         * A plain string; no allowed values are defined here.
         */
        @ApiParam(value = "结账状态")
        private String state;

        @ApiParam(value = "检查项结果")
        private List<SubJobItemResult> itemResults;

        public String getOrgNumber() {
            return orgNumber;
        }

        public void setOrgNumber(String orgNumber) {
            this.orgNumber = orgNumber;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public List<SubJobItemResult> getItemResults() {
            return itemResults;
        }

        public void setItemResults(List<SubJobItemResult> itemResults) {
            this.itemResults = itemResults;
        }
    }

    /**
     * One check item's outcome within a sub-job, each part a plain string.
     */
    @ApiModel
    public static class SubJobItemResult implements Serializable {

        private static final long serialVersionUID = 1L;

        @ApiParam(value = "检查项")
        private String item;

        @ApiParam(value = "检查状态")
        private String state;

        @ApiParam(value = "检查结果")
        private String result;

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }
}
