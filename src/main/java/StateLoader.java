//This class serves as a better way to handle the loading of screen data
// by allowing the system to wait to load sprites and data as a thread
public class StateLoader implements Runnable
{
	Thread worker; //thread object
	boolean finished; //is it finished?
	int state; //new state switch from to
	Renderer canvas; //target canvas refernce
	SceneManager manager; //data manager refrence
	
	/**
	 * Blocks the calling thread for 500 ms before starting the worker. The scene is then built on
	 * the worker thread.
	 */
	public StateLoader(SceneManager sm, int val, Renderer dc, SceneManager man)
	{
		finished = false; //set to inital condition
		state = val; //set the state for switch recognition
		canvas = dc; //set reference pointer
		manager = man; //assign reference pointer
		worker = new Thread(this); //build the thread as a relation of this object
		
		try{Thread.sleep(500);}catch(Exception e){} //go to sleep for a moment
		
		worker.start(); //start the thread
	}
	
	public void run()
	{
		// Only states 0 to 2 build a scene. Any other value builds nothing.
		switch(state) //test state
		{
		case 0:
			manager.titleScene = new MenuScreen(canvas, manager); //reallocate data from manager
			break;
		case 1:
			manager.gameScene = new BattleScene(canvas,manager); //reallocate data from manager
			break;
		case 2:
			manager.highScoreScene = new HighScoreScreen(canvas, manager);
			break;
		}
		System.gc();
	}
}
