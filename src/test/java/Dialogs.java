import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the next modal dialog from another thread, so that no dialog hangs a test. The future
 * gives the dialog's title.
 */
class Dialogs {
	/** Closes the next dialog with its first button (OK). */
	static CompletableFuture<String> closeNext() {
		return answerNext(null, "OK");
	}
	
	/** Types the text into the dialog's field, when given, and presses the named button. */
	static CompletableFuture<String> answerNext(String text, String button) {
		return CompletableFuture.supplyAsync(() -> {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal() && find(window, AbstractButton.class, button) != null) {
						JDialog dialog = (JDialog) window;
						try {
							SwingUtilities.invokeAndWait(() -> {
								if (text != null) {
									find(dialog, JTextComponent.class, null).setText(text);
								}
								find(dialog, AbstractButton.class, button).doClick();
							});
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						return dialog.getTitle();
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		});
	}
	
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			// A button is found by its text or its tool tip.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getToolTipText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
