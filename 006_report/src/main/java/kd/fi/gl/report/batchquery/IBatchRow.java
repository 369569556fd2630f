package kd.fi.gl.report.batchquery;

import java.beans.Transient;
import java.io.Serializable;

/**
 * 批行接口
 */
public interface IBatchRow extends Serializable {

    /**
     * 是否单个批行
     */
    @Transient
    boolean isSingleBatchRow();
}
