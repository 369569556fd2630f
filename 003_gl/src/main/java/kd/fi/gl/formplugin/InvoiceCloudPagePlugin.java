/*
 * An empty form plugin that adds no behaviour.
 */
package kd.fi.gl.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceCloudPagePlugin extends AbstractFormPlugin {
}
