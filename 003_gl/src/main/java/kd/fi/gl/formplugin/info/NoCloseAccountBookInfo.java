package kd.fi.gl.formplugin.info;

import java.util.HashSet;
import java.util.Set;

/**
 * A book not yet closed in the period-close monitor: the org, its current period, the book type and
 * the org types (sub-systems) shown for it.
 */
public class NoCloseAccountBookInfo {

	private String name;
	private String period;
	private String typeName;
	/**
	 * Starts empty, and a set keeps each org type only once, in no fixed order.
	 */
	private Set<String> orgTypeList = new HashSet<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Set<String> getOrgTypeList() {
		return orgTypeList;
	}

	/**
	 * Keeps the passed set itself, so later changes to it show here.
	 */
	public void setOrgTypeList(Set<String> orgTypeList) {
		this.orgTypeList = orgTypeList;
	}
}
