// Stand-in for the platform type kd.bos.entity.property.IFieldHandle: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareType;

public interface IFieldHandle {
    List<CompareType> getCompareTypes();

    LocaleString getDisplayName();
}
