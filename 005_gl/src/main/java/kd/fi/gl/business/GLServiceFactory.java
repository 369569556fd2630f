/*
 * Resolves general ledger service interfaces to implementation instances by name. A static table
 * maps each interface's simple class name to an implementation class name. getService(Class) first
 * checks a per-thread map of ready instances. Otherwise it looks the name up in the table and asks
 * TypesContainer for the singleton of that class. putService lets callers add or replace table
 * entries at run time, and a name with no entry ends in a RuntimeException.
 */
package kd.fi.gl.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.cache.RedisCacheService;
import kd.fi.gl.business.dao.ms.MServiceDAOImpl;
import kd.fi.gl.business.service.BaseDataServiceImpl;
import kd.fi.gl.business.service.assist.AssistValueCheckServiceImpl;
import kd.fi.gl.business.service.cashflowitem.CashFlowItemValidateServiceImpl;
import kd.fi.gl.business.service.cf.CashFlowFlexServiceImpl;
import kd.fi.gl.business.service.dap.DAPServiceImpl;
import kd.fi.gl.business.service.ms.MServiceImpl;
import kd.fi.gl.business.service.olap.AcctOlapServiceImpl;
import kd.fi.gl.business.service.olap.OlapBalQueryServiceImpl;
import kd.fi.gl.business.service.olap.OlapBalSyncServiceImpl;
import kd.fi.gl.business.service.olap.OlapBalanceServiceImpl;
import kd.fi.gl.business.service.olap.balflat.BalanceFlatServiceImpl;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.business.service.synbook.SynBookCommonServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherBizDateServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherQueryServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherStatusServiceImpl;
import kd.fi.gl.business.service.voucher.journal.VoucherJournalServiceImpl;
import kd.fi.gl.business.service.voucher.rel.VoucherRelationServiceImpl;
import kd.fi.gl.interfaces.dao.ms.IMServiceDAO;
import kd.fi.gl.interfaces.service.IBaseDataService;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.interfaces.service.cashflowitem.ICashFlowItemValidateService;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.interfaces.service.ms.IMService;
import kd.fi.gl.interfaces.service.olap.IAcctOlapService;
import kd.fi.gl.interfaces.service.olap.IBalanceService;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;
import kd.fi.gl.interfaces.service.olap.IOlapBalanceService;
import kd.fi.gl.interfaces.service.olap.balflat.IBalanceFlatService;
import kd.fi.gl.interfaces.service.rpt.IReportAccountService;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.interfaces.service.voucher.IVoucherStatusService;
import kd.fi.gl.interfaces.service.voucher.journal.IVoucherJournalService;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;

public class GLServiceFactory {

    /**
     * Keys are simple names without a package, so two interfaces sharing a simple name would share
     * one entry, and the later put wins.
     */
    private final static Map<String, String> serviceMap = new HashMap<String, String>();

    private static final Log LOG = LogFactory.getLog("GLServiceFactory");

    /**
     * Per-thread instances that are checked before serviceMap; an entry here is returned as is,
     * bypassing both the table and TypesContainer, and only for the current thread.
     */
    private static final ThreadLocal<Map<String, Object>> serviceInstanceMap = new ThreadLocal<Map<String, Object>>();

    static {
        // Filled once when the class loads; for top-level classes getName and getTypeName give the
        // same fully qualified name, so the two forms used below are interchangeable as values.
        serviceMap.put(IVoucherRelationService.class.getSimpleName(), VoucherRelationServiceImpl.class.getName());
        serviceMap.put(IDAPService.class.getSimpleName(), DAPServiceImpl.class.getName());
        serviceMap.put(ICashFlowFlexService.class.getSimpleName(), CashFlowFlexServiceImpl.class.getName());
        serviceMap.put(IVoucherQueryService.class.getSimpleName(), VoucherQueryServiceImpl.class.getName());
        serviceMap.put(IVoucherJournalService.class.getSimpleName(), VoucherJournalServiceImpl.class.getName());
        serviceMap.put(IVoucherStatusService.class.getSimpleName(), VoucherStatusServiceImpl.class.getName());
        serviceMap.put(IMService.class.getSimpleName(), MServiceImpl.class.getName());
        serviceMap.put(IMServiceDAO.class.getSimpleName(), MServiceDAOImpl.class.getName());
        serviceMap.put(IReportAccountService.class.getSimpleName(), ReportAccountServiceImpl.class.getTypeName());
        serviceMap.put(ISynBookCommonService.class.getSimpleName(), SynBookCommonServiceImpl.class.getTypeName());
        serviceMap.put(IAssistValueCheckService.class.getSimpleName(),
                        AssistValueCheckServiceImpl.class.getTypeName());
        // RedisCacheService is registered under its own simple name, so callers look it up by the
        // class itself rather than by an interface.
        serviceMap.put(RedisCacheService.class.getSimpleName(), RedisCacheService.class.getTypeName());
        serviceMap.put(IOlapBalanceService.class.getSimpleName(), OlapBalanceServiceImpl.class.getTypeName());
        serviceMap.put(IAcctOlapService.class.getSimpleName(), AcctOlapServiceImpl.class.getTypeName());
        serviceMap.put(IBalanceService.class.getSimpleName(), OlapBalQueryServiceImpl.class.getTypeName());
        serviceMap.put(IOlapBalSyncService.class.getSimpleName(), OlapBalSyncServiceImpl.class.getTypeName());
        serviceMap.put(IBalanceFlatService.class.getSimpleName(), BalanceFlatServiceImpl.class.getTypeName());
        serviceMap.put(IVoucherBizDateService.class.getSimpleName(), VoucherBizDateServiceImpl.class.getTypeName());

        serviceMap.put(ICashFlowItemValidateService.class.getSimpleName(),
                        CashFlowItemValidateServiceImpl.class.getTypeName());
        serviceMap.put(IBaseDataService.class.getSimpleName(), BaseDataServiceImpl.class.getTypeName());
    }

    /**
     * Lookup uses only the simple name of clazz. The cast to T is unchecked, so a table entry
     * naming a class that does not implement T fails with ClassCastException where the caller uses
     * the result, not inside this method.
     */
    public static <T> T getService(Class<T> clazz) {
        String simpleName = clazz.getSimpleName();
        // The thread's map may be absent; its value is used only when the map exists and has the
        // key, and then even a stored null is returned as is.
        if (serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(simpleName)) {
            return (T)serviceInstanceMap.get().get(simpleName);
        }
        Object obj = getService(simpleName);
        T service = (T)obj;
        return service;
    }

    /**
     * Adds a mapping or replaces an existing one for all threads, so later lookups of serviceName
     * by name or by class resolve to serviceImpl unless a thread-local instance takes precedence.
     */
    public static void putService(String serviceName, String serviceImpl) {
        serviceMap.put(serviceName, serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // The message is built from a localized template with two positional arguments: the
        // service name that has no entry and the current application name.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(
                            String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_0",
                                            "bos-core-api", new Object[0]), serviceName, appName));
        }
        // TypesContainer returns a singleton for className, registering it on first request, so
        // every caller resolving the same implementation shares one instance.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
