/*
 * Contract for finding formulas whose flex-value conditions a record's flex values satisfy.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.util.Map;
import java.util.Set;

import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;

public interface IFlexToValMatch {

	public Set<AcccurrentFormula> matchFlexValFormula(Map<String,Object> recordeAssMap);

}
