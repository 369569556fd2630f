/*
 * Dialog that lists a voucher's existing attachments and lets the user add more. Its "params"
 * custom parameter is a JSON string carrying formId, voucherId, attachKey, org and billNumber, and
 * parseParam reads it anew on each call. When the form's data is created, queryAttachMents fills
 * the grid from bos_attachment, with uploader names from bos_user. On OK, the panel's files are
 * stored as temp attachments bound to the voucher, a batch operation log is written,
 * t_gl_voucher.fattachments is raised by the file count, and the dialog closes.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.AppLogHelper;

/**
 * 凭证--补充附件管理
 */
public class VoucherAttachManagePlugin extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(VoucherAttachManagePlugin.class);

    private AttachmentPanel getAttachmentPanel() {
        return (AttachmentPanel) this.getView().getControl("attachmentpanelap");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"manageattach", "attachgn", "btnok", "btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // The event source is cast to Button for every registered key; only btnok does anything
        // here.
        String itemKey = ((Button) source).getKey();
        if ("btnok".equalsIgnoreCase(itemKey)) {
            try {
                JSONObject paramJson = parseParam();
                String formId = paramJson.getString("formId");
                String voucherId = String.valueOf(paramJson.get("voucherId"));
                String attachKey = paramJson.getString("attachKey");
                List<Map<String, Object>> tempAccachmentDatas = getAttachmentPanel().getAttachmentData();
                LOG.info("AccachmentDatasUpload formId:{}, voucherId:{}, attachKey:{}, tempDatas:{}", new Object[]{formId, voucherId, attachKey, SerializationUtils.toJsonString(tempAccachmentDatas)});
                // The list is keyed by attachKey so that it lands on the voucher's attachment
                // panel of that key.
                Map<String, Object> attachmentDatas = Collections.singletonMap(attachKey, tempAccachmentDatas);

                //凭证id--》暂存
                DynamicObjectCollection saveTempAttachments = AttachmentServiceHelper.saveTempAttachments(formId,
                        voucherId,
                        EntityMetadataCache.getDataEntityType(formId).getAppId(),
                        attachmentDatas);

                // Saved file names joined by ";", for example "a.pdf;b.png"; the result is empty
                // when nothing was saved.
                String fileName = saveTempAttachments.stream().map(x-> x.getString("FAttachmentName")).collect(Collectors.joining(";"));
                // 体现操作日志 补充附件行为
                long orgId = paramJson.getLong("org");
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("凭证附件", "VoucherAttachManagePlugin_0", "fi-gl-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("凭证%1$s补充附件数量：%2$s(%3$s)。", "VoucherAttachManagePlugin_1", "fi-gl-formplugin");
                // The three values fill %1$s, %2$s and %3$s of the description in that order: bill
                // number, file count and names.
                AppLogHelper.addBatchLog(orgId, "gl_unacccurrent_status", "", "voucherAttach", opNameBridge, opDescBridge, new String[]{paramJson.getString("billNumber"), String.valueOf(tempAccachmentDatas.size()), fileName});

                // The counter is raised by the number of files in the panel.
                int attach = tempAccachmentDatas.size();

                updateAttachMents(voucherId, attach);
                // The parent gets "success" only when at least one saved file has a name; the
                // dialog closes in either case.
                if(StringUtils.isNotBlank(fileName)){
                    this.getView().returnDataToParent("success");
                }
                this.getView().close();
            } catch (Exception e) {
                LOG.error("bind attachment to bill exception:  " + e.getMessage(), e);
                this.getView().showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    private JSONObject parseParam() {
        Object params = this.getView().getFormShowParameter().getCustomParams().get("params");
        LOG.info("this manageattach param : " + params);
        // A missing params value throws IllegalArgumentException from Guava's check.
        Preconditions.checkArgument(null != params);

        return JSONObject.parseObject(params.toString());

    }

    private void updateAttachMents(String voucherId, int attach) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The SQL adds to the stored count instead of overwriting it, on the fi route.
        sqlBuilder.append("update t_gl_voucher set fattachments = fattachments + ? ", new Object[]{attach});
        // voucherId must parse as a long, or NumberFormatException is thrown and caught by the
        // handler in click.
        sqlBuilder.append("where fid = ? ", new Object[]{Long.parseLong(voucherId)});
        DB.execute(DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject paramJson = parseParam();
        LOG.info("this manageattach param : " + paramJson);
        queryAttachMents();


    }

    private void queryAttachMents() {
        JSONObject paramJson = parseParam();
        String formId = paramJson.getString("formId");
        Object voucherId = paramJson.get("voucherId");
        String attachKey = paramJson.getString("attachKey");
        // Matches attachments by voucher id as text, by bill type formId and by panel key, newest
        // first.
        QFilter attachFilter = new QFilter("FInterID", "=", String.valueOf(voucherId));
        attachFilter.and("FBillType", "=", formId);
        attachFilter.and("fattachmentpanel", "=", attachKey);
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("bos_attachment", "id,fattachmentname,fextname,fcreatetime,fcreatemen", new QFilter[]{attachFilter}, "fcreatetime desc");
        IDataModel model = this.getModel();
        if (!attachCollection.isEmpty()) {
            Map<Long, String> idToNameMap = new HashMap<>(16);
            // Creator ids are gathered so that every user name is fetched in one query.
            List<Long> fcreatemenList = attachCollection.stream().mapToLong(x->x.getLong("fcreatemen")).boxed().collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", fcreatemenList);
            try(DataSet userDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id,name", new QFilter[] {qFilter}, null)){
                for (Row row : userDataSet) {
                    idToNameMap.put(row.getLong("id"), row.getString("name"));
                }
            }

            for(DynamicObject dynamicObject : attachCollection) {
                // Each attachment becomes one grid row; textfield shows a 1-based sequence, so
                // index 0 shows 1.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("textfield", index + 1, index);
                model.setValue("filename", dynamicObject.get("fattachmentname"), index);
                model.setValue("fileformat", dynamicObject.get("fextname"), index);
                model.setValue("uploaddate", dynamicObject.get("fcreatetime"), index);
                // A creator with no bos_user record leaves the name empty.
                model.setValue("creator", idToNameMap.get(dynamicObject.getLong("fcreatemen")), index);
            }
        }
        // These diagnostics are logged only when DebugTrace is enabled.
        if(DebugTrace.enable()){
            LOG.info("Current voucher related attachment : " + attachCollection.size());
            LOG.info("curr data should display : " + model.getDataEntity());
        }
    }

}
