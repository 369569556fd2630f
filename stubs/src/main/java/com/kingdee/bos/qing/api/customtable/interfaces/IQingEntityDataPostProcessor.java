// Stand-in for the platform type com.kingdee.bos.qing.api.customtable.interfaces.IQingEntityDataPostProcessor: not the real platform, only what the general ledger calls.
package com.kingdee.bos.qing.api.customtable.interfaces;

import java.util.List;
import java.util.Map;

import com.kingdee.bos.qing.api.customtable.model.FieldData;

public interface IQingEntityDataPostProcessor {
    List<Map<String, FieldData>> process(Map<String, FieldData> map);
}
