package browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

/**
 * GUI-based web browser panel built on the JDIC WebBrowser component.
 */
public class Browser extends JPanel {
  /**
   * Generated serial version uid.
   */
  private static final long serialVersionUID = 1L;

  /** The web browser GUI component. */
  private WebBrowser webBrowser      = null;

  /** The addressTextField. */
  private JTextField addressTextField = null;

  /** The status bar GUI component. */
  private StatusBar  statusBar       = null;

  /** The backButton. */
  private JButton    backButton      = null;

  /** The forwardButton. */
  private JButton    forwardButton   = null;

  /**
   * Default constructor. Builds the browser GUI component.
   * 
   * @param urlToLoad
   *          the initial URL to load
   * @param desc
   *          the description shown in the status bar
   */
  public Browser(URL urlToLoad, String desc) {
    // Init this
    BorderLayout borderLayout = new BorderLayout();
    this.setLayout(borderLayout);

    // Init ToolTipManager
    ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

    // Init go button
    JButton goButton = new JButton(new ImageIcon(Browser.class
        .getResource("go.png")));
    goButton.setToolTipText("Go");
    goButton.setMaximumSize(new Dimension(60, 25));
    goButton.setMinimumSize(new Dimension(60, 25));
    goButton.setPreferredSize(new Dimension(60, 25));
    goButton.addActionListener(new GoButton_ActionAdapter(this));

    // Init forward button
    forwardButton = new JButton(new ImageIcon(getClass().getResource(
        "forward.png")));
    forwardButton.setToolTipText("Forward");
    forwardButton.setHorizontalTextPosition(SwingConstants.TRAILING);
    forwardButton.setEnabled(false);
    forwardButton.setMaximumSize(new Dimension(60, 25));
    forwardButton.setMinimumSize(new Dimension(60, 25));
    forwardButton.setPreferredSize(new Dimension(60, 25));
    forwardButton.addActionListener(new ForwardButton_ActionAdapter(this));

    // Init back button
    backButton = new JButton(new ImageIcon(getClass().getResource("back.png")));
    backButton.setToolTipText("Back");
    backButton.setHorizontalTextPosition(SwingConstants.TRAILING);
    backButton.setEnabled(false);
    backButton.setMaximumSize(new Dimension(60, 25));
    backButton.setMinimumSize(new Dimension(60, 25));
    backButton.setPreferredSize(new Dimension(60, 25));
    backButton.addActionListener(new BackButton_ActionAdapter(this));

    // Init toolbar
    JToolBar browserToolBar = new JToolBar();
    browserToolBar.setFloatable(false);
    browserToolBar.add(backButton, null);
    browserToolBar.add(forwardButton, null);
    browserToolBar.addSeparator();
    browserToolBar.setBorder(BorderFactory.createCompoundBorder(BorderFactory
        .createEtchedBorder(), BorderFactory.createEmptyBorder(2, 5, 2, 0)));

    // Init address panel
    JPanel addressPanel = new JPanel();
    addressPanel.setLayout(new BorderLayout());

    // Init address text field
    addressTextField = new JTextField();
    addressTextField
        .addActionListener(new AddressTextField_ActionAdapter(this));

    // Init address label
    JLabel addressLabel = new JLabel();
    addressLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    addressLabel.setText("URL:");

    // Build address panel
    addressPanel.add(addressLabel, BorderLayout.WEST);
    addressPanel.add(addressTextField, BorderLayout.CENTER);
    addressPanel.add(goButton, BorderLayout.EAST);
    addressPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
        .createEtchedBorder(), BorderFactory.createEmptyBorder(2, 0, 2, 0)));

    // Init toolbar panel
    JPanel toolbarPanel = new JPanel();
    toolbarPanel.setLayout(new BorderLayout());
    toolbarPanel.add(addressPanel, BorderLayout.CENTER);
    toolbarPanel.add(browserToolBar, BorderLayout.WEST);

    // Init statusBar
    statusBar = new StatusBar();
    statusBar.setDesc(" " + desc);

    // Init browser
    webBrowser = new WebBrowser(urlToLoad);

    // Init web browser listener
    webBrowser.addWebBrowserListener(new WebBrowserListener() {
      public void downloadStarted(WebBrowserEvent webBrowserEvent) {
        // Update status bar
        updateStatusInfo(" Loading ");
      }

      public void downloadCompleted(WebBrowserEvent webBrowserEvent) {
        // Enable/disable back and forward button
        backButton.setEnabled(webBrowser.isBackEnabled());
        forwardButton.setEnabled(webBrowser.isForwardEnabled());

        // Update status bar
        updateStatusInfo(" Done ");

        // Set URL in address text field if URL changes
        // because of loading a new page or following a link.
        URL currentUrl = webBrowser.getURL();

        if (currentUrl != null) {
          addressTextField.setText(currentUrl.toString());
        }
      }

      public void downloadProgress(WebBrowserEvent webBrowserEvent) {
        // Unused
      }

      public void downloadError(WebBrowserEvent webBrowserEvent) {
        // Update status bar
        updateStatusInfo(" Error ");
      }

      public void documentCompleted(WebBrowserEvent webBrowserEvent) {
        // Update status bar
        updateStatusInfo(" Completed ");
      }

      public void titleChange(WebBrowserEvent webBrowserEvent) {
        // Unused
      }

      public void statusTextChange(WebBrowserEvent webBrowserEvent) {
        // Unused
      }
    });

    // Init browser panel
    JPanel browserPanel = new JPanel();
    browserPanel.setLayout(new BorderLayout());
    browserPanel.add(webBrowser, BorderLayout.CENTER);

    // Build
    this.add(toolbarPanel, BorderLayout.NORTH);
    this.add(statusBar, BorderLayout.SOUTH);
    this.add(browserPanel, BorderLayout.CENTER);
  }

  /**
   * Updates the status info in the status bar according to the given message.
   * 
   * @param statusMessage
   *          the status message to set
   */
  private void updateStatusInfo(String statusMessage) {
    statusBar.setStatus(statusMessage);
  }

  /**
   * Loads the URL in the address text field, which can be:
   * <ul>
   * <li>A path starting with a file system root ("c:/foo/bar", "/foo/bar")</li>
   * <li>Absolute URL ("http://host/foo/bar")</li>
   * <li>URL without protocol ("host/foo/bar")</li>
   * </ul>
   * 
   * @throws MalformedURLException
   *           if the URL or path cannot be successfully formed
   */
  private void loadURL() throws MalformedURLException {
    // Get URL from address text field
    String inputValue = addressTextField.getText();

    if (inputValue != null && !inputValue.equals("")) {
      URL url = null;

      /*
       * Test input value against all file system roots, turning a matching
       * path into a file URL
       */
      File[] roots = File.listRoots();

      for (int i = 0; i < roots.length; i++) {
        if (inputValue.replace('\\', '/').toLowerCase().startsWith(roots[i].toString().replace('\\', '/').toLowerCase())) {
          File localFile = new File(inputValue);
          url = localFile.toURL();
          break;
        }
      }

      /* If it's not a path, check it as a URL */
      if (url == null) {
        if ((inputValue.toLowerCase().startsWith("http:"))
            || (inputValue.toLowerCase().startsWith("https:"))
            || (inputValue.toLowerCase().startsWith("ftp:"))
            || (inputValue.toLowerCase().startsWith("gopher:"))
            || (inputValue.toLowerCase().startsWith("file:"))) {
          /* It's a complete URL */
          url = new URL(inputValue);
        } else if (inputValue.toLowerCase().startsWith("ftp.")) {
          /* It's a ftp URL */
          url = new URL("ftp://" + inputValue);
        } else if (inputValue.toLowerCase().startsWith("gopher.")) {
          /* It's a gopher URL */
          url = new URL("gopher://" + inputValue);
        } else {
          /* It's a URL (resort to HTTP protocol by default) */
          url = new URL("http://" + inputValue);
        }
      }

      /* Load page */
      webBrowser.setURL(url);
      updateStatusInfo(" Loading " + url.toString());
    } else {
      JOptionPane.showMessageDialog(this, "No URL to load.", "Warning",
          JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * The GO button action listener adapter class.
   */
  private class GoButton_ActionAdapter implements ActionListener {
    Browser browser;

    GoButton_ActionAdapter(Browser browse) {
      browser = browse;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      browser.goButton_ActionPerformed(e);
    }
  }

  /**
   * The GO button action listener of the browser component.
   * 
   * @param e
   *          the action event
   */
  private void goButton_ActionPerformed(ActionEvent e) {
    try {
      /* Load URL written in address text field */
      loadURL();
    } catch (MalformedURLException e1) {
      JOptionPane.showMessageDialog(this, "Invalid URL.", "Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The address text field action listener adapter class.
   */
  private class AddressTextField_ActionAdapter implements ActionListener {
    Browser browser;

    AddressTextField_ActionAdapter(Browser browse) {
      browser = browse;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      browser.jAddressTextField_ActionPerformed(e);
    }
  }

  /**
   * The address text field action listener of the browser component.
   * 
   * @param e
   *          the action event
   */
  private void jAddressTextField_ActionPerformed(ActionEvent e) {
    try {
      /* Load URL written in address text field */
      loadURL();
    } catch (MalformedURLException e1) {
      JOptionPane.showMessageDialog(this, "Invalid URL.", "Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The back button action listener adapter class.
   */
  private class BackButton_ActionAdapter implements ActionListener {
    Browser adaptee;

    BackButton_ActionAdapter(Browser adaptee) {
      this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      adaptee.jBackButton_ActionPerformed(e);
    }
  }

  /**
   * The back button action listener of the browser component.
   * 
   * @param e
   *          the action event
   */
  private void jBackButton_ActionPerformed(ActionEvent e) {
    webBrowser.back();
  }

  /**
   * The forward button action listener adapter class.
   */
  private class ForwardButton_ActionAdapter implements ActionListener {
    Browser adaptee;

    ForwardButton_ActionAdapter(Browser adaptee) {
      this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      adaptee.jForwardButton_ActionPerformed(e);
    }
  }

  /**
   * The forward button action listener of the browser component.
   * 
   * @param e
   *          the action event
   */
  private void jForwardButton_ActionPerformed(ActionEvent e) {
    webBrowser.forward();
  }

  /**
   * Sets this browser to the given URL.
   * 
   * @param url
   *          the URL to load
   */
  public void setURL(URL url) {
    webBrowser.setURL(url);
  }

  /**
   * Calls the web browser's setURL without an argument.
   */
  public void setURL() {
    webBrowser.setURL();
  }
}
