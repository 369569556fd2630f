// Stand-in for the platform type kd.bos.image.enums.ImageQueryTypeEnum: not the real platform, only what the general ledger calls.
package kd.bos.image.enums;

public enum ImageQueryTypeEnum {
    BillId("billid"), BillNo("billno"), ImageNo("imageno");

    private final String field;

    ImageQueryTypeEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
