/*
 * Defines the row-event callbacks a listener may override, each a no-op by default, plus a
 * reflective test that decides whether a listener wants update events for a given property. By
 * default a listener gets updates only for the fields named in a CaptureField annotation placed on
 * its own onUpdate override.
 */
package kd.fi.gl.formplugin.voucher.valuechange;

import kd.fi.gl.formplugin.voucher.valuechange.annotation.CaptureField;
import kd.fi.gl.formplugin.voucher.valuechange.events.CopyRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 分录行值变动触发消息
 */
public interface IRowValueChangedListener {

    /**
     * 复制行后触发消息
     *
     * @param e 消息
     */
    @Deprecated
    default void onCopy(CopyRowEventArgs e) {

    }

    /**
     * 新建行后触发消息
     * @param e 消息
     */
    default void onCreate(CreateRowEventArgs e) {

    }

    /**
     * 分录初始化后触发
     * @param e 消息
     */
    default void onInit(InitRowsEventArgs e) {

    }

    /**
     * 分录行更新触发消息
     * @param args 消息
     */
    default void onUpdate(UpdateRowEventArgs args) {

    }

    /**
     * 判断是否需要触发{@link IRowValueChangedListener#onUpdate}
     * @return 判断结果
     */
    default boolean isOnUpdate(String propKey) {
        // getDeclaredMethod searches only the concrete class, so a listener that inherits onUpdate
        // without declaring it throws NoSuchMethodException, rethrown as RuntimeException.
        // Overriding isOnUpdate, as the back-calculation handler does, avoids this lookup.
        try {
            CaptureField onUpdate = getClass()
                    .getDeclaredMethod("onUpdate", UpdateRowEventArgs.class)
                    .getAnnotation(CaptureField.class);
            // An onUpdate without CaptureField receives no updates. With fields = "localrate",
            // only the key "localrate" matches.
            if (null == onUpdate) {
                return false;
            }
            return ArrayUtils.contains(onUpdate.fields(), propKey);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 分录删除行触发消息
     * @param args 消息
     */
    default void onDelete(DeleteRowEventArgs args) {

    }
}
