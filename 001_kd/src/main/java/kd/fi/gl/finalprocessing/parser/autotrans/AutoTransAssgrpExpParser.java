/*
 * Loads the saved assist group expressions for the scheme's entry rows in the scheme's org, and
 * returns them keyed by row id. While scanning the rows it first remembers those with assist
 * transfer type "2" whose data source is not 2, 3 or 4. For each such row, the expression's custom
 * dimension value combinations must be resolvable into hg ids. Otherwise a business error naming
 * that row's seq is thrown and nothing is returned. Rows without a stored expression get no entry
 * in the result.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.util.FinalProcessUtil;

public class AutoTransAssgrpExpParser extends AbstractAutoTransExpParser<Map<String, FinalProcessAssgrp>> {
    private static final String Key_Entry = "entryentity";
    private static final String Key_AssgrpType = "assisttranstype";
    private static final String Key_AssgrpRowId = "assgrprow";
    private static final String Entity_Assgrp = "gl_finalprocess_assgrp";

    public AutoTransAssgrpExpParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, FinalProcessAssgrp> parse() {
        Map<String, FinalProcessAssgrp> result = new HashMap<>(entries.size());
        List<String> rowIds = new ArrayList<>(entries.size());
        // Holds only rows that need the combination check, keyed by autorowid, so the error
        // message can show the row's seq.
        Map<String, DynamicObject> transInRowIds = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            String rowId = row.getString("autorowid");
            rowIds.add(rowId);
            String dataType = row.getString("datasourcetype");
            // 数据来源为 2、3、4 的行不参与转入辅助项校验
            if (!"4".equals(dataType) && !"3".equals(dataType) && !"2".equals(dataType)
                    && "2".equals(row.getString("assisttranstype"))) {
                transInRowIds.put(rowId, row);
            }
        }

        // Filtering on both row id and org keeps out expressions that share a row id but belong to
        // another org. The load goes through the cache rather than a fresh query.
        QFilter filter = new QFilter(Key_AssgrpRowId, "in", rowIds);
        Long orgId = scheme.getLong("org_id");
        filter = filter.and(new QFilter("org", "=", orgId));
        Map<Object, DynamicObject> allAssgrpExps = BusinessDataServiceHelper.loadFromCache(Entity_Assgrp, filter.toArray());
        for (DynamicObject assgrpExp : allAssgrpExps.values()) {
            String key = assgrpExp.getString(Key_AssgrpRowId);
            FinalProcessAssgrp value = FinalProcessAssgrp.create(assgrpExp.getDynamicObjectCollection(Key_Entry));
            if (transInRowIds.containsKey(key)) {
                // The check covers only the flex values of the expression and runs before the
                // expression is stored in the result.
                if (!FinalProcessUtil.canGetHgIds(value.getFlex2values().values())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录信息中“自定义核算维度”组合过多，请减少维度值配置。", "AutoTransGenVchOperateService_8", "fi-gl-opplugin", new Object[0]),
                            transInRowIds.get(key).getString("seq")));

                }
                value.getHgIds();
            }
            // Every loaded expression is added to the result, whether or not it was checked.
            result.put(key, value);
        }
        return result;
    }
}
