// Stand-in for the platform type kd.bos.entity.property.FlexProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IRegisterPropertyListener;
import kd.bos.entity.datamodel.events.RegisterPropertyArgs;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;
    private int flexTypeId;

    public String getBasePropertyKey() { return basePropertyKey; }
    public void setBasePropertyKey(String basePropertyKey) { this.basePropertyKey = basePropertyKey; }
    public int getFlexTypeId() { return flexTypeId; }
    public void setFlexTypeId(int flexTypeId) { this.flexTypeId = flexTypeId; }

    public List<IRegisterPropertyListener> extendFlexProperties(String controlKey, Consumer<RegisterPropertyArgs> register) {
        List<IRegisterPropertyListener> list = new ArrayList<>();
        list.add(new IRegisterPropertyListener() {
            @Override
            public void registerSimpleProperty(RegisterPropertyArgs args) {
                register.accept(args);
            }

            @Override
            public void registerComplexProperty(RegisterPropertyArgs args) {
            }
        });
        return list;
    }
}
