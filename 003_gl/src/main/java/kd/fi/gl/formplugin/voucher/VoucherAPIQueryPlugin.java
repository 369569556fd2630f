/*
 * After a successful open-API voucher query, fills in the codes of each voucher entry's common
 * assist items, then serializes the whole response to JSON. serialize checks the first row with
 * dispose and groups the rows by org number and book type number. For each group it resolves the
 * ComAssistTable with getComassistTable. parseEntryId then reads each entry's assist ids from
 * t_gl_voucherentry, queryComassistNumber looks up their numbers, and parseData writes them back
 * into the entry maps. The response maps are changed in place, so the later serialization includes
 * the added values.
 */
package kd.fi.gl.formplugin.voucher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 凭证查询后处理插件
 *
 */
public class VoucherAPIQueryPlugin implements ApiSerializerPlugin {
    /**
     * 核算组织字段
     */
    private static final String ORG_NUMBER = "org_number";

    /**
     * 账簿类型字段
     */
    private static final String BOOKTYPE_NUMBER = "booktype_number";

    /**
     * 分录主键字段
     */
    private static final String ENTRY_ID = "id";

    @Override
    public SerializerResult serialize(Object response, String accept, String contentType) {
        try {
            OpenApiResult result = (OpenApiResult)response;
            // Failed results skip enrichment and are serialized unchanged.
            if (result.isStatus()) {
                ApiQueryResult data = (ApiQueryResult)result.getData();
                List<Map<String,Object>> rows = data.getRows();
                if (rows.size() > 0) {
                    // Only the first row's keys decide whether every row is enriched, so all rows
                    // are expected to carry the same requested fields.
                    boolean dealComassist = dispose(rows.get(0));
                    if (dealComassist) {
                        // 按组织+账簿的组合分组
                        Map<String, List<Map<String,Object>>> group = rows.stream().collect(Collectors.groupingBy(x->x.get(ORG_NUMBER)+ "|" +x.get(BOOKTYPE_NUMBER)));
                        // Each group key is the org number and book type number joined by "|"; for
                        // example "1001|01" splits back into "1001" and "01" for the table lookup.
                        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : group.entrySet()) {
                            String key = groupEntry.getKey();
                            String[] split = key.split("\\|");
                            Optional<ComAssistTable> table = getComassistTable(split[0], split[1]);
                            // A group with no assist table, or a table with no assists, keeps its
                            // rows untouched.
                            if(table.isPresent() && table.get().getCommonAssists().size() > 0) {
                                List<CommonAssist> commonAssists = table.get().getCommonAssists();
                                int size = commonAssists.size();
                                List<Map<String, Object>> value = groupEntry.getValue();
                                // Filled by parseEntryId with every assist id read for this group,
                                // keyed by 1-based assist position; queryComassistNumber uses it
                                // to build its id filters.
                                Map<Integer, List<Long>> comassist = new HashMap<>(size);
                                // 组织分录id到辅助项内码的关系
                                Map<Long, List<Long>> entryId2Comassist = parseEntryId(value, comassist, size);
                                // Keyed by assist sequence, then by assist id, giving the number
                                // to write.
                                Map<Integer, Map<Long, String>> numberMap = queryComassistNumber(commonAssists, comassist);
                                parseData(value, numberMap, entryId2Comassist);
                            }
                        }
                    }

                }
            }

            String responseStr = new ObjectMapper().writeValueAsString(response);
            // Falls back to application/json when the caller gives no content type.
            if(contentType == null){
                return new SerializerResult("application/json", responseStr);
            }else{
                return new SerializerResult(contentType, responseStr);
            }
        } catch (JsonProcessingException ex) {
            // Jackson's checked exception is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the assist id columns for every entry of the group in one IN query on the gl route. It
     * returns entry id mapped to ids in position order and also fills comassist by position.
     * Example with size 2: entry 5 holding ids 11 and 0 gives {5:[11,0]}, and comassist becomes
     * {1:[11],2:[0]}.
     */
    protected Map<Long, List<Long>> parseEntryId(List<Map<String, Object>> value, Map<Integer, List<Long>> comassist, int size) {
        // 分录主键id
        List<Object> entryIds = new ArrayList<>();
        for (Map<String, Object> map : value) {
            // Each voucher row must carry an "entries" list whose maps hold the id key.
            List<Object> entryId = ((List<Map<String, Object>>)map.get("entries")).stream().map(x -> x.get(ENTRY_ID)).collect(Collectors.toList());
            entryIds.addAll(entryId);
        }
        Map<Long, List<Long>> entryId2Comassist = new HashMap<>();
        // 查询分录辅助项
        SqlBuilder sqlBuilder = new SqlBuilder();
        // With size 2 this builds "select fentryid,fcomassist1id,fcomassist2id from
        // t_gl_voucherentry where".
        sqlBuilder.append("select fentryid,", new Object[0]).append(getSelField(size), new Object[0]).append(" from t_gl_voucherentry where ", new Object[0]);
        sqlBuilder.appendIn(" fentryid ", entryIds);
        try (DataSet dataSet = DB.queryDataSet(VoucherAPIQueryPlugin.class.getSimpleName(), DBRoute.of("gl"), sqlBuilder)) {
            for (Row row : dataSet) {
                List<Long> comIds = new ArrayList<>(size);
                // Positions are 1-based to match the column names, so position i is stored at list
                // index i-1, which parseData relies on.
                for (int i = 1; i <= size; i++) {
                    long comId = row.getLong("fcomassist" + i + "id");
                    comIds.add(comId);
                    List<Long> list = comassist.get(i);
                    // The same id read from several entries is added once per entry.
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(comId);
                        comassist.put(i, list);
                    } else {
                        list.add(comId);
                    }
                }
                entryId2Comassist.put(row.getLong("fentryid"), comIds);
            }
        }
        return entryId2Comassist;
    }

