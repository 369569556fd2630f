/*
 * Rejects a list search that filters the booked date with a period-style custom comparison while
 * the organization or book type is not narrowed to a single non-empty value. The search event's
 * filter values come in one of two shapes. When no current common filter exists, the
 * "schemefilter" entries are read, keyed by org.name, booktype.name and bookeddate. Otherwise the
 * "customfilter" entries are read, keyed by org.id, booktype.id and bookeddate. A rejected search
 * throws KDBizException with a localized message.
 */
package kd.fi.gl.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.events.FilterContainerSearchClickArgs;

public class CustomCompareFilterCheckPlugin {

    private CustomCompareFilterCheckPlugin() {
        throw new IllegalStateException("Utility class");
    }

    public static void filterCheck(FilterContainerSearchClickArgs evt) {
        Map<String, List<Object>> curMap = evt.getCurrentCommonFilter();
        // 是否未限定为单个组织
        boolean multiSelected = true;
        // 是否未限定为单个账簿
        boolean bookUnlimit = true;
        // 期间特殊比较选项
        boolean custom = false;
        // 是否未按账簿过滤
        boolean singleBookType = true;

        // 是否单组织上下文，单组织不检查多选组织
        boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();

        // With no common filter, the saved scheme filter decides; a search that has no scheme
        // entries either passes without any check.
        if (null == curMap) {
            Map<String, List<Map<String, List<Object>>>> map = evt.getFilterValues();
            List<Map<String, List<Object>>> list = map.get("schemefilter");
            if (list == null) {
                return;
            }
            for (Map<String, List<Object>> field : list) {
                String compareField = (String) field.get("FieldName").get(0);
                if ("booktype.name".equals(compareField)) {
                    singleBookType = false;
                    // Only a book-type condition with exactly one non-empty value counts as a
                    // single book, so a condition with two values such as ["B1","B2"] leaves
                    // bookUnlimit true.
                    if (field.get("Value").size()==1&&!"".equals(field.get("Value").get(0))){
                        bookUnlimit = false;
                    }
                }
                if ("org.name".equals(compareField) && field.get("Value").size() == 1 && !"".equals(field.get("Value").get(0))) {
                    multiSelected = false;
                }
                if (isBookeddateCustom(compareField, field)) {
                    custom = true;
                }
            }

            // 按期间自定义比较时不支持多选组织或多选账簿
            if (!isSingleOrgManageMode && multiSelected && custom) {
                // Example: org.name values ["A","B"] keep multiSelected true, and a bookeddate
                // condition with one value and a custom compare sets custom, so this throws unless
                // the context is single-organization mode.
                throw new KDBizException(ResManager.loadKDString("以“期间”过滤时不支持多选组织，请修改为“日期”范围过滤。"
                    , "CustomCompareFilterCheckPlugin_0", "fi-gl-formplugin", new Object[0]));
            }
            // The book check fires only when a book-type condition exists (singleBookType false)
            // but does not pin one book; with no book-type condition at all it never fires.
            if (!singleBookType && bookUnlimit && custom) {
                throw new KDBizException(ResManager.loadKDString("以“期间”过滤时不支持多选账簿，请修改为“日期”范围过滤。"
                    , "CustomCompareFilterCheckPlugin_1", "fi-gl-formplugin", new Object[0]));
            }
        } else {
            // Same checks as the branch above, but on the custom filter, whose fields are matched
            // by id rather than by name.
            Map<String, List<Map<String, List<Object>>>> map = evt.getFilterValues();
            List<Map<String, List<Object>>> list = map.get("customfilter");
            for (Map<String, List<Object>> field : list) {
                String compareField = (String) field.get("FieldName").get(0);
                if ("booktype.id".equals(compareField)) {
                    singleBookType = false;
                    if (field.get("Value").size()==1&&!field.get("Value").get(0).equals("")){
                        bookUnlimit = false;
                    }
                }
                if ("org.id".equals(compareField) && field.get("Value").size() == 1 && !field.get("Value").get(0).equals("")) {
                    multiSelected = false;
                }
                if (isBookeddateCustom(compareField, field)) {
                    custom = true;
                }
            }
            if (!isSingleOrgManageMode && multiSelected && custom) {
                throw new KDBizException(ResManager.loadKDString("以“期间”过滤时不支持多选组织，请修改为“日期”范围过滤。"
                        , "CustomCompareFilterCheckPlugin_0", "fi-gl-formplugin", new Object[0]));
            }
            if (!singleBookType && bookUnlimit && custom) {
                throw new KDBizException(ResManager.loadKDString("以“期间”过滤时不支持多选账簿，请修改为“日期”范围过滤。"
                        , "CustomCompareFilterCheckPlugin_1", "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    /**
     * True only for a bookeddate entry with exactly one value and one compare operator that
     * CustomCompare classifies as a custom comparison.
     */
    private static boolean isBookeddateCustom(String compareField, Map<String, List<Object>> field) {
        return "bookeddate".equals(compareField)
                && field.get("Value").size() == 1
                && field.get("Compare").size() == 1
                && CustomCompare.isCustomCompare(String.valueOf(field.get("Compare").get(0)));
    }
}
