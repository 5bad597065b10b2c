package com.lf.digester.ant;

import com.lf.digester.ant.type.CLIOptionType;

import org.apache.tools.ant.types.DataType;

/**
 * PGPKey is a DataType for the DigesterCLITask parametric inner type.
 * 
 */
public class PGPKeyType extends DataType {

	/**
	 * Each field stays null unless its nested element is present.
	 */
	protected CLIOptionType id = null;
	
	protected CLIOptionType url = null;

	public void addConfiguredId(CLIOptionType oct) {
		this.id = oct;
	}
	
	public void addConfiguredUrl(CLIOptionType oct) {
		this.url = oct;
	}	
}
