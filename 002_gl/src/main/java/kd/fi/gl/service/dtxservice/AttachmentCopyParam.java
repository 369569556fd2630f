/*
 * Serializable carrier of the voucher id pairs that a distributed transaction passes along for
 * copying attachments.
 */
package kd.fi.gl.service.dtxservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 附件拷贝分布式事务参数: source voucher id -> target voucher id.
 */
public class AttachmentCopyParam implements Serializable {

    /**
     * A fixed serial version keeps stored instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so the getter returns non-null unless a setter passed null.
     */
    private Map<Long, Long> relationMap = new HashMap<>();

    public Map<Long, Long> getRelationMap() {
        return relationMap;
    }

    public void setRelationMap(Map<Long, Long> relationMap) {
        this.relationMap = relationMap;
    }

    @Override
    public String toString() {
        return "AttachmentCopyParam{relationMap=" + relationMap + '}';
    }
}
