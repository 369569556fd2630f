/*
 * MC voucher edit service that caches its voucher model, form view and handlers in one concurrent
 * map. It routes each business call to the handler class that owns it, so currency, debit/credit,
 * copy-row, exchange-rate and balance events each reach a single reused handler. It also checks
 * import data itself. Before conversion it fills the currency id of every enabled multi-local
 * configuration. Before each record is imported, it rejects rows whose amount direction disagrees
 * with the entry, and rows that carry values for a disabled configuration.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.business.vo.voucher.mc.MCVoucherModel;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;
import kd.fi.gl.formplugin.voucher.args.EntryExRateArg;
import kd.fi.gl.formplugin.voucher.args.EntryGridBindDataExRateArg;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportDataCollection;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfoCollection;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;
import kd.fi.gl.formplugin.voucher.mc.service.handler.AbstractMCFormEventHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.AutoBalanceHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.ColumnVisibleHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.CopyLineHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.CurrencyChangedHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.EntryDCChangedHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.ExRateHandler;
import kd.fi.gl.formplugin.voucher.mc.service.handler.LocalCurrencyHandler;
import kd.fi.gl.formplugin.voucher.valuechange.events.CopyRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.ImportUtil;
import kd.fi.gl.util.VoucherImportUtil;

/**
 * MC场景服务类
 */
public class MCVoucherFormService implements IMCVoucherFormService {

	private final VoucherEditView view;

	public static MCVoucherFormService get(VoucherEditView view) {
		return view.getService(MCVoucherFormService.class);
	}

	/**
	 * Initial capacity is 8. It holds one entry per handler created, plus the model and the form
	 * view, all kept for the life of the service.
	 */
	private final Map<String, Object> context = new ConcurrentHashMap<>(8);

	public MCVoucherFormService(VoucherEditView view) {
		this.view = view;
	}

	@Override
	public VoucherEditView getView() { return view;	}

	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public IMCVoucherModel getMCVoucherModel() {
		// Built from the view's value getter on the first call, then returned from the map on
		// later calls.
		return (IMCVoucherModel) context.computeIfAbsent("getVoucherModel", k -> new MCVoucherModel(getView().getValueGetter()));
	}

	@Override
	public IMCVoucherFormView getMCVoucherFormView() {
		// Wraps the voucher form view once; later calls get the same wrapper.
		return (IMCVoucherFormView) context.computeIfAbsent("getMCVoucherFormView", k -> new MCVoucherFormView(getView().getVchFormView()));
	}

