/*
 * Runs a staged validation over a batch of bills, where each bill carries a list of entries. First
 * it wraps every bill and entry and sorts them into new items and saved items, storing these lists
 * in the shared Context. Saved bills are then checked against their database rows, which are
 * fetched in one query and grouped by id. Any saved bill that returns no rows is moved into the
 * new-bill list, and then all new bills are checked entry by entry. Each stage calls before and
 * after hooks, and a cancelled ValidateArg ends the stage early.
 */
package kd.fi.gl.validate.bigdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 支持大数据验证的验证器，对于新保存单据，支持<b>单据保存时的多个实体聚合校验</b><br>
 * 所有的校验生命周期校验逻辑都需要保证，在<b>验证提前结束的情况下，是安全的</b><br>
 *
 *
 * <data:data>
 *         beforeValidateAllDataEntities()
 *          <data:data>
 *                   beforeValidateDataEntitiesFormDb()
 *                   validateDataEntitiesFromDb()
 *                            <data:data>
 *                                  beforeValidateOneBillDataSetRow()
 *                                          //ValidateScope为DATAENTITY
 *                                          validateDataSetRow()
 *                                  afterOneBillDataSetRowValidated()
 *                              </data:data>
 *                    afterValidateDataEntitiesFormDb()
 *            </data:data>
 *
 *             <data:data>
 *                   beforeValidateDataEntities()
 *                        <data:dataset_row>
 *                             //ValidateScope为DataEntity
 *                             validateDataEntity();
 *
 *                             validateEntry()
 *                        </data:dataset_row>
 *                       afterValidateDataEntities()
 *             </data:data>
 *
 *     afterValidateAllDataEntities()
 * </data:data>
 */
@SuppressWarnings("all")
public abstract class AbstractBigEntryValidator extends AbstractValidator {

    /**
     * Created again by each validate() call and closed in its finally block; every later stage
     * reads and writes its collections.
     */
    private Context context;

    protected Context getContext() {
        return context;
    }

    @Override
    public void validate() {
        try {
            // The context must exist before the loop below, because onLoopDataEntities fills its
            // lists and map.
            context = initContext(this.dataEntities);
            ValidateArg validateArg = new ValidateArg(ValidateScope.ALL);
            // The loop runs under the ALL-scope argument, so an override of onLoopDataEntities can
            // cancel before any stage hook runs.
            loopAllDataEntities(validateArg);
            if (validateArg.isCancel()) {
                return;
            }
            doValidate(validateArg);
        } finally {
            // Checked for null because initContext, buildContext or the option lookup may throw
            // before the field is assigned.
            if (context != null) {
                context.close();
            }
        }
    }

