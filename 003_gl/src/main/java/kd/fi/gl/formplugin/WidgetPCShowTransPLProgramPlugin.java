/*
 * Declares an empty form plugin class with no behavior of its own.
 */
package kd.fi.gl.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class WidgetPCShowTransPLProgramPlugin extends AbstractFormPlugin {
}
