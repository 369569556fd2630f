/*
 * Keeps write-off relations between general-ledger source vouchers and the vouchers that write
 * them off, and keeps each source voucher's has-reverse flag in step with those relations. The
 * lifecycle operations turn loaded write-off vouchers into lightweight ID pairs, change relation
 * rows through RelationDAO keyed by the write-off voucher ID, and then recompute the flag through
 * VoucherDAO. querySourceVoucherBalances loads the effective relations, then streams the entry
 * rows of both source and write-off vouchers into per-source balance maps.
 * EntryMappingBuildStrategy picks how write-off entries are matched to source entries, and may
 * read or rewrite the stored relation while doing so.
 */
package kd.fi.gl.business.service.voucher.writeoff;

import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.voucher.IVoucherEntryPK;
import kd.fi.gl.voucher.map.EntryIdMapping;
import kd.fi.gl.voucher.map.EntrySeqMapping;
import kd.fi.gl.voucher.map.IEntryMapping;
import kd.fi.gl.voucher.map.IVoucherMapping;
import kd.fi.gl.voucher.vo.VoucherEntryPK;
import kd.fi.gl.voucher.vo.VoucherPK;
import kd.fi.gl.voucher.writeoff.DynamicWriteOffVoucher;
import kd.fi.gl.voucher.writeoff.WriteOffBalanceMap;
import kd.fi.gl.voucher.writeoff.WriteOffEntry;
import kd.fi.gl.voucher.writeoff.WriteOffVoucher;

/**
 * 核销业务操作的Service
 */
public class WriteOffService {

    /**
     * Shared schema whose property handles name the voucher and entry fields in selects and read
     * values back from query rows.
     */
    private final static VoucherSchema VOU_SCHEMA = VoucherSchema.instance;

    /**
     * Each result carries only the write-off voucher's primary key and the source voucher ID read
     * from "sourcebill"; no write-off type or entry mapping is set, so callers may rely on the two
     * IDs only.
     */
    private static List<WriteOffVoucher> dynamicToWriteOffVoucher(List<DynamicObject> dynamicWriteOffVouchers) {
        return dynamicWriteOffVouchers.stream()
                .map(x -> {
                    WriteOffVoucher writeOffVoucher = new WriteOffVoucher((Long) x.getPkValue());
                    writeOffVoucher.setSourceVoucher(new VoucherPK(x.getLong("sourcebill")));
                    return writeOffVoucher;
                }).collect(Collectors.toList());
    }

    /**
     * 删除操作逻辑
     *
     * @param dynamicWriteOffVouchers 用于删除的数据集
     */
    public static void delete(List<DynamicObject> dynamicWriteOffVouchers) {
        // Relations are deleted before the flag update, because clearing the flag checks which
        // relations are still effective in the database.
        List<WriteOffVoucher> writeOffVouchers = dynamicToWriteOffVoucher(dynamicWriteOffVouchers);
        // 删除关联关系
        RelationDAO.delete(writeOffVouchers);
        // 修改源凭证是否已反写标记
        updateSourceVoucherFlag(writeOffVouchers, false);
    }

    /**
     * 提交操作逻辑
     *
     * @param dynamicWriteOffVouchers 用于提交的数据集
     */
    public static void submit(List<DynamicObject> dynamicWriteOffVouchers) {
        // Submitting creates no relation rows; it only raises the flag on the referenced source
        // vouchers.
        List<WriteOffVoucher> writeOffVouchers = dynamicToWriteOffVoucher(dynamicWriteOffVouchers);
        // 修改源凭证是否已反写标记
        updateSourceVoucherFlag(writeOffVouchers, true);
    }

    /**
     * 生效操作逻辑
     *
     * @param dynamicWriteOffVouchers 用于生效的数据集
     */
    public static void effective(List<DynamicObject> dynamicWriteOffVouchers) {
        // Relations are made effective again before the flag is raised, keeping the same order as
        // the other lifecycle operations.
        List<WriteOffVoucher> writeOffVouchers = dynamicToWriteOffVoucher(dynamicWriteOffVouchers);
        // 重新生效关联关系
        RelationDAO.effective(writeOffVouchers);
        // 修改源凭证是否已反写标记
        updateSourceVoucherFlag(writeOffVouchers, true);
    }

