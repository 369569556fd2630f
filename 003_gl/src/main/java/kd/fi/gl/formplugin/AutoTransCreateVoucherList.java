/*
 * List-plugin for automatic transfer schemes that does three jobs. It turns the list's
 * voucher-generated filter into SQL joins against voucher relations for each book's current
 * period. It rewrites exported scheme entries so that assist groups, expressions and report
 * settings show as readable numbers instead of stored IDs or Base64 blobs. It blocks the
 * merge-voucher operation unless every selected scheme agrees on the settings a single voucher
 * needs. The export path collects row IDs first, resolves them in batch through the private
 * helpers, then writes the results back into the same entry objects, so the query-then-fill order
 * matters.
 */
package kd.fi.gl.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.info.ExpressionInfo;
import kd.fi.gl.interfaces.service.IBaseDataService;
import kd.fi.gl.reciprocal.AssistTypeValue;
import kd.fi.gl.util.BcmRptHelper;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 自动转账方案生成凭证列表界面插件
 */
public class AutoTransCreateVoucherList extends AbstractFinalProcessList {
    
    /**
     * Entry field holding the row key that links a scheme entry to its assist-group and expression
     * records; the export code also overwrites it with expression text.
     */
    private static final String AUTOROWID = "autorowid";
    /**
     * Filter value meaning only schemes that already have a voucher in their book's current
     * period.
     */
    private static final String FILTER_GEN_VCH = "1";
    /**
     * Filter value meaning only schemes with no voucher in their book's current period.
     */
    private static final String FILTER_NOT_GEN_VCH = "2";
    
