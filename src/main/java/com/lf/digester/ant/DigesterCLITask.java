/*
 * Maps DigesterCLI's parameters onto nested Ant elements. Ant calls each addConfigured method once
 * the matching nested element is configured, and the method appends its option through the base
 * class helpers, so arguments appear in the order the elements are written. The constructor looks
 * for the executable near the jar holding this class and sets -targets as the marker placed before
 * plain file sets, directory sets and URLs. Source sets, target sets and PGP keys are expanded
 * into option groups at once, while plain targets wait for execute. The failonerror element both
 * passes -failonerror to the tool and decides whether this task's own errors fail the build.
 */
package com.lf.digester.ant;

import com.lf.digester.ant.type.CLIOptionType;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

/**
 * DigesterCLITask is an Ant task for DigesterCLI.<br/><br/>
 * 
 * This class exposes for each parameter exposed by DigesterCLI a corresponding 
 * nested element.
 * 
 */
public class DigesterCLITask extends AbstractCLITask {

	/**
	 * Prefix matched against file names in the lookup directory, so names with any suffix also
	 * match. It is also the fallback relative name.
	 */
	protected String executableName = "digestercli";
	
	public DigesterCLITask() {
		super();
		super.setFileParam("-targets");
		try {
			// URL of this class's own class file, which is a jar: URL when the class is loaded
			// from a jar.
			URL urlbase = DigesterCLITask.class.getResource("/com/lf/digester/ant/" + DigesterCLITask.class.getSimpleName() + ".class");
			String path = urlbase.toString();
			// Strips the jar:file: prefix and the /ant/digester-ant.jar suffix with everything
			// after it, then adds a slash back. For example,
			// jar:file:/opt/d/lib/ant/digester-ant.jar!/com/lf/... becomes /opt/d/lib/, the
			// directory above the jar's ant folder.
			path = path.replaceAll("(^jar:file:|/ant/digester[\\-]ant[\\.]jar.*$)", "") + "/";
			File[] files = (new File(new URI("file:" + path))).listFiles();
			// The first listed file whose name starts with the prefix wins, and the listing order
			// is up to the file system.
			for (File file:files) {
				if (file.getName().startsWith(this.executableName)) {
					super.executable = file;
					break;
				}
			}
		} catch (Exception e) {
		}
		// Any exception above, or no matching file, leaves the bare name, which execute turns into
		// a path under the JVM's working directory.
		if (super.executable == null) {
			super.executable = new File(this.executableName);
		}
	}
	
	// TODO: Perhaps reflection?
	
	public void addConfiguredHelp			(CLIOptionType oct) {
		// Uses addOption, so -help is emitted only with non-blank text, as -help followed by that
		// text.
		this.addOption("-help", oct);
	}	
	
	/**
	 * Flag elements like this one emit their option when their text is absent or parses as true,
	 * and emit nothing otherwise.
	 */
	public void addConfiguredBsdperdirectory(CLIOptionType oct) {
		this.addFlag("-bsdperdirectory", oct);
	}
	
	public void addConfiguredBsdpertarget(CLIOptionType oct) {
		this.addFlag("-bsdpertarget", oct);
	}	
	
	public void addConfiguredCalculateonly			(CLIOptionType oct) {
		this.addFlag("-calculateonly", oct);
	}
	
	public void addConfiguredCheck			(CLIOptionType oct) {
		this.addFlag("-check", oct);
	}
	
	public void addConfiguredCheckbsd			(CLIOptionType oct) {
		this.addFlag("-checkbsd", oct);
	}
	
	public void addConfiguredCheckgnu			(CLIOptionType oct) {
		this.addFlag("-checkgnu", oct);
	}
	
	public void addConfiguredCheckintermediates			(CLIOptionType oct) {
		this.addFlag("-checkintermediates", oct);
	}
	
	public void addConfiguredCheckpgp			(CLIOptionType oct) {
		this.addFlag("-checkpgp", oct);
	}
	
