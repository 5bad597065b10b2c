package com.lf.commons.info;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarInfo {

  protected JarInfoView view;
  protected URL manifestURL = null;
  protected ZipFile jarFile = null;
  protected Properties props;

  public JarInfo(String cliJARFile, String cliProps, Boolean headless) {
    // UI view
    if (headless != null && headless.booleanValue() == false || !GraphicsEnvironment.isHeadless()) {
      view = new JarInfoView(this);
    }

    // props default values
    props = new Properties();
    props.setProperty("JAVAINFO_LOCALE", "auto");
    props.setProperty("JAVAINFO_PLAF", "auto");
    props.setProperty("JAVAINFO_WINDOW_TITLE", "JarInfo");
    props.setProperty("JAVAINFO_WINDOW_ICON", "");
    props.setProperty("JAVAINFO_WINDOW_WIDTH", "580");
    props.setProperty("JAVAINFO_WINDOW_HEIGHT", "420");
    props.setProperty("JAVAINFO_WINDOW_LOCATION_X", "center");
    props.setProperty("JAVAINFO_WINDOW_LOCATION_Y", "center");
    props.setProperty("JAVAINFO_INITIAL_TAB", "");
    props.setProperty("JAVAINFO_SHOW_FILENAME", "true");
    props.setProperty("JAVAINFO_FILENAME_MODE", "fullpath");
    props.setProperty("JAVAINFO_SHOW_COPYRIGHT", "true");
    props.setProperty("JAVAINFO_COPYRIGHT", "");
    props.setProperty("JAVAINFO_SHOW_TAB_NOTICE", "false");
    props.setProperty("JAVAINFO_NOTICE", "");
    props.setProperty("JAVAINFO_SHOW_TAB_MANIFEST", "true");
    props.setProperty("JAVAINFO_MANIFEST_MODE", "plain_unwrapped");
    props.setProperty("JAVAINFO_SHOW_TAB_ENTRIES", "true");
    props.setProperty("JAVAINFO_ENTRIES_MODE", "text");
    props.setProperty("JAVAINFO_ENTRIES_EXPAND_TREE", "false");
    props.setProperty("JAVAINFO_ENTRIES_SHOW_EXTRACT", "false");
    props.setProperty("JAVAINFO_SHOW_TAB_SERVICES", "auto");
    props.setProperty("JAVAINFO_SERVICES_AUTO_SELECT", "");

    // read properties file
    Properties temp = new Properties();
    try {
      if (cliProps != null) {
        // An explicit properties file replaces the bundled resource entirely. Its keys override
        // the defaults above, and a missing or unreadable file leaves the defaults in place.
        temp.load(new FileInputStream(cliProps));
        if (!temp.isEmpty()) {
          Enumeration en = temp.keys();
          String key;
          while (en.hasMoreElements()) {
            key = (String)en.nextElement();
            props.setProperty(key, temp.getProperty(key));
          }
        }
      } else {
        temp.load(JarInfo.class.getResourceAsStream("resource/jarinfo.properties"));
        if (!temp.isEmpty()) {
          Enumeration en = temp.keys();
          String key;
          while (en.hasMoreElements()) {
            key = (String)en.nextElement();
            props.setProperty(key, temp.getProperty(key));
          }
        }
      }
    } catch (Exception e) {
      // ignore
    } finally {
      temp.clear();
    }

    // read META-INF/MANIFEST.MF in JAR
    String jarFilePath = null;
    try {
      if (cliJARFile != null) {
        jarFilePath = cliJARFile;
        jarFile = new ZipFile(cliJARFile);
      } else {
        String clazz = JarInfo.class.getName();
        // The class locates its own JAR through the resource named after it, "JarInfo.properties",
        // which is also the ResourceBundle loaded below, so that file must sit beside the class.
        String dummy = new StringBuffer().append(clazz.substring(clazz.lastIndexOf('.') + 1)).append(".properties").toString();
        String target = JarInfo.class.getResource(dummy).toString();
        String packg = JarInfo.class.getPackage().getName().replaceAll("([\\.])", "/");
        // The regex is matched from the package path onward. For example,
        // "jar:file:/x/app.jar!/com/lf/commons/info/JarInfo.properties" becomes
        // "jar:file:/x/app.jar!/META-INF/MANIFEST.MF". From a class directory,
        // "file:/c/classes/com/lf/commons/info/JarInfo.properties" becomes
        // "file:/c/classes/META-INF/MANIFEST.MF".
        manifestURL = new URL(target.replaceFirst(new StringBuffer().append('(').append(packg).append('/').append(dummy).append(')').toString(), "META-INF/MANIFEST.MF"));
        // Only the "!/" form is cut, giving "jar:file:/x/app.jar". A plain file: URL stays
        // unchanged.
        jarFilePath = target.replaceFirst(new StringBuffer().append("([\\!]/").append(packg).append('/').append(dummy).append(')').toString(), "");
        if (jarFilePath.startsWith("jar:file:")) {
          // "jar:" is dropped so the remaining "file:/x/app.jar" is a URI that File accepts, and
          // percent-escapes are decoded.
          jarFilePath = jarFilePath.replaceFirst("(^jar:)", "");
          // convert the URL path into a platform file path
          jarFilePath = new File(new URI(jarFilePath)).toString();
        }
      }
    } catch (Exception e) {
      System.err.println(e);
    }

    // set default language
    String language = props.getProperty("JAVAINFO_LOCALE", "auto");
    // Only "en" and "de" change the default locale. Any other value keeps the JVM default. This
    // must run before getBundle, which picks the bundle by the default locale.
    if (!language.equals("auto")) {
      try {
        if (language.equals("en")) {
          Locale.setDefault(Locale.ENGLISH);
        } else if (language.equals("de")) {
          Locale.setDefault(Locale.GERMAN);
        }
      } catch (Exception e) {
        // ignore
      }
    }
    ResourceBundle bundle = ResourceBundle.getBundle(JarInfo.class.getName());
    if (headless != null && headless.booleanValue() == true || GraphicsEnvironment.isHeadless()) {
      printInfo(jarFilePath, bundle);
      try {
        Thread.sleep(500);
      } catch (Exception e) {
      }
    } else {
      view.showWindow(jarFilePath, bundle);
    }
  }

  private void printInfo(String jarFile, ResourceBundle bundle) {
    boolean showTabNotice = props.getProperty("JAVAINFO_SHOW_TAB_NOTICE", "false").equals("true");
    if (showTabNotice) {
      String msg = getNotice(bundle);
    }
    System.out.println();
    System.out.println(getFileName(jarFile));
    System.out.println();
    String manifest = getManifest();
    if (showManifest(manifest)) {
      System.out.println(manifest);
    }
  }

  protected String getFileName(String jarFile) {
    // Any value other than "nameonly" gives the absolute path.
    boolean nameonly = props.getProperty("JAVAINFO_FILENAME_MODE", "fullpath").equals("nameonly");
    File fileref = new File(jarFile);
    return nameonly ? fileref.getName() : fileref.getAbsolutePath();
  }

  protected String getNotice(ResourceBundle bundle) {
    String msg = replaceLinks(props.getProperty("JAVAINFO_NOTICE", ""));
    // A blank notice falls back to the bundle text "JarInfo.notice".
    if (msg.trim().length() == 0) {
      msg = bundle.getString("JarInfo.notice");
    }
    return msg;
  }

  /**
   * @return the manifest of the JAR, continuation lines joined when
   *         JAVAINFO_MANIFEST_MODE is plain_unwrapped; null if none was found
   */
  protected String getManifest() {
    String manifest = null;
    // manifestURL is set only when no -jarfile was given.
    if (manifestURL != null) {  // own JAR
      manifest = loadEntry(manifestURL);
    } else {                    // JAR given via -jarfile
      try {
        manifest = loadEntry(this.jarFile, "META-INF/MANIFEST.MF");
      } catch (Exception e) {
        // ignore
      }
    }
    boolean unwrapped = props.getProperty("JAVAINFO_MANIFEST_MODE", "plain_unwrapped").equals("plain_unwrapped");
    if (unwrapped && manifest != null) {
      // Manifest lines that continue begin with a single space. Removing each line break plus that
      // space joins them, so "Class-Path: a.jar b\n .jar" becomes "Class-Path: a.jar b.jar".
      manifest = manifest.replaceAll("(([\r][\n]|[\n]|[\r])[ ])", "");
    }
    return manifest;
  }

  protected boolean showManifest(String manifest) {
    // "true" always shows the manifest and "auto" shows it only when one was read. Any other value
    // hides it.
    boolean showTabManifest = props.getProperty("JAVAINFO_SHOW_TAB_MANIFEST", "auto").equals("true");
    boolean showTabAuto = props.getProperty("JAVAINFO_SHOW_TAB_MANIFEST", "auto").equals("auto");
    return showTabManifest || (showTabAuto && manifest != null);
  }

  protected static String loadEntry(URL target) {
    try {
      URLConnection connect = target.openConnection();
      connect.connect();
      String newline = System.getProperty("line.separator");
      StringBuffer buffer = new StringBuffer(0);
      // ISO-8859-1 maps every byte to one char, so decoding cannot fail. Each line is rejoined
      // with the platform separator, including after the last line.
      InputStreamReader isreader = new InputStreamReader(target.openStream(), "ISO-8859-1");
      LineNumberReader reader = new LineNumberReader(isreader);
      String line;
      while ((line = reader.readLine()) != null) {
        buffer.append(line);
        buffer.append(newline);
      }
      reader.close();
      return buffer.toString();
    } catch (Exception e) {
      // Any failure to open or read yields null, which callers treat as having no manifest.
      return null;
    }
  }

  protected static String loadEntry(ZipFile jarFile, String entry) {
    byte[] buffer = new byte[1024];
    try {
      ZipEntry zipEntry = jarFile.getEntry(entry);
      byte[] result = new byte[0];
      int bytes = 0;
      // A missing entry makes getEntry return null, so this call throws and the method returns
      // null.
      InputStream stream = jarFile.getInputStream(zipEntry);
      while (bytes != -1) {
        bytes = stream.read(buffer);
        if (bytes != -1) {
          // result always holds every byte read so far. Each chunk of up to 1024 bytes is appended
          // to it.
          byte[] temp = new byte[result.length + bytes];
          System.arraycopy(result, 0, temp, 0, result.length);
          System.arraycopy(buffer, 0, temp, result.length, bytes);
          result = temp;
        }
      }
      stream.close();
      return new String(result, "ISO-8859-1");
    } catch (Exception e) {
      return null;
    }
  }

  protected String replaceLinks(String text) {
    StringBuffer buffer = new StringBuffer(0);
    buffer.append(text);
    try {
      // Each %name% is replaced by the URL of resource/name. Because of [^%]+, "%%" is never
      // matched. A name with no resource makes toString fail inside the inner catch, so that
      // placeholder stays as written.
      Vector fragments = extractAll(text, "(%[^%]+%)");
      int size = fragments.size();
      for (int i = 0; i < size; i++) {
        String pattern = (String)fragments.elementAt(i);
        try {
          URL target = getResource(pattern.replaceAll("(^%|%$)", ""));
          replace(buffer, pattern, target.toString());
        } catch (Exception e) {
          // ignore
        }
      }
    } catch (Exception e) {
      // ignore
    }
    return buffer.toString();
  }

  /**
   * @param name file name under resource/ beside JarInfo
   * @return the URL of that file, null if there is none
   */
  protected URL getResource(String name) {
    // There is no leading slash, so the path resolves against the package of the runtime class.
    return getClass().getResource(new StringBuffer().append("resource/").append(name).toString());
  }

  /**
   * This method searches through 'string' for all non-overlapping matches
   * of the regular expression 'regex'.
   * Like in the example below, every match is saved into the vector.
   * <pre>
   *   string  : "aaaaaa"
   *   regex   : "aa"
   *   result  : "aa","aa","aa"
   * </pre>
   * @param string text, that is searched
   * @param regex regular expression, that is searched for in text
   * @return String vector with the matches in text
   */
  private static Vector extractAll(String string, String regex) {
    Vector result = new Vector(0);
    try {
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(string);
      while (matcher.find()) {
        result.addElement(matcher.group());
      }
    } catch (Exception e) {
      // ignore
    }
    return result;
  }

  /**
   * This method performs a case-sensitive search through the buffer, looking
   * for all occurrences of the substring 'pattern' within the buffer.
   * If the substring is found, 'substitute' is inserted into buffer instead,
   * replacing the matched one.
   * <pre>
   *   buffer     : "aaaaaa"
   *   pattern    : "aa"
   *   substitute : "-"
   *   result     : "---"
   * </pre>
   * @param buffer text, that is searched
   * @param pattern substring, that is searched for in text
   * @param substitute string, which is inserted into text instead of pattern
   */
  private static void replace(StringBuffer buffer, String pattern, String substitute) {
    int index;
    boolean finished = false;
    if (buffer != null && pattern != null) {
      while (!finished) {
        index = searchIndex(buffer.toString(), pattern);
        if (index != -1) {
          // searchIndex returns the position just after the match, so the match starts
          // pattern.length() earlier. Each pass searches again from the start, so the substitute
          // must not contain the pattern or the loop never ends.
          buffer.replace(index - pattern.length(), index, substitute);
        } else {
          finished = true;
        }
      }
    }
  }

  /**
   * This method searches in the string tosearch, for the given pattern, using
   * the knuth-morris-pratt algorithm.
   *
   * @param tosearch String to search in. May be null.
   * @param pattern String, denoting the substring, to search for in 'tosearch'.
   *        May be null.
   * @return Returns the index just after the end of the first matching
   *         occurence of 'pattern' in tosearch, -1 if no occurence of pattern
   *         was found, or either `tosearch` or `pattern` was null.
   */
  private static int searchIndex(String tosearch, String pattern) {
    // *** KNUTH-MORRIS-PRATT-SEARCH ***
    // O(tosearch.length()) worst case
    // needs an additional array with size pattern.length()+1
    int nStrLen = 0;
    int nSubStrLen = 0;
    int nStrIndex = 0;
    int nSubStrIndex = 0;
    int[] nFailed;

    if (tosearch == null || pattern == null)
      return -1;

    nSubStrLen = pattern.length();
    nStrLen = tosearch.length();
    nFailed = new int[nSubStrLen + 1];
    // An empty pattern or text yields -1, so replace leaves the buffer as it is.
    if (nStrLen < nSubStrLen || nSubStrLen <= 0 || nStrLen <= 0)
      return -1;
    // Build failure array
    // Failure array is used to calculate next starting position after the
    // match fails. It is calculated by identifying the same prefix within the
    // pattern.
    nFailed[0] = -1;
    for (nSubStrIndex = 0, nStrIndex=-1; nSubStrIndex < nSubStrLen;) {
      // If the pattern matched up until a character and it did not match this
      // time, we can start from the beginning. We also do not have to repeat
      // some already used characters, so we just take the index of the
      // previous valid sequence.
      while (nStrIndex >= 0 && pattern.charAt(nSubStrIndex) != pattern.charAt(nStrIndex)) {
        nStrIndex = nFailed[nStrIndex];
      }
      nSubStrIndex++;
      nStrIndex++;
      // For pattern "abab" this loop yields nFailed = [-1, 0, 0, 1, 2]. nFailed[k] is the length
      // of the longest proper prefix that is also a suffix of the first k characters.
      nFailed[nSubStrIndex] = nStrIndex;
    }
    // Search, using the failure array to skip already matched prefixes.
    nStrIndex = 0;
    nSubStrIndex = 0;
    while ( nSubStrIndex < nSubStrLen && nStrIndex < nStrLen) {
      // If pattern has been found to differ earlier, go back to the precalculated position
      while (nSubStrIndex >= 0 && tosearch.charAt(nStrIndex) != pattern.charAt(nSubStrIndex)) {
        // Falling back to -1 means no prefix is left. The increments below then move to the next
        // text character with nSubStrIndex reset to 0.
        nSubStrIndex = nFailed[nSubStrIndex];
      }
      nStrIndex++;
      nSubStrIndex++;
    }
    // If pattern has been found, return the index after the match within `tosearch`
    if (nSubStrIndex == nSubStrLen) {
      // For "xabab" and "ab" this returns 3, and the match starts at 3 - 2 = 1.
      return nStrIndex;
    }
    return -1;
  }

  /**
   * Main routine of JarInfo.
   * @param args arguments<br>
   *             -jarfile file<br>
   *             -props properties<br>
   *             -headless
   */
  public static void main(String[] args) {
    String jarFile = null;
    String props = null;
    Boolean headless = null;
    for (int i =0; i < args.length; i++) {
      // A flag given without its value is ignored, as are unknown arguments. A later occurrence of
      // a flag overrides an earlier one.
      if (args[i].equals("-jarfile") && i + 1 < args.length) {
        jarFile = args[++i];
      } else if (args[i].equals("-props") && i + 1 < args.length) {
        props = args[++i];
      } else if (args[i].equals("-headless")) {
        headless = Boolean.TRUE;
      }
    }
    new JarInfo(jarFile, props, headless);
  }

}