    /**
     * 封装单据Wrapper以及分录Wrapper，并区分新单与已保存的单据<br>
     */
    private void loopAllDataEntities(ValidateArg validateArg) {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            ExtDataEntityWrapper extDataEntityWrapper = wrapDataEntity(dataEntity);
            onLoopDataEntities(validateArg, extDataEntityWrapper);
        }
    }

    /**
     * 校验生命周期:<br>
     * 0.验证开始之前，初始化数据<br>
     * 1.已保存的单据的校验逻辑<br>
     * 2.新增单据的校验逻辑<br>
     * 3.验证结束之后的收尾工作<br>
     */
    private void doValidate(ValidateArg validateArg) {
        // The stages run in a fixed order; saved bills must go before new bills because
        // afterValidateDataEntitiesFormDb adds unmatched saved bills to the new list.
        beforeValidateAllDataEntities(validateArg);
        if (validateArg.isCancel()) {
            return;
        }

        // 已保存到库的数据校验逻辑
        ValidateArg dbValidateArg = new ValidateArg(ValidateScope.DATAENTITIES, validateArg);
        // The child argument is built from validateArg, and the parent's cancel state is checked
        // again after each stage.
        doValidateDbDataEntities(dbValidateArg);

        if (validateArg.isCancel()) {
            return;
        }

        // 新增的数据的校验逻辑
        ValidateArg dataEntitesValidateArg = new ValidateArg(ValidateScope.DATAENTITIES, validateArg);
        doValidateDataEntities(dataEntitesValidateArg);

        if (validateArg.isCancel()) {
            return;
        }
        afterValidateAllDataEntities(validateArg);
    }

    private void doValidateDbDataEntities(ValidateArg dbValidateArg) {
        Map<Long, ExtDataEntityWrapper> idDataEntityMap = this.context.getIdDataEntityMap();
        // Skips every saved-bill hook when the batch holds only new bills, so the temporary map is
        // never set in that case.
        if (idDataEntityMap.isEmpty()) {
            return;
        }
        beforeValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);

        if (dbValidateArg.isCancel()) {
            return;
        }

        // 处理已保存到库的数据
        validateDataEntitiesFromDb(dbValidateArg, idDataEntityMap);

        if (dbValidateArg.isCancel()) {
            return;
        }

        afterValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);

    }

    private void doValidateDataEntities(ValidateArg dataEntitesValidateArg) {
        // By this point the list may also hold saved bills whose ids returned no database rows.
        List<ExtDataEntityWrapper> newDataEntities = this.context.getNewDataEntities();
        if (newDataEntities.isEmpty()) {
            return;
        }
        beforeValidateDataEntities(dataEntitesValidateArg, newDataEntities);

        if (dataEntitesValidateArg.isCancel()) {
            return;
        }

        validateDataEntities(dataEntitesValidateArg, newDataEntities);

        if (dataEntitesValidateArg.isCancel()) {
            return;
        }

        afterValidateDataEntities(dataEntitesValidateArg, newDataEntities);
    }

    /**
     * Each collection is presized to the batch length. The temporary id map is left unset here,
     * and validateDataEntitiesFromDb sets it later.
     */
    protected Context initContext(ExtendedDataEntity[] dataEntities) {
        Context context = buildContext();
        context.setOperateOption(getOption());
        context.setAllDataEntityWrapper(new ArrayList<>(dataEntities.length));
        context.setIdDataEntityMap(new LinkedHashMap<>(dataEntities.length));
        context.setNewDataEntities(new ArrayList<>(dataEntities.length));
        return context;
    }

    /**
     * 1.区分新单与已保存的单据<br>
     * 2.封装分录Wrapper
     */
    protected void onLoopDataEntities(ValidateArg validateArg, ExtDataEntityWrapper extDataEntityWrapper) {
        // Every wrapper goes into the all-bills list. The new and saved groups below divide it
        // with no overlap.
        this.context.getAllDataEntityWrapper().add(extDataEntityWrapper);
        // 是否原单（已保存过的），新单
        if (!extDataEntityWrapper.isFromDb() && extDataEntityWrapper.getId() <= 0) {
            this.context.getNewDataEntities().add(extDataEntityWrapper);
        } else {
            this.context.getIdDataEntityMap().put(extDataEntityWrapper.getId(), extDataEntityWrapper);
        }
        DynamicObjectCollection entries = extDataEntityWrapper.getEntries();
        if (entries != null && !entries.isEmpty()) {
            // Mutable lists are created only when entries exist, because onLoopEntries adds to
            // them.
            extDataEntityWrapper.setEntryWrappers(new ArrayList<>(entries.size()));
            extDataEntityWrapper.setEntryWrapperMap(new LinkedHashMap<>(entries.size()));
            extDataEntityWrapper.setNewEntryWrappers(new ArrayList<>(entries.size()));
            for (DynamicObject entryDyn : entries) {
                EntryWrapper entryWrapper = wrapEntryDyn(entryDyn);
                onLoopEntries(extDataEntityWrapper, entryWrapper);
            }
        } else {
            // Immutable empty collections are safe here because onLoopEntries is never called for
            // a bill with no entries.
            extDataEntityWrapper.setEntryWrappers(Collections.emptyList());
            extDataEntityWrapper.setEntryWrapperMap(Collections.emptyMap());
            extDataEntityWrapper.setNewEntryWrappers(Collections.emptyList());
        }
    }

    protected void onLoopEntries(ExtDataEntityWrapper extDataEntityWrapper, EntryWrapper entryWrapper) {
        extDataEntityWrapper.getEntryWrappers().add(entryWrapper);
        // 是否原分录（已保存过的），新分录
        long entryId = entryWrapper.getEntryId();
        // An entry counts as saved only if it has a positive id and its data entity state says it
        // came from the database. Otherwise it goes to the new-entry list, which
        // afterOneBillDataSetRowValidated checks for saved bills.
        if (entryId > 0 && entryWrapper.getDyn().getDataEntityState().getFromDatabase()) {
            extDataEntityWrapper.getEntryWrapperMap().put(entryId, entryWrapper);
        } else {
            extDataEntityWrapper.getNewEntryWrappers().add(entryWrapper);
        }
    }

    /**
     * 所有单据的验证之前可以做一些初始化的工作
     */
    protected void beforeValidateAllDataEntities(ValidateArg validateAllArg) {
        // to be override
    }

    /**
     * 所有新保存的数据在验证之前可以做一些初始化的工作
     */
    protected void beforeValidateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
        // to be override
    }

    /**
     * 所有新保存的单据的校验逻辑<br>
     * 1.构造单据的验证流程
     */
    protected void validateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
        for (ExtDataEntityWrapper dataEntityWrapper : dataEntities) {
            // Each bill gets its own DATAENTITY-scope argument, so cancelling one bill does not
            // stop the loop for the next.
            ValidateArg dataValidateArg = new ValidateArg(ValidateScope.DATAENTITY, dataEntitesValidateArg);
            validateDataEntity(dataValidateArg, dataEntityWrapper);
        }
    }

    /**
     * 在单据校验之前可以做一些初始化的工作
     */
    protected void beforeValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        // to be override
    }

    /**
     * 单据校验逻辑
     */
    protected void validateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        beforeValidateDataEntity(dataValidateArg, dataEntityWrapper);

        // When cancelled, this skips both the entry loop and afterValidateDataEntity for this
        // bill.
        if (dataValidateArg.isCancel()) {
            return;
        }

        // For new bills every entry is validated, not only the new ones.
        List<EntryWrapper> entryWrappers = dataEntityWrapper.getEntryWrappers();
        if (entryWrappers != null && !entryWrappers.isEmpty()) {
            for (EntryWrapper entryWrapper : entryWrappers) {
                validateEntry(dataValidateArg, dataEntityWrapper, entryWrapper);
            }
        }

        afterValidateDataEntity(dataValidateArg, dataEntityWrapper);
    }

    /**
     * 在单据校验之后可以做一些扫尾的工作
     */
    protected void afterValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        // to be override
    }

    /**
     * 分录校验
     */
    protected void validateEntry(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper, EntryWrapper entryWrapper) {
        // to be override
    }

    /**
     * 所有新保存的单据的验证结束之后可以做一些收尾的工作
     */
    protected void afterValidateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
        // to be override
    }

    /**
     * 已保存到库的数据在生命周期校验之前可以做一些校验前的准备工作
     */
    protected void beforeValidateDataEntitiesFormDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        // to be override
    }

    /**
     * 已保存到库的数据的校验逻辑<br>
     * 1.根据id集合查询DataSet;<br>
     * 2.按id循环单据的行记录进行校验<br>
     */
    protected void validateDataEntitiesFromDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        // Works on a copy so that removing matched bills does not change the context's id map. The
        // leftovers are read later by afterValidateDataEntitiesFormDb.
        Map<Long, ExtDataEntityWrapper> tempIdDataEntityMap = new HashMap<>(idDataEntityMap);
        this.context.setTempIdDataEntityMap(tempIdDataEntityMap);
        if (tempIdDataEntityMap.isEmpty()) {
            return;
        }
        Set<Long> idSet = tempIdDataEntityMap.keySet();
        DataSet dataSet = queryDataSetByIdSet(idSet);
        // Try-with-resources closes the DataSet even if a hook throws.
        try (DataSet ds = dataSet) {
            // Starts at -1 so the first row always opens a group, and the validateId >= 0 check
            // skips closing a group before any group exists.
            long validateId = -1;
            ExtDataEntityWrapper validateDataEntityWrapper = null;
            ValidateArg dataValidateArg = null;
            // Grouping relies on the query ordering rows by id, which keeps each bill's rows
            // together. For example, rows with ids 5, 5, 7 give: before(5), row, row, after(5),
            // before(7), row, then after(7) once the loop ends.
            for (Row row : ds) {
                RowWrapper rowWrapper = wrapRow(row);
                long id = rowWrapper.getId();
                if (id != validateId) {
                    if (validateId >= 0 && validateDataEntityWrapper != null && dataValidateArg != null && !dataValidateArg.isCancel()) {
                        // 一张单的行数据验证完毕
                        afterOneBillDataSetRowValidated(dataValidateArg, validateDataEntityWrapper);
                    }
                    validateId = id;
                    // Removing the bill marks it as matched, so only bills with no rows stay in
                    // the temporary map.
                    validateDataEntityWrapper = tempIdDataEntityMap.remove(validateId);
                    dataValidateArg = new ValidateArg(ValidateScope.DATAENTITY, dbValidateArg);
                    beforeValidateOneBillDataSetRow(dataValidateArg, validateDataEntityWrapper);
                }
                // A bill cancelled in beforeValidateOneBillDataSetRow or by a row skips its
                // remaining rows and its closing step.
                if (dataValidateArg != null && !dataValidateArg.isCancel()) {
                    validateDataSetRow(dataValidateArg, validateDataEntityWrapper, validateId, rowWrapper);
                }
            }
            // The last bill is closed here with its own argument, like the per-bill closing in
            // the loop.
            if (dataValidateArg != null && !dataValidateArg.isCancel()) {
                // 最后一张单据的行数据验证完毕
                afterOneBillDataSetRowValidated(dataValidateArg, validateDataEntityWrapper);
            }
        }

    }

    /**
     * Filters on the given ids, passes "id" as the ordering that the grouping loop depends on, and
     * uses this class name as the query's algorithm key.
     */
    protected DataSet queryDataSetByIdSet(Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), getEntityKey(), getDataSetSelect(), idFilter.toArray(), "id");
    }

    /**
     * 每个单据行记录开始验证前的准备工作
     */
    protected void beforeValidateOneBillDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper extDataEntityWrapper) {
        // to be override
    }

    /**
     * 每个单据DataSet行记录的验证
     */
    protected void validateDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper extDataEntityWrapper, long validateId, RowWrapper rowWrapper) {
        // to be override
    }

    /**
     * 每个单据行后处理 <br>
     * 1.校验单据中新增的分录<br>
     */
    protected void afterOneBillDataSetRowValidated(ValidateArg dbValidateArg, ExtDataEntityWrapper extDataEntityWrapper) {
        // Only the new entries are checked here, because the saved entries are expected to be
        // covered by the bill's DataSet rows.
        List<EntryWrapper> newEntryWrappers = extDataEntityWrapper.getNewEntryWrappers();
        if (newEntryWrappers != null && !newEntryWrappers.isEmpty()) {
            for (EntryWrapper entryWrapper : newEntryWrappers) {
                validateEntry(dbValidateArg, extDataEntityWrapper, entryWrapper);
                // Stops at the first entry that cancels the argument, so the remaining new entries
                // are not checked.
                if (dbValidateArg.isCancel()) {
                    return;
                }
            }
        }
    }

    /**
     * 已保存到库的数据的验证结束之后的处理<br>
     * 1.将未查询到行记录的单据放入新保存的数据中进行校验处理<br>
     */
    protected void afterValidateDataEntitiesFormDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        // Bills with no returned rows are appended to the new list, so doValidateDataEntities
        // validates them entry by entry. This needs the temporary map that
        // validateDataEntitiesFromDb sets.
        if (!this.context.getTempIdDataEntityMap().isEmpty()) {
            this.context.getNewDataEntities().addAll(this.context.getTempIdDataEntityMap().values());
        }
    }

    /**
     * 所有的校验工作完成之后的善后工作
     */
    protected void afterValidateAllDataEntities(ValidateArg validateArg) {
        // to be override
    }

    /**
     * 流程上下文初始化
     */
    protected abstract Context buildContext();

    /**
     * 查询DataSet的字段
     */
    protected abstract String getDataSetSelect();

    /**
     * 包装DataSet行记录
     */
    protected abstract RowWrapper wrapRow(Row row);

    /**
     * 包装DataEntity
     */
    protected abstract ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity dataEntity);

    /**
     * 包装DataEntity下的分录
     */
    protected abstract EntryWrapper wrapEntryDyn(DynamicObject entryDyn);
}