    /**
     * 失效操作逻辑
     *
     * @param dynamicWriteOffVouchers 用于失效的数据集
     */
    public static void ineffective(List<DynamicObject> dynamicWriteOffVouchers) {
        // The relations are set to ineffective first, so the flag update below no longer counts
        // them as effective when it decides which flags to clear.
        List<WriteOffVoucher> writeOffVouchers = dynamicToWriteOffVoucher(dynamicWriteOffVouchers);
        // 失效关联关系
        RelationDAO.ineffective(writeOffVouchers);
        // 修改源凭证是否已反写标记
        updateSourceVoucherFlag(writeOffVouchers, false);
    }

    /**
     * Setting the flag is unconditional, but clearing it is limited to sources with no remaining
     * effective relation. Example: write-off vouchers A and B both reverse source S; making only A
     * ineffective leaves B's relation effective, so S is dropped from the set and keeps flag 1.
     */
    private static void updateSourceVoucherFlag(List<WriteOffVoucher> writeOffVouchers, boolean flag) {
        // 获取该流程涉及的源凭证ID
        Set<Long> sourceVoucherIds = writeOffVouchers.stream()
                .map(IVoucherMapping::getSourceVoucherId)
                .collect(Collectors.toSet());
        if (flag) {
            // 修改源凭证的有反写标记为1
            VoucherDAO.updateHasReverse(sourceVoucherIds, true);
        } else {
            // 根据源凭证ID查询仍有生效关联的源凭证（本次关联已在数据库中失效）
            Set<Long> reversedSourceIds = RelationDAO.getEffectiveReversedSourceIds(sourceVoucherIds);
            // 移除包含有效关联的源凭证ID
            sourceVoucherIds.removeAll(reversedSourceIds);
            // 修改没有有效关联的源凭证有反写标记为0
            VoucherDAO.updateHasReverse(sourceVoucherIds, false);
        }
    }

