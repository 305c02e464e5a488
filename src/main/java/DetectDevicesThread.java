/*
 * Runs webcam detection behind a modal progress dialog. detectWebcams builds the dialog and a
 * timer that advances the bar, then starts a second thread on this object's run once the dialog
 * opens. run writes capture permissions to the JMF registry, commits them and loads a detection
 * class. Every exit from run stops the timer and disposes the dialog, which releases the caller
 * blocked in setVisible. Errors are logged to a window, not thrown.
 */
import com.sun.media.util.Registry;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class DetectDevicesThread extends Thread {
	/**
	 * Values that run writes into the JMF registry before detection starts.
	 */
	private static String cacheDir = ".";
	private static boolean allowCaptureFromApplets = false;
	private static boolean allowSaveFileFromApplets = false;
	
	private JDialog dialog = null;
	private JProgressBar progressBar = null;
	private Timer updateBarTimer = null;
	
	public DetectDevicesThread() {
		setName("DDT");
	}
	
	
	public void detectWebcams() {
		this.dialog = new JDialog(EyeOfHorus.frame, "Detecting Webcams", true);
		BoxLayout layout = new BoxLayout(this.dialog.getContentPane(), BoxLayout.Y_AXIS);
		this.dialog.getContentPane().setLayout(layout);
		this.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		EyeOfHorus.setSize(this.dialog, new Dimension(320, 75));
		this.dialog.setResizable(false);
		
		this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		EyeOfHorus.setSize(this.progressBar, new Dimension(280, 25));
		
		this.dialog.getContentPane().add(Box.createVerticalGlue());
		this.dialog.getContentPane().add(this.progressBar);
		this.dialog.getContentPane().add(Box.createVerticalGlue());
		
		ActionListener updateBar = new ActionListener() {
			int currentValue = 0;
			public void actionPerformed(ActionEvent evt) {
				// Each 4000 ms tick adds 2, so the bar fills to 100 only after 50 ticks, about 200
				// seconds. A detection that finishes sooner jumps the bar to 100 in run.
				this.currentValue += 2;
				DetectDevicesThread.this.progressBar.setValue(this.currentValue);
			}
		};
		this.updateBarTimer = new Timer(4000, updateBar);
		
		this.dialog.pack();
		this.dialog.setLocationRelativeTo(EyeOfHorus.frame);
		
		// setVisible on a modal dialog blocks until run disposes the dialog. Detection starts once
		// the dialog is open, so that run cannot dispose it before it shows.
		final Thread detectThread = new Thread(this);
		this.dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				detectThread.start();
			}
		});
		
		this.updateBarTimer.start();
		this.dialog.setVisible(true);
		
	}
	
	
	public void run() {		
		Registry.set("secure.cacheDir", cacheDir);
		Registry.set("secure.allowCaptureFromApplets", new Boolean(allowCaptureFromApplets));
		Registry.set("secure.allowSaveFileFromApplets", new Boolean(allowSaveFileFromApplets));
		
		try {
			// The settings take effect only once committed; if the commit fails, detection is
			// skipped entirely.
			Registry.commit();
		} catch (IOException e) {
			this.updateBarTimer.stop();
			this.dialog.dispose();
			Property.logError("Unable to commit JMF registry.", "Error", Property.WINDOW);
			return;
		}
		
		
		try {
			DetectDevicesThread.detectCaptureDevices();
		} catch (IOException io) {
			this.updateBarTimer.stop();
			this.dialog.dispose();
			Property.logError("No JMF detecting class found.", "Error", Property.WINDOW);
			return;
		}
		
		this.updateBarTimer.stop();
		this.progressBar.setValue(100);
		
		try {
		    // Half a second lets the full bar show before the dialog closes.
		    Thread.sleep(500);
		} catch (InterruptedException e) { /* Ignore */ }
		this.dialog.dispose();
	}
	
	
	/**
	 * Tries detection classes by name in a fixed order and instantiates whatever it found,
	 * ignoring anything their constructors throw. The second and third names are looked up only
	 * when the first is missing, and the last only when neither of the earlier main classes
	 * loaded. The method throws only when no class loaded at all, so a class that loads but fails
	 * on construction still counts as detected.
	 */
	private static void detectCaptureDevices() throws IOException {
		Class auto = null, autoPlus = null;
		try {
		    auto = Class.forName("VFWAuto");
		} catch (Exception e) {}

		if (auto == null) {
		    try {
		    	auto = Class.forName("SunVideoAuto");
		    } catch (Exception e) {}

		    try {
		    	autoPlus = Class.forName("SunVideoPlusAuto");
		    } catch (Exception e) {}
		}

		if (auto == null) {
		    try {
		    	auto = Class.forName("V4LAuto");
		    } catch (Exception e) {}
		}

		try {
		    if (auto != null)
		    	auto.newInstance();
		    if (autoPlus != null)
		    	autoPlus.newInstance();
		} catch (Throwable t) {}

		if (auto == null && autoPlus == null) {
			throw new IOException("No detection class found.");
		}
	}
		
}
