/*
 * Holds one nested source or target set: its name, template options, file sets, directory sets and
 * URL texts. Ant fills these fields, and DigesterCLITask sets the mode and then reads them to
 * build arguments.
 */
package com.lf.digester.ant;

import com.lf.digester.ant.type.CLIOptionType;

import java.util.Vector;

import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

/**
 * SourceTargetSet is a DataType for the DigesterCLITask parametric inner types.
 * 
 */
public class SourceTargetSetType extends DataType {

	protected static final int MODE_SOURCE = 1;
	
	protected static final int MODE_TARGET = 2;
	
	/**
	 * Stays -1 until the task sets it; the task treats any mode other than MODE_SOURCE as a target
	 * set.
	 */
	protected int mode = -1;
	
	protected CLIOptionType name = null;
	
	protected CLIOptionType gentemplate = null;
	
	protected CLIOptionType gentemplaterefresh = null;
	
	protected Vector<FileSet> filesets = new Vector<FileSet>(0);
	
	protected Vector<DirSet> dirsets = new Vector<DirSet>(0);
	
	protected Vector<String> urls = new Vector<String>(0);
	
	protected void setMode(int mode) {
		this.mode = mode;
	}
	
	public void addConfiguredName(CLIOptionType oct) {
		this.name = oct;
	}
	
	public void addConfiguredGentemplate(CLIOptionType oct) {
		this.gentemplate = oct;
	}
	
	public void addConfiguredGentemplaterefresh(CLIOptionType oct) {
		this.gentemplaterefresh = oct;
	}
	
	public void addConfiguredFileset(FileSet fs) {
		if (fs != null) {
			this.filesets.addElement(fs);
		}
	}
	
	public void addConfiguredDirset(DirSet ds) {
		if (ds != null) {
			this.dirsets.addElement(ds);
		}
	}

	/**
	 * Only the text is stored, and an exception while reading it is ignored.
	 */
	public void addConfiguredUrl(CLIOptionType url) {
		if (url != null) {
			try {
				this.urls.addElement(url.getText());
			} catch (Exception ignored) {}
		}
	}
}