    /**
     * 查询源凭证的余额
     *
     * @param sourceVoucherIds   源凭证ID
     * @param customRelationFilters 自定义关联表(gl_reverserelation)查询过滤条件
     * @param amountFields       需要查的金额字段
     * @return 源凭证余额对象
     */
    public static Map<Long, WriteOffBalanceMap> querySourceVoucherBalances(Collection<Long> sourceVoucherIds, QFilter[] customRelationFilters, AmountField... amountFields) {
        // 查出回写凭证ID到回写凭证的映射，包含了回写凭证分录与源凭证分录的对应关系
        Map<Long, WriteOffVoucher> writeOffVouchers =
                RelationDAO.queryWriteOffVouchers(sourceVoucherIds, customRelationFilters).stream()
                        .collect(Collectors.toMap(IVoucherMapping::getMappingVoucherId, x -> x, (o, n) -> n));

        // 结果对象初始化
        Map<Long, WriteOffBalanceMap> result = sourceVoucherIds.stream()
                .collect(Collectors.toMap(x -> x, x -> new WriteOffBalanceMap(), (o, n) -> n));
        // 所有凭证ID
        Set<Long> voucherIds = new HashSet<>(writeOffVouchers.keySet());
        // One set holds both write-off and source voucher IDs so a single query reads every entry
        // row needed. Any ID found among the write-off vouchers is handled as a write-off voucher
        // in the row handler below. When several relations share a write-off voucher ID, the map
        // keeps the last one.
        voucherIds.addAll(sourceVoucherIds);

        // 需要查出的属性
        List<Prop> props = Lists.newArrayList(
                VOU_SCHEMA.id,
                VOU_SCHEMA.entryId,
                VOU_SCHEMA.entrySeq,
                VOU_SCHEMA.dc,
                VOU_SCHEMA.qty,
                AmountField.LOCAL.getDebitProp(),
                AmountField.LOCAL.getCreditProp(),
                AmountField.ORIGINAL.getDebitProp(),
                AmountField.ORIGINAL.getCreditProp()
        );
        // amountFields is null only when an explicit null array is passed; then only quantity and
        // the fixed local and original amounts are read.
        if (amountFields != null) {
            for (AmountField amountField : amountFields) {
                props.add(amountField.getDebitProp());
                props.add(amountField.getCreditProp());
            }
        }

        // 用于单次查询和赋值的核销分录对象
        WriteOffEntry writeOffEntry = new WriteOffEntry();
        // Rows come back ordered by voucher ID. One WriteOffEntry instance is refilled for each
        // row and reset after it is handed on, so no entry object is allocated per row.
        VoucherDAO.query(voucherIds, props.toArray(new Prop[0]), VOU_SCHEMA.id.toFullName(),
                // row中包含分录ID、数量与金额
                voucherRow -> {
                    Long id = VOU_SCHEMA.id.longOf(voucherRow);
                    // The key holds both the entry ID and the entry sequence, so it can be
                    // resolved by either an ID-based or a sequence-based entry mapping.
                    VoucherEntryPK voucherEntryPK = new VoucherEntryPK(VOU_SCHEMA.entryId.longOf(voucherRow), VOU_SCHEMA.entrySeq.integerOf(voucherRow));
                    WriteOffVoucher writeOffVoucher = writeOffVouchers.get(id);
                    writeOffEntry.setDc(VOU_SCHEMA.dc.stringOf(voucherRow));
                    // The reset calls overwrite the values left by the previous row; extra amount
                    // fields are set after local and original.
                    writeOffEntry.resetQuantity(VOU_SCHEMA.qty.decimalOf(voucherRow));
                    writeOffEntry.resetAmount(
                            AmountField.LOCAL,
                            AmountField.LOCAL.getDebitProp().decimalOf(voucherRow),
                            AmountField.LOCAL.getCreditProp().decimalOf(voucherRow)
                    );
                    writeOffEntry.resetAmount(
                            AmountField.ORIGINAL,
                            AmountField.ORIGINAL.getDebitProp().decimalOf(voucherRow),
                            AmountField.ORIGINAL.getCreditProp().decimalOf(voucherRow)
                    );
                    if (amountFields != null) {
                        for (AmountField extraAmountField : amountFields) {
                            writeOffEntry.resetAmount(
                                    extraAmountField,
                                    extraAmountField.getDebitProp().decimalOf(voucherRow),
                                    extraAmountField.getCreditProp().decimalOf(voucherRow)
                            );
                        }
                    }
                    // Write-off voucher rows are translated through their entry mapping to the
                    // matching source entry and added to it; source voucher rows fill the source
                    // entry itself. The source lookup always finds a map, because relations are
                    // loaded only for the requested source IDs, each of which has a map in the
                    // result.
                    if (writeOffVoucher != null) {
                        // 更新到核销分录集合中
                        result.get(writeOffVoucher.getSourceVoucher().getId())
                                .get(writeOffVoucher.getEntryMapping().getSourceEntry(voucherEntryPK))
                                .addWriteOffEntry(writeOffEntry);
                    } else {
                        // 数据库中的源凭证，更新到源分录中
                        result.get(id).get(voucherEntryPK).setSourceEntry(writeOffEntry);
                    }
                    // Clears the shared entry so that no values carry over into the next row.
                    writeOffEntry.reset();
                });
        // There is one map for each requested source ID, including sources that have no relations
        // or no entry rows.
        return result;
    }


    /**
     * 构建核销凭证与源凭证的分录映射关系
     */
    public static IEntryMapping<?, ?> buildEntryMapping(WriteOffVoucher writeOffVoucher) {
        // The chosen strategy may query the relation table or, for a stored voucher whose entries
        // were removed, save a rewritten relation, so this call can write to the database.
        return EntryMappingBuildStrategy.get(writeOffVoucher).build(writeOffVoucher);
    }

