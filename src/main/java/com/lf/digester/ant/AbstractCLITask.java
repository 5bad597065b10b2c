/*
 * Builds a command line for an external executable while Ant configures the task, then runs it in
 * execute. Subclasses call addFlag, addOption, addValue and addJVMOption as nested elements are
 * configured, and each call appends one space-separated piece to the shared cliargs buffer.
 * execute then appends the optional fileparam marker, the absolute paths from the collected file
 * sets and directory sets, and the URLs. It puts the quoted executable path in front, splits the
 * string with Commandline.translateCommandline and starts the process. The child's output and
 * error go to this JVM's streams, and a nonzero exit or any exception fails the build only when
 * failonerror is true.
 */
package com.lf.digester.ant;

import com.lf.digester.ant.type.CLIOptionType;
import com.lf.digester.cli.CLIUtils;
import com.lf.digester.io.StreamRedirector;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

/**
 * Abstract class container for common operations to all CLI-based Ant tasks.<br/><br/>
 * 
 * This is an helper base class to construct execution of specific command-line 
 * utilities within the Ant framework.
 * 
 */
public abstract class AbstractCLITask extends Task {

	/**
	 * Made absolute and quoted at execute, so a relative name is resolved against the JVM's
	 * working directory.
	 */
	protected File executable = null;
	
	/**
	 * Arguments joined by single spaces. Each appender adds a space only when the buffer is
	 * already non-empty, so the string never starts with one.
	 */
	protected StringBuilder cliargs = null;
	
	protected boolean failonerror = false;
	
	protected Vector<FileSet> filesets = new Vector<FileSet>(0);
	
	protected Vector<DirSet> dirsets = new Vector<DirSet>(0);
	
	protected Vector<String> urls = new Vector<String>(0);
	
	/**
	 * Marker option placed ahead of the target paths, and only when at least one target exists.
	 */
	protected String fileparam = null;
	
	public AbstractCLITask() {
		super();
		this.cliargs = new StringBuilder(0);
	}
	
	public void setExecutable(String exe) {
		this.executable = new File(exe);
	}
	
	public void setFileParam(String param) {
		this.fileparam = param;
	}
	
	protected boolean addFlag(String option, CLIOptionType oct) {
		// Appends the bare option when the text is absent or parses as true (case-insensitive),
		// and returns whether it did. Text "false" or "yes" adds nothing and returns false.
		if (oct.getText() == null || Boolean.parseBoolean(oct.getText()) == true) {
			if (this.cliargs.length() >= 1) {
				this.cliargs.append(' ');
			}
			this.cliargs.append(option);
			return true;
		}
		return false;
	}
	
	protected void addOption(String option, CLIOptionType oct) {
		// Blank text skips both the option and its value, so the option is never left without a
		// value.
		if (oct.getText() != null && oct.getText().trim().isEmpty() == false) {
			if (this.cliargs.length() >= 1) {
				this.cliargs.append(' ');
			}
			this.cliargs.append(option);
			this.cliargs.append(' ');
			this.cliargs.append(CLIUtils.getSafeCLIArgument(oct.getText()));
		}
	}	
	
	protected void addValue(String val) {
		if (val != null && val.trim().isEmpty() == false) {
			if (this.cliargs.length() >= 1) {
				this.cliargs.append(' ');
			}
			this.cliargs.append(CLIUtils.getSafeCLIArgument(val));
		}
	}
	
	protected void addValue(CLIOptionType oct) {
		if (oct.getText() != null && oct.getText().trim().isEmpty() == false) {
			if (this.cliargs.length() >= 1) {
				this.cliargs.append(' ');
			}
			this.cliargs.append(CLIUtils.getSafeCLIArgument(oct.getText()));
		}
	}	
	
	/**
	 * Writes -J followed directly by the text as given, so -Xmx512m becomes -J-Xmx512m.
	 */
	protected void addJVMOption(CLIOptionType oct) {
		if (oct.getText() != null && oct.getText().trim().isEmpty() == false) {
			if (this.cliargs.length() >= 1) {
				this.cliargs.append(' ');
			}
			this.cliargs.append("-J");
			this.cliargs.append(oct.getText());
		}
	}
	
