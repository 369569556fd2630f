// Stand-in for the platform type kd.bos.service.IUserService: not the real platform, only what the general ledger calls.
package kd.bos.service;

public interface IUserService {
}