    /**
     * Each object is wrapped as a DynamicWriteOffVoucher, so its write-off type and entry mapping
     * are read from the loaded entity; all relations are saved in one batch.
     */
    public static void insertRelations(Collection<DynamicObject> dynamicWriteOffVouchers) {
        List<WriteOffVoucher> writeOffVoucherList = dynamicWriteOffVouchers.stream()
                .map(x -> new DynamicWriteOffVoucher(x))
                .collect(Collectors.toList());
        RelationDAO.insertRelations(writeOffVoucherList);
    }

    /**
     * Each constant holds the function that builds an entry mapping for one case chosen by get.
     */
    private enum EntryMappingBuildStrategy {
        /**
         * A voucher not loaded from the database gets a sequence mapping: its entries match source
         * entries that have the same sequence number.
         */
        WRITE_OFF_NEW(w -> new EntrySeqMapping()),
        /**
         * Maps each entry's stored source entry ID to the entry's own ID, in entry order; if two
         * entries name the same source entry, the later one wins.
         */
        WRITE_OFF_PARTIAL(w -> {
            // get returns this constant only for a DynamicWriteOffVoucher, so the cast holds on
            // that path; applying it to another type would throw ClassCastException.
            DynamicWriteOffVoucher dynamicWriteOffVoucher = (DynamicWriteOffVoucher) w;
            DynamicProperty sourceEntryProp = dynamicWriteOffVoucher.getEntries().getDynamicObjectType()
                    .getProperty("writeoffsourceentryid");
            Map<Long, Long> entryIdMapping = dynamicWriteOffVoucher.getEntries().stream()
                    .collect(Collectors.toMap(x -> (Long) sourceEntryProp.getValueFast(x), x -> (Long) x.getPkValue(), (o, n) -> n, LinkedHashMap::new));
            return new EntryIdMapping(entryIdMapping);
        }),
        // 数据库查询
        QUERY_FROM_RELATION(RelationDAO::queryEntryMapping),
        // 更新到数据库中
        UPDATE_RELATION_TO_ENTRY_ID_MAPPING(RelationDAO::updateToEntryIdMapping);

        /**
         * Builder applied by build; it is fixed per constant when the enum is initialised.
         */
        private final Function<WriteOffVoucher, IEntryMapping<?, ?>> entryMappingBuilder;

        EntryMappingBuildStrategy(Function<WriteOffVoucher, IEntryMapping<?, ?>> entryMappingBuilder) {
            this.entryMappingBuilder = entryMappingBuilder;
        }

        public IEntryMapping<?, ?> build(WriteOffVoucher writeOffVoucher) {
            return this.entryMappingBuilder.apply(writeOffVoucher);
        }


        /**
         * The checks run in a fixed order and the first match wins. Example: a stored voucher
         * whose PK snapshot lists entry IDs 11, 12 and 13 but that now holds only 11 and 12 leaves
         * 13 over, giving UPDATE_RELATION_TO_ENTRY_ID_MAPPING; if all snapshot IDs are still
         * present, it gives QUERY_FROM_RELATION.
         */
        private static EntryMappingBuildStrategy get(WriteOffVoucher writeOffVoucher) {
            if (writeOffVoucher instanceof DynamicWriteOffVoucher) {
                DynamicWriteOffVoucher dynamicWriteOffVoucher = (DynamicWriteOffVoucher) writeOffVoucher;
                // 1、分录包含源分录ID属性->部分核销
                DynamicProperty sourceEntryProp = dynamicWriteOffVoucher.getEntries().getDynamicObjectType()
                        .getProperty("writeoffsourceentryid");
                // The entry type having the source entry property decides the partial case before
                // the database state is looked at.
                if (sourceEntryProp != null) {
                    return WRITE_OFF_PARTIAL;
                }
                // 2、不是从数据库加载的->新凭证
                DataEntityState dataEntityState = dynamicWriteOffVoucher.getVoucher().getDataEntityState();
                // A voucher that was never loaded from the database has no stored relation to
                // read, so sequence matching is used.
                if (!dataEntityState.getFromDatabase()) {
                    return WRITE_OFF_NEW;
                }
                // 3、PK快照中存在当前分录以外的分录ID->分录已变化
                Set<Object> voucherEntryOidSet = dataEntityState.getPkSnapshotSet().Snapshots.stream()
                        .filter(x -> "t_gl_voucherentry".equalsIgnoreCase(x.TableName) && x.Oids != null)
                        .flatMap(x -> Arrays.stream(x.Oids))
                        .collect(Collectors.toSet());
                // Removing the current entry keys leaves only entries that were loaded and then
                // removed; newly added entries are not in the snapshot, so additions alone do not
                // trigger a rewrite.
                voucherEntryOidSet.removeAll(dynamicWriteOffVoucher.getEntries().stream()
                        .map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                if (!voucherEntryOidSet.isEmpty()) {
                    return UPDATE_RELATION_TO_ENTRY_ID_MAPPING;
                }
                return QUERY_FROM_RELATION;
            } else {
                // Plain WriteOffVoucher values carry no entity state, so their mapping always
                // comes from the stored relation.
                return QUERY_FROM_RELATION;
            }
        }
    }

