/*
 * Lists the fields a subledger can be sorted by, each with a field number and a localized label
 * captured once at enum initialization. Constants can be found by number or by label, the number
 * can be tested for membership, and getAllSortFieldNumbers returns every number at once. Every
 * lookup is a linear scan in declaration order that returns null or false when nothing matches.
 */
package kd.fi.gl.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public enum SubLedgerSortFieldEnum {
    BOOKDATE("bookdate",getBookdateName()),
    BIZDATE("bizdate",getBizdateName()),
    /**
     * Shares the business-date label with BIZDATE, so the label alone cannot tell the two apart;
     * only its number, which carries an "entries." prefix, does.
     */
    EBIZDATE("entries.ebizdate",getBizdateName()),
    TYPENUMBER("typenumber",getTypenumberName()),
    BILLNO("billno",getBillnoName()),
    DC("dc",getDCName());

    private String number;
    private String name;

    public static String getBookdateName() {
        return ResManager.loadKDString("记账日期", "SubLedgerSortFieldEnum_0", "fi-gl-common");
    }

    public static String getBizdateName() {
        return ResManager.loadKDString("业务日期", "SubLedgerSortFieldEnum_1", "fi-gl-common");
    }

    public static String getTypenumberName() {
        return ResManager.loadKDString("凭证类型", "SubLedgerSortFieldEnum_2", "fi-gl-common");
    }

    public static String getBillnoName() {
        return ResManager.loadKDString("凭证号", "SubLedgerSortFieldEnum_3", "fi-gl-common");
    }

    public static String getDCName() {
        return ResManager.loadKDString("科目方向", "SubLedgerSortFieldEnum_4", "fi-gl-common");
    }

    private SubLedgerSortFieldEnum(String number,String name){
        this.number=number;
        this.name=name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or unlisted number gives null; "dc" gives DC.
     */
    public static SubLedgerSortFieldEnum getSubLedgerSortFieldByNum(String number){
        for(SubLedgerSortFieldEnum e: SubLedgerSortFieldEnum.values()){
            if(e.number.equals(number)){
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the first match in declaration order, so the business-date label yields BIZDATE and
     * never EBIZDATE; a null label, or text that differs from the one captured at initialization,
     * yields null.
     */
    public static SubLedgerSortFieldEnum getSubLedgerSortFieldByName(String name){
        for(SubLedgerSortFieldEnum e: SubLedgerSortFieldEnum.values()){
            if(e.name.equals(name)){
                return e;
            }
        }
        return null;
    }

    /**
     * Same scan as getSubLedgerSortFieldByNum, reduced to whether it found a constant.
     */
    public static boolean isIn(String number){
        for(SubLedgerSortFieldEnum e: SubLedgerSortFieldEnum.values()){
            if(e.number.equals(number)){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new set of the six numbers on each call, including "entries.ebizdate".
     */
    public static Set<String> getAllSortFieldNumbers() {
        return Arrays.stream(SubLedgerSortFieldEnum.values()).map(x -> x.getNumber()).collect(Collectors.toSet());
    }
}
