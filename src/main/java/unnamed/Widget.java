/*
 * Serves as a base screen whose hooks for entering, leaving, input, update and painting do nothing
 * by default, linked to the AppStateCanvas it was built with.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget
{
    /**
     * Static, so one value is shared by all widgets.
     */
    public static int fadeDuration = 350;
    
    public AppStateCanvas canvas;
    public byte transitionFlags;
    public int fadeColor;
    public String label;
    
    /**
     * Creates a new <code>Widget</code> by specifying all settings
     * immediately.
     * 
     * @param label Label string for this <code>Widget</code>.
     * @param canvas The object that controls this <code>Widget</code>
     */
    public Widget( String label, AppStateCanvas canvas,
            byte transitionFlags, int fadeColor )
    {
        this.label = label;
        this.canvas = canvas;
        this.transitionFlags = transitionFlags;
        this.fadeColor = fadeColor;
    }
    
    public Widget( String label, AppStateCanvas canvas )
    {
        this( label, canvas, (byte)0, 0 );
    }
    
    /**
     * By default, entry is accepted for any param, including null.
     */
    public boolean enter( Object param )
    {
        return true;
    }
    
    public void leave()
    {
    }
    
    public void handleKeyStates()
    {
    }
    
    public void update( int deltaTime )
    {
    }
    
    public void paint( Graphics g )
    {
    }
    
    public void keyPressed( int keyCode )
    {
    }
    
    public void keyReleased( int keyCode )
    {
    }
    
    /**
     * Pausing is handed to the owning canvas, so canvas must not be null here.
     */
    public void setPaused( boolean paused )
    {
        canvas.setPaused( paused );
    }
    
    public void quit()
    {
    }
}
