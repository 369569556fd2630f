/*
 * Decides, for each formula account, which accounts a reclassification reads and with which style
 * (ONE, TWO or THREE). The choice depends on three inputs: the reclass type 1 to 6, whether the
 * formula names any dimension, and whether the account has flex fields. The two result maps are
 * filled across all formula accounts in turn. A leaf reached from two formula accounts keeps the
 * style written last. The branches that read a leaf map need an entry for every formula account id
 * they reach, since the stream is called on the result of get.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acctv2.service.IAcctReClassSerivce;

/**
 * 科目重分类的科目，辅助项的分类处理
 */
public class AcctReClassSerivceImpl implements IAcctReClassSerivce {

    /**
     * Per type: 1 maps to the account itself (TWO) when dimensions are selected, otherwise to
     * direct leaves (ONE) or, when flex fields exist, all leaves (THREE). 2 maps to all leaves
     * (TWO selected, else THREE). 3 maps to direct leaves (TWO, ONE or THREE as in type 1). 4 maps
     * to all leaves and 5 to direct leaves (TWO selected, else ONE). 6 maps to all leaves (TWO)
     * when dimensions are selected, else to the account itself (ONE).
     */
    @Override
    public AcctReClassServiceResult acctReClassDeal(final AcctReClassSerivceParam acctReClassSerivceParam){
        Map<Long, AcctReClassServiceResult.AcctReClassStyle> reClassAcctIdToAssistStyleMap  = new HashMap<>(8);
        Map<Long, Set<Long>> formulaAcctToReClassAcctIdsMap = new HashMap<>(8);
        Map<Long, Set<Long>> directLeafAccountMap = acctReClassSerivceParam.getDirectLeafAccountMap();
        Map<Long, Set<Long>> allLeafAccountMap = acctReClassSerivceParam.getAllLeafAccountMap();
        Map<Long, Set<String>> accountToAssistMap = acctReClassSerivceParam.getAccountIdToFlexsMap();
        int reClassType = acctReClassSerivceParam.getAcctReClass();
        Set<String> assistNumberSet = acctReClassSerivceParam.getFormulaAssistNumberSet();
        Set<Long> formulaAccountIdSet = acctReClassSerivceParam.getFormulaAccountIdSet();
        // In every type, a formula that names any dimension gives style TWO. The account's own
        // flex fields only matter when no dimension is named.
        boolean isSelectAssist = !assistNumberSet.isEmpty();
        switch (reClassType){
            case 1:{
                for(Long accountId : formulaAccountIdSet){
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if(isSelectAssist){
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        formulaAcctToReClassAcctIdsMap.put(accountId,acctIds);
                        // Type 1 with dimensions does not expand to leaves: the account maps to a
                        // singleton of itself.
                        reClassAcctIdToAssistStyleMap.put(accountId, AcctReClassServiceResult.AcctReClassStyle.TWO);
                    }else {
                        if(!isContainAssist){
                            Set<Long> directLeafIds = directLeafAccountMap.get(accountId);
                            // The leaf set from the parameter is stored by reference, so the
                            // result and the parameter map share the same set object.
                            formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                            directLeafIds.stream().forEach(x->{
                                // put replaces any style an earlier formula account gave this
                                // leaf. The value it returns is not used.
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.ONE);
                            });
                        }else {
                            Set<Long> allLeafIds = allLeafAccountMap.get(accountId);
                            formulaAcctToReClassAcctIdsMap.put(accountId,allLeafIds);
                            allLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.THREE);
                            });
                        }
                    }
                }
                break;
            }
            case 2 : {
                for(Long accountId : formulaAccountIdSet){
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if(isSelectAssist){
                        Set<Long> allLeafIds = allLeafAccountMap.get(accountId);
                        formulaAcctToReClassAcctIdsMap.put(accountId,allLeafIds);
                        allLeafIds.stream().forEach(x->{
                            AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.TWO);
                        });
                    }else {
                        // Both sub-branches of type 2 give all leaves with style THREE, so flex
                        // fields make no difference here.
                        if(!isContainAssist){
                            Set<Long> allLeafIds = allLeafAccountMap.get(accountId);
                            formulaAcctToReClassAcctIdsMap.put(accountId,allLeafIds);
                            allLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.THREE);
                            });
                        }else {
                            Set<Long> allLeafIds = allLeafAccountMap.get(accountId);
                            formulaAcctToReClassAcctIdsMap.put(accountId,allLeafIds);
                            allLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.THREE);
                            });
                        }
                    }
                }
                break;
            }
            case 3 : {
                for(Long accountId : formulaAccountIdSet){
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    // Types 3 and 5 always use direct leaves, so the set is fetched once before
                    // branching.
                    Set<Long> directLeafIds = directLeafAccountMap.get(accountId);
                    if(isSelectAssist){
                        formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                        directLeafIds.stream().forEach(x->{
                            AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.TWO);
                        });
                    }else {
                        if(!isContainAssist){
                            formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                            directLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.ONE);
                            });
                        }else {
                            // Type 3 differs from type 5 only here: an account with flex fields
                            // marks its direct leaves THREE instead of ONE.
                            formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                            directLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.THREE);
                            });
                        }
                    }
                }

                break;
            }
            case 4 : {
                for(Long accountId : formulaAccountIdSet){
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    // Type 4 records all leaves before branching, because every branch uses the
                    // same set.
                    Set<Long> allLeafIds = allLeafAccountMap.get(accountId);
                    formulaAcctToReClassAcctIdsMap.put(accountId,allLeafIds);
                    if(isSelectAssist){
                        allLeafIds.stream().forEach(x->{
                            AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.TWO);
                        });
                    }else {
                        if(!isContainAssist){
                            allLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.ONE);
                            });
                        }else {
                            // With no dimension named, type 4 uses ONE whether or not the account
                            // has flex fields.
                            allLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.ONE);
                            });
                        }
                    }
                }
                break;
            }

            case 5 : {
                for(Long accountId : formulaAccountIdSet){
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    // Type 5 without dimensions gives ONE in both sub-branches.
                    Set<Long> directLeafIds = directLeafAccountMap.get(accountId);
                    if(isSelectAssist){
                        formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                        directLeafIds.stream().forEach(x->{
                            AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.TWO);
                        });
                    }else {
                        if(!isContainAssist){
                            formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                            directLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.ONE);
                            });
                        }else {
                            formulaAcctToReClassAcctIdsMap.put(accountId,directLeafIds);
                            directLeafIds.stream().forEach(x->{
                                AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.ONE);
                            });
                        }
                    }
                }
                break;
            }
            case 6 : {
                for(Long accountId : formulaAccountIdSet){
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if(isSelectAssist){
                        // Type 6 expands to all leaves only when dimensions are selected.
                        Set<Long> allLeafIds = allLeafAccountMap.get(accountId);
                        formulaAcctToReClassAcctIdsMap.put(accountId,allLeafIds);
                        allLeafIds.stream().forEach(x->{
                            AcctReClassServiceResult.AcctReClassStyle style = reClassAcctIdToAssistStyleMap.put(x, AcctReClassServiceResult.AcctReClassStyle.TWO);
                        });
                    }else {
                        if(!isContainAssist){
                            // Without dimensions, type 6 keeps the account itself as the only
                            // reclass account, with style ONE.
                            Set<Long> acctIds = new HashSet<>();
                            acctIds.add(accountId);
                            formulaAcctToReClassAcctIdsMap.put(accountId,acctIds);
                            reClassAcctIdToAssistStyleMap.put(accountId, AcctReClassServiceResult.AcctReClassStyle.ONE);
                        }else {
                            Set<Long> acctIds = new HashSet<>();
                            acctIds.add(accountId);
                            formulaAcctToReClassAcctIdsMap.put(accountId,acctIds);
                            reClassAcctIdToAssistStyleMap.put(accountId, AcctReClassServiceResult.AcctReClassStyle.ONE);
                        }
                    }
                }
                break;
            }
            // Any other type value leaves both maps empty, so the result holds no mappings.
            default:break;
        }
        // The first map is keyed by reclass leaf id, the second by formula account id.
        return new AcctReClassServiceResult(reClassAcctIdToAssistStyleMap, formulaAcctToReClassAcctIdsMap);
    }

    /**
     * True only when the account has a non-null, non-empty flex set. The long argument is boxed
     * back to a Long for get, so it matches the map's Long keys.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> accountToAssistMap, long accountId) {
        boolean isContainAssist = true;
        Set<String> flexFields = accountToAssistMap.get(accountId);
        if(flexFields == null || flexFields.isEmpty()){
            isContainAssist = false;
        }
        return isContainAssist;
    }
}
