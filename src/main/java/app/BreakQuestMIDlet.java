/*
 * Boots the game and holds its shared static state. The MIDletTemplate constructor calls
 * initialize before this class's own constructor body runs. initialize loads the menu resource
 * pool, builds the tiled menu background, registers and shows the splash state, and starts a
 * thread; that thread waits for the splash, then registers the remaining states, the theme music
 * and the cheat sequences. Static fields carry pool ids, music and pause flags and the store
 * strings, so other states read them and drive MusicPlayer through toggleMusic and togglePause.
 */
package app;

import framework.MIDletTemplate;
import framework.utils.cheatmode.CheatSequence;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import unnamed.CreditsState;
import unnamed.FixedPoint;
import unnamed.GameHelper;
import unnamed.GameplayScreen;
import unnamed.GameplayScreen2;
import unnamed.HighScoreNameScreen;
import unnamed.Highscores;
import unnamed.LevelLoadingState;
import unnamed.LevelSelectScreen;
import unnamed.MainMenu;
import unnamed.MainMenuState;
import unnamed.MusicPlayer;
import unnamed.PowerupMenuState;
import unnamed.ResourceListener;
import unnamed.ResourceManager;
import unnamed.SettingsMenu;
import unnamed.SplashScreenState;
import unnamed.TextRenderer;

/**
 * BreakQuestMIDlet class inherits from framework MIDLet template class
 * It may contain some structures related to project
 */
public final class BreakQuestMIDlet extends MIDletTemplate implements ResourceListener, Runnable
{
	/**
	 * Is initialization complete?
	 * Set once all application states have been registered
	 */
	public static boolean initializationComplete = false;

	/**
	 * Resource pool id structure - for texts and menus
	 */
	public static short commonResourcesPoolId = -1;
	/**
	 * Stays -1 until the first onResourcesLoadingProgress call stores the pool id;
	 * applicationQuits removes the pool only when the id is no longer -1.
	 */
	public static short menusResourcesPoolId = -1;

