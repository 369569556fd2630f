package kd.fi.gl.report.accbalance.export;

import java.util.List;

import kd.bos.algo.Row;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;

/**
 * 科目余额表引出处理链的第一段：各批余额行（已由转换器转成独立的行）按原顺序交给后续处理器
 */
public class AccBalRowTransformer extends AbstractBatchTransformer<Row, Row> {

    public AccBalRowTransformer(int batchSize) {
        super(batchSize);
    }

    @Override
    protected List<Row> process(List<Row> batchEntries) {
        return batchEntries;
    }
}
