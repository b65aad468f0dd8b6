package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget
{
    public static int defaultSize = 350;
    
    public AppStateCanvas model;
    public byte flags;
    public int index;
    public String label;
    
    /**
     * Creates a new <code>Widget</code> by specifying all settings
     * immediately.
     * 
     * @param label Label string for this <code>Widget</code>.
     * @param model The object that controls this <code>Widget</code>
     */
    public Widget( String label, AppStateCanvas model,
            byte halfSelectedFlag, int value )
    {
        this.label = label;
        this.model = model;
        flags = halfSelectedFlag;
        index = value;
    }
    
    public Widget( String label, AppStateCanvas model )
    {
        this( label, model, (byte)0, 0 );
    }
    
    public boolean accepts( Object object )
    {
        return true;
    }
    
    public void update()
    {
    }
    
    public void onEnter()
    {
    }
    
    public void setLevel( int n )
    {
    }
    
    public void paint2( Graphics g )
    {
    }
    
    public void setSpeed( int n )
    {
    }
    
    public void setDelay( int n )
    {
    }
    
    public void setVisible( boolean v )
    {
        model.setPaused( v );
    }
    
    public void onExit()
    {
    }
}
