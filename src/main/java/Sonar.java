import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Sonar like lateral view.
 * Shows a sonar relative to what is being seen along with a bar graph of pixel differences.
 */
public class Sonar extends JComponent
{
	private static final long serialVersionUID = 1L;
	private TestThread testThread = null; // The test thread.
	private DrawingGlassPane glassPane = null; // The glass pane.
	private int width = 0; // Sonar width.
	private int halfWidth = 0; // Half of the sonar width.
	private int doubleWidth = 0; // Double the sonar width.
	private int truncatedWidth = 0; // The sonar width minus one.
	private int height = 0; // Sonar height.
	private int relativeHeight = 0; // The sonar height minus an amount.
	private int truncatedHeight = 0; // The sonar height minus one.
	private int[][] pixel = null; // Age of the dots on the sonar's grid.
	private int[] bar = null; // Different pixels.
	private Timer repaintTimer = null; // Timer to repaint the sonar.
	private int sonarOffset = -1; // Offset to translate the sonar's X axis.
	private Font statsSmallFont = new Font("SansSerif", Font.BOLD, 14); // Small font.
	private Font statsBigFont = new Font("SansSerif", Font.BOLD, 16); // Big font.
	private boolean initialized = false; // Gets set to true when sonar is initialized.
	private boolean isKeyFrame = false; // Gets set to true when there is a new key frame.
	
	/**
	 * Constructor.
	 * Creates a new sonar bound with the given glass pane.
	 * @param glass the glass pane
	 */
	public Sonar(DrawingGlassPane glass)
	{
		glassPane = glass;
	}
	