	/**
	 * Number of levels in the game
	 */
    public static final byte LEVELS_COUNT = 30;
   
    
	/**
	 * Music id to play in menu
	 */
	public static Integer menuMusicId = null;
    
    
    //	 time step - 1000/FIXED_DT FPS
    public static final int FIXED_DT = 15;
    // if something goes wrong & last frame is delayed WAY TOO MUCH, we introduce this "security constraint"
    public static final int MAX_ACC_DT = 100;
    // FIXED_DT converted to fixed point
    public static final int fp_FIXED_DT = (FIXED_DT << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_1000;

    // Fade-in / fade-out options
    public static final short FADE_RGB_SQUARE_SIZE = 40;
    
    // These characters are visible in the TextRenderer
	public static final char[] languageCharacters  = {' ','/','*','-','!','#',':','.',',','?', '0','1','2','3','4','5','6','7','8','9', 'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z' };
	
	// This char sequence is impled to take all values for characters greater than 0x7f
	public static final char[] specialLanguageCharacters  = {'ä','ö','ü','ß', 'á','à','é','è','ě','ê','ú','ù','ů','í','ì','ň', 'ñ','č','ž','ř','š','ý','ó','ď', 'Ç', '¡', '¿', 'ª', '°'}; 
	
	// Fade color used by the menu states
	public static final int FADE_COLOR = 2775940;

    // Played music id
	public static Integer musicToPlay     = null;  // The music id to be played
	/**
	 * Flipped only by toggleMusic, which also stops or restarts playback to match.
	 */
	public static boolean musicOn         = true;  // Music enabled
   
    public static boolean starPush = false;
    
    // Information about pause mode
    private static Integer pausedMusicId;
    /**
     * Set by togglePause; its delayed resume task checks this flag after 500 ms, so pausing again
     * within that window keeps the music stopped.
     */
    private static boolean isPaused;
  
	public static String debugString = " ";
  
    /**
     * Splash screen images container
     */
    public Image[] splashImages;
    
    /**
     * Filled by the constructor from application properties. Each array stays null when its
     * property is absent, and wapString takes whatever getAppProperty returns.
     */
    public static String wapString = "null";
    public static String[] priceString;
    public static String[] codeString;
    public static String[] numberString;

    public static int oldVolume = -100;

    /**
     * Runs after the superclass constructor has already called initialize and started the loader
     * thread, so these properties are read last. Any exception is only logged, and fields set
     * before the failure keep their values.
     */
    public BreakQuestMIDlet()
    {
      try {
            if(getAppProperty("Code-String") != null) { codeString = splitStringList(getAppProperty("Code-String")); }
            if(getAppProperty("Number-String") != null) {numberString = splitStringList(getAppProperty("Number-String")); }
            if(getAppProperty("Price-String") != null) { priceString = splitStringList(getAppProperty("Price-String")); }
            wapString  = getAppProperty("Wap-String");              
        }
        catch(Exception e) { System.out.println("Blad ladowania properties"); }
    }

	/**
	 * Counts fields first, then cuts them out. For "a;b;c" the count loop finds separators at 1
	 * and 3, then -1, giving 3 slots; the second loop stores "a" and "b", and the tail stores "c".
	 * Adjacent separators give empty strings, as in "a;;b" giving "a", "", "b".
	 */
	private static String[] splitStringList(String list)
    {
        String sepchars = ";";
        int seploc      = 0;
        int sepcount    = 0;

        while(seploc >= 0)
        {
            seploc = list.indexOf(sepchars, seploc + sepchars.length());
            sepcount ++;
        }

        String []sl = new String[sepcount]; int wordstart = 0;
        int wordloc = 0, i = 0;

        while((wordloc = list.indexOf(sepchars, wordstart)) != -1)
        {
            sl[i++] = list.substring(wordstart, wordloc);
            wordstart = wordloc + 1;
        }

        // The loop ends only when indexOf returns -1, so the text after the last separator always
        // fills the final slot, even when that text is empty.
        if(wordloc == -1) { sl[i] = list.substring(wordstart); }
        return sl;
    }
    
	
    /**
     * Initialize application
     */
    public final void initialize() 
    {		
		// Load menus resources
		loadMenusResources();

		// Create background tile
        Image bgGraphics = (Image)ResourceManager.getInstance().getResource("MAINMENU_BG_TILE", BreakQuestMIDlet.menusResourcesPoolId);
        // The tile size sets the grid dimensions for a 240x320 screen, plus one extra cell per
        // axis to cover a partial tile at the edge. With 32-pixel tiles that is 240/32+1 = 8
        // columns and 320/32+1 = 11 rows.
        int tileWidth  = bgGraphics.getWidth();
        int tileHeight = bgGraphics.getHeight();
        
        // fillCells uses tile index 1, which is the first tile of the image because TiledLayer
        // tile indices start at 1.
        tiledBackground = new TiledLayer(240/(tileWidth)+1, 320/(tileHeight)+1, bgGraphics, tileWidth , tileHeight);
        
        //Fill Tiled layer with tiles for further background usage.
		tiledBackground.fillCells(0, 0, 240/(tileWidth)+1, 320/(tileHeight)+1, 1);


        // Change the resorce pool Id of the text renderer class
            TextRenderer.setResourcePoolId(BreakQuestMIDlet.menusResourcesPoolId);
            // Load specific characters in the text renderer
            TextRenderer.setCharSets(languageCharacters, specialLanguageCharacters);
       
   
            
            
        //		 creating states

        int[] backGroundColors= {0X000000,0XFFFFFF,0xFFFF00FF};
        int[] delayTimes      = {2000,2000,2000};
       // Image.createImage throws when the file cannot be loaded. The catch then fetches both pool
       // images again into a fresh two-element array, while the colour and delay arrays keep three
       // entries.
       try{  splashImages    = new Image[3];
	          splashImages[0] = (Image)ResourceManager.getInstance().getResource("SPLASH_IMAGE_1", BreakQuestMIDlet.menusResourcesPoolId);
              splashImages[1] = Image.createImage("/op.png");
              splashImages[2]=(Image)ResourceManager.getInstance().getResource("SPLASH", BreakQuestMIDlet.menusResourcesPoolId);
       }
          catch(Exception e)
          {
                     // Without op.png only two splash images are shown
                     System.out.println("nie ma op.png probuje bez");
                     splashImages    = new Image[2];
                     splashImages[0] = (Image)ResourceManager.getInstance().getResource("SPLASH_IMAGE_1", BreakQuestMIDlet.menusResourcesPoolId);
            		 splashImages[1]=(Image)ResourceManager.getInstance().getResource("SPLASH", BreakQuestMIDlet.menusResourcesPoolId);
          }
          
		// The splash is the only application state registered before switching, so it can show
		// while run registers everything else on the other thread.
		gameCanvas.registerState(new SplashScreenState("SplashScreen", gameCanvas, splashImages,backGroundColors, delayTimes, "Confirmation",true));
		gameCanvas.switchState("SplashScreen");
		(new Thread(this)).start();
		
		// Only the field is cleared; the splash state received the array reference in its
		// constructor.
		splashImages =null;
    }
    
	/**
	 * Polls the static SplashScreenState.initialized flag every 100 ms and ignores interruptions,
	 * so the remaining registration starts only after the splash reports readiness.
	 */
	public final void run()
	{
		// Wait for the splash screen before registering the remaining states
		while(!SplashScreenState.initialized)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}

    // Register application states
    gameCanvas.registerState(new GameplayScreen2("Game", gameCanvas));
    gameCanvas.registerState(new SettingsMenu("Settings", gameCanvas, (byte) 3, BreakQuestMIDlet.FADE_COLOR));
    gameCanvas.registerState(new MainMenu("Confirmation", gameCanvas, (byte) 3, BreakQuestMIDlet.FADE_COLOR));
    gameCanvas.registerState(new MainMenuState("MainMenu", gameCanvas, (byte) 3, BreakQuestMIDlet.FADE_COLOR));
    gameCanvas.registerState(new Highscores("HighScores", gameCanvas, (byte) 3, BreakQuestMIDlet.FADE_COLOR));
    gameCanvas.registerState(new HighScoreNameScreen("AddHighscore", gameCanvas, (byte) 3, BreakQuestMIDlet.FADE_COLOR));
    

    
    // The theme must be added to the menus pool before menuMusicId is read back below. Any failure
    // becomes a RuntimeException, which ends this thread before the remaining states and cheats
    // are registered.
    try {ResourceManager.getInstance().addResource
    (BreakQuestMIDlet.menusResourcesPoolId, "MUSIC_THEME", 
            MusicPlayer.register("/game/sfx/noExpectations.mid"));
    
} catch (Exception e) {

    throw new RuntimeException("At BreakQuestMIDlet.run(): Impossible! " +
            e.toString());
}    
// The cast relies on MUSIC_THEME holding the value MusicPlayer.register returned.
menuMusicId = (Integer)ResourceManager.getInstance().getResource("MUSIC_THEME", BreakQuestMIDlet.menusResourcesPoolId);
    gameCanvas.registerState(new CreditsState("Credits", gameCanvas, (byte) 3, FADE_COLOR));
    gameCanvas.registerState(new LevelLoadingState("LoadingLevel", gameCanvas, (byte) 1, FADE_COLOR));
    gameCanvas.registerState(new LevelSelectScreen("ChooseLevel", gameCanvas, (byte) 3, FADE_COLOR));

    gameCanvas.registerState(new PowerupMenuState("Help", gameCanvas, (byte) 3, FADE_COLOR));
    gameCanvas.registerState(new GameplayScreen("Congratulations", gameCanvas, (byte) 3, FADE_COLOR));
    	


    // The 1-3-1 sequence is passed with this object as the callback. Each sequence registered next
    // carries the type code that cheatResponse switches on, for example 1-1-4 maps to 4.
    gameCanvas.initCheatMode(new CheatSequence('1', '3', '1'),this);
    gameCanvas.registerCheat(new CheatSequence('1', '1', '1'), 1);
    gameCanvas.registerCheat(new CheatSequence('1', '1', '2'), 2);
    gameCanvas.registerCheat(new CheatSequence('1', '1', '3'), 3);
    gameCanvas.registerCheat(new CheatSequence('1', '1', '4'), 4);
    gameCanvas.registerCheat(new CheatSequence('1', '1', '5'), 5);
    


    // Set last, so a reader that sees true also sees every state, the theme music and the cheats
    // registered.
    initializationComplete = true;
}




