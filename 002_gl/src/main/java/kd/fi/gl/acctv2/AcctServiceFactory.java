/*
 * Resolves account-query service interfaces to their implementations. A static table maps a simple
 * interface name, or one of two fixed string keys, to an implementation class name. A lookup
 * returns the singleton registered in TypesContainer for that class. A lookup by Class first
 * consults a per-thread instance map and only then the table.
 */
package kd.fi.gl.acctv2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.acctv2.service.IAccountService;
import kd.fi.gl.acctv2.service.IAcctReClassSerivce;
import kd.fi.gl.acctv2.service.IAssistSerivce;
import kd.fi.gl.acctv2.service.IBalanceService;
import kd.fi.gl.acctv2.service.ICFItemService;
import kd.fi.gl.acctv2.service.IFormulaCheckService;
import kd.fi.gl.acctv2.service.IMatchAcctCFFormulasService;
import kd.fi.gl.acctv2.service.IMatchFormulasService;
import kd.fi.gl.acctv2.service.impl.AccountServiceImpl;
import kd.fi.gl.acctv2.service.impl.AcctCFFloatQueryServiceImpl;
import kd.fi.gl.acctv2.service.impl.AcctFloatFormulaCheckServiceImpl;
import kd.fi.gl.acctv2.service.impl.AcctFloatQueryServiceImpl;
import kd.fi.gl.acctv2.service.impl.AcctReClassSerivceImpl;
import kd.fi.gl.acctv2.service.impl.AssistServiceImpl;
import kd.fi.gl.acctv2.service.impl.BalanceServiceImpl;
import kd.fi.gl.acctv2.service.impl.CFItemServiceImpl;
import kd.fi.gl.acctv2.service.impl.MatchAcctCFFormulaServiceImpl;
import kd.fi.gl.acctv2.service.impl.MatchCollectionTypeFormulaServiceImpl;

public class AcctServiceFactory {

	/**
	 * Keyed by simple name rather than fully qualified name. The value is the class name handed to
	 * TypesContainer.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();
	
	private static Log LOG = LogFactory.getLog("AcctServiceFactory");



    /**
     * Holds per-thread instances keyed by simple interface name. An entry here takes precedence
     * over the static table, but only for getService(Class).
     */
    private static final ThreadLocal<Map<String, Object>> serviceInstanceMap = new ThreadLocal<>();

	static {
		// These two keys are plain strings rather than interface names, so they are reached only
		// by a lookup whose name matches this text exactly.
		serviceMap.put("IAcctFloatFormulaQueryService", AcctFloatQueryServiceImpl.class.getName());
		serviceMap.put("IAcctCFFloatFormulaQueryService", AcctCFFloatQueryServiceImpl.class.getName());

		serviceMap.put(IFormulaCheckService.class.getSimpleName(), AcctFloatFormulaCheckServiceImpl.class.getName());
        serviceMap.put(IMatchFormulasService.class.getSimpleName(), MatchCollectionTypeFormulaServiceImpl.class.getName());
        serviceMap.put(IAcctReClassSerivce.class.getSimpleName(), AcctReClassSerivceImpl.class.getName());
		serviceMap.put(IBalanceService.class.getSimpleName(), BalanceServiceImpl.class.getName());
		serviceMap.put(IAssistSerivce.class.getSimpleName(), AssistServiceImpl.class.getName());
		serviceMap.put(IAccountService.class.getSimpleName(), AccountServiceImpl.class.getName());
        serviceMap.put(IMatchAcctCFFormulasService.class.getSimpleName(), MatchAcctCFFormulaServiceImpl.class.getName());
        serviceMap.put(ICFItemService.class.getSimpleName(), CFItemServiceImpl.class.getName());
	}

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        String key = clazz.getSimpleName();
        // For example, with no thread map set, getService(IBalanceService.class) looks up
        // "IBalanceService" and returns the BalanceServiceImpl singleton, cast unchecked to T.
        return (serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(key)) ?
        		(T)serviceInstanceMap.get().get(key) : (T) getService(key);
    }

    
    /**
     * Adds or replaces a mapping in the static table shared by all threads. Later lookups return
     * the singleton for the new class name.
     */
    public static void putService(String serviceName, String serviceImpl) {
    	serviceMap.put(serviceName, serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name fails at once with a localized message naming the service and the
        // current app.
        if (className == null) {
        	String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_0", "bos-core-api", new Object[0]), serviceName,appName));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
