// Stand-in for the platform type kd.fi.bd.business.BDGLServiceFactory: not the real platform, only what the general ledger calls.
package kd.fi.bd.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

/** Gives the base-data services by interface (or its simple name); a run may register its own. */
public class BDGLServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(IAccountQueryService.class, new AccountQueryService());
        register(IAssociatedAccountService.class, new AssociatedAccountService());
        register(ICashFlowItemService.class, new CashFlowItemService());
        register(IExtOrgService.class, new ExtOrgService());
        register(IPeriodService.class, new PeriodService());
        register(IMetadataService.class, new MetadataService());
        register(IMechanismVFieldControlService.class, new MechanismVFieldControlService());
        register(IFlexPropertyTransformer.class, new FlexPropertyTransformer());
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type.getSimpleName(), service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type.getSimpleName());
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }

    static class AccountQueryService implements IAccountQueryService {
        private static QFilter[] filters(Collection<Long> orgIds, long accountTableId, List<QFilter> filters) {
            List<QFilter> all = new ArrayList<>();
            all.add(new QFilter("accounttable", "=", accountTableId));
            if (orgIds != null && !orgIds.isEmpty()) {
                all.add(new QFilter("createorg", "in", orgIds).or(new QFilter("useorg", "in", orgIds)));
            }
            if (filters != null) {
                filters.stream().filter(Objects::nonNull).forEach(all::add);
            }
            return all.toArray(new QFilter[0]);
        }

        private static Date endOf(long periodId) {
            DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
            return period == null ? null : period.getDate("enddate");
        }

        private static QFilter[] valid(QFilter[] base, Date date) {
            List<QFilter> all = new ArrayList<>(java.util.Arrays.asList(base));
            if (date == null) {
                all.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
            } else {
                all.add(new QFilter("startdate", "<=", date));
                all.add(new QFilter("enddate", ">", date));
            }
            return all.toArray(new QFilter[0]);
        }

        @Override
        public DataSet queryAccount(Collection<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, String selectFields) {
            return ORM.select("bd_accountview", selectFields, valid(filters(orgIds, accountTableId, filters), endOf(periodId)), null, -1);
        }

        @Override
        public DataSet queryHistoryAccount(String selectFields, Collection<Long> orgIds, long accountTableId, Date beginDate, Date endDate,
                List<QFilter> filters) {
            List<QFilter> all = new ArrayList<>(java.util.Arrays.asList(filters(orgIds, accountTableId, filters)));
            if (endDate != null) {
                all.add(new QFilter("startdate", "<=", endDate));
            }
            if (beginDate != null) {
                all.add(new QFilter("enddate", ">", beginDate));
            }
            return ORM.select("bd_accountview", selectFields, all.toArray(new QFilter[0]), null, -1);
        }

        @Override
        public DataSet queryAccountUseRelation(List<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, boolean onlyLeaf) {
            DataSet result = null;
            for (Long org : orgIds) {
                List<QFilter> f = new ArrayList<>(filters == null ? Collections.emptyList() : filters);
                if (onlyLeaf) {
                    f.add(new QFilter("isleaf", "=", Boolean.TRUE));
                }
                DataSet ds = ORM.select("bd_accountview", org + " org, id, masterid, longnumber, number",
                        valid(filters(Collections.singletonList(org), accountTableId, f), endOf(periodId)), null, -1);
                result = result == null ? ds : result.union(ds);
            }
            return result == null ? ORM.select("bd_accountview", "0 org, id, masterid, longnumber, number",
                    new QFilter[] {new QFilter("id", "in", Collections.emptyList())}, null, -1) : result;
        }
    }

    /** Associated (description) accounts: 'bd_associatedaccount' objects (org, accounttable, account, descflex, associatedaccount). */
    static class AssociatedAccountService implements IAssociatedAccountService {
        static final String ENTITY = "bd_associatedaccount";

        @Override
        public boolean existAssociatedAccount(long orgId, long accountTableId) {
            return !BdStore.where(ENTITY, a -> BdStore.refId(a, "org") == orgId && BdStore.refId(a, "accounttable") == accountTableId).isEmpty();
        }

        @Override
        public DataSet getAssociatedAccountInfo(List<Long> orgIds, Long accountTableId) {
            return ORM.select(ENTITY, "org, accounttable, account, descflex, associatedaccount",
                    new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("accounttable", "=", accountTableId)}, null, -1);
        }

        @Override
        public Map<Long, Long> queryAssociatedAccounts(long orgId, Set<Long> accountIds) {
            Map<Long, Long> byAccount = queryAssociatedAccounts(Collections.singleton(orgId), accountIds).get(orgId);
            return byAccount == null ? new LinkedHashMap<>() : byAccount;
        }

        @Override
        public Map<Long, Map<Long, Long>> queryAssociatedAccounts(Set<Long> orgIds, Set<Long> accountIds) {
            Map<Long, Map<Long, Long>> result = new LinkedHashMap<>();
            for (DynamicObject a : BdStore.where(ENTITY, x -> orgIds.contains(BdStore.refId(x, "org"))
                    && accountIds.contains(BdStore.refId(x, "account")))) {
                result.computeIfAbsent(BdStore.refId(a, "org"), k -> new LinkedHashMap<>())
                        .put(BdStore.refId(a, "account"), BdStore.refId(a, "descflex"));
            }
            return result;
        }
    }

    static class CashFlowItemService implements ICashFlowItemService {
        @Override
        public List<CashFlowItemVO> loadBySpecifiedAssist(long orgId, long periodId, Set<Long> assistTypeIds, Predicate<CashFlowItemVO> condition) {
            return CashFlowItemHelper.loadVersionByOrg(orgId, periodId, vo -> (condition == null || condition.test(vo))
                    && vo.getAssistEntryVOS().stream().anyMatch(a -> assistTypeIds == null || assistTypeIds.contains(a.getAssistTypeId())));
        }

        @Override
        public List<CashFlowItemVO> loadByOrgs(Collection<Long> orgIds, long periodId, Predicate<CashFlowItemVO> condition) {
            List<CashFlowItemVO> result = new ArrayList<>();
            for (Long org : orgIds) {
                result.addAll(CashFlowItemHelper.loadVersionByOrg(org, periodId, condition == null ? vo -> true : condition));
            }
            return result;
        }
    }

    /** Org structure from 'bos_org_structure' (org, parent, view). */
    static class ExtOrgService implements IExtOrgService {
        @Override
        public List<Long> getAllSubordinateOrgs(String viewType, Long orgId, boolean includeSelf) {
            List<Long> result = new ArrayList<>();
            if (includeSelf) {
                result.add(orgId);
            }
            Set<Long> seen = new LinkedHashSet<>();
            List<Long> todo = new ArrayList<>(Collections.singletonList(orgId));
            while (!todo.isEmpty()) {
                long cur = todo.remove(0);
                if (!seen.add(cur)) {
                    continue;
                }
                for (DynamicObject s : BdStore.where("bos_org_structure", r -> BdStore.refId(r, "parent") == cur)) {
                    long child = BdStore.refId(s, "org");
                    if (!seen.contains(child) && !result.contains(child)) {
                        result.add(child);
                        todo.add(child);
                    }
                }
            }
            return result;
        }

        @Override
        public boolean isLeafOrg(long orgId, long viewId) {
            return BdStore.where("bos_org_structure", r -> BdStore.refId(r, "parent") == orgId
                    && (viewId == 0L || BdStore.refId(r, "view") == viewId)).isEmpty();
        }
    }

    static class PeriodService implements IPeriodService {
        @Override
        public PeriodVO loadSingle(long periodId) {
            DynamicObject p = PeriodUtil.getPeriod(periodId, "id");
            return p == null ? null : new PeriodVO(periodId, p.getString("number"), p.getInt("periodyear"), p.getInt("periodnumber"),
                    p.getDate("begindate"), p.getDate("enddate"));
        }
    }

    /** An entity is stored in the table named "t_" plus the entity name. */
    static class MetadataService implements IMetadataService {
        @Override
        public List<String> findEntityIdTableName(String tableName) {
            List<String> result = new ArrayList<>();
            if (tableName != null && tableName.toLowerCase().startsWith("t_")) {
                result.add(tableName.substring(2).toLowerCase());
            }
            return result;
        }
    }

    /**
     * Mechanism vouchers: a voucher with a 'sourcetype' other than manual ("1") is controlled by the
     * 'gl_vouchereditconfig' object of its source type (sourcetype, modifiablefields as comma text,
     * forceunmodifiablefields, allowaddrow, allowdeleterow).
     */
    static class MechanismVFieldControlService implements IMechanismVFieldControlService {
        static final String CONFIG = "gl_vouchereditconfig";

        private static Set<String> split(String text) {
            Set<String> set = new LinkedHashSet<>();
            if (text != null) {
                for (String s : text.split(",")) {
                    if (!s.trim().isEmpty()) {
                        set.add(s.trim());
                    }
                }
            }
            return set;
        }

        @Override
        public boolean isIgnoreControlInOperation(OperateOption option) {
            return option != null && Boolean.parseBoolean(option.getVariableValue("ignoremechanismcontrol", "false"));
        }

        @Override
        public List<VoucherParamDTO> buildControlParams(List<DynamicObject> vouchers) {
            List<VoucherParamDTO> params = new ArrayList<>();
            for (DynamicObject v : vouchers) {
                String sourceType = v.getString("sourcetype");
                if (sourceType != null && !sourceType.isEmpty() && !"1".equals(sourceType)) {
                    params.add(new VoucherParamDTO(v.getLong("id"), sourceType));
                }
            }
            return params;
        }

        private static Optional<DynamicObject> configOf(String sourceType) {
            return BdStore.where(CONFIG, c -> Objects.equals(sourceType, c.getString("sourcetype"))).stream().findFirst();
        }

        @Override
        public Map<Long, VoucherEditConfigDTO> getFieldControlConfig(List<VoucherParamDTO> params) {
            Map<Long, VoucherEditConfigDTO> result = new HashMap<>();
            for (VoucherParamDTO p : params) {
                configOf(p.getSourceType()).ifPresent(c -> result.put(p.getVoucherId(), new VoucherEditConfigDTO(
                        split(c.getString("modifiablefields")), c.getBoolean("allowaddrow"), c.getBoolean("allowdeleterow"))));
            }
            return result;
        }

        @Override
        public Set<String> getAllModifiableFields() {
            Set<String> all = new LinkedHashSet<>();
            BdStore.all(CONFIG).forEach(c -> all.addAll(split(c.getString("modifiablefields"))));
            return all;
        }

        @Override
        public Set<String> getForceUnmodifiableFields() {
            Set<String> all = new LinkedHashSet<>();
            BdStore.all(CONFIG).forEach(c -> all.addAll(split(c.getString("forceunmodifiablefields"))));
            return all;
        }

        @Override
        public MechanismVDirtyProperties getDirtyProperties(DynamicObject voucher) {
            MechanismVDirtyProperties dirty = new MechanismVDirtyProperties();
            DynamicObject stored = ORM.storeGet(voucher.getDataEntityType().getName(), voucher.getPkValue());
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            if (stored == null) {
                for (int i = 0; i < entries.size(); i++) {
                    dirty.getAddedEntryRows().add(i);
                }
                return dirty;
            }
            for (IDataEntityProperty p : voucher.getDataEntityType().getProperties()) {
                Object now = voucher.get(p.getName());
                Object before = stored.get(p.getName());
                if (now instanceof Collection || before instanceof Collection) {
                    continue;
                }
                if (BdStore.idOf(now) != BdStore.idOf(before) || !Objects.equals(String.valueOf(now instanceof DynamicObject ? "" : now),
                        String.valueOf(before instanceof DynamicObject ? "" : before))) {
                    dirty.getChangedProperties().add(p);
                }
            }
            List<Long> storedIds = BDUtil.extractToList(stored.getDynamicObjectCollection("entries"), e -> e.getLong("id"));
            List<Long> nowIds = BDUtil.extractToList(entries, e -> e.getLong("id"));
            for (int i = 0; i < nowIds.size(); i++) {
                if (!storedIds.contains(nowIds.get(i))) {
                    dirty.getAddedEntryRows().add(i);
                }
            }
            for (int i = 0; i < storedIds.size(); i++) {
                if (!nowIds.contains(storedIds.get(i))) {
                    dirty.getDeletedEntryRows().add(i);
                }
            }
            return dirty;
        }

        @Override
        public MechanismVUnmodifiableConfig getMechanismVUnmodifiableConfig(VoucherEditConfigDTO config) {
            MechanismVUnmodifiableConfig result = new MechanismVUnmodifiableConfig();
            Set<String> modifiable = config.getModifiableFields();
            if (modifiable == null) {
                return result;
            }
            Set<String> locked = new LinkedHashSet<>(getAllModifiableFields());
            locked.removeAll(modifiable);
            locked.addAll(getForceUnmodifiableFields());
            for (String f : locked) {
                if (f.startsWith("entries.")) {
                    result.getControlInRowFields().add(f.substring("entries.".length()));
                } else {
                    result.getControlInBillFields().add(f);
                }
            }
            return result;
        }
    }

    /**
     * The invalid values of a flex property's value source: disabled ones ('enable' false) and, for
     * the non-leaf check, group rows ('isleaf' false).
     */
    static class FlexPropertyTransformer implements IFlexPropertyTransformer {
        private static Optional<FlexPropertyValidationInfo> info(FlexProperty p, QFilter filter) {
            if (p == null || p.getValueSource() == null || p.getValueSource().isEmpty()) {
                return Optional.empty();
            }
            QFilterBuilder enhance = new QFilterBuilder();
            if ("2".equals(p.getValueType()) && p.getAssistantType() != null) {
                enhance.add("group", "=", DynamicObject.toLong(p.getAssistantType()));
            }
            return Optional.of(new FlexPropertyValidationInfo(p.getValueSource(), "id", filter, enhance));
        }

        @Override
        public Optional<FlexPropertyValidationInfo> transformToDisabledValidationInfo(FlexProperty flexProperty) {
            return info(flexProperty, new QFilter("enable", "=", Boolean.FALSE));
        }

        @Override
        public Optional<FlexPropertyValidationInfo> transformToNonLeafValidationInfo(FlexProperty flexProperty) {
            return info(flexProperty, new QFilter("isleaf", "=", Boolean.FALSE));
        }
    }
}
