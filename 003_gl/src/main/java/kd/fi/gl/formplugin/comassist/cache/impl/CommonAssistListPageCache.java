/*
 * Keeps the common-search organization and book type ID lists in a page cache as JSON strings,
 * with a field copy of each list in front of it. Each getter reads the page cache only while its
 * field is still null, then keeps the parsed list. Each setter writes both the field and the JSON,
 * so later reads on the same instance use the field and skip parsing.
 */
package kd.fi.gl.formplugin.comassist.cache.impl;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.gl.formplugin.comassist.cache.ICommonAssistListCache;

public class CommonAssistListPageCache implements ICommonAssistListCache {

    private final IPageCache listPageCache;

    private List<Long> orgIds;
    private List<Long> bookTypeIds;

    public CommonAssistListPageCache(IPageCache listPageCache) {
        this.listPageCache = listPageCache;
    }

    @Override
    public List<Long> getCommonSearchOrgIds() {
        if (orgIds == null) {
            String commonSearchOrgIds = listPageCache.get("CommonSearchOrgIds");
            // An absent or empty cached string leaves the field null, so the getter returns null
            // and checks the page cache again on the next call.
            if (StringUtils.isNotEmpty(commonSearchOrgIds)) {
                orgIds = SerializationUtils.fromJsonStringToList(commonSearchOrgIds, Long.class);
            }
        }
        return orgIds;
    }

    @Override
    public void setCommonSearchOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        // The JSON is written together with the field so another instance over the same page cache
        // reads the same list.
        listPageCache.put("CommonSearchOrgIds", SerializationUtils.toJsonString(orgIds));
    }

    @Override
    public List<Long> getCommonSearchBookTypeIds() {
        if (bookTypeIds == null) {
            String commonSearchBookTypeIds = listPageCache.get("CommonSearchBookTypeIds");
            if (StringUtils.isNotEmpty(commonSearchBookTypeIds)) {
                bookTypeIds = SerializationUtils.fromJsonStringToList(commonSearchBookTypeIds, Long.class);
            }
        }
        return bookTypeIds;
    }

    @Override
    public void setCommonSearchBookTypeIds(List<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
        listPageCache.put("CommonSearchBookTypeIds", SerializationUtils.toJsonString(bookTypeIds));
    }
}
