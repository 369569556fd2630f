// Stand-in for the platform type kd.bos.entity.datamodel.IRegisterPropertyListener: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.RegisterPropertyArgs;

public interface IRegisterPropertyListener {
    void registerSimpleProperty(RegisterPropertyArgs args);

    void registerComplexProperty(RegisterPropertyArgs args);
}
