import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * JOptionPane dialogs that Property needs beyond the standard ones: a message dialog handed back
 * before it is shown, and an input dialog whose field hides what is typed.
 */
public class FlexibleJOptionPane extends JOptionPane {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns a modal message dialog that is not shown yet; its OK button closes it.
	 */
	public static JDialog getMessageDialog(Component parent, Object message, String title, int messageType, boolean resizable) {
		JDialog dialog = new JOptionPane(message, messageType).createDialog(parent, title);
		dialog.setResizable(resizable);
		return dialog;
	}
	
	/**
	 * Shows a modal dialog with a password field and returns what was typed, or null when the
	 * dialog is cancelled or closed.
	 */
	public static String showInputPasswordDialog(Component parent, Object message, String title, int messageType) {
		JPasswordField field = new JPasswordField(20);
		int answer = showConfirmDialog(parent, new Object[] {message, field}, title, OK_CANCEL_OPTION, messageType);
		if (answer != OK_OPTION) {
			return null;
		}
		return new String(field.getPassword());
	}
}
