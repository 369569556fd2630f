/*
 * Selects which scope a recalculation run covers: one account, one organization, or all
 * organizations.
 */
package kd.fi.gl.formplugin.recip;

enum OperationType{
    /**
     * 单个科目核算体系
     */
    SingleAccount,
    /**
     * 单个组织
     */
    SingleOrg,
    /**
     * 所有组织、财务组织
     */
    AllOrg
}
