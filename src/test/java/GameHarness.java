import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
	Starts the game in MicroEmulator's headless host, as a phone
	would, and gives the tests its keys, its display list and a
	bounded wait.
*/
abstract class GameHarness
{
	interface Check
	{
		boolean met() throws Exception;
	}
	
	PrjStart app;
	Renderer canvas;
	SceneManager manager;
	boolean sawLoading; //the loading text showed before the menu
	
	//starts the MIDlet; records, when given, are stored before the menu reads them
	void start(String records) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PrjStart"});
		app = (PrjStart) MIDletBridge.getCurrentMIDlet();
		manager = app.sceneMan;
		canvas = manager.canvas;
		if(records != null)
			canvas.writeStore("SB_RS", records);
		sawLoading = false;
		waitFor(new Check() { public boolean met() throws Exception
		{
			sawLoading |= items().size() > 1 && item(1).visible;
			return onMenu();
		} });
	}
	
	//Enter on the first menu item, then waits for the battle
	BattleScene startBattle() throws Exception
	{
		press(-5);
		waitFor(new Check() { public boolean met()
		{
			return manager.currentState == 1 && manager.gameScene != null && !manager.needsRefresh;
		} });
		return manager.gameScene;
	}
	
	//waits for the ship to end its fly-in
	void waitPlaying(final BattleScene b) throws Exception
	{
		waitFor(new Check() { public boolean met() throws Exception { return num(b, "shipState") == 1; } });
	}
	
	//holds the keys that steer the ship toward the first enemy ship, in height and, to ram it, in x
	void chase(BattleScene b, boolean ram) throws Exception
	{
		int[][] pos = (int[][]) get(b, "enemyPositions");
		boolean[] live = (boolean[]) get(b, "enemyLive");
		int[] type = (int[]) get(b, "enemyType");
		int[] ship = ((int[][]) get(b, "playerPos"))[0];
		for(int i=0; i < live.length; i++)
		{
			if(live[i] && type[i] < 5)
			{
				steer(ship[1] + 11, pos[i][1] + 8, -1, -2);
				steer(ship[0] + 12, ram ? (type[i] == 4 ? pos[i][0] / 10 : pos[i][0]) + 8 : 12, -3, -4);
				return;
			}
		}
	}
	
	private void steer(int from, int to, int less, int more)
	{
		canvas.keyReleased(less);
		canvas.keyReleased(more);
		if(to < from - 3)
			canvas.keyPressed(less);
		else if(to > from + 3)
			canvas.keyPressed(more);
	}
	
	//puts lives at 0 and rams an enemy; returns once the last life is lost
	void loseLastLife(final BattleScene b) throws Exception
	{
		waitPlaying(b);
		set(b, "lives", 0);
		waitFor(new Check() { public boolean met() throws Exception
		{
			chase(b, true);
			return num(b, "lives") < 0;
		} });
	}
	
	//places an enemy of the given type in the free enemy slot 14; returns the slot
	static int placeEnemy(BattleScene b, int type, int x, int y) throws Exception
	{
		int slot = 14;
		((int[][]) get(b, "enemyPositions"))[slot] = new int[] {x, y};
		((int[]) get(b, "enemyType"))[slot] = type;
		((boolean[]) get(b, "enemyLive"))[slot] = true;
		return slot;
	}
	
	void waitHighScores() throws Exception
	{
		waitFor(new Check() { public boolean met()
		{
			return manager.currentState == 2 && manager.highScoreScene != null && !manager.needsRefresh;
		} });
	}
	
	boolean onMenu()
	{
		return manager.currentState == 0 && manager.titleScene != null && !manager.needsRefresh;
	}
	
	void waitFor(Check c) throws Exception
	{
		long end = System.currentTimeMillis() + 40000;
		while(!c.met())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
	
	void ticks(int n) throws Exception
	{
		Thread.sleep(n * 100L + 50);
	}
	
	void press(int key) throws Exception
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		Thread.sleep(50);
	}
	
	static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
	
	static int num(Object o, String name) throws Exception
	{
		return ((Number) get(o, name)).intValue();
	}
	
	//a scene's item handle, held in a field or an array field
	static int handle(Object scene, String name, int i) throws Exception
	{
		Object v = get(scene, name);
		return v instanceof int[] ? ((int[]) v)[i] : ((Integer) v).intValue();
	}
	
	Vector items() throws Exception
	{
		return (Vector) get(canvas, "items");
	}
	
	Renderer.Item item(int id) throws Exception
	{
		return (Renderer.Item) items().elementAt(id);
	}
	
	boolean visible(Object scene, String name, int i) throws Exception
	{
		return item(handle(scene, name, i)).visible;
	}
	
	String text(Object scene, String name, int i) throws Exception
	{
		return item(handle(scene, name, i)).text;
	}
}