	/**
	 * 根据Class获取对应的handler对象
	 * @param clazz 类对象
	 * @param <H> handler的泛型
	 * @return 如果没有已初始化的handler，则自动反射构建，否则使用上下文缓存中对象
	 */
	@Override
	public final <H extends AbstractMCFormEventHandler> H getHandler(Class<H> clazz) {
		// computeIfAbsent creates at most one handler per class name in this map. If the mapping
		// function throws, the exception propagates and no entry is recorded.
		return (H) context.computeIfAbsent(clazz.getName(), k -> {
			try {
				H handler = clazz.newInstance();
				// The service is set before the handler is cached and returned, so a handler can
				// call back into this service's model, view and other handlers.
				handler.setService(this);
				return handler;
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}

	// region "业务处理功能"
	public void initVisible() {
		getHandler(ColumnVisibleHandler.class).initVisible();
	}

	public void setLocalCurrency() {
		getHandler(LocalCurrencyHandler.class).setLocalCurrency();
	}

	public void onCurrencyChanged(UpdateRowEventArgs args) {
		getHandler(CurrencyChangedHandler.class).onCurrencyChanged(args);
	}

	public void onEntryDCChanged(UpdateRowEventArgs args) {
		getHandler(EntryDCChangedHandler.class).onEntryDCChanged(args);
	}
	
	public void onCopyRow(CopyRowEventArgs args) {
		getHandler(CopyLineHandler.class).onCopyRow(args);
	}
	
	public void setExRateType(EntryExRateArg arg) {
		// Both overloads take different argument types and reach the same cached ExRateHandler
		// instance.
		getHandler(ExRateHandler.class).setExRateType(arg);
	}

	public void setExRateType(EntryGridBindDataExRateArg arg) {
		getHandler(ExRateHandler.class).setExRateType(arg);
	}

	public void setExRate(EntryExRateArg arg) {
		 getHandler(ExRateHandler.class).setExRate(arg);
	}

	public void autoBalance(AutoBalanceArg arg) {
		getHandler(AutoBalanceHandler.class).autoBalance(arg);
	}

	public boolean isExistsForeignCurrencyEntry(DynamicObjectCollection entries){
		// Both foreign-currency checks are answered by the exchange-rate handler, using entries
		// given by the caller or a row index.
		return getHandler(ExRateHandler.class).isExistsForeignCurrencyEntry(entries);
	}

	public boolean isForeignCurrencyEntry(int rowIndex) {
		return getHandler(ExRateHandler.class).isForeignCurrencyEntry(rowIndex);
	}

	/**导入时为已启用的多本位币补充币种，已有值时不覆盖*/
	public void initImportData(InitImportDataEventArgs e) {
		// Wraps the whole source list; each element is one voucher with its own org and book type.
		VoucherImportDataCollection collection = new VoucherImportDataCollection(e.getSourceDataList());
		for (VoucherImportInfo voucher : collection) {
			long orgId = voucher.getOrgId();
			long bookTypeId = voucher.getBookTypeId();
			// Enabled configurations depend on the voucher's org and book type, so they are
			// fetched per voucher; an empty array leaves that voucher unchanged.
			MulLocalConfig[] configs = MulLocalConfig.enabledConfigs(voucher.getOrgId(), bookTypeId);
			for (MulLocalConfig config : configs) {
				// A currency field holds a map with an id key. A new two-slot map is added only
				// when the field is absent, so an existing map is kept and only filled.
				Map<String, Object> currencyMap = (Map<String, Object>) voucher.getSourceDataInfoMap().computeIfAbsent(config.getCurrencyField(), k -> new HashMap<>(2));
				// Only an absent id is filled, so an imported id wins. For example, if the
				// currency field already has an id, the configured currency id is not looked up.
				currencyMap.computeIfAbsent("id", k -> config.getCurrencyId(orgId, bookTypeId));
			}
		}
	}

	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Handles a single source record, unlike initImportData, which walks the whole list.
		VoucherImportInfo voucher = new VoucherImportInfo(e.getSourceData());
        MulLocalConfig[] enabledConfigs = MulLocalConfig.enabledConfigs(voucher.getOrgId(), voucher.getBookTypeId());
        MulLocalConfig[] disabledConfigs = MulLocalConfig.disabledConfigs(voucher.getOrgId(), voucher.getBookTypeId());
        if (enabledConfigs.length == 0 && disabledConfigs.length == 0) {//没有任何多本位币配置时无需校验
            return;
        }
        VoucherImportEntryInfoCollection entries = voucher.getVoucherImportEntryInfoCollection();// 分录对象
        for (VoucherImportEntryInfo entry : entries) {
            Map<String, Object> source = entry.getSourceEntryMap();// 源单分录某行数据
            // The entry's direction is read once and then compared with the amount of every
            // enabled configuration.
            String dc = entry.initEntryDC();// 分录借贷方
            for (MulLocalConfig config : enabledConfigs) {// 校验启用辅助币种时,分录借贷方、金额借贷方
                // The Optional is empty when the amount gives no direction, and then no check is
                // made. For example, a debit entry whose configuration amount yields credit adds
                // one message.
                VoucherImportUtil.getEntryDCByAmount(source, config.getAmountField())
                        .ifPresent(x -> {
                            if (!dc.equalsIgnoreCase(x)) {
                                // 生成错误信息：启用辅助币种时,分录借贷方与金额借贷方不一致
                                e.getCancelMessages()
                                        .computeIfAbsent(entry.getExcelRowNum(), ArrayList::new)
                                        .add(ResManager.loadKDString("%1$s金额借贷方向需要与分录方向一致。", "VoucherEditMulLocalService_0", GLApp.instance.formpluginModule(), config.getConfig().getName()));
                                // Cancelling does not stop the loops, so every mismatching
                                // configuration on every entry adds its own message under that
                                // entry's Excel row number.
                                e.setCancel(true);
                            }
                        });
            }
 
            for (MulLocalConfig config : disabledConfigs) {
                // Any nonzero exchange rate, debit or credit for a disabled configuration cancels
                // the record; all three at zero passes. One message is added per disabled
                // configuration per row.
                if (ImportUtil.getBigDecimal(source, config.getExRateField()).signum() != 0
                        || ImportUtil.getBigDecimal(source, config.getDebitField()).signum() != 0
                        || ImportUtil.getBigDecimal(source, config.getCreditField()).signum() != 0) {
                    e.getCancelMessages()
                            .computeIfAbsent(entry.getExcelRowNum(), ArrayList::new)
                            .add(ResManager.loadKDString("%1$s未启用，无法导入数据。", "VoucherEditMulLocalService_1", GLApp.instance.formpluginModule(), config.getConfig().getName()));
                    e.setCancel(true);
                }
            }
        }
    }
	// endregion

}