    /**
     * Reads gl_reverserelation through the ORM with an effective-only filter, and changes the
     * status of T_GL_REVERSERELATION rows or deletes them with direct SQL keyed by the target
     * voucher column.
     */
    private static class RelationDAO {

        // 核销关联实体
        private static final String GL_REVERSERELATION = "gl_reverserelation";

        // 源凭证
        private static final String SRCENTITY = "srcentity";
        // 回写凭证
        private static final String TARGENTITY = "targentity";
        // 是否有效
        private static final String ISEFFECTIVE = "iseffective";
        // 核销类型
        private static final String AGAINSTTYPE = "againsttype";
        // 源凭证分录映射
        private static final String ENTRYENTITY = "entryentity";
        // 源凭证分录ID
        private static final String SOURCEENTRYID = "sourceentryid";
        // 回写凭证分录ID
        private static final String MAPPINGENTRYID = "mappingentryid";

        // 查询字段
        private static final String RELATION_SELECT = "srcentity,targentity,againsttype,entryentity,entryentity.seq,entryentity.sourceentryid,entryentity.mappingentryid";

        /**
         * Each effective relation becomes one WriteOffVoucher keyed by its target voucher, with an
         * ID mapping if entry rows were stored and a sequence mapping otherwise.
         */
        protected static List<WriteOffVoucher> queryWriteOffVouchers(Collection<Long> sourceVoucherIds, QFilter[] customRelationFilters) {
            DynamicObject[] relations = queryRelations(sourceVoucherIds, customRelationFilters);
            List<WriteOffVoucher> writeOffVouchers = new ArrayList<>(relations.length);
            for (DynamicObject relation : relations) {
                WriteOffVoucher writeOffVoucher = new WriteOffVoucher(relation.getLong(TARGENTITY));
                writeOffVoucher.setSourceVoucher(new VoucherPK(relation.getLong(SRCENTITY)));
                writeOffVoucher.setWriteOffType(WriteOffTypeEnum.get(relation.getString(AGAINSTTYPE)));
                writeOffVoucher.setEntryMapping(getEntryMappingOnRelation(relation));
                writeOffVouchers.add(writeOffVoucher);
            }
            return writeOffVouchers;
        }

        /**
         * If no effective relation exists, null goes to the converter, which returns a sequence
         * mapping.
         */
        protected static IEntryMapping<? extends IVoucherEntryPK, ? extends IVoucherEntryPK> queryEntryMapping(WriteOffVoucher writeOffVoucher) {
            return getEntryMappingOnRelation(queryRelation(writeOffVoucher).orElse(null));
        }

