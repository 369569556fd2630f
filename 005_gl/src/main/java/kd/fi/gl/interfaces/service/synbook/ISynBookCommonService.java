/*
 * Declares helpers for book syncing: checking two ComAssistTable instances against each other,
 * loading custom account-to-assist-group mappings for an organization, sync book type and
 * accounts, and converting those mappings for a business date into a Guava Table keyed by string
 * and long.
 */
package kd.fi.gl.interfaces.service.synbook;

import com.google.common.collect.Table;

import java.util.Date;
import java.util.List;

import kd.fi.gl.business.vo.synbook.AccountAssGrpMappingDTO;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping;

public interface ISynBookCommonService {

    boolean verifyCommonAssist(ComAssistTable source, ComAssistTable dest);
    List<AccountAssgrpMapping> loadCustomAccountAssGrpMapping(long orgId, long synBookTypeId, List<Long> accounts);

    Table<String, Long, AccountAssGrpMappingDTO> convertMappings(long orgId, long synBookTypeId, Date bizDate, List<AccountAssgrpMapping> mappings);
}
