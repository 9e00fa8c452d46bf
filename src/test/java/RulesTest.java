/*
 * Checks, through the same harness, the rules the features rest on: where a tied score ranks, what
 * an unnamed entry saves, how a damaged record reads, which HUD digits show, and which items
 * survive a scene change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
	The rules the jobs rest on: the high-score ranking, the stored
	records, the HUD digits and the marks that free a scene.
*/
public class RulesTest extends GameHarness
{
	@Test
	public void tiesDoNotDisplaceAndBlankNameIsSavedAsAAA() throws Exception
	{
		start(GameTest.RECORDS);
		BattleScene b = startBattle();
		loseLastLife(b);
		set(b, "score", 500);
		waitHighScores();
		// 500 ties GHI's 500 and ranks after it at index 3, pushing 300 down and dropping 100.
		assertEquals(3, num(manager.highScoreScene, "newRank"));
		// -7 ends entry with no letters chosen, and the name is saved as AAA.
		press(-7);
		assertEquals("    1500\nABC     900\nDEF     500\nGHI     500\nAAA     300\nJKL", canvas.loadStore("SB_RS"));
	}
	
	@Test
	public void damagedRecordReadsAsDefaults() throws Exception
	{
		// One bad character in the first score makes all five rows read as score 0 and name AAA.
		start("    15x0\nABC     900\nDEF     500\nGHI     300\nJKL     100\nMNO");
		MenuScreen m = manager.titleScene;
		press(-2);
		press(-5);
		for(int i=0; i < 10; i += 2)
		{
			assertEquals("       0", text(m, "textIds", i));
			assertEquals("AAA", text(m, "textIds", i + 1));
		}
	}
	
	@Test
	public void hudHidesLeadingZerosOnly() throws Exception
	{
		start(null);
		HudOverlay hud = new HudOverlay(canvas);
		// 1005 fills the last four of six digits: the two leading zeros hide while the inner zeros
		// show.
		hud.setScore(1005);
		int[] frames = {1, 0, 0, 5};
		for(int i=0; i < 6; i++)
		{
			assertEquals(i > 1, visible(hud, "digitSprites", i));
			if(i > 1)
				assertEquals(frames[i - 2], item(handle(hud, "digitSprites", i)).frame);
		}
		hud.setScore(0);
		for(int i=0; i < 6; i++)
			assertFalse(visible(hud, "digitSprites", i));
		// A negative life count shows frame 0.
		hud.setLife(-1);
		assertEquals(0, item(handle(hud, "lifeValue", 0)).frame);
	}
	
	@Test
	public void leavingSceneFreesItsItemsButKeepsLoadingItems() throws Exception
	{
		start(null);
		// More than two items exist at start, yet the battle's first layer gets handle 2 and its
		// first frame set id 0, so everything past the loading items was freed.
		assertTrue(items().size() > 2);
		BattleScene b = startBattle();
		assertEquals(2, handle(b, "bgLayers", 0));
		assertEquals(0, num(b, "enemyFrames"));
		assertEquals("Loading.....", item(1).text);
	}
}
