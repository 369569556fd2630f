/*
 * Builds and drives the balance carry-over settings dialog, which asks for a voucher summary, a
 * voucher type and a default value for each assist dimension that the passed carry-over contexts
 * need before vouchers are generated. loadCustomControlMetas first computes the dimension keys and
 * a comma-joined descriptor per key and stores them in the page cache. Form sizing, panel layout,
 * entity property registration, control creation, F7 filtering and default-value collection all
 * read them back from there. The same panel is built twice from that cache: as metadata in
 * loadCustomControlMetas and as runtime controls in beforeBindData. On OK, an org-level data mutex
 * guards dispatch of the voucher generation task, whose result returns through closedCallBack.
 */
package kd.fi.gl.formplugin.voucher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.OrgFilterUtils;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.constant.EntityName;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.formplugin.voucher.carryover.CarryOverGenVchTaskDispatcher;
import kd.fi.gl.formplugin.voucher.carryover.CarryOverGenVchTaskParam;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.util.MetaUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * 余额结转配置页面
 *
 */
public class BalanceCarryOverFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(BalanceCarryOverFormPlugin.class);

    /**
     * operation key in toolbar
     */
    private static final String OK = "ok";

    /**
     * the container's name of dynamic element(s).
     */
    private static final String ASSIST_PANEL = "assistpanel";

    /**
     * 传入的参数key
     */
    private static final String PARAM_KEY = "contexts";

    /**
     * 动态控件key
     */
    private static final String FLEX_KEY = "flexs";
    /**
     * field description
     */
    private static final String DESCRIPTION = "description";
    /**
     * field vouchertype
     */
    private static final String VOUCHERY_TYPE = "vouchertype";
    /**
     * 生成凭证的回调
     */
    private static final String GEN_VCH_CALLBACK = "genvch_callback";

    /**
     * <p>注册监听</p>
     *
     * @param e the event
     */
    @Override
    public void registerListener(EventObject e) {
        // FLEX_KEY holds the comma-joined dimension keys cached by calInfoToCache; only keys whose
        // control is a BasedataEdit get the F7 listener, so beforeF7Select only ever sees
        // base-data dimensions.
        String[] split = this.getPageCache().get(FLEX_KEY).split(",");
        for (String s : split) {
            if (this.getControl(s) instanceof BasedataEdit) {
                BasedataEdit control = (BasedataEdit) this.getControl(s);
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * <p>常规自定义控件设置元数据</p>
     * <p>返回一段json字符串描述的布局</p>
     * <p>布局具层次特点，第一层，是一个数组</p>
     * <li>每项采用 <b>Type</b> 来标示自定义项
     * <li>某些自定义项可能还需要额外的参数，它们都放在自定义项的 <b>Args</b> 字段</p>
     *
     * @param e the event
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 将数据所需内容缓存到form cache中
        this.calInfoToCache(e);
        // 根据所需autofield的数量，计算弹出框的宽度，高度
        this.setFormSizeByFlexCount(e);
        // 构建基础数据控件
        FlexPanelAp dynamicPanel = this.createPanel(e);
        // 动态将autofield加入到弹出框
        HashMap<String, Object> mapHead = new HashMap<>(4);
        // The id must match ASSIST_PANEL so beforeBindData finds the same container and fills it
        // with runtime controls.
        mapHead.put("id", ASSIST_PANEL);
        // Only the child items of the built panel are sent; the panel itself, keyed "ignore", is
        // not added.
        mapHead.put("items", dynamicPanel.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * 表单弹出框宽度与高度跟随控件数量美化UI
     */
    private void setFormSizeByFlexCount(LoadCustomControlMetasArgs e) {
        String flexs = this.getPageCache(e).get(FLEX_KEY);
        // The 2 counts the fixed description and voucher type fields; an empty FLEX_KEY adds
        // nothing, e.g. three dimensions give count 5.
        int count = 2 + (StringUtils.isEmpty(flexs) ? 0 : flexs.split(",").length);
        // 动态栏位的排布：最多5行，自动换列
        int row;
        int column;
        // From 15 fields on, the grid is capped at 5 rows by 3 columns; below that, one column is
        // added per 5 fields and rows are spread evenly, e.g. count 7 gives column ceil(7/5)=2 and
        // row ceil(7/2)=4.
        if (count >= 15) {
            row = 5;
            column = 3;
        } else {
            column = (int) Math.ceil(count / 5f);
            row = (int) Math.ceil(count / ((float) column));
        }
        // 根据标题内容调整宽度，大约一列宽25个字符能显示完全
        LocaleString caption = ((FormShowParameter) e.getSource()).getFormConfig().getCaption();
        // Widens to at least one column per 25 UTF-8 bytes of caption, e.g. a 60-byte caption
        // forces ceil(60/25)=3 columns even when the fields fit in one.
        if (caption != null && StringUtils.isNotEmpty(caption.getLocaleValue())) {
            column = Math.max(column, (int) Math.ceil(caption.getLocaleValue().getBytes(StandardCharsets.UTF_8).length / 25f));
        }
        // Each column is 280 wide and each row 82 high plus 50, so the 2 by 4 grid above gives
        // width 560 and height 378.
        e.setFormWidth(String.valueOf(column * 280));
        e.setFormHeight(String.valueOf(50 + row * 82));
    }

    /**
     * <p>自定义控件的数据绑定前</p>
     * <p>自定义项中的数据是不存在模型里的，所以这里要做数据绑定</p>
     * <p>自定义项往模型字段填值一般是单向的，这里的数据是其下递的传参</p>
     *
     * @param e the event
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the panel from the same page cache used in loadCustomControlMetas, so the
        // runtime controls match the layout sent earlier.
        FlexPanelAp dynamicPanel = this.createPanel(e);
        Container myPanel = this.getView().getControl(ASSIST_PANEL);
        myPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        // Indexes the added items in the view so the dynamic keys can be looked up with
        // getControl.
        this.getView().createControlIndex(myPanel.getItems());
    }

    /**
     * <p>取实体类型，注册新的属性</p>
     *
     * @param e the event
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Properties are registered on a clone, which then becomes this form's entity type; a
            // clone failure is logged and rethrown as a system error.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDException(ex, BosErrorCode.systemError);
        }
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * <p>自定义控件初始化获取控件</p>
     *
     * @param e the event
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        switch (key) {
            case VOUCHERY_TYPE:
                e.setControl(MetaUtils.createControl(BasedataEdit.class, key, this.getView()));
                break;
            case DESCRIPTION:
                e.setControl(MetaUtils.createControl(TextEdit.class, key, this.getView()));
                break;
            default:
                // For a dynamic key, the number of comma parts in its cached descriptor picks the
                // control: 3 or 4 parts (name, entity, leaf flag, optional assistant type) give a
                // base-data field, 1 part gives a text field, and an uncached key gets no control
                // here.
                if (!StringUtils.isEmpty(this.getPageCache(e).get(key))) {
                    int length = this.getPageCache(e).get(key).split(",").length;
                    if (length >= 3) {
                        e.setControl(MetaUtils.createControl(BasedataEdit.class, key, this.getView()));
                    } else if (length == 1) {
                        e.setControl(MetaUtils.createControl(TextEdit.class, key, this.getView()));
                    }
                }
                break;
        }
    }

    /**
     * 注册固定属性及各维度的动态属性
     *
     * @param newMainType 实体类型
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Voucher type and description are always registered, even when no dimensions are cached.
        this.registerFixedProps(newMainType);
        String flexs = this.getPageCache().get(FLEX_KEY);
        if (StringUtils.isEmpty(flexs)) {
            return;
        }
        Stream.of(flexs.split(",")).forEach(flex -> {
            // Uses the same descriptor-length rule as createPanel and onGetControl, so property,
            // layout field and control agree: 3 or more parts register a base-data property on the
            // entity named in part two, anything else a text property.
            String[] flexInfos = this.getPageCache().get(flex).split(",");
            if (flexInfos.length >= 3) {
                //基础资料类型的动态属性
                MetaUtils.registerBaseDataProp(newMainType, flex, flexInfos[1], "org");
            } else {
                MetaUtils.registerTextProp(newMainType, flex);
            }
        });
    }

    /**
     * Registers the two fixed fields that addFixedField lays out: voucher type as base data on
     * gl_vouchertype and description as text.
     */
    private void registerFixedProps(MainEntityType newMainType) {
        MetaUtils.registerBaseDataProp(newMainType, VOUCHERY_TYPE, "gl_vouchertype", "org");
        MetaUtils.registerTextProp(newMainType, DESCRIPTION);
    }

    /**
     * 保存参数，调用生成凭证界面后需要使用
     *
     * @param e the event
     */
    private void calInfoToCache(EventObject e) {
        List<BalanceCarryOverContext> contexts = (List<BalanceCarryOverContext>) this.getFowmShowParameter(e).getCustomParam(PARAM_KEY);
        // Gathers every dimension that any context must add or must add as a tree leaf, each key
        // once, e.g. contexts needing {a,b} and {b,c} yield the three keys a, b and c.
        String flexs = contexts.stream()
                .map(BalanceCarryOverContext::getAssistDifferentMsg)
                .flatMap(diff -> Stream.of(diff.getAddMustInputAssists(), diff.getTreeBaseAddLeaf()))
                .flatMap(Collection::stream).distinct().collect(Collectors.joining(","));
        // Stored even when empty, so later readers get an empty key list and skip the dynamic
        // part.
        this.getPageCache(e).put(FLEX_KEY, flexs);
        if (StringUtils.isEmpty(flexs)) {
            return;
        }

        // Collects the dimensions whose leaf-only rule must be checked against the account: base
        // data from a detail entity, and all assistant data.
        List<String> checkDetailFlexs = new ArrayList<>(contexts.size() * 2);
        Map<String, FlexProperty> flex2Property = FlexUtils.batchGetFlexProperty(flexs.split(","));
        flex2Property.forEach((flexField, flexProperty) -> {
            // Each descriptor starts with the display name; base data stores "name,entity,false",
            // assistant data "name,bos_assistantdata_detail,false,assistantType", and other value
            // types only the name, which makes them text fields.
            switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
                case baseData:
                    String valueSource = flexProperty.getValueSource();
                    if (EntityName.isDetailEntity(valueSource)) {
                        checkDetailFlexs.add(flexField);
                    }
                    this.getPageCache(e).put(flexField, String.join(",", flexProperty.getName().toString(), valueSource, "false"));
                    break;
                case assistData:
                    checkDetailFlexs.add(flexField);
                    this.getPageCache(e).put(flexField, String.join(",", flexProperty.getName().toString(),
                            "bos_assistantdata_detail", "false", flexProperty.getAssistantType()));
                    break;
                default:
                    this.getPageCache(e).put(flexField, flexProperty.getName().toString());
                    break;
            }
        });
        this.rePutAssistCache(contexts, checkDetailFlexs, e);
    }

    private void rePutAssistCache(List<BalanceCarryOverContext> contexts, List<String> checkDetailFlexs, EventObject e) {
        contexts.forEach(context -> {
            Set<String> mustAssists = context.getAssistDifferentMsg().getAddMustInputAssists();
            Set<String> treeAssists = context.getAssistDifferentMsg().getTreeBaseAddLeaf();
            // 筛选出=>相交部分
            List<String> checkFlexs = Stream.of(mustAssists, treeAssists).flatMap(Collection::stream).filter(checkDetailFlexs::contains).collect(Collectors.toList());
            if (checkFlexs.isEmpty()) {
                return;
            }
            // The account for the context's org, master id and search period lists its assist
            // items in checkitementry; a row whose flex field is checkable and marked isdetail
            // turns that dimension's flag to true.
            DynamicObject curAccountDyn = BalanceCarryOverUtils.getReplaceAccount(context.getOrgId(), context.getAccountMasterId(), context.getSearchPeriodId());
            curAccountDyn.getDynamicObjectCollection("checkitementry").stream().filter(row -> checkDetailFlexs.contains(row.getString("asstactitem.flexfield")) && row.getBoolean("isdetail"))
                    .forEach(row -> {
                        String flex = row.getString("asstactitem.flexfield");
                        // set value has detail
                        this.getPageCache(e).put(flex, this.getPageCache(e).get(flex).replace(",false", ",true"));
                    });
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (OK.equals(e.getOperateKey())) {
            // The lock key is the org id, so two users cannot dispatch carry-over vouchers for the
            // same org at once; a failed acquire only shows a tip and leaves the form open.
            DataMutex dataMutex = DataMutex.create();
            boolean require = dataMutex.require(this.getModel().getValue(GLField.id_("org")).toString(),
                    "genvch", "gl_genvch_carryover", "genvch", true);
            if (!require) {
                this.getView().showTipNotification(ResManager.loadKDString("同一时刻其他用户也在生成该组织的结转凭证，请重试。", "BalanceCarryOverFormPlugin_3", "fi-gl-formplugin", new Object[]{}));
                return;
            }
            // GLException, including the existing-log abort in asyncGenVoucher, is shown as a
            // message; other exceptions, such as the KDBizException for missing input, propagate,
            // and the finally block releases the lock in every case.
            try {
                this.asyncGenVoucher();
            } catch (GLException ex) {
                this.getView().showMessage(ex.getMessage());
            } finally {
                dataMutex.release(this.getModel().getValue(GLField.id_("org")).toString(), "gl_genvch_carryover", "genvch");
            }
        }
    }

    /**
     * 异步生成凭证
     */
    private void asyncGenVoucher() {
        // Contexts are rebuilt from the parameter's JSON text, then logged when that utility's
        // logging is enabled.
        List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(this.getView().getFormShowParameter().getCustomParam(PARAM_KEY).toString(), BalanceCarryOverContext.class);
        BalanceCarryOverUtils.logContextsIfEnable(contexts);
        // 已存在错误信息时中止生成
        BalanceCarryOverUtils.existLog(contexts).ifPresent(msg -> {throw new GLException(GLErrorCode.common, msg);});
        // Arguments are evaluated left to right, so collectDefaultVal throws for a missing voucher
        // type before the voucher type is dereferenced for its id.
        CarryOverGenVchTaskParam carryOverGenVchTaskParam = new CarryOverGenVchTaskParam(contexts, this.collectDefaultVal(),
                (String) this.getModel().getValue(DESCRIPTION),
                (Long) ((DynamicObject) this.getModel().getValue(VOUCHERY_TYPE)).getLong("id"));
        // The CloseCallBack routes the task result to closedCallBack under GEN_VCH_CALLBACK.
        CarryOverGenVchTaskDispatcher.dispatch(carryOverGenVchTaskParam, new CloseCallBack(this, GEN_VCH_CALLBACK), this.getView());
    }

    IPageCache getPageCache(EventObject e) {
        // Resolves the cache through the session by page id, so it works from events whose source
        // is a FormShowParameter as well as a FormView; the keys are shared with getPageCache()
        // only when both refer to the same page.
        return SessionManager.getCurrent().getPageCache(this.getFowmShowParameter(e).getPageId());
    }

    FormShowParameter getFowmShowParameter(EventObject e) {
        if (e.getSource() instanceof FormShowParameter) {
            return (FormShowParameter) e.getSource();
        } else {
            return ((FormView) e.getSource()).getFormShowParameter();
        }
    }

    private FlexPanelAp createPanel(EventObject e) {
        FlexPanelAp flexPanel = new FlexPanelAp();
        // Fixed fields come first, so description and voucher type lead the layout, and the
        // dynamic fields follow in FLEX_KEY order.
        this.addFixedField(flexPanel);
        flexPanel.setKey("ignore");
        String flexs = this.getPageCache(e).get(FLEX_KEY);
        if (StringUtils.isEmpty(flexs)) {
            return flexPanel;
        }
        Stream.of(flexs.split(",")).forEach(flex -> {
            String[] flexInfo = this.getPageCache(e).get(flex).split(",");
            // Part one of the descriptor is the caption and, for base data, part two is the entity
            // the field selects from.
            if (flexInfo.length >= 3) {
                FieldAp baseDateFieldAp = MetaUtils.buildBaseDateFieldAp(flex, new LocaleString(flexInfo[0]), flexInfo[1], "org", false, true);
                flexPanel.getItems().add(baseDateFieldAp);
            } else {
                FieldAp textFieldAp = MetaUtils.buildTextFieldAp(flex, new LocaleString(flexInfo[0]), false, true);
                flexPanel.getItems().add(textFieldAp);
            }
        });
        return flexPanel;
    }

    private void addFixedField(FlexPanelAp flexPanel) {
        // Description precedes voucher type in the layout; both keys match the properties added in
        // registerFixedProps.
        FieldAp desFieldAp = MetaUtils.buildTextFieldAp(DESCRIPTION, ResManager.getLocaleString("摘要", "BalanceCarryOverFormPlugin_4", "fi-gl-formplugin"), false, true);
        flexPanel.getItems().add(desFieldAp);
        FieldAp voucherTypeField = MetaUtils.buildBaseDateFieldAp(VOUCHERY_TYPE, ResManager.getLocaleString("凭证类型", "BalanceCarryOverFormPlugin_5", "fi-gl-formplugin"), "gl_vouchertype", "org", false, true);
        flexPanel.getItems().add(voucherTypeField);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view must be a ReportView; its filter supplies the org and the book type.
        FilterInfo filter = ((ReportView) this.getView().getParentView()).getQueryParam().getFilter();
        this.getModel().setValue("org", filter.getLong("org"));
        // The default voucher type is the account book's defaultvouchertype for that org and book
        // type, so a matching account book is expected to exist.
        this.getModel().setValue(VOUCHERY_TYPE, BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "defaultvouchertype",
                new QFBuilder("org", "=", filter.getLong("org")).add("bookstype", "=", filter.getLong("booktype")).toArray()).getLong(GLField.id_("defaultvouchertype")));
        this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("余额结转", "BalanceCarryOverFormPlugin_1", "fi-gl-formplugin"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only BasedataEdit dynamic fields carry this listener, so the descriptor here has 3 or 4
        // parts.
        String flex = ((BasedataEdit) evt.getSource()).getKey();
        String[] flexInfo = this.getPageCache().get(flex).split(",");
        // A fourth part is the assistant type id, which limits the choices to that group.
        if (flexInfo.length == 4) {
            evt.addCustomQFilter(new QFilter("group.id", "=", Long.parseLong(flexInfo[3])));
        }
        boolean isDetail = Boolean.parseBoolean(flexInfo[2]);
        switch (flexInfo[1]) {
            case "bos_org":
                // Org dimensions use the org function set on the assist type with this flex field,
                // falling back to "15" when none is set.
                String orgViewType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", new QFBuilder("flexfield", "=", flex).toArray()).getString("orgfunc.fnumber");
                orgViewType = StringUtils.isEmpty(orgViewType) ? "15" : orgViewType;
                OrgFilterUtils.addOrgFilterToF7ByViewType(evt, orgViewType, isDetail);
                break;
            case "bos_adminorg":
                OrgFilterUtils.addOrgFilterToF7ByEntityId(evt, "bos_adminorg", isDetail);
                break;
            default:
                // Other detail entities are limited to leaf records only when the cached flag is
                // true.
                if (EntityName.isDetailEntity(flexInfo[1]) && isDetail) {
                    evt.addCustomQFilter(new QFilter("isleaf", "=", "1"));
                }
                break;
        }
    }

    private Map<String, Object> collectDefaultVal() {
        String flexs = this.getPageCache().get(FLEX_KEY);
        // Voucher type is checked first, so its absence is reported before any missing dimension
        // default.
        if (null == this.getModel().getValue(VOUCHERY_TYPE)) {
            throw new KDBizException(ResManager.loadKDString("请输入凭证类型。", "BalanceCarryOverFormPlugin_6", "fi-gl-formplugin", new Object[]{}));
        }
        if (StringUtils.isEmpty(flexs)) {
            return Collections.emptyMap();
        }
        // Maps each dimension key to its default: base-data values must be present and are taken
        // by masterid when the control's entity has that property, else by id; text values are
        // taken as they are.
        return Stream.of(flexs.split(",")).collect(Collectors.toMap(key -> key, key -> {
            Control controlBuf;
            if ((controlBuf = this.getControl(key)) instanceof BasedataEdit) {
                boolean hasMasterId = BaseDataUtil.containsProp(controlBuf, "masterid");
                return Optional.ofNullable((DynamicObject) this.getModel().getValue(key))
                        .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请输入所有维度默认值。", "BalanceCarryOverFormPlugin_0", "fi-gl-formplugin", new Object[]{}))).getLong(hasMasterId ? "masterid" : "id");
            } else {
                return this.getModel().getValue(key);
            }
        }));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (GEN_VCH_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            // The return data is unwrapped step by step: the "taskinfo" entry as TaskInfo JSON,
            // its data as a JSON map, then the "carry_result" entry as a serialized
            // OperationResult; a null at any step raises a parse error that includes the raw
            // return data.
            OperationResult operationResult = Optional.ofNullable(returnData).map(data -> ((Map<String, Object>) data))
                    .map(data -> SerializationUtils.fromJsonString(data.get("taskinfo"), TaskInfo.class))
                    .map(info -> (Map<String, Object>) SerializationUtils.fromJsonString(info.getData(), Map.class))
                    .map(data -> String.valueOf(data.get("carry_result")))
                    .map(resultStr -> (OperationResult) DataEntitySerializer.deSerializerFromString(resultStr, OrmUtils.getDataEntityType(OperationResult.class)))
                    .orElseThrow(() -> new KDBizException("parse customData error:" + returnData));
            // The result panel is shown when the run failed or no voucher was saved.
            // Otherwise the first saved voucher id is returned to the parent, and the form closes.
            if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().isEmpty()) {
                this.getView().showOperationResult(operationResult);
            } else {
                Object pkId = operationResult.getSuccessPkIds().get(0);
                this.getView().returnDataToParent(pkId);
                this.getView().close();
            }
        }
    }

}