    /**
     * Only the first "genvch" filter is pulled out and replaced; any value other than "1" or "2"
     * removes the filter without adding a join, so all schemes are listed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> it = qFilters.iterator();
        boolean haveGenVchFilter = false;
        String genVch = "";
        while (it.hasNext()) {
            QFilter qFilter = it.next();
            String property = qFilter.getProperty();
            if ("genvch".equals(property)) {
                haveGenVchFilter = true;
                genVch = String.valueOf(qFilter.getValue());
                // The filter is removed before the join is added, so the query never tries to
                // match "genvch" as an ordinary property.
                it.remove();
                break;
            }
        }
        if (haveGenVchFilter && FILTER_GEN_VCH.equals(genVch)) {
            // The inner join keeps a scheme only when a voucher relation row exists for the book's
            // current period whose source entity is the scheme ID.
            qFilters.add(QFilter.joinSQL("gl_autotrans",
                "inner join t_bd_accountbooks tba on tba.forgid = gl_autotrans.forgid"
                    + " and tba.fbookstypeid = gl_autotrans.fbookid"
                    + " inner join t_gl_voucherrelation gvr ON tba.fcurperiodid = gvr.fperiod"
                    + " AND gl_autotrans.fid = gvr.fsrcentityid ",
                null));
        }else if (haveGenVchFilter && FILTER_NOT_GEN_VCH.equals(genVch)) {
            // The join pins each scheme to its account book, and the not-exists clause keeps
            // schemes with no voucher relation for that book's current period.
            qFilters.add(QFilter.joinSQL("gl_autotrans",
                "inner join t_bd_accountbooks tba on tba.forgid = gl_autotrans.forgid"
                    + " and tba.fbookstypeid = gl_autotrans.fbookid"
                    + " and not exists(select 1 from t_gl_voucherrelation gvr where gvr.fperiod = tba.fcurperiodid"
                    + " and gvr.fsrcentityid = gl_autotrans.fid)",
                null));
        }
        
    }
    
    /**
     * Runs in two passes over the exported schemes: the first gathers row keys, and those with
     * data source code 5 or 6 are grouped by org and book type. After batch lookups, the second
     * pass writes the assist-group text and expression text back into each entry. Report settings
     * are then decoded, their model, template and scenario IDs are resolved in batch, and each
     * setting is rewritten as "model:..;scene:..;template:..;position:..;".
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryVals = e.getQueryValues();
        // The quantity-report columns exist only on some export layouts, so the first scheme's
        // field set decides whether quantity settings are read at all; an empty export skips them.
        boolean isExportQty = queryVals.length > 0
                && ((BillEntityType)queryVals[0].getDataEntityType()).getAllFields()
                    .containsKey("qtyfrom");
        int size = queryVals.length * 2;
        List<String> rowIdList = new ArrayList<>(size);
        Map<AccountBookInfo, List<String>> bookToRowExpIdList = new HashMap<>(queryVals.length);
        for (DynamicObject queryVal : queryVals) {
            AccountBookInfo bookInfo =
                new AccountBookInfo(queryVal.getLong("org_id"), queryVal.getLong("bookstype_id"));
            DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("autotransentry");
            // Schemes sharing the same org and book type share one list, so their expression rows
            // are looked up together against one account table.
            List<String> rowExpIdList = bookToRowExpIdList.getOrDefault(bookInfo, new ArrayList<>(entryEntity.size()));
            for (DynamicObject entryRow : entryEntity) {
                String dataSourceType = entryRow.getString("datasourcetype");
                // The formula JSON is kept only for data source codes 12 and 13 and blanked for
                // every other row, so unrelated rows export an empty cell.
                if(entryRow.getDataEntityType().getProperties().get("bcmformulajson") != null
                        && !("12".equals(dataSourceType) || "13".equals(dataSourceType))){
                    entryRow.set("bcmformulajson", "");
                }
                rowIdList.add(entryRow.getString(AUTOROWID));
                if ("5".equals(dataSourceType)
                    || "6".equals(dataSourceType)) {
                    // Only rows with data source code 5 or 6 carry an expression record, so only
                    // they are sent to getExpMap.
                    rowExpIdList.add(entryRow.getString(AUTOROWID));
                }
            }
            bookToRowExpIdList.put(bookInfo, rowExpIdList);
        }
        Map<String, String> assgrpMap = getAssgrpMap(rowIdList);
        Map<String, String> expMap = getExpMap(bookToRowExpIdList);
        for (DynamicObject queryVal : queryVals) {
            DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("autotransentry");
            for (DynamicObject entryRow : entryEntity) {
                String autorowid = entryRow.getString(AUTOROWID);
                // A row with no assist-group record, or one whose description came out empty, gets
                // null here because getAssgrpMap leaves no entry for it.
                entryRow.set("assgrp", assgrpMap.get(autorowid));
                String datasourcetype = entryRow.getString("datasourcetype");
                if ("5".equals(datasourcetype)
                    || "6".equals(datasourcetype)) {
                    // For expression rows the row-key column is reused to carry the readable
                    // expression text in the export.
                    entryRow.set(AUTOROWID, expMap.get(autorowid));
                }
            }
        }
		List<String> rptSetups = new LinkedList<>();
		Arrays.stream(queryVals).map(dyo -> dyo.getDynamicObjectCollection("autotransentry"))
                .forEach(entrys -> entrys.forEach(entry -> {
                	String datasourcetype = entry.getString("datasourcetype");
                	AutoTransAmtTypeEnum amtType = AutoTransAmtTypeEnum.valueOfHash(datasourcetype);
                	if (AutoTransAmtTypeEnum.TRANS_OUT_RPT_VALUE == amtType
                			|| AutoTransAmtTypeEnum.TRANS_IN_RPT_VALUE == amtType) {
                		rptSetups.add(entry.getString("rptexp"));
                	} else {
                		// Non-report rows lose their stored report setting so the export shows
                		// nothing for them.
                		entry.set("rptexp", "");
                	}
                	if (isExportQty) {
                    	String qtyfrom = entry.getString("qtyfrom");
                    	AutoTransQtyTypeEnum qtyType =AutoTransQtyTypeEnum.valueOfHash(qtyfrom);
                    	if (AutoTransQtyTypeEnum.report == qtyType) {
                    		rptSetups.add(entry.getString("qtyrptexp"));
                    	}
                    }
                }));
        Set<Long> modelIDs = new HashSet<>();
        Set<Long> templateIDs = new HashSet<>();
        Set<Long> scenarioIDs = new HashSet<>();
        // Each setting is a Base64-serialized map; its IDs are collected into sets so each kind
        // needs a single batch lookup instead of one per row.
        rptSetups.stream().map(SerializationUtils::deSerializeFromBase64).map(Map.class::cast)
                .forEach(rptSetup -> {
                    templateIDs.add(Long.parseLong(rptSetup.get("templateid").toString()));
                    modelIDs.add(Long.parseLong(rptSetup.get("modelid").toString()));
                    scenarioIDs.add(Long.parseLong(rptSetup.get("scenarioid").toString()));
                });
        Map<Long, String> modelNumberMap = BcmRptHelper.findModelNumberByID(modelIDs);
        Map<Long, String> templateNumberMap = BcmRptHelper.findTemplateNumberByID(templateIDs);
        Map<Long, String> scenarioNumberMap = BcmRptHelper.findScenarioNumberByID(scenarioIDs);
        Arrays.stream(queryVals).map(dyo -> dyo.getDynamicObjectCollection("autotransentry"))
                .forEach(entrys -> entrys.forEach(entry -> {
                    String datasourcetype = entry.getString("datasourcetype");
                    AutoTransAmtTypeEnum amtType = AutoTransAmtTypeEnum.valueOfHash(datasourcetype);
					// The same amount-type test as the first pass decides which rows are
					// rewritten, so every setting decoded here had its IDs collected above.
					if (AutoTransAmtTypeEnum.TRANS_OUT_RPT_VALUE == amtType || AutoTransAmtTypeEnum.TRANS_IN_RPT_VALUE == amtType) {
						@SuppressWarnings("unchecked")
						Map<String, String> rptexp = (Map<String, String>) SerializationUtils
								.deSerializeFromBase64(entry.getString("rptexp"));
						// For example, modelid 10, scenarioid 20, templateid 30 and position B5
						// become "model:<number of 10>;scene:<number of 20>;template:<number of
						// 30>;position:B5;", using the numbers fetched in batch.
						String setupStr = String.format("model:%s;scene:%s;template:%s;position:%s;",
								modelNumberMap.get(Long.parseLong(rptexp.get("modelid"))),
								scenarioNumberMap.get(Long.parseLong(rptexp.get("scenarioid"))),
								templateNumberMap.get(Long.parseLong(rptexp.get("templateid"))),
								rptexp.get("position"));
						entry.set("rptexp", setupStr);
					}
                    // Quantity settings go through the same decode and format, but only when the
                    // layout has a quantity column and the row's quantity source is report.
                    if (isExportQty) {
                    	String qtyfrom = entry.getString("qtyfrom");
                    	AutoTransQtyTypeEnum qtyType =AutoTransQtyTypeEnum.valueOfHash(qtyfrom);
                    	if (AutoTransQtyTypeEnum.report == qtyType) {
                    		@SuppressWarnings("unchecked")
    						Map<String, String> rptexp = (Map<String, String>) SerializationUtils
    								.deSerializeFromBase64(entry.getString("qtyrptexp"));
    						String setupStr = String.format("model:%s;scene:%s;template:%s;position:%s;",
    								modelNumberMap.get(Long.parseLong(rptexp.get("modelid"))),
    								scenarioNumberMap.get(Long.parseLong(rptexp.get("scenarioid"))),
    								templateNumberMap.get(Long.parseLong(rptexp.get("templateid"))),
    								rptexp.get("position"));
    						entry.set("qtyrptexp", setupStr);
                    	}
                    }
                }));
    }
    
	/**
	 * Only the "glmergevoucher" operation is checked. Each selected scheme is compared with the
	 * first non-empty value seen for org plus book type, transfer type, voucher type, voucher date
	 * type and next-period reversal type. The first mismatch, or any scheme with status "D", shows
	 * a tip and cancels the operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		if ("glmergevoucher".equalsIgnoreCase(op.getOperateKey())) {
			Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
			QFBuilder qfBuilder = new QFBuilder("id", "in", pkValues);

			// Only the fields needed for the checks are loaded; the map's iteration order decides
			// which scheme sets the reference values.
			Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("gl_autotrans",
					"org,bookstype,transfertype,vouchertypeid,voucherdatetype,billstatus,billno,autoagainsttype",
					qfBuilder.toArray());

			String orgAndBookType = "";
			String transfertype = "";
			String voucherDateType = "";
			// Zero stands for "not set yet", so the first non-zero voucher type becomes the
			// reference.
			long voucherTypeId = 0;
			String autoAgainstType = "";
			for (Map.Entry<Object, DynamicObject> entry : schemes.entrySet()) {
				DynamicObject dyn = entry.getValue();
				String billStatus = dyn.getString("billstatus");
				String billNo = dyn.getString("billno");
				String orgNo = dyn.getDynamicObject("org").getString("number");
				String bookNo = dyn.getDynamicObject("bookstype").getString("number");
				// Status "D" stops the merge at once with the disabled-scheme message, naming the
				// scheme by org, book and bill number.
				if ("D".equals(billStatus)) {
					getView().showTipNotification(FinalProcessUtil.formatMessage(orgNo, bookNo, billNo,
							ResManager.loadKDString("方案已经被禁用，合并生成凭证失败。",
									"AutoTransCreateVoucherList_05", "fi-gl-formplugin",
									new Object[0])));
					args.setCancel(true);
					return;
				}
				// Org ID and book-type ID are joined into one string, so a single comparison
				// checks both together.
				String entryStr =dyn.getString("org_id") + dyn.getString("bookstype_id");
				// An empty string counts as "not set yet", so a scheme with an empty value is
				// never compared and a later non-empty value becomes the reference.
				if (StringUtils.isEmpty(orgAndBookType)) {
					orgAndBookType = entryStr;
				} else {
					if (!orgAndBookType.equals(entryStr)) {
						getView().showTipNotification(ResManager.loadKDString("当前选择的多个方案属于不同组织和账簿，无法合并生成凭证。请单独选择方案以生成凭证。",
								"AutoTransCreateVoucherList_01", "fi-gl-formplugin",
								new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				String entryType = dyn.getString("transfertype");
				if (StringUtils.isEmpty(transfertype)) {
					transfertype = entryType;
				} else {
					if (!transfertype.equals(entryType)) {
						getView().showTipNotification(
								ResManager.loadKDString("当前选择多个方案转账类型不一致，不能合并生成凭证，请重新选择。",
										"AutoTransCreateVoucherList_02", "fi-gl-formplugin",
										new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				long entryVoucherTypeId = dyn.getLong("vouchertypeid_id");
				if (voucherTypeId == 0) {
					voucherTypeId = entryVoucherTypeId;
				} else {
					if (entryVoucherTypeId != voucherTypeId) {
						getView().showTipNotification(
								ResManager.loadKDString("当前选择多个方案凭证类型不一致，不能合并生成凭证，请重新选择。",
										"AutoTransCreateVoucherList_03", "fi-gl-formplugin",
										new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				String entryVoucherDateType = dyn.getString("voucherdatetype");
				if (StringUtils.isEmpty(voucherDateType)) {
					voucherDateType = entryVoucherDateType;
				} else {
					// Differing date types are allowed only when the current period of this
					// scheme's book ends on today's date; otherwise the merge is cancelled.
					if (!voucherDateType.equals(entryVoucherDateType)) {
						QFilter qOrg = new QFilter("org.id", "=", dyn.getLong("org_id"));
						QFilter qBookType = new QFilter("bookstype.id", "=", dyn.getLong("bookstype_id"));
						DynamicObject obj = BusinessDataServiceHelper.loadSingle("gl_accountbook", "curperiod",
								new QFilter[] { qOrg, qBookType });
						Date endDate = obj.getDate("curperiod.enddate");
						SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
						// Both dates are formatted as yyyyMMdd, so only the calendar day is
						// compared and the time of day is ignored.
						if (!fmt.format(endDate).equals(fmt.format(new Date()))) {
							getView().showTipNotification(ResManager
									.loadKDString("当前选择多个方案凭证日期不一致，不能合并生成凭证，请重新选择。",
											"AutoTransCreateVoucherList_04", "fi-gl-formplugin",
											new Object[0]));
							args.setCancel(true);
							return;
						}
					}
				}
				String rowAgainstType = dyn.getString("autoagainsttype");
				if (StringUtils.isEmpty(autoAgainstType)) {
					autoAgainstType = rowAgainstType;
				} else {
					if (!autoAgainstType.equals(rowAgainstType)) {
						getView().showTipNotification(ResManager
								.loadKDString("当前选择多个方案下期自动冲销配置不一致，不能合并生成凭证，请重新选择。",
										"AutoTransCreateVoucherList_06", "fi-gl-formplugin",
										new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
		}
	}
    
    /**
     * Returns a map from expression row key to display text. It loads every expression record in
     * one cached query and resolves all their assist-group IDs at once. Then, for each book, it
     * reads the common assists of the current period's account table and builds an ExpressionInfo
     * string for each row from those shared lookups.
     */
    private Map<String, String> getExpMap(Map<AccountBookInfo, List<String>> bookToRowExpIdList) {
        List<String> rowExpIdList =
            bookToRowExpIdList.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache(
            "gl_autotransexpression", new QFilter(AUTOROWID, "in", rowExpIdList).toArray());
        Set<Long> assgrpIdSet = new HashSet<>(dyns.size());
        Map<String, DynamicObject> rowToDyn = new HashMap<>(dyns.size());
        for (DynamicObject dyn : dyns.values()) {
            // Rows without an assist group give ID 0, which analyzeAssgrpNameById maps to null
            // rather than rejecting.
            assgrpIdSet.add(dyn.getLong("assgrp_id"));
            rowToDyn.put(dyn.getString(AUTOROWID), dyn);
        }
        Map<Long, String> assistNameMap = analyzeAssgrpNameById(assgrpIdSet);
        Map<String, String> map = new HashMap<>(dyns.size());
        for (Map.Entry<AccountBookInfo, List<String>> entry : bookToRowExpIdList.entrySet()) {
            AccountBookInfo bookInfo = entry.getKey();
            long curPeriodAccountTableId =
                AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getCurPeriodId());
            // Common assists depend on the account table of each book's current period, so they
            // are fetched per book and not once for the whole export.
            List<CommonAssist> commonAssists = ComAssistTable.get(curPeriodAccountTableId).getCommonAssists();
            List<String> rowIds = entry.getValue();
            // Values are gathered across all rows of the book at once, so each common assist needs
            // a single number query per book.
            List<Map<Long, String>> collectedComAssistVal = collectComAssistVal(commonAssists, rowIds, rowToDyn);
            rowIds.forEach(rowId -> {
                String s = map.put(rowId, new ExpressionInfo(rowToDyn.get(rowId), assistNameMap, commonAssists, collectedComAssistVal).toString());
            });
        }
        return map;
    }
    
    /**
     * Returns one map per common assist, in the same order as commonAssists, from base-data ID to
     * number. For index 0 it reads field "comassist1" of every row and queries that assist's
     * value-source entity for those IDs. An empty assist list gives an empty result.
     */
    private List<Map<Long, String>> collectComAssistVal(List<CommonAssist> commonAssists, List<String> rowIds,
        Map<String, DynamicObject> rowToDyn) {
        List<Map<Long, String>> res = new ArrayList<>(commonAssists.size());
        for (int i = 0; i < commonAssists.size(); i++) {
            List<Long> comAssistVal = new ArrayList<>();
            String comAssistKey = "comassist" + (i + 1);
            rowIds.forEach(row -> {
                // Every row key passed in must have a loaded expression record, since the lookup
                // result is used without a null check.
                comAssistVal.addAll(rowToDyn.get(row).getDynamicObjectCollection(comAssistKey)
                    .stream()
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id"))
                    .collect(Collectors.toList()));
            });
            Map<Long, String> comAssistIdToNum = new HashMap<>();
            // The data set is opened in try-with-resources so it is closed even if reading a row
            // fails.
            try (DataSet comAssist1Ds = QueryServiceHelper.queryDataSet(
                "kd.fi.gl.formplugin.AutoTransCreateVoucherList.collectComAssistVal", commonAssists.get(i).getValueSource(),
                "id,number", new QFilter("id", "in", comAssistVal).toArray(), null)) {
                for (Row row : comAssist1Ds) {
                    comAssistIdToNum.put(row.getLong("id"), row.getString("number"));
                }
            }
            res.add(comAssistIdToNum);
        }
        return res;
    }
    
    /**
     * Builds a map from assist-group row key to text such as "Dept:01,02;Memo:a,b". Manual-text
     * values are used directly. Base-data values are converted to numbers in one batch call per
     * entry. Semicolons inside manual text become commas so they cannot be read as entry
     * separators, and the trailing semicolon is dropped.
     */
    private Map<String, String> getAssgrpMap(List<String> rowIdList) {
        Map<String, String> map = new HashMap<>(rowIdList.size());
        Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp",
            new QFilter("assgrprow", "in", rowIdList).toArray());
        for (Map.Entry<Object, DynamicObject> result : results.entrySet()) {
            DynamicObject dyn = result.getValue();
            String assgrprow = dyn.getString("assgrprow");
            StringBuilder desc = new StringBuilder();
            DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String name = entry.getDynamicObject("fieldname").getString("name");
                String valueType = entry.getDynamicObject("fieldname").getString("valuetype");
                if (AssistValueType.isManualTxt(valueType)) {
                    desc.append(name).append(":").append(entry.getString("txtval").replaceAll(";", ",")).append(";");
                } else {
 					DynamicObject valuesource = entry.getDynamicObject("fieldname").getDynamicObject("valuesource");
                	// Non-text entries without a value source cannot be turned into numbers and
                	// are left out of the text.
                	if(valuesource == null) {
						continue;
					}
                	String fieldnumber=valuesource.getString("number");
                    DynamicObjectCollection values = entry.getDynamicObjectCollection("value");
                    Set<Long> ids = values.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    Map<Long, String> assgrpNumberMap = GLServiceFactory.getService(IBaseDataService.class).batchGetNumberById(fieldnumber, ids);
                    // An entry with no selected values adds nothing, not even its name.
                    if (!values.isEmpty()) {
                        desc.append(name).append(':');
                        for (int i = 0; i < values.size(); i++) {
                            DynamicObject value = values.get(i);
                            String number = assgrpNumberMap.get(value.getLong("fbasedataid_id"));
                            desc.append(number).append(',');
                        }
                        // Removes the comma after the last number before the entry's closing
                        // semicolon.
                        desc.deleteCharAt(desc.length() - 1);
                        desc.append(';');
                    }
                }
            }
            // A group that produced no text gets no map entry, so the caller sets a null assist
            // group for it.
            if(!StringUtils.isEmpty(desc)) {
            	map.put(assgrprow, desc.toString().substring(0, desc.length() - 1));
            }
        }
        return map;
    }

	/**
	 * Returns a map from assist-group ID to text joined with "|", or null when the ID set is null
	 * or empty. Base-data values are grouped by entity so each entity needs only one number query.
	 * Text values reuse the AssistTypeValue entity slot to hold the text itself, which never
	 * matches an entity key below and so is printed as "type name:text". A non-zero ID with no
	 * values throws, while ID 0 maps to null.
	 */
	private static Map<Long, String> analyzeAssgrpNameById(Set<Long> assgrpIdSet) {
		if (assgrpIdSet == null || assgrpIdSet.size() == 0) {
			return null;
		}
		// assistTypeValueMap: {assgrpId, [AssistTypeValue...]}
		Map<Long, List<AssistTypeValue>> assistTypeValueMap = new HashMap<>();
		// {assistentity, [assvalID...]}
		Map<String, Set<Long>> entityQFilterMap = new HashMap<>();
		DataSet resultDs = queryResultDs(assgrpIdSet);
		try {
			if (resultDs != null) {
				for (Row row : resultDs) {
					Long assgrpId = row.getLong("hg");
					String assEntity = row.getString("valuesource");
					Long assval = row.getLong("assval");
					// 核算类型没有valuesource则跳过不处理
					if (assEntity == null) {
						continue;
					}
					// Values from an assistant-data group are looked up in the detail entity,
					// since that is where the numbers are read from.
					assEntity = "bos_assistantdatagroup".equals(assEntity) ? "bos_assistantdata_detail" : assEntity;
					if (entityQFilterMap.containsKey(assEntity)) {
						entityQFilterMap.get(assEntity).add(assval);
					} else {
						Set<Long> assvalSet = new HashSet<>();
						assvalSet.add(assval);
						entityQFilterMap.put(assEntity, assvalSet);
					}

					String asstypeName = row.getString("name");
					// AssistTypeValue核算维度类
					AssistTypeValue atv = new AssistTypeValue(assEntity, assval, asstypeName);
					if (assistTypeValueMap.containsKey(assgrpId)) {
						assistTypeValueMap.get(assgrpId).add(atv);
					} else {
						List<AssistTypeValue> atvList = new ArrayList<>();
						atvList.add(atv);
						assistTypeValueMap.put(assgrpId, atvList);
					}
				}
			}
		} finally {
			if (resultDs != null) {
				resultDs.close();
			}
		}
		// The text query runs after the base-data query has been read and closed, and adds its
		// values to the same per-group lists.
		DataSet resultDs1 = queryResultDsTxt(assgrpIdSet);
		try {
			if (resultDs1 != null) {
				for (Row row : resultDs1) {
					Long assgrpId = row.getLong("hg");
					// 自定义类型，存储的是固定文本，所以是String类型
					String assval = row.getString("assval");
					String asstypeName = row.getString("name");
					// AssistTypeValue核算维度类
					AssistTypeValue atv = new AssistTypeValue(assval, null, asstypeName);
					if (assistTypeValueMap.containsKey(assgrpId)) {
						assistTypeValueMap.get(assgrpId).add(atv);
					} else {
						List<AssistTypeValue> atvList = new ArrayList<>();
						atvList.add(atv);
						assistTypeValueMap.put(assgrpId, atvList);
					}
				}
			}
		} finally {
			if (resultDs1 != null) {
				resultDs1.close();
			}
		}

		// resultMap: {assistentity, {assvalID: assvalNumber}}
		Map<String, Map<Long, String>> resultMap = new HashMap<>(entityQFilterMap.size());
		for (Map.Entry<String, Set<Long>> entry : entityQFilterMap.entrySet()) {
			Set<Long> assvalSet = entry.getValue();
			Map<Long, String> entityResult = new HashMap<>();
			QFilter idFilter = new QFilter("id", "in", assvalSet);
			// One query per value-source entity, covering all value IDs collected for that entity.
			DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.analyzeAssgrpNameById", entry.getKey(),
					"id,number", idFilter.toArray(), null);
			try {
				if (ds != null) {
					for (Row row : ds) {
						entityResult.put(row.getLong("id"), row.getString("number"));
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
			resultMap.put(entry.getKey(), entityResult);
		}

		Map<Long, String> assistNameMap = new HashMap<>();
		for (Long assgrpId : assgrpIdSet) {
			List<AssistTypeValue> atvList = assistTypeValueMap.get(assgrpId);
			if (atvList == null || atvList.size() == 0) {
				if (assgrpId != 0L) {
					throw new KDBizException(String.format(ResManager.loadKDString("ID为“%s”的核算维度不存在。", "AutoTransCreateVoucherList_0", "fi-gl-formplugin", new Object[0]), assgrpId));
				} else {
					assistNameMap.put(assgrpId, null);
				}
			} else {
				List<String> assValNameList = new ArrayList<>();
				for (AssistTypeValue atv : atvList) {
					// A base-data value whose number was not found keeps a null name and is
					// dropped from the text, so a group can come out with fewer parts than it has
					// values.
					if (resultMap.get(atv.getAssEntity()) != null) {
						String assvalName = resultMap.get(atv.getAssEntity()).get(atv.getAssval());
						atv.setAssvalName(assvalName);
						// assvalName为空，说明核算列表中没有此条核算维度
						if (atv.getAssvalName() != null) {
							assValNameList.add(atv.toString());
						}
					} else {
						// Reached for text values, whose entity slot holds the text, so the output
						// is the type name, a colon and the text.
						assValNameList.add(atv.getAsstypeName() + ":" + atv.getAssEntity());
					}
				}
				assistNameMap.put(assgrpId, String.join("|", assValNameList));
			}
		}
		return assistNameMap;
	}
	
	/**
	 * 查询基础资料类核算维度值
	 */
	private static DataSet queryResultDs(Set<Long> assgrpIdSet) {
		String selectFields = "hg, asstype, assval";
		QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
		DataSet glAssistDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_gl",
				"gl_assist_bd", selectFields, idFilter.toArray(), null);

		String asstacttypeSelectFields = "flexfield, name, valuesource";
		DataSet asstypeDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_bd",
				"bd_asstacttype", asstacttypeSelectFields, null, null);

		DataSet resultDs = glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield")
				.select(new String[] { "hg", "asstype", "assval" }, new String[] { "name", "valuesource" }).finish();
		return resultDs;
	}

	/**
	 * 自定义文本
	 */
	private static DataSet queryResultDsTxt(Set<Long> assgrpIdSet) {
		String selectFields = "hg, asstype, assval";
		QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
		DataSet glAssistDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_gl",
				"gl_assist_txt", selectFields, idFilter.toArray(), null);

		String asstacttypeSelectFields = "flexfield, name, valuesource";
		DataSet asstypeDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_bd",
				"bd_asstacttype", asstacttypeSelectFields, null, null);

		DataSet resultDs = glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield")
				.select(new String[] { "hg", "asstype", "assval" }, new String[] { "name", "valuesource" }).finish();
		return resultDs;
	}

}
