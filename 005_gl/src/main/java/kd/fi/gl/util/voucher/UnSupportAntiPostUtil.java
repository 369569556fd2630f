/*
 * Controls how a voucher form or list presents the absence of anti-posting: it shows or hides the
 * anti-post button, shows a notice once per page, and may send the current user a system message.
 * The AntiPostInfo answers each of those three choices independently, and initializeAntiPost is
 * the only public entry that applies them. Both notice paths share the page-cache key
 * "isHideMessage", which stops a notice from repeating within the same page. Each notice shown and
 * each successful message send is recorded in gl_user_operation_record.
 */
package kd.fi.gl.util.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.gl.constant.voucher.RecordType;
import kd.fi.gl.voucher.antipost.AntiPostInfo;

public class UnSupportAntiPostUtil {

    /**
     * Key of the bill-form panel that holds the notice label; only setBillFormMessage toggles it.
     */
    private static final String NOTIFY_FLEX_PANEL = "notifyflexpanel";

    public static void initializeAntiPost(IPageCache pageCache, IFormView view, String btnName,
                                          AntiPostInfo antiPostInfo, boolean isList) {
        // 设置反过账按钮是否显示
        setAntiPostVisible(view, btnName, antiPostInfo.isSupportAntiPost());
        // 设置提示信息
        boolean showNoticeToUser = antiPostInfo.isShowNoticeToUser(isList);
        // isList chooses between a modal message box for lists and an inline panel for bill forms;
        // it is also passed to isShowNoticeToUser, so the answer may differ by view type.
        if (isList) {
            setListMessage(pageCache, view, showNoticeToUser);
        } else {
            setBillFormMessage(pageCache, view, showNoticeToUser);
        }
        // 发送系统消息
        sendNoticeToUser(antiPostInfo.isSendNoticeToUser());
    }

    private static void setAntiPostVisible(IFormView view, String btnName, boolean isSupportAntiPost) {
        view.setVisible(isSupportAntiPost, btnName);
    }

    private static void setListMessage(IPageCache pageCache, IFormView view, boolean isShowNoticeToUser) {
        // The notice shows only when enabled and the cached flag is absent or not "true". For
        // example, on first load the cache is empty, so the notice is shown; later calls on the
        // same page then see "true" and skip it.
        if (isShowNoticeToUser && (StringUtils.isEmpty(pageCache.get("isHideMessage"))
            || !Boolean.parseBoolean(pageCache.get("isHideMessage")))) {
            MessageBoxLink messageBoxLink = new MessageBoxLink();
            messageBoxLink.setText(ResManager.loadKDString("《会计软件基本功能和服务规范》", "UnSupportAntiPostUtil_5",
                "fi-gl-common", new Object[0]));
            messageBoxLink.setValue("list_message");
            // Index 0 places this link at the #{0} marker in the message text below.
            messageBoxLink.setIndex(0);
            messageBoxLink.setUrl("https://kjs.mof.gov.cn/zhengcefabu/202408/t20240805_3941147.htm");
            view.showMessage(ResManager.loadKDString("2024年8月7日#{0}印发，要求会计软件应当提供不可逆的记账功能，"
                    + "系统不再提供凭证反过账功能。若对此有疑问，可拨打热线4000000000咨询。",
                "UnSupportAntiPostUtil_6", "fi-gl-common", new Object[0]),
                Collections.singletonList(messageBoxLink), MessageTypes.Default, new ConfirmCallBackListener());
            // 保存操作记录
            saveFinishRecode(RecordType.SHOW_LIST_NOTICE);
            // Set after the record is saved, so repeated initialisation on this page neither shows
            // the notice again nor writes another SHOW_LIST_NOTICE row.
            pageCache.put("isHideMessage", "true");
        }
    }

    private static void setBillFormMessage(IPageCache pageCache, IFormView view, boolean isShowNoticeToUser) {
        // Unlike the list path, this runs whatever isShowNoticeToUser is; the flag only sets panel
        // visibility. So a false value still hides the panel, writes the text and marks the cache.
        if (StringUtils.isEmpty(pageCache.get("isHideMessage")) || !Boolean.parseBoolean(pageCache.get("isHideMessage"))) {
            view.setVisible(isShowNoticeToUser, NOTIFY_FLEX_PANEL);
            // The form must contain a Label control keyed "message".
            Label label = view.getControl("message");
            label.setText(ResManager.loadKDString(
                "2024年8月7日《会计软件基本功能和服务规范》印发，要求会计软件应当提供不可逆的记账功能，"
                    + "系统不再提供凭证反过账功能。若对此有疑问，可拨打热线4000000000咨询。", "UnSupportAntiPostUtil_0",
                "fi-gl-common", new Object[0]));
            pageCache.put("isHideMessage", "true");
        }
    }

    private static void sendNoticeToUser(boolean isSendNoticeToUser) {
        if (isSendNoticeToUser) {
            // The message goes only to the user of the current request.
            List<MessageInfo> messageInfos = buildMessageInfo(Collections.singletonList(RequestContext.getOrCreate().getCurrUserId()));
            Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(messageInfos);
            // The result map must hold a Boolean under "success"; a SEND_NOTICE record is saved
            // only when it is true.
            if ((Boolean) result.get("success")) {
                saveFinishRecode(RecordType.SEND_NOTICE);
            }
        }
    }

    /**
     * Returns a one-element list whose single message is addressed to every given user id.
     */
    private static List<MessageInfo> buildMessageInfo(List<Long> userIds) {
        List<MessageInfo> messageInfos = new ArrayList<>(8);
        MessageInfo messageInfo = new MessageInfo();
        LocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString("凭证不支持反过账功能", "UnSupportAntiPostUtil_1",
            "fi-gl-common", new Object[0]));
        messageInfo.setMessageTitle(title);

        LocaleString content = new LocaleString();
        content.setLocaleValue(ResManager.loadKDString(
            "2024年8月7日《会计软件基本功能和服务规范》印发，要求会计软件应当提供不可逆的记账功能，"
                + "系统不再提供凭证反过账功能。", "UnSupportAntiPostUtil_2", "fi-gl-common", new Object[0]));
        messageInfo.setMessageContent(content);

        messageInfo.setUserIds(userIds);
        messageInfo.setType("message");
        messageInfo.setTag(ResManager.loadKDString("总账功能变更", "UnSupportAntiPostUtil_3",
            "fi-gl-common", new Object[0]));
        messageInfo.setSenderName(ResManager.loadKDString("系统发送", "UnSupportAntiPostUtil_4",
            "fi-gl-common", new Object[0]));
        // Links the message to the gl_voucher entity, with the business and nested bill ids fixed
        // at 1 rather than pointing at a particular voucher.
        messageInfo.setEntityNumber("gl_voucher");
        messageInfo.setNestEntityNumber("gl_voucher");
        messageInfo.setBizDataId(1L);
        messageInfo.setNestBillId(1L);
        messageInfos.add(messageInfo);
        return messageInfos;
    }

    /**
     * Public so other callers can log completion. Each call inserts a new row stamped with the
     * current user and time, with no check for an existing record of the same type.
     */
    public static void saveFinishRecode(RecordType type) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_user_operation_record");
        dynamicObject.set("user", RequestContext.getOrCreate().getCurrUserId());
        dynamicObject.set("recordtype", type.getValue());
        dynamicObject.set("isfinish", true);
        dynamicObject.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
