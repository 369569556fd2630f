/*
 * Drives a management page for the OLAP balance sync service. Before binding, the stored sync info
 * is copied into four form fields, and the save button writes those fields back. Every button
 * click first fills a sync context from the optional params field. It then runs the action named
 * by the clicked control's key inside that context, so init, force init, current-month init and
 * sync all use the same orgs, book type and log filter.
 */
package kd.fi.gl.formplugin;

import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;

public class OlapBalanceManagerFormPlugin extends AbstractFormPlugin {
    /**
     * Shared by every instance of the plugin and resolved once, when the class is initialised.
     */
    private static final IOlapBalSyncService BAL_SYNC_SERVICE = GLServiceFactory.getService(IOlapBalSyncService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key here matches a case in click; any other key falls to its default branch and
        // does nothing.
        addClickListeners("init", "forceinit", "initcurmonth", "sync", "save", "refresh");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IOlapBalSyncService.SyncInfo syncInfo = BAL_SYNC_SERVICE.querySyncInfo();
        IDataModel model = this.getModel();
        model.setValue("initstatus", syncInfo.getInitState());
        model.setValue("yearcount", syncInfo.getYearCount());
        model.setValue("initmonth", syncInfo.getInitMonth());
        // The stored sync time is in epoch milliseconds and is turned into a Date for the date
        // field; saveParam converts it back with getTime.
        model.setValue("synctime", new Date(syncInfo.getSyncTime()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object params = getModel().getValue("params");
        // The context is closed when the action returns or throws, whether or not params were
        // given.
        try (OlapSyncContext context = OlapSyncContext.getOrCreate()) {
            if (params != null && StringUtils.isNotEmpty(params.toString())) {
                // Params is read as key=value pairs joined by '&'; for example
                // org=1,2&booktype=3&ballogfilter=x gives orgs [1, 2], book type 3 and filter x.
                // Guava rejects an entry without exactly one '=' and a repeated key, so the filter
                // text may contain neither '&' nor '='.
                Map<String, String> paramMap = Splitter.on('&').withKeyValueSeparator("=").split(params.toString());
                // When params is set, org must list at least one numeric id, because a missing org
                // becomes one empty token that parseLong rejects.
                List<Long> org = Arrays.stream(paramMap.getOrDefault("org", "").split(",")).map(Long::parseLong).collect(Collectors.toList());
                context.setOrgs(org);
                // Book type 0 is used when params leaves it out.
                context.setBookType(Long.parseLong(paramMap.getOrDefault("booktype", "0")));
                context.setBalDataLogFilter(paramMap.getOrDefault("ballogfilter", ""));
            }
            switch (((Control) evt.getSource()).getKey()) {
                case "init":
                    // Init state -1 marks an init that is still running; both init buttons refuse
                    // to start another one while it lasts.
                    if (BAL_SYNC_SERVICE.querySyncInfo().getInitState() == -1) {
                        throw new KDBizException("In the process of initialization.");
                    }
                    BAL_SYNC_SERVICE.init(false);
                    break;
                case "forceinit":
                    if (BAL_SYNC_SERVICE.querySyncInfo().getInitState() == -1) {
                        throw new KDBizException("In the process of initialization.");
                    }
                    BAL_SYNC_SERVICE.init(true);
                    break;
                case "initcurmonth":
                    BAL_SYNC_SERVICE.initCurMonthBal();
                    break;
                case "sync":
                    try (OlapSyncContext ctx = OlapSyncContext.getOrCreate()) {
                        // Sync by time is set only for this action, on the context obtained inside
                        // its own try block, which closes right after sync returns.
                        ctx.setSyncByTime(true);
                        BAL_SYNC_SERVICE.sync();
                    }
                    break;
                case "save":
                    saveParam(this.getModel());
                    break;
                case "refresh":
                    getView().updateView();
                    break;
                default:
                    break;
            }
        } catch (InterruptedException ie) {
            // Interruption is rethrown unchecked because click cannot declare checked exceptions.
            throw new IllegalStateException(ie);
        }
    }

    private void saveParam(IDataModel model) {
        // Starts from the stored info, so any of its values that are not on the form keep their
        // stored state; only the four form fields are overwritten.
        IOlapBalSyncService.SyncInfo syncInfo = BAL_SYNC_SERVICE.querySyncInfo();
        syncInfo.setInitMonth((Integer) model.getValue("initmonth"));
        syncInfo.setYearCount((Integer) model.getValue("yearcount"));
        syncInfo.setInitState((Integer) model.getValue("initstatus"));
        syncInfo.setSyncTime(((Date) model.getValue("synctime")).getTime());
        BAL_SYNC_SERVICE.saveSyncInfo(syncInfo);
    }

}
