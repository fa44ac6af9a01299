/*
 * Holds one entry of a query's bindingColumns attribute: its raw value plus an optional label.
 * copy and clone both produce a new instance with the same two fields.
 */
package net.obsavex.idata.xml;

/**
 * 解析的有绑定的字段信息
 */
class BindingColumn implements Cloneable{
	private String value;
	private String label;
	public BindingColumn copy(){
		BindingColumn column = new BindingColumn(value);
		column.label = label;
		return  column;
	}
	BindingColumn(String value) {
		super();
		this.value = value;
	}
	public String getLabel() {return label;}
	public void setLabel(String label) {this.label = label;}
	/**
	 * bindingColumns属性中以|分隔的一项
	 */
	public String getValue() {return value;}
	@Override
	public Object clone() throws CloneNotSupportedException  {
		// Delegates to copy instead of Object.clone, so no CloneNotSupportedException actually
		// arises here.
		return  copy();
	}

}