	public void addConfiguredCheckxml			(CLIOptionType oct) {
		this.addFlag("-checkxml", oct);
	}
	
	public void addConfiguredCheckxmlpgp			(CLIOptionType oct) {
		this.addFlag("-checkxmlpgp", oct);
	}	
	
	/**
	 * Value elements like this one emit the option followed by the text returned by
	 * CLIUtils.getSafeCLIArgument, and emit nothing when the text is blank.
	 */
	public void addConfiguredConfigdir			(CLIOptionType oct) {
		this.addOption("-configdir", oct);
	}
	
	public void addConfiguredDownload		(CLIOptionType oct) {
		this.addFlag("-download", oct);
	}
	
	public void addConfiguredDownloaddir	(CLIOptionType oct) {
		this.addOption("-downloaddir", oct);
	}	
	
	public void addConfiguredExponentialstart	(CLIOptionType oct) {
		this.addOption("-exponentialstart", oct);
	}	
	
	/**
	 * Each ext element takes its text as a value after the option name, so an element without text
	 * is dropped instead of acting as a switch.
	 */
	public void addConfiguredExtmd2			(CLIOptionType oct) {
		this.addOption("-extmd2", oct);
	}
	
	public void addConfiguredExtmd4			(CLIOptionType oct) {
		this.addOption("-extmd4", oct);
	}
	
	public void addConfiguredExtmd5			(CLIOptionType oct) {
		this.addOption("-extmd5", oct);
	}

	public void addConfiguredExtpgp			(CLIOptionType oct) {
		this.addOption("-extpgp", oct);
	}
	
	public void addConfiguredExtripemd128	(CLIOptionType oct) {
		this.addOption("-extripemd128", oct);
	}
	
	public void addConfiguredExtripemd160	(CLIOptionType oct) {
		this.addOption("-extripemd160", oct);
	}
	
	public void addConfiguredExtripemd256	(CLIOptionType oct) {
		this.addOption("-extripemd256", oct);
	}
	
	public void addConfiguredExtripemd320	(CLIOptionType oct) {
		this.addOption("-extripemd320", oct);
	}
	
	public void addConfiguredExtsha1		(CLIOptionType oct) {
		this.addOption("-extsha1", oct);
	}

	public void addConfiguredExtsha224		(CLIOptionType oct) {
		this.addOption("-extsha224", oct);
	}
	
	public void addConfiguredExtsha256		(CLIOptionType oct) {
		this.addOption("-extsha256", oct);
	}
	
	public void addConfiguredExtsha384		(CLIOptionType oct) {
		this.addOption("-extsha384", oct);
	}
	
	public void addConfiguredExtsha512		(CLIOptionType oct) {
		this.addOption("-extsha512", oct);
	}
	
	public void addConfiguredExttiger		(CLIOptionType oct) {
		this.addOption("-exttiger", oct);
	}
	
	public void addConfiguredExtwhirlpool	(CLIOptionType oct) {
		this.addOption("-extwhirlpool", oct);
	}
	
	public void addConfiguredExtxml	(CLIOptionType oct) {
		this.addOption("-extxml", oct);
	}
	
	/**
	 * Stores addFlag's result, so the same condition that passes -failonerror to the tool also
	 * makes this task rethrow its own errors. Source sets, target sets and PGP keys configured
	 * before this element still see the earlier value.
	 */
	public void addConfiguredFailonerror	(CLIOptionType oct) {
		super.failonerror = this.addFlag("-failonerror", oct);
	}	
	
	/**
	 * Emitted with a value rather than as a flag, so blank text drops it entirely.
	 */
	public void addConfiguredFlipsourcetarget		(CLIOptionType oct) {
		this.addOption("-flipsourcetarget", oct);
	}
	
	public void addConfiguredGenerate		(CLIOptionType oct) {
		this.addFlag("-generate", oct);
	}
	
	public void addConfiguredGnuperdirectory		(CLIOptionType oct) {
		this.addFlag("-gnuperdirectory", oct);
	}
	
