/*
 * Routes a changed template-voucher field to at most one service. Names starting with the
 * dimension prefix go to the account-dimension service, maincf goes to its mapped service, and any
 * other field is ignored. Both services are static instances shared by every caller, and the
 * private constructor prevents instantiation.
 */
package kd.fi.gl.formplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.formplugin.voucher.AccountAssgrpChangedService;
import kd.fi.gl.formplugin.voucher.IVoucherPropertyChangeService;
import kd.fi.gl.formplugin.voucher.MainCfItemChangedService;

/**
 * The voucher field services applied to the entries of a voucher template: the main cash-flow
 * item's dimension mapping and the account dimension changes, on the template's entry.
 */
public class TemplateVoucherEditPropertyChangeManager {

    private static final String ASSGRP_PREFIX = "$$assgrp__";

    private static final Map<String, IVoucherPropertyChangeService> SERVICES = new HashMap<>(2);

    private static final IVoucherPropertyChangeService ACCT_ASSGRP_CHANGED_SERVICE = new AccountAssgrpChangedService();

    static {
        SERVICES.put("maincf", new MainCfItemChangedService());
    }

    private TemplateVoucherEditPropertyChangeManager() {
    }

    public static void propertyChanged(PropertyChangedArgs args, IFormView view, IDataModel model, IPageCache cache,
            String entryName) {
        // A null args fails at once with NullPointerException, before the property is read.
        Objects.requireNonNull(args);
        String propertyName = args.getProperty().getName();
        // The prefix test comes first, so a prefixed name never reaches the map lookup.
        IVoucherPropertyChangeService service = propertyName.startsWith(ASSGRP_PREFIX) ? ACCT_ASSGRP_CHANGED_SERVICE
                : SERVICES.get(propertyName);
        if (service != null) {
            service.propertyChanged(args, view, model, cache, entryName);
        }
    }
}
