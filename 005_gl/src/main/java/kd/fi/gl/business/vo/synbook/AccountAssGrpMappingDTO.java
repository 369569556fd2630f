/*
 * Serializable carrier for one mapping from a source book's account and dimension combination to a
 * target book's account and dimension values. convert copies an SDK mapping into it, and equality
 * depends only on the source side.
 */
package kd.fi.gl.business.vo.synbook;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping;

public class AccountAssGrpMappingDTO implements Serializable {
    private static final long serialVersionUID = 1915460204589249116L;

    // 源账簿科目编码
    private String srcAccNum;

    // 源账簿科目核算维度id
    private Long srcAssGrpId;

    // 目标账簿科目编码
    private String tarAccNum;

    // 目标账簿科目编码id
    private Long tarAccId;

    // 目标账簿核算维度成员  key:核算项目标示 value:核算项目值
    private Map<String, Object> tarAssGrpValue;

    /**
     * Copies source account number, source dimension id, target account number and target
     * dimension map; tarAccId is not set here and stays null until setTarAccId is called. A null
     * mapping throws NullPointerException.
     */
    public static AccountAssGrpMappingDTO convert(AccountAssgrpMapping mapping) {
        AccountAssGrpMappingDTO dto = new AccountAssGrpMappingDTO();
        dto.setSrcAccNum(mapping.getSrcAccNum());
        dto.setSrcAssGrpId(mapping.getSrcAssgrpId());
        dto.setTarAccNum(mapping.getTarAccNum());
        dto.setTarAssGrpValue(mapping.getTarAssgrpMap());

        return dto;
    }

    public void setSrcAccNum(String srcAccNum) {
        this.srcAccNum = srcAccNum;
    }

    public void setSrcAssGrpId(Long srcAssGrpId) {
        this.srcAssGrpId = srcAssGrpId;
    }

    public String getSrcAccNum() {
        return srcAccNum;
    }

    public Long getSrcAssGrpId() {
        return srcAssGrpId;
    }

    public String getTarAccNum() {
        return tarAccNum;
    }

    public void setTarAccNum(String tarAccNum) {
        this.tarAccNum = tarAccNum;
    }

    public Long getTarAccId() {
        return tarAccId;
    }

    public void setTarAccId(Long tarAccId) {
        this.tarAccId = tarAccId;
    }

    public Map<String, Object> getTarAssGrpValue() {
        return tarAssGrpValue;
    }

    /**
     * Stores the given map reference itself, so later changes to that map show through this
     * object.
     */
    public void setTarAssGrpValue(Map<String, Object> tarAssGrpValue) {
        this.tarAssGrpValue = tarAssGrpValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        AccountAssGrpMappingDTO that = (AccountAssGrpMappingDTO) o;
        // Only the source account number and dimension id count, so two mappings from the same
        // source but different targets are equal and a HashSet keeps just one.
        return Objects.equals(srcAccNum, that.srcAccNum) && Objects.equals(srcAssGrpId, that.srcAssGrpId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping the two consistent.
        return Objects.hash(srcAccNum, srcAssGrpId);
    }
}
