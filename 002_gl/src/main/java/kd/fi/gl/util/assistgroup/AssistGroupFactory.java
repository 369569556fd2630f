package kd.fi.gl.util.assistgroup;

/**
 * 辅助项分类处理工厂: gives the handle that resolves a category number ("standard#group") of an assist
 * value entity into the master ids of its members.
 */
public class AssistGroupFactory {

    /**
     * Only the static factory method is used; the class is never instantiated.
     */
    private AssistGroupFactory() {
    }

    /**
     * Every base data entity keeps its categories in the tables named after it (entity + "groupstandard",
     * "group", "groupdetail"), so one handle serves them all.
     */
    public static AssistGroupHandle getGroupFactoryHandle(String entityId) {
        // Every call returns a new handle with empty caches until initData hands it shared ones.
        return new AssistGroupHandle(entityId);
    }
}
