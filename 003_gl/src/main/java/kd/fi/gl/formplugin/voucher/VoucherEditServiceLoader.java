/*
 * Keeps a static list of builder functions and, for each VoucherEditView, a map from each built
 * object's runtime class to that object. create runs every builder against the view in
 * registration order and stores the results, so a builder registered after create has no effect on
 * that view's loader. Lookups use the exact class key.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.fi.gl.formplugin.voucher.service.MechanismVFormControlService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditBizDateService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditJournalService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditNavigationEntryService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditUserRequestLogger;
import kd.fi.gl.formplugin.voucher.service.tmpl.TmplVchCashFlowFormService;

/**
 * 凭证编辑的服务加载器<br>
 * 按VoucherEditView创建, 为其构造并保存已注册的各项服务.
 */
public class VoucherEditServiceLoader {

	/**
	 * Shared by every loader. The static block registers twelve default builders, in the order
	 * they run.
	 */
	private final static List<Function<VoucherEditView, Object>> SERVICE_BUILDERS = 
			Collections.synchronizedList(new ArrayList<>(5));

	static {
		register(VoucherEditCashFlowCalculator::new);
		register(VoucherEditCashFlowCounter::new);
		register(VoucherEditCashFlowStatusManager::new);
		register(VoucherEditCashFlowPanelManager::new);
		register(VoucherEditControlStatusManager::new);
		register(VoucherEditJournalService::new);
		register(VoucherEditDescAssgrpService::new);
		register(MechanismVFormControlService::new);
		register(VoucherEditBizDateService::new);
		register(TmplVchCashFlowFormService::new);
		register(VoucherEditUserRequestLogger::new);
		register(VoucherEditNavigationEntryService::new);
	}
	
	/**
	 * 注册服务构造器, 如果同一个类型的服务已经存在, 会被覆盖
	 * 
	 * @param serviceBuilder 服务构造器, 模版为传入VoucherEditView对象, 输出为对应类型对象的function
	 */
	public static void register(Function<VoucherEditView, Object> serviceBuilder) {
		// Appends without checking for duplicates. Replacement happens only in the per-view map,
		// where a later builder producing the same class overwrites the earlier object.
		SERVICE_BUILDERS.add(serviceBuilder);
	}
	
	private final Map<Class<?>, Object> services  = new HashMap<>(8);
	
	protected static VoucherEditServiceLoader create(VoucherEditView voucherEditView) {
		VoucherEditServiceLoader serviceLoader = new VoucherEditServiceLoader();
		serviceLoader.initService(voucherEditView);
		return serviceLoader;
	}

	private void initService(VoucherEditView voucherEditView) {
		for (Function<VoucherEditView, Object> serviceBuilder : SERVICE_BUILDERS) {
			Object service = serviceBuilder.apply(voucherEditView);
			// Keyed by runtime class, so an object is stored under its own concrete class, not
			// under a parent type or interface.
			addService(service.getClass(), service);
		}
	}
	
	/**
	 * 添加服务. 其中service对象需要是clazz类型的子类
	 * @param clazz 服务对象clazz类型
	 * @param service 服务对象
	 */
	public void addService(Class<?> clazz, Object service) {
		services.put(clazz, service);
	}
	
	/**
	 * 取得指定类型的服务, 记录了所有动态注册的服务
	 * 
	 * @param clazz 服务类型, 即要获取的服务的类型
	 * @return 指定类型服务的实例
	 */
	public <T> T getService(Class<? extends T> clazz) {
		// Unchecked cast over an exact-key lookup. It returns null when nothing was stored under
		// exactly this class.
		return (T) services.get(clazz);
	}

}