        /**
         * Returns an ID mapping, converting and saving a stored sequence mapping when needed;
         * throws if the pair has no effective relation.
         */
        protected static EntryIdMapping updateToEntryIdMapping(WriteOffVoucher writeOffVoucher) {
            IEntryMapping<?, ?> entryMapping = writeOffVoucher.getEntryMapping();
            // 1、本身是ID映射
            if (entryMapping instanceof EntryIdMapping) {
                return (EntryIdMapping) entryMapping;
            }
            // 2、查询关联关系
            Optional<DynamicObject> relation = RelationDAO.queryRelation(writeOffVoucher);
            // queryRelation filters on effective relations, so an ineffective relation also ends
            // up here.
            if (!relation.isPresent()) {
                throw new KDBizException(new ErrorCode("fi.gl.voucher.write_off_error", "Relation of source voucher %s and mapping voucher %s not exists. "),
                        new Object[]{writeOffVoucher.getSourceVoucherId(), writeOffVoucher.getMappingVoucherId()});
            }
            DynamicObject dynamicRelation = relation.get();
            entryMapping = getEntryMappingOnRelation(dynamicRelation);
            // 2.1 关联关系中已经包含ID映射
            if (entryMapping instanceof EntryIdMapping) {
                return (EntryIdMapping) entryMapping;
            }
            // 3、序号映射需要转换为ID映射

            // 查询分录ID
            Map<Integer, Long[]> entryMap = new LinkedHashMap<>(16);
            // Reads the entries of both vouchers, ordered by entry sequence, and pairs the entry
            // IDs that share a sequence number into slot 0 for the source and slot 1 for the
            // write-off voucher.
            VoucherDAO.query(
                    Arrays.asList(writeOffVoucher.getSourceVoucherId(), writeOffVoucher.getMappingVoucherId()),
                    new Prop[]{
                            VOU_SCHEMA.id,
                            VOU_SCHEMA.entrySeq,
                            VOU_SCHEMA.entryId
                    },
                    // 按照分录序号排序
                    VOU_SCHEMA.entrySeq.toFullName(),
                    row -> {
                        // Row indexes follow the prop order above: 0 is the voucher ID, 1 the
                        // entry sequence and 2 the entry ID.
                        Long[] entryIdPair = entryMap.computeIfAbsent(row.getInteger(1), k -> new Long[2]);
                        Long entryId = row.getLong(2);
                        // 源凭证
                        if (Objects.equals(row.getLong(0), writeOffVoucher.getSourceVoucherId())) {
                            entryIdPair[0] = entryId;
                        } else {
                            entryIdPair[1] = entryId;
                        }
                    });

            // Sequences present on only one side are dropped. Example: source seq1=101, seq2=102
            // and write-off seq1=201 give pairs [101,201] and [102,null], so the mapping is just
            // 101→201.
            EntryIdMapping entryIdMapping = new EntryIdMapping(
                    entryMap.values().stream()
                            .filter(x -> x[0] != null && x[1] != null)
                            .collect(Collectors.toMap(x -> x[0], x -> x[1], (o, n) -> n, LinkedHashMap::new))
            );

            // 执行映射关系持久化
            DynamicObjectCollection collection = dynamicRelation.getDynamicObjectCollection(ENTRYENTITY);
            // The entry rows are cleared before refilling. The relation reached this step without
            // entry rows, since stored rows would already have produced an ID mapping.
            collection.clear();
            Map<Long, Long> mapping = entryIdMapping.getMapping();
            for (Map.Entry<Long, Long> mappingEntry : mapping.entrySet()) {
                DynamicObject entry = collection.addNew();
                // Because size is read after addNew, the sequence numbers run 1, 2, 3 in mapping
                // order.
                entry.set("seq", collection.size());
                entry.set(SOURCEENTRYID, mappingEntry.getKey());
                entry.set(MAPPINGENTRYID, mappingEntry.getValue());
            }
            // Once saved, later reads of this relation return the ID mapping directly instead of
            // converting again.
            SaveServiceHelper.save(new DynamicObject[]{dynamicRelation});
            return entryIdMapping;
        }

