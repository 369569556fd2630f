/*
 * Builds, queries and loads an OLAP cube of account balances, one cube per account, named from the
 * configured base name plus the current account id. The connection settings live in static fields
 * that getCubeName fills lazily, so every connection first resolves the cube name. Metadata
 * methods create the cube, its partition, string dimensions, object measures and members, and tag
 * members as "detail" so a dynamic TOTAL_ member can aggregate them. Queries drop filter values
 * the cube lacks, split multi-period requests by period type, and fold the per-measure-type rows
 * into one column per measure type. Writes turn flat balance rows into member sets and save rows,
 * then hand them to a background save task.
 */
package kd.fi.gl.business.service.olap;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggTagExpressionMetadataItem;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.dataSources.SimpleMemberMetadataItem;
import kd.bos.olap.dataSources.TagMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.service.olap.balflat.FlatBalanceRow;
import kd.fi.gl.interfaces.service.olap.IAcctOlapService;
import kd.fi.gl.interfaces.service.olap.MeasureType;
import kd.fi.gl.interfaces.service.olap.PeriodType;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

public class AcctOlapServiceImpl implements IAcctOlapService {

    private static final Log log = LogFactory.getLog(AcctOlapServiceImpl.class);

    private static String olapProvider;

    private static String olapDataSource;

    private static String baseCubeName;

    private static String userName;

    private static String password;

    /**
     * Reads the connection parameter string as "&"-separated key=value pairs, for example
     * provider=X&datasource=Y&username=U&password=P, and stores each value in a static field that
     * all instances share. If no provider is given, a fixed default is used. A missing datasource,
     * username or password key leaves that field null. Guava's map splitter throws
     * IllegalArgumentException for an entry without "=" or a repeated key. A blank parameter
     * string or blank cube name raises KDBizException instead.
     */
    public static void resetDataSource() {
        String connectParam = OlapConfigService.connectParam.getString();
        String cubeNameParam = OlapConfigService.cubeName.getString();
        if (StringUtils.isNotBlank(connectParam) && StringUtils.isNotBlank(cubeNameParam)) {
            Map<String, String> params = Splitter.on('&').withKeyValueSeparator("=").split(connectParam);
            olapProvider = params.getOrDefault("provider", "kingdee.olap.Shrek");
            olapDataSource = params.get("datasource");
            baseCubeName = cubeNameParam;
            userName = params.get("username");
            password = params.get("password");
        } else {
            throw new KDBizException("No Olap Configuration.");
        }
    }

    /**
     * Reads the static provider and data source directly without loading them, so it gives usable
     * values only after resetDataSource has run, which getCubeName ensures.
     */
    static OlapConnectionStringBuilder getDataSources(String cubeName) {
        OlapConnectionStringBuilder strBuilder = new OlapConnectionStringBuilder();
        strBuilder.setProvider(olapProvider);
        strBuilder.setDataSource(olapDataSource);
        strBuilder.setInitialCatalog(cubeName);
        return strBuilder;
    }

    @Override
    public OlapConnection getOlapConn() {
        // The cube name must be resolved before getDataSources is called, because getCubeName is
        // what loads the static provider, data source and credentials on first use.
        String cubeName = getCubeName();
        OlapConnection olapConn = new OlapConnection(getDataSources(cubeName).toString());
        olapConn.setUserName(userName);
        olapConn.setPassword(password);
        return olapConn;
    }

    @Override
    public String getCubeName() {
        // The base name is loaded only once and is not reloaded here afterwards. A configuration
        // change takes effect only when resetDataSource is called again.
        if (baseCubeName == null) {
            resetDataSource();
        }
        String accountId = RequestContext.getOrCreate().getAccountId();
        // Each account gets its own cube, for example base name "bal" and account id "42" give
        // "bal_42".
        return baseCubeName + "_" + accountId;
    }

    @Override
    public void createCube() {
        OlapConnection acctOlapConn = getOlapConn();
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Cube);
        commandInfo.setName(getCubeName());
        commandInfo.setAction(CommandTypes.create);