    /**
	 * Load menus resources
	 */
	private void loadMenusResources()
    {
      // Passes this object as the listener, so onResourcesLoadingProgress receives the new pool id
      // and loadUnknownResource handles unknown types.
      ResourceManager.getInstance()
          . loadResources(this, "/menus.res");
    }
	/**
	 * Called when application quits
	 */
    public final void applicationQuits() 
    {
		// Stop playing music
		MusicPlayer.stop();
		// Stops playback before unregistering the theme.
		MusicPlayer.unregister(BreakQuestMIDlet.menuMusicId);

		// Free resources
        if (BreakQuestMIDlet.menusResourcesPoolId != -1)
            ResourceManager.getInstance().removeResourcesPool(BreakQuestMIDlet.menusResourcesPoolId);

		// Each pool is removed only if its id was ever assigned.
		if (BreakQuestMIDlet.commonResourcesPoolId != -1)
          ResourceManager.getInstance().removeResourcesPool(BreakQuestMIDlet.commonResourcesPoolId);
	}
	
	/**
	 * Toggles sound on/off
	 */
	public static void toggleMusic()
	{
		// Turning music off only stops the player. Turning it on restores the volume and restarts
		// the remembered track.
		if (musicOn==true)
        { musicOn = false; MusicPlayer.stop(); }
		else
		{             
            musicOn = true;
          
            // A stored level of zero or below falls back to 20. The settings then store volume/10,
            // so 20 becomes 2, while MusicPlayer still receives 20.
            byte volume = SettingsMenu.settings.getVolumeLevel();

            if (volume <=0) volume = 20;              

                    // Set the music volume allowed in the game
            SettingsMenu.settings.volume = (byte) (volume/10);
            // If setVolume throws before playback, the flag clears and the volume is set again
            // after playMusic starts the track; that second call is not guarded.
            boolean wasMusicEnabled = true;            
            
            try { MusicPlayer.setVolume(volume); }
			catch(Exception e) { wasMusicEnabled = false; }

            // With no track remembered, the menu theme is used, and it is kept in musicToPlay for
            // later toggles.
            if(musicToPlay == null) musicToPlay = BreakQuestMIDlet.menuMusicId;
            GameHelper.playMusic(musicToPlay);

            // Retry setting the volume once the music is playing
            if (!wasMusicEnabled) MusicPlayer.setVolume(volume);
		}
	}
    
