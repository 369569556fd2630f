/*
 * Checks each voucher before its submission is withdrawn. The first pass rejects a voucher whose
 * database status is not "B", that is already reviewed, or whose book is disabled. Vouchers that
 * pass are collected into a candidate id list, an id-to-entity map and sets of org ids and booked
 * dates. Those candidates then get two batch checks: reciprocal write-off, and linked checked
 * notices. Because these run after the first pass, a voucher rejected early is never queried
 * again.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherUnsubmitValidator
  extends AbstractValidator
{
  public void validate()
  {
    // Status comes from the database keyed by voucher id, not from the entity being saved, so
    // unsaved edits to the status cannot slip past the "B" check.
    Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
    
    Set<Long> book_id = new HashSet(1);
    for (ExtendedDataEntity entity : this.dataEntities) {
      DynamicObject voucher = entity.getDataEntity();
      book_id.add(Long.valueOf(voucher.getLong("book_id")));
    }
    Map<Long, DynamicObject> bookMap = new HashMap(1);
    // All books are read in one query. A book id missing from the result gives null at the lookup
    // below.
    DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,curperiod,enable", new QFilter("id", "in", book_id).toArray());
    for (DynamicObject book : books) {
      bookMap.put(Long.valueOf(book.getLong("id")), book);
    }
    List<Long> tempVoucherIdList = new ArrayList(this.dataEntities.length);
    Map<Long, ExtendedDataEntity> tempVoucherIdDataEntityMap = new HashMap(this.dataEntities.length);
    Set<Long> orgIds = new HashSet(this.dataEntities.length);
    Set<Date> bookedDates = new HashSet(this.dataEntities.length);
    

    for (ExtendedDataEntity entity : this.dataEntities) {
      DynamicObject voucher = entity.getDataEntity();
      Long id = Long.valueOf(voucher.getLong("id"));
      if (!"B".equals(map.get(Long.valueOf(voucher.getLong("id")))))
      {
        addMessage(entity, 
          ResManager.loadKDString("只有提交状态的凭证才可撤销。", 
          "VoucherUnsubmitValidator_1", "fi-gl-opplugin", new Object[0]), 
          ErrorLevel.Error);
      }
      else if (voucher.getString("ischeck").equals("c"))
      {
        addErrorMessage(entity, 
          ResManager.loadKDString("凭证已复核，无法撤销。", 
          "VoucherUnsubmitValidator_3", "fi-gl-opplugin", new Object[0]));
      }
      else
      {

        // The book comes from the batch map built above, so a voucher whose book was not returned
        // has no entry here.
        DynamicObject book = bookMap.get(Long.valueOf(voucher.getLong("book_id")));
        if (!book.getBoolean("enable"))
        {
          addMessage(entity, 
            ResManager.loadKDString("无法操作已禁用账簿的凭证。", 
            "VoucherUnsubmitValidator_2", "fi-gl-opplugin", new Object[0]), 
            ErrorLevel.Error);
        }
        else
        {
          // The candidate list and the id map are filled only here, so the batch checks below see
          // only vouchers that passed every first-pass rule.
          tempVoucherIdList.add(id);
          tempVoucherIdDataEntityMap.put(id, entity);
          

          // The org ids and booked dates of all candidates are pooled into sets and used to narrow
          // the reciprocal lookup.
          orgIds.add(Long.valueOf(voucher.getLong("org_id")));
          bookedDates.add(voucher.getDate("bookeddate"));
          if (voucher.getDataEntityType().getProperties().containsKey("entries")) {
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
              entry.getDataEntityState().setFromDatabase(true);
            }
          }
        }
      } }
    // Every entity is then tested against the returned id set and flagged when it is listed.
    Set<Long> reciIds = VoucherUtils.isReciprocal(tempVoucherIdList, orgIds, bookedDates);
    for (ExtendedDataEntity entity : this.dataEntities) {
      DynamicObject voucher = entity.getDataEntity();
      if (reciIds.contains(Long.valueOf(voucher.getLong("id")))) {
        addErrorMessage(entity, 
          ResManager.loadKDString("已核销的凭证不能撤销。", 
          "VoucherUnsubmitValidator_4", "fi-gl-opplugin", new Object[0]));
      }
    }
    // Written-off ids are dropped from the list, so the notice check runs only on vouchers that
    // have no error yet. The id map still holds them, so each id found at the lookup below
    // resolves to its entity.
    tempVoucherIdList.removeAll(reciIds);
    

    Set<Long> noticeCheckedVoucherIdSet = NoticeUtils.getNoticeCheckedVoucherIdSet(tempVoucherIdList);
    for (Long id : noticeCheckedVoucherIdSet) {
      addErrorMessage(tempVoucherIdDataEntityMap.get(id), 
        ResManager.loadKDString("存在已勾稽通知单，凭证不允许撤销。", 
        "VoucherUnsubmitValidator_5", GLApp.instance.oppluginModule(), new Object[0]));
    }
  }
  
  /**
   * Simply forwards to the base class.
   */
  protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
    super.addErrorMessage(dataEntity, content);
  }
  
  /**
   * The errorLevel argument is ignored: every message goes through the base two-argument
   * addMessage, whatever level the caller passes.
   */
  protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel)
  {
    super.addMessage(dataEntity, content);
  }
}
