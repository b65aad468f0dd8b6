package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppStateCanvas;
import unnamed.ErrorState;

/**
 * Instructions:
 * - This class is a MIDLet template that is supposed to be used together
 * with unnamed.AppStateCanvas template class.
 * - Document all your re-defined methods
 * - Create a super() call in your MIDlets
 * - For debugging purposes, it is useful to delete application-related resources
 * right here when application quit.
 */
public abstract class MIDletTemplate extends MIDlet
{
	/**
	 * Common AppState canvas where all states are shown
	 */
	public AppStateCanvas gameCanvas;

    /**
     * Current Display of midlet
     */
    public Display display;

   /**
    * This is set in the constructor; vibrate and openUrl rely on it.
    */
   public static MIDletTemplate midlet;


	/**
	 * Constructor
	 */
	public MIDletTemplate()
	{
		midlet          = this;
		display   = Display.getDisplay(this);
		gameCanvas  = new AppStateCanvas();

		// The error state is registered before initialize, so it exists before any application
		// state.
		addErrorState();
		// initialize runs inside this constructor, before the subclass's instance field
		// initializers and constructor body.
		initialize();
        
		// The canvas is shown only after initialize has registered and switched to a state.
		display.setCurrent(gameCanvas);
        gameCanvas.repaint();
	}


    /**
	 * Add default error state to app
	 */
	private void addErrorState()
	{
		gameCanvas.registerState(new ErrorState("ErrorAppState", gameCanvas));
	}


	/**
	 * Called right after application is initialized
	 *
	 * In this method you should initialize your AppStates and resources.
	 */
	public abstract void initialize();


	/**
	 * Called when application quits, after AppStateCanvas is stopped
	 *
	 * Override to free application resources
	 */
	public void applicationQuits()
	{
	}


	/**
	 * Called in MIDlet startApp() method
	 * Method starts new thread in AppStateCanvas
	 */
	public void startApp()
	{
		gameCanvas.startThread();
	}


	/**
	 * Called in MIDlet pauseApp() method
	 * Does nothing
	 */
	public void pauseApp(){};


	/**
	 * Called in MIDlet destroyApp() method
	 * Quits application and deletes AppStateCanvas from Display
	 *
	 * @param unconditional
	 */
	public final void destroyApp(boolean unconditional)
	{
		// Stop first, then free resources
		gameCanvas.quitState();
		// The state is quit and the canvas stopped before applicationQuits frees resources.
		gameCanvas.stop();

		applicationQuits();
        
		notifyDestroyed();
	}


    /**
     * Opens the URL through platformRequest, then destroys the application.
     */
    public void openUrl(String url)
    {
        try
        {
            // On success the application destroys itself. On failure the error is printed and the
            // app keeps running.
            midlet.platformRequest(url);
            destroyApp(true);

        }
        catch (Exception e) 
        {
          e.printStackTrace();
          System.out.println("Blad w open url " + url);
        }
    }

   /**
    * Vibrates player's phone.
    * @param duration Length of vibration in milliseconds.
    */
   public static final void vibrate(int duration)
   {
         midlet.display.vibrate(duration);
   }
}
