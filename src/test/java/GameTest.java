/*
 * Each test starts the MIDlet through the harness, sometimes seeding the SB_RS store with RECORDS
 * first, drives it with key codes sent to the canvas and reads scene fields and display-list items
 * by reflection. The game loop runs on its own thread, so every check follows ticks or waitFor,
 * which give the loop time to run update, animate and repaint. Handles read from scene fields
 * index straight into the renderer's items vector, so the tests also see which items a scene
 * change frees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
	One test for each job the game offers, played through the
	MIDlet as MicroEmulator starts it.
*/
public class GameTest extends GameHarness
{
	/**
	 * Five records of 12 characters each: an eight-character right-aligned score, a newline, then
	 * a three-letter name, so 1500 belongs to ABC and 100 to MNO. That makes 60 characters, the
	 * length the entry test checks after a save.
	 */
	static final String RECORDS = "    1500\nABC     900\nDEF     500\nGHI     300\nJKL     100\nMNO";
	
	int playerState() throws Exception
	{
		// State of the music's Player field pl; in MMAPI 300 is PREFETCHED (stopped) and 400 is
		// STARTED, the two values the sound and pause tests compare.
		return ((Player) get(manager.music, "pl")).getState();
	}
	
	@Test
	public void startUpShowsLoadingThenMenu() throws Exception
	{
		start(null);
		MenuScreen m = manager.titleScene;
		// start sets sawLoading if item 1, the loading text, was visible at any point while it
		// waited for the menu; once the menu is up that item must be hidden again.
		assertTrue(sawLoading);
		assertFalse(item(1).visible);
		for(int i=0; i < 4; i++)
			assertTrue(visible(m, "menuItems", i));
		assertTrue(visible(m, "pointer", 0));
		assertTrue(visible(m, "titleWord", 0));
		// The menu runs with song 0.
		assertEquals(0, manager.music.getCurrentSong());
	}
	
	@Test
	public void mainMenuMovesPointerAndPicks() throws Exception
	{
		start(null);
		final MenuScreen m = manager.titleScene;
		// Up from the first of the four items wraps around to the last, index 3.
		press(-1);
		assertEquals(3, m.selected);
		ticks(1);
		// The pointer's y is its row's y less 2, and rows 2 and 3 sit at 123 and 137, 14 px apart;
		// one loop step lets the pointer follow the selection.
		assertEquals(137 - 2, item(handle(m, "pointer", 0)).y);
		// Down from index 3 wraps back to 0, and two more downs reach index 2.
		press(-2);
		assertEquals(0, m.selected);
		press(-2);
		press(-2);
		ticks(1);
		assertEquals(123 - 2, item(handle(m, "pointer", 0)).y);
		assertEquals(123 - 2, item(handle(m, "menuItems", 2)).y);
		// Code -21 opens the selected item's panel (state 1) and -22 closes it again, keeping the
		// selection at 2.
		press(-21);
		assertEquals(1, m.state);
		press(-22);
		assertEquals(0, m.state);
		assertEquals(2, m.selected);
		assertTrue(visible(m, "menuItems", 0));
	}
	
	@Test
	public void topFiveShowsStoredScores() throws Exception
	{
		start(RECORDS);
		MenuScreen m = manager.titleScene;
		// One down selects item 1, and -5 opens its top-five panel, state 4.
		press(-2);
		press(-5);
		assertEquals(4, m.state);
		assertEquals("Top 5", text(m, "titleLayer", 0));
		// textIds alternate score and name, so indices 8 and 9 hold the fifth record.
		assertEquals("    1500", text(m, "textIds", 0));
		assertEquals("ABC", text(m, "textIds", 1));
		assertEquals("     100", text(m, "textIds", 8));
		assertEquals("MNO", text(m, "textIds", 9));
		assertTrue(visible(m, "textIds", 9));
		assertFalse(visible(m, "pointer", 0));
		// -7 leaves the panel: the rows hide and the pointer shows again.
		press(-7);
		assertEquals(0, m.state);
		assertFalse(visible(m, "textIds", 0));
		assertTrue(visible(m, "pointer", 0));
	}
	
