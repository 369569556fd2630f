/*
 * Writes one operation-log record through LogServiceHelper. The business app is taken from the
 * entity's metadata, and the user, client IP and client type come from the current RequestContext.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 操作日志记录
 */
public class AppLogHelper {

    /**
     * 通用的添加日志方法
     *
     * @param orgId        组织
     * @param entityId     实体
     * @param opKeyWord    关键字
     * @param opKey        操作名称标识
     * @param operateName  操作名称
     * @param operateDes   操作描述
     * @param params       操作描述参数
     */
    public static void addBatchLog(long orgId, String entityId, String opKeyWord, String opKey,
                                   MultiLangEnumBridge operateName, MultiLangEnumBridge operateDes, String... params) {
        // The entity's app id is resolved through the app metadata cache to the app info id that
        // is stored as the business app, so entityId must be known to EntityMetadataCache.
        String appId = EntityMetadataCache.getDataEntityType(entityId).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();

        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setKeyWord(opKeyWord);
        appLogInfo.setOpName(opKey, operateName);
        appLogInfo.setOpDesc(operateDes, params);
        // The operation time comes from TimeServiceHelper.now() rather than a caller-supplied
        // value, and the user id from the context is converted with Long.valueOf.
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());

        // The single record is wrapped in a list because LogServiceHelper.addBatchLog takes a
        // batch.
        List list = new ArrayList<>();
        list.add(appLogInfo);
        LogServiceHelper.addBatchLog(list);

    }
}
