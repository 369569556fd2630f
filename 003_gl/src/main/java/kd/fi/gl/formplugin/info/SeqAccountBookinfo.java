package kd.fi.gl.formplugin.info;

/**
 * A row of the period-close monitor ranking: how long the book took to close this time and last
 * time, and the change between them in percent.
 */
public class SeqAccountBookinfo {

	private String company;
	/**
	 * Times and the close date are held as strings; nothing here parses or checks them.
	 */
	private String thisclosetime;
	private String lastclosetime;
	/**
	 * A primitive, so an unset range reads as 0.
	 */
	private double range;
	private String closedate;
	/**
	 * Ids are primitives, so an unset one reads as 0 rather than null.
	 */
	private long booktype;
	private long closeUserId;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getThisclosetime() {
		return thisclosetime;
	}

	public void setThisclosetime(String thisclosetime) {
		this.thisclosetime = thisclosetime;
	}

	public String getLastclosetime() {
		return lastclosetime;
	}

	public void setLastclosetime(String lastclosetime) {
		this.lastclosetime = lastclosetime;
	}

	public double getRange() {
		return range;
	}

	public void setRange(double range) {
		this.range = range;
	}

	public String getClosedate() {
		return closedate;
	}

	public void setClosedate(String closedate) {
		this.closedate = closedate;
	}

	public long getBooktype() {
		return booktype;
	}

	public void setBooktype(long booktype) {
		this.booktype = booktype;
	}

	public long getCloseUserId() {
		return closeUserId;
	}

	public void setCloseUserId(long closeUserId) {
		this.closeUserId = closeUserId;
	}
}
