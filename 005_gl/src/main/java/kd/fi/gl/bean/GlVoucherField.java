package kd.fi.gl.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored fields of a voucher: its head fields (and which of them refer to base data) and its
 * entry fields. The collections start empty and are filled by the caller.
 */
public class GlVoucherField {

    private List<String> allHeadFields = new ArrayList<>(32);

    /**
     * No setter: base data head fields are added to the list the getter returns, which is the one
     * held here.
     */
    private final List<String> allHeadBaseDateFields = new ArrayList<>(16);

    private List<EntryFieldInfo> allEntryFieldInfos = new ArrayList<>(64);

    public List<String> getAllHeadFields() {
        return allHeadFields;
    }

    /**
     * The list passed in is held, not copied, so later changes to it show here.
     */
    public void setAllHeadFields(List<String> allHeadFields) {
        this.allHeadFields = allHeadFields;
    }

    public List<String> getAllHeadBaseDateFields() {
        return allHeadBaseDateFields;
    }

    public List<EntryFieldInfo> getAllEntryFieldInfos() {
        return allEntryFieldInfos;
    }

    public void setAllEntryFieldInfos(List<EntryFieldInfo> allEntryFieldInfos) {
        this.allEntryFieldInfos = allEntryFieldInfos;
    }
}
