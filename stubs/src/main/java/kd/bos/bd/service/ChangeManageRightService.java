// Stand-in for the platform type kd.bos.bd.service.ChangeManageRightService: not the real platform, only what the general ledger calls.
package kd.bos.bd.service;

public class ChangeManageRightService {
}
