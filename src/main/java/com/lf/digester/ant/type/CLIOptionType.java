/*
 * Holds one string for an Ant data type, set by the value attribute or by nested text, whichever
 * is called last.
 */
package com.lf.digester.ant.type;

import org.apache.tools.ant.types.DataType;

public class CLIOptionType extends DataType {

	private String value = null;
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void addText(String text)
	{
		value = text;
	}

	public String getText()
	{
		return value;
	}
}