	public void execute() {
		try {
			// Checks file sets, then directory sets, then URLs, and stops at the first that yields
			// a target, so fileparam appears only when paths or URLs follow it.
			if (this.fileparam != null) {
				boolean hastargets = false;
				for (FileSet fs:this.filesets) {
					DirectoryScanner scanner = fs.getDirectoryScanner(getProject());
					if (scanner.getIncludedFiles().length >= 1) {
						hastargets = true;
						break;
					}
				}
				if (hastargets == false) {
					for (DirSet ds:this.dirsets) {
						DirectoryScanner scanner = ds.getDirectoryScanner(getProject());
						if (scanner.getIncludedDirectories().length >= 1) {
							hastargets = true;
							break;
						}
					}
				}
				if (hastargets == false) {
					hastargets = (this.urls.isEmpty() == false);
				}
				if (hastargets) {
					if (this.cliargs.length() >= 1) {
						this.cliargs.append(' ');
					}
					this.cliargs.append(this.fileparam);
				}
			}
			// Each included entry is resolved against its scanner's base directory and quoted when
			// needed, so paths with spaces survive the later split.
			for (FileSet fs:this.filesets) {
				DirectoryScanner scanner = fs.getDirectoryScanner(getProject());
				File basedir = scanner.getBasedir();
				String[] targets = scanner.getIncludedFiles();
				for (String target:targets) {
					File af = new File(basedir, target);
					if (this.cliargs.length() >= 1) {
						this.cliargs.append(' ');
					}
					this.cliargs.append(Commandline.quoteArgument(af.getAbsolutePath()));
				}
			}
			for (DirSet ds:this.dirsets) {
				DirectoryScanner scanner = ds.getDirectoryScanner(getProject());
				File basedir = scanner.getBasedir();
				String[] targets = scanner.getIncludedDirectories();
				for (String target:targets) {
					File af = new File(basedir, target);
					if (this.cliargs.length() >= 1) {
						this.cliargs.append(' ');
					}
					this.cliargs.append(Commandline.quoteArgument(af.getAbsolutePath()));
				}
			}
			for (String url:this.urls) {
				if (this.cliargs.length() >= 1) {
					this.cliargs.append(' ');
				}
				this.cliargs.append(url);
			}
			// The whole command is built as one string and split again by translateCommandline,
			// which honours the quoting added above.
			String cmd = Commandline.quoteArgument(this.executable.getAbsolutePath());
			if (this.cliargs.length() >= 1) {
				cmd = cmd + " " + this.cliargs.toString();
			}
			System.out.println(cmd);
			Process proc = Runtime.getRuntime().exec(Commandline.translateCommandline(cmd));
			final String encoding = Charset.defaultCharset().name();
			final StreamRedirector stdout = new StreamRedirector(proc.getInputStream(), System.out, encoding);
			final StreamRedirector stderr = new StreamRedirector(proc.getErrorStream(), System.err, encoding);
			// Both redirector threads start before waitFor, so the child's streams are read while
			// it runs rather than after it exits.
			stdout.start();
			stderr.start();
			int exitcode = proc.waitFor();
			// Polls every 50 ms until both redirectors finish, so all child output is printed
			// before the exit code is checked.
			while(stdout.isAlive() || stderr.isAlive()) {
				try {
					Thread.sleep(50);
				} catch (Exception exigno) {}
			}			
			if (exitcode != 0) {
				// The handler below also catches this exception, so a nonzero exit fails the build
				// only when failonerror is set.
				throw new BuildException(cmd + " exited with " + exitcode);
			}
		} catch (Exception e) {
			if (this.failonerror) {
				throw new BuildException(e);
			}
		}
	}
	
	public boolean getFailonerror() {
		return this.failonerror;
	}
}
