/*
 * Tests JarInfo by calling its static main through reflection with command-line arguments and
 * capturing what it prints. When a display exists, it also inspects the Swing windows that main
 * opens. writeJar builds one sample JAR for the whole class, with a 100-character manifest
 * attribute, a class entry and one service file, and every test reads it through the static
 * fields. Tests that need settings write a properties file into the shared temporary folder with
 * props.
 */
package com.lf.commons.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarInfoTest {

  /**
   * The folder is a class rule because the JAR it holds is written once in BeforeClass and read by
   * all tests.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  static File jar;
  static String longValue;

  @BeforeClass
  public static void writeJar() throws Exception {
    StringBuffer value = new StringBuffer();
    // The letters cycle from a to z, so position 26 is 'a' again and the last character, at
    // position 99, is 'v' (99 % 26 = 21).
    for (int i = 0; i < 100; i++) {
      value.append((char)('a' + i % 26));
    }
    longValue = value.toString();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // A manifest line this long is wrapped when it is written, so finding "Long-Attribute: "
    // followed by the whole value in the output shows the printed manifest was joined back.
    manifest.getMainAttributes().putValue("Long-Attribute", longValue);
    jar = folder.newFile("sample.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
    // The tests look only at this entry's name, not at its bytes.
    out.putNextEntry(new ZipEntry("com/example/Hello.class"));
    out.write(new byte[] {1, 2, 3});
    out.putNextEntry(new ZipEntry("META-INF/services/com.example.Service"));
    out.write("com.example.HelloService\n".getBytes("ISO-8859-1"));
    out.close();
  }

  static String run(String[] args) throws Exception {
    return run(JarInfo.class, args);
  }

  /**
   * Output is restored in finally even if main throws. The args array is wrapped in an Object
   * array so it arrives as main's single parameter. Looking main up by reflection lets a JarInfo
   * from another class loader run too.
   */
  static String run(Class main, String[] args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      main.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
    } finally {
      System.setOut(old);
    }
    return buffer.toString();
  }

  /**
   * Each call creates a new, uniquely named file in the shared folder.
   */
  static File props(String text) throws Exception {
    File file = folder.newFile();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("ISO-8859-1"));
    out.close();
    return file;
  }

  @Test
  public void headlessPrintsAbsolutePathAndUnwrappedManifest() throws Exception {
    String out = run(new String[] {"-headless", "-jarfile", jar.getPath()});
    // The printed path must be the absolute path followed by the line separator.
    assertTrue(out, out.contains(jar.getAbsolutePath() + System.getProperty("line.separator")));
    assertTrue(out, out.contains("Long-Attribute: " + longValue));
  }

  @Test
  public void headlessPrintsPathOfOwnJarInFolderWithSpaceAndOfMissingJar() throws Exception {
    // The folder "a b" puts a space in the path. The JAR is packed from the compiled classes, and
    // its loader's parent is the parent of the test loader, so JarInfo comes from own.jar and,
    // with no -jarfile, is expected to print that JAR's path.
    File own = new File(folder.newFolder("a b"), "own.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(own), new Manifest());
    File[] classes = new File("target/classes/com/lf/commons/info").listFiles();
    for (int i = 0; i < classes.length; i++) {
      out.putNextEntry(new ZipEntry("com/lf/commons/info/" + classes[i].getName()));
      out.write(Files.readAllBytes(classes[i].toPath()));
    }
    out.close();
    ClassLoader loader = new URLClassLoader(new URL[] {own.toURI().toURL()}, JarInfoTest.class.getClassLoader().getParent());
    String newline = System.getProperty("line.separator");
    String printed = run(loader.loadClass(JarInfo.class.getName()), new String[] {"-headless"});
    assertTrue(printed, printed.contains(newline + own.getAbsolutePath() + newline));
    File missing = new File(folder.getRoot(), "missing.jar");
    // A JAR that does not exist still gets its absolute path printed on a line of its own.
    printed = run(new String[] {"-headless", "-jarfile", missing.getPath()});
    assertTrue(printed, printed.contains(newline + missing.getAbsolutePath() + newline));
  }

  @Test
  public void propsFileSetsNameOnlyAndPlainManifest() throws Exception {
    File file = props("JAVAINFO_FILENAME_MODE=nameonly\nJAVAINFO_MANIFEST_MODE=plain\n");
    String out = run(new String[] {"-headless", "-jarfile", jar.getPath(), "-props", file.getPath()});
    // In nameonly mode the absolute path must not appear, only the file name. In plain mode the
    // attribute is expected to be cut, so only its first 40 characters are found.
    assertFalse(out, out.contains(jar.getAbsolutePath()));
    assertTrue(out, out.contains("sample.jar"));
    assertTrue(out, out.contains("Long-Attribute: " + longValue.substring(0, 40)));
    assertFalse(out, out.contains(longValue));
  }

  @Test
  public void windowShowsTabsThatPropsLeaveOn() throws Exception {
    // The test is skipped, not failed, where no display is available.
    assumeFalse("no display", GraphicsEnvironment.isHeadless());
    // The second run sets JAVAINFO_LOCALE=de, so the default locale is saved here and restored in
    // finally.
    Locale locale = Locale.getDefault();
    JFrame plain = null;
    JFrame german = null;
    try {
      run(new String[] {"-jarfile", jar.getPath()});
      plain = frame("JarInfo");
      JTabbedPane tabs = (JTabbedPane)find(plain, JTabbedPane.class).elementAt(0);
      // With no properties file, notice is off, manifest and entries are on, and services is on
      // because the JAR has one service file.
      assertEquals("[Manifest, Entries, Services]", titles(tabs));
      assertTrue(((JTextArea)find(tabs.getComponentAt(0), JTextArea.class).elementAt(0)).getText().contains("Long-Attribute: " + longValue));
      // Index 0 holds the manifest entry that JarOutputStream writes first, so the class entry is
      // at index 1.
      assertEquals("com/example/Hello.class", ((JList)find(tabs.getComponentAt(1), JList.class).elementAt(0)).getModel().getElementAt(1));
      assertEquals("com.example.Service", ((JComboBox)find(tabs.getComponentAt(2), JComboBox.class).elementAt(0)).getSelectedItem());
      assertEquals("com.example.HelloService", ((JTextArea)find(tabs.getComponentAt(2), JTextArea.class).elementAt(0)).getText().trim());

      File file = props("JAVAINFO_WINDOW_TITLE=Probe\nJAVAINFO_LOCALE=de\nJAVAINFO_SHOW_TAB_ENTRIES=false\n");
      run(new String[] {"-jarfile", jar.getPath(), "-props", file.getPath()});
      // frame finds windows by title, which is what tells this second window apart from the first.
      german = frame("Probe");
      assertEquals("[Manifest, Dienste]", titles((JTabbedPane)find(german, JTabbedPane.class).elementAt(0)));
    } finally {
      Locale.setDefault(locale);
      if (plain != null) {
        plain.dispose();
      }
      if (german != null) {
        german.dispose();
      }
    }
  }

  static JFrame frame(String title) {
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++) {
      // Only displayable frames count, so disposed windows with the same title are skipped; the
      // first match wins.
      if (frames[i].isDisplayable() && frames[i].getTitle().equals(title)) {
        return (JFrame)frames[i];
      }
    }
    throw new AssertionError("no window " + title);
  }

  static String titles(JTabbedPane tabs) {
    Vector titles = new Vector(0);
    for (int i = 0; i < tabs.getTabCount(); i++) {
      titles.addElement(tabs.getTitleAt(i));
    }
    // Vector.toString gives the "[a, b]" form that the expected strings use.
    return titles.toString();
  }

  /**
   * The search is depth-first with a component listed before its descendants, so elementAt(0) is
   * the outermost match.
   */
  static Vector find(Component component, Class type) {
    Vector found = new Vector(0);
    if (type.isInstance(component)) {
      found.addElement(component);
    }
    if (component instanceof Container) {
      Component[] children = ((Container)component).getComponents();
      for (int i = 0; i < children.length; i++) {
        found.addAll(find(children[i], type));
      }
    }
    return found;
  }

}