	@Test
	public void optionsToggleSoundAndShowPanels() throws Exception
	{
		start(null);
		MenuScreen m = manager.titleScene;
		// Two downs select item 2, whose panel is the options list, state 1.
		press(-2);
		press(-2);
		press(-5);
		assertEquals(1, m.state);
		// The first option's picture is kept so the test can see that toggling sound swaps it.
		Object picture = item(handle(m, "menuItems", 0)).image;
		// Sound off leaves the player PREFETCHED (300); a second -5 turns sound back on.
		press(-5);
		assertFalse(manager.soundOn);
		assertEquals(300, playerState());
		assertTrue(picture != item(handle(m, "menuItems", 0)).image);
		press(-5);
		assertTrue(manager.soundOn);
		// The second option opens the guide, state 2, with its help image; -5 returns to the
		// options.
		press(-2);
		press(-5);
		assertEquals(2, m.state);
		assertTrue(visible(m, "helpImage", 0));
		assertEquals("GUIDE", text(m, "titleLayer", 0));
		press(-5);
		assertEquals(1, m.state);
		assertFalse(visible(m, "helpImage", 0));
		// The third option shows the version text, state 3.
		press(-2);
		press(-5);
		assertEquals(3, m.state);
		assertEquals("VERSION: 1.0.2", text(m, "textIds", 0));
		assertTrue(visible(m, "textIds", 0));
		// -5 closes the version panel, and the fourth option returns to the menu with the
		// selection still on options and song 0 STARTED again.
		press(-5);
		press(-2);
		press(-5);
		assertEquals(0, m.state);
		assertEquals(2, m.selected);
		assertEquals(0, manager.music.getCurrentSong());
		assertEquals(400, playerState());
	}
	
	@Test
	public void battleFliesInMovesFiresAndScores() throws Exception
	{
		start(null);
		final BattleScene b = startBattle();
		final int[] ship = ((int[][]) get(b, "playerPos"))[0];
		// The ship begins at or left of x 0 and flies in, so enemies can appear before it is
		// playing.
		assertTrue(ship[0] <= 0);
		final boolean[] live = (boolean[]) get(b, "enemyLive");
		// The first enemy slot comes alive with the type in the first row of ParamTable.entries.
		waitFor(new Check() { public boolean met() { return live[0]; } });
		assertEquals(ParamTable.entries[0][0], ((int[]) get(b, "enemyType"))[0]);
		waitPlaying(b);
		// Once shipState is 1 the fly-in is over and the ship rests at x 0.
		assertEquals(0, ship[0]);
		assertTrue(item(handle(b, "playerSprite", 0)).visible);
		
		// Holding -4 for three loop steps must move the ship right by at least 14 px.
		canvas.keyPressed(-4);
		ticks(3);
		canvas.keyReleased(-4);
		int x = ship[0];
		assertTrue(x >= 14);
		int y = ship[1];
		// Keys 50 and 51 also steer: two steps of 50 raise the ship at least 7 px and two of 51
		// move it right at least 7 px.
		canvas.keyPressed(50);
		ticks(2);
		canvas.keyReleased(50);
		assertTrue(ship[1] <= y - 7);
		canvas.keyPressed(51);
		ticks(2);
		canvas.keyReleased(51);
		assertTrue(ship[0] >= x + 7);
		
		// chase keeps the ship level with the first live enemy below type 5, without ramming,
		// until score rises above 0.
		waitFor(new Check() { public boolean met() throws Exception
		{
			chase(b, false);
			return num(b, "score") > 0;
		} });
		// At least one of the first five shot slots must have been in flight.
		boolean fired = false;
		for(int i=0; i < 5; i++)
			fired |= ((boolean[]) get(b, "shotAlive"))[i];
		assertTrue(fired);
		ticks(1);
		Object hud = get(b, "hud");
		int score = num(b, "score");
		// Of the six HUD digit sprites, slot 5 is the ones digit, its frame equal to score % 10;
		// for a score this small slot 0 stays hidden as a leading zero.
		assertEquals(score % 10, item(handle(hud, "digitSprites", 5)).frame);
		assertTrue(visible(hud, "digitSprites", 5));
		assertFalse(visible(hud, "digitSprites", 0));
	}
	
