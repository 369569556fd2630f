/*
 * Service for template vouchers that keeps a per-instance concurrent map as its cache. The
 * template voucher model, the template form view and each handler are created on first request and
 * stored under a fixed key or under the handler's class name. Its business methods only fetch the
 * right handler and delegate to it. The handler receives this service, so it can reach the model
 * and the view.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.business.vo.voucher.mc.MCTmplVoucherModel;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.mc.service.handler.AbstractMCFormEventHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.ColumnVisibleHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.LocalCurrencyHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.TmplVoucherOnUpdateHandler;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * MC场景服务类
 */
public class MCTmplVoucherFormService implements IMCVoucherFormService {

	private final VoucherEditView view;

	public static MCTmplVoucherFormService get(VoucherEditView view) {
		return view.getService(MCTmplVoucherFormService.class);
	}

	/**
	 * Holds the model, the form view and the handlers. The model and form view use literal string
	 * keys, handlers use their fully qualified class name, and each key keeps one instance for the
	 * life of this service.
	 */
	private final Map<String, Object> context = new ConcurrentHashMap<>(8);

	public MCTmplVoucherFormService(VoucherEditView view) {
		this.view = view;
	}

	@Override
	public VoucherEditView getView() { return view;	}

	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public IMCVoucherModel getMCVoucherModel() {
		// Built from the view's value getter on the first call; later calls return the stored
		// model.
		return (IMCVoucherModel) context.computeIfAbsent("getVoucherModel", k -> new MCTmplVoucherModel(getView().getValueGetter()));
	}

	@Override
	public IMCVoucherFormView getMCVoucherFormView() {
		return (IMCVoucherFormView) context.computeIfAbsent("getMCVoucherFormView", k -> new MCTmplVoucherFormView(getView().getVchFormView()));
	}

	/**
	 * 根据Class获取对应的handler对象
	 * @param clazz 类对象
	 * @param <H> handler的泛型
	 * @return 如果没有已初始化的handler，则自动反射构建，否则使用上下文缓存中对象
	 */
	@Override
	public final <H extends AbstractMCFormEventHandler> H getHandler(Class<H> clazz) {
		return (H) context.computeIfAbsent(clazz.getName(), k -> {
			try {
				// Reflection needs an accessible no-argument constructor; otherwise the checked
				// exception is wrapped in a RuntimeException, and nothing is cached.
				H handler = clazz.newInstance();
				// The service is injected before the handler is returned and stored, so no caller
				// sees an unwired handler.
				handler.setService(this);
				return handler;
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}

	// region "业务处理功能"

	public void initVisible() {
		//金额列是否可见（是否显示人工流水金额）
		getHandler(ColumnVisibleHandler.class).setVisible(ApplyType.MANUAL.getType().equalsIgnoreCase((String) getMCVoucherModel().getValue("applytype")));
	}

	public void setLocalCurrency() {
		getHandler(LocalCurrencyHandler.class).setLocalCurrency();
	}

	public void onUpdate(UpdateRowEventArgs args) {
		// The same cached handler instance receives every row update from the plugin.
		getHandler(TmplVoucherOnUpdateHandler.class).onUpdate(args);
	}
	// endregion

}