	/**
	 * Initializes the sonar.
	 * Initialization is done separately from the construction, since the sonar's
	 * dimensions depend on the video size.
	 */
	public void initialize()
	{
		initialized = true;
		// The sonar is drawn at half the video resolution, so a 640x480 video gives width 320 and
		// height 240.
		width = Property.videoWidth / 2;
		halfWidth = width / 2;
		doubleWidth = Property.videoWidth;
		truncatedWidth = width - 1;
		height = Property.videoHeight / 2;
		// Bars reach at most 30 pixels below the full height, leaving room for the percentage
		// labels at the top.
		relativeHeight = height - 30;
		truncatedHeight = height - 1;
		// Places the dot grid 8 pixels to the right of the bar graph, which spans videoWidth
		// pixels.
		sonarOffset = Property.videoWidth + 8;
		// One cell per 4 sonar pixels, that is per 8 video pixels, matching the every-eighth-pixel
		// sampling in TestThread.handleDifferentPixel().
		pixel = new int[width / 4][height / 4];
		bar = new int[40];
		reset();
		
		// Refresh the sonar screen.
		ActionListener repaint = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				repaint();
			}
		};
		// The repaint period reuses Property.priority as a delay in milliseconds.
		repaintTimer = new Timer(Property.priority, repaint);
	}
	
	/**
	 * Paints the sonar.
	 */
	public void paintComponent(Graphics graph)
	{
		Graphics2D g = (Graphics2D)graph.create();
		g.setRenderingHints(Property.renderingHints);
		
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, doubleWidth, truncatedHeight); // Clear the image.
		
		// The newest bar height as a percentage of the usable height; for example 105 of 210 gives
		// 50 %.
		int currentDifPercent = bar[39] * 100 / relativeHeight;
		int currentSensitivityPercent = 110 - Property.sensitivity;
		// Property.threshold is stored in hundredths of a percent; it is divided by 100
		// here and by 10000 below.
		int currentThresholdPercent = Property.threshold / 100;
		g.setFont(statsSmallFont);
		g.setColor(Color.GRAY);
		g.drawString(currentThresholdPercent + " %", halfWidth / 2 - 5, 20);
		g.drawString(currentSensitivityPercent + " %", width + halfWidth + halfWidth / 2 - 15, 20);
		g.setFont(statsBigFont);
		// testThread must be set before the first paint, or this line throws a
		// NullPointerException. If none of the branches matches, the colour stays gray from the
		// labels above.
		if (testThread.getCurrentDif() > testThread.maxDifferentPixels) g.setColor(Color.RED);
		else if (currentDifPercent > currentThresholdPercent) g.setColor(Color.RED);
		else if (currentDifPercent > currentThresholdPercent / 2) g.setColor(Color.YELLOW);
		else if (isKeyFrame)
		{
			g.setColor(Color.GREEN);
			// The green flash is shown for only one paint and then cleared.
			isKeyFrame = false;
		}
		g.drawString(currentDifPercent + " %", width - 8, 20);
		
		int thresholdLocation = truncatedHeight - (Property.threshold * relativeHeight) / 10000;
		GradientPaint barGradient = new GradientPaint(0.0f, thresholdLocation, Color.RED, 0.0f, height, Color.BLACK);
		for (int x = 0; x < bar.length; x++)
		{
			int movement = bar[x];
			if (movement > 0)
			{
				g.setPaint(barGradient);
				// Forty bars share 20 slots of width / 20, so bars 20 to 39 fall in the doubled
				// region up to doubleWidth.
				g.fillRoundRect(x * width / 20, truncatedHeight - movement, width / 20, movement, 6, 6);
				g.setColor(Color.BLACK);
				g.drawRoundRect(x * width / 20, truncatedHeight - movement, width / 20, movement, 6, 6);
			}
		}
		
		g.setColor(Color.GRAY);
		g.drawLine(0, thresholdLocation, doubleWidth, thresholdLocation);
		g.drawRect(0, 0, doubleWidth, truncatedHeight);
		
		g.setColor(Color.BLACK);
		g.fillRect(sonarOffset, 0, truncatedWidth, truncatedHeight);
		
		g.setColor(Color.GRAY);
		g.drawRect(sonarOffset, 0, truncatedWidth, truncatedHeight);
		g.setColor(Color.GRAY);
		g.drawRect(sonarOffset + Property.startX / 2, Property.startY / 2, (Property.endX - Property.startX - 1) / 2, (Property.endY - Property.startY - 1) / 2);
		for (int x = 0; x < width / 4; x++)
			for (int y = 0; y < height / 4; y++)
			{
				int age = pixel[x][y];
				// An age of 6 or more means the dot is not drawn; each paint ages a dot by one,
				// fading its alpha from 255 down to 0 over six paints.
				if (age < 6)
				{
					g.setPaint(new Color(0, 255, 0, 255 - age * 51));
					g.fillOval(sonarOffset + x * 4 - 1, y * 4 - 3, 6, 6);
					pixel[x][y] = age + 1;
				}
			}
		
		g.dispose(); // Cleanup - dispose of the graphics context.
	}
	
	// Resets the sonar.
	private void reset()
	{
		for (int x = 0; x < width / 4; x++)
			for (int y = 0; y < height / 4; y++)
				pixel[x][y] = 6;
		for (int x = 0; x < bar.length; x++)
			bar[x] = -1;
	}
	
	/**
	 * Adds a sonar dot (different pixel).
	 * @param x the X coordinate
	 * @param y the Y coordinate
	 */
	public void addSonarDot(int x, int y)
	{
		// Coordinates are grid cells, not pixels; values outside the grid made in initialize()
		// throw.
		pixel[x][y] = 0;
	}
	
	/**
	 * Adds a bar.
	 * A bar represents the relative value of different pixels.
	 */
	public void addMovement()
	{
		// Shifts the history left by one so bar[39] always holds the newest sample.
		for (int x = 0; x < 39; x++) bar[x] = bar[x + 1];
		int total = testThread.getTotalPixels();
		// Guards against division by zero before any pixels have been counted.
		if (total == 0) bar[39] = 0;
		else bar[39] = testThread.getCurrentDif() * relativeHeight / total;
	}
	
	/**
	 * Starts the sonar.
	 */
	public void startSonar()
	{
		reset();
		repaintTimer.start();
	}
	
	/**
	 * Stops the sonar.
	 */
	public void stopSonar()
	{
		repaintTimer.stop();
	}
	
	/**
	 * Returns true if the sonar has been initialized or false otherwise.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Sets the test thread for this sonar.
	 * This method is needed because the two components must be created before they
	 * can be linked to each other.
	 * @param thread the test thread
	 */
	public void setTestThread(TestThread thread)
	{
		testThread = thread;
	}
	
	/**
	 * Returns the repaint timer.
	 */
	public Timer getRepaintTimer()
	{
		return repaintTimer;
	}
	
	/**
	 * Set the next call of paintComponent() as a key frame.
	 */
	public void setIsKeyFrame()
	{
		isKeyFrame = true;
	}
}
