package kd.fi.gl.formplugin.multilingual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a multilingual export writes: the column heads, the rows (fixed columns mapped to the texts
 * per locale) and the locales.
 */
public class MultilingualResultBean {

    private List<String> headNameList = new ArrayList<>(0);
    /**
     * Each row is keyed by its fixed column values as a list and maps each locale to that row's
     * texts; the linked map keeps rows in insertion order. A key list must not change after
     * insertion, or its row can no longer be found.
     */
    private Map<List<String>, Map<String, List<String>>> dataMap = new LinkedHashMap<>(0);
    private List<String> localeList = new ArrayList<>(0);

    public List<String> getHeadNameList() {
        return headNameList;
    }

    public void setHeadNameList(List<String> headNameList) {
        this.headNameList = headNameList;
    }

    public Map<List<String>, Map<String, List<String>>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<List<String>, Map<String, List<String>>> dataMap) {
        this.dataMap = dataMap;
    }

    public List<String> getLocaleList() {
        return localeList;
    }

    public void setLocaleList(List<String> localeList) {
        this.localeList = localeList;
    }
}
