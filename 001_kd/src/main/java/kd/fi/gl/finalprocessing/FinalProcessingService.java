/*
 * Operation service whose own execution step does nothing; during initialize it reads the
 * operation's parameter and, when merging is requested, sets the MergeVoucherEntries option
 * variable to true.
 */
package kd.fi.gl.finalprocessing;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.service.operation.EntityOperateService;

public class FinalProcessingService extends EntityOperateService {
    private static final String ISMERGE = "ismerge";

    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        // The outer parameter map holds a JSON string under its own parameter key; a missing map
        // gives false, and only ismerge text equal to true, in any case, gives true.
        Boolean isMerge=Optional.ofNullable((Map) operateMetaMap.get("parameter"))
                .map(m -> String.valueOf(m.get("parameter")))
                .map(paramStr -> SerializationUtils.fromJsonString(paramStr, Map.class))
                .map(paramMap -> Boolean.parseBoolean(String.valueOf(paramMap.get(ISMERGE)))).orElse(false);
        if (isMerge) {
            this.getOption().setVariableValue("MergeVoucherEntries", Boolean.TRUE.toString());
        }
    }

    protected void executeOperate(DynamicObject[] objs) {

    }
}
