/*
 * Base for aging results. The constructor stores the scheme, gets the row layout from the
 * subclass's buildRowMeta, makes a data set builder for that layout, and takes the flex dimension
 * names from the scheme's assist map keys. Subclasses take records through add and merge their
 * output in agingResult.
 */
package kd.fi.gl.reciprocal.simulate.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * <p>账龄结果抽象类</p>
 *
 */
@Deprecated
public abstract class AgingResult {

    /**
     * Declared before the cache, so field initialization order gives the cache this limit of
     * 100000 when it is created.
     */
    protected int LIMIT_SIZE = 100000;

    protected final MultiIndexTreeCache<Boolean> assgrpKeyCache = new MultiIndexTreeCache<>("assgrpKeyCache", LIMIT_SIZE);

    protected ReciprocalScheme scheme;

    protected DataSetBuilder dsBuilder;

    protected RowMeta rowMeta;

    /**
     * 核算维度字段名称
     */
    protected List<String> flexFields;

    public AgingResult(ReciprocalScheme scheme) {
        this.scheme = scheme;
        // This runs buildRowMeta from the constructor, before any subclass field initializers, so
        // implementations must work only from the scheme argument.
        initialize();
    }

    private void initialize() {
        this.rowMeta = buildRowMeta(scheme);
        this.dsBuilder = RcpWriteOffUtils.dataSetBuilder(rowMeta);
        this.flexFields = new ArrayList<>(scheme.getAssistVOMap().keySet());
    }

    protected abstract RowMeta buildRowMeta(ReciprocalScheme scheme);

    /**
     * 每恢复一条未核销单据，先调用该方法做业务校验
     *
     * @return true 表示要参与记账，false 为实际不参与, 也需要返回true，但不应该参与账龄清算，即不进入到dateset中
     */
    public abstract boolean add(ReciprocalRecord rcpRec, boolean isFirstAdd);

    public abstract DataSet agingResult();
}
