package kd.fi.gl.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Preset sort fields of the subsidiary ledger. number is the sort key; the labels are those of the
 * sub-ledger's sort fields.
 */
public enum SubsiDiarySortFieldEnum {
    /**
     * Labels are read once, when the enum is initialized, and never change after that.
     */
    BOOKDATE("bookdate", SubLedgerSortFieldEnum.getBookdateName()),
    BIZDATE("bizdate", SubLedgerSortFieldEnum.getBizdateName()),
    TYPENUMBER("typenumber", SubLedgerSortFieldEnum.getTypenumberName()),
    BILLNO("billno", SubLedgerSortFieldEnum.getBillnoName());

    private final String number;
    private final String name;

    SubsiDiarySortFieldEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static boolean isIn(String number) {
        // Case-sensitive; null gives false.
        return Arrays.stream(values()).anyMatch(e -> e.number.equals(number));
    }

    /**
     * A new, modifiable set on each call.
     */
    public static Set<String> getAllSortFieldNumbers() {
        // The set's order need not follow the enum order.
        return Arrays.stream(values()).map(SubsiDiarySortFieldEnum::getNumber).collect(Collectors.toSet());
    }
}
