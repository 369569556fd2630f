/*
 * Adds two hidden toolbar items to the account book list, balance recalculation (recal) and cash
 * flow summary (cfsumup), which a user can reveal only by keyboard shortcut. When listeners are
 * registered, the plugin sends two keyUp shortcut definitions to the client and listens for clicks
 * on both items. afterBindData hides the items again after each bind. A matching "shortCuts"
 * custom event makes one item visible, and cfsumup appears only for admin users. Clicking an item
 * opens its modal form, and recal passes along the selected book ids.
 */
package kd.fi.gl.formplugin.accountbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 账簿列表快捷键插件：余额重算、现金流量汇总
 */
public class GLAccountBookShortCutPlugin extends AbstractListPlugin {
    private static final String RECAL = "recal";
    private static final String CFSUMUP = "cfsumup";
    private static final String[] REFSTR = new String[] {"recal", "tbldisable"};

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        setShortCuts();
        // Shortcuts are registered here, at listener registration, so the client can send key
        // events before any item is visible.
        addItemClickListeners(new String[] {RECAL, CFSUMUP});
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Both items start hidden after every data bind, and only the shortcut handler in
        // customEvent shows them.
        this.getView().setVisible(false, new String[] {RECAL, CFSUMUP});
    }

    private void setShortCuts() {
        // Both shortcut entries go into one array, which is wrapped in an outer array as the
        // single argument of the client "setShortCuts" action.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        // shift+m  余额重算
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);

        JSONObject item2 = new JSONObject();
        // shift+n   现金流量汇总
        item2.put("type", "keyUp");
        item2.put("shortCuts", "shift+n");

        arrayItem.add(item2);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        // The event argument is compared as a whole string with two fixed values, and any other
        // value is ignored.
        if (args.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = args.getEventArgs();
            switch (key) {
                case "[16,77]":
                    this.getView().setVisible(true, new String[] {RECAL});
                    break;
                case "[16,78]":
                    // Even with the matching key, the cash flow summary item stays hidden unless
                    // the current user is an admin.
                    if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                        this.getView().setVisible(true, new String[] {CFSUMUP});
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        FormShowParameter show;
        if (key.equals(RECAL)) {
            show = new FormShowParameter();
            show.setFormId("gl_balancerecalculate");
            show.getOpenStyle().setShowType(ShowType.Modal);
            // 将选中的需要操作的账簿的id传到页面
            show.setCustomParam("bookid", this.getSelectedRows().getPrimaryKeyValues());
            this.getView().showForm(show);
        } else if (key.equals(CFSUMUP)) {
            show = new FormShowParameter();
            show.setFormId("gl_cashflowsumup");
            show.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(show);
        }
    }
}
