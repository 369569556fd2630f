// Stand-in for the platform type kd.bos.coderule.opplugin.pagecache.RecycleCache: not the real platform, only what the general ledger calls.
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

public class RecycleCache {
    private IPageCache pageCache;
    private String name;

    public RecycleCache(IPageCache pageCache, String name) {
        this.pageCache = pageCache;
        this.name = name;
    }

    public IPageCache getPageCache() { return pageCache; }
    public String getName() { return name; }

    public String getPagecacheKeyRecycleNumberForChangeProperty(long id) {
        return name + "_recyclenumber_changeproperty_" + id;
    }
}
