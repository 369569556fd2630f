// Stand-in for the platform type kd.bos.inte.api.IInteService: not the real platform, only what the general ledger calls.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    Map<String, Object> getUserFormat(long userId);
}