    /**
     * 查询辅助项
     */
    protected Map<Integer, Map<Long, String>> queryComassistNumber(List<CommonAssist> commonAssists, Map<Integer, List<Long>> comassist) {
        // Runs one query per assist against the entity named by its valueSource, filtering on the
        // ids gathered under that assist's sequence. This relies on getSeq matching the 1-based
        // column positions used in parseEntryId.
        Map<Integer, Map<Long, String>> numberMap = new HashMap<>(comassist.size());
        for (CommonAssist assist : commonAssists) {
            Map<Long, String> number = new HashMap<>();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherAPIQueryPlugin.class.getSimpleName() + "#queryComassistNumber",
                assist.valueSource, "id,number", new QFilter[] {new QFilter("id", "in", comassist.get(assist.getSeq()))}, null)) {
                for (Row row : dataSet) {
                    number.put(row.getLong(ENTRY_ID), row.getString("number"));
                }
            }
            numberMap.put(assist.getSeq(), number);
        }
        return numberMap;
    }

    /***
     * 将查询到的辅助项数据中加入number
     */
    protected void parseData(List<Map<String, Object>> value, Map<Integer, Map<Long, String>> numberMap,
        Map<Long, List<Long>> entryId2Comassist) {
        // For each entry it takes the ordered assist ids and writes comassistN_number for N from 1
        // to the size of numberMap; an id with no number found gets a null value.
        for (Map<String, Object> map : value) {
            List<Map<String,Object>> entries = (List<Map<String, Object>>)map.get("entries");
            for (Map<String, Object> entry : entries) {
                Object entryId = entry.get(ENTRY_ID);
                List<Long> comIds = entryId2Comassist.get(entryId);
                for (int i = 1; i <= numberMap.size(); i++) {
                    entry.put("comassist" + i + "_number", numberMap.get(i).get(comIds.get(i-1)));
                }
            }
        }
    }

    /**
     * 拼接辅助项查询字段
     */
    protected String getSelField(int size) {
        // For size 3 this gives "fcomassist1id,fcomassist2id,fcomassist3id".
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        // Drops the trailing comma; size 0 returns an empty string.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 根据核算组织、账簿类型获取辅助项
     */
    protected Optional<ComAssistTable> getComassistTable(String orgNumber, String booktypeNumber) {
        // Both the org and the book type are resolved by number; if either is not found, the
        // result is empty and the group is skipped.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {new QFilter("number", "=", orgNumber)});
        DynamicObject booktype = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "=", booktypeNumber)});
        if (org != null && booktype != null) {
            Optional<ComAssistTable> comAssistTable =
                ComAssistTable.get(org.getLong("id"), booktype.getLong("id"));
            return comAssistTable;
        }
        return Optional.empty();
    }

    /**
     * 判断是否需要处理辅助项
     */
    protected boolean dispose(Map<String, Object> data) {
        // Requires org_number and booktype_number at the top level, and both id and
        // comassist1_number in the first entry's keys; only that first entry is inspected.
        Set<String> field = new HashSet<>();
        Set<String> entryField = new HashSet<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key.equals("entries")) {
                List<Map<String, Object>> entries = (List<Map<String, Object>>) entry.getValue();
                entryField.addAll(entries.get(0).keySet());
            } else {
                field.add(key);
            }
        }
        return field.contains(BOOKTYPE_NUMBER) && field.contains(ORG_NUMBER) && entryField.contains(ENTRY_ID)
            && entryField.contains("comassist1_number");
    }
}
