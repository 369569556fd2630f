/*
 * Names the three scopes a validation pass covers: all, batch, single.
 */
package kd.fi.gl.validate.bigdata;

/**
 * 校验范围：全部单据、一批单据、单张单据
 */
public enum ValidateScope {
    ALL,
    DATAENTITIES,
    DATAENTITY
}
