/*
 * Declares no methods, so the interface serves only as a type.
 */
package kd.fi.gl.interfaces.dao;

public interface ISystemStatusDao {
}
