/*
 * Resolves services by name: a static map from service name to implementation class name is seeded
 * with fixed entries and can be extended with putService. getService(Class) uses the class's
 * simple name as the key, checks a thread-local instance map first, and otherwise falls back to
 * the name lookup. The name lookup returns the singleton that TypesContainer keeps for the mapped
 * class. An unmapped name throws a RuntimeException whose localized message includes the service
 * name and the current app name.
 */
package kd.fi.gl.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.business.service.log.BalChangeLogSaveService;
import kd.fi.gl.business.service.log.CFChangeLogSaveService;

public class GLServiceFactory {
	/**
	 * A plain static HashMap shared by all threads and changed at runtime by putService.
	 */
	private static Map<String,String> serviceMap=new HashMap<>();
	private static Log LOG=LogFactory.getLog("GLServiceFactory");
	/**
	 * Per-thread instances that take precedence over the name map; this class only reads it.
	 */
	private static final ThreadLocal<Map<String,Object>>serviceInstanceMap=new ThreadLocal<>();

	static{
		serviceMap.put("DesignMetadataService","kd.bos.service.metadata.design.DesignMetadataServiceImpl");
		serviceMap.put("IFifoSimulateService","kd.fi.gl.business.service.reciprocal.baldeduct.FifoSimulateServiceImpl");
		serviceMap.put("IFifoRealTimeWriteOffService","kd.fi.gl.business.service.reciprocal.realtime.FifoRealTimeWriteOffServiceImpl");
		serviceMap.put(BalChangeLogSaveService.class.getSimpleName(), BalChangeLogSaveService.class.getTypeName());
		serviceMap.put(CFChangeLogSaveService.class.getSimpleName(), CFChangeLogSaveService.class.getTypeName());
	}

	@SuppressWarnings("unchecked")
	public static<T> T getService(Class<T> clazz){
		String key=clazz.getSimpleName();
		// Because the key is the simple name, two types with the same simple name in different
		// packages resolve to the same service.
		return serviceInstanceMap.get()!=null&&serviceInstanceMap.get().containsKey(key) ? (T) serviceInstanceMap.get().get(key) : (T) getService(key);
	}

	public static void putService(String serviceName,String serviceImpl){
		// An existing name is overwritten, so later lookups for it return the new implementation.
		serviceMap.put(serviceName,serviceImpl);
	}

	public static Object getService(String serviceName){
		String className=serviceMap.get(serviceName);
		if(className==null){
			String appName=Instance.getAppName();
			throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到","ServiceFactory_0","bos-core-api"),serviceName,appName));
		}
		// Repeated calls for one class name get the same registered singleton instance.
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
