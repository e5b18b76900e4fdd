/*
 * Lets the user move a window by dragging with chosen mouse buttons. After start() attaches it, a
 * press records the pointer's screen position, and each drag shifts the window by how far the
 * pointer moved since the last event. stop() detaches both listeners.
 */
package compression.util;

import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

public class WindowDragger extends MouseInputAdapter {
	
	private Window window;
    /**
     * Pointer position in screen coordinates at the last press or drag.
     */
    private Point coordinates;
    private int[] mouseButtons;
    /**
     * Set on every press, so drags move the window only when the press used a listed button.
     */
    private boolean mustDrag;
    
    /**
     * Listeners are added to the window by start()
     * MouseButton contants see MouseEvent
     */
    public WindowDragger(Window window, int[] mouseButtons) {
        this.window = window;
        coordinates = new Point();
        this.mouseButtons = mouseButtons;
        mustDrag = false;
    }
    
    public void start() {
    	window.addMouseListener(this);
    	window.addMouseMotionListener(this);
    }
    
    public void stop() {
    	window.removeMouseListener(this);
    	window.removeMouseMotionListener(this);
    }
    
    public void mousePressed(MouseEvent e) {
    	mustDrag = validButton(e);
        if (mustDrag)
        	synchronized (coordinates) {
            	coordinates = getLocationOnScreen(e);
        	}
    }
    
    public void mouseDragged(MouseEvent e) {
        if (mustDrag)
        	synchronized (coordinates) {
	            Point old = window.getLocation();
	            Point newCoordinates = getLocationOnScreen(e);
	            // For example, with the window at (100,100) and the pointer moving from (300,200)
	            // to (310,195), the window moves to (110,95).
	            window.setLocation(old.x + (newCoordinates.x-coordinates.x), old.y + (newCoordinates.y-coordinates.y));
	            coordinates = newCoordinates;
        	}
    }
    
    private Point getLocationOnScreen(MouseEvent e) {
    	try {
    		// Converts the event point from component-relative to screen coordinates by adding the
    		// component's screen origin. A component that is not showing gives (0,0).
    		Point eventLocationOnScreen = ((Component)e.getSource()).getLocationOnScreen();
    		eventLocationOnScreen.translate(e.getPoint().x, e.getPoint().y);
    		return eventLocationOnScreen;
    	}
    	catch (IllegalComponentStateException exc) {
    		return new Point(0, 0);
    	}
    }
    
    /**
     * Compares against button constants such as MouseEvent.BUTTON1.
     */
    private boolean validButton(MouseEvent e) {
    	int mouseButton = e.getButton();
    	for (int i = 0; i < mouseButtons.length; i++)
    		if (mouseButtons[i]==mouseButton)
    			return true;
    	return false;
    }
}
