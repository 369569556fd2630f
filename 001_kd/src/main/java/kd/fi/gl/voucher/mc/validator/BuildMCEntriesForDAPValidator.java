/*
 * Gathers the entries of vouchers whose source type is "4" and passes them to
 * IMulLocalEntryService, using the big-entry validation pass as a walk and adding no errors.
 * Entries already loaded on the voucher are gathered as entry objects, and entries that appear
 * only in database rows are gathered by id. Each ExtendedVoucherWrap keeps both accumulators for
 * its voucher, and after all vouchers are walked they are sent in two batch updates. Every
 * before-hook cancels its level when no voucher in its scope matches.
 */
package kd.fi.gl.voucher.mc.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidatePriority;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.mc.IMulLocalEntryService;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntryIds;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.business.vo.voucher.wrap.DynamicVoucherWrap;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.validate.bigdata.AbstractBigEntryValidator;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.validate.bigdata.ValidateArg;
import kd.fi.gl.wrap.EntryWrapper;

public class BuildMCEntriesForDAPValidator extends AbstractBigEntryValidator {

    public BuildMCEntriesForDAPValidator() {
        // Seq 1 at First priority; MulLocalCurrencyInitValidator uses seq 0 at the same priority.
        setSeq(1);
        setValidatePriority(ValidatePriority.First);
    }

    private boolean noneMatch(Collection<ExtDataEntityWrapper> extendedDataEntities) {
        return extendedDataEntities.stream().noneMatch(this::match);
    }

    private boolean match(ExtDataEntityWrapper extendedDataEntity) {
        // The source type is compared without regard to case; a null source type never matches.
        return "4".equalsIgnoreCase(((ExtendedVoucherWrap) extendedDataEntity).getVoucher().getSourceType());
    }

    @Override
    public void validate() {
        // Not first operation
        if (!getOption().containsVariable("isFirstOperation")) {
            return;
        }
        if (MulLocalConfig.enabledConfigs().length == 0) {
            return;
        }
        super.validate();
    }

    @Override
    protected void beforeValidateAllDataEntities(ValidateArg arg) {
        super.beforeValidateAllDataEntities(arg);
        if (this.noneMatch(this.getContext().getAllDataEntityWrapper())) {
            arg.setCancel(true);
        }
    }

    @Override
    protected void beforeValidateDataEntities(ValidateArg arg, List<ExtDataEntityWrapper> dataEntities) {
        super.beforeValidateDataEntities(arg, dataEntities);
        if (this.noneMatch(dataEntities)) {
            arg.setCancel(true);
        }
    }

    @Override
    protected void beforeValidateDataEntity(ValidateArg arg, ExtDataEntityWrapper dataEntityWrapper) {
        super.beforeValidateDataEntity(arg, dataEntityWrapper);
        // Per voucher, a non-matching voucher is cancelled even when others in the batch match.
        if (!this.match(dataEntityWrapper)) {
            arg.setCancel(true);
        }
    }

    @Override
    protected void validateEntry(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper, EntryWrapper entryWrapper) {
        super.validateEntry(dataValidateArg, dataEntityWrapper, entryWrapper);
        ExtendedVoucherWrap wrap = (ExtendedVoucherWrap) dataEntityWrapper;
        // The entries holder is created at the first entry of each voucher, sized to the voucher's
        // loaded entries collection, and every later entry is appended in walk order.
        if (wrap.getVoucherEntries() == null) {
            VoucherEntries<IVoucherEntry> entries = new VoucherEntries<IVoucherEntry>();
            entries.setVoucher(wrap.getVoucher());
            entries.setEntries(new ArrayList<IVoucherEntry>(wrap.getEntries().size()));
            wrap.setVoucherEntries(entries);
        }
        // The cast relies on entry wrappers being built by wrapEntryDyn, which makes
        // DynamicEntryWrap.
        wrap.getVoucherEntries().getEntries().add((DynamicEntryWrap) entryWrapper);
    }

    @Override
    protected void beforeValidateDataEntitiesFormDb(ValidateArg arg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        super.beforeValidateDataEntitiesFormDb(arg, idDataEntityMap);
        // The same rule as the other hooks, applied to the vouchers about to be read from the
        // database.
        if (this.noneMatch(idDataEntityMap.values())) {
            arg.setCancel(true);
        }
    }

    @Override
    protected void beforeValidateOneBillDataSetRow(ValidateArg arg, ExtDataEntityWrapper dataEntityWrapper) {
        super.beforeValidateOneBillDataSetRow(arg, dataEntityWrapper);
        if (!this.match(dataEntityWrapper)) {
            arg.setCancel(true);
        }
    }