        /**
         * New relations are always saved as effective. Entry rows are written only for ID
         * mappings; a sequence mapping is stored as no rows, which getEntryMappingOnRelation reads
         * back as a sequence mapping.
         */
        protected static void insertRelations(Collection<WriteOffVoucher> writeOffVouchers) {
            DynamicObject[] relations = writeOffVouchers.stream()
                    .map(x -> {
                        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(GL_REVERSERELATION);
                        relation.set(SRCENTITY, x.getSourceVoucherId());
                        relation.set(TARGENTITY, x.getMappingVoucherId());
                        // The write-off type must be set, or getCode throws NullPointerException.
                        relation.set(AGAINSTTYPE, x.getWriteOffType().getCode());
                        relation.set(ISEFFECTIVE, true);
                        IEntryMapping<?, ?> entryMapping = x.getEntryMapping();
                        if (entryMapping instanceof EntryIdMapping) {
                            DynamicObjectCollection entries = relation.getDynamicObjectCollection(ENTRYENTITY);
                            BiMap<Long, Long> mapping = ((EntryIdMapping) entryMapping).getMapping();
                            for (Map.Entry<Long, Long> mappingEntry : mapping.entrySet()) {
                                DynamicObject entry = entries.addNew();
                                entry.set("seq", entries.size());
                                entry.set(SOURCEENTRYID, mappingEntry.getKey());
                                entry.set(MAPPINGENTRYID, mappingEntry.getValue());
                            }
                        }
                        return relation;
                    }).toArray(DynamicObject[]::new);

            // All relations are saved together in one call.
            SaveServiceHelper.save(relations);
        }

        /**
         * 删除回写凭证对应的关联关系
         *
         * @param writeOffVouchers 进行核销/回写的对象
         */
        protected static void delete(Collection<WriteOffVoucher> writeOffVouchers) {
            // Removes every relation row of the given write-off vouchers, whether effective or
            // not.
            whereMappingIdIn(writeOffVouchers, "DELETE FROM " + "T_GL_REVERSERELATION");
        }

        protected static void ineffective(Collection<WriteOffVoucher> writeOffVouchers) {
            // Effective status is stored as the character '0' or '1', matching the effective
            // filter used on reads.
            whereMappingIdIn(writeOffVouchers, "UPDATE " + "T_GL_REVERSERELATION" + " SET " + "FISEFFECTIVE" + " = '0'");
        }

        protected static void effective(Collection<WriteOffVoucher> writeOffVouchers) {
            whereMappingIdIn(writeOffVouchers, "UPDATE " + "T_GL_REVERSERELATION" + " SET " + "FISEFFECTIVE" + " = '1'");
        }

        /**
         * Returns the subset of the given source IDs that still have at least one effective
         * relation.
         */
        protected static Set<Long> getEffectiveReversedSourceIds(Collection<Long> sourceVoucherIds) {
            Set<Long> result = new HashSet<>(sourceVoucherIds.size());
            // 多个源凭证也只执行一次查询
            try (DataSet relationDataSet = QueryServiceHelper.queryDataSet(RelationDAO.class.getName(),
                    GL_REVERSERELATION, SRCENTITY,
                    new QFilter(SRCENTITY, "in", sourceVoucherIds).and(ISEFFECTIVE, "=", true).toArray(), null)) {
                // Index 0 is srcentity, the only selected field.
                relationDataSet.forEachRemaining(x -> result.add(x.getLong(0)));
            }
            return result;
        }

        /**
         * An empty collection runs no SQL. IDs are de-duplicated, and the number of placeholders
         * equals the number of parameters.
         */
        private static void whereMappingIdIn(Collection<WriteOffVoucher> writeOffVouchers, String sqlPrefix) {
            if (CollectionUtils.isEmpty(writeOffVouchers)) {
                return;
            }
            Object[] params = writeOffVouchers.stream()
                    .map(IVoucherMapping::getMappingVoucherId)
                    .distinct()
                    .toArray();
            DB.execute(DBRoute.of("gl"),
                    sqlPrefix + " WHERE FTARGENTITYID IN " + QFilterBuilder.buildSQLParamHolder(params.length),
                    params);
        }

