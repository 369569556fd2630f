/*
 * Backs a voucher options form. When the page is created, it reads an org id from the show
 * parameter and takes the user id from the context, then stores both as JSON in the page cache. It
 * fills an auto-fill grid from the carry config and sets one model field per ArgKey from the arg
 * config. Save and set-default both rebuild the two configs from the cached ids and the current
 * model. Set-default first asks for confirmation and acts in the callback only on Yes. Ticking
 * auto-fill on the quantity or original-amount row also ticks the unit or currency row.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherArgConfig;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;

/**
 * 凭证选项
 */
public class VoucherOptionsPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(VoucherOptionsPlugin.class);
    private static final String AUTO_FILL_ENTRY = "autofillentry";
    private static final String ENTRY_FIELD = "field";
    private static final String ENTRY_IS_AUTO_FILL = "isautofill";
    /**
     * Holds each row's CarryKey enum name, which is how rows are mapped back to keys; ENTRY_FIELD
     * only holds the localized display name.
     */
    private static final String ENTRY_FIELD_MARK = "fieldmark";
    /**
     * Page cache keys whose JSON values are written in afterCreateNewData and read back by both
     * build methods.
     */
    private static final String CACHE_ORG_ID = "cache_org_id";
    private static final String CACHE_USER_ID = "cache_user_id";
    private static final String BTN_SAVE = "btn_save";
    private static final String SETDEFAULT = "setdefault";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both button keys must be registered here, or click never receives them.
        this.addClickListeners(BTN_SAVE, SETDEFAULT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        // Only orgId can be null, since the user id comes from the context as a primitive long.
        Number orgId = (Number) param.getCustomParam("orgId");
        long userId = ContextUtil.getUserId();

        // On a missing org id the method returns before caching ids and before filling either tab,
        // so the page stays empty.
        if (orgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志", "VoucherOptionsPlugin_0", "fi-gl-formplugin", new Object[0]));
            log.error(String.format("打开凭证选项页面出现异常！页面传递的参数存在空值：[orgId = %s], [userId = %s]", orgId, userId));
            return;
        }

        // 给页面缓存赋值
        this.getPageCache().put(CACHE_ORG_ID, SerializationUtils.toJsonString(orgId));
        // The ids are stored as JSON strings so the build methods can deserialize them as Long
        // later.
        this.getPageCache().put(CACHE_USER_ID, SerializationUtils.toJsonString(userId));

        // 自动填充 页签的数据赋值
        this.createData4AutoFillTab(orgId.longValue(), userId);

        // 参数配置 页签的配置项赋值
        this.createData4ArgsConfigTab(orgId.longValue(), userId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // The carry config is saved before the arg config, and the page closes only after both
        // calls return.
        if (BTN_SAVE.equals(key)) {
            // 保存
            // 自动填充配置
            VoucherCarryConfigServiceHelper.save(this.buildCarryConfig());
            // 参数配置
            VoucherArgConfigServiceHelper.save(this.buildArgConfig());
            this.getView().close();  // 关闭

        } else if (SETDEFAULT.equalsIgnoreCase(key)) {
            // 设为缺省
            this.getView().showConfirm(ResManager.loadKDString("该操作将对所有组织生效，是否确定？", "VoucherOptionsPlugin_1", GLApp.instance.formpluginModule()), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(SETDEFAULT, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Requires both the SETDEFAULT callback id and a Yes result; Cancel leaves the page open
        // and unchanged.
        if (SETDEFAULT.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            // 更新缺省配置
            VoucherCarryConfigServiceHelper.setDefault(this.buildCarryConfig());
            VoucherArgConfigServiceHelper.setDefault(this.buildArgConfig());
            this.getView().close();  // 关闭
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only changes to the auto-fill checkbox are handled; other property changes are ignored.
        if (ENTRY_IS_AUTO_FILL.equals(propName)) {
            // 自动填充分录的 是否自动填充 属性发生变化，需要处理关联字段
            this.processingRelatedData(e);
        }
    }

    /**
     * 给自动填充页签的数据模型赋值
     */
    private void createData4AutoFillTab(long orgId, long userId) {
        // The carry config is looked up per org and user, and each row's checkbox takes its value
        // from isCarry.
        VoucherCarryConfig config = VoucherCarryConfigServiceHelper.get(orgId, userId);
        CarryKey[] fields = CarryKey.values();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_fieldautofill");
        // Existing rows are cleared first so that rebuilding does not duplicate them.
        this.getModel().deleteEntryData(AUTO_FILL_ENTRY);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created in batch between beginInit and endInit, then the grid is refreshed
        // explicitly with updateView.
        model.beginInit();

        // Columns are added in the order field, isautofill, fieldmark, and each addRow call passes
        // values in that same order.
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ENTRY_FIELD);
        vs.addField(ENTRY_IS_AUTO_FILL);
        vs.addField(ENTRY_FIELD_MARK);

        // 查询凭证的业务日期配置
        final VoucherBizDateOption bizDateOption = GLServiceFactory.getService(IVoucherBizDateService.class).getOption(orgId);

        for (CarryKey field : fields) {
            // When business dates live only in the header, the ebizdate row is left out entirely.
            if (field == CarryKey.ebizdate && bizDateOption == VoucherBizDateOption.ONLY_HEADER) {
                // 业务日期只在表头，不提供分录业务日期的填充项
                continue;
            }

            // Row order follows CarryKey.values(), and each label is taken from the
            // gl_fieldautofill property named after the key.
            vs.addRow(entityType.getProperty(field.name()).getDisplayName().getLocaleValue(), config.isCarry(field), field.name());
        }

        model.batchCreateNewEntryRow(AUTO_FILL_ENTRY, vs);
        model.endInit();
        this.getView().updateView(AUTO_FILL_ENTRY);
    }

    /**
     * 给参数配置页签中的配置项赋值
     */
    private void createData4ArgsConfigTab(long orgId, long userId) {
        VoucherArgConfig config = VoucherArgConfigServiceHelper.get(orgId, userId);

        for (ArgKey key : ArgKey.values()) {
            // Each ArgKey name doubles as a model field key, and it is filled with the config's
            // original value.
            this.getModel().setValue(key.name(), config.getOriginalValue(key));
        }
    }

    /**
     * 构造 自动填充 配置
     */
    private VoucherCarryConfig buildCarryConfig() {
        // 组织ID
        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        // 用户ID
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);

        // The ids are read back from the page cache. Each entry row is then keyed through
        // CarryKey.valueOf of its fieldmark, so an omitted ebizdate row is simply absent from the
        // map.
        long orgId = SerializationUtils.fromJsonString(orgIdJson, Long.class);
        long userId = SerializationUtils.fromJsonString(userIdJson, Long.class);

        // 自动填充分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);

        // 自动带出信息集合
        Map<CarryKey, Boolean> configMap = entryEntity.stream().collect(Collectors.toMap(x -> CarryKey.valueOf(x.getString(ENTRY_FIELD_MARK)), x -> x.getBoolean(ENTRY_IS_AUTO_FILL)));
        // 构造凭证自动带出配置
        return new VoucherCarryConfig(orgId, userId, configMap);
    }

    /**
     * 构造 参数配置 的配置项
     */
    private VoucherArgConfig buildArgConfig() {
        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);

        long orgId = SerializationUtils.fromJsonString(orgIdJson, Long.class);
        long userId = SerializationUtils.fromJsonString(userIdJson, Long.class);

        // Mirrors createData4ArgsConfigTab by reading every ArgKey back from the model field of
        // the same name.
        Map<ArgKey, Object> configMap = Arrays.stream(ArgKey.values()).collect(Collectors.toMap(x -> x, x -> this.getModel().getValue(x.name())));

        return new VoucherArgConfig(orgId, userId, configMap);
    }

    /**
     * 处理相关联的数据
     */
    private void processingRelatedData(PropertyChangedArgs e) {
        // 发生数据变更的 字段标识
        String fieldMark = e.getChangeSet()[0].getDataEntity().getString(ENTRY_FIELD_MARK);
        // Only the first entry of the change set is read, and its new value is unboxed to a
        // boolean.
        boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();

        // Only ticking propagates. Ticking quantity ticks measureunit, but unticking quantity
        // leaves measureunit as it is.
        if (CarryKey.quantity.name().equalsIgnoreCase(fieldMark)) {
            // 分录行中，数量对应 CarryKey.quantity
            // 当数量的 是否自动填充 被勾选时，需要勾选 单位 CarryKey.measureunit 的 是否自动填充
            if (newValue) {
                // The row is located by fieldmark, not by a fixed position, because row order
                // depends on CarryKey order and the ebizdate skip.
                int index = this.getFieldMarkIndex(CarryKey.measureunit.name());
                this.getModel().setValue(ENTRY_IS_AUTO_FILL, true, index);
            }

        } else if (CarryKey.oriamount.name().equalsIgnoreCase(fieldMark)) {
            // 当原币的 是否自动填充 被勾选时，需要勾选 币别 CarryKey.currency 的 是否自动填充
            if (newValue) {
                int index = this.getFieldMarkIndex(CarryKey.currency.name());
                this.getModel().setValue(ENTRY_IS_AUTO_FILL, true, index);
            }
        }
    }

    /**
     * 获取指定字段在分录中的行索引
     */
    private int getFieldMarkIndex(String fieldMark) {
        // An empty mark returns -1 without scanning the rows.
        if (StringUtils.isEmpty(fieldMark)) {
            return -1;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);

        for (DynamicObject dyn : entryEntity) {
            String mark = dyn.getString(ENTRY_FIELD_MARK);

            if (fieldMark.equals(mark)) {
                // seq is 1-based, so a row with seq 3 yields index 2.
                return dyn.getInt("seq") - 1;  // 行索引，非行号
            }
        }

        // -1 means no row carries that fieldmark.
        return -1;  // 未找到
    }


}
