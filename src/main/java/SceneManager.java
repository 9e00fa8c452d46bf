/*
	The SceneManager class manages all the scenes and games
	states by handling game input and management according
	to the current state of the game.  This class creates
	a sharing of resources between the main loop and the
	other object classes.
*/
	
class SceneManager 
{	
    Renderer canvas; //sets the local scope for the canvas
    /**
     * Holds the StateLoader while its thread builds a scene. It is cleared once that scene is
     * shown.
     */
    StateLoader pendingLoader = null; //allows controlled scoping for loading as it progresses
    
    //scenes
    int[] loading = new int[4]; //reference to the loading graphic (save until all items are loaded)
    public MenuScreen titleScene = null; //title screen object - starts as null no data
    public BattleScene gameScene = null; //game screen object
    public HighScoreScreen highScoreScene = null; //high score screen object
    
    //vars
    public int currentState; //current state of the game controls the update output and input listener
    public boolean needsRefresh; //test if a screen needs to be loaded before showing itself
    public int loadProgress; //how far the scene being built has loaded, 0 to 100
    public MusicPlayer music; //music track player object
    
    //public toggles
    public boolean musicStarted = false; //a track was started and not stopped since
    public boolean soundOn = true; //music plays while true
    
    int overlaySprite; //background overlay
    int overlayText; //loading text
    int score; //score of the last battle, read by the high-score screen
    
    int baseline;
    
    int count;
    
    boolean firstAnim = true;

    public int getScore()
    {
    	return score;
    }
    
    public void setScore(int i)
    {
    	score = i;
    }

    public void setOverlayVisible(boolean stat)
    {
    	canvas.setLayerVisible(overlaySprite,stat); //shows the layer but not the object on it
    	canvas.setShown(overlayText,stat);
    }
    
    public void setLoadingVisible(boolean stat)
    {
	    canvas.setBounds(loading[0], 0, 0, canvas.getWidth(), canvas.getHeight());
	    canvas.setLayerVisible(loading[0], stat);
	    canvas.setVisible(loading[1], stat);
    }
    
    /**
     * Must run before update, the key handlers or changeState, which all use canvas and loading[].
     */
    public void initialize(Renderer c)
    {
    	canvas = c;
    	canvas.setFrameDelay(100);
    	soundOn = true;
    	music = new MusicPlayer(); //create audio object
    	
    	loadProgress = 0; //reset counter on initialize
    	loading[0] = canvas.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), 236, 250, 255);
    	canvas.setLayerVisible(loading[0], false);
    	loading[1] = canvas.addText(40, 70, "Loading.....");
    	canvas.setColor(loading[1], 41, 120, 164);
    	canvas.setVisible(loading[1], false);
    	
    	baseline = canvas.markResources();
    	
    	//set the intial state of the program
    	currentState = 0; //start on home screen
    	// Makes the first update call changeState, which starts loading the menu.
    	needsRefresh = true; //refresh for the change
    	    	
    	count = 1;
    }
    
    public void update()
    {
    	// Refresh runs before dispatch, so a switch to state 3 animates the loading text in the
    	// same tick.
    	if(needsRefresh)
    		changeState();
    	
    	switch(currentState) //all states updates go here on loop
    	{
    	case 0:
    		// Scenes are assigned on the loader thread, so each one may still be null here.
    		if(titleScene != null)
    			titleScene.paint();
    		break;
    	case 1:
    		if(gameScene != null)
    		{
    			gameScene.update();
    		}
    		break;
    	case 2:
    		if(highScoreScene != null)
    			highScoreScene.update();
    		break;
    	case 3: //fall direct to out of loading state
    		// count cycles 1 to 5, giving shades 255, 127, 85, 63 and 51 before wrapping. Falls
    		// through to case 4, which does nothing.
    		canvas.setColor(loading[1], 255 / count, 255 / count, 255 / count);
    		
    		count++;
    		
    		if(count > 5)
    			count = 1;
    		
    		canvas.setVisible(loading[1], true);
    		
    	case 4: //fall directly to loading state
    		
    		break;
    	}
    }
    
    public void keyPressed(int k) //we want to pass input to whatever screen is visible
    {
    	switch(currentState)
    	{
    	case 0:
    		if(titleScene != null)
    			titleScene.handleKey(k);
    		break;
    	case 1:
    		if(gameScene != null)
    			gameScene.keyPressed(k);
    		break;
    	case 2:
    		if(highScoreScene != null)
    			highScoreScene.keyPressed(k);
    		break;
    	}
    }

	public void keyReleased(int k) //we want to pass input to whatever screen is visible
	{
		switch(currentState)
		{
		case 0:
			if(titleScene != null)
				titleScene.keyReleased(k);
			break;
		case 1:
			if(gameScene != null)
				gameScene.keyReleased(k);
			break;
		case 2:
			if(highScoreScene != null)
				highScoreScene.keyReleased(k);
			break;
		}
	}
    
    /**
     * If the target scene is null, a loader is started and the state moves to 3. Leaving 3 relies
     * on the new scene resetting currentState and needsRefresh, as the HighScoreScreen constructor
     * does. If the scene exists, loading is hidden and the scene shown.
     */
    public void changeState() //changes the game state
    {	
		switch(currentState)
		{
		case 0: //menu state
			
			if(titleScene == null)
			{
				highScoreScene = null;
				
				// currentState moves to 3 before the loader starts, so a scene built at once is not
				// overwritten.
				currentState = 3;
				pendingLoader = new StateLoader(this,0,canvas,this);
				gameScene = null;
				// needsRefresh stays true, so the next update runs case 3 and shows the loading
				// screen.
				loadProgress = 0;
			}
			else
			{
				if(firstAnim)
				{
					firstAnim = false;
					setOverlayVisible(false); //the top most items (loading graphic are not visible)
				}
				pendingLoader = null; //remove the pending loader
				setLoadingVisible(false);
				titleScene.setMenuVisible(true);
				needsRefresh = false; //refresh is done
			}
			break; //break from case
		case 1: //game start state
			
			if(gameScene == null)
			{	
				currentState = 3;
				pendingLoader = new StateLoader(this,1,canvas,this);
				titleScene = null;
				//set the loading state
				loadProgress = 0;
			}
			else
			{
				pendingLoader = null; //remove the pending loader
				setLoadingVisible(false);
				gameScene.setVisible(true);
				needsRefresh = false; //refresh is done
			}
			
			//a more complicated task
			//load the game scene items in a Thread
			//change the state to loading unitl it completes
			break;
		case 2: //high score state
			
			if(highScoreScene == null)
			{
				currentState = 3;
				pendingLoader = new StateLoader(this,2,canvas,this);
				gameScene = null;
			}
			else
			{
				pendingLoader = null; //remove the pending loader
				setLoadingVisible(false);
				highScoreScene.setVisible(true);
				needsRefresh = false; //refresh is done
			}
			break;
		case 3: //loading screen
			setLoadingVisible(true);
			needsRefresh = false;
			break;
		case 4: //2nd loading screen
			setOverlayVisible(true);
			needsRefresh = false;
			break;
		}
    }
}
