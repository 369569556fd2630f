/*
 * Builds each module name by joining one shared prefix to a fixed suffix, reached through a single
 * shared instance.
 */
package kd.fi.gl.util;

/**
 * Names of the general-ledger modules, as passed to ResManager.loadKDString for each module's texts.
 */
public class GLApp {

    /**
     * The only instance, since the constructor is private; callers write
     * GLApp.instance.commonModule().
     */
    public static final GLApp instance = new GLApp();

    private static final String PREFIX = "fi-gl-";

    private GLApp() {
    }

    public String commonModule() {
        return PREFIX + "common";
    }

    public String formpluginModule() {
        return PREFIX + "formplugin";
    }

    public String oppluginModule() {
        return PREFIX + "opplugin";
    }

    public String mServiceModule() {
        return PREFIX + "mservice";
    }

    public String reportModule() {
        return PREFIX + "report";
    }

    public String webapiModule() {
        return PREFIX + "webapi";
    }
}
