// Stand-in for the platform type kd.fi.bd.business.vo.LocalCurrencyConfigVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;

/** One extra local currency of the books, read from a 'bd_localcurrencyconfig' object of the store. */
public class LocalCurrencyConfigVO implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TABLE_VOUCHER = "voucher";
    public static final String TABLE_BALANCE = "balance";
    public static final String TABLE_BALANCE_LOG = "balancelog";
    public static final String TABLE_INIT_BALANCE = "initbalance";

    private final long id;
    private final String number;
    private final LocaleString name;
    private final boolean enabled;
    private final String entityId;
    private final String currencyField;
    private final String exRateField;
    private final String conversionField;
    private final ConversionMethod conversionMethod;
    private final Map<String, Map<MCT, MetaField>> fields;

    public LocalCurrencyConfigVO(DynamicObject config) {
        this.id = config.getLong("id");
        this.number = config.getString("number");
        this.name = new LocaleString(config.getString("name"));
        this.enabled = config.getBoolean("enable");
        this.entityId = config.getString("entityid");
        this.currencyField = config.getString("currencyfield");
        this.exRateField = config.getString("exratefield");
        this.conversionField = config.getString("conversionfield");
        this.conversionMethod = ConversionMethod.of(config.getString("conversionmethod"));
        this.fields = new java.util.HashMap<>();
        for (DynamicObject row : config.getDynamicObjectCollection("fieldentry")) {
            String table = row.getString("tabletype");
            MCT mct = MCT.valueOf(row.getString("mct"));
            String metaId = row.getString("metaid");
            String dbId = row.getString("dbid");
            fields.computeIfAbsent(table, k -> new EnumMap<>(MCT.class)).put(mct,
                    new MetaField(metaId, dbId == null || dbId.isEmpty() ? "f" + metaId : dbId));
        }
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public String getExRateField() {
        return exRateField;
    }

    private static DynamicObject book(Long orgId, Long bookTypeId) {
        List<DynamicObject> books = ORM.storeLoad("gl_accountbook", new QFilter[] {
            new QFilter("org", "=", orgId == null ? 0L : orgId), new QFilter("bookstype", "=", bookTypeId == null ? 0L : bookTypeId)});
        return books.isEmpty() ? null : books.get(0);
    }

    static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return DynamicObject.toLong(((DynamicObject) value).getPkValue());
        }
        return DynamicObject.toLong(value);
    }

    private long bookValue(Long orgId, Long bookTypeId, String field) {
        if (field == null) {
            return 0L;
        }
        DynamicObject book = book(orgId, bookTypeId);
        return book == null ? 0L : idOf(book.get(field));
    }

    public long getCurrencyId(Long orgId, Long bookTypeId) {
        return bookValue(orgId, bookTypeId, currencyField);
    }

    public long getExRateTableId(Long orgId, Long bookTypeId) {
        return bookValue(orgId, bookTypeId, exRateField);
    }

    public ConversionMethod getConversionMethod(Long orgId, Long bookTypeId) {
        if (conversionField != null && !conversionField.isEmpty()) {
            DynamicObject book = book(orgId, bookTypeId);
            if (book != null && book.get(conversionField) != null) {
                return ConversionMethod.of(book.getString(conversionField));
            }
        }
        return conversionMethod;
    }

    private MetaField field(String table, MCT mct) {
        Map<MCT, MetaField> map = fields.get(table);
        return map == null ? null : map.get(mct);
    }

    private List<MetaField> fieldList(String table, MCT... mcts) {
        return Arrays.stream(mcts).map(m -> field(table, m)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public MetaField getVoucherField(MCT mct) {
        return field(TABLE_VOUCHER, mct);
    }

    public Collection<MetaField> getVoucherFields(MCT... mcts) {
        return fieldList(TABLE_VOUCHER, mcts);
    }

    public MetaField getBalanceField(MCT mct) {
        return field(TABLE_BALANCE, mct);
    }

    public Collection<MetaField> getBalanceFields(MCT... mcts) {
        return fieldList(TABLE_BALANCE, mcts);
    }

    public MetaField getBalanceLogField(MCT mct) {
        return field(TABLE_BALANCE_LOG, mct);
    }

    public Collection<MetaField> getBalanceLogFields(MCT... mcts) {
        return fieldList(TABLE_BALANCE_LOG, mcts);
    }

    public MetaField getInitBalanceField(MCT mct) {
        return field(TABLE_INIT_BALANCE, mct);
    }

    public Collection<MetaField> getInitBalanceFields(MCT... mcts) {
        return fieldList(TABLE_INIT_BALANCE, mcts);
    }

    public Collection<MetaField> getAllInitBalanceFields() {
        Map<MCT, MetaField> map = fields.get(TABLE_INIT_BALANCE);
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    public String getOrmBalanceFields(MCT... mcts) {
        return fieldList(TABLE_BALANCE, mcts).stream().map(MetaField::getMetaId).collect(Collectors.joining(","));
    }

    public String getOrmInitBalanceFields(MCT... mcts) {
        return fieldList(TABLE_INIT_BALANCE, mcts).stream().map(MetaField::getMetaId).collect(Collectors.joining(","));
    }

    public String getSqlBalanceFields(MCT... mcts) {
        return fieldList(TABLE_BALANCE, mcts).stream().map(MetaField::getDbId).collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCurrencyConfigVO && Objects.equals(number, ((LocalCurrencyConfigVO) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public String toString() {
        return number;
    }
}
