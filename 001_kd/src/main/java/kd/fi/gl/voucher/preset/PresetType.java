/*
 * Maps the two preset cash flow item kinds to their item type codes: "1" for main items and "3"
 * for supplementary items.
 */
package kd.fi.gl.voucher.preset;

/**
 * 预设的现金流量项目类型：主表项目、补充资料项目（对应预设参数的项目类型 1、3）
 */
public enum PresetType {
    MAIN("1"),
    SUPP("3");

    private final String itemType;

    PresetType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemType() {
        return itemType;
    }
}
