package kd.fi.gl.acctv2.service;

import kd.fi.gl.acctv2.service.impl.AcctReClassSerivceParam;
import kd.fi.gl.acctv2.service.impl.AcctReClassServiceResult;

/**
 * Entry point for reclassification; all inputs travel in one parameter object.
 */
public interface IAcctReClassSerivce {

    /**
	 * @param param 重分类服务入参
	 * @return AcctReClassServiceResult 重分类服务结果类
	 */
    AcctReClassServiceResult acctReClassDeal(AcctReClassSerivceParam param);

}