	public void addConfiguredGnupertarget		(CLIOptionType oct) {
		this.addFlag("-gnupertarget", oct);
	}
	
	public void addConfiguredHeadless		(CLIOptionType oct) {
		this.addFlag("-headless", oct);
	}
	
	public void addConfiguredHexcase		(CLIOptionType oct) {
		this.addOption("-hexcase", oct);
	}
	
	public void addConfiguredIgnoredigests		(CLIOptionType oct) {
		this.addFlag("-ignoredigests", oct);
	}	
	
	public void addConfiguredIgnoreregex		(CLIOptionType oct) {
		this.addOption("-ignoreregex", oct);
	}	
	
	public void addConfiguredIncluderegex		(CLIOptionType oct) {
		this.addOption("-includeregex", oct);
	}	
	
	public void addConfiguredLocale		(CLIOptionType oct) {
		this.addOption("-locale", oct);
	}	
	
	public void addConfiguredMaxintermediates		(CLIOptionType oct) {
		this.addOption("-maxintermediates", oct);
	}		
	
	public void addConfiguredMd2			(CLIOptionType oct) {
		this.addFlag("-md2", oct);
	}
	
	public void addConfiguredMd4			(CLIOptionType oct) {
		this.addFlag("-md4", oct);
	}	
	
	public void addConfiguredMd5			(CLIOptionType oct) {
		this.addFlag("-md5", oct);
	}
	
	public void addConfiguredOptdigest			(CLIOptionType oct) {
		this.addFlag("-optdigest", oct);
	}		
	
	public void addConfiguredOptfilesize			(CLIOptionType oct) {
		this.addFlag("-optfilesize", oct);
	}
	
	public void addConfiguredOptintermediate			(CLIOptionType oct) {
		this.addFlag("-optintermediate", oct);
	}	
	
	public void addConfiguredOpttimestamp			(CLIOptionType oct) {
		this.addFlag("-opttimestamp", oct);
	}	
	
	public void addConfiguredOptxmlentryfilesize			(CLIOptionType oct) {
		this.addFlag("-optxmlentryfilesize", oct);
	}	
	
	public void addConfiguredOptxmlentrytimestamp			(CLIOptionType oct) {
		this.addFlag("-optxmlentrytimestamp", oct);
	}	
	
	public void addConfiguredOverwrite			(CLIOptionType oct) {
		this.addFlag("-overwrite", oct);
	}	
	
	public void addConfiguredPgpformat			(CLIOptionType oct) {
		this.addOption("-pgpformat", oct);
	}	
	
	public void addConfiguredPgpkeyignore			(CLIOptionType oct) {
		this.addFlag("-pgpkeyignore", oct);
	}
	
	public void addConfiguredPgpkeydownload			(CLIOptionType oct) {
		this.addFlag("-pgpkeydownload", oct);
	}
	
	public void addConfiguredPgpkeyinstall			(CLIOptionType oct) {
		this.addFlag("-pgpkeyinstall", oct);
	}		
	
	public void addConfiguredPgppertarget			(CLIOptionType oct) {
		this.addFlag("-pgppertarget", oct);
	}	
	
	public void addConfiguredPgpversion			(CLIOptionType oct) {
		this.addOption("-pgpversion", oct);
	}

	public void addConfiguredRefresh			(CLIOptionType oct) {
		this.addFlag("-refresh", oct);
	}

	public void addConfiguredRefreshallformats			(CLIOptionType oct) {
		this.addFlag("-refreshallformats", oct);
	}
	
	public void addConfiguredRefreshpgptimestamp			(CLIOptionType oct) {
		this.addFlag("-refreshpgptimestamp", oct);
	}	
	
	public void addConfiguredRefreshremoveother			(CLIOptionType oct) {
		this.addFlag("-refreshremoveother", oct);
	}	
	
	public void addConfiguredRefreshremoveartifacts			(CLIOptionType oct) {
		this.addFlag("-refreshremoveartifacts", oct);
	}		
	
