/*
 * Holds the column names that a tree query reads from each row (id, number, long number and leaf
 * flag), plus the separator between segments of the long number. TreeStructureQueryHelper reads
 * the id, number and long number names and splits the long number on this separator.
 */
package kd.fi.gl.level;

public class TreeStructureField {
    
    /**树形里面的id号*/
    private String id;
    
    /**树形里面的number*/
    private String number;

    /**树形里面的longNumber*/
    private String longNumber;

    /**树形里面的longNumber的分隔符*/
    private String splitFlag;
    
    /**树形里面的isLeaf*/
    private String isLeaf;

    public TreeStructureField(){
    	this.id = "id";
    	this.number = "number";
    	this.longNumber = "longnumber";
    	this.isLeaf = "isleaf";
    	this.splitFlag = "!";
    }

    /**
     * Keeps the default column names and changes only the separator. The separator is later passed
     * to String.split, so it is read as a regular expression.
     */
    public TreeStructureField(String splitFlag){
    	this.id = "id";
    	this.number = "number";
    	this.longNumber = "longnumber";
    	this.isLeaf = "isleaf";
    	this.splitFlag = splitFlag;
    }
    
    /**
     * Arguments go in the order id, number, longNumber, isLeaf, splitFlag, which differs from the
     * order in which the fields are declared.
     */
    public TreeStructureField(String id, String number, String longNumber, String isLeaf, String splitFlag){
    	this.id = id;
    	this.number = number;
    	this.longNumber = longNumber;
    	this.isLeaf = isLeaf;
    	this.splitFlag = splitFlag;
    }
    
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSplitFlag() {
		return splitFlag;
	}

	public void setSplitFlag(String splitFlag) {
		this.splitFlag = splitFlag;
	}

	public String getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}
    
}
