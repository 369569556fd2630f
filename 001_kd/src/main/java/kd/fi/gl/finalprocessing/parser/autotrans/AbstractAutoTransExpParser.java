/*
 * Base for auto-transfer parsers. The constructor reads the scheme entity, its transfer entry rows
 * and the account book from the scheme info once, so every subclass's parse iterates the same
 * rows.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.IParser;

/**
 * 自动转账方案的表达式解析器基类：方案信息、方案数据包、转账分录、账簿
 */
public abstract class AbstractAutoTransExpParser<T> implements IParser<T> {

    protected static final String KEY_ENTRY = "autotransentry";

    protected final AutoTransGenVchInfo schemeInfo;

    protected final DynamicObject scheme;

    protected final DynamicObjectCollection entries;

    protected final AccountBookInfo accountBookInfo;

    /**
     * schemeInfo and its data entity must be non-null, as both are dereferenced here.
     */
    protected AbstractAutoTransExpParser(AutoTransGenVchInfo schemeInfo) {
        this.schemeInfo = schemeInfo;
        this.scheme = schemeInfo.getDataEntity();
        this.entries = scheme.getDynamicObjectCollection(KEY_ENTRY);
        this.accountBookInfo = schemeInfo.getAccountBookInfo();
    }
}
