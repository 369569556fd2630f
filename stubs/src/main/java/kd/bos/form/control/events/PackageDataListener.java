// Stand-in for the platform type kd.bos.form.control.events.PackageDataListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
