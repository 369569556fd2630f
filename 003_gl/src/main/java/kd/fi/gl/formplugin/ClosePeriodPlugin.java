/*
 * Shows the progress of an asynchronous period close across several organizations and moves each
 * organization between a waiting list, a finished list and a failed list as results arrive.
 * afterCreateNewData reads the close request from the form's custom parameters, caches it in the
 * page cache, fills the waiting entry with one card per organization and submits a job keyed by
 * the page id. The progress bar then calls onProgress on each tick; it reads the job's sub-job
 * states, moves finished or failed organizations into the matching entry, and refreshes the counts
 * and the visible panel. A failed organization can be retried from its detail form: the close
 * callback moves it back to waiting, resets its stored line state and submits a job for that
 * organization alone. On close the job info and flags are cleared and the cached next period id is
 * returned to the parent view.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobInfo;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobServiceHelper;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobType;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodSubJobInfo;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJobHelper;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.enums.ClosePeriodStateEnum;
import kd.fi.gl.formplugin.card.CardFactory;
import kd.fi.gl.formplugin.card.imp.ClosePeriodCard;
import kd.fi.gl.util.GLUtil;

/**
 * 结账进行中插件
 */
public class ClosePeriodPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(ClosePeriodPlugin.class);
    /**
     * Maps short keys to the count labels; it is filled in initialize and read by setNum, so
     * setNum relies on initialize having run first.
     */
    private Map<String, Label> labelMap = new HashMap<>();
    /**
     * Entry of organizations still waiting; its rows are created with card type "0" and removed as
     * each result arrives.
     */
    private static final String awaitEntryEntity = "awaitentryentity";
    /**
     * Entry of organizations whose close succeeded; its rows are created with card type "1".
     */
    private static final String finishEntryEntity = "finishentryentity";
    /**
     * Entry of organizations whose close failed; its rows are created with card type "-1".
     */
    private static final String failedEntryEntity = "failedentryentity";
    /**
     * Entity holding the per-organization close state records, queried to open details and updated
     * when a failed organization is retried.
     */
    private static final String gl_closestate = "gl_closestate";
    /**
     * One button metadata object is reused for every colour change, so a call with a value other
     * than "up" or "down" keeps the colours set by the previous call.
     */
    private final ButtonAp button = new ButtonAp();

    @Override
    public void initialize() {
        super.initialize();
        labelMap = getLabel();
    }

    /**
     * The page id doubles as the job id: the same value submits, polls and clears the job and
     * builds the detail results key, so all of these must run in the same view.
     */
    private String getCloseEventId() {
        return getView().getPageId();
    }

    @Override 
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // lookparticular and lookparticular1 open the details of a failed row and a finished row;
        // await and failed switch the visible panel.
        this.addClickListeners("lookparticular", "await", "failed", "lookparticular1");
        ProgressBar bar = this.getControl("progressbarap");
        // Registering this listener is what drives onProgress, the only place where job results
        // are polled.
        bar.addProgressListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Pausing and resuming only swap which of the two toolbar items is visible; no job state
        // is changed here.
        if ("pauseaccounts".equals(key.trim())) {
            getView().setVisible(true, "closeperiod");
            getView().setVisible(false, "pauseaccounts");
        } else if ("closeperiod".equals(key.trim())) {
            getView().setVisible(false, "closeperiod");
            getView().setVisible(true, "pauseaccounts");
        }
    }

    private void changeButtonColor(String key, String btnTitle, String isUp) {
        // The selected-tab colour comes from the current user's theme colour.
        String themeColorNum = this.getUserThemeColor(UserServiceHelper.getUserThemeNumAndVer(RequestContext.getOrCreate().getCurrUserId()));

        // "up" marks the selected tab with a theme background and white text; "down" inverts the
        // two colours.
        if ("up".equals(isUp)) {
            button.setBackColor(themeColorNum);
            button.setForeColor("#ffffff");
        } else if ("down".equals(isUp)) {
            button.setBackColor("#ffffff");
            button.setForeColor(themeColorNum);
        }
        Style style = new Style();
        Border border = new Border();
        // The border colour is fixed and does not follow the theme.
        String borderStyle = "1px_solid_#FC8555";
        border.setBottom(borderStyle);
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        border.setTop(borderStyle);
        style.setBorder(border);
        LocaleString name = new LocaleString(btnTitle);
        button.setName(name);
        button.setStyle(style);
        button.setKey(key);
        // Rebuilding the control from the changed metadata pushes the new colours and title to the
        // client.
        this.getView().updateControlMetadata(button.getKey(), button.createControl());
    }

    private String getUserThemeColor(Map<String, Object> themeMap) {
        return String.valueOf(themeMap.get("color"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control)evt.getSource();
        String key = ctr.getKey();

        // Clearing "faile" when the waiting list is empty stops isAllFinish from switching to the
        // failed panel on a later poll, so the user's choice of tab stays.
        if ("await".equals(key.trim())) {
            this.changeFlexAndButton("await", "failed",
                    ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]),
                    ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]));
            DynamicObjectCollection awaitEntity = getModel().getEntryEntity(ClosePeriodPlugin.awaitEntryEntity);
            if (awaitEntity.size() == 0) {
                this.getPageCache().put("faile", String.valueOf(false));
            }

        } else if ("failed".equals(key.trim())) {
            this.changeFlexAndButton("failed", "await",
                    ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]),
                    ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]));
            DynamicObjectCollection failedEntry = getModel().getEntryEntity(ClosePeriodPlugin.failedEntryEntity);
            // Clearing "await" when the failed list is empty stops isAllFinish from switching back
            // to the waiting panel on a later poll.
            if (failedEntry.size() == 0) {
                this.getPageCache().put("await", String.valueOf(false));
            }

        } else if ("lookparticular".equals(key)) {
            // The failed detail searches the row's own period; the finished detail below searches
            // the period before the row's period.
            this.jumpDetail(failedEntryEntity, "faield_id", ClosePeriodStateEnum.FAILED.getCode(), "failed_period", ctr.getKey());
        } else if ("lookparticular1".equals(key)) {
            this.jumpDetail(finishEntryEntity, "finish_id", ClosePeriodStateEnum.SUCCESS.getCode(), "finish_period", ctr.getKey());
        }
    }

    /**
     * Opens the close detail for the selected row of the given entry. The record is looked up in
     * gl_closestate by company, state, period and subsystem form, and the first one by close date
     * opens in a new tab. The close callback is keyed by the clicked control, so closedCallBack
     * can react.
     */
    private void  jumpDetail(String entryKey, String orgKey, String stateVal, String periodKey, String closeBackKey) {
        int n = getModel().getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
        // No rows, or no selected row (index -1), means there is nothing to show.
        if (entryEntity.size() == 0 || n == -1) {
            return;
        }
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(this.getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        QFilter qf = new QFilter("company", "=", entryEntity.get(n).getLong(orgKey));
        // For the account book form, the filter also pins the book found for this organization and
        // the cached book type; when no book is found, only the company filter applies.
        if ("gl_accountbook".equals(closeInfo.getFormId())) {
            AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(entryEntity.get(n).getLong(orgKey), Long.parseLong((String)closeInfo.getBooktype()));
            if (accountBookInfo != null) {
                qf.and(new QFilter("accountbooks", "=", String.valueOf(accountBookInfo.getId())));
            }
        }
        QFilter state = new QFilter("closestate", "=", stateVal);
        QFilter formId = new QFilter("subsysformnum", "=", closeInfo.getFormId());
        long periodId = entryEntity.get(n).getDynamicObject(periodKey).getLong("id");
        QFilter period = new QFilter("period", "=",periodId);
        // For finished rows the state record is searched in the preceding period; if no preceding
        // period exists, nothing is shown and no message appears.
        if ("finish_period".equals(periodKey)){
            DynamicObject previousPeriod = GLUtil.getPreviousPeriod(periodId);
            if (Objects.isNull(previousPeriod)){
                return;
            }
            period =  new QFilter("period", "=",previousPeriod.getLong("id"));
        }
        DynamicObjectCollection doc = QueryServiceHelper.query(gl_closestate, "id",
                new QFilter[]{qf, state, period, formId}, "closedate asc");
        if (doc.size() != 0) {
            FormShowParameter showparam = new FormShowParameter();
            showparam.setFormId("gl_periodclosedetails");
            showparam.setCustomParam("accountId", doc.get(0).getLong("id"));
            // The results key is built from the page id and the company id held in the company
            // filter's value.
            showparam.setCustomParam("closeKey", MQClosePeriodJobHelper.getSubJobItemResultsKey(this.getCloseEventId(), qf.getValue().toString()));
            //会计期间为本期结账结果界面够期间
            if ("finish_period".equals(periodKey)){
                // Only finished rows pass their own period, while accountId points to the record
                // found in the preceding period.
                showparam.setCustomParam("curperiod", periodId);
            }
            showparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            CloseCallBack ccb = new CloseCallBack(this, closeBackKey);
            showparam.setCloseCallBack(ccb);
            this.getView().showForm(showparam);
        } else {
            // When no state record matches yet, the combined filter is logged and the user is told
            // that the state is still loading; a later click can succeed once the record exists.
            String str =  qf.and(state).and(period).and(formId).toString();
            logger.info("illegal filter on close state for [" + str + "]");
            this.getView().showTipNotification(ResManager.loadKDString("正在加载结账状态信息，请稍候。", "ClosePeriodPlugin_2", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * Any key other than "await" shows the failed panel; both branches hide the all-finished
     * image.
     */
    private void changeFlex(String key) {
        if ("await".equals(key)) {
            getView().setVisible(false, "failedflex", "awaitfleximage");
            getView().setVisible(true, "awaitflex");
        } else {
            getView().setVisible(false, "awaitflex", "awaitfleximage");
            getView().setVisible(true, "failedflex");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starting the bar begins the onProgress polling cycle.
        ProgressBar bar = this.getControl("progressbarap");
        bar.start();

        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The closeInfo parameter is required, because a missing one makes toString throw. It is
        // cached before the waiting rows are created, since createDataEntity reads it back from
        // the page cache.
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(customParams.get("closeInfo").toString(), ClosePeriodInfo.class);
        setLabelValue(closeInfo.getOrgFieldName());
        this.getPageCache().put("closeInfo", SerializationUtils.toJsonString(closeInfo));

        // One waiting card is created per organization, in the order of the request.
        closeInfo.getOrgs().forEach(this::createAwaitDataEntity);
        this.changeFlex("await");
        setNum(getNumberMap());

        // Submitting last means the entries and counts exist before the first poll can move rows.
        asyncCommit(closeInfo);

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // createNewData runs before afterCreateNewData, so both auto-switch flags start as true.
        this.initializeTrue();
    }

    /**
     * Initialize true.
     */
    private void initializeTrue() {
        // With both flags true, isAllFinish may switch the panel by itself; the click handler
        // clears one flag when the user picks an empty list.
        this.getPageCache().put("faile", String.valueOf(true));
        this.getPageCache().put("await", String.valueOf(true));
    }

    private ClosePeriodJobType getJobType() {
        // This fixed job type is shared by submit, poll and clear, so all three address the same
        // job.
        return ClosePeriodJobType.OLD_GL_FORM;
    }

    private void asyncCommit(ClosePeriodInfo closeInfo) {
        // The request object is passed as the only job argument.
        ClosePeriodJobServiceHelper.asyncCommit(getJobType(), this.getCloseEventId(), closeInfo.getBizapp(), new Object[]{closeInfo});
    }

    /**
     * Moves each organization whose sub-job is no longer unfinished from the waiting entry into
     * the finished or failed entry. A result is applied once: organizations already in the target
     * entry are skipped, as are those no longer in the waiting entry, so repeated polls of the
     * same state change nothing.
     */
    private void getParam() {
        IDataModel model = getModel();
        ClosePeriodJobInfo jobInfo = ClosePeriodJobServiceHelper.getJobInfo(getJobType(), getCloseEventId());
        List<ClosePeriodSubJobInfo> subJobInfos = jobInfo.getSubJobInfos();
        // Until the job has produced sub-jobs there is nothing to apply.
        if (CollectionUtils.isEmpty(subJobInfos)) {
            return;
        }
        for (ClosePeriodSubJobInfo subJobInfo : subJobInfos) {
            // 当前组织
            Long org = Long.valueOf(subJobInfo.getSubJobId());
            // 结账结果
            String state = subJobInfo.getState();
            if (ClosePeriodStateEnum.UNFINISHED.getCode().equals(state)) {
                // 都不成功，等待
            } else {
                // Any state other than the success code, including unknown codes, is handled as a
                // failure.
                boolean isSuccOrFail = ClosePeriodStateEnum.SUCCESS.getCode().equals(state);
                String entryentity = isSuccOrFail ? finishEntryEntity : failedEntryEntity;//成功/失败
                String selectField = isSuccOrFail ? "finish_id" : "faield_id";
                Boolean notCreate = this.notCreateEntity(org, entryentity, selectField);
                if (!notCreate) {
                    continue;
                }

                // The waiting row is removed before the result card is created; if that row is
                // already gone, the result is ignored.
                int index = getIndex(org, awaitEntryEntity, "company_id");
                if (index < 0) {
                    continue;
                }
                model.deleteEntryRow(awaitEntryEntity, index);
                // The sub-job is passed in so the card can use its opened period and its item
                // results.
                this.createDataEntity(org, isSuccOrFail ? "1" : "-1", entryentity, subJobInfo);
                this.getView().updateView(entryentity);
                String key = isSuccOrFail ? "imageap" : "failed_image";
                this.setImage(isSuccOrFail, key);
                // Counts are recomputed after each move so the labels match the entries.
                this.setNum(this.getNumberMap());
            }
        }
    }

    /**
     * The waiting count shown includes failed rows. With 3 waiting, 2 failed and 5 finished rows
     * the map holds awaitNum 5, finishNum 5, noaccountnum 3 and failNum 2.
     */
    private Map<String, String> getNumberMap() {
        Map<String, String> map = new HashMap<>();
        int noaccountnum = getModel().getEntryRowCount(ClosePeriodPlugin.awaitEntryEntity);
        int failNum = getModel().getEntryRowCount(ClosePeriodPlugin.failedEntryEntity);
        int finishNum = getModel().getEntryRowCount(ClosePeriodPlugin.finishEntryEntity);
        int awaitNum = noaccountnum + failNum;

        map.put("awaitNum", String.valueOf(awaitNum));
        map.put("finishNum", String.valueOf(finishNum));
        map.put("noaccountnum", String.valueOf(noaccountnum));
        map.put("failNum", String.valueOf(failNum));
        return map;
    }

    private void setImage(boolean isSuccOrFail, String key) {
        Image image = this.getControl(key);
        String str = isSuccOrFail ? "/icons/pc/state/success_28_28.png" : "/icons/pc/state/fail_28_28.png";
        image.setUrl(str);
    }

    /**
     * Returns the index of the last row whose field equals org, or -1 when no row matches.
     */
    private int getIndex(Long org, String entity, String fieldKey ) {
        int index = -1;
        DynamicObjectCollection awaitvalue = getModel().getEntryEntity(entity);
        for (int i = 0; i < awaitvalue.size(); i++) {
            // getLong returns a primitive, so org is unboxed for the comparison; a null org would
            // throw here.
            if (awaitvalue.get(i).getLong(fieldKey) == org) {
                index = i;
            }
        }
        return index;
    }

    private void createAwaitDataEntity(Long org) {
        // With no sub-job, the waiting card's period comes from the organization's stored current
        // period or from the request.
        this.createDataEntity(org, "0", awaitEntryEntity, null);
    }

    /**
     * Builds one card row in the given entry for an organization; card type "1" is finished, "-1"
     * failed and "0" waiting. The period is the sub-job's openedPeriodId if present. Otherwise it
     * is the curperiod stored for this organization and book type in the request's form, or the
     * request's awaitPeriodId when no row exists or curperiod is 0.
     */
    private void createDataEntity(Long org, String cardType, String entryentity, ClosePeriodSubJobInfo subJobInfo) {
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(this.getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        QFilter qf = new QFilter("org", "=", org);
        Object booktype;
        // The book type filter, on the request's type field, is added only when a book type is
        // present.
        if (StringUtils.isNotBlank(booktype = closeInfo.getBooktype())) {
            qf.and(new QFilter(closeInfo.getTypeFieldName(), "=", Long.valueOf(booktype.toString())));
        }
        Object periodId = subJobInfo == null ? null : subJobInfo.getCustomInfos().get("openedPeriodId");
        if (null == periodId || StringUtils.isBlank(periodId)) {
            DynamicObject periodRow = QueryServiceHelper.queryOne(closeInfo.getFormId(), "curperiod", qf.toArray());
            // True when no current period is stored, in which case the request's awaiting period
            // is used.
            boolean havePeriod = periodRow == null || periodRow.getLong("curperiod") == 0;

            periodId = havePeriod ? closeInfo.getAwaitPeriodId() : Long.valueOf(periodRow.getLong("curperiod"));

        }
        // Row creation is bracketed by beginInit and endInit, so the two calls must stay paired.
        model.beginInit();
        if ("1".equals(cardType)) {
            // For a finished card whose period number equals the period selected in the parent
            // view, the id of the next period is cached. If there is no next period, the selected
            // period itself is cached; beforeClosed returns this value to the parent.
            IDataModel parentModel = getView().getParentView().getModel();
            DynamicObject value = (DynamicObject)parentModel.getValue("periodedit");
            DynamicObject periodNum = QueryServiceHelper.queryOne("bd_period", "number", (new QFilter("id", "=", Long.valueOf(periodId.toString()))).toArray());
            if (periodNum.getString("number").equals(value.getString("number"))) {

                DynamicObject nextPeriod;
                String appid = this.getView().getFormShowParameter().getAppId();
                // Outside the gl app the next-period lookup is called with false as its second
                // argument.
                if (!"gl".equals(appid)) {
                    nextPeriod = GLUtil.getNextPeriod(Long.valueOf(value.getLong("id")), false);
                } else {
                    nextPeriod = GLUtil.getNextPeriod(Long.valueOf(value.getLong("id")));
                }
                this.getPageCache().put("nextPeriod", nextPeriod != null ? nextPeriod.getString("id") : value.getString("id"));
            }
        }
        // When the form has a row for this organization, its current period is passed to the card
        // as well as the card period.
        DynamicObject book = QueryServiceHelper.queryOne(closeInfo.getFormId(), "curperiod", qf.toArray());
        TableValueSetter vs;
        if (null == book) {
            vs = CardFactory.getInstance().createCardInfo(new ClosePeriodCard(org, periodId, cardType));
        } else {
            vs = CardFactory.getInstance().createCardInfo(new ClosePeriodCard(org, periodId, book.getLong("curperiod"), cardType));
        }
        if ("1".equals(cardType) && subJobInfo != null) {
            List<CloseCheckItemResult> results = subJobInfo.getItemResults();
            if (CollectionUtils.isNotEmpty(results)) {
                // The warning count is the number of item results with check state "0"; for
                // example, states "0", "1", "0" give a count of 2.
                long count = results.stream().filter(x -> "0".equals(x.getCheckState())).count();
                vs.addField("warninginfo", String.format(ResManager.loadKDString("有%s项警告项", "ClosePeriodPlugin_6", "fi-gl-formplugin", new Object[0]), count));
            } else {
                vs.addField("warninginfo", ResManager.loadKDString("有0项警告项", "ClosePeriodPlugin_7", "fi-gl-formplugin", new Object[0]));
            }

        }
        // All fields collected in the value setter are added as one new row of the target entry.
        model.batchCreateNewEntryRow(entryentity, vs);
        model.endInit();
    }

    /**
     * Returns false as soon as a row with this organization in selectField exists, and true
     * otherwise, including for an empty entry; getParam proceeds only on true.
     */
    private Boolean notCreateEntity(Long orgId, String entryentity, String selectField) {
        DynamicObjectCollection finishvalue = getModel().getEntryEntity(entryentity);
        if (finishvalue.size() != 0) {
            for (DynamicObject dynamicObject : finishvalue) {
                if (dynamicObject.getLong(selectField) == orgId) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setNum(Map<String, String> map) {
        // The keys used here must match those put in getLabel, or get returns null and setText
        // throws.
        this.labelMap.get("awaitaccount").setText(String.valueOf(map.get("awaitNum")));
        this.labelMap.get("finishaccount").setText(String.valueOf(map.get("finishNum")));
        this.labelMap.get("noaccount").setText(String.valueOf(map.get("noaccountnum")));
        this.labelMap.get("failaccount").setText(String.valueOf(map.get("failNum")));

        String str = "";
        // A unit suffix is appended to the two summary labels in every language except US English.
        if (!Lang.en_US.equals(Lang.get())) {
            str = ResManager.loadKDString("家", "ClosePeriodPlugin_8", "fi-gl-formplugin", new Object[0]);
        }
        this.labelMap.get("awaitaccount1").setText(map.get("awaitNum") + str);
        this.labelMap.get("finishaccount2").setText(map.get("finishNum") + str);
    }

    private Map<String, Label> getLabel() {
        Map<String, Label> map = new HashMap<>();
        // Two labels show awaitNum and two show finishNum; the failed and not-closed labels show
        // their own counts.
        map.put("awaitaccount", this.getControl("awaitaccountnum1"));
        map.put("awaitaccount1", this.getControl("awaitaccountnum2"));
        map.put("finishaccount", this.getControl("finishaccountnum"));
        map.put("finishaccount2", this.getControl("finishaccountnum1"));
        map.put("failaccount", this.getControl("failaccountnum"));
        map.put("noaccount", this.getControl("notaccountnum"));
        return map;
    }

    @Override
    public void onProgress(ProgressEvent event) {
        // The bar is always reported at 60; completion is shown only through the panels, not
        // through the bar.
        int value = 60;
        // getParam runs before isAllFinish so the panel choice sees the rows moved in this tick.
        this.getParam();
        this.isAllFinish();
        event.setProgress(value);
    }

    private void refreshClose(Long againId) {
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(this.getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        IDataModel model = getModel();
        // Only an organization still in the failed entry is retried; otherwise nothing happens.
        int isAgain = this.getIndex(againId, failedEntryEntity, "faield_id");
        if (isAgain != -1) {
            model.deleteEntryRow(failedEntryEntity, isAgain);
            this.createAwaitDataEntity(againId);
            this.setNum(this.getNumberMap());
            this.getView().updateView(failedEntryEntity);
            this.getView().updateView(awaitEntryEntity);
            // Only the local copy is narrowed to this one organization, so the resubmitted job
            // covers it alone while the cached request keeps every organization.
            closeInfo.setOrgs(Collections.singletonList(againId));
            //失败回到结账页面的时候要让结账状态回到结账进度未结账
            this.changeLineStatue(againId);
            // The job is submitted under the same page id, so later polls read this job.
            this.asyncCommit(closeInfo);
        }
    }

    //失败回到结账页面的时候要让结账状态回到结账进度未结账
    private void changeLineStatue(Long org){
        // Resets the first close state record with line state "2" for this company to "0"; the
        // filter does not restrict period or form.
        QFilter qf = new QFilter("company", "=", org);
        QFilter line = new QFilter("linestate","=","2");
        DynamicObjectCollection query = QueryServiceHelper.query(ClosePeriodPlugin.gl_closestate, "id",
                new QFilter[]{qf,line});
        if (!query.isEmpty()){
            DynamicObject db = BusinessDataServiceHelper.loadSingle(query.get(0).getLong("id"),
                    EntityMetadataCache.getDataEntityType(ClosePeriodPlugin.gl_closestate));
            db.set("linestate","0");
            // The change is saved in its own transaction.
            this.sqlOperate(db);
        }
    }

    /**
     * Chooses the visible panel after each poll. When both the waiting and failed lists are empty,
     * the finished image is shown. When only the waiting list is empty and "faile" is set, the
     * failed panel is shown. When waiting rows remain, failed is empty and "await" is set, the
     * waiting panel is shown; otherwise the panel is left as it is.
     */
    private void isAllFinish() {
        DynamicObjectCollection awaitEntity = getModel().getEntryEntity(ClosePeriodPlugin.awaitEntryEntity);
        DynamicObjectCollection failedEntity = getModel().getEntryEntity(ClosePeriodPlugin.failedEntryEntity);
        boolean fail = Boolean.parseBoolean(this.getPageCache().get("faile"));
        boolean await = Boolean.parseBoolean(this.getPageCache().get("await"));
        if (awaitEntity.isEmpty() && failedEntity.isEmpty()) {
            getView().setVisible(false, "awaitflex", "failedflex");
            getView().setVisible(true, "awaitfleximage");

        } else if (awaitEntity.isEmpty() && fail) {
            changeFlexAndButton("failed", "await",
                    ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]),
                    ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]));
        } else if (!awaitEntity.isEmpty() && failedEntity.isEmpty() && await) {
            this.changeFlexAndButton("await", "failed",
                    ResManager.loadKDString("待结账", "ClosePeriodPlugin_0", "fi-gl-formplugin", new Object[0]),
                    ResManager.loadKDString("失败", "ClosePeriodPlugin_1", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * The chosen tab gets the "up" colours, the other tab "down", and then the matching panel is
     * shown.
     */
    private void changeFlexAndButton(String name, String otherName, String firststatus, String secondStatus) {
        changeButtonColor(name, firststatus, "up");
        changeButtonColor(otherName, secondStatus, "down");
        changeFlex(name);
    }

    private void sqlOperate(DynamicObject dynamicObject){
            // requiresNew makes this save commit or roll back on its own, apart from any
            // surrounding transaction.
            try (TXHandle h = TX.requiresNew("fi_gl_closeperiod_save_sysstatus")) {
                try {
                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ClosePeriodPlugin.gl_closestate),
                            new DynamicObject[]{dynamicObject});
                } catch (Throwable e) {
                    // Marking rollback before rethrowing makes the handle roll back on close
                    // instead of committing.
                    h.markRollback();
                    throw e;
                }
            }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The job info is cleared before the bar stops, so a late poll finds no job results.
        remove();
        ProgressBar bar = this.getControl("progressbarap");
        bar.stop();
        // Returns null when no finished card matched the period selected in the parent view.
        getView().returnDataToParent(this.getPageCache().get("nextPeriod"));
    }

    private void remove() {
        ClosePeriodJobServiceHelper.clearJobInfo(this.getJobType(), this.getCloseEventId());
        this.getPageCache().batchRemove(Arrays.asList("faile", "await", "isnotfinish"));
    }

    private void setLabelValue(String value) {
        // The "closed" text goes to finishname and finishedname, and the "waiting" text goes to
        // awaitname and awaitingname. Both are formatted with the request's organization field
        // name.
        String formatString = ResManager.loadKDString("已结账的%s", "ClosePeriodPlugin_11", "fi-gl-formplugin", new Object[0]);
        String str = String.format(formatString, value);
        List<Label> labels = getAwaitLabels();
        for (Label label : labels) {
            label.setText(str);
        }

        formatString = ResManager.loadKDString("待结账的%s", "ClosePeriodPlugin_12", "fi-gl-formplugin", new Object[0]);
        str = String.format(formatString, value);
        labels = getFinishLabels();
        for (Label label : labels) {
            label.setText(str);
        }

    }

    private List<Label> getAwaitLabels() {
        List<Label> labels = new ArrayList<>();
        labels.add(getControl("finishname"));
        labels.add(getControl("finishedname"));
        return labels;
    }

    private List<Label> getFinishLabels() {
        List<Label> labels = new ArrayList<>();
        labels.add(getControl("awaitname"));
        labels.add(getControl("awaitingname"));
        return labels;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The detail form's return value is read as an organization id; null means there is
        // nothing to retry, and a non-numeric value makes parseLong throw.
        Object org = closedCallBackEvent.getReturnData();
        if (org != null) {
            this.refreshClose(Long.parseLong(String.valueOf(org)));
            // The flags are reset so the panel can switch by itself again after the retry.
            this.initializeTrue();
        }
    }
}