        /**
         * Finds the effective relation for one source and write-off pair; if several match, the
         * first loaded one is used.
         */
        private static Optional<DynamicObject> queryRelation(WriteOffVoucher writeOffVoucher) {
            DynamicObject[] relations = queryRelations(
                    Collections.singletonList(writeOffVoucher.getSourceVoucherId()),
                    new QFilter(TARGENTITY, "=", writeOffVoucher.getMappingVoucherId()).toArray()
            );
            return Optional.ofNullable(relations.length > 0 ? relations[0] : null);
        }

        /**
         * Always restricts to the given source IDs and to effective relations; custom filters are
         * appended to these and narrow the result further.
         */
        private static DynamicObject[] queryRelations(Collection<Long> sourceVoucherIds, QFilter[] customRelationFilters) {
            List<QFilter> filters = Lists.newArrayList(
                    // 根据源凭证ID过滤
                    new QFilter(SRCENTITY, "in", sourceVoucherIds),
                    // 过滤出生效的
                    new QFilter(ISEFFECTIVE, "=", true)
            );
            if (ArrayUtils.isNotEmpty(customRelationFilters)) {
                filters.addAll(Lists.newArrayList(customRelationFilters));
            }
            return BusinessDataServiceHelper.load(
                    GL_REVERSERELATION,
                    RELATION_SELECT,
                    filters.toArray(new QFilter[0]));
        }

        /**
         * 转换内容为分录的双向映射
         * 1、如果不存在则理论上代表成分录序号相同的映射关系
         * 2、如果存在则把内容转化为二者分录ID的双向映射
         *
         * @param relation 关联关系
         * @return 使用序号或者ID映射
         */
        private static IEntryMapping<? extends IVoucherEntryPK, ? extends IVoucherEntryPK> getEntryMappingOnRelation(DynamicObject relation) {
            // A null relation or one without entry rows gives a sequence mapping; otherwise the
            // rows become a source-to-write-off entry ID map in row order, where a repeated source
            // entry ID keeps its last row.
            DynamicObjectCollection entryRelation;
            if (relation == null || CollectionUtils.isEmpty(entryRelation = relation.getDynamicObjectCollection(ENTRYENTITY))) {
                return new EntrySeqMapping();
            }
            return new EntryIdMapping(entryRelation.stream()
                    .collect(Collectors.toMap(
                            x -> x.getLong(SOURCEENTRYID),
                            x -> x.getLong(MAPPINGENTRYID),
                            (o, n) -> n,
                            LinkedHashMap::new
                    )));
        }
    }

    private static class VoucherDAO {
        /**
         * The sharding hint limits t_gl_voucher access to the shards for these IDs;
         * try-with-resources closes the hint and the data set after every row has gone to the
         * handler in orderBys order.
         */
        private static void query(Collection<Long> voucherIds, Prop[] props, String orderBys, Consumer<Row> rowHandler) {
            try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
                    new HintCondition[]{new HintCondition("fid", FilterType.in_range, voucherIds)})) {

                try (DataSet voucherDataSet = QueryServiceHelper.queryDataSet(VoucherDAO.class.getName(),
                        "gl_voucher",
                        Prop.toSelectFieldStr(props),
                        new QFilter("id", "in", voucherIds).toArray(),
                        orderBys)) {
                    for (Row row : voucherDataSet) {
                        rowHandler.accept(row);
                    }
                }
            }

        }

        /**
         * An empty set runs no update. The hint routes the update to the shards holding these IDs,
         * and the flag is written as '1' or '0' with one placeholder per ID.
         */
        private static void updateHasReverse(Set<Long> voucherIdSet, boolean reversed) {
            if (CollectionUtils.isEmpty(voucherIdSet)) {
                return;
            }
            try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
                    new HintCondition[]{new HintCondition("fid", FilterType.in_range, voucherIdSet)})) {

                String sql = "UPDATE T_GL_VOUCHER" +
                        " SET FHASREVERSE = " + (reversed ? "'1'" : "'0'") +
                        " WHERE FID IN ";
                DB.execute(DBRoute.of("gl"),
                        sql + QFilterBuilder.buildSQLParamHolder(voucherIdSet.size()), voucherIdSet.toArray());
            }
        }

    }
}
