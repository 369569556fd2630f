// Stand-in for the platform type kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private IDataEntityType owner;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(IDataEntityType owner) {
        this.owner = owner;
    }

    public IDataEntityType getOwner() {
        return owner;
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public int indexOf(String name) {
        IDataEntityProperty p = get(name);
        return p == null ? -1 : indexOf(p);
    }

    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ISimpleProperty && !(onlyDbProperty && p.isDbIgnore())) {
                list.add((ISimpleProperty) p);
            }
        }
        return list;
    }

    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        List<IComplexProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof IComplexProperty && !(onlyDbProperty && p.isDbIgnore())) {
                list.add((IComplexProperty) p);
            }
        }
        return list;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty && !(onlyDbProperty && p.isDbIgnore())) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }
}