	@Test
	public void bombCrashesEnemiesAndClearsBullets() throws Exception
	{
		start(null);
		final BattleScene b = startBattle();
		final boolean[] live = (boolean[]) get(b, "enemyLive");
		final int[] type = (int[]) get(b, "enemyType");
		waitFor(new Check() { public boolean met() throws Exception
		{
			// Waits until the ship is playing, enemy bullets are in flight and slot 0 holds a live
			// enemy below type 5.
			return num(b, "shipState") == 1 && num(b, "bulletCount") > 0 && live[0] && type[0] < 5;
		} });
		// A type 7 item in slot 14 checks that the bomb leaves it in place; the power-up test
		// treats type 7 as a power-up.
		int power = placeEnemy(b, 7, 150, 20);
		// Key 53 sets off the bomb.
		press(53);
		waitFor(new Check() { public boolean met() throws Exception
		{
			// Stops waiting as soon as the bullets are cleared or the bomb ends, whichever comes
			// first.
			return !((Boolean) get(b, "bombActive")).booleanValue() || num(b, "bulletCount") == 0;
		} });
		assertEquals(0, num(b, "bulletCount"));
		//crashing, or turned into a power-up as any kill may be
		assertTrue(type[0] >= 6 || !live[0]);
		// The type 7 item is still live and unchanged.
		assertEquals(7, type[power]);
		assertTrue(live[power]);
		waitFor(new Check() { public boolean met() throws Exception { return !((Boolean) get(b, "bombActive")).booleanValue(); } });
		// With one bomb spent bombsLeft is 2, so after a loop step HUD icon 1 shows and icon 2
		// hides.
		assertEquals(2, num(b, "bombsLeft"));
		ticks(1);
		Object hud = get(b, "hud");
		assertTrue(visible(hud, "bombIcons", 1));
		assertFalse(visible(hud, "bombIcons", 2));
	}
	
	@Test
	public void powerUpTurnsSecondaryShotsIntoHomingMissiles() throws Exception
	{
		start(null);
		final BattleScene b = startBattle();
		waitPlaying(b);
		final int[][] pos = (int[][]) get(b, "enemyPositions");
		final boolean[] live = (boolean[]) get(b, "enemyLive");
		final int[] type = (int[]) get(b, "enemyType");
		final int[] ship = ((int[][]) get(b, "playerPos"))[0];
		//an enemy ahead, off the ship's line, for the missile to aim at
		waitFor(new Check() { public boolean met()
		{
			boolean ahead = false;
			for(int i=0; i < live.length; i++)
				ahead |= live[i] && type[i] < 5 && pos[i][0] > 80 && Math.abs(pos[i][1] - ship[1]) > 20;
			return ahead;
		} });
		//on the ship's line
		int power = placeEnemy(b, 7, ship[0] + 40, ship[1]);
		// Holding -4 drives the ship right into the power-up on its line until poweredUp is set,
		// which takes slot 14's item away.
		canvas.keyPressed(-4);
		waitFor(new Check() { public boolean met() throws Exception { return ((Boolean) get(b, "poweredUp")).booleanValue(); } });
		canvas.keyReleased(-4);
		assertFalse(live[power]);
		// Shot slots 5 and 6 are the secondary shots; missileVy is indexed from 0 for them.
		final boolean[] shots = (boolean[]) get(b, "shotAlive");
		final int[] slot = new int[1];
		//a homing missile shows frame 1, a falling shot 0 or 2
		waitFor(new Check() { public boolean met() throws Exception
		{
			for(slot[0] = 5; slot[0] < 7; slot[0]++)
				if(shots[slot[0]] && item(handle(b, "shotSprites", slot[0])).frame == 1)
					return true;
			return false;
		} });
		int step = ((int[]) get(b, "missileVy"))[slot[0] - 5];
		//a quarter of the height from the ship to an enemy, an eighth of whose 16 px is added
		boolean aimed = false;
		// Worked case: ship at y 60, enemy at y 90, step 8 gives 90 + 2 - 60 - 32 = 0, well inside
		// 8 px.
		for(int i=0; i < live.length; i++)
			aimed |= live[i] && type[i] < 5 && Math.abs(pos[i][1] + 2 - ship[1] - step * 4) < 8;
		assertTrue("step " + step, aimed);
		// No shot is in slots 7 to 9.
		for(int i=7; i < 10; i++)
			assertFalse(shots[i]);
	}
	
