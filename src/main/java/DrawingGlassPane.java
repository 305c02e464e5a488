/*
 * Lets the user drag a rectangle over the video to choose the area watched for motion, and paints
 * that area as a shaded box. The corners are stored in the shared Property.startX, startY, endX
 * and endY, which AlarmThread reads on every frame. End coordinates are exclusive, and -1 marks an
 * unfinished or invalid selection.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class DrawingGlassPane extends JComponent {
	private static final long serialVersionUID = 1L;

	public DrawingGlassPane() {
		
		addMouseListener(new MouseListener() {
			// Swing fires this after a press and release at the same spot, so a plain click
			// selects the whole frame.
			public void mouseClicked(MouseEvent e) {
				Property.startX = 0;
				Property.startY = 0;
				Property.endX = Property.videoWidth;
				Property.endY = Property.videoHeight;
				
				repaint();
			}
			
			public void mouseEntered(MouseEvent e) { /* Ignored */	}
			public void mouseExited(MouseEvent e) { /* Ignored */ }
			
			
			// Resetting the end first hides the old box until the drag reaches right of and below
			// the start.
			public void mousePressed(MouseEvent e) {
				Property.endX = -1;
				Property.endY = -1;
				Property.startX = e.getX();
				Property.startY = e.getY();
				
				repaint();
			}
			
			// Follows the same rules as mouseDragged. An end beyond the video is clamped: for
			// example, start (100, 50) released at (700, 200) on a 640-wide video gives endX 640
			// and endY 200. Moving left of or above the start clears both ends.
			public void mouseReleased(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				
				int newX = Property.videoWidth;
				int newY = Property.videoHeight;
				if (x > newX) {
					Property.endX = newX;
				} else if (x >= Property.startX) {
					Property.endX = x;
				}
				if (y > newY) {
					Property.endY = newY;
				} else if (y >= Property.startY) {
					Property.endY = y;
				}
				if ((x < Property.startX) || (y < Property.startY)) {
					Property.endX = -1;
					Property.endY = -1;
				}
				repaint();
			}
		});
		
		
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				
				int x = e.getX();
				int y = e.getY();
				
				int newX = Property.videoWidth;
				int newY = Property.videoHeight;
				if (x > newX) {
					Property.endX = newX;
				} else if (x >= Property.startX) {
					Property.endX = x;
				}
				if (y > newY) {
					Property.endY = newY;
				} else if (y >= Property.startY) {
					Property.endY = y;
				}
				if ((x < Property.startX) || (y < Property.startY)) {
					Property.endX = -1;
					Property.endY = -1;
				}
				
				repaint();
			}
			
			public void mouseMoved(MouseEvent e) { /* Ignored. */ }
		});
	}
	
	
	protected void paintComponent (Graphics graph) {
		Graphics2D g = (Graphics2D) graph;
		g.setRenderingHints(Property.renderingHints);
		
		// Nothing is drawn while the ends are -1 or equal to the start.
		if ((Property.endX > Property.startX) && (Property.endY > Property.startY)) {
			g.setColor(Color.GRAY);
		
			// Width and height minus one make the box reach only endX - 1 and endY - 1, matching
			// the exclusive ends used in pixel counting.
			g.drawRect(Property.startX,
					Property.startY,
					(Property.endX - Property.startX) - 1,
					(Property.endY - Property.startY) - 1);
			
			
			// An alpha of 35 out of 255 keeps the video visible under the fill.
			g.setColor(new Color(0, 0, 0, 35));
			
			g.fillRect(Property.startX,
					Property.startY,
					(Property.endX - Property.startX) - 1,
					(Property.endY - Property.startY) - 1);
		}
		
		g.dispose();
	}

}
