// Stand-in for the platform type kd.bos.log.api.OpLogAppInfo: not the real platform, only what the general ledger calls.
package kd.bos.log.api;

import java.util.*;
import java.math.BigDecimal;

public class OpLogAppInfo extends AppLogInfo {

    private static final long serialVersionUID = 1L;

}