	@Test
	public void softKeyPausesAndResumes() throws Exception
	{
		start(null);
		final BattleScene b = startBattle();
		waitPlaying(b);
		// -6 pauses: the HUD's center label shows frame 5 and the player stops at PREFETCHED.
		press(-6);
		ticks(1);
		Object hud = get(b, "hud");
		assertTrue(visible(hud, "centerLabel", 0));
		assertEquals(5, item(handle(hud, "centerLabel", 0)).frame);
		assertEquals(300, playerState());
		// layers is the live layerX array, so the text taken before and after three steps compares
		// enemy positions and layer offsets while the game is paused.
		int[] layers = (int[]) get(b, "layerX");
		String before = Arrays.deepToString((int[][]) get(b, "enemyPositions")) + Arrays.toString(layers);
		ticks(3);
		assertEquals(before, Arrays.deepToString((int[][]) get(b, "enemyPositions")) + Arrays.toString(layers));
		// A second -6 resumes, with song 1 STARTED.
		press(-6);
		assertEquals(1, manager.music.getCurrentSong());
		assertEquals(400, playerState());
		ticks(2);
		assertFalse(visible(hud, "centerLabel", 0));
		// before ends with the paused layerX text, so a different ending shows the layers scroll
		// again after resuming.
		assertFalse(before.endsWith(Arrays.toString(layers)));
	}
	
	@Test
	public void enemyShotTakesAFreeEntryOfTheBulletPool() throws Exception
	{
		start(null);
		BattleScene b = startBattle();
		waitPlaying(b);
		// The game is paused so the bullet pool can be rewritten while the loop leaves it alone.
		press(-6);
		ticks(1);
		//entry 0 was removed before entry 1, which still stands in flight
		boolean[] active = (boolean[]) get(b, "bulletActive");
		// Entry 1 alone is active with zero velocity, leaving entry 0 free below it, and
		// bulletCount is set to match.
		Arrays.fill(active, false);
		active[1] = true;
		((int[][]) get(b, "bulletPos"))[1] = new int[] {100, 100};
		((int[][]) get(b, "bulletVel"))[1] = new int[] {0, 0};
		set(b, "bulletCount", 1);
		//a type 1 enemy in range to fire
		int shooter = placeEnemy(b, 1, 100, 40);
		((boolean[]) get(b, "enemyCanFire"))[shooter] = true;
		// Two rounds of ammo, so the drop to 1 shows a single shot.
		int[] ammo = (int[]) get(b, "enemyAmmo");
		ammo[shooter] = 2;
		// Two loop steps unpaused let the shooter fire before -6 pauses the game again.
		press(-6);
		ticks(2);
		press(-6);
		ticks(1);
		//one shot, after which the shorter range stops it
		assertEquals(1, ammo[shooter]);
		// bulletCount must equal the number of active entries, and entry 1 must keep its place, so
		// the new shot went into a free entry.
		int count = 0;
		for(int i=0; i < active.length; i++)
			count += active[i] ? 1 : 0;
		assertEquals(count, num(b, "bulletCount"));
		assertEquals("[100, 100]", Arrays.toString(((int[][]) get(b, "bulletPos"))[1]));
	}
	
