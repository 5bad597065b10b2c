package com.lf.digester.ant.type;

import org.apache.tools.ant.types.DataType;

public class CLIOptionType extends DataType {

	private String VALUE = null;
	
	public void setValue(String value) {
		VALUE = value;
	}
	
	public void addText(String text)
	{
		VALUE = text;
	}

	public String getText()
	{
		return VALUE;
	}
}
