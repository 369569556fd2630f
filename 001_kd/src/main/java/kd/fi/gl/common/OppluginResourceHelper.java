/*
 * Supplies full-width Chinese punctuation marks as fixed strings through static getters on a class
 * that cannot be instantiated.
 */
package kd.fi.gl.common;

/**
 * 操作服务插件相关中文资源的获取
 */
public class OppluginResourceHelper {

    private OppluginResourceHelper() {

    }

    /**
     * 中文分号；
     */
    public static String getSemicolon() {
        return "；";
    }

    /**
     * 中文逗号，
     */
    public static String getComma() {
        return "，";
    }
}
