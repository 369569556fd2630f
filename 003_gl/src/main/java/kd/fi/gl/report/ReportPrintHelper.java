/*
 * Builds the printable form of general-ledger reports. getDefaultTemplateId picks a print template
 * in a fixed order: the user's personal print setting, then an enabled preferred printing scheme,
 * then the default template in the print management tool. Most methods copy values from a report
 * row into a print row, which is either a DynamicObject or a DataRowSet of TextField cells,
 * turning them into display text such as formatted dates, currency amounts, localized debit/credit
 * words and names of base data. Auxiliary (flex) fields take two passes: handleFlexFields or
 * handleDateFlexFields first write the raw JSON value and gather it into a caller-owned set or
 * table, and after every row is filled, handleFlexIntoToStr, handleFlexIntoToStrNew or
 * handleDateFlexIntoToStr resolve all gathered ids in batch and rewrite the cells. The remaining
 * methods filter field lists and add dynamic comassist columns to the print grid, sized from the
 * open report's list model.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.vo.NameHistoryVO;

public class ReportPrintHelper {

	private static final Log LOG = LogFactory.getLog(ReportPrintHelper.class);
	/**
	 * Appended to the form id to form the user-config key of the personal print setting;
	 * getPrintSetting and getPageNumType both build the key this way, so they read the same stored
	 * entry.
	 */
	private static final String CFG_SUFFIX = "_printsetting";

	/**
	 * Each later source is consulted only while the id found so far is still empty by
	 * ObjectUtils.isEmpty, so a blank template id in the personal setting falls through to the
	 * scheme and then to the management tool. When every source misses, the result comes from the
	 * last lookup, which gives an empty string when no default row exists.
	 */
	public static Object getDefaultTemplateId(String formId)
	{

		// 个人打印设置
		Object dTemplateId = null;
		// Never null: an empty map comes back when the user has stored no setting for this form.
		Map<String, Object> printSetting = getPrintSetting(formId);
		if (!printSetting.isEmpty())
		{
			dTemplateId = printSetting.get("templateid");
		}

		// 打印方案
		if (ObjectUtils.isEmpty(dTemplateId))
		{
			DynamicObject preferenceScheme = getEnableScheme(formId);
			if (preferenceScheme != null)
			{
				// The scheme's "defaultprinter" value is taken as the template id.
				dTemplateId = preferenceScheme.get("defaultprinter");
			}
		}
		// 打印管理（工具）
		if (ObjectUtils.isEmpty(dTemplateId)) {
			dTemplateId = getDefaulttplInManangeTool(formId);
		}
		return dTemplateId;
	}

	/**
	 * 获取用户个人打印设置信息
	 *
	 * @return 配置信息
	 */
	private static Map<String, Object> getPrintSetting(String formId) {

		// Starts as an empty map so callers can test isEmpty without a null check when nothing is
		// stored.
		Map<String, Object> myPrintSetting = new HashMap<>();

		String configKey = formId + CFG_SUFFIX;
		// The context user id is a string; Long.parseLong throws NumberFormatException if it is
		// not a plain number.
		String userId = RequestContext.get().getUserId();
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
		if (StringUtils.isNotBlank(settingData)) {
			// The stored JSON becomes a plain map; getDefaultTemplateId reads its "templateid"
			// entry.
			myPrintSetting = SerializationUtils.fromJsonString(settingData, Map.class);
		}
		return myPrintSetting;
	}

	/**
	 * 获取优先模板方案
	 *
	 * @param formId
	 *            业务单据标识
	 */
	private static DynamicObject getEnableScheme(String formId) {
		DynamicObject scheme = null;
		// Only schemes for this form that are both marked as preference and enabled are loaded.
		QFilter[] filters = new QFilter[] { new QFilter("billformid", "=", formId),
				new QFilter("ispreference", "=", true), new QFilter("enable", "=", true) };
		Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(
				"bos_printingscheme", filters);
		if (!schemes.isEmpty()) {
			// If several schemes match, the one returned is whichever the loaded map yields first,
			// so the choice follows that map's iteration order.
			Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
			if (firstScheme.isPresent()) {
				scheme = firstScheme.get();
			}
		}
		return scheme;
	}

	private static String getDefaulttplInManangeTool(String formId) {
		// Stays an empty string when the tool has no default, enabled template for the form.
		String tplId = "";
		final QFilter[] qFilters = new QFilter[] { new QFilter("billformid", "=", formId),
				new QFilter("isdefault", "=", true), new QFilter("enable", "=", true) };
		// Only the template id column is read from the single matching management row.
		DynamicObject defaultObj = QueryServiceHelper.queryOne("bas_manageprinttpl",
				"printtplid.id", qFilters);
		if (defaultObj != null) {
			tplId = (String) defaultObj.get("printtplid.id");
		}
		return tplId;
	}

	/**
	 * Each key becomes a String property with an empty-string default, so print rows built from
	 * this type can take formatted text for every listed column.
	 */
	public static void registerStringProperty(DynamicObjectType dt, String... fieldKeys) {
		for (String fieldKey : fieldKeys) {
			dt.registerProperty(fieldKey, String.class, "", false);
		}
	}

	/**
	 * Same registration for several groups of keys at once, walked group by group in the given
	 * order.
	 */
	public static void registerStringProperty(DynamicObjectType dt, String[]... allFieldKeys) {
		for (String[] fieldKeys : allFieldKeys) {
			for (String fieldKey : fieldKeys) {
				dt.registerProperty(fieldKey, String.class, "", false);
			}
		}
	}

	/**
	 * Keeps the keys whose first segment exists as a property of the row's type, in the given
	 * order; a dotted key such as "account.name" is checked by "account" but returned whole. Keys
	 * whose property is absent are dropped without error, which lets every handler below take a
	 * full column list and still work on reports whose rows lack some of the columns.
	 */
	private static List<String> existProperty(DynamicObject rowData, String... fieldKeys) {
		DataEntityPropertyCollection properties = rowData.getDataEntityType().getProperties();
		List<String> existFieldKeys = new ArrayList<>(fieldKeys.length);
		for (String fieldKey : fieldKeys) {
			String key = fieldKey;
			if (fieldKey.contains(".")) {
				String[] split = fieldKey.split("\\.");
				key = split[0];
			}
			IDataEntityProperty property = properties.get(key);
			if (property != null) {
				existFieldKeys.add(fieldKey);
			}
		}
		return existFieldKeys;
	}

	public static void handleStringFields(DynamicObject rowData, DynamicObject printRow,
										  String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			// A null value is written as null here; the DataRowSet overload turns it into an empty
			// string instead.
			printRow.set(fieldKey, rowData.getString(fieldKey));
		}
	}

	public static void handleStringFields(DynamicObject rowData, DataRowSet printRow,
										  String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			// TextField gets an empty string for a null value so the cell is never built on null.
			printRow.add(fieldKey,
					new TextField(null == rowData.getString(fieldKey) ? "" : rowData.getString(fieldKey)));
		}
	}

	/**
	 * Gathers the non-null values in key order and joins them with the separator; if every value
	 * is null the target field is left untouched. Unlike most handlers, the keys are not filtered
	 * through existProperty. Example: "1001" and "Cash" with separator " " give "1001 Cash".
	 */
	public static void handleStringJointField(DynamicObject rowData, DynamicObject printRow,
			String printRowField, String jointStr, String... jointFieldKeys) {
		List<String> jointStrs = new ArrayList<>(jointFieldKeys.length);
		for (String fieldKey : jointFieldKeys) {
			String rowDataStr = rowData.getString(fieldKey);
			if (rowDataStr != null) {
				jointStrs.add(rowDataStr);
			}
		}
		if (!jointStrs.isEmpty()) {
			printRow.set(printRowField, String.join(jointStr, jointStrs));
		}
	}

	public static void handleStringJointField(DynamicObject rowData, DataRowSet printRow,
			String printRowField, String jointStr, String... jointFieldKeys) {
		List<String> jointStrs = new ArrayList<>(jointFieldKeys.length);
		for (String fieldKey : jointFieldKeys) {
			String rowDataStr = rowData.getString(fieldKey);
			if (rowDataStr != null) {
				jointStrs.add(rowDataStr);
			}
		}
		if (!jointStrs.isEmpty()) {
			printRow.add(printRowField, new TextField(String.join(jointStr, jointStrs)));
		}
	}

	/**
	 * Copies the raw Date, leaving formatting to the print template.
	 */
	public static void handleDateFields(DynamicObject rowData, DynamicObject printRow,
										String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			printRow.set(fieldKey, rowData.getDate(fieldKey));
		}
	}

	/**
	 * Null dates are skipped, so the print field keeps whatever value it had.
	 */
	public static void handleDateFields(DynamicObject rowData, DynamicObject printRow,
			Format timeFormat, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			Date date = rowData.getDate(fieldKey);
			if (date != null) {
				printRow.set(fieldKey, timeFormat.format(date));
			}
		}
	}

	public static void handleDateFields(DynamicObject rowData, DataRowSet printRow,
			Format timeFormat, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			Date date = rowData.getDate(fieldKey);
			if (date != null) {
				printRow.add(fieldKey, new TextField(timeFormat.format(date)));
			}
		}
	}

	/**
	 * Precision and symbol come from the currency object the row references through currenyField;
	 * with no currency the amount gets zero minimum fraction digits and an empty symbol. The
	 * caller's FormatObject is changed in place, so it keeps this row's settings after the call.
	 */
	public static void handleAmountFields(DynamicObject rowData, DynamicObject printRow,
			FormatObject fobj, String currenyField, boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			String signStr = "";
			int amtprecision = 0;
			DynamicObject curDyn = rowData.getDynamicObject(currenyField);
			if (curDyn != null) {
				amtprecision = curDyn.getInt("amtprecision");
				signStr = curDyn.getString("sign");
			}
			fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
			fobj.getCurrencyFormat().setCurrencySymbols(signStr);
			// The format is built only after precision and symbol are set, so these three steps
			// must stay in this order.
			Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				// Zero suppression uses compareTo, so 0, 0.00 and -0 all count as zero. Example:
				// with showZero false, 0.00 leaves the cell unset while -5 is printed.
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.set(fieldKey, format.format(b));
				}
			}
		}
	}

	/**
	 * DataRowSet form of the currency handler; precision, symbol and zero rules are the same, and
	 * the caller's FormatObject is changed the same way.
	 */
	public static void handleAmountFields(DynamicObject rowData, DataRowSet printRow,
			FormatObject fobj, String currenyField, boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			String signStr = "";
			int amtprecision = 0;
			DynamicObject curDyn = rowData.getDynamicObject(currenyField);
			if (curDyn != null) {
				amtprecision = curDyn.getInt("amtprecision");
				signStr = curDyn.getString("sign");
			}
			fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
			fobj.getCurrencyFormat().setCurrencySymbols(signStr);
			Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.add(fieldKey, new TextField(format.format(b)));
				}
			}
		}
	}

	/**
	 * Numbers use the FormatObject's number settings exactly as given, with no currency precision
	 * or symbol.
	 */
	public static void handleDecimalFields(DynamicObject rowData, DynamicObject printRow,
			FormatObject fobj, boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.set(fieldKey, format.format(b));
				}
			}
		}
	}

	public static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow,
			FormatObject fobj, boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal b = rowData.getBigDecimal(fieldKey);
				if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.add(fieldKey, new TextField(format.format(b)));
				}
			}
		}
	}

	/**
	 * Direction codes: "1" prints the debit word, "-1" the credit word and any other non-null
	 * value the balanced word, each loaded as a localized resource; a null code leaves the cell
	 * unset.
	 */
	public static void handleDcFields(DynamicObject rowData, DynamicObject printRow,
									  String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			String dc = rowData.getString(fieldKey);
			if (dc != null) {
				dc = dc.equals("1") ? ResManager.loadKDString("借", "ReportPrintHelper_0", "fi-gl-formplugin") : (dc.equals("-1") ? ResManager.loadKDString("贷", "ReportPrintHelper_1", "fi-gl-formplugin") : ResManager.loadKDString("平", "ReportPrintHelper_2", "fi-gl-formplugin"));
				printRow.set(fieldKey, dc);
			}
		}
	}

	public static void handleDcFields(DynamicObject rowData, DataRowSet printRow,
			String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			String dc = rowData.getString(fieldKey);
			if (dc != null) {
				dc = dc.equals("1") ? ResManager.loadKDString("借", "ReportPrintHelper_0", "fi-gl-formplugin") : (dc.equals("-1") ? ResManager.loadKDString("贷", "ReportPrintHelper_1", "fi-gl-formplugin") : ResManager.loadKDString("平", "ReportPrintHelper_2", "fi-gl-formplugin"));
				printRow.add(fieldKey, new TextField(dc));
			}
		}
	}

	/**
	 * Prints the BigDecimal's own text with its stored scale and no grouping, so 1.50 prints as
	 * "1.50".
	 */
	public static void handleQtyFields(DynamicObject rowData, DynamicObject printRow,
			boolean showZero, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			BigDecimal qty = rowData.getBigDecimal(fieldKey);
			if (qty != null && (showZero || qty.compareTo(BigDecimal.ZERO) != 0)) {
				printRow.set(fieldKey, qty + "");
			}
		}
	}

	/**
	 * Fraction digits come from the measure unit's "precision"; with no unit on the row the
	 * minimum stays at 10. The caller's FormatObject number format is changed in place before the
	 * format is built.
	 */
	public static void handleQtyFields(DynamicObject rowData, DynamicObject printRow,
			boolean showZero, String measureunitField, FormatObject fobj, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			int minimumFractionDigits = 10;
			DynamicObject measureunitDyn = rowData.getDynamicObject(measureunitField);
			if (measureunitDyn != null) {
				minimumFractionDigits = measureunitDyn.getInt("precision");
			}
			fobj.getNumberFormat().setMinimumFractionDigits(minimumFractionDigits);
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal qty = rowData.getBigDecimal(fieldKey);
				if (qty != null && (showZero || qty.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.set(fieldKey, format.format(qty));
				}
			}
		}
	}

	public static void handleQtyFields(DynamicObject rowData, DataRowSet printRow,
			boolean showZero, String measureunitField, FormatObject fobj, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		if (!existPropertys.isEmpty()) {
			int minimumFractionDigits = 10;
			DynamicObject measureunitDyn = rowData.getDynamicObject(measureunitField);
			if (measureunitDyn != null) {
				minimumFractionDigits = measureunitDyn.getInt("precision");
			}
			fobj.getNumberFormat().setMinimumFractionDigits(minimumFractionDigits);
			Format format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
			for (String fieldKey : existPropertys) {
				BigDecimal qty = rowData.getBigDecimal(fieldKey);
				if (qty != null && (showZero || qty.compareTo(BigDecimal.ZERO) != 0)) {
					printRow.add(fieldKey, new TextField(format.format(qty)));
				}
			}
		}
	}

	/**
	 * Prints the "name" of the single base-data object chosen in the filter; no selection leaves
	 * the field unset.
	 */
	public static void handleBaseDataFilterInfo(FilterInfo filterInfo, DynamicObject printDyn,
			String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObject filterObj = filterInfo.getDynamicObject(itemKey);
			if (filterObj != null) {
				printDyn.set(itemKey, filterObj.getString("name"));
			}
		}
	}

	/**
	 * Names of the selected objects are joined with a full-width semicolon and the one trailing
	 * separator removed; null entries are skipped. Example: two selections named A and B give
	 * "A；B", and an empty selection gives "".
	 */
	public static void handleMulBaseDataFilterInfo(FilterInfo filterInfo, DynamicObject printDyn,
			String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObjectCollection vals = filterInfo.getDynamicObjectCollection(itemKey);
			if (vals != null) {
				StringBuilder sb = new StringBuilder();
				for (DynamicObject val : vals) {
					if (val != null) {
						sb.append(val.getString("name"));
						sb.append("；");
					}
				}
				// 去掉末尾的分隔符
				printDyn.set(itemKey, sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
			}
		}
	}

	public static void handleBaseDataFilterInfo(FilterInfo filterInfo, DataRowSet printDyn,
			String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObject filterObj = filterInfo.getDynamicObject(itemKey);
			if (filterObj != null) {
				printDyn.add(itemKey, new TextField(filterObj.getString("name")));
			}
		}
	}

	/**
	 * Writes the selected object's "id" rather than its name.
	 */
	public static void handleAccountBaseDataFilterInfo(FilterInfo filterInfo, DataRowSet dataRowSet,
											  String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObject filterObj = filterInfo.getDynamicObject(itemKey);
			if (filterObj != null) {
				dataRowSet.add(itemKey, new TextField(filterObj.getString("id")));
			}
		}
	}

	public static void handleMulBaseDataFilterInfo(FilterInfo filterInfo, DataRowSet printDyn,
			String... filterItems) {
		for (String itemKey : filterItems) {
			DynamicObjectCollection vals = filterInfo.getDynamicObjectCollection(itemKey);
			if (vals != null) {
				StringBuilder sb = new StringBuilder();
				for (DynamicObject val : vals) {
					if (val != null) {
						sb.append(val.getString("name"));
						sb.append("；");
					}
				}
				// 去掉末尾的分隔符
				printDyn.add(itemKey, new TextField(sb.length() > 0 ? sb.substring(0, sb.length() - 1) : ""));
			}
		}
	}

	/**
	 * Null filter dates are skipped, leaving the field unset.
	 */
	public static void handleDateFilterInfo(FilterInfo filterInfo, DynamicObject printDyn,
			Format timeFormat, String... filterItems) {
		for (String field : filterItems) {
			Date date = filterInfo.getDate(field);
			if (date != null) {
				printDyn.set(field, timeFormat.format(date));
			}
		}
	}

	public static void handleDateFilterInfo(FilterInfo filterInfo, DataRowSet printDyn,
			Format timeFormat, String... filterItems) {
		for (String field : filterItems) {
			Date date = filterInfo.getDate(field);
			if (date != null) {
				printDyn.add(field, new TextField(timeFormat.format(date)));
			}
		}
	}

	/**
	 * The flex value is a JSON string mapping each auxiliary type to a value id. It is printed raw
	 * and added to hgValueSet so that handleFlexIntoToStr can later resolve every id in one batch
	 * and overwrite these cells with names.
	 */
	public static void handleFlexFields(DynamicObject rowData, DynamicObject printRow,
			Set<String> hgValueSet, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			DynamicObject assgrpDyn = rowData.getDynamicObject(fieldKey);
			if (assgrpDyn != null) {
				String valueStr = assgrpDyn.getString("value");
				hgValueSet.add(valueStr);
				printRow.set(fieldKey, valueStr);
			}
		}
	}

	public static void handleFlexFields(DynamicObject rowData, DataRowSet printRow,
			Set<String> hgValueSet, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			DynamicObject assgrpDyn = rowData.getDynamicObject(fieldKey);
			if (assgrpDyn != null) {
				String valueStr = assgrpDyn.getString("value");
				hgValueSet.add(valueStr);
				printRow.add(fieldKey, new TextField(valueStr));
			}
		}
	}

	/**
	 * Groups the raw flex JSON by the row's "orgname_id" and "bookeddate" so names can later be
	 * resolved per organization and date; handleDateFlexIntoToStr reads this table.
	 */
	public static void handleDateFlexFields(DynamicObject rowData, DataRowSet printRow,
			Table<Long, Date, Set<String>> orgBookedDateAssgrp, String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		for (String fieldKey : existPropertys) {
			DynamicObject assgrpDyn = rowData.getDynamicObject(fieldKey);
			if (assgrpDyn != null) {
				String valueStr = assgrpDyn.getString("value");
				Set<String> assgrpValueSet = orgBookedDateAssgrp.get(rowData.getLong("orgname_id"),
						rowData.getDate("bookeddate"));
				// A missing or empty bucket is replaced with a new set stored back into the table,
				// so later rows of the same org and date add to it.
				if (CollectionUtils.isEmpty(assgrpValueSet)) {
					assgrpValueSet = new HashSet<>(32);
					orgBookedDateAssgrp.put(rowData.getLong("orgname_id"), rowData.getDate("bookeddate"),
							assgrpValueSet);
				}
				assgrpValueSet.add(valueStr);
				printRow.add(fieldKey, new TextField(valueStr));
			}
		}
	}

	/**
	 * 辅助项数据转字符串显示
	 *
	 * @param printRows
	 *            主数据
	 * @param hgValueSet
	 *            辅助项数据
	 */
	public static void handleFlexIntoToStr(List<DynamicObject> printRows, Set<String> hgValueSet,
			String... flexFields) {
		// Each flex cell's JSON is rewritten entry by entry as "type name:value name". A value
		// whose type has its own map but an unknown id prints as empty; a type without its own map
		// falls back to the "assist" map, where an unknown id prints as the raw id, and without
		// that map the raw value is printed. Example: {"f0001":"123"} with type name "Customer"
		// and 123 mapped to "ABC" becomes "Customer:ABC".
		Map<Object, Map<String, String>> flexToValueToName = getHgToValueBd(hgValueSet);
		Map<String, String> flexfieldToName = flexToValueToName.get("name");
		for (DynamicObject printRow : printRows) {
			for (String fieldKey : flexFields) {
				String ass = printRow.getString(fieldKey);
				if (!StringUtils.isBlank(ass)) {
					JSONObject valueJson = JSONObject.parseObject(ass);
					StringBuilder itemsStr = new StringBuilder();
					for (Map.Entry<String, Object> map : valueJson.entrySet()) {
						String key = map.getKey();
						String value = map.getValue().toString();
						String name = flexfieldToName.get(key);
						if (name != null) {
							itemsStr.append(name).append(":");
						}
						Map<String, String> valueToName = flexToValueToName.get(key);
						String valueStr;
						if (valueToName != null) {
							valueStr = valueToName.get(value) != null ? valueToName.get(value) : "";
						} else {
							valueToName = flexToValueToName.get("assist");
							if (valueToName != null) {
								valueStr = valueToName.get(value) != null ? valueToName.get(value) : value;
							} else {
								valueStr = value;
							}
						}
						// Each item ends with " \n" so several auxiliary types print on separate
						// lines.
						itemsStr.append(valueStr).append(" \n");
					}
					// Cuts the two trailing characters of the final " \n".
					printRow.set(fieldKey, itemsStr.substring(0, itemsStr.length() - 2));
				}
			}
		}
	}

	/**
	 * Resolves names for one organization as of a date, then rewrites the rows' flex cells. Only
	 * the first date key in the map's iteration is used as the lookup prefix for every row, and an
	 * empty map makes next() throw NoSuchElementException.
	 */
	public static void handleFlexIntoToStrNew(Long orgId, List<DataRowSet> printRows, Format timeFormat,
			Map<Date, Set<String>> bookedDateHgMap, String... flexFields) {
		Map<Object, Map<String, String>> flexToValueToName = getHgToValueBd(orgId, timeFormat, bookedDateHgMap);
		String datePrefix = timeFormat.format(bookedDateHgMap.keySet().iterator().next());
		fillPrintRows(orgId, printRows, datePrefix, flexToValueToName, flexFields);
	}

	/**
	 * Same rewriting as handleFlexIntoToStr, but value maps are looked up by an "org_date_flex"
	 * key. An empty org or date prefix is filled from the row's own "org" or "bookeddate" field
	 * value, so in that mode a match needs the row's text to equal the org id and the timeFormat
	 * output used when the maps were built. Example: org 100, formatted date D and flex f0001 look
	 * up "100_D_f0001".
	 */
	private static void fillPrintRows(Long orgId, List<DataRowSet> printRows, String datePrefix,
			Map<Object, Map<String, String>> flexToValueToName, String[] flexFields) {
		Map<String, String> flexfieldToName = flexToValueToName.get("name");
		String orgPrefix = "";
		if (orgId != null) {
			orgPrefix = orgId.toString();
		}
		for (DataRowSet printRow : printRows) {
			for (String fieldKey : flexFields) {
				// A missing field or a blank value is skipped, so cells without flex data stay as
				// they are.
				String ass = printRow.getField(fieldKey) == null ? null : (String) printRow.getField(fieldKey).getValue();
				if (!StringUtils.isBlank(ass)) {
					JSONObject valueJson = JSONObject.parseObject(ass);
					StringBuilder itemsStr = new StringBuilder();
					for (Map.Entry<String, Object> map : valueJson.entrySet()) {
						String key = map.getKey();
						String value = map.getValue().toString();
						String name = flexfieldToName.get(key);
						if (name != null) {
							itemsStr.append(name).append(":");
						}
						String flexKey = String.format("%s_%s_%s",
								StringUtils.isEmpty(orgPrefix)
										? (printRow.getField("org") == null ? null : printRow.getField("org").getValue())
										: orgPrefix,
								StringUtils.isEmpty(datePrefix)
										? (printRow.getField("bookeddate") == null ? null : printRow.getField("bookeddate").getValue())
										: datePrefix, key);

						// When no org/date-specific map exists, the code falls back to the
						// "assist" map as below.
						Map<String, String> valueToName = flexToValueToName.get(flexKey);
						String valueStr;
						if (valueToName != null) {
							// A matched type map with an unknown id prints empty, while the assist
							// fallback below prints the raw id instead.
							valueStr = valueToName.get(value) != null ? valueToName.get(value) : "";
						} else {
							valueToName = flexToValueToName.get("assist");
							if (valueToName != null) {
								valueStr = valueToName.get(value) != null ? valueToName.get(value) : value;
							} else {
								valueStr = value;
							}
						}
						itemsStr.append(valueStr).append(" \n");
					}
					// Replaces the raw JSON cell with the joined text, dropping the last " \n".
					printRow.add(fieldKey, new TextField(itemsStr.substring(0, itemsStr.length() - 2)));
				}
			}
		}
	}

	/**
	 * 辅助项数据转字符串显示
	 *
	 * @param printRows
	 *            主数据
	 */
	public static void handleDateFlexIntoToStr(List<DataRowSet> printRows, Format timeFormat,
			Table<Long, Date, Set<String>> orgBookedDateAssgrp, String... flexFields) {
		// 构建新的map,替换掉需要带上组织id,日期
		Map<Object, Map<String, String>> allFlexToValueToName = new HashMap<>(64);
		// Shared buckets for type names and assistant data are created up front so the merge below
		// can call putAll on them.
		allFlexToValueToName.put("name", new HashMap<>());
		allFlexToValueToName.put("assist", new HashMap<>());

		// Resolves each organization's dates separately. "name" and "assist" entries are merged
		// into the shared buckets, and every other entry is already keyed by org and formatted
		// date, so it is put directly. Empty maps are skipped.
		orgBookedDateAssgrp.rowKeySet().stream().forEach(x -> {
			Map<Date, Set<String>> bookedDateHgMap = orgBookedDateAssgrp.row(x);
			Map<Object, Map<String, String>> flexToValueToName = getHgToValueBd(x, timeFormat, bookedDateHgMap);
			flexToValueToName.entrySet().stream().forEach(entry -> {
				if (!entry.getValue().isEmpty()) {
					if (Objects.equals(entry.getKey(), "name")) {
						allFlexToValueToName.get("name").putAll(entry.getValue());
					} else if (Objects.equals(entry.getKey(), "assist")) {
						allFlexToValueToName.get("assist").putAll(entry.getValue());
					} else {
						allFlexToValueToName.put(entry.getKey(), entry.getValue());
					}
				}
			});
		});
		// Null org and empty date prefix make fillPrintRows build each row's key from that row's
		// own "org" and "bookeddate" fields.
		fillPrintRows(null, printRows, "", allFlexToValueToName, flexFields);
	}

	/**
	 * 辅助项 -> 匹配字符串数据
	 *
	 * @param hgValueSet
	 * @return map
	 */
	private static Map<Object, Map<String, String>> getHgToValueBd(Set<String> hgValueSet) {
		// Returns maps keyed by "name" (flex field to type name), "assist" (assistant-data id to
		// name), and one map per flex field of other base-data types (id to name). Type rows come
		// from bd_asstacttype. Ids of types whose source form is assistant data or its group are
		// pooled and resolved with one query; types without a source form get no map of their own.
		Map<Object, Map<String, String>> flexToValueToName = new HashMap<>();
		// Collapses all JSON values into flex field to distinct ids, so each id is queried once.
		Map<String, Set<Object>> flexToValues = getFlexToValues(hgValueSet);
		String selectFields = "name, valuesource.number formid, flexfield";
		QFilter filters = new QFilter("flexfield", "in", flexToValues.keySet());
		try (DataSet asstypes = QueryServiceHelper.queryDataSet("kd.fi.gl.report.ReportPrintHelper.getHgToValueBd","bd_asstacttype", selectFields, filters.toArray(), null)) {
			Map<String, String> flexfieldToName = new HashMap<>();
			Map<String, String> flexfieldToFormId = new HashMap<>();
			for (Row row : asstypes) {
				String flexno = row.getString("flexfield");
				String name = row.getString("name");
				flexfieldToName.put(flexno, name);
				String formid = row.getString("formid");
				if (formid != null) {
					flexfieldToFormId.put(flexno, formid);
				}
			}
			flexToValueToName.put("name", flexfieldToName);
			Set<Object> allAssSet = new HashSet<>();
			for (Map.Entry<String, Set<Object>> entry : flexToValues.entrySet()) {
				String key = entry.getKey();
				String formid = flexfieldToFormId.get(key);
				// Both assistant-data forms are resolved in the pooled detail query below; every
				// other form is queried on its own.
				if (!"bos_assistantdata_detail".equals(formid)
						&& !"bos_assistantdatagroup".equals(formid)) {
					if (formid != null) {
						filters = new QFilter("id", "in", entry.getValue());
						BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper
								.getDataEntityType(formid);
						// The name column differs by base-data type, so it is read from the entity
						// metadata before querying.
						String nameProp = entityType.getNameProperty();
						try (DataSet entitys = QueryServiceHelper.queryDataSet("kd.fi.gl.report.ReportPrintHelper.getHgToValueBd",formid, "id, " + nameProp, filters.toArray(), null)) {
							Map<String, String> valueToName = new HashMap<>();
							for (Row row : entitys) {
								String id = row.getString("id");
								String name = row.getString(nameProp);
								valueToName.put(id, name);
							}
							flexToValueToName.put(key, valueToName);
						}
					}
				} else {
					// Deferred so all assistant-data ids across types go into a single query.
					allAssSet.addAll(entry.getValue());
				}
			}
			// 处理辅助资料
			if (!allAssSet.isEmpty()) {
				// id -> name
				filters = new QFilter("id", "in", allAssSet);
				// Ids from both assistant-data forms are looked up in the detail entity only.
				try(DataSet entitys = QueryServiceHelper.queryDataSet("kd.fi.gl.report.ReportPrintHelper.getHgToValueBd","bos_assistantdata_detail", "id, name", filters.toArray(), null)) {
					Map<String, String> valueToName = new HashMap<>();
					for (Row row : entitys) {
						String id = row.getString("id");
						String name = row.getString("name");
						valueToName.put(id, name);
					}
					flexToValueToName.put("assist", valueToName);
				}
			}
		}
		return flexToValueToName;
	}

	/**
	 * 辅助项 -> 匹配字符串数据
	 *
	 * @return map
	 */
	public static Map<Object, Map<String, String>> getHgToValueBd(Long orgId, Format timeFormat,
			Map<Date, Set<String>> bookedDateHgMap) {
		// Dated variant: for each booked date, base-data names are taken through
		// BaseDataUtil.queryBaseDataByDate with that date and the org, and stored under keys
		// "orgId_formattedDate_flex". Type names and assistant-data names are not keyed by date;
		// they gather into the shared "name" and "assist" maps across all dates.
		Map<Object, Map<String, String>> flexToValueToName = new HashMap<>();
		// 获取对应日期下的各辅助资料信息
		Map<Date, Map<String, Set<Object>>> dateFlexToValues = new HashMap<>(16);
		bookedDateHgMap.entrySet().forEach(entry -> {
			Set<String> allSet = entry.getValue();
			Map<String, Set<Object>> map = getFlexToValues(allSet);
			dateFlexToValues.put(entry.getKey(), map);
		});
		Map<String, String> flexfieldToName = new HashMap<>();
		flexToValueToName.put("name", flexfieldToName);

		Map<String, String> assistValueToName = new HashMap<>();
		flexToValueToName.put("assist", assistValueToName);

		for (Map.Entry<Date, Set<String>> dateEntry : bookedDateHgMap.entrySet()) {
			Map<String, Set<Object>> flexToValues = getFlexToValues(dateEntry.getValue());
			String selectFields = "name, valuesource.number formid, flexfield";
			QFilter filters = new QFilter("flexfield", "in", flexToValues.keySet());
			try (DataSet asstypes = QueryServiceHelper.queryDataSet("kd.fi.gl.report.ReportPrintHelper.getHgToValueBd","bd_asstacttype", selectFields, filters.toArray(), null)) {
				Map<String, String> flexfieldToFormId = new HashMap<>();
				for (Row row : asstypes) {
					String flexno = row.getString("flexfield");
					String name = row.getString("name");
					// Shared across dates, so when a flex field appears under several dates the
					// last date's type name is kept.
					flexfieldToName.put(flexno, name);
					String formid = row.getString("formid");
					if (formid != null) {
						flexfieldToFormId.put(flexno, formid);
					}
				}
				Set<Object> allAssSet = new HashSet<>();
				for (Map.Entry<String, Set<Object>> entry : flexToValues.entrySet()) {
					String key = entry.getKey();
					String formid = flexfieldToFormId.get(key);
					if (!"bos_assistantdata_detail".equals(formid)
							&& !"bos_assistantdatagroup".equals(formid)) {
						// 按日期查询基础资料历史名称
						if (formid != null) {
							BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper
									.getDataEntityType(formid);
							String nameProp = entityType.getNameProperty();
							// One name request per type and date, carrying the org, the date, the
							// id and name columns and every id for that type.
							NameHistoryVO nameHistoryVO = new NameHistoryVO();
							nameHistoryVO.setOrgId(orgId);
							nameHistoryVO.setNameCtrlDate(dateEntry.getKey());
							nameHistoryVO.setSelectFields(String.format("id,%s name", nameProp));
							nameHistoryVO.setEntityId(formid);
							entry.getValue()
									.forEach(x -> nameHistoryVO.addAssId(Long.valueOf(x.toString())));
							Collection<NameHistoryVO> nameHistoryVOList = Collections.singletonList(nameHistoryVO);
							BaseDataUtil.queryBaseDataByDate(nameHistoryVOList);
							Map<String, String> valueToName = new HashMap<>(nameHistoryVO.getAssIdNameMap().size());
							for (Map.Entry<Long, String> assIdNameEntry : nameHistoryVO.getAssIdNameMap()
									.entrySet()) {
								valueToName.put(String.valueOf(assIdNameEntry.getKey()),
										assIdNameEntry.getValue());
							}
							// 将结果放入map；因为map加了组织id，以及日期，能保证其唯一性
							String resultKey = String.format("%s_%s_%s", orgId,
									timeFormat.format(dateEntry.getKey()), key);
							// Keys built here use the same timeFormat as fillPrintRows, which lets
							// rows find their map by org, date and flex field.
							flexToValueToName.put(resultKey, valueToName);
						}
					} else {
						allAssSet.addAll(entry.getValue());
					}
				}
				// 处理辅助资料
				if (!allAssSet.isEmpty()) {
					// id -> name
					filters = new QFilter("id", "in", allAssSet);
					try(DataSet entitys = QueryServiceHelper.queryDataSet("kd.fi.gl.report.ReportPrintHelper.getHgToValueBd","bos_assistantdata_detail", "id, name", filters.toArray(), null)) {
						for (Row row : entitys) {
							String id = row.getString("id");
							String name = row.getString("name");
							// Added into the shared "assist" map, so a name read under a later
							// date overwrites the same id from an earlier date.
							assistValueToName.put(id, name);
						}
					}
				}
			}
		}
		return flexToValueToName;
	}

	/**
	 * Two special filter values map to localized labels ("basecurrency" to the combined base
	 * currency, "allcurrency" to all currencies); any other non-blank value is read as a numeric
	 * currency id and its name loaded, and a blank value or unknown id gives "". Results are kept
	 * in ThreadCache under the class name plus the id, so repeated calls for the same id in one
	 * thread skip the lookup.
	 */
	public static void handleCurrencyNameById(FilterInfo filterInfo, DynamicObject printDyn,
			String field) {
		String id = filterInfo.getString(field);
		String name = ThreadCache.get(ReportPrintHelper.class.getName() + id, () -> {
			if ("basecurrency".equals(id)) {
				return ResManager.loadKDString("综合本位币", "ReportPrintHelper_3", "fi-gl-formplugin");
			} else if ("allcurrency".equals(id)) {
				return ResManager.loadKDString("所有币种", "ReportPrintHelper_4", "fi-gl-formplugin");
			} else if (StringUtils.isNotBlank(id)) {
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "name", new QFilter("id", "=", Long.valueOf(id)).toArray());
				if (dyn != null) {
					return dyn.getString("name");
				}
			}
			return "";
		});
		printDyn.set(field, name);
	}

	/**
	 * DataRowSet form of the currency-name lookup, sharing the same thread cache keys and rules.
	 */
	public static void handleCurrencyNameById(FilterInfo filterInfo, DataRowSet printDyn, String field)
	{
		String id = filterInfo.getString(field);
		String name = ThreadCache.get(ReportPrintHelper.class.getName() + id, () -> {
			if ("basecurrency".equals(id)) {
				return ResManager.loadKDString("综合本位币", "ReportPrintHelper_3", "fi-gl-formplugin");
			} else if ("allcurrency".equals(id)) {
				return ResManager.loadKDString("所有币种", "ReportPrintHelper_4", "fi-gl-formplugin");
			} else if (StringUtils.isNotBlank(id)) {
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "name", new QFilter("id", "=", Long.valueOf(id)).toArray());
				if (dyn != null) {
					return dyn.getString("name");
				}
			}
			return "";
		});
		printDyn.add(field, new TextField(name));
	}


	/**
	 * Handles only "mulcur" and "localcur", and only those the print template asked for in
	 * queryField. The multi-currency flag is printed as GlFormUtil's text; the local currency is
	 * read from the common filter and printed by name, or as an empty string when that filter is
	 * absent or its id is unknown.
	 */
	public static void handleMulCur(FilterInfo filterInfo, DataRowSet printDyn, List<String> queryField) {
		String[] mulCurFields = getExistFileds(queryField, new String[] { "mulcur", "localcur" });
		for (String mulCurField : mulCurFields) {
			if (Objects.equals(mulCurField, "mulcur")) {
				String mulCur = filterInfo.getString("mulcur");
				String mulCurText = GlFormUtil.getMulCurText(mulCur);
				printDyn.add("mulcur", new TextField(mulCurText));
			}
			if (Objects.equals(mulCurField, "localcur")) {
				String localCurName = "";
				if (Objects.nonNull(filterInfo.getCommFilter("localcur"))) {
					Long localCurId = Long.valueOf(
							filterInfo.getCommFilter("localcur").getValue().toString());
					DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
							"name", new QFilter("id", "=", localCurId).toArray());
					if (dyn != null) {
						localCurName = dyn.getString("name");
					}
				}
				printDyn.add("localcur", new TextField(localCurName));
			}
		}

	}

	/**
	 * Intersects the candidate fields with the template's custom fields; with no custom fields
	 * every candidate is kept. Results pass through a Set, so their order is not kept.
	 */
	public static String[] getExistFileds(CustomPrintDataEntitiesArgs e, String[] allFields) {
		Set<String> allFieldSet = Stream.of(allFields).collect(Collectors.toSet());
		Set<String> customFields = e.getCustomFields();
		if (customFields != null) {
			allFieldSet.retainAll(customFields);
		}
		return allFieldSet.toArray(new String[0]);
	}

	/**
	 * Same intersection against a plain list; a null list keeps every candidate, and order is lost
	 * through the Set.
	 */
	public static String[] getExistFileds(List<String> cusField, String[] allFields) {
		Set<String> allFieldSet = Stream.of(allFields).collect(Collectors.toSet());
		if (cusField != null) {
			allFieldSet.retainAll(cusField);
		}
		return allFieldSet.toArray(new String[0]);
	}

	/**
	 * Keeps the order of allFields and any duplicates in it. Example: allFields a, b, c with
	 * cusField [c, a] gives [a, c].
	 */
	public static String[] getExistListFileds(List<String> cusField, String[] allFields) {
		List<String> allFieldList = Stream.of(allFields).collect(Collectors.toList());
		if (cusField != null) {
			allFieldList.retainAll(cusField);
		}
		return allFieldList.toArray(new String[0]);
	}

	/**
	 * Parses each JSON flex value and collects the distinct values per flex field. Example:
	 * {"f1":1,"f2":5} and {"f1":2} give f1 to {1, 2} and f2 to {5}; repeated ids collapse into
	 * one.
	 */
	private static Map<String, Set<Object>> getFlexToValues(Set<String> hgValueSet) {
		Map<String, Set<Object>> flexToValues = new HashMap<>();
		for (String str : hgValueSet) {
			JSONObject valueJson = JSONObject.parseObject(str);
			for (Map.Entry<String, Object> map : valueJson.entrySet()) {
				String key = map.getKey();
				if (flexToValues.get(key) == null) { // 第一次初始化Set
					Set<Object> values = new HashSet<>();
					values.add(map.getValue());
					flexToValues.put(key, values);
				} else {
					flexToValues.get(key).add(map.getValue());
				}
			}
		}
		return flexToValues;
	}

	/**
	 * Returns null when the page is not open in the current session or is not a report view.
	 */
	public static ReportListModel getListModel(String pageId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view != null && view instanceof ReportView) {
			ReportView reportView = (ReportView) view;
			ReportList list = reportView.getReportList();
			ReportListModel listModel = (ReportListModel) list.getReportModel();
			return listModel;
		}
		return null;
	}

	/**
	 * Pairs header values and print field names by position, so filterItems must be at least as
	 * long as headListField or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void handleCatalogary(String[] headListField, DataRowSet printDyn, String[] filterItems) {
		for (int i = 0; i < headListField.length; i++) {
			printDyn.add(filterItems[i], new TextField(headListField[i]));
		}
	}

	/**
	 * Reads "pageNumType" from the same personal print setting as getPrintSetting; "2" is returned
	 * when nothing is stored or the key is missing. A stored non-string value makes the cast fail.
	 */
	public static String getPageNumType(String formId) {
		String userId = RequestContext.get().getUserId();
		// 个人打印设置
		String key = formId + CFG_SUFFIX;
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
			// default value is 2
			Object pageNumType = jsonData.get("pageNumType");
			return pageNumType == null ? "2" : (String)pageNumType;
		}
		return "2";
	}

	/**
	 * Collects the property names of the flex filter items, loads their auxiliary types and joins
	 * the type names with ";", dropping the trailing separator; with no match the result is "".
	 * Name order follows the loaded map.
	 */
	public static String getFlexField(FilterInfo filter) {
		List<String> flexFields = new ArrayList<>(2);
		List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
		for (FilterItemInfo flexFilterItem : flexFilterItems) {
			if (!kd.bos.ext.fi.util.StringUtils.isEmpty(flexFilterItem.getPropName())) {
				flexFields.add(flexFilterItem.getPropName());
			}
		}
		Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
				new QFilter[] { new QFilter("flexfield", "in", flexFields) });
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : asstTypeMap.entrySet()) {
			// The name is multilingual, so the value for the current locale is used.
			String name = ((OrmLocaleValue) dynamicObjectEntry.getValue().get("name")).getLocaleValue();
			sb.append(name).append(";");
		}
		if (sb.toString().length() < 1) {
			return "";
		}
		return sb.substring(0, sb.toString().length() - 1);
	}

	/**
	 * 自定义处理下拉框的识别与翻译
	 */
	public static void handleComboFields(DynamicObject rowData, DataRowSet printRow,
										  String... fieldKeys) {
		List<String> existPropertys = existProperty(rowData, fieldKeys);
		MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
		for (String fieldKey : existPropertys) {
			voucherEntity.getAllFields().entrySet().forEach(stringIDataEntityPropertyEntry -> {
				String rowDataString = rowData.getString(fieldKey) == null ? "" : rowData.getString(fieldKey);
				if (fieldKey.equals(stringIDataEntityPropertyEntry.getKey())) {
					if (stringIDataEntityPropertyEntry.getValue() instanceof ComboProp) {
						printRow.add(fieldKey,
								new TextField(((ComboProp) stringIDataEntityPropertyEntry.getValue()).getItemByName(rowDataString)));
					} else {
						printRow.add(fieldKey, new TextField(rowDataString));
					}
				}
			});
		}
	}

	/**
	 * A zero width adds nothing. Otherwise one column is inserted at colIndex; its first cell
	 * takes the title, its third cell is bound to the datasource field, and a merge block for this
	 * column over range 0 to 1 is added.
	 */
	public static void createDynamicColumn(BeforeOutputGridEvent e, int colIndex, String assgrpField, String colTitle, int width, String datasource) {
		if (width == 0) {
			return;
		}
		List<PWGridCellBo> pwGridCellBos = e.insertColumn(colIndex, width, true);
		// 不同行设置对应的值
		int i = 0;
		for (PWGridCellBo po : pwGridCellBos) {
			if (i == 0) {
				po.setCellValue(colTitle);
			}
			if (i == 2) {
				po.setCellValue(datasource, assgrpField);
			}

			i++;
		}
		MergeBlock mb = MergeBlock.create(colIndex, colIndex, 0, 1);
		e.addMerge(mb);
	}

	/**
	 * 二次过滤
	 *
	 * @param rowDataStringFieldKeys 知道的字段
	 * @param formId businessInfo.getNumber()
	 * @return 二级过滤后的
	 */
	public static String[] getFieldByForm(String[] rowDataStringFieldKeys, String formId) {
		// Appends fields from the form's display configuration that are gl_voucher fields but
		// neither dates nor amounts. When nothing is appended, the list fits the given array and
		// toArray fills and returns that same array; otherwise a new, larger array is returned.
		List<String> list = new ArrayList<>(Arrays.asList(rowDataStringFieldKeys));
		List<String> fieldConfigs = ReportFieldSettingUtil.getDisplayFieldConfigs(formId);
		List<String> stringList = new ArrayList<>();
		MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
		for (String field : fieldConfigs) {
			voucherEntity.getAllFields().entrySet().forEach(stringIDataEntityPropertyEntry -> {
				if (field.equals(stringIDataEntityPropertyEntry.getKey())) {
					// 排除日期和金额字段
					if (!(stringIDataEntityPropertyEntry.getValue() instanceof DateTimeProp)
							&& !(stringIDataEntityPropertyEntry.getValue() instanceof AmountProp)) {
						stringList.add(field);
					}
				}
			});
		}
		list.addAll(stringList);
		return  list.toArray(rowDataStringFieldKeys);
	}

	/**
	 * 创建动态辅助项列头
	 *
	 * @param e
	 * @param pageId
	 */
	public static void createComassistColumns(BeforeOutputGridEvent e, String pageId, String datasource) {
		// Dynamic columns come from the report currently shown on this page; without a report view
		// no columns are added.
		ReportListModel model = getListModel(pageId);
		if (model == null) {
			return;
		}
		List<AbstractReportColumn> columns = model.getColumns();
		Map<String, String> colFieldAndNameMap = new HashMap<>(1);
		List<String> assgrpFields = new ArrayList<>(2);
		for (AbstractReportColumn column : columns) {
			if (!(column instanceof ReportColumn)) {
				continue;
			}
			ReportColumn reportColumn = (ReportColumn) column;
			// Only comassist columns of base-data type get a dynamic print column, titled with the
			// column's localized caption.
			if (reportColumn.getFieldKey().startsWith("comassist")) {
				if ("basedata".equals(reportColumn.getFieldType())) {
					assgrpFields.add(reportColumn.getFieldKey());
					colFieldAndNameMap.put(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue());
				}
			}
		}
		if (assgrpFields.isEmpty()) {
			return;
		}
		// Dynamic columns are inserted from grid index 4 onward, one after another.
		int curColIndex = 4;
		// 需要手动获取当前列 除以动态辅助项的维度
		int totalWidth = e.getRightSpace();
		// Splits the space left at the right of the grid evenly with integer division. Example:
		// 300 units for 3 fields gives width 100 each at indexes 4, 5 and 6; if there are more
		// fields than units, the width is 0 and createDynamicColumn adds nothing.
		int width = totalWidth / assgrpFields.size();
		LOG.info("current printtemplate rightSpace:{},dynamic column count:{} width:{}", totalWidth, assgrpFields.size(), width);
		for (String assgrpField : assgrpFields) {
			String itemName = colFieldAndNameMap.get(assgrpField);
			createDynamicColumn(e, curColIndex, assgrpField, itemName, width, datasource);
			curColIndex++;
		}
	}

	/**
	 * 获取 基础资料类型的辅助项字段，一般为comassist1、comassist2、comassist3...
	 *
	 * @param ds reportList的DynamicObjectCollection
	 * @return List<String> keys
	 */
	public static List<String> getComassistFields(DynamicObjectCollection ds) {
		// Scans the row type of the report data and keeps comassist properties that are base-data
		// properties, in property order.
		List<String> comassistFields = new ArrayList<>(2);
		DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : propertyCollection) {
			String fieldKey = property.getName();
			if (fieldKey.startsWith("comassist") && property instanceof BasedataProp) {
				comassistFields.add(fieldKey);
			}
		}
		return comassistFields;
	}

	/**
	 * 动态辅助项字段处理
	 *
	 * @param printRow       模版内部数据源
	 * @param row            数据库查询出的数据
	 * @param comassistFields 动态辅助项字段
	 */
	public static void comassistFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple<String, String>> comassistMap, List<String> comassistFields) {
		// For each comassist field with a value, prints the name property of the referenced
		// object. The name and number property names are read once per field from the object's
		// entity type and kept in the caller-owned comassistMap, so later rows reuse them; item1
		// holds the name property.
		if (CollectionUtils.isEmpty(comassistFields)) {
			return;
		}
		for (String field : comassistFields) {
			DynamicObject assgrp = row.getDynamicObject(field);
			if (assgrp != null) {
				Tuple<String, String> tuple = comassistMap.get(field);
				if (tuple == null) {
					BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
					String name = entityType.getNameProperty();
					String number = entityType.getNumberProperty();
					tuple = new Tuple<>(name, number);
					comassistMap.put(field, tuple);
				}
				printRow.put(field, new TextField(assgrp.getString(tuple.item1)));
			}
		}
	}
}
