/*
 * Tests the digestercli Ant task by loading build files into an Ant Project and running their
 * default target while System.out is captured. The task runs an external program, the stub in the
 * stubs folder. Each test expects the first output line to be the command line and the following
 * lines to be digests that match ones computed here with MessageDigest. writeBuild wraps one task
 * element in a project whose taskdef loads the task class from ant/digester-ant.jar beside the
 * build file.
 */
package com.lf.digester.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DigesterCLITaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String runDefaultTarget(File buildFile) {
		Project project = new Project();
		project.init();
		// Relative paths in the build file, such as the taskdef classpath and the fileset dir,
		// resolve from this folder.
		project.setBasedir(buildFile.getParent()); // not the basedir that Maven sets
		ProjectHelper.configureProject(project, buildFile);
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			project.executeTarget(project.getDefaultTarget());
		} finally {
			System.setOut(old);
		}
		return buffer.toString();
	}

	static File writeBuild(File dir, String task) throws Exception {
		File build = new File(dir, "build.xml");
		FileOutputStream out = new FileOutputStream(build);
		// reverseloader lets Ant search the classpath jar before the parent loader for the task
		// class.
		out.write(("<project default=\"t\">\n"
				+ "<taskdef name=\"digestercli\" classname=\"com.lf.digester.ant.DigesterCLITask\" classpath=\"ant/digester-ant.jar\" reverseloader=\"true\"/>\n"
				+ "<target name=\"t\">" + task + "</target></project>\n").getBytes("UTF-8"));
		out.close();
		return build;
	}

	static String digest(String algorithm, File file) throws Exception {
		byte[] hash = MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath()));
		// BigInteger(1, hash) reads the bytes as a positive number, and a width of twice the byte
		// count keeps leading zeros; a 16-byte MD5 is formatted with "%032x".
		return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
	}

	@Test
	public void exampleRunsProgramAndRelaysDigests() throws Exception {
		File example = new File("example/build.xml").getAbsoluteFile();
		String[] lines = runDefaultTarget(example).split("\\r?\\n");
		assertEquals(new File("stubs/digestercli").getAbsolutePath() + " -calculateonly -md5 -sha256 -targets " + example.getPath(), lines[0]);
		assertEquals(digest("MD5", example) + "  " + example.getPath(), lines[1]);
		assertEquals(digest("SHA-256", example) + "  " + example.getPath(), lines[2]);
	}

	@Test
	public void nestedElementsMakeTheCommandLine() throws Exception {
		String stub = new File("stubs/digestercli").getAbsolutePath();
		File build = writeBuild(folder.getRoot(), "<digestercli executable=\"" + stub + "\">\n"
				+ "<md5>false</md5><verbose/><configdir> </configdir>\n"
				+ "<xmlcomment>a &lt;b</xmlcomment>\n"
				+ "<targetset><name>T</name><fileset dir=\".\" includes=\"build.xml\"/><gentemplate>tpl</gentemplate></targetset>\n"
				+ "<pgpkey><id>ID</id><url>http://keys/ID</url></pgpkey>\n"
				+ "<jvm>Xmx64m</jvm>\n"
				+ "<fileset dir=\".\" includes=\"none-*\"/>\n"
				+ "</digestercli>");
		String output = runDefaultTarget(build);
		assertEquals(stub + " -verbose -xmlcomment \"a \\u003Cb\" -targetset T " + build.getPath()
				+ " -gentemplate T tpl -pgpkey ID http://keys/ID -JXmx64m", output.trim());
	}

	@Test
	public void programBesideJarAndTargetsInFolderWithSpaceAreOneArgumentEach() throws Exception {
		// The folder "a b" puts spaces in every path. The task jar and the stub are placed here,
		// and with no executable attribute the task must find the stub beside its own jar and
		// quote each path as one argument.
		File home = folder.newFolder("a b");
		File jar = new File(home, "ant/digester-ant.jar");
		jar.getParentFile().mkdir();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("com/lf/digester/ant/DigesterCLITask.class"));
		out.write(Files.readAllBytes(new File("target/classes/com/lf/digester/ant/DigesterCLITask.class").toPath()));
		out.close();
		File stub = new File(home, "digestercli");
		Files.copy(new File("stubs/digestercli").toPath(), stub.toPath());
		stub.setExecutable(true);
		File build = writeBuild(home, "<digestercli><md5/><fileset dir=\".\" includes=\"build.xml\"/></digestercli>");
		String[] lines = runDefaultTarget(build).split("\\r?\\n");
		assertEquals("\"" + stub.getPath() + "\" -md5 -targets \"" + build.getPath() + "\"", lines[0]);
		assertEquals(digest("MD5", build) + "  " + build.getPath(), lines[1]);
	}

	@Test(expected = BuildException.class)
	public void failingProgramFailsTheBuildWithFailonerror() throws Exception {
		// /bin/false exits with a nonzero status, and failonerror must turn that into a
		// BuildException.
		runDefaultTarget(writeBuild(folder.getRoot(), "<digestercli executable=\"/bin/false\"><failonerror/></digestercli>"));
	}
}