	@Test
	public void stagesEndWithSealAndHighScores() throws Exception
	{
		start(null);
		final BattleScene b = startBattle();
		waitPlaying(b);
		for(int stage = 1; stage <= 3; stage++)
		{
			// The loop waits for phase 2, then moves phaseStart 250 s back; the test takes phase 0
			// as the boss fight.
			waitFor(new Check() { public boolean met() throws Exception { return num(b, "phase") == 2; } });
			//the ship is kept alive through the three fights
			set(b, "lives", 2);
			set(b, "phaseStart", Long.valueOf(System.currentTimeMillis() - 250000));
			waitFor(new Check() { public boolean met() throws Exception
			{
				return num(b, "phase") == 0;
			} });
			// stage counts from 1, and the boss fight plays song 2.
			assertEquals(stage, num(b, "stage"));
			assertTrue(visible(b, "bossSprite", 0));
			assertEquals(2, manager.music.getCurrentSong());
			if(stage == 1)
			{
				//touching the boss costs one life and 100 hit points once, not each tick of the crash
				waitPlaying(b);
				set(b, "lives", 2);
				int hp = num(b, "bossHp");
				int[] boss = ((int[][]) get(b, "bossPos"))[0];
				int[] ship = ((int[][]) get(b, "playerPos"))[0];
				// Setting the ship 30 px in from the boss's corner puts the two in contact.
				ship[0] = boss[0] + 30;
				ship[1] = boss[1] + 30;
				waitFor(new Check() { public boolean met() throws Exception { return num(b, "lives") < 2; } });
				assertTrue(((Boolean) get(b, "bossMode")).booleanValue());
				assertTrue(num(b, "bossHp") > hp - 200);
			}
			if(stage == 3)
			{
				//while a small ship flies, a shot at the boss still hits it
				waitFor(new Check() { public boolean met() throws Exception { return num(b, "bossPhase") == 2; } });
				((int[]) get(b, "enemyTimer"))[placeEnemy(b, 4, 1700, 10)] = 1000;
				// A type 4 enemy is placed at x 1700 with its timer at 1000, and a player shot is
				// set on the boss's corner; bossHp must drop within two steps.
				int hp = num(b, "bossHp");
				int[] boss = ((int[][]) get(b, "bossPos"))[0];
				((int[][]) get(b, "shotPos"))[0] = new int[] {boss[0] + 5, boss[1] + 5};
				((boolean[]) get(b, "shotAlive"))[0] = true;
				ticks(2);
				assertTrue(num(b, "bossHp") < hp);
			}
			set(b, "bossHp", 1);
			// With bossHp at 1, -5 is pressed whenever no bomb is active until bossMode clears.
			waitFor(new Check() { public boolean met() throws Exception
			{
				if(!((Boolean) get(b, "bombActive")).booleanValue())
					press(-5);
				return !((Boolean) get(b, "bossMode")).booleanValue();
			} });
			// Beating the boss raises stage by one and hides the boss sprite.
			assertEquals(stage + 1, num(b, "stage"));
			assertFalse(visible(b, "bossSprite", 0));
		}
		// After the third boss the seal sprite shows, and then the high-score scene gets the
		// manager's final score.
		waitFor(new Check() { public boolean met() throws Exception { return visible(b, "sealSprite", 0); } });
		waitHighScores();
		assertEquals(manager.getScore(), num(manager.highScoreScene, "newScore"));
		assertTrue(manager.getScore() >= 111000);
	}
	
