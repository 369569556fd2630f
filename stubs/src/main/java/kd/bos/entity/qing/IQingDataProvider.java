// Stand-in for the platform type kd.bos.entity.qing.IQingDataProvider: not the real platform, only what the general ledger calls.
package kd.bos.entity.qing;

import java.util.List;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);

    default List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        return new java.util.ArrayList<>();
    }

    default void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
    }
}
