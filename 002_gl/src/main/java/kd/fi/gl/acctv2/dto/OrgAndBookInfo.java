/*
 * Indexes account-book records by organization number and book-type number, alongside supplied
 * maps from those numbers to IDs. The constructor reads org.number and bookstype.number, and
 * getPeriodTypeId reads periodtype_id, so a query using getAccountBookQuerySel() supplies the
 * properties these need. Lookups build the same "org*booktype" key used when indexing.
 */
package kd.fi.gl.acctv2.dto;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgAndBookInfo {

    // <组织编码,组织ID>的映射
    private Map<String, Long> orgNumberToIdMap;

    // <核算账簿类型编码,核算账簿类型ID>的映射
    private Map<String, Long> bookTypeNumberToIdMap;

    // <组织,核算账簿类型>的核算账簿信息
    private Map<String, DynamicObject> accountBookInfoMap;


    /**
     * The two ID maps are stored as given; only the book index is built here.
     */
    public OrgAndBookInfo(Map<String, Long> orgNumberToIdMap,
                          Map<String, Long> bookTypeNumberToIdMap,
                          Collection<DynamicObject> accountBookInfos) {
        this.orgNumberToIdMap = orgNumberToIdMap;
        this.bookTypeNumberToIdMap = bookTypeNumberToIdMap;
        this.accountBookInfoMap = initAccountBookInfoMap(accountBookInfos);
    }

    private Map<String, DynamicObject> initAccountBookInfoMap(Collection<DynamicObject> accountBookInfos) {
        // The collection must be non-null, since its size sizes the map.
        Map<String, DynamicObject> accountBookInfoMap = new HashMap<>(accountBookInfos.size());
        for (DynamicObject accountBookInfo : accountBookInfos) {
            // 当前账簿的组织编码
            String orgNumber = accountBookInfo.getString(getOrgNumberField());
            // 当前账簿的账簿类型编码
            String bookTypeNumber = accountBookInfo.getString(getBookTypeNumberField());

            String key = getBookInfoKey(orgNumber, bookTypeNumber);
            // Two books with the same organization and book type share a key, and the later one
            // overwrites the earlier.
            accountBookInfoMap.put(key, accountBookInfo);
        }
        return accountBookInfoMap;
    }


    /**
     * The getters read fixed positions in this array, so reordering it changes which property each
     * getter names.
     */
    private static String[] ACCOUNTBOOK_FIELDS = {"org.number", "bookstype.number", "bookstype.id", "accounttable.id","periodtype_id"};

    public static String getAccountBookQuerySel() {
        StringJoiner stringJoiner = new StringJoiner(",");
        Arrays.stream(ACCOUNTBOOK_FIELDS).forEach(x -> stringJoiner.add(x));
        return stringJoiner.toString();
    }


    private String getOrgNumberField() {
        return ACCOUNTBOOK_FIELDS[0];
    }

    private String getBookTypeNumberField() {
        return ACCOUNTBOOK_FIELDS[1];
    }

    private String getBookTypeIdField() {
        return ACCOUNTBOOK_FIELDS[2];
    }

    private String getAccountTableField() {
        return ACCOUNTBOOK_FIELDS[3];
    }

    private String getPeriodtypeIdField() {
        return ACCOUNTBOOK_FIELDS[4];
    }

    /**
     * For example, organization "100" and book type "01" give "100*01". A null number joins as the
     * text "null".
     */
    private String getBookInfoKey(String orgNumber, String bookTypeNumber) {
        // 组织编码与账簿类型编码以*拼接
        return orgNumber + "*" + bookTypeNumber;
    }

    public DynamicObject getAccountBookInfo(String orgNumber, String bookNumber) {
        return accountBookInfoMap.get(getBookInfoKey(orgNumber,bookNumber));
    }

    /**
     * 获取组织与账簿类型对应核算账簿的期间类型ID，不存在时返回0
     * @param orgNumber 组织编码
     * @param bookTypeNumber 账簿类型编码
     */
    public Long getPeriodTypeId(String orgNumber, String bookTypeNumber) {
        // The same key built during indexing, so the number arguments must match the stored values
        // exactly.
        DynamicObject accountBook = accountBookInfoMap.get(getBookInfoKey(orgNumber,bookTypeNumber));
        if (accountBook != null) {
            return accountBook.getLong(getPeriodtypeIdField());
        }
        // A missing book gives 0 rather than null, so callers can test for 0 without a null check.
        return 0L;
    }

    public Map<String, Long> getOrgNumberToIdMap() {
        return orgNumberToIdMap;
    }

    public Map<String, Long> getBookTypeNumberToIdMap() {
        return bookTypeNumberToIdMap;
    }

    public Map<String, DynamicObject> getAccountBookInfoMap() {
        return accountBookInfoMap;
    }
}