	public void addConfiguredRefreshignoremissing			(CLIOptionType oct) {
		this.addFlag("-refreshignoremissing", oct);
	}	
	
	public void addConfiguredRefreshgnubsdtimestamp			(CLIOptionType oct) {
		this.addFlag("-refreshgnubsdtimestamp", oct);
	}	
	
	public void addConfiguredRefreshxmltimestamp			(CLIOptionType oct) {
		this.addFlag("-refreshxmltimestamp", oct);
	}
	
	public void addConfiguredRefreshxmlentryfilesize			(CLIOptionType oct) {
		this.addFlag("-refreshxmlentryfilesize", oct);
	}	
	
	public void addConfiguredRefreshxmlentrytimestamp			(CLIOptionType oct) {
		this.addFlag("-refreshxmlentrytimestamp", oct);
	}		
	
	public void addConfiguredRipemd128			(CLIOptionType oct) {
		this.addFlag("-ripemd128", oct);
	}
	
	public void addConfiguredRipemd160			(CLIOptionType oct) {
		this.addFlag("-ripemd160", oct);
	}	
	
	public void addConfiguredRipemd256			(CLIOptionType oct) {
		this.addFlag("-ripemd256", oct);
	}
	
	public void addConfiguredRipemd320			(CLIOptionType oct) {
		this.addFlag("-ripemd320", oct);
	}	
	
	/**
	 * -sha1 and -sha below are separate flags, and each element emits only its own option.
	 */
	public void addConfiguredSha1			(CLIOptionType oct) {
		this.addFlag("-sha1", oct);
	}
	
	public void addConfiguredSha			(CLIOptionType oct) {
		this.addFlag("-sha", oct);
	}	

	public void addConfiguredSha224			(CLIOptionType oct) {
		this.addFlag("-sha224", oct);
	}	
	
	public void addConfiguredSha256			(CLIOptionType oct) {
		this.addFlag("-sha256", oct);
	}
	
	public void addConfiguredSha384			(CLIOptionType oct) {
		this.addFlag("-sha384", oct);
	}	

	public void addConfiguredSha512			(CLIOptionType oct) {
		this.addFlag("-sha512", oct);
	}
	
	public void addConfiguredSourcetimestamp			(CLIOptionType oct) {
		this.addFlag("-sourcetimestamp", oct);
	}	
	
	public void addConfiguredStoponmismatch			(CLIOptionType oct) {
		this.addFlag("-stoponmismatch", oct);
	}	
	
	public void addConfiguredSubdirectories			(CLIOptionType oct) {
		this.addFlag("-subdirectories", oct);
	}
	
	public void addConfiguredSummaryfile			(CLIOptionType oct) {
		this.addOption("-summaryfile", oct);
	}
	
	public void addConfiguredSync			(CLIOptionType oct) {
		this.addFlag("-sync", oct);
	}	
	
	public void addConfiguredSyncgnubsdtimestamp			(CLIOptionType oct) {
		this.addFlag("-syncgnubsdtimestamp", oct);
	}		
	
	public void addConfiguredSyncmapping			(CLIOptionType oct) {
		this.addOption("-syncmapping", oct);
	}
	
	public void addConfiguredSyncxmlentryfilesize			(CLIOptionType oct) {
		this.addFlag("-syncxmlentryfilesize", oct);
	}	
	
	public void addConfiguredSyncxmlentrytimestamp			(CLIOptionType oct) {
		this.addFlag("-syncxmlentrytimestamp", oct);
	}	
	
	public void addConfiguredSyncxmltimestamp			(CLIOptionType oct) {
		this.addFlag("-syncxmltimestamp", oct);
	}	
	
	public void addConfiguredTemplate			(CLIOptionType oct) {
		this.addOption("-template", oct);
	}
	
	public void addConfiguredTiger			(CLIOptionType oct) {
		this.addFlag("-tiger", oct);
	}	
	
