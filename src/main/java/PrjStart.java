import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PrjStart extends MIDlet
{
	
    //stores an instance of the application
    private static PrjStart instance=null;
    
    //stores reference to the current displayed screen
    Displayable currentDisplayable;
    
    //stores reference to the scene manager
    SceneManager sceneMan;
    
	public PrjStart()
	{
		instance=this;
	}
	
	protected void destroyApp(boolean arg0) {
	}

	protected void pauseApp() {
	}
	
	public void onSignal(int signal)
	{
		Display.getDisplay(this).vibrate(signal); //vibrates for signal ms
	}
	
	/**
	 * Runs on every start or resume and builds a new SceneManager and full-screen Renderer each
	 * time, replacing any earlier ones.
	 */
	protected void startApp()
	{
		sceneMan = new SceneManager();
		
		currentDisplayable = new Renderer(this,sceneMan);
		((Canvas) currentDisplayable).setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(currentDisplayable);
	}

}
