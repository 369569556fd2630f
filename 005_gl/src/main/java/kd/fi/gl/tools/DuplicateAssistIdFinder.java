/*
 * Scans t_gl_assist sorted by fvalue and then fid. Each run of rows that share a value becomes
 * replacement records that pair every later id with the run's first, smallest id. These records
 * are written through ReplaceRecordDAO in batches.
 */
package kd.fi.gl.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.fi.gl.tools.dao.AssistReplaceVO;
import kd.fi.gl.tools.dao.ReplaceRecordDAO;

public class DuplicateAssistIdFinder implements IAssistIdFinder {
    private static final int BATCH_1000 = 1000;

    @Override
    public void prepareReplaceAssistIds() {
        List<AssistReplaceVO> voBuffer = new ArrayList<>(BATCH_1000);
        // 获取现存的重复辅助资料列表，先按名字排序，再按ID排序，组内第一个元素是保留id，后面的是重复id
        // 118387,发票号
        // 1118540,发票号
        // 1119464,发票号
        // 118387,发票编号
        // 117334,采购调用号
        // 1118541,采购调用号
        try (DataSet ds = DB.queryDataSet("queryDuplicatedAssistIds", DBRoute.of("fi"), "select fvalue, fid from t_gl_assist order by fvalue, fid asc")) {
            String preValue = "";
            List<Long> duplicateIds = new ArrayList<>(2);
            while (ds.hasNext()) {
                Row row = ds.next();
                String curValue = row.getString("fvalue");
                Long id = row.getLong("fid");
                // 比较value，相同的入list，不同的做替换关系vo入队列，如果list.size=1则跳过
                if (!curValue.equals(preValue)) {
                    // 构造替换关系放入buffer
                    if (duplicateIds.size() > 1) {
                        voBuffer.addAll(buildReplaceVOs(duplicateIds));
                        // Whole groups are added before the check, so a written batch can hold
                        // somewhat more than 1000 records.
                        if (voBuffer.size() > BATCH_1000) {
                            ReplaceRecordDAO.insert(voBuffer);
                            voBuffer.clear();
                        }
                    }
                    duplicateIds.clear();
                    preValue = curValue;
                }
                duplicateIds.add(id);
            }
            // The last group is not followed by a change of value, so it is handled after the
            // loop.
            if (duplicateIds.size() > 1) {
                voBuffer.addAll(buildReplaceVOs(duplicateIds));
            }
        }
        // Whatever remains is written once the dataset has been closed.
        if (!voBuffer.isEmpty()) {
            ReplaceRecordDAO.insert(voBuffer);
            voBuffer.clear();
        }
    }

    // 构造替换关系，每一组重复id中，把首个id作为正常id，其余id作为待替换id并入库
    protected static List<AssistReplaceVO> buildReplaceVOs(List<Long> ids) {
        // For example, ids 118387, 1118540 and 1119464 give two records, each pairing one of the
        // later ids with 118387.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        // The caller only passes groups of two or more, so a single id is rejected.
        if (ids.size() == 1) {
            throw new KDBizException("logic error");
        }

        // 组内第1个id作为正常id，其余作为待替换id
        long replaceId = ids.get(0);
        List<AssistReplaceVO> vos = new ArrayList<>(ids.size() - 1);
        for (int i = 1; i < ids.size(); i++) {
            vos.add(new AssistReplaceVO(ids.get(i), replaceId));
        }
        return vos;
    }
}
