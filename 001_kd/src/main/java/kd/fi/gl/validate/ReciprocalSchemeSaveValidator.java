/*
 * Runs when a reciprocal write-off scheme is saved. It rejects the scheme when its number is
 * already used, or when its accounts, currencies and write-off way overlap another scheme in the
 * same account table and within the base-data scope of its using organization. Each entity is
 * checked on its own: first a count query for the number, then a single-row query for a
 * conflicting scheme, whose name, and an account name when one is found, go into the message.
 * Entities lacking a number, name, verification order or write-off way are skipped entirely.
 * Passing the number check sets the entity's status to C before the overlap check runs.
 */
package kd.fi.gl.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class ReciprocalSchemeSaveValidator extends AbstractValidator {
    private static final String ENTITY_NAME = "gl_reciprocal_scheme";

    @Override
    public void validate() {
        // Each entity gets at most one error, since every error is followed by continue.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            if (dyn != null) {
                // 非空判断
                if (StringUtils.isEmpty(dyn.getString("number"))) {
                    continue;
                }
                if (StringUtils.isEmpty(dyn.getString("name"))) {
                    continue;
                }
                if (StringUtils.isEmpty(dyn.getString("verifiorder"))) {
                    continue;
                }
                if (StringUtils.isEmpty(dyn.getString("writeoffway"))) {
                    continue;
                }
                // 本组织内编码是否重复
                int size = this.checkNumberUnique(dyn);
                String number = dyn.getString("number");
                // useorg is read before the size test, so it must be set on every entity that
                // reaches this point.
                String orgName = dyn.getDynamicObject("useorg").getString("name");
                if (size > 0) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("编号为%1$s的核销方案已在%2$s组织中存在。", "ReciprocalSchemeSaveValidator_0",
                                    "fi-gl-opplugin"), number, orgName));
                    continue;
                }
                // 状态变更（状态：C）
                dyn.set("status", "C");
                // 本组织内冲销对象是否重复
                Long id = dyn.getLong("id");
                // useorg and accounttable must both be set; their ids limit the overlap query to
                // the same organization scope and account table.
                Long orgid = dyn.getDynamicObject("useorg").getLong("id");
                Long accounttableid = dyn.getDynamicObject("accounttable").getLong("id");
                DynamicObjectCollection accountDyns = dyn.getDynamicObjectCollection("account");
                // Ids are read as strings from fbasedataid_id on the multi-select rows and
                // deduplicated; getScheme parses them back to longs.
                Set<String> accountSet = new HashSet<>();
                for (DynamicObject account : accountDyns) {
                    accountSet.add(account.getString("fbasedataid_id"));
                }
                DynamicObjectCollection currencyDyns = dyn.getDynamicObjectCollection("currency");
                Set<String> currencySet = new HashSet<>();
                for (DynamicObject currency : currencyDyns) {
                    currencySet.add(currency.getString("fbasedataid_id"));
                }
                String writeoffWay = dyn.getString("writeoffway");
                DynamicObject scheme =
                        this.getScheme(accountSet, currencySet, id, orgid, accounttableid, writeoffWay);
                // A non-null scheme is the first other scheme found with overlapping write-off
                // objects.
                if (scheme != null) {
                    String schemeName = scheme.getString("name");
                    String accountid = scheme.getString("accountid");
                    // accountid comes from the account column of the returned row and is empty
                    // when the matched scheme has no account; in that case only the scheme name is
                    // reported.
                    DynamicObject account = StringUtils.isEmpty(accountid) ? null
                            : QueryServiceHelper.queryOne("bd_accountview", "name",
                                    new QFilter[] {new QFilter("id", "=", Long.valueOf(accountid))});
                    if (account != null) {
                        String accountname = account.getString("name");
                        this.addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("%1$s科目已经存在%2$s方案中，不能保存。",
                                                "ReciprocalSchemeSaveValidator_1", "fi-gl-opplugin"),
                                        accountname, schemeName));
                    } else {
                        this.addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("已经存在%s方案中，不能保存。", "ReciprocalSchemeSaveValidator_2",
                                                "fi-gl-opplugin"),
                                        schemeName));
                    }
                    continue;
                }
            }
        }
    }

    /**
     * 编号唯一性判断
     */
    private int checkNumberUnique(DynamicObject dyn) {
        // Counts other schemes with the same number in this account table and organization scope;
        // the caller treats any count above zero as a duplicate.
        int size = 0;
        Long id = dyn.getLong("id");
        String number = dyn.getString("number");
        DynamicObject org = dyn.getDynamicObject("useorg");
        DynamicObject accounttable = dyn.getDynamicObject("accounttable");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, org.getLong("id"));
        // Excludes the record itself, so re-saving an existing scheme does not match its own
        // number.
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter idTableFilter = new QFilter("accounttable.id", "=", accounttable.getLong("id"));
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY_NAME, "id",
                new QFilter[] {numberFilter, orgFilter, idFilter, idTableFilter});
        // A null result counts as zero matches.
        if (schemes != null) {
            size = schemes.size();
        }
        return size;
    }

    /**
     * 冲销对象（科目、币别、核销规则）不能与其他已有的方案的冲销对象重复
     */
    private DynamicObject getScheme(Set<String> accountSet, Set<String> currencySet, Long id, Long orgId,
            Long accounttableid, String writeoffWay) {
        // Parses the string ids collected in validate; each must be a decimal long.
        List<Long> accountIds =
                accountSet.stream().mapToLong(x -> Long.parseLong(x)).boxed().collect(Collectors.toList());
        List<Long> currencyIds =
                currencySet.stream().mapToLong(x -> Long.parseLong(x)).boxed().collect(Collectors.toList());
        QFilter accountFilter = null;
        QFilter currencyFilter = null;
        QFilter idFilter = null;
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId);
        QFilter accountTableFilter = new QFilter("accounttable", "=", accounttableid);
        // Only a saved scheme with a non-zero id gets an id filter; for a new scheme with id 0,
        // idFilter stays null.
        if (id != 0L) {
            idFilter = new QFilter("id", "!=", id);
        }
        // An empty selection matches other schemes whose same field is empty, and a non-empty one
        // matches any scheme that shares at least one id; for example, accounts {A} with no
        // currency conflict only with schemes that include A and have no currency.
        if (!accountIds.isEmpty() || !currencyIds.isEmpty()) {
            if (accountIds.isEmpty() && !currencyIds.isEmpty()) {
                // 科目为空，币别不为空
                accountFilter = new QFilter("account.fbasedataid", "is null", null);
                currencyFilter = new QFilter("currency.fbasedataid", "in", currencyIds);
            } else if (!accountIds.isEmpty() && currencyIds.isEmpty()) {
                // 科目不为空，币别为空
                accountFilter = new QFilter("account.fbasedataid", "in", accountIds);
                currencyFilter = new QFilter("currency.fbasedataid", "is null", null);
            } else {
                // 科目不为空，币别不为空
                accountFilter = new QFilter("account.fbasedataid", "in", accountIds);
                currencyFilter = new QFilter("currency.fbasedataid", "in", currencyIds);
            }
        } else {
            // 科目和币别都为空
            accountFilter = new QFilter("account.fbasedataid", "is null", null);
            currencyFilter = new QFilter("currency.fbasedataid", "is null", null);
        }
        // Way "0" is unlimited and clashes with every way, so the list always holds "0" plus "1"
        // for way 1, "2" for way 2, or both for way 0; for example, way "1" gives [0, 1], so a
        // scheme with way 2 does not conflict, and any other value matches only unlimited schemes.
        List<String> writeoffWayList = new ArrayList<>(3);
        writeoffWayList.add("0");// 不限
        // writeoffWay is non-empty here, because validate skips entities without it.
        if (writeoffWay.equals("1")) {
            writeoffWayList.add("1");
        } else if (writeoffWay.equals("2")) {
            writeoffWayList.add("2");
        } else if (writeoffWay.equals("0")) {
            writeoffWayList.add("1");
            writeoffWayList.add("2");
        }
        QFilter writeoffWayFilter = new QFilter("writeoffway", "in", writeoffWayList);
        // Only one matching row is fetched, so the message names a single conflicting scheme even
        // if several overlap.
        DynamicObject scheme = QueryServiceHelper.queryOne(ENTITY_NAME,
                "name,account.fbasedataid accountid", new QFilter[] {accountFilter, idFilter,
                        currencyFilter, orgFilter, accountTableFilter, writeoffWayFilter});
        return scheme;
    }
}
