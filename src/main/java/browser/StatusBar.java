package browser;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The browser status bar.
 * 
 */
class StatusBar extends Box {
  /**
   * Generated serial version uid.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The status label.
   */
  private JLabel status = null;

  /**
   * The description label.
   */
  private JLabel desc = null;

  /**
   * Default constructor. Builds the GUI component.
   */
  public StatusBar() {
    super(BoxLayout.X_AXIS);

    // Get the current screen dimension
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Build
    status = new JLabel(" Status ", SwingConstants.LEADING);
    status.setPreferredSize(new Dimension((int) (0.7 * screenSize.width), 22));
    status.setBorder(BorderFactory.createLoweredBevelBorder());
    this.add(status, null);

    desc = new JLabel(" Description ", SwingConstants.LEADING);
    desc.setPreferredSize(new Dimension((int) (0.3 * screenSize.width), 22));
    desc.setBorder(BorderFactory.createLoweredBevelBorder());
    this.add(desc, null);
  }

  /**
   * Sets the description text.
   * 
   * @param description
   *          the description to show
   */
  public void setDesc(String description) {
    desc.setText(description);
  }

  /**
   * Sets the download status information.
   * 
   * @param stat
   *          the download status information to show
   */
  public void setStatus(String stat) {
    status.setText(stat);
  }
}
