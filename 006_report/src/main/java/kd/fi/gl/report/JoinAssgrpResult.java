/*
 * Bundles three data sets so one call can return them together. They are set once at construction
 * and only read through the getters; nothing here opens, copies or closes them.
 */
package kd.fi.gl.report;

import kd.bos.algo.DataSet;

/**
 * 多栏账关联核算维度后的三个结果集：本期发生、期初余额、本年累计
 */
public class JoinAssgrpResult {

    private final DataSet vchSet;
    private final DataSet beginBalSet;
    private final DataSet ytdSet;

    public JoinAssgrpResult(DataSet vchSet, DataSet beginBalSet, DataSet ytdSet) {
        this.vchSet = vchSet;
        this.beginBalSet = beginBalSet;
        this.ytdSet = ytdSet;
    }

    public DataSet getVchSet() {
        return vchSet;
    }

    public DataSet getBeginBalSet() {
        return beginBalSet;
    }

    public DataSet getYtdSet() {
        return ytdSet;
    }
}
