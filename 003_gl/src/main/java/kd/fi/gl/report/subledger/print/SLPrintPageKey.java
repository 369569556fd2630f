/*
 * Holds the page-break key for subledger printing grouped by common assist items: an account
 * number and name, plus an ordered list of (assist name, assist value) pairs. A key starts blank
 * from the assist list or is built from a report row. It becomes text through localized delimiters
 * and can be parsed back from that text. It is filled step by step through the setters while
 * getFillStatus reports progress. addPageField copies the key into page fields, matching each
 * value to the assist field keys in order.
 */
package kd.fi.gl.report.subledger.print;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.GLApp;

/**
 * 辅助核算分类打印 分页标识Key
 * <p>科目号码 名称；辅助项名称：辅助值[；辅助项名称：辅助值]
 *
 * @see ComAssistTable#getMaxCommonAssistKeys()
 */

public class SLPrintPageKey {
    private String accountNum;
    private String accountName;
    /**
     * Pairs keep the order of the assist list; an empty value means the pair is not yet filled and
     * toString leaves it out.
     */
    private final List<Tuple<String, String>> comAssistValues;
    private static final String INIT_VALUE = "";

    private SLPrintPageKey(String accountNum, String accountName, List<Tuple<String, String>> comAssistValues) {
        this.accountNum = accountNum;
        this.accountName = accountName;
        this.comAssistValues = comAssistValues;
    }

    public SLPrintPageKey(List<CommonAssist> commonAssists) {
        this.accountNum = INIT_VALUE;
        this.accountName = INIT_VALUE;
        this.comAssistValues = commonAssists.stream().map(commonAssist -> {
            return new Tuple<>(commonAssist.name, INIT_VALUE);
        }).collect(Collectors.toList());
    }

    /**
     * Returns empty when the row has no account object. Otherwise the number comes from that
     * object and the name from the row's accountname field, and each value is the localized name
     * read from the field named by the assist key plus "id.name".
     */
    public static Optional<SLPrintPageKey> createPK(DynamicObject row, List<CommonAssist> commonAssists) {
        return Optional.ofNullable(row.getDynamicObject("accountcolumn")).map(account -> {
            String acctNumber = account.getString("number");
            String acctName = row.getString("accountname");
            List<Tuple<String, String>> comAssists = commonAssists.stream().map(commonAssist -> {
                return new Tuple<>(commonAssist.name, row.getLocaleString(commonAssist.key + "id.name").getLocaleValue());
            }).collect(Collectors.toList());
            return new SLPrintPageKey(acctNumber, acctName, comAssists);
        });
    }

    /**
     * With the default delimiters, number 1001, name Cash and pairs (Dept, Sales), (Proj, blank)
     * give "1001 Cash；Dept：Sales".
     */
    @Override
    public String toString() {
        String typeDelimiter = typeDelimiter();
        String valueDelimiter = valueDelimiter();
        StringBuilder sb = new StringBuilder(accountNum).append(" ").append(accountName);
        comAssistValues.stream().filter(t -> !INIT_VALUE.equals(t.item2)).forEach(tuple -> {
            sb.append(typeDelimiter)
                    .append(tuple.item1)
                    .append(valueDelimiter)
                    .append(tuple.item2);
        });
        return sb.toString();
    }

    public static String valueDelimiter() {
        return ResManager.loadKDString("：", "SLPrintPageKey_0", GLApp.instance.formpluginModule());
    }

    public static String typeDelimiter() {
        return ResManager.loadKDString("；", "SLPrintPageKey_1", GLApp.instance.formpluginModule());
    }

    /**
     * Reverses toString. The text before the first type delimiter splits at its first space into
     * number and name, and each later segment splits at the value delimiter into name and value.
     * The account part needs a space and each segment a value delimiter, or indexing throws; pairs
     * that toString skipped come back absent.
     */
    public static SLPrintPageKey fromStr(String str) {
        String typeDelimiter = typeDelimiter();
        String valueDelimiter = valueDelimiter();
        String[] split = str.split(typeDelimiter);
        String[] account = split[0].split(" ", 2);
        List<Tuple<String, String>> comAssists = IntStream.range(1, split.length).mapToObj(i -> {
            String[] comAssist = split[i].split(valueDelimiter);
            return new Tuple<>(comAssist[0], comAssist[1]);
        }).collect(Collectors.toList());
        return new SLPrintPageKey(account[0], account[1], comAssists);
    }

    /**
     * Each pair's value goes to the next key from getMaxCommonAssistKeys, so there must be at
     * least as many keys as pairs or the iterator throws.
     */
    public void addPageField(BiConsumer<String, String> valueSetter) {
        valueSetter.accept("account", accountNum + " " + accountName);
        Iterator<String> comAssistKeyItr = ComAssistTable.getMaxCommonAssistKeys().iterator();
        for (Tuple<String, String> comAssistValue : comAssistValues) {
            valueSetter.accept(comAssistKeyItr.next(), comAssistValue.item2);
        }
    }

    public void setAccount(String accountStr) {
        String[] accountArr = accountStr.split(" ", 2);
        this.accountNum = accountArr[0];
        this.accountName = accountArr[1];
    }

    public void setComAssistValue(int comAssistIndex, String comAssistValue) {
        //替换原值
        comAssistValues.add(comAssistIndex + 1, new Tuple<>(comAssistValues.get(comAssistIndex).item1, comAssistValue));
        // Inserting after the old entry and then removing it leaves the same index holding the old
        // assist name with the new value; the index must lie within the list.
        comAssistValues.remove(comAssistIndex);
    }

    /**
     * INIT while number or name is blank; FULL when both are set and there are no pairs or no
     * blank pair; UP_HALF when some pair is still blank.
     */
    public FillStatus getFillStatus() {
        FillStatus status = FillStatus.INIT;
        if (!INIT_VALUE.equals(accountName) && !INIT_VALUE.equals(accountNum)) {
            if (!comAssistValues.isEmpty()) {
                status = FillStatus.UP_HALF;
                boolean notExistInitValue = comAssistValues.stream().noneMatch(tuple -> tuple.item2.equals(INIT_VALUE));
                if (notExistInitValue) {
                    status = FillStatus.FULL;
                }
            } else {
                status = FillStatus.FULL;
            }
        }
        return status;
    }

    public enum FillStatus {
        INIT, HALF, UP_HALF, FULL
    }

}
