/*
 * Checks general-ledger voucher numbers against a code rule and rewrites them. Rule entries are
 * read from bos_coderule through a per-thread cache and turned into string maps by
 * getAttributeFromCodeRuleEntry. Those maps decide which voucher fields are queried, how the
 * voucher data set is ordered, how each segment is rendered, and how resetBreakNumber rebuilds an
 * expected number. checkConsistent combines these steps. It walks the ordered vouchers of one org,
 * book type and period, compares each billno with the rebuilt template, and reports numbers that
 * do not match and gaps in the serial. saveVouchers writes corrected numbers and breakpoint rows
 * in one new transaction and, when cross-org records exist, registers asynchronous follow-up work.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.closeperiod.VoucherIntermitNOInfo;

/**
 * Stateless static helpers. The only shared state is codeRuleService and the per-thread cache of
 * rule entries used by getCodeRuleEntry.
 */
public class GLBreakPointUtil {

    /**
     * Looked up once when the class is initialised and shared by all callers.
     */
    public static final ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);


    /**
     * 获取单据编码规则具体字段信息
     * 根据单据类型的编码规则id 获取编码规则ruleentry 子实体 记录
     *
     * @param coderule
     * @return
     */
    public static DynamicObjectCollection getCodeRuleEntry(CodeRuleInfo coderule) {
        // Delegates by rule id, so both overloads use the same per-thread cache entry. A null
        // coderule throws NullPointerException here.
        return getCodeRuleEntry(coderule.getId());
    }

    /**
     * 数据库查询缓存数据，提高接口性能
     *
     * @param codeRuleId
     * @return
     */
    public static DynamicObjectCollection getCodeRuleEntry(String codeRuleId) {
        // The cache key is the class name plus the rule id. Within one thread, a second lookup of
        // the same rule reuses the collection already loaded instead of querying again.
        return (DynamicObjectCollection) ThreadCache.get("GLBreakPointUtil" + codeRuleId, () -> {
            // Selecting child-entry fields flattens the rule into one row per ruleentry. The
            // aliases let callers read attributetype, length and the other fields by plain name.
            final String selectedFields = "id,"
                                          + "ruleentry.seq,"
                                          + "ruleentry.attributetype attributetype,"
                                          + "ruleentry.isvisable isvisable,"
                                          + "ruleentry.issortitem issortitem,"
                                          + "ruleentry.splitsignentry splitsignentry,"
                                          + "ruleentry.length length,"
                                          + "ruleentry.fixval fixval,"
                                          + "ruleentry.format format,"
                                          + "ruleentry.valueatribute valueatribute,"
                                          + "ruleentry.attusingmode attusingmode,"
                                          + "ruleentry.addchar addchar,"
                                          + "ruleentry.addstyle addstyle,"
                                          + "ruleentry.cutstyle cutstyle";
            QFilter qid = new QFilter("id", "=", codeRuleId);
            // Ordering by ruleentry.seq matters because later code treats the last row as the
            // serial segment and uses the row index to decide whether a separator is written.
            return QueryServiceHelper.query("bos_coderule", selectedFields, new QFilter[]{qid}, "ruleentry.seq asc");
        });
    }

    /**
     * 判断number是否满足templateNumber编码规则，满足true，不满足false
     *
     * @param number
     * @param templateNumber
     * @return
     */
    public static boolean isMatchCodeRule(String number, String templateNumber, int indexOfserial, int lengthOfserial) {
        // 长度不同，返回false
        if (number.length() != templateNumber.length()) {
            return false;
        }
        // Strips the serial window from both strings and compares what remains. For example,
        // number JZ-0012 and template JZ-0001 with index 3 and length 4 leave JZ- on both sides
        // and serial 0012, so the result is true. Any index outside the strings throws inside this
        // block and yields false instead of propagating.
        try {
            // 除去流水号部分
            String n = number.substring(0, indexOfserial) + number.substring(indexOfserial + lengthOfserial);
            // 除去流水号部分
            String t = templateNumber.substring(0, indexOfserial) + templateNumber.substring(indexOfserial + lengthOfserial);

            String serial = number.substring(indexOfserial, (indexOfserial + lengthOfserial));
            // 判断流水号为数字字符串
            Pattern pattern = Pattern.compile("[0-9]*");
            // The pattern also accepts an empty string, so a serial length of zero passes this
            // test. Only the digits 0-9 are accepted, so a sign or space in the serial makes the
            // number a mismatch.
            if (!pattern.matcher(serial).matches()) {
                return false;
            }

            // 除去流水号后，主体要相同
            if (n.equals(t)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts each rule entry into a string map with twelve keys. Booleans become "true" or
     * "false" text, which is why the other methods compare them with "true".equals. When the
     * entries come from getCodeRuleEntry, the output keeps their ruleentry.seq order.
     */
    public static List<HashMap<String, String>> getAttributeFromCodeRuleEntry(
            DynamicObjectCollection ruleEntry) {
        List<HashMap<String, String>> l = new ArrayList<HashMap<String, String>>(ruleEntry.size());
        for (int i = 0; i < ruleEntry.size(); i++) {
            DynamicObject entry = ruleEntry.get(i);
            boolean isvisable = entry.getBoolean("isvisable");
            HashMap<String, String> map = new HashMap<String, String>(12);
            boolean issortitem = entry.getBoolean("issortitem");
            String attributetype = entry.getString("attributetype");
            String attusingmode = entry.getString("attusingmode");
            String valueatribute = entry.getString("valueatribute");
            String fixval = entry.getString("fixval");
            String format = entry.getString("format");
            String length = entry.getString("length");
            String splitsignentry = entry.getString("splitsignentry");
            String addchar = entry.getString("addchar");
            String addstyle = entry.getString("addstyle");
            String cutstyle = entry.getString("cutstyle");

            // For constant segments (type 1) and date segments (type 2), the stored length is
            // replaced by the length of the format text; for example, format yyyyMM gives length
            // "6". Other types keep the configured length. A null attributetype throws
            // NullPointerException in the switch.
            switch (attributetype) {
                case "1":
                    length = format.length() + "";
                    break;
                case "2":
                    format = entry.getString("format");
                    length = format.length() + "";
                    break;
                case "4":
                case "8":
                case "16":
                case "64":
                case "128":
                default:
                    break;
            }

            map.put("attributetype", attributetype);//属性类型
            map.put("attusingmode", attusingmode);//属性用法
            map.put("valueatribute", valueatribute);//选择属性
            map.put("length", length);
            map.put("splitsignentry", splitsignentry);
            map.put("issortitem", issortitem + "");
            map.put("isvisable", isvisable + "");
            map.put("fixval", fixval);//内容
            map.put("format", format);//定义
            map.put("addchar", addchar);//补位字符
            map.put("addstyle", addstyle);//补位方式
            map.put("cutstyle", cutstyle);//截取方式
            // One map per entry at the same index, so index-based logic elsewhere lines up with
            // the rule entries.
            l.add(map);
        }

        return l;
    }

    /**
     * 进一步对分组凭证根据issortitem字段进行分组
     *
     * @param codeRuleEntryAttributes
     * @param voucherList
     * @return
     */
    public static List<List<DynamicObject>> getIssortitemvouchers(List<HashMap<String, String>> codeRuleEntryAttributes,
                                                                  DynamicObject[] voucherList) {
        // Groups consecutive vouchers whose sort-item key is equal; the key joins each sort
        // field's rendered segment, each followed by '+'. The array must already be ordered so
        // that equal keys are adjacent; otherwise one key produces several groups. An empty array
        // returns an empty list.
        List<List<DynamicObject>> issortitemvouchers = new ArrayList<List<DynamicObject>>();

        List<DynamicObject> l = new ArrayList<DynamicObject>();
        List<Map<String, String>> issortitemFields = getIssortitemFields(codeRuleEntryAttributes, false);
        StringBuilder issortitemValues = new StringBuilder();
        for (int i = 0; i < voucherList.length; i++) {
            DynamicObject voucher = voucherList[i];
            // The previous voucher's key is captured before the builder is replaced, so each
            // iteration compares the current key only with the key just before it.
            String lastVoIssortitemValues = issortitemValues.toString();
            issortitemValues = new StringBuilder();
            for (Map<String, String> map : issortitemFields) {
                // The value map is rebuilt for every sort field and is keyed by each sort field's
                // valueatribute, the same key getOneSortItemString looks up.
                issortitemValues.append(getOneSortItemString(map, getVoucherInfo(voucher, issortitemFields)));
                issortitemValues.append("+");
            }
            //第一个不比较
            if (i == 0) {
                l.add(voucher);
            } else {
                //其余的进行比较
                if (lastVoIssortitemValues.equals(issortitemValues.toString())) {
                    l.add(voucher);
                } else {
                    //不相等
                    issortitemvouchers.add(l);
                    l = new ArrayList<DynamicObject>();
                    l.add(voucher);
                }
            }
            // The last voucher closes the open group, because no later key change would add it.
            if (i == voucherList.length - 1) {
                issortitemvouchers.add(l);
            }
        }
        return issortitemvouchers;
    }


    /**
     * 获取编码规则中的排序字段，或选择属性非空的字段
     *
     * @param codeRuleEntryAttributes
     * @param isNotissortitem         true 获取选择属性非空的字段；false 获取排序字段
     * @return
     */
    public static List<Map<String, String>> getIssortitemFields(List<HashMap<String, String>> codeRuleEntryAttributes,
                                                                boolean isNotissortitem) {
        // With false, only entries flagged issortitem are kept. With true, the sort flag is
        // ignored and every entry with a non-blank valueatribute is kept; this is how
        // checkConsistent collects all values needed to rebuild a number. In true mode a null
        // valueatribute throws on trim.
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        for (HashMap<String, String> map : codeRuleEntryAttributes) {
            String issortitem = map.get("issortitem");

            if (!isNotissortitem) {
                if ("true".equals(issortitem)) {
                    l.add(map);
                }
                continue;
            }
            String valueatribute = map.get("valueatribute");
            //过滤掉选择属性为空的字段
            if (!StringUtils.isEmpty(valueatribute.trim())) {
                l.add(map);
            }
        }
        return l;
    }

    public static List<QFilter> getVouFiltersByCodeRule(QFilter addFilter,
                                                        List<HashMap<String, String>> codeRuleEntryAttributes,
                                                        Map<String, Object> voucherInfo) {
        // The extra filter comes first and is added even when null. One equality filter follows
        // for each sort entry of type 8 or 2, with its value taken from voucherInfo under the
        // attribute name, so sort entries of type 4 add no filter.
        List<QFilter> qs = new ArrayList<QFilter>();
        qs.add(addFilter);
        for (HashMap<String, String> map : codeRuleEntryAttributes) {
            String issortitem = map.get("issortitem");
            String attributetype = map.get("attributetype");

            //需要排序的字段添加Filter，使用该字段的值过滤查询到的凭证
            if ("true".equals(issortitem) && ("8".equals(attributetype)
                                             || "2".equals(attributetype))) {
                String valueatribute = map.get("valueatribute");
                QFilter q = new QFilter(valueatribute, "=", voucherInfo.get(valueatribute));
                qs.add(q);
            }
        }
        return qs;
    }

    /**
     * 按照编码规则中issortitem排序获取对应的凭证数据集
     *
     * @param map                     查询参数：orgId、booktype、period、condition
     * @param codeRuleEntryAttributes 编码规则
     * @param qFilter                 附加查询过滤
     * @param seletedFieldstype
     * @param ordByFieldstype
     * @param dateordertype           #field:1：按入账日期 bookeddate，
     *                                2：按业务日期 bizdate，
     *                                3：按录入人 submitter.id
     * @return 排序后的凭证数据
     */
    public static DataSet queryVoucherDataset(Map<String, Object> map,
                                              List<HashMap<String, String>> codeRuleEntryAttributes,
                                              QFilter qFilter,
                                              int seletedFieldstype,
                                              int ordByFieldstype,
                                              int dateordertype) {

        // Restricts to one org, book type and period, and by default to statuses B, C and D. The
        // selected fields include every attribute the rule reads, so each row can later be
        // rendered by getOneSortItemString.
        QFilter[] qfilters = getFilters(map, qFilter);

        String selectedField = getSelectedField(codeRuleEntryAttributes, 1);

        DataSet voucherDataSet = VoucherQueryUtils.queryDataSet(selectedField, qfilters, null, -1);
        // Ordering is applied to the returned DataSet by getOrderByVoucherDataSet, which first
        // adds the computed columns it sorts on.
        voucherDataSet = getOrderByVoucherDataSet(voucherDataSet, codeRuleEntryAttributes, dateordertype);
        return voucherDataSet;
    }

    /**
     * 按照编码规则中issortitem排序获取对应的凭证数据集
     *
     * @param voucherDataSet          原始的数据集
     * @param codeRuleEntryAttributes 编码规则
     * @param dateordertype           #field:1：按入账日期 bookeddate，
     *                                2：按业务日期 bizdate，
     *                                3：按录入人 submitter.id
     * @return 排序后的凭证数据
     */
    public static DataSet getOrderByVoucherDataSet(DataSet voucherDataSet,
                                                   List<HashMap<String, String>> codeRuleEntryAttributes,
                                                   int dateordertype) {
        //统一的排序
        int seriallenth = Integer.parseInt(
                codeRuleEntryAttributes.get(codeRuleEntryAttributes.size() - 1).get("length"));
        // The serial width is taken from the last entry, which checkConsistent requires to be type
        // 16 before it calls this; an empty list throws IndexOutOfBoundsException. serialno holds
        // that many trailing characters of billno; for example, width 4 turns JZ-202401-0012 into
        // 0012. Digit strings of equal width sort in the same order as their numbers.
        voucherDataSet = voucherDataSet.addField("right(billno," + seriallenth + ")", "serialno");
        StringBuilder orderbyFields = new StringBuilder();
        // Each sort item adds one order-by column, in rule order. The columns are collected as a
        // comma-separated list and split at the end.
        for (HashMap<String, String> entrymap : codeRuleEntryAttributes) {
            //值属性信息为issortitem需要参与排序，设置为true;
            String issortitem = entrymap.get("issortitem");
            if ("true".equals(issortitem)) {
                String valueatribute = entrymap.get("valueatribute").trim();
                String attributetype = entrymap.get("attributetype");
                switch (attributetype) {
                    //属性字段按截取后的值排序；日期字段需要转成指定格式
                    case "4":
                    case "8":
                        String attusingmode = entrymap.get("attusingmode");
                        //属性用法为 3 时直接按字段排序
                        if (!"3".equals(attusingmode)) {
                            String length = entrymap.get("length");
                            String cutstyle = entrymap.get("cutstyle");
                            String substrfield;
                            if ("true".equals(cutstyle)) {
                                substrfield = String.format("left(%s,%s)", valueatribute, length);
                            } else {
                                substrfield = String.format("right(%s,%s)", valueatribute, length);
                            }
                            // Each cut attribute gets its own computed column, named order
                            // followed by the attribute name.
                            String orderField = String.format("order%s", valueatribute);
                            voucherDataSet = voucherDataSet.addField(substrfield, orderField);
                            orderbyFields.append(orderField).append(",");
                        } else {
                            //组织相关字段不参与排序
                            if (!valueatribute.startsWith("org")) {
                                orderbyFields.append(valueatribute).append(",");
                            }
                        }
                        break;
                    case "2":
                        String format = entrymap.get("format");
                        // Dates are rendered with the rule's own format, so vouchers in the same
                        // formatted bucket, such as the same month for yyyyMM, sort together and
                        // are then ordered by the following columns.
                        String datefield = String.format("TO_CHAR(%s,'%s')", valueatribute, format);
                        voucherDataSet = voucherDataSet.addField(datefield, "orderdate");
                        orderbyFields.append("orderdate,");
                        break;
                    default:
                        break;

                }
            }
        }

        // The date-order choice goes after all sort-item columns and before serialno: 1 is booked
        // date, 2 is business date, 3 is submitter, and any other value adds nothing. For example,
        // one type-2 sort item with dateordertype 2 gives orderdate, bizdate, serialno.
        if (dateordertype == 1) {
            orderbyFields.append("bookeddate,");
        } else if (dateordertype == 2) {
            orderbyFields.append("bizdate,");
        } else if (dateordertype == 3) {
            orderbyFields.append("submitter.id,");
        }
        //按照流水号长度，取最后的流水号从小到大排列
        orderbyFields.append("serialno");
        // Every earlier field was appended with a trailing comma, so appending serialno last
        // leaves a clean list for split. Rows with equal earlier columns therefore come out in
        // serial order.
        return voucherDataSet.orderBy(orderbyFields.toString().split(","));
    }

    /**
     * 按照编码规则中issortitem排序获取对应的凭证
     *
     * @param map                     查询参数：orgId、booktype、period、condition
     * @param codeRuleEntryAttributes 编码规则
     * @param qFilter                 查询过滤
     * @return 排序后的凭证数据
     */
    public static DynamicObject[] queryVoucher(Map<String, Object> map,
                                               List<HashMap<String, String>> codeRuleEntryAttributes,
                                               QFilter qFilter) {
        // Uses the same filters and field list as queryVoucherDataset, but loads full gl_voucher
        // objects ordered only by billno, without the rule-based ordering.
        QFilter[] qfilters = getFilters(map, qFilter);

        String selectedField = getSelectedField(codeRuleEntryAttributes, 1);

        DynamicObject[] voucherList = BusinessDataServiceHelper.load("gl_voucher",
                selectedField, qfilters, "billno");
        return voucherList;
    }

    /**
     * 根据组织、账簿类型、期间及单据状态构建凭证查询过滤条件
     *
     * @param map
     * @param qFilter 附加过滤条件
     * @return
     */
    private static QFilter[] getFilters(Map<String, Object> map,
                                        QFilter qFilter) {
        // orgId, booktype and period must be present and parse as long values. A missing key
        // becomes the text null and throws NumberFormatException.
        QFilterBuilder qFilterBuilder = new QFilterBuilder()
                .addEqual("org", Long.parseLong(String.valueOf(map.get("orgId"))))
                .addEqual("booktype", Long.parseLong(String.valueOf(map.get("booktype"))))
                .addEqual("period", Long.parseLong(String.valueOf(map.get("period"))));
        // The B, C, D status filter applies when condition is absent or is exactly Boolean.TRUE.
        // Any other value, including false or the string "true", drops the filter, so all statuses
        // are included.
        if (Boolean.TRUE.equals(map.get("condition")) || !map.containsKey("condition")) {
            qFilterBuilder.addIn("billstatus", new String[]{"B", "C", "D"});
        }

        if (qFilter != null) {
            qFilterBuilder.add(qFilter);
        }
        return qFilterBuilder.toArray(new QFilter[0]);
    }

    /**
     * 根据编码规则拼接凭证查询字段
     *
     * @param codeRuleEntryAttributes 编码规则
     * @param seletedFieldstype       字段类型
     * @return
     */
    private static String getSelectedField(List<HashMap<String, String>> codeRuleEntryAttributes,
                                           int seletedFieldstype) {
        /*
         * #field id主键查询用的，
         *  ，vouchertype，vouchertype.name 获取凭证类型
         *  ，bizdate，经济业务日期
         *  ，bookeddate，入账日期
         *  ，billno 凭证号
         *  ，billstatus  单据状态,
         *  submitter.id 录入人
         *  org.id 组织
         *  sourcetype 凭证来源
         */
        StringBuilder seletedFields = new StringBuilder("id,"
                + "vouchertype,vouchertype.name,bizdate,bookeddate,billno,"
                + "billstatus,submitter.id,org.id,sourcetype, "
                + "booktype.id booktypeid , period.id periodid ");
        // Only date entries (2) and attribute entries (4, 8) read voucher values, so only their
        // attributes are added. Constant and serial entries need no column.
        for (HashMap<String, String> attri : codeRuleEntryAttributes) {
            String attributetype = attri.get("attributetype");
            if (!"2".equals(attributetype) && !"4".equals(attributetype)
                    && !"8".equals(attributetype)) {
                continue;
            }
            String valueatribute = attri.get("valueatribute");
            if (valueatribute != null && !"".equals(valueatribute.trim())) {
                //valueatribute 选择属性
                if (seletedFieldstype == 1) {

                    // Mode 1 skips an attribute when its text already occurs anywhere in the field
                    // list. This is a plain substring test, so base fields and repeated attributes
                    // are not selected twice.
                    if (!seletedFields.toString().contains(valueatribute.trim())) {
                        seletedFields.append(",").append(valueatribute.trim());
                    }

                } else {
                    // Other modes add the first path segment of a dotted name before the full
                    // name, with no duplicate check; for example, org.number adds both org and
                    // org.number.
                    String[] s = valueatribute.split("\\.");
                    if (s.length > 1) {
                        seletedFields.append(",").append(s[0]);
                    }
                    seletedFields.append(",").append(valueatribute.trim());
                }
            }
        }
        return seletedFields.toString();
    }

    /**
     * 获取一个排序字段代表的String
     *
     * @param attributeMap 单个编码规则
     * @param vocherinfo   凭证属性值，键为选择属性
     * @return that sortitem code
     */
    public static String getOneSortItemString(Map<String, String> attributeMap,
                                              Map<String, Object> vocherinfo) {
        // Renders one rule segment for a voucher. Type 1 gives its constant format text, type 2
        // the formatted date, and types 4 and 8 the attribute value padded or cut to the segment
        // length. Every other type, including serial type 16, gives an empty string.
        String result = "";
        String attributetype = attributeMap.get("attributetype");
        switch (attributetype) {
            case "1":
                result = attributeMap.get("format");
                break;
            case "2":
                String format = attributeMap.get("format");
                // getDate returns epoch milliseconds as text. A missing or non-Date value makes it
                // null, so the parse fails. That failure is rethrown as a RuntimeException with a
                // localized message, which means a voucher without the date stops the caller.
                try {
                    String valueatribute = attributeMap.get("valueatribute");
                    String date = getDate(valueatribute, vocherinfo);
                    SimpleDateFormat formatter = new SimpleDateFormat(format);
                    result = formatter.format(Long.parseLong(date));
                } catch (Exception e) {
                    throw new RuntimeException(ResManager.loadKDString("日期格式转换出现异常...", "GLBreakPointUtil_0", "fi-gl-common", new Object[0]), e);
                }
                break;
            case "4":
            case "8":
                String attusingmode = attributeMap.get("attusingmode");
                String valueatribute = attributeMap.get("valueatribute");
                String value = null;
                // Date values of attribute segments are first rendered as yyyyMMdd. A null value
                // becomes an empty string and is then padded to the full length.
                if (vocherinfo.get(valueatribute) instanceof Date) {
                    Date t = (Date) vocherinfo.get(valueatribute);
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    value = sdf.format(t);
                } else {
                    value = vocherinfo.get(valueatribute) != null ? String.valueOf(vocherinfo.get(valueatribute)) : "";
                }

                //属性用法为 3 时不补位也不截取
                if ("3".equals(attusingmode)) {
                    result = value;
                    break;
                }
                String length = attributeMap.get("length");

                // Shorter values are padded with addchar, repeated once per missing character.
                // addstyle true puts the padding after the value, anything else before it; for
                // example, value 12, length 4, addchar 0 and addstyle false give 0012. The target
                // length is reached only when addchar is a single character.
                if (value.length() < Integer.parseInt(length)) {
                    //补位
                    String addchar = attributeMap.get("addchar");
                    int numOfaddchars = Integer.parseInt(length) - value.length();
                    StringBuilder add = new StringBuilder();
                    for (int j = 0; j < numOfaddchars; j++) {
                        add.append(addchar);
                    }

                    String addstyle = attributeMap.get("addstyle");

                    String addStr = add.toString();

                    //补位字符在后
                    if ("true".equals(addstyle)) {
                        result = value + addStr;
                    } else {//补位字符在前
                        result = addStr + value;
                    }
                    break;
                } else if (value.length() > Integer.parseInt(length)) {
                    //截取
                    String cutstyle = attributeMap.get("cutstyle");
                    //保留左侧
                    if ("true".equals(cutstyle)) {
                        // Longer values are cut to length: cutstyle true keeps the left part,
                        // anything else the right. For example, ABCDEF with length 3 gives ABC or
                        // DEF.
                        result = value.substring(0, Integer.parseInt(length));
                    } else {
                        //保留右侧
                        result = value.substring(value.length() - Integer.parseInt(length), value.length());
                    }
                    break;
                }
                // A value already of the exact length passes through unchanged.
                result = value;

                break;
            default:
                break;
        }
        return result;
    }


    /**
     * 根据编码规则和当前单据信息生成期望的单据编码值
     *
     * @param codeRuleId       编码规则id
     * @param breaknumberSerial 断号流水，重置单号里面流水号，
     * @param vocherinfo       凭证属性值，键为选择属性
     * @return resetNumber 期望编码，indexOfSerial 流水号开始索引位置，lengthOfSerial 流水号长度
     */
    public static Map<String, String> resetBreakNumber(String codeRuleId, String breaknumberSerial, Map<String, Object> vocherinfo) {
        // Builds the expected number by joining the visible segments in rule order, putting each
        // entry's separator before it. In the serial segment, the given serial is left-padded with
        // zeros. For example, constant PZ, separator -, date yyyyMM giving 202401, separator -,
        // serial length 4 and serial 1 give PZ-202401-0001, with indexOfSerial 10 and
        // lengthOfSerial 4.
        Map<String, String> m = new HashMap<String, String>();
        // Entries come through the per-thread cache, but the attribute maps are rebuilt on every
        // call.
        List<HashMap<String, String>> codeRuleEntryAttributes = getAttributeFromCodeRuleEntry(getCodeRuleEntry(codeRuleId));
        StringBuilder resetNumber = new StringBuilder();
        int indexOfSerial = 0, lengthOfSerial = 0;
        for (int i = 0; i < codeRuleEntryAttributes.size(); i++) {
            HashMap<String, String> map = codeRuleEntryAttributes.get(i);
            String isvisable = map.get("isvisable");
            //过滤掉不可见的属性
            if ("false".equals(isvisable)) {
                continue;
            }
            //第一个位置不用添加分隔符
            if (i != 0) {
                // The separator test uses the entry index, not whether anything has been written
                // yet. So if the first entry is invisible, the next visible one still starts with
                // its separator. A null splitsignentry throws on trim.
                String splitsignentry = map.get("splitsignentry");
                //分隔符非空时添加
                if (!"".equals(splitsignentry.trim())) {
                    resetNumber.append(splitsignentry);
                }
            }
            resetNumber.append(getOneSortItemString(map, vocherinfo));
            //添加上流水号
            if ("16".equals(map.get("attributetype"))) {
                // indexOfSerial is the builder length before the serial is written, which is the
                // zero-based start of the serial. A serial longer than the segment length gets no
                // zeros and makes the number wider than the segment. Without any type-16 entry,
                // both index and length stay 0.
                String seriallength = map.get("length");
                indexOfSerial = resetNumber.length();
                lengthOfSerial = Integer.parseInt(seriallength);
                int numOfzeros = lengthOfSerial - breaknumberSerial.length();
                for (int j = 0; j < numOfzeros; j++) {
                    resetNumber.append("0");
                }
                resetNumber.append(breaknumberSerial);
            }
        }

        m.put("resetNumber", resetNumber.toString());
        m.put("indexOfSerial", String.valueOf(indexOfSerial));
        m.put("lengthOfSerial", String.valueOf(lengthOfSerial));
        return m;
    }

    //忽略异常
    private static String getDate(String attributetype, Map<String, Object> vocherinfo) {
        // The parameter holds the attribute name used as the map key. The method returns the Date
        // value's epoch milliseconds as text. It returns null when the map or the value is null,
        // or when the value is not a Date, because the cast failure is caught.
        String propertyValue = null;
        // 将日期值转换成字符串 时间戳 形式
        if (vocherinfo != null) {
            if (vocherinfo.get(attributetype) != null) {
                try {
                    propertyValue = String.valueOf(
                            ((Date) vocherinfo.get(attributetype)).getTime());
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return propertyValue;
    }


    /**
     * 检查凭证号断号情况
     *
     * @param coderuleid
     * @param codeRuleEntryAttributes
     * @param paramMap
     * @param dateordertype
     * @param isNoneBreak
     * @return #field:返回一个长度为3，值为String的数组，
     * 如果返回值数组的第一个位置为0，表示存在断号，第二个位置是断号信息；
     * 如果返回值数组的第一个位置为1，表示不存在断号，第二个位置是提示信息，例如{1,当前期间不存在断号};
     * 如果返回值数组的第一个位置为2，表示不检查断号，第二个位置是提示信息，例如{2,当前编码规则允许断号，且流水号依据中不包含组织和期间，不检查断号。}。
     * 第三个位置是断号及不满足编码规则的凭证号明细
     */
    public static String[] checkConsistent(String coderuleid,
                                           List<HashMap<String, String>> codeRuleEntryAttributes,
                                           Map<String, Object> paramMap,
                                           int dateordertype,
                                           boolean isNoneBreak) {

        // Returns early with code 2 when the last rule entry is not serial type 16. When both an
        // org. attribute and a period. attribute are sort items, serials must run 1, 2, 3 and so
        // on within each sort key. Otherwise, with isNoneBreak false, code 2 is returned. With
        // isNoneBreak true, gaps are taken from the stored break numbers that fall inside each
        // key's serial range.
        String[] result = new String[3];
        boolean sortbyorg = false;
        boolean sortbyperiod = false;
        for (int i = 0; i < codeRuleEntryAttributes.size(); i++) {
            HashMap<String, String> codeRuleEntryMap = codeRuleEntryAttributes.get(i);
            String issortitem = codeRuleEntryMap.get("issortitem");
            String valueatribute = codeRuleEntryMap.get("valueatribute");
            // Only attribute names starting with org. or period. count here. A null valueatribute
            // throws NullPointerException.
            if ("true".equals(issortitem) && valueatribute.startsWith("org.")) {
                sortbyorg = true;
            }
            if ("true".equals(issortitem) && valueatribute.startsWith("period.")) {
                sortbyperiod = true;
            }
            String attributetype = codeRuleEntryMap.get("attributetype");

            //流水号不在编码的最后，不做断号检查
            if (i == codeRuleEntryAttributes.size() - 1
                    && !"16".equals(attributetype)) {
                result[0] = "2";
                result[1] = ResManager.loadKDString("流水号不在编码最后段，不检查断号。", "GLBreakPointUtil_1", "fi-gl-common", new Object[0]);
                return result;
            }
        }

        if (sortbyorg && sortbyperiod) {
            // 如果编码规则中包含组织和会计期间，逐个比较连续的流水号
            try (DataSet voucherDataset = queryVoucherDataset(paramMap, codeRuleEntryAttributes, null, 1, 1, dateordertype)) {
                // issortitemFields, the sort items only, form the group key. issortitemTrueFields,
                // every entry with an attribute, supply the values resetBreakNumber needs,
                // including those for non-sort segments.
                List<Map<String, String>> issortitemFields = getIssortitemFields(codeRuleEntryAttributes, false);
                List<Map<String, String>> issortitemTrueFields = getIssortitemFields(codeRuleEntryAttributes, true);
                StringBuilder issortitemValues = new StringBuilder();
                Row row;
                Map<String, Object> voucherinfo;
                Map<String, String> m;
                String templateNumber, number, typeName;
                boolean ismatch;
                // lastSerialNum starts at 0, so the first matching voucher of a group must have
                // serial 1. lastNumber starts as *, and that is what the report shows as the lower
                // end of a gap at the start of a group.
                int lastSerialNum = 0;
                String lastNumber = "*";
                Long lastVoucherId = 0L;
                StringBuilder unmatchSb = new StringBuilder(), breakSb = new StringBuilder();
                while (voucherDataset.hasNext()) {

                    row = voucherDataset.next();

                    //行的数据，与order-by字段组合一致时，按照流水号顺序
                    Long voucherId = row.getLong("id");
                    String lastVoIssortitemValues = issortitemValues.toString();
                    issortitemValues = new StringBuilder();
                    typeName = row.getString("vouchertype.name");
                    //获取需要排序的值
                    voucherinfo = new HashMap<>(issortitemTrueFields.size());
                    for (Map<String, String> map : issortitemTrueFields) {
                        String field = map.get("valueatribute");
                        voucherinfo.put(field, row.get(field));
                    }
                    for (Map<String, String> map : issortitemFields) {
                        issortitemValues.append(getOneSortItemString(map, voucherinfo));
                        issortitemValues.append("+");
                    }

                    //排序字段值与上一个不同，重新计算流水起始号
                    if (!lastVoIssortitemValues.isEmpty() && !issortitemValues.toString().equals(lastVoIssortitemValues)) {
                        lastNumber = "*";
                        lastSerialNum = 0;
                    }
                    // 重置凭证流水，进行比较
                    m = resetBreakNumber(coderuleid, "1", voucherinfo);
                    templateNumber = m.get("resetNumber");//重置单号
                    number = row.getString("billno");//凭证号
                    //判断是否满足
                    ismatch = isMatchCodeRule(number, templateNumber, Integer.parseInt(m.get("indexOfSerial")), Integer.parseInt(m.get("lengthOfSerial")));
                    if (ismatch) {
                        //判断是否断号
                        //流水的起始地址
                        int indexOfSerial = Integer.parseInt(m.get("indexOfSerial"));
                        //流水的长度
                        int lengthOfSerial = Integer.parseInt(m.get("lengthOfSerial"));
                        //提取流水号
                        int serialNum = Integer.parseInt(number.substring(indexOfSerial, indexOfSerial + lengthOfSerial));

                        // Only the next serial is accepted. A gap, a repeat or a lower serial is
                        // reported as lastNumber to number; for example, serials 1, 2, 4 report
                        // …0002 to …0004, and a group that starts at 2 reports * to …0002.
                        if (serialNum == lastSerialNum + 1) {
                            lastSerialNum = serialNum;
                            lastNumber = number;
                            lastVoucherId = voucherId;
                        } else {
                            result[0] = "0";
                            result[1] = ResManager.loadKDString("存在断号", "GLBreakPointUtil_5", "fi-gl-common", new Object[0]);
                            // The first entry writes the org-name header, and later entries are
                            // comma-separated. Once the text passes 30000 characters, ... is
                            // appended and the whole scan stops, so later vouchers are not
                            // checked.
                            if (breakSb.length() == 0) {
                                String orgName = String.valueOf(paramMap.get("orgName"));

                                breakSb.append(orgName).append(ResManager.loadKDString("下列凭证号之间存在断号：", "GLBreakPointUtil_8", "fi-gl-common", new Object[0]))
                                        .append("\n");
                                breakSb.append(typeName).append(" ").append(lastNumber).append(ResManager.loadKDString("至", "GLBreakPointUtil_9", "fi-gl-common", new Object[0]))
                                        .append(typeName).append(" ").append(number);
                            } else {
                                if (breakSb.length() <= 30000) {
                                    breakSb.append(MultiLangPunc.comma()).append(typeName).append(" ").append(lastNumber).append(ResManager.loadKDString("至", "GLBreakPointUtil_9", "fi-gl-common", new Object[0]))
                                            .append(typeName).append(" ").append(number);
                                } else {
                                    breakSb.append("\n").append("...");
                                    break;
                                }
                            }

                            // Tracking continues from the out-of-sequence serial, so one gap is
                            // reported once rather than again for every later voucher.
                            lastSerialNum = serialNum;
                            lastNumber = number;
                            lastVoucherId = voucherId;
                        }
                    } else {
                        // A number that does not match leaves lastSerialNum unchanged, so the next
                        // matching voucher is compared with the last matching one.
                        result[0] = "0";
                        result[1] = ResManager.loadKDString("存在断号,有凭证号不满足编码规则", "GLBreakPointUtil_3", "fi-gl-common", new Object[0]);
                        if (unmatchSb.length() == 0) {
                            String orgName = String.valueOf(paramMap.get("orgName"));
                            unmatchSb.append(orgName).append(ResManager.loadKDString("下列凭证号不满足编码规则：", "GLBreakPointUtil_4", "fi-gl-common", new Object[0]))
                                    .append("\n");
                            unmatchSb.append(number);
                        } else {
                            if (unmatchSb.length() <= 30000) {
                                unmatchSb.append(MultiLangPunc.comma()).append(number);
                            } else {
                                unmatchSb.append("\n").append("...");
                                break;
                            }
                        }
                        lastVoucherId = voucherId;
                    }
                }
                // result[0] and result[1] were already set when a problem was recorded, and
                // result[1] holds the message of whichever kind came last. The detail text lists
                // gaps first, then numbers that do not match, with each block ending in a newline.
                if (breakSb.length() > 0 || unmatchSb.length() > 0) {
                    if (breakSb.length() > 0) {
                        breakSb.append("\n");
                    }
                    if (unmatchSb.length() > 0) {
                        unmatchSb.append("\n");
                    }
                    result[2] = breakSb.append(unmatchSb).toString();
                } else {
                    result[0] = "1";
                    result[1] = ResManager.loadKDString("当前期间不存在断号", "GLBreakPointUtil_7", "fi-gl-common", new Object[0]);
                }
            }
        } else {
            if (!isNoneBreak) {
                // 编码规则允许断号，且流水号依据中不包含组织和期间时，不检查
                result[0] = "2";
                result[1] = ResManager.loadKDString("当前编码规则允许断号，且流水号依据中不包含组织和期间，不检查断号。", "GLBreakPointUtil_2", "fi-gl-common", new Object[0]);
                return result;
            }
            List<Map<String, String>> issortitemFields = getIssortitemFields(codeRuleEntryAttributes, false);
            List<Map<String, String>> issortitemTrueFields = getIssortitemFields(codeRuleEntryAttributes, true);

            StringBuilder breakSb = new StringBuilder(), unmatchSb = new StringBuilder();
            Map<String, VoucherIntermitNOInfo> sortItemKeyBreakNosMap;
            boolean isBreak = false;

            // One VoucherIntermitNOInfo per distinct sort key holds that key's stored break
            // numbers and the lowest and highest matching serials seen. A minimum or maximum of
            // zero is treated as not yet set.
            sortItemKeyBreakNosMap = new HashMap<>();
            try (DataSet voucherDataset = queryVoucherDataset(paramMap, codeRuleEntryAttributes, null, 1, 1, dateordertype)) {

                String sortItemValue = null;
                String lastSortItemValue = null;
                Map<String, Object> voucherinfo = null;
                Row row;
                Map<String, String> resetNumMap;
                String templateNumber, number;
                int lastSerialNum = 0;
                // 循环检查每个编码和上一个是否连续，考虑排序字段情况
                while (voucherDataset.hasNext()) {
                    row = voucherDataset.next();
                    //获取需要排序的值
                    voucherinfo = getVoucherInfo(issortitemTrueFields, row);
                    //先获取排序字段的值，计算判断是否是一个集合
                    sortItemValue = getSortitemvalue(issortitemFields, voucherinfo);
                    // Stored break numbers are read the first time a key appears, so the database
                    // is queried once per distinct key in this scan.
                    VoucherIntermitNOInfo noInfo = sortItemKeyBreakNosMap.get(sortItemValue);
                    if (noInfo == null) {
                        noInfo = new VoucherIntermitNOInfo(getBreakNos(coderuleid, sortItemValue), 0L, 0L);
                        sortItemKeyBreakNosMap.put(sortItemValue, noInfo);
                    }

                    // 重置凭证流水，进行比较
                    resetNumMap = resetBreakNumber(coderuleid, "1", voucherinfo);
                    templateNumber = resetNumMap.get("resetNumber");//重置单号
                    number = row.getString("billno");//凭证号
                    //判断是否满足
                    boolean ismatch = isMatchCodeRule(number, templateNumber, Integer.parseInt(resetNumMap.get("indexOfSerial")), Integer.parseInt(resetNumMap.get("lengthOfSerial")));
                    if (ismatch) {
                        //判断是否断号
                        //流水的起始地址
                        int indexOfSerial = Integer.parseInt(resetNumMap.get("indexOfSerial"));
                        //流水的长度
                        int lengthOfSerial = Integer.parseInt(resetNumMap.get("lengthOfSerial"));
                        //提取流水号
                        int serialNum = Integer.parseInt(number.substring(indexOfSerial, indexOfSerial + lengthOfSerial));

                        // Consecutive serials are compared only within a run of equal keys. The
                        // first row and every key change just restart the tracking.
                        if (lastSortItemValue == null) {
                            lastSortItemValue = sortItemValue;
                            lastSerialNum = serialNum;
                        } else if (!lastSortItemValue.equals(sortItemValue)) {
                            // 排序字段的值不同，所以不需要比较
                            lastSortItemValue = sortItemValue;
                            lastSerialNum = serialNum;
                        } else {
                            //排序字段的值相同，所以需要比较
                            //按日期或录入人排序时，流水号倒序视为断号
                            if (dateordertype != 0 && lastSerialNum > serialNum) {
                                // With dateordertype 0, rows are ordered by sort items and
                                // serialno alone, so a lower serial is not flagged here.
                                isBreak = true;
                            }
                            lastSerialNum = serialNum;
                        }
                        //记录流水号范围
                        if (noInfo.getMinserial() == 0 || noInfo.getMinserial() > serialNum) {
                            // The lowest and highest serials per key limit which stored break
                            // numbers count. For example, if serials 3 to 9 were seen, only stored
                            // numbers 4 to 8 are reported.
                            noInfo.setMinserial(serialNum);
                        }
                        if (noInfo.getMaxserial() == 0 || noInfo.getMaxserial() < serialNum) {
                            noInfo.setMaxserial(serialNum);
                        }
                    } else {
                        //凭证号不满足编码规则
                        result[0] = "0";
                        // A number that does not match also sets isBreak, so with a non-zero
                        // dateordertype it still ends in code 0.
                        isBreak = true;
                        result[1] = ResManager.loadKDString("存在断号,有凭证号不满足编码规则", "GLBreakPointUtil_3", "fi-gl-common", new Object[0]);
                        row.getLong("id");
                        if (unmatchSb.length() == 0) {
                            String orgName = String.valueOf(paramMap.get("orgName"));
                            unmatchSb.append(orgName).append(ResManager.loadKDString("下列凭证号不满足编码规则：", "GLBreakPointUtil_4", "fi-gl-common", new Object[0]))
                                    .append("\n");
                            unmatchSb.append(number);
                        } else {
                            if (unmatchSb.length() <= 30000) {
                                unmatchSb.append(MultiLangPunc.comma()).append(number);
                            } else {
                                unmatchSb.append("\n").append("...");
                                break;
                            }
                        }
                    }

                }
            }
            //将map的所有值遍历一次，统计断号记录
            for (Map.Entry<String, VoucherIntermitNOInfo> entry : sortItemKeyBreakNosMap.entrySet()) {
                // A stored break number counts only when the key had a matching voucher and the
                // number lies strictly between the key's lowest and highest serial. For example,
                // range 1 to 10 with stored numbers 5 and 12 reports only 5. Iterating the HashMap
                // gives no fixed order between keys.
                VoucherIntermitNOInfo info = entry.getValue();
                Queue<Long> breakNos = info.getBreakNos();
                for (Long breakNo : breakNos) {
                    //如果有断号，并且在流水号范围中，那么说明，有断号
                    if (info.getMinserial() != 0 && breakNo > info.getMinserial() && breakNo < info.getMaxserial()) {
                        result[0] = "0";
                        isBreak = true;
                        result[1] = ResManager.loadKDString("存在断号", "GLBreakPointUtil_5", "fi-gl-common", new Object[0]);
                        if (breakSb.length() == 0) {
                            String orgName = String.valueOf(paramMap.get("orgName"));
                            breakSb.append(orgName).append(ResManager.loadKDString("存在以下流水号断号：", "GLBreakPointUtil_6", "fi-gl-common", new Object[0])).append("\n").append(breakNo);
                        } else {
                            if (breakSb.length() <= 30000) {
                                breakSb.append(MultiLangPunc.comma()).append(breakNo);
                            } else {
                                breakSb.append("\n").append("...");
                                // This break leaves only the loop over the current key's numbers;
                                // the outer loop over keys continues.
                                break;
                            }
                        }

                    }
                }
            }

            // With dateordertype 0, the result carries the detail text. With date or submitter
            // ordering, only isBreak decides the code and message, and result[2] stays null.
            if (dateordertype == 0) {
                if (breakSb.length() > 0 || unmatchSb.length() > 0) {

                    if (breakSb.length() > 0) {
                        breakSb.append("\n");
                    }
                    if (unmatchSb.length() > 0) {
                        unmatchSb.append("\n");
                    }
                    result[2] = breakSb.append(unmatchSb).toString();

                } else {
                    result[0] = "1";
                    result[1] = ResManager.loadKDString("当前期间不存在断号", "GLBreakPointUtil_7", "fi-gl-common", new Object[0]);

                }
            } else {
                if (isBreak) {
                    result[0] = "0";
                    result[1] = ResManager.loadKDString("存在断号", "GLBreakPointUtil_5", "fi-gl-common", new Object[0]);
                } else {
                    result[0] = "1";
                    result[1] = ResManager.loadKDString("当前期间不存在断号", "GLBreakPointUtil_7", "fi-gl-common", new Object[0]);
                }
            }
        }
        return result;
    }

    /**
     * 数据批量更新，
     * 1.更新断点凭证
     * 1.1更新凭证t_gl_voucher表
     * 1.2保存凭证gl_voucher
     * 1.3更新t_gl_voucherbreakpoint表
     *
     * @param paramList 需要更新的参数信息 前两个为更新的凭证信息
     * @param vobks
     */
    public static void saveVouchers(List<Object[]> paramList, DynamicObject[] vobks, String TXName) {
        //加事务达到可以回滚的目的
        try (TXHandle h = TX.requiresNew(TXName)) {
            // Everything runs in a new transaction named TXName. Any Throwable marks it for
            // rollback and is rethrown, so the batch updates and the save are rolled back
            // together.
            try {
                // Each paramList row must be {new number, voucher id}, because both statements
                // bind the same row in that order.
                String vosql = "update t_gl_voucher set fnumber=? where fid=?";
                // Only breakpoint rows with fisadjust 0 or 2 are changed, and they are set to 2.
                // Rows with any other flag keep their current number.
                String bpssql = "update t_gl_voucherbreakpoint set fcurvoucherno=?,fisadjust='2' where fvoucherid=? and (fisadjust='0' or fisadjust='2')";
                // An empty list skips every step, including saving vobks.
                if (!paramList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("gl"), vosql, paramList);
                    SaveServiceHelper.save(vobks);
                    DB.executeBatch(DBRoute.of("gl"), bpssql, paramList);
                    // 异步更新跨组织凭证业务记录编号
                    asyncUpdateVchNo(paramList);
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 异步更新跨组织凭证业务记录编号
     * @param paramList
     */
    private static void asyncUpdateVchNo(List<Object[]> paramList) {
        // 先查一下有没跨组织的记账记录，没有就不进行操作了
        DynamicObject dynObj = QueryServiceHelper.queryOne("ict_relacctrecord", "id", null);
        // A null result from the unfiltered probe of ict_relacctrecord skips the follow-up
        // entirely.
        if (Objects.isNull(dynObj)) {
            return;
        }
        try {
            // Opens a global session on the fi route. Its business info is the list of voucher
            // ids, taken from the second element of each row.
            ECGlobalSession.begin("adjust_voucher", DBRoute.of("fi"), true);
            ECGlobalSession.setBusinessType("gl_voucher");
            ECGlobalSession.setBusinessInfo(paramList.stream().map(v -> String.valueOf(v[1]))
                    .collect(Collectors.toList()));
            ECGlobalSession.setAsync(true);
            // Rows are sent in chunks of 1000, with one registered IctVoucherNoAdjustService call
            // per chunk carrying its rows under vchInfo.
            Lists.partition(paramList, 1000).forEach(v -> {
                CommonParam param = new CommonParam();
                param.put("vchInfo", v);
                ECGlobalSession.register("fi", "ict", "IctVoucherNoAdjustService", param,
                        "adjust_voucher_ict_record");
            });

        } catch (Exception bde) {
            // A BeginDtxException with the nested-session error code is swallowed, and the rest of
            // the try block, including registration, is skipped. Any other exception is rethrown,
            // and inside saveVouchers it rolls back the transaction.
            if (!(bde instanceof BeginDtxException && DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode()
                    .equals(((BeginDtxException) bde).getErrorCode().getCode()))) {
                throw bde;
            }
        }
    }

    /**
     * 获取对应凭证属性的值
     *
     * @param voucher
     * @param issortitemFields #field: String :valueatribute
     * @return #field DynamicObject valueatribute:voucher.get(valueatribute)
     */
    public static Map<String, Object> getVoucherInfo(DynamicObject voucher,
                                                     List<Map<String, String>> issortitemFields) {
        // Keys are the full valueatribute text, such as org.number, which matches what
        // getOneSortItemString looks up. Duplicate attribute names keep the last value.
        Map<String, Object> m = new HashMap<String, Object>(issortitemFields.size());
        for (Map<String, String> map : issortitemFields) {
            String field = map.get("valueatribute");
            m.put(field, voucher.get(field));
        }
        return m;
    }


    /**
     * Keys each entry by the first segment of its attribute path and stores that top-level
     * property. For example, org.number and org.name both store voucher.get("org") under org.
     */
    public static Map<String, Object> getVoucherPropValue(DynamicObject voucher,
                                                          List<Map<String, String>> issortitemFields) {
        Map<String, Object> m = new HashMap<>(issortitemFields.size());
        for (Map<String, String> map : issortitemFields) {
            String field = map.get("valueatribute").split("\\.")[0];
            m.put(field, voucher.get(field));
        }
        return m;
    }

    /**
     * 获取对应凭证属性的值
     *
     * @param issortitemTrueFields
     * @param row
     * @return #field DynamicObject valueatribute : row.get(valueatribute)
     */
    public static Map<String, Object> getVoucherInfo(List<Map<String, String>> issortitemTrueFields,
                                                     Row row) {
        // Row values are looked up by the full attribute name, which is also a selected column
        // name from getSelectedField mode 1. The capacity of 1 only sizes the map.
        Map<String, Object> info = new HashMap<>(1);

        for (Map<String, String> fieldmap : issortitemTrueFields) {
            String field = fieldmap.get("valueatribute");
            info.put(field, row.get(field));
        }
        return info;
    }


    /**
     * 获取断号流水号信息
     *
     * @param coderuleid       编码规则ID
     * @param sortitemValue    需要排序的value
     * @return 按流水号升序排列的断号流水号
     */
    public static Queue<Long> getBreakNos(String coderuleid,
                                          String sortitemValue) {
        // Reads the stored break serials for one rule and sort key from T_CR_IntermitNO on the sys
        // route, in ascending order. When there are no rows, the handler returns an empty queue.
        Queue<Long> idList = DB.query(DBRoute.of("sys"), "select fserial from T_CR_IntermitNO where "
                + "fcoderuleid=? and fsortitemvalue=? order by fserial",
                new Object[]{coderuleid, sortitemValue},
                new ResultSetHandler<Queue<Long>>() {
                    @Override
                    public Queue<Long> handle(ResultSet rs) throws Exception {
                        Queue<Long> list = new LinkedList<>();
                        while (rs.next()) {
                            list.add(rs.getLong("fserial"));
                        }
                        return list;
                    }
                });
        return idList;
    }

    /**
     * 获取每个凭证排序字段拼接的唯一标志
     *
     * @param issortitemFields #field: String :valueatribute
     * @param voucherInfo      #field DynamicObject valueatribute:voucher.get(valueatribute)
     * @return issortitemvalue 排序字段key
     */
    public static String getSortitemvalue(List<Map<String, String>> issortitemFields,
                                          Map<String, Object> voucherInfo) {
        // Joins the rendered sort segments with _split_; for example, segments 202401 and 01 give
        // 202401_split_01. The separator is added only after non-empty text, so an empty first
        // segment gives the same key as leaving it out. The same string is the fsortitemvalue
        // lookup in getBreakNos, so changing its form changes which stored rows are found.
        StringBuilder issortitemValues = new StringBuilder();
        for (Map<String, String> fieldmap : issortitemFields) {
            if (issortitemValues.length() != 0) {
                issortitemValues.append("_split_");
            }
            issortitemValues.append(getOneSortItemString(fieldmap, voucherInfo));
        }
        String issortitemvalue = issortitemValues.toString();
        if (StringUtils.isEmpty(issortitemvalue)) {
            // With no sort items, or only empty segments, every voucher shares this single
            // fallback key.
            issortitemvalue = "_split_";
        }
        return issortitemvalue;
    }

}
