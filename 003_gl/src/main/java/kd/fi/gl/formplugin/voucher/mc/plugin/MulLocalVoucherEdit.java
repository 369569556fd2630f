/*
 * Bill-form plugin for multi-local-currency vouchers. When the class loads, its static block
 * registers these with their registries: the MC form service, back-calculation listeners for
 * amount, local-amount and exchange-rate changes, the rate service, the control-state service, the
 * shortcut auto-balance service, the edit aspect and the template row builder. At run time it
 * passes new-data, bind and import events to the MC voucher form service. That service is looked
 * up from a view wrapper built on first use.
 */
package kd.fi.gl.formplugin.voucher.mc.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.fi.gl.formplugin.voucher.ShortCutsPlugin;
import kd.fi.gl.formplugin.voucher.VoucherEditControlStateRecoder;
import kd.fi.gl.formplugin.voucher.VoucherEditRateManager;
import kd.fi.gl.formplugin.voucher.VoucherEditServiceLoader;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateServiceHelper;
import kd.fi.gl.formplugin.voucher.mc.backcalc.AmountForCalcMulLocalChanged;
import kd.fi.gl.formplugin.voucher.mc.backcalc.MulLocalAmountChanged;
import kd.fi.gl.formplugin.voucher.mc.backcalc.MulLocalExRateChanged;
import kd.fi.gl.formplugin.voucher.mc.listener.MCVoucherEditListener;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;
import kd.fi.gl.formplugin.voucher.mc.service.impl.MulLocalAutoBalanceService;
import kd.fi.gl.formplugin.voucher.mc.service.impl.MulLocalControlStateService;
import kd.fi.gl.formplugin.voucher.mc.service.impl.MulLocalExRateService;
import kd.fi.gl.formplugin.voucher.mc.tmpl.MCTemplateRowBuilder;
import kd.fi.gl.formplugin.voucher.template.EntriesBuilder;
import kd.fi.gl.formplugin.voucher.valuechange.AspectPluginProxy;

public class MulLocalVoucherEdit extends AbstractBillPlugIn {
	private VoucherEditView voucherEditView;

	public VoucherEditView getVoucherEditView() {
		if (voucherEditView == null) {
			// Created once per plugin instance and cached, so repeated service lookups go through
			// the same wrapper.
			voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
		}
		return voucherEditView;
	}

	private MCVoucherFormService getService() {
		// Looked up on every call rather than kept in a field.
		return MCVoucherFormService.get(getVoucherEditView());
	}

	static {
		//静态加载MC服务
		VoucherEditServiceLoader.register(MCVoucherFormService::new);
		//注册金额反算监听
		BackCalculateServiceHelper.register(new AmountForCalcMulLocalChanged(), new MulLocalAmountChanged(),
				new MulLocalExRateChanged());
		//注册汇率设置业务处理，
		VoucherEditRateManager.register(new MulLocalExRateService());
		//注册控件置灰类业务监听
		VoucherEditControlStateRecoder.register(new MulLocalControlStateService());
		//注册快捷键类业务监听
		ShortCutsPlugin.register(new MulLocalAutoBalanceService());

		//注册切面
		AspectPluginProxy.register(MCVoucherEditListener.class);

		//注册凭证录入结构组装器
		EntriesBuilder.register(MCTemplateRowBuilder::new);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Called after the superclass has created the data, so the new voucher receives its local
		// currency values.
		getService().setLocalCurrency();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Column visibility is settled before the data is bound to the form.
		getService().initVisible();
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		// Passes the whole raw import list, so the service can add currency ids for enabled
		// configurations without overwriting values already present.
		getService().initImportData(e);
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// The service may cancel this record and add messages keyed by Excel row when an amount's
		// direction disagrees with its entry or when a disabled currency carries values.
		getService().beforeImportData(e);
	}

}
