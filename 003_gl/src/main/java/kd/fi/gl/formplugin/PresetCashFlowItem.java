package kd.fi.gl.formplugin;

/**
 * An existing preset (gl_presetcashflowitem) found for an imported row; id 0 while none is known.
 */
public class PresetCashFlowItem {

	/**
	 * A long field starts at 0, so a new instance reads as "no preset found" until setId is
	 * called.
	 */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
