// Stand-in for the platform type kd.bos.inte.api.IInteServiceImpl: not the real platform, only what the general ledger calls.
package kd.bos.inte.api;

import java.util.Map;

import kd.bos.servicehelper.inte.InteServiceHelper;

public class IInteServiceImpl implements IInteService {
    @Override
    public Map<String, Object> getUserFormat(long userId) {
        return InteServiceHelper.getUserFormatMap(userId);
    }
}
