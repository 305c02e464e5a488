import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A modal dialog showing a progress bar.
 */
public class ShowProgressBarDialogThread extends Thread
{
	private JFrame parent = null; // The parent frame.
	private String title = null; // The dialog's title.
	private int timeToUpdateBar = -1; // Time to update the progress bar (in ms).
	private JDialog dialog = null; // The progress bar dialog.
	private JProgressBar progressBar = null; // The progress bar.
	private Timer updateBarTimer = null; // The timer that updates the progress bar.
	
	/**
	 * Constructor.
	 * Creates a new progress bar dialog with the given parameters.
	 * @param parentFrame a parent window
	 * @param dialogTitle the dialog's title
	 * @param timeBetweenUpdates the time between progress bar updates
	 */
	public ShowProgressBarDialogThread(JFrame parentFrame, String dialogTitle, int timeBetweenUpdates)
	{
		// The short name identifies this thread in thread dumps and debugger listings.
		setName("PBT");
		parent = parentFrame;
		title = dialogTitle;
		timeToUpdateBar = timeBetweenUpdates;
	}
	
	// Displays a modal dialog with a progress bar.
	public void run()
	{
		// The dialog is modal, so setVisible(true) below blocks this thread until the dialog is
		// disposed; run() only returns after stopThread() disposes it.
		dialog = new JDialog(parent, title, true);
		BoxLayout layout = new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS);
		dialog.getContentPane().setLayout(layout);
		// Closing is disabled so the user cannot dismiss the bar; only stopThread() removes it.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		EyeOfHorus.setSize(dialog, new Dimension(320, 75));
		dialog.setResizable(false);
		
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		EyeOfHorus.setSize(progressBar, new Dimension(280, 25));
		dialog.getContentPane().add(Box.createVerticalGlue());
		dialog.getContentPane().add(progressBar);
		dialog.getContentPane().add(Box.createVerticalGlue());
		
		ActionListener updateBar = new ActionListener()
		{
			// Each tick adds 5 to a 0..100 bar, so it fills after 20 ticks; with 100 ms between
			// updates that is 2 seconds. Later ticks pass values above 100, which JProgressBar
			// clamps to its maximum.
			int currentValue = 0;
			
			// Every timer beat updates the progress bar.
			public void actionPerformed(ActionEvent evt)
			{
				currentValue += 5;
				progressBar.setValue(currentValue);
			}
		};
		// The timer fires on the Swing event thread, not on this thread.
		updateBarTimer = new Timer(timeToUpdateBar, updateBar);
		dialog.pack();
		if (parent == null) EyeOfHorus.center(dialog);
		else dialog.setLocationRelativeTo(parent);
		// The timer must start before setVisible(true), since that call blocks until the dialog is
		// disposed.
		updateBarTimer.start();
		dialog.setVisible(true);
	}
	
	/**
	 * Stops the thread.
	 * @param immediately True if the progress bar should be immediately disposed of or
	 * false if it should be filled in completely before being disposed.
	 */
	public void stopThread(boolean immediately)
	{
		if (!immediately)
		{
			// Stopping the timer first keeps a late tick from overwriting the full value.
			updateBarTimer.stop();
			progressBar.setValue(100);
			// The half-second pause lets the full bar be seen before disposal; an interrupt just
			// shortens it.
			try { Thread.sleep(500); }
			catch (InterruptedException ex) { }
		}
		
		// Destroy the dialog and join.
		updateBarTimer.stop();
		dialog.dispose();
		// Waits until run() returns after disposal unblocks the modal setVisible call; it must not
		// be called from this thread itself.
		try { join(); }
		catch (InterruptedException ex) {}
	}
}
