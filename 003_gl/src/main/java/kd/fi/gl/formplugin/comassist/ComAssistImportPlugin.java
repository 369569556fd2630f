/*
 * Imports bills in batches. Before each batch is saved, the org and book type of its first row are
 * turned into a ComAssistTable held in a thread-local. Entity type lookups on the same thread,
 * such as getEntityTypeForImport in the bill plugin, then receive the modified entity type. Id
 * lookups and modified entity types are both memoized in ThreadCache.
 */
package kd.fi.gl.formplugin.comassist;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;

import org.apache.commons.beanutils.ConvertUtils;

public class ComAssistImportPlugin extends BatchImportPlugin {

    /**
     * Rows handed to each save call.
     */
    protected int getBatchImportSize() {
        return 200;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Only the first row is resolved, so every row in a batch uses its table. An empty batch
        // leaves the thread's earlier value in place.
        if (CollectionUtils.isNotEmpty(rowdatas)) {
            ImportHandler.cacheBillData(rowdatas.get(0), getBillFormId());
        }
        return super.save(rowdatas, logger);
    }

    /**
     * handle resolving BillData to import.
     */
    public static class ImportHandler {
        /**
         * The table for the current thread; null means the original entity type is used.
         */
        private static final ThreadLocal<ComAssistTable> billDataThreadLocal = ThreadLocals.create();

        public static void cacheBillData(ImportBillData billData, String billFormId) {
            cacheBillData(billData == null? null: billData.getData(), billFormId);
        }

        public static void cacheBillData(Map<String, Object> data, String billFormId) {
            if (data == null) {
                billDataThreadLocal.set(null);
            } else {
                // Unresolvable data stores null, which turns off modification.
                billDataThreadLocal.set(resolveBilldataToTable(data, billFormId).orElse(null));
            }
        }

        /*
        get the EntityType considering imported rowdata.
         */
        public static MainEntityType getEntityType(MainEntityType originalEntityType) {
            if (billDataThreadLocal.get() != null) {
                return parseToEntityType(billDataThreadLocal.get(), originalEntityType);
            } else {
                return originalEntityType;
            }

        }

        private static final Map<String, Class<?>> convertMap = ImmutableMap.of("id", Long.class, "number", String.class, "name", String.class);

        //resolve billData to modify EntityType, using threadCache
        private static MainEntityType parseToEntityType(ComAssistTable comAssistTable, MainEntityType originalEntityType) {
            // The modified entity type is cached per table id for the current thread.
            return (MainEntityType) ThreadCache.get(String.format("tableIdToEntityType$%s", comAssistTable.getAcctTableID()),
                    () -> (MainEntityType) ComAssistTableService.modifyEntityType(comAssistTable, originalEntityType));
        }

        /*
        resolve billdata to ComassistTable using threadcache
         */
        private static Optional<ComAssistTable> resolveBilldataToTable(Map<String, Object> billdata, String formId) {
            Object orgMap = billdata.get(FieldConfig.getOrgAndBookTypeFieldKey(formId).item1);
            Object bookTypeMap = billdata.get(FieldConfig.getOrgAndBookTypeFieldKey(formId).item2);
            // Both values must be maps, such as {"number": ...}; any other shape resolves to no
            // table.
            if(orgMap instanceof Map && bookTypeMap instanceof Map) {
                QFilter orgFilter = parseMapToQFilter((Map<String, Object>) orgMap);
                QFilter bookTypeFilter = parseMapToQFilter((Map<String, Object>) bookTypeMap);
                return ComAssistTable.get(queryId("bos_org", orgFilter), queryId("bd_accountbookstype", bookTypeFilter));
            }
            return Optional.empty();
        }

        private static QFilter parseMapToQFilter(Map<String, Object> map) {
            // ImmutableMap.of keeps insertion order, so id is tried before number, then name, and
            // the first non-null key wins. Example: {"number": "A01", "name": "X"} gives the
            // filter number = "A01". Values are converted to Long or String first.
            for (Map.Entry<String, Class<?>> keyClassEntry: convertMap.entrySet()) {
                String propKey = keyClassEntry.getKey();
                Class<?> propType = keyClassEntry.getValue();
                Object valueBuf;
                if ((valueBuf = map.get(propKey)) != null) {
                    Object value = ConvertUtils.convert(valueBuf, propType);
                    return new QFilter(propKey, "=", value);
                }
            }
            // A map with none of the keys gets a filter that matches nothing, so queryId returns
            // 0.
            return QFilter.of("1!=1");
        }

        private static long queryId(String entity, QFilter filter) {
            // Cached per entity and filter text for the thread. When no row matches, 0 is
            // returned.
            return (long) ThreadCache.get(String.join("$", entity, filter.toString()), () -> {
                DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", filter.toArray());
                return dyo == null? 0L: dyo.getLong("id");
            });
        }

    }
}