	@Test
	public void gameOverHandsScoreToHighScores() throws Exception
	{
		start(RECORDS);
		BattleScene b = startBattle();
		// loseLastLife sets lives to 0 and rams until lives go negative; score is then set to 80.
		loseLastLife(b);
		set(b, "score", 80);
		ticks(1);
		Object hud = get(b, "hud");
		assertTrue(visible(hud, "centerLabel", 0));
		// Frame 3 of the center label and song 4 mark game over.
		assertEquals(3, item(handle(hud, "centerLabel", 0)).frame);
		assertEquals(4, manager.music.getCurrentSong());
		waitHighScores();
		HighScoreScreen h = manager.highScoreScene;
		assertEquals(80, num(h, "newScore"));
		//80 does not place: the table shows at once
		assertEquals(1, num(h, "phase"));
		// rowSprites follow the stored order, score then name.
		assertEquals("    1500", text(h, "rowSprites", 0));
		assertTrue(visible(h, "rowSprites", 0));
		// The high-score background gets handle 2, the first one past the two items kept from
		// start-up, so the battle's items were freed.
		assertEquals(2, handle(h, "backgroundSprite", 0));
		// A score that does not place leaves the record unchanged.
		assertEquals(RECORDS, canvas.loadStore("SB_RS"));
	}
	
	@Test
	public void highScoreEntrySavesNameAndShowsItInTopFive() throws Exception
	{
		start(RECORDS);
		BattleScene b = startBattle();
		// 600 falls between DEF's 900 and GHI's 500, so the scene opens in entry phase 0.
		loseLastLife(b);
		set(b, "score", 600);
		waitHighScores();
		final HighScoreScreen h = manager.highScoreScene;
		assertEquals(0, num(h, "phase"));
		assertTrue(visible(h, "letterSprites", 0));
		// Each letter starts at 91, one past 'Z' in ASCII; holding -2 changes letter 0 until it
		// leaves that value, landing at 'B' or below.
		final int[] letters = (int[]) get(h, "letters");
		canvas.keyPressed(-2);
		waitFor(new Check() { public boolean met() { return letters[0] != 91; } });
		canvas.keyReleased(-2);
		assertTrue(letters[0] <= 'B');
		// -4 moves the cursor right; holding -1 on letter 1 lands at 'Y' or above, and -3 moves
		// the cursor back to 0.
		press(-4);
		canvas.keyPressed(-1);
		waitFor(new Check() { public boolean met() { return letters[1] != 91; } });
		canvas.keyReleased(-1);
		assertTrue(letters[1] >= 'Y');
		press(-3);
		assertEquals(0, num(h, "cursorIndex"));
		// -4 then -5 bring the cursor to index 2; that letter is never changed and appears in the
		// saved name as '_'.
		press(-4);
		press(-5);
		assertEquals(2, num(h, "cursorIndex"));
		String name = "" + (char) letters[0] + (char) letters[1] + "_";
		// -5 on the last letter saves: the new row takes third place, GHI and JKL move down and
		// MNO drops out, keeping 60 characters.
		press(-5);
		String saved = canvas.loadStore("SB_RS");
		assertEquals(60, saved.length());
		assertEquals("    1500\nABC     900\nDEF     600\n" + name + "     500\nGHI     300\nJKL", saved);
		assertEquals(1, num(h, "phase"));
		// rowSprites index 5 is the third record's name.
		assertEquals(name, text(h, "rowSprites", 5));
		assertTrue(visible(h, "rowSprites", 5));
		// -5 leaves for the menu.
		press(-5);
		waitFor(new Check() { public boolean met() { return onMenu(); } });
		MenuScreen m = manager.titleScene;
		// The menu panel taking handle 2, with no frame sets left, shows the high-score scene's
		// items were freed.
		assertEquals(2, handle(m, "panelId", 0));
		assertEquals(0, ((Vector) get(canvas, "frameSets")).size());
		press(-2);
		press(-5);
		// The top-five panel reads the new record: textIds 4 and 5 are the third entry.
		assertEquals("     600", text(m, "textIds", 4));
		assertEquals(name, text(m, "textIds", 5));
	}
	
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		start(null);
		// Up from the first item selects the last, exit; -5 on it ends the MIDlet, after which
		// MicroEmulator has no context for it.
		press(-1);
		press(-5);
		waitFor(new Check() { public boolean met() { return MIDletBridge.getMIDletContext(app) == null; } });
		assertNull(MIDletBridge.getMIDletContext(app));
	}
}
