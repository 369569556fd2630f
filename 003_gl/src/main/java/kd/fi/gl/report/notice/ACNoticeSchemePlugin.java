/*
 * Edits the order and on/off state of the notice check scheme stored in gl_acnotice_scheme. On new
 * data, every scheme row is read in checkorder order into the entryentity grid with descriptions
 * from ACNoticeCheckTypeEnum. A before snapshot of each row's label and enable flag goes into the
 * page cache at the same time. Moving a row renumbers checkorder from the row sequence. The
 * saveitem operation writes each grid row's order, enable flag and modify time back by id in one
 * batch on the fi route, then records an operation log holding the cached snapshot and the new
 * state.
 */
package kd.fi.gl.report.notice;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.gl.notice.enums.ACNoticeCheckTypeEnum;

public class ACNoticeSchemePlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * The four placeholders are order, enable flag, modify time and id, in the same order as the
     * arrays built in afterDoOperation, so changing either side needs the other to match.
     */
    private static final String UPDATE_ACNOTICE_SCHEME_SQL =
            "update t_gl_acnotice_scheme SET fcheckorder = ?, fcheckenable = ?, fmodifytime = ? where fid = ?";
    private static final String ACNOTICE_SCHEME_FROM_DB = "ACNOTICE_SCHEME_FROM_DB";
    /**
     * Log labels for the check item codes, used only in the before and after lists of the
     * operation log; a code missing here gives a null label there.
     */
    private static final Map<String,String> CHECKTYPEDESCMAP = ImmutableMap.of(
            "SAMEVCHANDRORGCHECK",
                    ResManager.loadKDString("同凭证", "ACNoticeSchemePlugin_3", "fi-gl-formplugin"),
            "SAMERECEIVEORGAPCHECK",
                    ResManager.loadKDString("不同凭证", "ACNoticeSchemePlugin_4", "fi-gl-formplugin"),
            "DAPCHECK",
                    ResManager.loadKDString("DAP关系", "ACNoticeSchemePlugin_5", "fi-gl-formplugin"),
            "VOUCHERAGAINSTCHECK",
                    ResManager.loadKDString("冲销凭证", "ACNoticeSchemePlugin_6", "fi-gl-formplugin"),
            "TIMESEQUENCECHECK",
                    ResManager.loadKDString("双方勾稽", "ACNoticeSchemePlugin_7", "fi-gl-formplugin"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar item clicks to itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The TIMESEQUENCECHECK row gets its enable checkbox locked whenever the grid packages its
        // data. The row index is taken as checkorder - 1, so checkorder 3 locks row index 2, which
        // relies on checkorder matching the row's 1-based position as updateCheckOrder keeps it.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) pkEvent.getSource();
                if ("TIMESEQUENCECHECK".equals(pkEvent.getRowData().get("checkitem"))) {
                    fieldEdit.setEnable("checkenable", false, pkEvent.getRowData().getInt("checkorder") - 1);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The field order here must match the order of values in each addRow array below.
        TableValueSetter tableSetter = new TableValueSetter();
        tableSetter.addField("id");
        tableSetter.addField("checkitem");
        tableSetter.addField("checkorder");
        tableSetter.addField("checkitemdesc");
        tableSetter.addField("checkdesc");
        tableSetter.addField("checkenable");
        // 修改前的勾稽方案，保存时写入操作日志
        List<String[]> acNoticeSchemeDBList = new ArrayList<>(8);
        DataSet acnoticeSchemeDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acnotice_scheme", "id, checkorder, checkitem, checkenable", new QFilter[]{}, "checkorder");
        String checkItem;
        // Each database row goes both into the grid and into the before snapshot. The snapshot
        // holds only label and enable flag in list order, so a reordering shows up in the log as
        // changed positions.
        for (Object object : acnoticeSchemeDt) {
            Row row = (Row) object;
            Long id = row.getLong("id");
            checkItem = row.getString("checkitem");
            Integer checkOrder = row.getInteger("checkorder");
            Boolean enable = row.getBoolean("checkenable");
            ACNoticeCheckTypeEnum acNoticeCheckTypeEnumByCode = ACNoticeCheckTypeEnum.getACNoticeCheckTypeEnumByCode(checkItem);
            tableSetter.addRow(new Object[]{id, checkItem, checkOrder,
                    acNoticeCheckTypeEnumByCode.getItemDesc(), acNoticeCheckTypeEnumByCode.getCheckDesc(),
                    enable});
            acNoticeSchemeDBList.add(new String[]{CHECKTYPEDESCMAP.get(checkItem), String.valueOf(enable)});
        }

        // 往来勾稽方案初始数据，放入pagecache中
        this.getPageCache().put(ACNOTICE_SCHEME_FROM_DB, SerializationUtils.toJsonString(acNoticeSchemeDBList));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
        // Existing entry rows are cleared first, so the grid ends up holding only the rows read
        // above.
        entityEntity.clear();
        model.batchCreateNewEntryRow("entryentity", tableSetter);
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // 退出
            case "exititem":
                this.getView().close();
                break;
            default:
                // DO NOTHING
        }
    }

    /**
     * 保存事件
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Every grid row is written back, changed or not, with one shared modify time. Rows are
        // matched by id, so a renumbering changes only fcheckorder.
        if ("saveitem".equals(key)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
            List<Object[]> updateParams = new ArrayList<>(8);
            Date updateTime = new Date();
            List<String[]> acNoticeSchemeUpdateList = new ArrayList<>(8);
            for (DynamicObject dynamicObject : entityEntity) {
                String checkItem = dynamicObject.getString("checkitem");
                int checkOrder = dynamicObject.getInt("checkorder");
                boolean checkEnable = dynamicObject.getBoolean("checkenable");
                updateParams.add(new Object[]{checkOrder,
                        checkEnable,
                        updateTime, dynamicObject.getLong("id")});
                acNoticeSchemeUpdateList.add(new String[]{CHECKTYPEDESCMAP.get(checkItem), String.valueOf(checkEnable)});
            }

            // fi库执行更新语句
            DB.executeBatch(DBRoute.of("fi"), UPDATE_ACNOTICE_SCHEME_SQL, updateParams);
            // 添加操作日志
            addOperateLog(acNoticeSchemeUpdateList);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "ACNoticeSchemePlugin_0", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * 上移后重设顺序号
     * @param e
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e){
        super.afterMoveEntryUp(e);
        this.updateCheckOrder();
    }

    /**
     * 下移后重设顺序号
     * @param e
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e){
        super.afterMoveEntryDown(e);
        this.updateCheckOrder();
    }

    /**
     * Runs after each move and sets every row's checkorder to its seq, so the saved order, the
     * grid display and the TIMESEQUENCECHECK lock index all follow the new positions; for example,
     * moving the third row up gives it seq and checkorder 2.
     */
    private void updateCheckOrder() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
        for (DynamicObject schemeDyn : entityEntity) {
            schemeDyn.set("checkorder" , schemeDyn.getInt("seq"));
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 往来勾稽方案修改添加日志
     * @param aNoticeSchemeLogUpdateList
     */
    private void addOperateLog(List<String[]> aNoticeSchemeLogUpdateList) {
        // 修改后的顺序
        String acnoticeSchemeUpdate = SerializationUtils.toJsonString(aNoticeSchemeLogUpdateList);
        // 当前顺序，即修改前的顺序
        String acNoticeSchemeLogFromDB = this.getPageCache().get(ACNOTICE_SCHEME_FROM_DB);
        // The snapshot is written only in afterCreateNewData, so every save made on the same page
        // logs the state from when the page opened as the before value.
        RequestContext requestContext = RequestContext.get();
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("往来通知单勾稽方案", 
                "ACNoticeSchemePlugin_1", "fi-gl-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("更新前：%1$s，更新后：%2$s。",
                "ACNoticeSchemePlugin_2", "fi-gl-formplugin");
        OpLogAppInfo info = new OpLogAppInfo();
        // The user id string from the request context is parsed as a long. The before and after
        // JSON lists fill %1$s and %2$s of the description in that order.
        info.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        info.setClientType(requestContext.getClient());
        info.setClientIP(requestContext.getLoginIP());
        // The entry is filed under the gl app id and object gl_acnotice_scheme with operation key
        // updateScheme.
        info.setBizAppID(appId);
        info.setBizObjID("gl_acnotice_scheme");
        info.setOpTime(TimeServiceHelper.now());
        info.setOpName("updateScheme", opNameBridge);
        info.setOpDesc(opDescBridge, new String[]{acNoticeSchemeLogFromDB, acnoticeSchemeUpdate});
        // 添加操作日志
        OpLogHelper helper = new OpLogHelper();
        helper.addOperateLog(info);
    }
}