	public void addConfiguredTimestamp			(CLIOptionType oct) {
		this.addFlag("-timestamp", oct);
	}	

	public void addConfiguredTransferall			(CLIOptionType oct) {
		this.addFlag("-transferall", oct);
	}
	
	public void addConfiguredVerbose			(CLIOptionType oct) {
		this.addFlag("-verbose", oct);
	}	
	
	public void addConfiguredWhirlpool			(CLIOptionType oct) {
		this.addFlag("-whirlpool", oct);
	}
	
	public void addConfiguredVersion			(CLIOptionType oct) {
		this.addFlag("-version", oct);
	}
	
	public void addConfiguredXmlabsolutepaths			(CLIOptionType oct) {
		this.addFlag("-xmlabsolutepaths", oct);
	}	
	
	public void addConfiguredXmladdurls			(CLIOptionType oct) {
		this.addFlag("-xmladdurls", oct);
	}	
	
	public void addConfiguredXmlcomment			(CLIOptionType oct) {
		this.addOption("-xmlcomment", oct);
	}		
	
	public void addConfiguredXmldigestformat			(CLIOptionType oct) {
		this.addOption("-xmldigestformat", oct);
	}	
	
	public void addConfiguredXmlintermediates			(CLIOptionType oct) {
		this.addOption("-xmlintermediates", oct);
	}	
	
	public void addConfiguredXmllinearevery			(CLIOptionType oct) {
		this.addOption("-xmllinearevery", oct);
	}	
	
	public void addConfiguredXmlperdirectory			(CLIOptionType oct) {
		this.addFlag("-xmlperdirectory", oct);
	}
	
	public void addConfiguredXmlpertarget			(CLIOptionType oct) {
		this.addFlag("-xmlpertarget", oct);
	}
	
	public void addConfiguredXmlpgp			(CLIOptionType oct) {
		this.addFlag("-xmlpgp", oct);
	}		
	
	public void addConfiguredXmlpgpkeyid			(CLIOptionType oct) {
		this.addFlag("-xmlpgpkeyid", oct);
	}	

	public void addConfiguredXmlpgpkeyname			(CLIOptionType oct) {
		this.addFlag("-xmlpgpkeyname", oct);
	}

	public void addConfiguredXmlpgpkeyemail			(CLIOptionType oct) {
		this.addFlag("-xmlpgpkeyemail", oct);
	}	
	
	public void addConfiguredXmlpgpkeyurl			(CLIOptionType oct) {
		this.addFlag("-xmlpgpkeyurl", oct);
	}		
	
	public void addConfiguredXmlurl			(CLIOptionType oct) {
		this.addOption("-xmlurl", oct);
	}	
	
	/**
	 * May be repeated; each element appends another -J argument at its position among the other
	 * options.
	 */
	public void addConfiguredJVM(CLIOptionType oct) {
		this.addJVMOption(oct);
	}
	
	/**
	 * File sets are only stored here. Their files are scanned and appended after -targets when
	 * execute runs, so they always follow every option whatever the element order.
	 */
	public void addConfiguredFileset(FileSet fs) {
		if (fs != null) {
			super.filesets.addElement(fs);
		}
	}
	
	/**
	 * Directory sets add their included directories, not the files inside them, at execute.
	 */
	public void addConfiguredDirset(DirSet ds) {
		if (ds != null) {
			super.dirsets.addElement(ds);
		}
	}

