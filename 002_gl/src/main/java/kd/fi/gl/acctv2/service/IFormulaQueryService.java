/*
 * Declares one method that maps a formula source to a String.
 */
package kd.fi.gl.acctv2.service;

public interface IFormulaQueryService {

    String getBalance(String formulaSource);

}
