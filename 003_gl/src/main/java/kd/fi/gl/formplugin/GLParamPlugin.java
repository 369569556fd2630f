/*
 * Handles two general-ledger parameter fields. Turning the business-voucher switch on or off
 * clears two cached flags and sets whether bizvoucherdate is shown. Turning it on also stamps the
 * current time, while turning it off asks for confirmation and restores the old state on cancel.
 * Moving the notice send node (timetosend) to an earlier node looks for vouchers in the skipped
 * statuses that have no notice yet, and lists them. confirmCallBack then restores the old node if
 * the user cancels. The two confirmations are told apart by callback id.
 */
package kd.fi.gl.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

public class GLParamPlugin extends AbstractFormPlugin {

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only timetosend is checked before a change; other fields change freely.
        switch (name) {
            case "timetosend":
                validateForTimeToSend(e);
                break;
        }
    }
    
    @Override
	public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// On load, the bizvoucherdate field is shown or hidden to match the stored switch.
    	Boolean isbizvoucher = (Boolean)this.getModel().getValue("isbizvoucher");
    	if(isbizvoucher) {
    		this.getView().setVisible(true, new String[]{"bizvoucherdate"});
    	}else {
    		this.getView().setVisible(false, new String[]{"bizvoucherdate"});
    	}
	}

    /**
     * 业务凭证开关状态变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String name = e.getProperty().getName();
        if("isbizvoucher".equals(name)) {
        	//清理缓存防止校验错误
        	Boolean isbizvoucher = (Boolean)this.getModel().getValue("isbizvoucher");
        	// Both cached keys are removed on every toggle, in either direction.
        	DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.ISBIZVOUCHER);
        	distributeCache.remove("isbizvoucher");
        	distributeCache.remove("openorgbizvoucher");
        	if(isbizvoucher) {
        		this.getView().setVisible(true, new String[]{"bizvoucherdate"});
        		// Stamps the moment the switch was turned on, as text in yyyy-MM-dd HH:mm:ss form.
        		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		this.getModel().setValue("bizvoucherdate", simpleDateFormat.format(new Date()));
        	}else {
        		// The model already holds false here. The answer is handled in confirmCallBack
        		// under the id closeisbizvoucher.
        		this.getView().showConfirm(ResManager.loadKDString("禁用操作会导致历史数据不可查看，是否继续禁用？", "GLParamPlugin_2", "fi-gl-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeisbizvoucher", this));
        	}
        }
    }


    /**
     * 校验发送节点
     */
    public void validateForTimeToSend(PropertyChangedArgs e) {
        // Only the first change in the set is checked.
        ChangeData changeData = e.getChangeSet()[0];
        // 获取组织
        Long orgId = Long.parseLong(Optional.ofNullable(this.getView().getFormShowParameter().getCustomParams().get("orgid"))
                .orElseThrow(() -> new KDBizException("org not found")).toString());

        // If no value is stored yet, "B" is used as the previous node.
        String oldValue = (String) Optional.ofNullable(GLUtil.getSystemParam("timetosend", orgId)).orElse("B");
        String newValue = (String) changeData.getNewValue();

        // 现在的节点没超过之前节点，不需要校验
        if (newValue.compareTo(oldValue) >= 0) {
            return;
        }

        // Shows or hides a loading mask on the parent view; with no parent view it does nothing.
        Function<String, Boolean> loading = act -> {
            IFormView view = this.getView().getParentView();
            if (view != null) {
                if (act.equals("show")) {
                    view.showLoading(new LocaleString(ResManager.loadKDString("校验凭证中", "GLParamPlugin_1", "fi-gl-formplugin", new Object[]{})));
                } else if (act.equals("hide"))
                    view.hideLoading();

            }
            return true;
        };
        try {
            loading.apply("show");
            // 查找状态处于新旧节点之间且未发送通知单的凭证
            List<String> checkStatus = new ArrayList<>(5);
            // Lists every status from the new node up to, but not including, the old one, using
            // first characters. For example, new "B" and old "D" give ["B", "C"].
            for (char c = newValue.charAt(0); c < oldValue.charAt(0); c++) {
                checkStatus.add(String.valueOf(c));
            }
            List<String> vchNos = NoticeUtils.getNonNoticeVchs(checkStatus, orgId);
            if (!vchNos.isEmpty()) {
                ComboEdit time = getControl("timetosend");
                // The list's text form has its commas stripped, so ["a", "b"] prints as [a b].
                String voucherNos = vchNos.toString().replaceAll(",", "");
                // Shows each status by its combo item name, joined with "、".
                String checkStatusTxt = checkStatus.stream().map(v -> ((ComboProp) time.getProperty()).getItemByName(v)).reduce((x, y) -> x + "、" + y).orElse("error");
                String tips = String.format(ResManager.loadKDString("存在状态未通过当前发送节点（%s）且未发送通知单的往来凭证，请检查发送后再修改发送通知单节点：", "GLParamPlugin_0", "fi-gl-formplugin", new Object[]{}), checkStatusTxt);
                // The old node is carried as the last character of the callback id, for
                // confirmCallBack to read.
                getView().showMessage(tips + voucherNos, MessageTypes.Default, new ConfirmCallBackListener("switchmode_" + oldValue, this));
            }
        } finally {
            // Runs even if the voucher query throws, so the mask is always taken down.
            loading.apply("hide");

        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.startsWith("switchmode") && MessageBoxResult.Cancel.equals(e.getResult())) {
            // On Cancel, the last character of the id restores the old node. For example,
            // "switchmode_D" sets "D".
            this.getModel().setValue("timetosend", callBackId.substring(callBackId.length() - 1));
        }else if(callBackId.equals("closeisbizvoucher")) {
        	if (MessageBoxResult.Cancel.equals(e.getResult())) {
        		// The earlier date is read first and written back after, because turning
        		// isbizvoucher back on runs the true branch of propertyChanged, which stamps the
        		// current time.
        		Object bizvoucherdate = this.getModel().getValue("bizvoucherdate");
        		this.getModel().setValue("isbizvoucher", true);
        		this.getModel().setValue("bizvoucherdate", bizvoucherdate);
        	}else {
        		// Confirmed: the switch stays off and the date field is hidden.
        		this.getView().setVisible(false, new String[]{"bizvoucherdate"});
        	}
        }
    }
}
