/*
 * Narrows CommonAssistListPlugin so list columns and common filter columns keep each field's own
 * visibility flag instead of being forced visible.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;

/**
 * 往来辅助核算列表插件
 */
public class ReciprocalCommonAssistListPlugin extends CommonAssistListPlugin {

    /**
     * Own logger, so trace output names this class.
     */
    private static final Log logger = LogFactory.getLog(ReciprocalCommonAssistListPlugin.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        if (DebugTrace.enable()) {
            logger.info("ReciprocalCommonAssistListPlugin beforeCreateListColumns args : " + args.getListColumns().toString());
        }

        // Same as the parent except the visibility predicate passes each flag through unchanged.
        ComAssistTableService.modifyListColumn(this.getCommonAssistTable().orElse(null), args.getListColumns(), isVisible -> isVisible);
    }

    @Override
    protected List<CommonFilterColumn> getCommonFilterColumns(ComAssistTable comAssistTable, ListView view) {
        return ComAssistTableService.getCommonFilterColumns(comAssistTable, view, isVisible -> isVisible);
    }
}