        OlapCommand command = getOlapCommand(acctOlapConn, commandInfo);
        command.executeNonQuery();
    }

    @Override
    public void partitionByPeriod() {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Partition);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(getCubeName());
        // Issues a repair on the cube's partition metadata keyed on the "period" dimension, so the
        // cube is split by period.
        commandInfo.addPartitions("period");

        OlapCommand command = getOlapCommand(getOlapConn(), commandInfo);
        command.executeNonQuery();
    }

    /**
     * Every command in this class is built here, so overriding this method changes how all
     * metadata, query and save commands are created.
     */
    OlapCommand getOlapCommand(OlapConnection acctOlapConn, CommandInfo commandInfo) {
        return new OlapCommand(acctOlapConn, commandInfo);
    }


    @Override
    public void dropCube() {
        try {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setMetadataType(MetadataTypes.Cube);
            commandInfo.setName(getCubeName());
            commandInfo.setAction(CommandTypes.drop);

            OlapCommand command = getOlapCommand(getOlapConn(), commandInfo);
            command.executeNonQuery();
        } catch (OlapServerRuntimeException e) {
            LogFactory.getLog(AcctOlapServiceImpl.class).error(e.getMessage(), e);
        }
    }

    @Override
    public void createDimension(boolean needTotal, String... dims) {
        OlapConnection acctOlapConn = getOlapConn();
        // Each dimension is created on its own with one command, then tagged, and optionally given
        // a TOTAL_ member. An exception partway leaves the earlier dimensions in place.
        for (String dim : dims) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setAction(CommandTypes.create);
            commandInfo.setMetadataType(MetadataTypes.Dimension);
            commandInfo.setDataType(OlapDataTypes.string);
            commandInfo.setName(dim);
            commandInfo.setTagDefinitions("detail");
            commandInfo.setOwnerUniqueName(getCubeName());
            // NULL_ is the default member, and the query and write paths use it for empty values.
            commandInfo.setDefaultMemberName("NULL_");
            // The partition dimension is kept to regular members even when simple members are
            // enabled, matching the member type chosen in _executeCreateMember.
            if (OlapConfigService.ENABLE_SIMPLE_MEMBER.getBoolean() && !dim.equals(getPartitionDim())) {
                // 支持创建simple dim
                // 非分区维度需要支持SimpleMember
                commandInfo.setSupportSimpleMember(true);
            }
            OlapCommand command = getOlapCommand(acctOlapConn, commandInfo);
            command.executeNonQuery();

            // NULL_ is tagged as detail so that the TOTAL_ aggregate includes rows stored under
            // it.
            tagDetailMembers(acctOlapConn, dim, Sets.newHashSet("NULL_"));
            if (needTotal) {
                createAggFunExpression(acctOlapConn, dim, "TOTAL_");
            }
        }
    }

    /**
     * Adds a dynamically calculated member whose value aggregates every member tagged "detail" in
     * the dimension. Members that createMember or createDimension tag therefore count toward it.
     */
    public void createAggFunExpression(OlapConnection olapConn, String dimension, String member) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setOwnerUniqueName(getCubeName() + "." + dimension);
        commandInfo.setAction(CommandTypes.create);
        MemberMetadataItem memberMetadataItem = new MemberMetadataItem(member);
        AggTagExpressionMetadataItem item = new AggTagExpressionMetadataItem();
        item.setTags("detail");
        memberMetadataItem.setExpression(item);
        memberMetadataItem.setStorageType(MemberStorageTypes.DynamicCalc);
        commandInfo.getItems().add(memberMetadataItem);

        OlapCommand command = getOlapCommand(olapConn, commandInfo);
        command.executeNonQuery();
    }

    @Override
    public List<String> getAllDimensions() {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", "");
        propertyBag.set("children", "true");
        // Asks the server for the names of all metadata directly under the cube root, which come
        // back as one newline-separated string under "children".
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = getOlapCommand(getOlapConn(), functionCommandInfo);
        // The result starts with the configured main dimensions in their configured order,
        // followed by every other name sorted alphabetically. writeOlapData cuts the flexible
        // dimensions from this list by position, so that leading order must hold.
        List<String> allDim = new ArrayList<>(OlapConfigService.MAIN_DIMS);
        Splitter.on("\n").splitToStream(cmd.executeFunction().get("children"))
                .filter(x -> !x.equals("amount") && !OlapConfigService.MAIN_DIMS.contains(x))
                .sorted()
                .forEach(allDim::add);
        return allDim;
    }

    @Override
    public void createMeasure(String... measureNames) {
        OlapConnection acctOlapConn = getOlapConn();
        for (String measureName : measureNames) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setAction(CommandTypes.create);
            commandInfo.setMetadataType(MetadataTypes.Measure);
            commandInfo.setName(measureName);
            commandInfo.setOwnerUniqueName(getCubeName());
            // Measures are typed as object, while reads treat "amount" as BigDecimal.
            commandInfo.setDataType(OlapDataTypes.object);

            OlapCommand command = getOlapCommand(acctOlapConn, commandInfo);
            command.executeNonQuery();
        }
    }

    @Override
    public void createMember(Map<String, Set<String>> membersMap) {
        OlapConnection acctOlapConn = getOlapConn();
        membersMap.forEach((dim, members) -> {
            _executeCreateMember(acctOlapConn, dim, members);
            // Tagging follows creation so that the new members are included in the dimension's
            // TOTAL_ aggregate.
            tagDetailMembers(acctOlapConn, dim, members);
        });
    }

    /**
     * One command creates all members of a dimension. The flag createSimpleDim is true when simple
     * members are disabled or the dimension is the partition dimension, and in that case regular
     * stored members are created. Otherwise lightweight simple members are created.
     */
    void _executeCreateMember(OlapConnection acctOlapConn, String dim, Set<String> members) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        boolean isPartitionDim = getPartitionDim().equals(dim);
        boolean createSimpleDim = !OlapConfigService.ENABLE_SIMPLE_MEMBER.getBoolean() || isPartitionDim;
        commandInfo.setMetadataType(createSimpleDim ? MetadataTypes.Member : MetadataTypes.SimpleMember);
        commandInfo.setAction(CommandTypes.create);
        commandInfo.setOwnerUniqueName(getCubeName() + "." + dim);
        List<MetadataItem> items = commandInfo.getItems();
        for (String member : members) {
            if (createSimpleDim) {
                MemberMetadataItem memberItem = new MemberMetadataItem();
                memberItem.setName(member);
                memberItem.setStorageType(MemberStorageTypes.Stored);
                items.add(memberItem);
            } else {
                SimpleMemberMetadataItem memberItem = new SimpleMemberMetadataItem();
                memberItem.setName(member);
                items.add(memberItem);
            }
        }
        OlapCommand command = getOlapCommand(acctOlapConn, commandInfo);
        command.executeNonQuery();
    }

    /**
     * Creates a tag definition entry on the cube for the dimension, marking every given member
     * with the "detail" tag. This is the tag that TOTAL_ aggregates.
     */
    public void tagDetailMembers(OlapConnection olapConn, String dimension, Set<String> members) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setName(dimension);
        commandInfo.setMetadataType(MetadataTypes.Tag);
        commandInfo.setOwnerUniqueName(getCubeName());
        commandInfo.setAction(CommandTypes.create);
        TagMetadataItem item = new TagMetadataItem("detail");
        item.setMembers(new ArrayList<>(members));
        commandInfo.getItems().add(item);
        OlapCommand command = getOlapCommand(olapConn, commandInfo);
        command.executeNonQuery();
    }

    @Override
    public Map<String, Set<String>> getNotExistMembers(Map<String, Set<String>> membersToCheck) {
        OlapConnection acctOlapConn = getOlapConn();
        acctOlapConn.Open();

        HashMap<String, Set<String>> res = new HashMap<>(membersToCheck.size());
        membersToCheck.forEach((dim, members) -> {
            // The member set is serialised as a JSON array of strings, for example
            // ["1001","1002"], and the server answers with a JSON array of the members it does not
            // know.
            String notExistMemberStr = getNotExistMembers(acctOlapConn, dim, JSONArray.toJSONString(members.toArray()));
            Object[] notExistMembers = JSONArray.parseArray(notExistMemberStr).toArray();
            if (notExistMembers.length > 0) {
                res.put(dim, Arrays.stream(notExistMembers).map(Object::toString).collect(Collectors.toSet()));
            }
        });
        acctOlapConn.close();
        return res;
    }

    /**
     * Runs the server function getNotExistMembers on an open connection and returns its raw
     * "result" string, a JSON array that the caller parses.
     */
    String getNotExistMembers(OlapConnection con, String dimension, String members) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("dimension", dimension);
        propertyBag.set("members", members);
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getNotExistMembers", propertyBag);

        OlapCommand cmd = getOlapCommand(con, functionCommandInfo);
        return cmd.executeFunction().get("result");
    }

    /**
     * The type dimensions are always added to the query so each returned row carries its measure
     * type. distinct keeps the first occurrence and its order, so the selected dimensions stay at
     * the front.
     */
    public DataSet doQueryData(String[] selectDims, MeasureType[] measureTypes, Map<String, Set<String>> filters) {
        List<String> allDimensions = getAllDimensions();
        List<String> queryDims = Lists.newArrayList(selectDims);
        queryDims.addAll(OlapConfigService.TYPE_DIMS);
        queryDims = queryDims.stream().distinct().collect(Collectors.toList());

        DataSet olapDs = queryOlapMultiPeriodData(allDimensions, queryDims, measureTypes, filters);

        List<String> selectDimFields = Lists.newArrayList(selectDims);
        // Each requested measure type becomes one output column, named after its enum constant.
        List<String> selectAmountFields = Arrays.stream(measureTypes).map(Enum::name).collect(Collectors.toList());

        // 根据选中的维度，按measureType转置列
        return foldMeasureTypes(olapDs, selectDimFields, selectAmountFields);
    }

    /**
     * Requires a "period" entry in filters. Periods are sorted as strings, so the first and last
     * are the lexicographic minimum and maximum. With one period a single query covers all measure
     * types. Otherwise measure types are grouped by period type and up to three queries run: begin
     * types on the first period, current types on all periods, and end types on the last. The
     * results are then unioned.
     */
    DataSet queryOlapMultiPeriodData(List<String> allDimensions, List<String> queryDims, MeasureType[] measureTypes, Map<String, Set<String>> filters) {
        List<String> periods = filters.get("period").stream().sorted().collect(Collectors.toList());
        if (periods.size() == 1) {
            return queryOlapData(allDimensions, queryDims, measureTypes, filters);
        }

        Multimap<PeriodType, MeasureType> periodTypeMap = Multimaps.index(Arrays.asList(measureTypes), MeasureType::getPeriodType);
        List<DataSet> olapDsList = new ArrayList<>();

        Collection<MeasureType> beginTypes = periodTypeMap.get(PeriodType.begin);
        if (CollectionUtils.isNotEmpty(beginTypes)) {
            // The "period" entry of the caller's map is replaced in place for each sub-query.
            // After this method returns, it holds the period set of the last query that ran.
            filters.put("period", Sets.newHashSet(periods.get(0)));
            measureTypes = beginTypes.toArray(new MeasureType[0]);
            olapDsList.add(queryOlapData(allDimensions, queryDims, measureTypes, filters));
        }

        Collection<MeasureType> currentTypes = periodTypeMap.get(PeriodType.current);
        if (CollectionUtils.isNotEmpty(currentTypes)) {
            // Current-period measures are queried over the whole sorted period range, so their
            // amounts from every period are added together during folding.
            filters.put("period", new HashSet<>(periods));
            measureTypes = currentTypes.toArray(new MeasureType[0]);
            olapDsList.add(queryOlapData(allDimensions, queryDims, measureTypes, filters));
        }

        Collection<MeasureType> endTypes = periodTypeMap.get(PeriodType.end);
        if (CollectionUtils.isNotEmpty(endTypes)) {
            filters.put("period", Sets.newHashSet(periods.get(periods.size() - 1)));
            measureTypes = endTypes.toArray(new MeasureType[0]);
            olapDsList.add(queryOlapData(allDimensions, queryDims, measureTypes, filters));
        }

        // If no measure type matched any of the three period types, an empty data set is returned
        // in place of a failed union.
        return olapDsList.stream().reduce(DataSet::union).orElseGet(() -> GLUtil.getEmptyDS(AcctOlapServiceImpl.class));
    }

    DataSet queryOlapData(List<String> allDimensions, List<String> queryDims, MeasureType[] measureTypes, Map<String, Set<String>> filters) {
        OlapConnection olapConn = getOlapConn();
        SelectCommandInfo selectInfo = getOlapSelectInfo(allDimensions, queryDims, measureTypes, filters);
        OlapDataReader olapReader = getOlapCommand(olapConn, selectInfo).executeReader(StringMetadataBuilder.INSTANCE);
        // Every query reads the single "amount" measure, and the measure type comes back as a
        // dimension column.
        return getDataFromOlapReader(olapReader, queryDims, "amount");
    }

    @Override
    public DataSet queryData(String[] selectDims, MeasureType[] measureTypes, Map<String, Set<String>> filters) {
        // Filter values the cube does not know are removed from the caller's own sets, so those
        // sets must be mutable. queryData can fail if it reports a dimension that has no filter
        // entry.
        Map<String, Set<String>> notExistMembers = getNotExistMembers(filters);
        notExistMembers.forEach((dim, values) -> {
            Set<String> filterValues = filters.get(dim);
            filterValues.removeAll(values);
        });
        // A filter that is empty, whether from the start or after removal, has no member left to
        // match. A typed empty result is returned without querying. For example, an account filter
        // {a, b} where both are unknown returns no rows. This also guarantees a non-empty period
        // set for queryOlapMultiPeriodData.
        boolean hasEmpty = filters.values().stream().anyMatch(CollectionUtils::isEmpty);
        if (hasEmpty) {
            return createEmptyDs(selectDims, measureTypes);
        } else {
            return doQueryData(selectDims, measureTypes, filters);
        }
    }

    /**
     * Builds a data set with no rows in the same column order as a folded result: the selected
     * dimensions, then one column per measure type.
     */
    DataSet createEmptyDs(String[] selectDims, MeasureType[] measureTypes) {
        List<Field> resFields = new ArrayList<>(8);
        for (String selectDim : selectDims) {
            resFields.add(new Field(selectDim, DataType.StringType));
        }
        for (MeasureType measureType : measureTypes) {
            resFields.add(new Field(measureType.name(), DataType.BigDecimalType));
        }
        return Algo.create("AcctOlapServiceImpl#createEmptyDs").createDataSetBuilder(new RowMeta(resFields.toArray(new Field[0]))).build();
    }

    /**
     * Turns one row per measure type into one row per combination of the selected dimensions, with
     * a column for each measure type. The group keys are the reader's columns other than amount
     * and the type dimensions, which are the selected dimensions in the same order as the leading
     * result fields. Their values can therefore be copied positionally.
     */
    DataSet foldMeasureTypes(DataSet olapDs, List<String> selectDimFields, List<String> selectAmountFields) {
        List<Field> resFields = new ArrayList<>(8);
        selectDimFields.stream().map(dim -> new Field(dim, DataType.LongType)).forEach(resFields::add);
        selectAmountFields.stream().map(amt -> new Field(amt, DataType.BigDecimalType)).forEach(resFields::add);
        // Measure columns start at BigDecimal.ZERO, so a measure type with no row in a group reads
        // as zero.
        Object[] defaultArr = getDefaultArr(resFields);

        RowMeta resRowMeta = new RowMeta(resFields.toArray(new Field[0]));

        String[] grpKeys = Arrays.stream(olapDs.getRowMeta().getFieldNames())
                .filter(field -> !"amount".equals(field) && !OlapConfigService.TYPE_DIMS.contains(field)).toArray(String[]::new);
        return olapDs.groupBy(grpKeys)
                .reduceGroup(new ReduceGroupFunction() {

                    private static final long serialVersionUID = -9083996033623309961L;

                    @Override
                    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                        if (iterator.hasNext()) {
                            Object[] res = null;
                            // The index i advances only while the first row of the group fills the
                            // dimension slots. Later rows only add amounts.
                            for (int i = 0; iterator.hasNext(); ) {
                                Row row = iterator.next();
                                if (res == null) {
                                    res = Arrays.copyOf(defaultArr, defaultArr.length);
                                    for (String grpKey : grpKeys) {
                                        String val = row.getString(grpKey);
                                        // NULL_ is the cube's placeholder for an empty member and
                                        // is turned back into null.
                                        res[i++] = "NULL_".equals(val) ? null : val;
                                    }
                                }
                                String measureType = row.getString("measuretype");
                                // The row's measure type names the target column. Only requested
                                // measure types pass the query filter, so the name is always one
                                // of the result fields.
                                int measureTypeIdx = resRowMeta.getFieldIndex(measureType);
                                // Amounts of the same measure type within a group are summed, and
                                // a null amount counts as zero. For example, two current rows of
                                // 10 and 5 give 15.
                                res[measureTypeIdx] = ((BigDecimal) res[measureTypeIdx]).add(Optional.ofNullable(row.getBigDecimal("amount")).orElse(BigDecimal.ZERO));
                            }
                            return Iterators.singletonIterator(res);
                        }
                        return null;
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return resRowMeta;
                    }
                });
    }

    /**
     * The resulting row layout puts the measure first and then the dimensions in query order, and
     * it relies on the reader returning its values in that order. hasNext advances the reader, so
     * each hasNext call must be paired with exactly one next.
     */
    DataSet getDataFromOlapReader(OlapDataReader olapReader, List<String> selectDims, String measure) {
        List<Field> olapFields = selectDims.stream().map(dim -> new Field(dim, DataType.StringType)).collect(Collectors.toList());
        olapFields.add(0, new Field(measure, DataType.BigDecimalType));

        DataSet olapDs = Algo.create("createOlapData").createDataSet(new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return olapReader.next();
            }

            @Override
            public Object[] next() {
                Object[] vals = new Object[olapReader.getFieldCount()];
                olapReader.getValues(vals);
                return vals;
            }
        }, new RowMeta(olapFields.toArray(new Field[0])));
        return olapDs;
    }

    /**
     * Every cube dimension is filtered so the server returns exactly the wanted slice. The measure
     * type takes the requested enum names. Dimensions with a caller filter take its values.
     * Dimensions that are neither filtered nor selected are pinned to TOTAL_, so amounts are
     * rolled up across them. Selected dimensions without a filter get no restriction and return
     * all members.
     */
    SelectCommandInfo getOlapSelectInfo(List<String> allDimensions, List<String> selectDims, MeasureType[] measureTypes, Map<String, Set<String>> filters) {
        SelectCommandInfo selectInfo = new SelectCommandInfo();
        selectInfo = selectInfo.addDims(selectDims.toArray(new String[0])).addMeasures("amount");
        for (String dim : allDimensions) {
            String[] val = null;
            // The measure type check comes first, so any "measuretype" entry in the caller's
            // filters is ignored here.
            if (dim.equals("measuretype")) {
                val = Arrays.stream(measureTypes).map(Enum::name).toArray(String[]::new);
            } else if (filters.containsKey(dim)) {
                val = filters.get(dim).toArray(new String[0]);
            } else if (!selectDims.contains(dim)) {
                val = new String[]{"TOTAL_"};
            }
            if (val != null) {
                selectInfo = selectInfo.addFilter(dim, val);
            }
        }
        return selectInfo;
    }

    /**
     * The default is 0L for long fields, BigDecimal.ZERO for decimal fields and "" for any other
     * type. These are the starting values of a folded row.
     */
    Object[] getDefaultArr(List<Field> fields) {
        Object[] defaultArr = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            DataType dataType = fields.get(i).getDataType();
            defaultArr[i] = dataType.equals(DataType.LongType) ? 0L : (dataType.equals(DataType.BigDecimalType) ? BigDecimal.ZERO : "");
        }
        return defaultArr;
    }

    @Override
    public void writeOlapData(List<FlatBalanceRow> flatBalanceRows, boolean setZeroAmt) {
        // The sync context caches the dimension list and text flex fields across calls. They are
        // computed only when the context has none.
        OlapSyncContext context = OlapSyncContext.getOrCreate();
        // 所有维度
        List<String> allDims = context.getAllDimensions();
        if (allDims == null) {
            allDims = getAllDimensions();
        }

        // 所有文本控制辅助资料
        Set<String> allTxtFlexFields = context.getAllTextFlexFields();
        if (allTxtFlexFields == null) {
            allTxtFlexFields = FlexUtils.getAllTxtFlexFields();
        }

        List<String> allSaveDimensions = new ArrayList<>(OlapConfigService.COMMON_DIMS);
        // The flexible dimensions are taken by position after the common and measure-type
        // dimensions. This relies on getAllDimensions returning the main dimensions first.
        List<String> allFlexDims = allDims.subList(OlapConfigService.commonDimSize + OlapConfigService.measureTypeDimSize, allDims.size());
        allSaveDimensions.addAll(allFlexDims);
        // The column order is common dimensions, then flexible dimensions, then type dimensions.
        // collectMembers, getSaveArr and createSaveCommand must all follow this layout.
        allSaveDimensions.addAll(OlapConfigService.TYPE_DIMS);
        log.info("write olap data with dim:" + allSaveDimensions);

        Set<String>[] memberArr = collectMembers(flatBalanceRows, allFlexDims, allTxtFlexFields);
        // Members must exist in the cube before data referring to them is saved, so they are
        // created synchronously before the save task is submitted.
        creatNotExistMembers(memberArr, allSaveDimensions);

        // 含有单一成员的维度id,保存时需要指定为固定维度
        List<FixedDimension> fixedDimensions = getFixedDims(memberArr, allSaveDimensions);
        Set<Integer> fixDimIdx = fixedDimensions.stream().map(FixedDimension::getName)
                .map(allSaveDimensions::indexOf)
                .collect(Collectors.toSet());

        List<Object[]> data = new ArrayList<>();
        for (FlatBalanceRow flatBalanceRow : flatBalanceRows) {
            data.addAll(getSaveArr(flatBalanceRow, allFlexDims, allTxtFlexFields, fixDimIdx, setZeroAmt));
        }
        // The save runs on a background thread under the current request context. The future is
        // stored in the sync context so that a caller can wait for it and check the result. The
        // rows list is handed over and must not be changed afterwards.
        Future<Boolean> saveTaskResult = ThreadService.submit(
                getOlapSaveTask(allSaveDimensions, fixedDimensions, data), TaskType.GL_ACCOUNT_CURRENT_END_INIT,
                RequestContext.getOrCreate());
        context.getOlapSaveResults().add(saveTaskResult);
    }

    /**
     * Opens its own connection inside the task, writes every prepared row and flushes once. Any
     * exception is surfaced through the future instead of the caller of writeOlapData.
     */
    private Callable<Boolean> getOlapSaveTask(List<String> allSaveDims, List<FixedDimension> fixedDims, List<Object[]> data) {
        return () -> {
            SaveCommandInfo saveCommandInfo = createSaveCommand(allSaveDims, fixedDims);
            OlapDataWriter writer = getOlapCommand(getOlapConn(), saveCommandInfo).CreateWriter();
            data.forEach(writer::setValues);
            writer.flush();
            return Boolean.TRUE;
        };
    }

    private SaveCommandInfo createSaveCommand(List<String> allSaveDims, List<FixedDimension> fixedDims) {
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setMeasures("amount");
        List<String> savedDimensions = new ArrayList<>(allSaveDims);
        // Fixed dimensions are removed by name, so the remaining list matches the compacted
        // dimension values that getSaveArr writes.
        fixedDims.stream().map(FixedDimension::getName).forEach(savedDimensions::remove);
        saveCommandInfo.setDimensions(savedDimensions.toArray(new String[0]));
        saveCommandInfo.setFixedDimensions(fixedDims);
        return saveCommandInfo;
    }

    /**
     * Walks the common and flexible dimensions only, since memberArr has no type dimension slots,
     * so type dimensions are never fixed. An empty set fixes the dimension to NULL_. A single
     * member fixes it to that member. For example, a batch where every row has currency id 7 fixes
     * currency to "7".
     */
    private List<FixedDimension> getFixedDims(Set<String>[] memberArr, List<String> saveDimensions) {
        List<FixedDimension> fixedDimensions = new ArrayList<>(saveDimensions.size() / 2);
        for (int i = 0; i < memberArr.length; i++) {
            Set<String> members = memberArr[i];
            if (members.size() <= 1) {
                String fixMember = members.size() == 0 ? "NULL_" : members.iterator().next();
                fixedDimensions.add(new FixedDimension(saveDimensions.get(i), fixMember));
            }
        }
        return fixedDimensions;
    }

    private void creatNotExistMembers(Set<String>[] memberArr, List<String> saveDimensions) {
        // Member creation goes through a manager looked up for the current cube name.
        OlapMetaManager olapMetaManager = OlapMetaManager.getInstance(getCubeName());
        for (int dimIdx = 0; dimIdx < memberArr.length; dimIdx++) {
            olapMetaManager.createNotExistMembers(saveDimensions.get(dimIdx), memberArr[dimIdx]);
        }
    }

    /**
     * Collects the distinct members per dimension across the batch, indexed in the same order as
     * the save dimensions. Balance rows already seen add only their period id, and their other
     * member values are taken from their first occurrence.
     */
    private Set<String>[] collectMembers(List<FlatBalanceRow> balRows, List<String> allFlexDims, Set<String> allTxtFlexFields) {
        Set<String>[] memberArr = new HashSet[OlapConfigService.commonDimSize + allFlexDims.size()];
        for (int i = 0; i < memberArr.length; i++) {
            memberArr[i] = new HashSet<>();
        }
        Set<PersistedArrayRow> rows = new HashSet<>(balRows.size() / 3);
        for (FlatBalanceRow balRow : balRows) {
            PersistedArrayRow arrayRow = balRow.getBalRow();
            if (rows.contains(arrayRow)) {
                // PERIOD_DIM_IDX must match the slot that the period id takes in the sequence
                // below, which is the fourth.
                memberArr[OlapConfigService.PERIOD_DIM_IDX].add(Long.toString(balRow.getPeriodId()));
                continue;
            }
            rows.add(arrayRow);
            int i = 0;
            memberArr[i++].add(Long.toString(balRow.getOrgId()));
            memberArr[i++].add(Long.toString(balRow.getBookTypeId()));
            memberArr[i++].add(Long.toString(balRow.getAccountMid()));
            memberArr[i++].add(Long.toString(balRow.getPeriodId()));
            memberArr[i++].add(Long.toString(balRow.getComAssist1()));
            memberArr[i++].add(Long.toString(balRow.getComAssist2()));
            memberArr[i++].add(Long.toString(balRow.getCurrencyId()));
            memberArr[i++].add(Long.toString(balRow.getMeasureUnit()));
            // The eight values above must match the order and count of the configured common
            // dimensions. This assert checks the count when assertions are enabled.
            assert i == OlapConfigService.commonDimSize;
            for (String flexDim : allFlexDims) {
                String assistVal = balRow.getAssistVal(flexDim);
                // 文本类型辅助资料存高精度辅助资料的值
                if (StringUtils.isEmpty(assistVal)) {
                    assistVal = "NULL_";
                } else if (allTxtFlexFields.contains(flexDim)) {
                    assistVal = Long.toString(balRow.getAssgrpId());
                }
                memberArr[i++].add(assistVal);
            }
        }
        return memberArr;
    }

    /**
     * Builds the save rows for one balance row. i tracks the position of a dimension in the full
     * common-plus-flexible layout, and j tracks the position in the compacted array, which skips
     * the fixed dimensions. For example, with eight common dimensions, two flexible ones and
     * currency fixed at index 6, dimVal has nine slots and the currency id is skipped.
     */
    List<Object[]> getSaveArr(FlatBalanceRow balanceRow, List<String> allFlexDims, Set<String> allTxtFlexFields, Set<Integer> fixedDimIdx, boolean setZeroAmt) {
        List<Object[]> res = new ArrayList<>(16);
        int commonAndFlexDimSize = OlapConfigService.commonDimSize + allFlexDims.size();
        Object[] dimVal = new Object[commonAndFlexDimSize - fixedDimIdx.size()];
        int i = 0, j = 0;
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getOrgId());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getBookTypeId());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getAccountMid());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getPeriodId());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getComAssist1());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getComAssist2());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getCurrencyId());
        if (!fixedDimIdx.contains(i++)) dimVal[j++] = Long.toString(balanceRow.getMeasureUnit());

        for (String flexDim : allFlexDims) {
            if (!fixedDimIdx.contains(i++)) {
                // 文本类型辅助资料存高精度辅助资料的值
                String assistVal = balanceRow.getAssistVal(flexDim);
                if (StringUtils.isEmpty(assistVal)) {
                    assistVal = "NULL_";
                } else if (allTxtFlexFields.contains(flexDim)) {
                    assistVal = Long.toString(balanceRow.getAssgrpId());
                }
                dimVal[j++] = assistVal;
            }
        }

        // One row is produced for each measure type. Zero amounts are skipped unless setZeroAmt is
        // set, which allows stored values to be overwritten with zero.
        for (MeasureType measureType : MeasureType.values()) {
            BigDecimal val = measureType.valGetter().apply(balanceRow);
            if (setZeroAmt || BigDecimal.ZERO.compareTo(val) != 0) {
                // The row layout is the amount first, then the dimension values, then the type
                // dimension slots. The slots start as 0 from the fill, and only the last slot
                // receives the measure type name.
                Object[] saveArr = new Object[dimVal.length + OlapConfigService.TYPE_DIMS.size() + 1];
                Arrays.fill(saveArr, 0);
                saveArr[0] = val;
                System.arraycopy(dimVal, 0, saveArr, 1, dimVal.length);
                saveArr[saveArr.length - 1] = measureType.name();
                res.add(saveArr);
            }
        }
        return res;
    }
}
