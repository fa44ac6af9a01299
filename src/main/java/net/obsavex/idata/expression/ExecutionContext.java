/*
 * Stores named values for expression evaluation, keyed by variable name, in a single map.
 */
package net.obsavex.idata.expression;

import java.util.HashMap;

public class ExecutionContext
{
	HashMap<String,Object> variables=new HashMap<String,Object>();

	/**
	 * Tries the name exactly first, then without a leading "$". For example, a value stored as "x"
	 * is found by "$x" on the second lookup. A stored null looks the same as an absent name.
	 */
	public Object GetVariable(String variable)
	{		
		Object value = variables.get(variable);
		if (value != null){
			return value;
		}
		if (variable.startsWith("$"))
			variable = variable.substring(1);
		value = variables.get(variable);
		return value;
	}

	///<summary>
	///Deprecated, use:  void setVariable(String variable, Object value) 
	///</summary>
	@Deprecated
	public void SetVariable(String variable, Object value)
	{

		variables.put(variable,value);
	}

	/**
	 * A later call with the same name replaces the earlier value.
	 */
	public void setVariable(String variable, Object value)
	{
		variables.put(variable,value);		
	}

}
