/*
 * Decides whether assist-dimension header data comes from the filter entry currently shown on a
 * report view or from state stored in its page cache. setRefreshTag writes a "true"/"false" flag
 * from the request query string. While that flag is true, the dimension count comes from the query
 * parameter's flex filter items and show types come from the JSON list saved by cacheShowType.
 * Otherwise both are read from the entryentity rows. cacheShowType therefore has to run before
 * getShowType is used during a refresh.
 */
package kd.fi.gl.report;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.IPageCache;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.util.FlexUtils;

/**
 * 核算项目复杂表头处理
 */
public class FlexHandler {

    private final ReportView view;

    private static final String IS_REFRESH = "is_refresh";

    private static final String FIELD_NAME = "fieldname";

    /**
     * Parsed lazily once per instance and never reset, even if the refresh flag changes later.
     */
    private List<String> cachedShowTypes;


    public FlexHandler(ReportView view) {
        this.view = view;
    }

    void setRefresh(Boolean isRefresh) {
        getPageCache().put(IS_REFRESH, isRefresh.toString());
    }

    boolean isRefresh() {
        // A missing cache key counts as not refreshing.
        return Boolean.TRUE.toString().equals(getPageCache().get(IS_REFRESH));
    }

    int getFlexSize() {
        if (isRefresh()) {
            return view.getQueryParam().getFilter().getFlexFilterItems().size();
        } else {
            return view.getModel().getEntryRowCount("entryentity");
        }
    }

    FlexProperty getFlexProperty(int flexIndex) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(FIELD_NAME, flexIndex);
        // An empty fieldname on that row yields no property.
        if (value == null) {
            return null;
        }
        String flexField = value.getString("flexfield");
        return FlexUtils.getFlexProperty(flexField);
    }

    void cacheShowType() {
        List<String> showTypes = IntStream.range(0, getFlexSize())
                .mapToObj(i -> {
                    Object showType = view.getModel().getValue("showtype", i);
                    // A row with no show type is stored as "1".
                    return showType == null ? "1" : showType.toString();
                }).collect(Collectors.toList());
        getPageCache().put("showtypes", SerializationUtils.toJsonString(showTypes));
    }

    String getShowType(int flexIndex) {
        if (isRefresh()) {
            if (cachedShowTypes == null) {
                cachedShowTypes = SerializationUtils.fromJsonString(getPageCache().get("showtypes"), List.class);
            }
            return cachedShowTypes.get(flexIndex);
        } else {
            // Outside a refresh, the showtype value on that row must be non-null.
            return view.getModel().getValue("showtype", flexIndex).toString();
        }
    }

    void setRefreshTag() {
        String queryString = RequestContext.get().getQueryString();
        if (queryString != null) {
            // "refresh" is tested first, so a query string containing both words sets the flag to
            // true; a query string containing neither leaves it unchanged.
            if (queryString.contains("refresh")) {
                setRefresh(Boolean.TRUE);
            } else if (queryString.contains("search")) {
                setRefresh(Boolean.FALSE);
            }
        }
    }

    private IPageCache getPageCache() {
        return view.getPageCache();
    }
}