    @Override
    protected void validateDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper dataEntityWrapper, long validateId,
            RowWrapper rowWrapper) {
        super.validateDataSetRow(dbValidateArg, dataEntityWrapper, validateId, rowWrapper);
        ExtendedVoucherWrap wrap = (ExtendedVoucherWrap) dataEntityWrapper;
        // Each row holds only the voucher id and the entry id (see getDataSetSelect); the entry id
        // decides whether the entry is already in memory.
        long entryId = VoucherSchema.instance.entryId.longOf(rowWrapper.getRow());
        EntryWrapper entryWrapper = wrap.getEntryWrapperMap().get(entryId);
        if (entryWrapper != null) {
            // An entry found among the voucher's loaded entries is gathered as an object, just as
            // in the in-memory walk.
            this.validateEntry(dbValidateArg, dataEntityWrapper, entryWrapper);
        } else {
            // Entries not loaded in memory are gathered by id only, in a holder created for each
            // voucher when first needed, with a starting capacity of 10.
            if (wrap.getVoucherEntryIds() == null) {
                VoucherEntryIds entryIds = new VoucherEntryIds();
                entryIds.setVoucher(wrap.getVoucher());
                entryIds.setEntryIds(new ArrayList<Long>(10));
                wrap.setVoucherEntryIds(entryIds);
            }
            wrap.getVoucherEntryIds().getEntryIds().add(entryId);
        }
    }

    @Override
    protected void afterValidateAllDataEntities(ValidateArg validateArg) {
        super.afterValidateAllDataEntities(validateArg);
        List<ExtDataEntityWrapper> allDataEntityWrapper = this.getContext().getAllDataEntityWrapper();
        List<VoucherEntries<IVoucherEntry>> entriesList = new ArrayList<VoucherEntries<IVoucherEntry>>(allDataEntityWrapper.size());
        List<VoucherEntryIds> entrtIdsList = new ArrayList<VoucherEntryIds>(allDataEntityWrapper.size());
        // A voucher can land in both lists when some entries were in memory and others only in the
        // database.
        for (ExtDataEntityWrapper dataEntityWrapper : allDataEntityWrapper) {
            ExtendedVoucherWrap wrap = (ExtendedVoucherWrap) dataEntityWrapper;
            if (wrap.getVoucherEntries() != null) {
                entriesList.add(wrap.getVoucherEntries());
            }
            if (wrap.getVoucherEntryIds() != null) {
                entrtIdsList.add(wrap.getVoucherEntryIds());
            }
        }

        // Each batch call is made at most once and is skipped when no voucher produced that kind
        // of data.
        if (!entriesList.isEmpty()) {
            IMulLocalEntryService.get().updateByEntries(entriesList);
        }
        if (!entrtIdsList.isEmpty()) {
            IMulLocalEntryService.get().updateByEntryIds(entrtIdsList);
        }
    }

    @Override
    protected Context buildContext() {
        return new Context();
    }

    @Override
    protected DataSet queryDataSetByIdSet(Set<Long> idSet) {
        // Reads only the columns from getDataSetSelect for the given voucher ids.
        return GLServiceFactory.getService(IVoucherQueryService.class)
                .queryByIds(idSet, null, this.getDataSetSelect(), "id");
    }

    @Override
    protected String getDataSetSelect() {
        return Prop.toSelectFieldStr(VoucherSchema.instance.id, VoucherSchema.instance.entryId);
    }

    @Override
    protected RowWrapper wrapRow(Row row) {
        return new RowWrapper(row);
    }

    @Override
    protected ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        ExtendedVoucherWrap wrap = new ExtendedVoucherWrap(extendedDataEntity);
        // Entries are attached only when the entity type declares an entries property; otherwise
        // setEntries is not called.
        if (extendedDataEntity.getDataEntity().getDynamicObjectType().getProperty("entries") != null) {
            wrap.setEntries(extendedDataEntity.getDataEntity().getDynamicObjectCollection("entries"));
        }
        return wrap;
    }

    @Override
    protected EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        return new DynamicEntryWrap(entryDyn);
    }

    /**
     * Voucher wrapper with a DynamicVoucherWrap view and two accumulators; each stays null until
     * the first entry of its kind arrives, which is how afterValidateAllDataEntities tells which
     * vouchers contributed.
     */
    protected static class ExtendedVoucherWrap extends ExtDataEntityWrapper {

        private final DynamicVoucherWrap voucher;

        /**
         * Entry ids found only in database rows.
         */
        private VoucherEntryIds voucherEntryIds;
        /**
         * Entry objects gathered from memory or from matched database rows.
         */
        private VoucherEntries<IVoucherEntry> voucherEntries;

        public ExtendedVoucherWrap(ExtendedDataEntity extendedDataEntity) {
            super(extendedDataEntity);
            this.voucher = new DynamicVoucherWrap(extendedDataEntity.getDataEntity());
        }

        public DynamicVoucherWrap getVoucher() {
            return voucher;
        }

        public VoucherEntryIds getVoucherEntryIds() {
            return voucherEntryIds;
        }

        public void setVoucherEntryIds(VoucherEntryIds voucherEntryIds) {
            this.voucherEntryIds = voucherEntryIds;
        }

        public VoucherEntries<IVoucherEntry> getVoucherEntries() {
            return voucherEntries;
        }

        public void setVoucherEntries(VoucherEntries<IVoucherEntry> voucherEntries) {
            this.voucherEntries = voucherEntries;
        }

    }
}
