package com.lf.commons.info;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class JarInfoView {

  protected JarInfo jarinfo;

  public JarInfoView(JarInfo jarinfo) {
    this.jarinfo = jarinfo;
  }

  /**
   * Returns once the frame is visible, leaving the listeners to act on later events; jarFilePath
   * gives the displayed file name and is opened only when jarinfo holds no open jarFile.
   */
  public void showWindow(String jarFilePath, ResourceBundle bundle) {
    Properties props = jarinfo.props;
    // "auto" picks the platform look and feel, and any other value is taken as a look-and-feel
    // class name; if setting it fails, the current one stays.
    String plaf = props.getProperty("JAVAINFO_PLAF", "auto");
    try {
      UIManager.setLookAndFeel(plaf.equals("auto") ? UIManager.getSystemLookAndFeelClassName() : plaf);
    } catch (Exception e) {
      // ignore
    }
    final JFrame frame = new JFrame(props.getProperty("JAVAINFO_WINDOW_TITLE", "JarInfo"));
    // DISPOSE_ON_CLOSE closes only this window instead of exiting the application.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    String icon = props.getProperty("JAVAINFO_WINDOW_ICON", "");
    // An empty icon property means no lookup at all, and a resource that cannot be found also
    // leaves the default icon.
    URL iconURL = icon.length() > 0 ? jarinfo.getResource(icon) : null;
    if (iconURL != null) {
      frame.setIconImage(new ImageIcon(iconURL).getImage());
    }
    // Boolean properties are compared with "true" exactly, so "TRUE" or "yes" count as false.
    if (props.getProperty("JAVAINFO_SHOW_FILENAME", "true").equals("true")) {
      frame.getContentPane().add(new JLabel(jarinfo.getFileName(jarFilePath)), BorderLayout.NORTH);
    }
    if (props.getProperty("JAVAINFO_SHOW_COPYRIGHT", "true").equals("true")) {
      frame.getContentPane().add(new JLabel(props.getProperty("JAVAINFO_COPYRIGHT", "")), BorderLayout.SOUTH);
    }

    // entry names of the JAR
    ZipFile zip = jarinfo.jarFile;
    // If opening or reading the ZIP fails, names and services keep what was collected so far,
    // possibly nothing, and the window still opens.
    Vector names = new Vector(0);
    Vector services = new Vector(0);
    try {
      if (zip == null) {
        zip = new ZipFile(jarFilePath);
      }
      Enumeration en = zip.entries();
      while (en.hasMoreElements()) {
        String name = ((ZipEntry)en.nextElement()).getName();
        names.addElement(name);
        // For example, "META-INF/services/com.example.Service" adds "com.example.Service", while
        // the folder entry "META-INF/services/" is skipped because it ends with "/".
        if (name.startsWith("META-INF/services/") && !name.endsWith("/")) {
          services.addElement(name.substring("META-INF/services/".length()));
        }
      }
    } catch (Exception e) {
      // ignore
    }
    // This is a final copy so the anonymous listeners can read it, and it is null when the file
    // could not be opened.
    final ZipFile jar = zip;

    // tabs
    JTabbedPane tabs = new JTabbedPane();
    // Each added tab appends its key here in the same order, so an index in keys is also the tab
    // index.
    Vector keys = new Vector(0);
    if (props.getProperty("JAVAINFO_SHOW_TAB_NOTICE", "false").equals("true")) {
      JEditorPane notice = new JEditorPane("text/html", jarinfo.getNotice(bundle));
      notice.setEditable(false);
      addTab(tabs, keys, "notice", bundle, new JScrollPane(notice));
    }
    String manifest = jarinfo.getManifest();
    // Whether the manifest tab appears is decided by jarinfo.showManifest, not by a property read
    // here.
    if (jarinfo.showManifest(manifest)) {
      JTextArea text = new JTextArea(manifest);
      text.setEditable(false);
      addTab(tabs, keys, "manifest", bundle, new JScrollPane(text));
    }
    if (props.getProperty("JAVAINFO_SHOW_TAB_ENTRIES", "true").equals("true")) {
      JPanel panel = new JPanel(new BorderLayout());
      // Any mode other than "tree" shows a flat list; exactly one of list and tree is non-null,
      // matching treeMode.
      final boolean treeMode = props.getProperty("JAVAINFO_ENTRIES_MODE", "text").equals("tree");
      final JList list = treeMode ? null : new JList(names);
      final JTree tree = treeMode ? new JTree(createTree(jarinfo.getFileName(jarFilePath), names)) : null;
      if (treeMode && props.getProperty("JAVAINFO_ENTRIES_EXPAND_TREE", "false").equals("true")) {
        // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
        // expansions and opens the whole tree.
        for (int i = 0; i < tree.getRowCount(); i++) {
          tree.expandRow(i);
        }
      }
      panel.add(new JScrollPane(treeMode ? tree : list), BorderLayout.CENTER);
      if (props.getProperty("JAVAINFO_ENTRIES_SHOW_EXTRACT", "false").equals("true")) {
        JButton extract = new JButton(bundle.getString("JarInfo.extract"));
        extract.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event) {
            // With nothing selected, or with the tree root selected, name is null, content stays
            // null and no dialog is shown.
            String name = treeMode ? getEntryName(tree.getSelectionPath()) : (String)list.getSelectedValue();
            String content = name != null ? JarInfo.loadEntry(jar, name) : null;
            JFileChooser chooser = new JFileChooser();
            // Because && short-circuits, the save dialog appears only when content was loaded.
            if (content != null && chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
              try {
                OutputStream out = new FileOutputStream(chooser.getSelectedFile());
                // ISO-8859-1 maps each char from 0 to 255 to the single byte of the same value.
                out.write(content.getBytes("ISO-8859-1"));
                out.close();
              } catch (Exception e) {
                // ignore
              }
            }
          }
        });
        panel.add(extract, BorderLayout.SOUTH);
      }
      addTab(tabs, keys, "entries", bundle, panel);
    }
    String showServices = props.getProperty("JAVAINFO_SHOW_TAB_SERVICES", "auto");
    // "auto" shows the tab only when at least one service file exists, "true" shows it even when
    // there is none, and any other value hides it.
    if (showServices.equals("true") || (showServices.equals("auto") && !services.isEmpty())) {
      JPanel panel = new JPanel(new BorderLayout());
      final JComboBox choice = new JComboBox(services);
      final JTextArea providers = new JTextArea();
      providers.setEditable(false);
      // Setting the selection below fires this listener even if the item is already selected, so
      // providers is filled before the window appears.
      choice.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          providers.setText(JarInfo.loadEntry(jar, "META-INF/services/" + choice.getSelectedItem()));
        }
      });
      String select = props.getProperty("JAVAINFO_SERVICES_AUTO_SELECT", "");
      // An auto-select name that is not a service, including the empty default, falls back to the
      // first service.
      if (services.contains(select)) {
        choice.setSelectedItem(select);
      } else if (!services.isEmpty()) {
        choice.setSelectedIndex(0);
      }
      panel.add(choice, BorderLayout.NORTH);
      panel.add(new JScrollPane(providers), BorderLayout.CENTER);
      addTab(tabs, keys, "services", bundle, panel);
    }
    // The lookup uses a key such as "manifest" or "services"; a key whose tab was not added gives
    // -1, and the first tab stays selected.
    int initial = keys.indexOf(props.getProperty("JAVAINFO_INITIAL_TAB", ""));
    if (initial != -1) {
      tabs.setSelectedIndex(initial);
    }
    frame.getContentPane().add(tabs, BorderLayout.CENTER);

    // size and location
    int width = Integer.parseInt(props.getProperty("JAVAINFO_WINDOW_WIDTH", "580"));
    int height = Integer.parseInt(props.getProperty("JAVAINFO_WINDOW_HEIGHT", "420"));
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    String x = props.getProperty("JAVAINFO_WINDOW_LOCATION_X", "center");
    String y = props.getProperty("JAVAINFO_WINDOW_LOCATION_Y", "center");
    frame.setSize(width, height);
    // "center" places the window in the middle of the screen. With a 1920x1080 screen and the
    // default 580x420 size, the location is (670, 330). Any other value is parsed as a pixel
    // coordinate.
    frame.setLocation(x.equals("center") ? (screen.width - width) / 2 : Integer.parseInt(x),
                      y.equals("center") ? (screen.height - height) / 2 : Integer.parseInt(y));
    frame.setVisible(true);
  }

  /**
   * The title comes from the bundle key "JarInfo.tab." plus the key, for example
   * "JarInfo.tab.manifest". The key is stored at the same index the tab gets.
   */
  private static void addTab(JTabbedPane tabs, Vector keys, String key, ResourceBundle bundle, JComponent component) {
    tabs.addTab(bundle.getString(new StringBuffer().append("JarInfo.tab.").append(key).toString()), component);
    keys.addElement(key);
  }

  /**
   * @return a tree of folders below a root node named rootName, with one leaf
   *         node for each entry name
   */
  private static DefaultMutableTreeNode createTree(String rootName, Vector names) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootName);
    for (int i = 0; i < names.size(); i++) {
      // split drops trailing empty strings, so a folder entry "com/example/" gives the same parts
      // as "com/example" and reuses those nodes.
      String[] parts = ((String)names.elementAt(i)).split("/");
      DefaultMutableTreeNode node = root;
      for (int j = 0; j < parts.length; j++) {
        DefaultMutableTreeNode child = null;
        // Children are matched by their user object, so "com/example/Hello.class" and
        // "com/Other.class" share one "com" node; the search is linear over the children.
        for (int k = 0; k < node.getChildCount() && child == null; k++) {
          if (((DefaultMutableTreeNode)node.getChildAt(k)).getUserObject().equals(parts[j])) {
            child = (DefaultMutableTreeNode)node.getChildAt(k);
          }
        }
        if (child == null) {
          child = new DefaultMutableTreeNode(parts[j]);
          node.add(child);
        }
        node = child;
      }
    }
    return root;
  }

  /**
   * @return the entry name that a path below the root of the tree stands for,
   *         null for no path or the root
   */
  private static String getEntryName(TreePath path) {
    // A path count of 1 is the root alone, which holds the file name rather than an entry.
    if (path == null || path.getPathCount() < 2) {
      return null;
    }
    StringBuffer name = new StringBuffer();
    // Starting at component 1 skips the root. Root, com, example, Hello.class gives
    // "com/example/Hello.class", and a folder node gives its path without a trailing slash.
    for (int i = 1; i < path.getPathCount(); i++) {
      name.append(i > 1 ? "/" : "").append(path.getPathComponent(i));
    }
    return name.toString();
  }

}