	/*
	 * Pause or not pause the game
	 */
	public static void togglePause(boolean shouldPause)
    { if (shouldPause) { isPaused = true;      if (pausedMusicId == null) pausedMusicId = MusicPlayer.getCurrentId(); MusicPlayer.stop(); }
      else { if (isPaused) { isPaused = false; if(pausedMusicId != null) {final Timer timer = new Timer(); timer.schedule(new TimerTask(){public void run() {if (!isPaused) {GameHelper.playMusic(BreakQuestMIDlet.getPausedMusicId()); BreakQuestMIDlet.setPausedMusicId(null);} timer.cancel();}}, 500);}}}
    }
	

	/**
	 * Renders background
	 * @param gr
	 */

	public static TiledLayer tiledBackground; 
    
    
	/**
	 * Requires initialize to have built tiledBackground first.
	 */
	public static void renderMenuBackground(Graphics gr)
	{
       tiledBackground.paint(gr);      
	}
    /**
     * Every resource type in the menus file must be known to ResourceManager, because any unknown
     * type ends loading with this exception.
     */
    public final Object loadUnknownResource(short poolId, String name,
            final String type, final String path, final String metadata)
    {
        throw new RuntimeException("This method is not implemented. ResourcesManager" +
                " should know all types of menus resources we want to load in" +
                " BreakQuestMIDlet.");
    }


	/**
	 * Synchronized so concurrent progress reports cannot race on the pool id. A reported error
	 * aborts with an exception, and only the first pool id seen is kept.
	 */
	public final synchronized void onResourcesLoadingProgress(
            final short poolId, final short percent, final String error)
    {
        if (error != null)
            throw new RuntimeException("Error occurred while loading menus resources: "
            + error);

        if (BreakQuestMIDlet.menusResourcesPoolId == -1)
            BreakQuestMIDlet.menusResourcesPoolId = poolId;
    }
    
    /**
     * Read by togglePause's delayed task to choose the track to resume.
     */
    public static Integer getPausedMusicId()
    {
      return pausedMusicId;
    }
    
    /**
     * Returns its argument, so a caller can set and use the value in one expression; the resume
     * task passes null to clear it.
     */
    public static Integer setPausedMusicId(Integer sPID)
    {
      pausedMusicId = sPID;
      return sPID;
    }
    
    /**
	 * Invoked if one of cheat modes was activated.
	 * @param cheat
	 * @param cheatModeType
	 */

     public final void cheatResponse(CheatSequence cheat, int cheatModeType)
    {
          // Codes match the registrations in run. Code 4 acts only while the current state is
          // named "Game", and codes without a case are ignored.
          switch(cheatModeType)
          {
                case 1: GameplayScreen2.godMode = !GameplayScreen2.godMode;
                        System.out.println("# Cheat: God mode is " + (GameplayScreen2.godMode ? "ON" : "OFF"));
                        break;
                case 2: // Let's unlock all of the levels.
                		SettingsMenu.unlockAllLevels();
                    	gameCanvas.switchState("ChooseLevel");
	                    System.out.println("# Cheat: All levels have been unlocked.");
                        break;
                case 3: // Let's lock all of the levels.
            			SettingsMenu.lockAllLevels();
            			gameCanvas.switchState("ChooseLevel");
	                    System.out.println("# Cheat: All levels have been locked.");
                        break;
                case 4: if(gameCanvas.getStateName().equals("Game"))
	                    {
	                          GameplayScreen2.onLevelComplete();
	                          System.out.println("# Cheat: Level skipped.");
	                    }
                        break;
                case 5:      gameCanvas.switchState("AddHighscore");
                    System.out.println("# Cheat: Go to AddHighscore.");
                    break; 
          }
    }
}