	/**
	 * Only the text is kept, and any exception from reading it is ignored. The URL is appended as
	 * it stands at execute.
	 */
	public void addConfiguredUrl(CLIOptionType url) {
		if (url != null) {
			try {
				super.urls.addElement(url.getText());
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Sets the mode before expanding, since addSourceTargetSet branches on it to pick the option
	 * names.
	 */
	public void addConfiguredSourceset(SourceTargetSetType sourceTargetSetType) {
		sourceTargetSetType.setMode(SourceTargetSetType.MODE_SOURCE);
		this.addSourceTargetSet(sourceTargetSetType);
	}
	
	public void addConfiguredTargetset(SourceTargetSetType sourceTargetSetType) {
		sourceTargetSetType.setMode(SourceTargetSetType.MODE_TARGET);
		this.addSourceTargetSet(sourceTargetSetType);
	}
	
	/**
	 * Expands a set straight into cliargs. A target set named n with one file and gentemplate t
	 * yields -targetset n path -gentemplate n t, each piece passed through
	 * CLIUtils.getSafeCLIArgument. A source set yields -sourceset paths -gensrctemplate t, with no
	 * name.
	 */
	private void addSourceTargetSet(SourceTargetSetType sourceTargetSetType) {
		try {
			if (sourceTargetSetType.mode == SourceTargetSetType.MODE_SOURCE) {
				super.addValue("-sourceset");
			} else {
				super.addValue("-targetset");
				// Only target sets emit a name; a source set's name element has no effect on the
				// command line.
				if (sourceTargetSetType.name != null) {
					super.addValue(sourceTargetSetType.name);
				}
			}
			// Files, then directories, then URLs, each file or directory resolved against its
			// scanner's base directory to an absolute path.
			for (FileSet fs:sourceTargetSetType.filesets) {
				DirectoryScanner scanner = fs.getDirectoryScanner(getProject());
				File basedir = scanner.getBasedir();
				String[] targets = scanner.getIncludedFiles();
				for (String target:targets) {
					File af = new File(basedir, target);
					super.addValue(af.getAbsolutePath());
				}
			}
			for (DirSet ds:sourceTargetSetType.dirsets) {
				DirectoryScanner scanner = ds.getDirectoryScanner(getProject());
				File basedir = scanner.getBasedir();
				String[] targets = scanner.getIncludedDirectories();
				for (String target:targets) {
					File af = new File(basedir, target);
					super.addValue(af.getAbsolutePath());
				}
			}
			for (String url:sourceTargetSetType.urls) {
				super.addValue(url);
			}					
			// Source sets use the standard helpers, so -gensrctemplate needs non-blank text and
			// -gensrctemplaterefresh needs absent or true text.
			if (sourceTargetSetType.mode == SourceTargetSetType.MODE_SOURCE) {
				if (sourceTargetSetType.gentemplate != null) {
					super.addOption("-gensrctemplate", sourceTargetSetType.gentemplate);
				}
				if (sourceTargetSetType.gentemplaterefresh != null) {
					super.addFlag("-gensrctemplaterefresh", sourceTargetSetType.gentemplaterefresh);
				}
			} else {
				// For target sets, -gentemplate and the name are emitted whenever the element
				// exists; only the template text is skipped when blank.
				if (sourceTargetSetType.gentemplate != null) {
					super.addValue("-gentemplate");
					if (sourceTargetSetType.name != null) {
						super.addValue(sourceTargetSetType.name);
					}
					super.addValue(sourceTargetSetType.gentemplate);
				}
				// Here the refresh option is emitted whenever the element exists, whatever its
				// text.
				if (sourceTargetSetType.gentemplaterefresh != null) {
					super.addValue("-gentemplaterefresh");					
					if (sourceTargetSetType.name != null) {
						super.addValue(sourceTargetSetType.name);
					}
				}				
			}
		} catch (Exception e) {
			// Uses the failonerror value in force at this point in configuration.
			if (super.getFailonerror()) {
				throw new BuildException(e);
			}
		}		
	}	
	
	public void addConfiguredPgpkey(PGPKeyType pgpKeyType) {
		try {
			// Emits -pgpkey, then whichever of the id and URL texts are present and non-blank;
			// with neither, -pgpkey stands alone.
			super.addValue("-pgpkey");
			if (pgpKeyType.id != null) {
				super.addValue(pgpKeyType.id);
			}
			if (pgpKeyType.url != null) {
				super.addValue(pgpKeyType.url);
			}
		} catch (Exception e) {
			if (super.getFailonerror()) {
				throw new BuildException(e);
			}			
		}
	}
}
