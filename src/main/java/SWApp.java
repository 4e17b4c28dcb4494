/*
 * MIDlet entry point that builds the game on the first startApp and keeps pause state in static
 * flags. The first start loads the text files, shows a splash overlay driven by its own thread,
 * loads assets with sound muted, starts the game thread and opens the menu. Later starts only
 * clear the pause and the canvas move values.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SWApp extends MIDlet implements CommandListener {
    public static boolean started = false,loaded=false,paused=false;
    public static Display display;
    public static GameScreen gameCanvas;
    public static GameThread gameThread;
    
    public SWApp() {
        display = Display.getDisplay(this);
    }
    protected void startApp() throws MIDletStateChangeException {
   	   // started makes the setup run once, since startApp is called again after every pause.
   	   if (!started) {
             SplashLoader.loadText("/language.iso", false);
             SplashLoader.loadText("/story.iso", true);
   	    gameCanvas = new GameScreen(this);
	    SplashLoader sl=new SplashLoader(gameCanvas);
	    // The overlay is shown before the splash thread starts; the thread clears overlayShown
	    // itself when its frames are done.
	    gameCanvas.overlay=sl;
	    gameCanvas.overlayShown=true;
	    Thread t=new Thread(sl);
	    t.start();

  	    display.setCurrent(gameCanvas);
	    gameCanvas.initViewSize();
	    gameCanvas.hideLoading();
   		gameCanvas.loadAssets();
   		// A volume of 0 turns sound off in SoundManager.
   		SoundManager.setVolume(0);
   		gameThread = new GameThread(this, gameCanvas, 0, 0, 0, 0, false);
   		gameThread.start();
   		startGame();
   		
   		started = true;
   	   } else {
   	    paused=false;
   	    gameCanvas.showLabels=true;
   	    gameCanvas.moveX=0;
   	    gameCanvas.moveY=0;
   	   }
        
    }

    protected void pauseApp() {
        paused=true;
        // Clearing running tells the game thread to stop its loop.
        gameThread.running=false;
        gameCanvas.showStatus=true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
       // The thread's screen reference is dropped before the MIDlet reports itself destroyed.
       if (gameThread != null)
            gameThread.screen = null;
        notifyDestroyed();
    }

    // CommandListener
    public void commandAction(Command c, Displayable d) {}

    // Game starting
    public void startGame() {
	gameCanvas.openMenu(false); 
        started = true;
        gameCanvas.dirty = true;
    }
    
    
    public void resumeGame() {
	gameCanvas.menu=null;
	gameCanvas.menuActive = false;
	gameCanvas.showLabels=true;
    
	// Closing the menu also restarts the music chosen for the current level.
	gameCanvas.soundBank.playForState(gameCanvas.currentLevel);
    }
    
    
}
