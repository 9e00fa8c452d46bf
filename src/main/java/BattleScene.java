/*
 * Runs the side-scrolling battle: the constructor loads the images, sprite pools and HUD up front,
 * update() advances one tick, and keyPressed() and keyReleased() only set flags. After its banner
 * checks, update() runs these steps in order: scroll the background, resolve collisions, move the
 * boss, spawn and move enemies, move and fire the player, and advance all shots. State sits in
 * parallel fixed-size arrays: 15 enemy slots that also hold crash explosions and the power-up, 30
 * enemy bullets and 10 player shots. phase goes 2, 1, 0 as a boss arrives, and back to 2 when its
 * explosions end.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Main battle screen: the player ship and its shots, the enemy waves, the
 * three stage bosses, enemy bullets, the HUD and the scrolling background
 * layers.
 */
class BattleScene implements ParamTable {

    // --- external references ------------------------------------------------

    Renderer renderer;
    /**
     * Read and written directly: loadProgress during loading, currentState and needsRefresh on
     * entry and exit, and soundOn, the music player and musicStarted, which every music start and
     * stop here keeps in step.
     */
    SceneManager sceneManager;
    /**
     * Taken from the renderer; playerDied() passes it signal 1000 each time the ship is hit.
     */
    private PrjStart app;

    // Resource mark taken after loading; released again when the battle ends
    // (see gameOver()).
    int resourceMark;

    // Upper bound for the power-up drop roll in onEnemyHit().
    private short hitChance = 1;

    // --- background layers --------------------------------------------------
    //
    //   layer 0 : backgroud00
    //   layer 1 : backgroud03
    //   layer 2 : backgroud04, bobs up and down
    //   layer 3 : backgroud01
    //   layer 4 : backgroud01
    //   layer 5 : backgroud02, ground shown for the stage 3 boss

    private int[] bgLayers = new int[6];

    // 2 = normal waves, 1 = boss entering, 0 = boss fight.
    private int phase;

    // Y positions of the background layers.
    private int[] layerTops = new int[6];

    // X positions of the background layers; layers 1 to 4 are kept in
    // tenths of a pixel.
    private int[] layerX = new int[6];

    // +1 or -1 — bobs layer 2 up and down.
    private int layerDir;

    // Seal image shown after the third boss is beaten.
    private int sealSprite;

    // --- sprite frame sequences --------------------------------------------

    // Crash animation frames: /enemy/enemy_crash_0?.png
    private int crashFrames;

    // Power-up frames: /Player/power0?.png
    private int powerFrames;

    // Player missile frames: /Player/player_missile_0?.png
    private int playerMissileFrames;

    // Player ship frames: /Player/player.png
    private int playerFrames;

    // Bomb explosion frames: /Player/bomb00?.png
    private int bombFrames;

    // Player and bomb sprite handles.
    private int playerSprite;
    /**
     * Shown only while bombActive; updateBullets() ends the bomb once its frame index reaches 3,
     * the last of the four loaded bomb frames.
     */
    private int bombSprite;

    // Player position.
    private int[][] playerPos = new int[1][2];

    // Player visibility; toggled every tick while the ship flies in.
    private boolean playerVisible;

    // The main gun fires while true.
    private boolean shooting;

    // Enables the secondary shots (slots 5 to 9).
    private boolean secondaryReady;

    // True once the power-up has been collected; the secondary shots then
    // become homing missiles.
    private boolean poweredUp;

    // 0 = flying in after a (re)spawn, 1 = in play and hittable, 2 = crashed.
    private byte shipState;

    // Vertical step of each homing missile (slots 5 and 6).
    private int[] missileVy = new int[5];

    // Ticks each homing missile has flown; it only steers during the first
    // four.
    private byte[] missileTicks = new byte[5];

    // Start time of the current fly-in or crash sequence.
    private long lastHitTime;

    // Lives left; the game ends below zero.
    private int lives;

    // 0 = flying in, 1 = playing, 2 = crash animation.
    private int deathStage;

    // --- player shots -------------------------------------------------------

    // Shot sprites: 0..4 main gun, 5..9 secondary shots.
    private int[] shotSprites = new int[10];

    // Whether each shot is in flight.
    private boolean[] shotAlive = new boolean[10];

    // Current screen position of each shot.
    private int[][] shotPos = new int[10][2];

    // Set when a secondary shot is launched.
    private boolean[] shotStarted = new boolean[10];

    // Full-screen white rectangle, created hidden.
    private int overlayLayer;

    // --- bombs --------------------------------------------------------------

    // Bombs left (3 per life).
    private int bombsLeft;

    // Time the last bomb was triggered.
    private long bombStart;

    // --- enemies ------------------------------------------------------------

    // Frames for the enemy ships: /enemy/enemy_?.png
    private int enemyFrames;

    // Frames for the enemy bullets: /enemy/enemy_missile0?.png
    private int missileFrames;

    // Enemy sprite handles.
    private int[] enemyShips = new int[15];

    // Enemy kind: 0..4 ships, 5 unused slot, 6 crashing, 7 power-up.
    private int[] enemyType = new int[15];

    // Shots left for each enemy; also scales the zone in which it fires.
    private int[] enemyAmmo = new int[15];

    // Whether each enemy slot is in use.
    private boolean[] enemyLive = new boolean[15];

    // Centre line of the zigzagging enemies.
    private int[] enemyHomeY = new int[15];

    // Enemy positions; type 4 keeps X in tenths of a pixel.
    private int[][] enemyPositions = new int[15][2];

    // Per-enemy velocity vector (dx, dy).
    private int[][] enemyVelocity = new int[15][2];

    // Hit points of a live enemy; time of death for crashing enemies and
    // power-ups.
    private int[] enemyTimer = new int[15];

    // Whether this enemy may shoot at all.
    private boolean[] enemyCanFire = new boolean[15];

    // --- enemy bullet pool --------------------------------------------------

    private int[] bulletSprites = new int[30];
    /**
     * The kind is also the sprite frame shown, and it picks the hit test in checkCollisions().
     * Kinds 0 and 1 test the sprite box as placed and stay in flight after a hit; kind 2 is tested
     * 2 px right and down and is removed.
     */
    private int[] bulletKind = new int[30];          // bullet sub-type
    /**
     * Entries must stay in step with bulletCount: each spawn sets one and increments it, and
     * removeBullet() clears one and decrements it. The enemy free-entry searches in spawnOrFire()
     * have no bound of their own, so they rely on the count guards before them.
     */
    private boolean[] bulletActive = new boolean[30];
    /**
     * Whole pixels; parked at (-100, -100) while inactive.
     */
    private int[][] bulletPos = new int[30][2];
    /**
     * Added once per tick in updateBullets(); a bullet is removed once it is more than 10 px past
     * the top or left edge, or 20 px past the bottom or right edge.
     */
    private int[][] bulletVel = new int[30][2];

    // --- boss ---------------------------------------------------------------

    // Boss image handle.
    private int bossSprite;

    // Movement step of the current boss.
    private int bossPhase;

    // Remaining boss hit points.
    private int bossHp;

    // Boss position and velocity.
    private int[][] bossPos = new int[1][2];
    /**
     * Whole pixels per tick, chosen by the current step in moveBoss() and added at its end.
     */
    private int[][] bossVel = new int[1][2];

    // Set on boss step changes and when the last enemy bullet is removed.
    private boolean bossTransition;

    // Time the current boss step started.
    private long bossPhaseTime;

    // HUD showing lives, bombs, score and the stage banners.
    private HudOverlay hud;

    // Current stage, 1 to 3; 4 once the last boss is beaten.
    private int stage;

    // Reset with each new game.
    private int killCount;

    // Number of enemy slots in use.
    private int activeEnemies;

    // How many enemies may be on screen at once.
    private int maxEnemies;

    // Number of enemy bullets in flight.
    private int bulletCount;

    // True from the moment the boss is due until it is beaten.
    private boolean bossMode;

    // Position in ParamTable.entries for the next spawn.
    private int spawnIndex;

    // --- input flags --------------------------------------------------------

    private boolean moveUp;
    /**
     * Set by keyPressed() and cleared by keyReleased() and resetGame(). movePlayer() moves the
     * ship 7 px per tick for each flag that is set, so opposite flags cancel out.
     */
    private boolean moveDown;
    private boolean moveLeft;
    private boolean moveRight;
    /**
     * True from the bomb key until the bomb animation reaches its last frame. While it is true,
     * checkCollisions() destroys enemies and bullets and hurts the boss on every tick.
     */
    private boolean bombActive;

    // Start time of the current banner or transition.
    private long phaseStart;

    // Time of the current tick (millis).
    private long now;

    // Game logic runs while true.
    private boolean running;

    // True while the game is paused.
    private boolean paused;

    // Player score.  Awarded per enemy destroyed (see onEnemyHit).
    private int score;

    // How long the current banner is shown, in ms.
    private int phaseDuration;

    private boolean ready = true;

    // =====================================================================
    // CONSTRUCTION
    // =====================================================================

    /**
     * Loads every image and sprite, reporting the loading progress to the
     * scene manager as it goes.
     */
    public BattleScene(Renderer renderer, SceneManager sceneManager) {
        this.renderer = renderer;
        this.sceneManager = sceneManager;
        this.app = renderer.getMidlet();

        renderer.setFrameDelay(100);

        // Build the file-name arrays for the frame sequences.
        String[] playerPaths = new String[1];
        String[] missilePaths = new String[3];
        String[] crashPaths = new String[2];
        String[] bombPaths = new String[4];
        String[] powerPaths = new String[2];
        String[] enemyPaths = new String[5];
        String[] enemyMissilePaths = new String[3];

        // One loop fills all seven path arrays, and each guard matches its array's length. For
        // example, the crash and power-up arrays get indices 0 and 1, the bomb array gets 0 to 3,
        // and the enemy array gets all five.
        for (int idx = 0; idx < 5; idx++) {
            if (idx < 2) {
                crashPaths[idx] = "/enemy/enemy_crash_0" + idx + ".png";
                powerPaths[idx] = "/Player/power0" + idx + ".png";
            }
            if (idx < 3) {
                enemyMissilePaths[idx] = "/enemy/enemy_missile0" + idx + ".png";
                missilePaths[idx] = "/Player/player_missile_0" + idx + ".png";
            }
            if (idx < 4) {
                bombPaths[idx] = "/Player/bomb00" + idx + ".png";
            }
            if (idx < 1) {
                playerPaths[idx] = "/Player/player.png";
            }
            enemyPaths[idx] = "/enemy/enemy_" + idx + ".png";
        }

        // ---- First background layers
        this.sceneManager.loadProgress = 10;
        // Layers are created hidden. setVisible() later shows layers 0 to 4 together, and layer 5
        // only appears during the stage 3 boss entry.
        bgLayers[0] = renderer.addImage(0, 0, "/BG/backgroud00.png");
        renderer.setImageVisible(bgLayers[0], false);
        bgLayers[1] = renderer.addImage(0, 0, "/BG/backgroud03.png");
        renderer.setImageVisible(bgLayers[1], false);

        // ---- Boss image, enemies and enemy bullets
        this.sceneManager.loadProgress = 20;
        // The boss image starts hidden, 100 px above the screen; setBossStage() swaps in the right
        // image and position when a fight begins.
        bossPos[0][0] = 0;
        bossPos[0][1] = -100;
        bossSprite = renderer.addImage(bossPos[0][0], bossPos[0][1], "/enemy/boss01.png");
        renderer.setImageVisible(bossSprite, false);

        enemyFrames = renderer.loadFrames(enemyPaths);
        missileFrames = renderer.loadFrames(enemyMissilePaths);
        // A single loop over the 30 bullet entries also sets up the 15 enemy slots on its first 15
        // passes. Each slot starts as type 5 with ammo -1, parked at (-100, -100), which is the
        // same state clearEnemies() restores.
        for (int idx = 0; idx < bulletSprites.length; idx++) {
            if (idx < enemyShips.length) {
                enemyType[idx] = 5;             // unused slot
                this.enemyAmmo[idx] = -1;
                enemyLive[idx] = false;
                enemyHomeY[idx] = 0;
                enemyPositions[idx][0] = -100;
                enemyPositions[idx][1] = -100;
                enemyVelocity[idx][0] = 0;
                enemyVelocity[idx][1] = 0;
                enemyCanFire[idx] = false;

                enemyShips[idx] = renderer.addSprite(enemyPositions[idx][0], enemyPositions[idx][1], enemyFrames, 0);
                renderer.setSpriteVisible(enemyShips[idx], enemyLive[idx]);
            }

            bulletKind[idx] = 1;
            bulletActive[idx] = false;

            bulletPos[idx][0] = -100;
            bulletPos[idx][1] = -100;
            bulletVel[idx][0] = 0;
            bulletVel[idx][1] = 0;

            bulletSprites[idx] = renderer.addSprite(bulletPos[idx][0], bulletPos[idx][1], missileFrames, 0);
            renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
        }

        // ---- Player frames and player shots
        this.sceneManager.loadProgress = 40;
        crashFrames = renderer.loadFrames(crashPaths);
        powerFrames = renderer.loadFrames(powerPaths);
        playerMissileFrames = renderer.loadFrames(missilePaths);
        playerFrames = renderer.loadFrames(playerPaths);

        // Main gun slots 0 to 4 and secondary slots 5 to 9 share the missile frames and start
        // hidden at (0, 0).
        for (int idx = 0; idx < 5; idx++) {
            shotPos[idx][0] = 0;
            shotPos[idx][1] = 0;
            shotAlive[idx] = false;
            shotStarted[idx] = false;
            shotSprites[idx] = renderer.addSprite(shotPos[idx][0], shotPos[idx][1], playerMissileFrames, 0);
            renderer.setSpriteVisible(shotSprites[idx], shotAlive[idx]);
        }
        for (int idx = 5; idx < 10; idx++) {
            shotPos[idx][0] = 0;
            shotPos[idx][1] = 0;
            shotAlive[idx] = false;
            shotStarted[idx] = false;
            shotSprites[idx] = renderer.addSprite(shotPos[idx][0], shotPos[idx][1], playerMissileFrames, 0);
            renderer.setSpriteVisible(shotSprites[idx], shotAlive[idx]);
            // Secondary shots start on frame 2
            renderer.setSpriteFrame(shotSprites[idx], 2);
        }

        // ---- Player ship and remaining background layers
        this.sceneManager.loadProgress = 60;

        // The ship starts hidden at (0, 0); resetGame() then moves it off the left edge for its
        // first fly-in.
        playerPos[0][0] = 0;
        playerPos[0][1] = 0;
        playerVisible = false;
        shooting = false;
        deathStage = 0;
        playerSprite = renderer.addSprite(playerPos[0][0], playerPos[0][1], playerFrames, 0);
        renderer.setSpriteVisible(playerSprite, playerVisible);

        // Layers 3 and 4 load the same image so that they can tile end to end while scrolling.
        bgLayers[2] = renderer.addImage(0, 0, "/BG/backgroud04.png");
        renderer.setImageVisible(bgLayers[2], false);
        bgLayers[3] = renderer.addImage(0, 0, "/BG/backgroud01.png");
        renderer.setImageVisible(bgLayers[3], false);
        bgLayers[4] = renderer.addImage(0, 0, "/BG/backgroud01.png");
        renderer.setImageVisible(bgLayers[4], false);
        bgLayers[5] = renderer.addImage(0, 0, "/BG/backgroud02.png");
        renderer.setImageVisible(bgLayers[5], false);

        // ---- Initial game state, overlay, bomb and seal
        this.sceneManager.loadProgress = 80;

        // resetGame() must come after the loading above: it reads the image sizes of layers 3 and
        // 4 and, through resetPlayer(), the player sprite size.
        resetGame();

        // Applies the positions resetGame() computed. Until updateBackground() runs, layers 1 to 4
        // are placed with the raw layerX value, not divided by 10, so layer 4 starts far off the
        // right edge.
        for (int idx = 0; idx < 6; idx++) {
            renderer.setImagePosition(bgLayers[idx], layerX[idx], layerTops[idx]);
        }

        overlayLayer = renderer.addRect(0, 0, renderer.getWidth(), renderer.getHeight(), 255, 255, 255);
        renderer.setRectVisible(overlayLayer, false);

        bombFrames = renderer.loadFrames(bombPaths);
        // The bomb sprite is given animation delay 100 from the start, but it stays hidden until
        // updateBombSprite() shows it.
        bombSprite = renderer.addSprite(0, 0, bombFrames, 100);
        renderer.setSpriteVisible(bombSprite, false);

        sealSprite = renderer.addImage(0, 0, "/Interface/seal.png");
        renderer.setImageVisible(sealSprite, false);

        // ---- HUD
        this.hud = new HudOverlay(renderer);

        this.sceneManager.loadProgress = 100;
        // The mark is taken only after the HUD and every image have been loaded; gameOver() hands
        // it back to the renderer.
        resourceMark = renderer.markResources();

        // Switches the scene manager to state 1 and asks for a refresh; gameOver() later sets
        // state 2 the same way.
        this.sceneManager.currentState = 1;
        this.sceneManager.needsRefresh = true;
    }

    // =====================================================================
    // STATE RESET
    // =====================================================================

    public void resetGame() {
        // Layer 4 starts one image width to the right of layer 3, both in tenths, so the two
        // copies of one image scroll as a single strip. Layer 2 starts at 39, so its bob begins at
        // once.
        layerX[4] = renderer.getImageWidth(bgLayers[4]) * 10;
        layerTops[2] = 39;
        layerTops[3] = renderer.getHeight() - renderer.getImageHeight(bgLayers[3]);
        layerTops[4] = renderer.getHeight() - renderer.getImageHeight(bgLayers[4]);
        layerDir = 1;
        bombStart = 0L;
        spawnIndex = 0;
        activeEnemies = 0;
        // computeSpawnLimit() can switch bossMode on by itself; the reset a few lines below turns
        // it off again.
        maxEnemies = computeSpawnLimit();
        killCount = 0;
        score = 0;
        // Lives start at 2 and the game ends only when they drop below 0, so the player gets three
        // ships.
        bombsLeft = 3;
        phase = 2;
        lives = 2;
        bulletCount = 0;
        stage = 1;
        moveRight = false;
        moveLeft = false;
        moveDown = false;
        moveUp = false;
        bombActive = false;
        bossMode = false;
        // The tick time is read before resetPlayer() so that the 3 s fly-in counts from this
        // moment.
        now = renderer.getTime();
        resetPlayer();
        // The first stage banner lasts 2000 ms from phaseStart, which setVisible() sets when the
        // scene is shown.
        phaseDuration = 2000;
        running = true;
        paused = false;
    }

    // =====================================================================
    // MAIN GAME LOOP TICK
    // =====================================================================

    /**
     * One frame of game logic: shows the pause, game-over, stage or boss
     * banners while they are due, otherwise advances the battle.
     */
    public void update() {
        // now is the only clock for the tick: every timer and every modulo-based rate below reads
        // this one value.
        now = renderer.getTime();

        // While paused, only the pause banner (HUD value 5) is shown and nothing else changes;
        // keyPressed() clears the flag.
        if (paused) {
            hud.showCenterValue(5, paused);
            return;
        }

        // Inside the banner window the game logic below still runs while running is true, but the
        // main gun is held off on each of these ticks.
        if (now - phaseStart < phaseDuration) {
            // Banner time — the main gun is off
            shooting = false;

            // After the last life is lost, the logic stops and HUD value 3 shows for the 4500 ms
            // phaseDuration that movePlayer() set.
            if (lives < 0) {
                running = false;
                hud.showCenterValue(3, true);
            } else if (stage > 3) {
                // Final boss defeated — display the seal.
                shooting = false;
                // After the third boss, the HUD, ship, shots and enemies are hidden and only the
                // seal is shown until the banner time ends.
                hud.setAllVisible(false);
                hud.setBombs(0);
                hud.setScore(0);
                playerVisible = false;
                renderer.setSpriteVisible(playerSprite, playerVisible);
                for (int idx = 0; idx < shotSprites.length; idx++) {
                    shotAlive[idx] = false;
                    renderer.setSpriteVisible(shotSprites[idx], shotAlive[idx]);
                }
                for (int idx = 0; idx < enemyShips.length; idx++) {
                    enemyLive[idx] = false;
                    renderer.setSpriteVisible(enemyShips[idx], enemyLive[idx]);
                }
                running = false;
                renderer.setImageVisible(sealSprite, true);
            } else if (shipState != 2) {
                // Stage banners are skipped while the ship is crashing. Stage 1 shows HUD value 0
                // throughout; later stages show value 4 for the first half and then stage minus 1.
                // With 2000 ms, stage 2 shows value 4 for 1000 ms and value 1 after that.
                if (stage == 1) {
                    hud.showCenterValue(stage - 1, true);
                } else if (now - phaseStart < phaseDuration / 2) {
                    hud.showCenterValue(4, true);
                } else {
                    hud.showCenterValue(stage - 1, true);
                }
            }
        } else {
            // Banner over — leave once the game has ended, otherwise play on.
            if (stage > 3 || lives < 0) {
                // When the banner after the last life or after the final boss runs out, the scene
                // is left through gameOver().
                running = false;
                shooting = false;
                gameOver();
            } else {
                // Outside banner time the main gun is switched back on every tick, so shooting =
                // false set elsewhere holds only until the next tick outside a banner.
                shooting = true;
                running = true;
                hud.showCenterValue(stage, false);
            }
        }

        // This returns early only after the game-over or seal path, or while pausing has cleared
        // running.
        if (!running) {
            return;
        }

        // Start the stage music if it is not playing yet.
        if (sceneManager.soundOn && !sceneManager.musicStarted) {
            // musicStarted is set after each play() and cleared by resetMusic().
            sceneManager.music.play(1, -1);
            sceneManager.musicStarted = true;
        }

        // The order matters. updateBackground() can move phase from 1 to 0, collisions are tested
        // against the positions from the previous tick, and the boss moves only when bossMode is
        // on and the waves are over (phase 1 or 0).
        updateBackground();
        checkCollisions();
        if (bossMode && phase < 2) {
            updateBoss();
        }
        updateEnemySprites();
        movePlayer();
        updateBullets();
        hud.setScore(score);
    }

    // =====================================================================
    // INPUT
    // =====================================================================

    public void keyPressed(int key) {
        // While paused, every key is ignored except soft-left -6, which resumes.
        if (!paused) {
            switch (key) {
                case -6:
                    // SOFT_LEFT — pause.
                    paused = true;
                    // Pausing stops the music without clearing musicStarted; the resume branch
                    // below restarts the same track.
                    running = false;
                    sceneManager.music.stop();
                    break;

                case -5: // FIRE
                case Canvas.KEY_NUM5:
                    // A bomb starts only when bombs are left, none is already running and the game
                    // is not lost. The bomb is counted off in updateBullets() when its animation
                    // ends, not here.
                    if (bombsLeft > 0 && !bombActive && lives >= 0) {
                        bombActive = true;
                        bombStart = now;
                        updateBombSprite();
                    }
                    break;

                case -4: // RIGHT
                case Canvas.KEY_NUM6:
                    moveRight = true;
                    break;
                case -3: // LEFT
                case Canvas.KEY_NUM4:
                    moveLeft = true;
                    break;
                case -2: // DOWN
                case Canvas.KEY_NUM8:
                    moveDown = true;
                    break;
                case -1: // UP
                case Canvas.KEY_NUM2:
                    moveUp = true;
                    break;
                // Number keys 1, 3, 7 and 9 set two direction flags at once for diagonal moves.
                case Canvas.KEY_NUM1:
                    moveUp = true;
                    moveLeft = true;
                    break;
                case Canvas.KEY_NUM3:
                    moveUp = true;
                    moveRight = true;
                    break;
                case Canvas.KEY_NUM7:
                    moveDown = true;
                    moveLeft = true;
                    break;
                case Canvas.KEY_NUM9:
                    moveDown = true;
                    moveRight = true;
                    break;
                default:
                    break;
            }
        } else if (key == -6) {
            // Resume from pause
            paused = false;
            running = true;
            // Tracks 1 and 2, the stage and boss tracks, loop forever (-1); any other track
            // resumes for a single play.
            int track = sceneManager.music.getCurrentSong();
            int loopCount = 1;
            if (track == 1 || track == 2) {
                loopCount = -1;
            }
            sceneManager.music.play(track, loopCount);
            sceneManager.musicStarted = true;
        }
    }

    public void keyReleased(int key) {
        // A diagonal release clears both of its flags, so releasing 1 while 4 is still held also
        // stops the left move until 4 is pressed again.
        switch (key) {
            case -4: // RIGHT
            case Canvas.KEY_NUM6:
                moveRight = false;
                break;
            case -3: // LEFT
            case Canvas.KEY_NUM4:
                moveLeft = false;
                break;
            case -2: // DOWN
            case Canvas.KEY_NUM8:
                moveDown = false;
                break;
            case -1: // UP
            case Canvas.KEY_NUM2:
                moveUp = false;
                break;
            case Canvas.KEY_NUM1:
                moveUp = false;
                moveLeft = false;
                break;
            case Canvas.KEY_NUM3:
                moveUp = false;
                moveRight = false;
                break;
            case Canvas.KEY_NUM7:
                moveDown = false;
                moveLeft = false;
                break;
            case Canvas.KEY_NUM9:
                moveDown = false;
                moveRight = false;
                break;
            default:
                break;
        }
    }

    // =====================================================================
    // TRANSITION / GAME OVER
    // =====================================================================

    /** Leaves the battle, hands the score to the scene manager and frees the loaded resources. */
    public void gameOver() {
        // setVisible(false) hides layers 0 to 4 and the HUD, and it also restarts phaseStart.
        setVisible(false);
        sceneManager.setScore(score);
        // The music stops and musicStarted is cleared before the scene manager moves to state 2.
        resetMusic();
        sceneManager.currentState = 2;
        sceneManager.needsRefresh = true;
        // Hands back the mark taken at the end of the constructor.
        renderer.releaseResources(resourceMark);
        System.gc();
    }

    // =====================================================================
    // LAYER / HUD VISIBILITY
    // =====================================================================

    public void setVisible(boolean visible) {
        // Restarting phaseStart here times the first stage banner and the stage 1 spawn levels in
        // computeSpawnLimit(). Layer 5 is left out; only updateBackground() shows it.
        phaseStart = renderer.getTime();
        for (int idx = 0; idx < 5; idx++) {
            renderer.setImageVisible(bgLayers[idx], visible);
        }
        hud.setAllVisible(visible);
        hud.setLife(lives);
        hud.setBombs(bombsLeft);
        hud.setScore(score);
    }

    // =====================================================================
    // ENEMY HIT / DEATH
    // =====================================================================

    /**
     * Called when enemy {@code idx} is destroyed.  Awards score during the
     * normal waves, then turns the slot into either a power-up or a crash
     * animation.
     */
    private void onEnemyHit(int idx) {
        // Score counts only during the normal waves. Explosions placed in slots during a boss
        // fight also pass through here but earn nothing, and types 5 to 7 earn nothing in any
        // phase.
        if (phase == 2) {
            switch (enemyType[idx]) {
                case 0: score += 100; break;
                case 1: score += 30;  break;
                case 2: score += 15;  break;
                case 3: score += 10;  break;
                case 4: score += 5;   break;
                default: break;
            }
        }

        // Type 4 keeps X in tenths of a pixel; convert it back.
        if (enemyType[idx] == 4) {
            // This must happen before the slot's type changes, because type 6 and 7 slots are read
            // in whole pixels afterwards.
            enemyPositions[idx][0] /= 10;
        }

        // Rarely drop the power-up, never during a boss or once collected.
        if (Math.abs(renderer.random(100)) < hitChance && !bossMode && !poweredUp) {
            // The power-up leaves activeEnemies at once, so it never holds back spawning or the
            // boss. The crash branch below is counted off only when its 200 ms animation ends in
            // updateEnemySprites().
            enemyType[idx] = 7;                  // power-up
            enemyAmmo[idx] = -1;
            enemyHomeY[idx] = 0;
            enemyCanFire[idx] = false;
            // Both branches store the tick time truncated to int, and updateEnemySprites()
            // compares it with (int) now.
            enemyTimer[idx] = (int) now;
            renderer.setSpriteFrames(enemyShips[idx], powerFrames);
            // enemyHomeY was just set to 0, so the new animation starts at frame 0, and delay 100
            // then advances it.
            renderer.setSpriteFrame(enemyShips[idx], enemyHomeY[idx]);
            renderer.setSpriteDelay(enemyShips[idx], 100);
            activeEnemies--;
        } else {
            enemyType[idx] = 6;                  // crash animation
            enemyAmmo[idx] = -1;
            enemyHomeY[idx] = 0;
            enemyCanFire[idx] = false;
            enemyTimer[idx] = (int) now;
            renderer.setSpriteFrames(enemyShips[idx], crashFrames);
            renderer.setSpriteFrame(enemyShips[idx], enemyHomeY[idx]);
            renderer.setSpriteDelay(enemyShips[idx], 100);
        }
    }

    /**
     * Called when the player is hit.  Starts the crash animation and
     * signals the application.
     */
    private void playerDied() {
        // deathStage 2 and shipState 2 make the ship unhittable and start the 500 ms crash in
        // movePlayer().
        deathStage = 2;
        shipState = 2;
        // lastHitTime starts the 500 ms crash timer that movePlayer() reads.
        lastHitTime = now;
        shooting = false;
        // The ship plays the enemy crash frames; movePlayer() switches it back to the ship frames
        // when the crash ends.
        renderer.setSpriteFrames(playerSprite, crashFrames);
        renderer.setSpriteFrame(playerSprite, 0);
        renderer.setSpriteDelay(playerSprite, 100);
        app.onSignal(1000);
    }

    private void removeBullet(int idx) {
        // Only the flags and the count change here; each caller hides the sprite itself. When the
        // count reaches 0, bossTransition is set.
        bulletActive[idx] = false;
        bulletCount--;

        if (bulletCount == 0) {
            bossTransition = true;
        }
    }

    /**
     * Freeing a shot re-arms its gun: a main gun slot sets shooting, and a secondary slot sets
     * secondaryReady.
     */
    private void freeShot(int idx) {
        shotAlive[idx] = false;

        // Slots below 5 are the main gun, the rest secondary shots.
        if (idx < 5) {
            shooting = true;
        } else {
            secondaryReady = true;
        }
        renderer.setSpriteVisible(shotSprites[idx], shotAlive[idx]);
    }

    /** Checks every player shot against the box of enemy {@code enemyIdx} and applies the damage. */
    private void checkBulletHits(int enemyIdx, int left, int top, int right, int bottom) {
        // A shot counts when its point lies strictly inside the box horizontally and within 3 px
        // above or below it vertically. Every overlapping shot costs one hit point and is freed,
        // so two shots landing in one tick cost two.
        for (int shot = 0; shot < 10; shot++) {
            if (shotAlive[shot]
                    && top - 3 <= shotPos[shot][1]
                    && bottom + 3 >= shotPos[shot][1]
                    && left < shotPos[shot][0]
                    && right > shotPos[shot][0]) {
                enemyTimer[enemyIdx]--;
                if (enemyTimer[enemyIdx] <= 0) {
                    onEnemyHit(enemyIdx);
                }
                freeShot(shot);
            }
        }
    }

    // =====================================================================
    // COLLISION DETECTION
    // =====================================================================

    private void checkCollisions() {
        // Four corners are filled for each enemy, but only corners 0 and 3 feed checkBulletHits().
        // In the boss branch, box[0] and box[1] hold the boss's top-left and bottom-right instead.
        int[][] box = new int[4][2];

        if (phase == 2) {
            // ---- Normal waves: per-enemy checks ---------------------------
            for (int idx = 0; idx < enemyShips.length; idx++) {
                if (!enemyLive[idx]) {
                    continue;
                }

                // While the bomb runs, each live slot except the power-up goes through
                // onEnemyHit() again on every tick. This includes slots that are already crashing,
                // which restarts their crash time.
                if (bombActive) {
                    if (enemyType[idx] != 7) {
                        // The bomb destroys everything except the power-up
                        enemyTimer[idx] = 0;
                        onEnemyHit(idx);
                    }
                    continue;
                }

                int sx, sy;
                // Type 4 ships keep X in tenths, so their box uses X / 10; every other type is
                // stored in whole pixels.
                if (enemyType[idx] == 4) {
                    sx = enemyPositions[idx][0] / 10;
                    sy = enemyPositions[idx][1];
                } else {
                    sx = enemyPositions[idx][0];
                    sy = enemyPositions[idx][1];
                }
                box[0][0] = sx;
                box[0][1] = sy;
                box[1][0] = sx + renderer.getSpriteWidth(enemyShips[idx]);
                box[1][1] = sy;
                box[2][0] = sx;
                box[2][1] = sy + renderer.getSpriteHeight(enemyShips[idx]);
                box[3][0] = sx + renderer.getSpriteWidth(enemyShips[idx]);
                box[3][1] = sy + renderer.getSpriteHeight(enemyShips[idx]);

                // The power-up is tested against the ship's sprite box in any shipState.
                // Collecting it frees all five secondary slots so they relaunch as homing
                // missiles; the slot already left activeEnemies in onEnemyHit().
                if (enemyType[idx] == 7) {
                    // Power-up collected — switch the secondary shots over.
                    if (collidesPlayer(sx, sy, renderer.getSpriteWidth(enemyShips[idx]), renderer.getSpriteHeight(enemyShips[idx]))) {
                        enemyLive[idx] = false;
                        poweredUp = true;
                        for (int shot = 5; shot < 10; shot++) {
                            freeShot(shot);
                        }
                        break;
                    }
                } else if (enemyType[idx] == 6) {
                    // Already crashing — skip
                } else {
                    // Ramming counts only while shipState is 1. It destroys the enemy whatever
                    // its hit points, and the break ends the scan for this tick.
                    if (shipState == 1 && collidesPlayer(sx, sy, renderer.getSpriteWidth(enemyShips[idx]), renderer.getSpriteHeight(enemyShips[idx]))) {
                        // Player rammed an enemy
                        enemyTimer[idx] = 0;
                        playerDied();
                        onEnemyHit(idx);
                        break;
                    }
                    // Shots are tested only while the enemy still has hit points left.
                    if (enemyTimer[idx] > 0) {
                        checkBulletHits(idx, box[0][0], box[0][1], box[3][0], box[3][1]);
                    }
                }
            }
        } else if (bossMode) {
            // ---- Boss fight -----------------------------------------------
            if (shipState == 1 && playerPos[0][0] + 20 > bossPos[0][0] + renderer.getImageWidth(bossSprite) / 3
                    && (playerPos[0][1] > bossPos[0][1] + 4
                        && playerPos[0][1] < bossPos[0][1] + renderer.getImageHeight(bossSprite) - 4
                        || playerPos[0][1] + 22 > bossPos[0][1] + 4
                        && playerPos[0][1] + 22 < bossPos[0][1] + renderer.getImageHeight(bossSprite))) {
                // Boss body collision
                playerDied();
                // Contact costs the boss 100 hit points as well as the player's life. The player
                // counts as touching, while it can be hit (shipState 1), once its X + 20 passes a
                // third of the boss width and either its top or its Y + 22 lies within the boss
                // height.
                bossHp -= 100;
            }

            // Bomb damage on the boss, with explosions placed over its body.
            if (bombActive) {
                // The bomb costs the boss 100 hit points on every tick it runs, on top of the 100
                // taken in updateBullets() when it ends.
                bossHp -= 100;
                switch (stage) {
                    case 1:
                        // Stage 1 places explosions down a column at two thirds of the boss width,
                        // one per 30 px of height. A 90 px tall boss gives 90 / 30 = 3, so idx 1
                        // and 2 land 30 and 60 px below its top. Each explosion takes the first
                        // free slot and is counted into activeEnemies, which its crash end counts
                        // back out.
                        for (int idx = 1; idx < renderer.getImageHeight(bossSprite) / 30; idx++) {
                            int slot;
                            for (slot = 0; slot < enemyShips.length && enemyLive[slot]; slot++) {}
                            if (slot == enemyShips.length) {
                                break;
                            }
                            enemyLive[slot] = true;
                            enemyPositions[slot][1] = bossPos[0][1]
                                + renderer.getImageHeight(bossSprite) / (renderer.getImageHeight(bossSprite) / 30) * idx;
                            enemyPositions[slot][0] = bossPos[0][0] + renderer.getImageWidth(bossSprite) / 3 * 2;
                            onEnemyHit(slot);
                            activeEnemies++;
                        }
                        break;
                    case 2:
                        // Stage 2 does the same along a row at two thirds of the boss height, one
                        // explosion per 30 px of width.
                        for (int idx = 1; idx < renderer.getImageWidth(bossSprite) / 30; idx++) {
                            int slot;
                            for (slot = 0; slot < enemyShips.length && enemyLive[slot]; slot++) {}
                            if (slot == enemyShips.length) {
                                break;
                            }
                            enemyLive[slot] = true;
                            enemyPositions[slot][0] = bossPos[0][0]
                                + renderer.getImageWidth(bossSprite) / (renderer.getImageWidth(bossSprite) / 30) * idx;
                            enemyPositions[slot][1] = bossPos[0][1] + renderer.getImageHeight(bossSprite) / 3 * 2;
                            onEnemyHit(slot);
                            activeEnemies++;
                        }
                        break;
                    case 3:
                        {
                        // Stage 3 places a single explosion at the boss's top-left corner.
                        int slot;
                        for (slot = 0; slot < enemyShips.length && enemyLive[slot]; slot++) {}
                        if (slot == enemyShips.length) {
                            break;
                        }
                        enemyLive[slot] = true;
                        enemyPositions[slot][0] = bossPos[0][0];
                        enemyPositions[slot][1] = bossPos[0][1];
                        // A slot freed by a type 4 ship keeps its type; 6 keeps X in pixels.
                        enemyType[slot] = 6;
                        onEnemyHit(slot);
                        activeEnemies++;
                        break;
                        }
                    default:
                        break;
                }
            }

            // Boss hit box; stage 3 uses a fixed 27x30 box.
            if (stage == 3) {
                // Stage 3 tests shots against a fixed 27 x 30 box at the boss's top-left instead
                // of its whole image.
                box[0][0] = bossPos[0][0];
                box[0][1] = bossPos[0][1];
                box[1][0] = bossPos[0][0] + 27;
                box[1][1] = bossPos[0][1] + 30;
            } else {
                box[0][0] = bossPos[0][0];
                box[0][1] = bossPos[0][1];
                box[1][0] = bossPos[0][0] + renderer.getImageWidth(bossSprite);
                box[1][1] = bossPos[0][1] + renderer.getImageHeight(bossSprite);
            }

            // Stage 3 also sends small ships; check them against the player
            // and the player's shots.
            if (stage == 3) {
                for (int idx = 0; idx < enemyShips.length; idx++) {
                    if (!enemyLive[idx] || enemyType[idx] == 6) {
                        continue;
                    }
                    // During the stage 3 fight, the only live ships that are not crashing are the
                    // type 4 ships from fireBossShots(), so X is read as tenths.
                    // Their box goes in box[2] and box[3], so box[0] and box[1] keep the boss's.
                    int sx = enemyPositions[idx][0] / 10;
                    int sy = enemyPositions[idx][1];
                    box[2][0] = sx;
                    box[2][1] = sy;
                    box[3][0] = sx + renderer.getSpriteWidth(enemyShips[idx]);
                    box[3][1] = sy + renderer.getSpriteHeight(enemyShips[idx]);

                    if (shipState == 1 && collidesPlayer(sx, sy, renderer.getSpriteWidth(enemyShips[idx]), renderer.getSpriteHeight(enemyShips[idx]))) {
                        enemyTimer[idx] = 0;
                        playerDied();
                        onEnemyHit(idx);
                        break;
                    }
                    checkBulletHits(idx, box[2][0], box[2][1], box[3][0], box[3][1]);
                }
            }

            // Player shots inside the box damage the boss and leave an
            // explosion where they hit.
            for (int idx = 0; idx < 10; idx++) {
                // A shot counts when its X lies strictly between the box's sides and its Y + 6
                // lies strictly between the box's top and bottom. Each hit costs one hit point and
                // leaves a crash explosion in the first free slot, at the shot's position.
                if (shotAlive[idx]
                        && box[0][0] < shotPos[idx][0]
                        && box[1][0] > shotPos[idx][0]
                        && box[0][1] < shotPos[idx][1] + 6
                        && box[1][1] > shotPos[idx][1] + 6) {
                    bossHp--;
                    int idx2;
                    for (idx2 = 0; idx2 < enemyShips.length && enemyLive[idx2]; idx2++) {}
                    // With no free slot the loop ends before freeShot(), leaving this shot and
                    // any later ones in flight.
                    if (idx2 == enemyShips.length) {
                        break;
                    }
                    enemyLive[idx2] = true;
                    enemyPositions[idx2][0] = shotPos[idx][0];
                    enemyPositions[idx2][1] = shotPos[idx][1];
                    enemyType[idx2] = 6;
                    onEnemyHit(idx2);
                    activeEnemies++;
                    freeShot(idx);
                }
            }

            // Boss death.
            if (lives > -1 && bossHp <= 0 && bossMode) {
                // A boss that drops to 0 after the last life is lost is not counted as beaten.
                // Here stage moves on and phaseStart restarts, which starts the next banner and
                // the next stage's spawn clock; the waves resume only when updateEnemySprites()
                // sees the last explosion end.
                bossMode = false;
                renderer.setImageVisible(bossSprite, false);
                stage++;
                phaseStart = now;

                // Five explosions in a cross over the boss.
                for (int i = 0; i < 5; i++) {
                    int slot;
                    for (slot = 0; slot < enemyShips.length && enemyLive[slot]; slot++) {}
                    if (slot == enemyShips.length) {
                        break;
                    }
                    enemyLive[slot] = true;
                    // The five 30 px explosions form a cross. i 0 sits at the top centre. i 1 to 3
                    // run across the middle, since (width - 30) / 2 - 60 + i * 30 gives offsets of
                    // -30, 0 and +30 from centre. i 4 sits at the bottom centre.
                    switch (i) {
                        case 0:
                            enemyPositions[slot][0] = bossPos[0][0] + (renderer.getImageWidth(bossSprite) - 30) / 2;
                            enemyPositions[slot][1] = bossPos[0][1];
                            break;
                        case 1:
                        case 2:
                        case 3:
                            enemyPositions[slot][0] = bossPos[0][0] + ((renderer.getImageWidth(bossSprite) - 30) / 2 - 60) + i * 30;
                            enemyPositions[slot][1] = bossPos[0][1] + (renderer.getImageHeight(bossSprite) - 30) / 2;
                            break;
                        case 4:
                            enemyPositions[slot][0] = bossPos[0][0] + (renderer.getImageWidth(bossSprite) - 30) / 2;
                            enemyPositions[slot][1] = bossPos[0][1] + renderer.getImageHeight(bossSprite) - 30;
                            break;
                        default:
                            break;
                    }
                    enemyType[slot] = 6;
                    onEnemyHit(slot);
                    activeEnemies++;
                }

                // Score bonus scales with stage
                int points = 100;
                // stage has already moved on, so the loop runs stage - 1 times: beating boss 1
                // gives 100 * 10 = 1000, boss 2 gives 10000 and boss 3 gives 100000.
                for (int i = 0; i < stage - 1; i++) {
                    points *= 10;
                }
                score += points;

                // stage 4 means the final boss is beaten; track 3 plays once, and update() shows
                // the seal during the banner.
                if (stage == 4) {
                    resetMusic();
                    sceneManager.music.play(3, 1);
                }
            }
        }

        // ---- Enemy bullets vs. player (both modes) -----------------------
        if (shipState == 1) {
            // Bullets are tested only while the ship is hittable. During the fly-in or a crash
            // they pass through, and a bomb does not clear them then either.
            for (int idx = 0; idx < bulletSprites.length; idx++) {
                if (!bulletActive[idx]) {
                    continue;
                }
                if (bombActive) {
                    // removeBullet() leaves the sprite to its caller, so it is hidden on the next
                    // line.
                    removeBullet(idx);
                    renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
                } else {
                    switch (bulletKind[idx]) {
                        case 0:
                            if (collidesPlayer(bulletPos[idx][0], bulletPos[idx][1],
                                    renderer.getSpriteWidth(bulletSprites[idx]), renderer.getSpriteHeight(bulletSprites[idx]))) {
                                playerDied();
                                // Kinds 0 and 1 are not removed on a hit. bulletActive is still
                                // true, so this call leaves the sprite showing.
                                renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
                            }
                            break;
                        case 1:
                            if (collidesPlayer(bulletPos[idx][0], bulletPos[idx][1],
                                    renderer.getSpriteWidth(bulletSprites[idx]), renderer.getSpriteHeight(bulletSprites[idx]))) {
                                playerDied();
                                renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
                            }
                            break;
                        case 2:
                            // Kind 2 is tested 2 px right and down of its position and is removed
                            // when it hits.
                            if (collidesPlayer(bulletPos[idx][0] + 2, bulletPos[idx][1] + 2,
                                    renderer.getSpriteWidth(bulletSprites[idx]), renderer.getSpriteHeight(bulletSprites[idx]))) {
                                playerDied();
                                removeBullet(idx);
                                renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Overlap test between the player sprite and the given box, allowing
     * 4 px of tolerance on each axis.
     */
    private boolean collidesPlayer(int otherX, int otherY, int otherW, int otherH) {
        int slackW = renderer.getSpriteWidth(playerSprite) - otherW;
        int slackH = renderer.getSpriteHeight(playerSprite) - otherH;

        // Compares the distance between the centres with half the summed sizes minus 4 on each
        // axis; the term (player size - other size) / 2 turns the corner gap into a centre gap.
        // For a 24 x 22 ship at (0, 0) and an 8 x 8 box at (20, 7), dx is |0 - 20 + 8| = 12
        // against (24 + 8) / 2 - 4 = 12, so there is no hit.
        if (Math.abs(playerPos[0][0] - otherX + (renderer.getSpriteWidth(playerSprite) - otherW) / 2)
                < (renderer.getSpriteWidth(playerSprite) + otherW) / 2 - 4
                && Math.abs(playerPos[0][1] - otherY + (renderer.getSpriteHeight(playerSprite) - otherH) / 2)
                < (renderer.getSpriteHeight(playerSprite) + otherH) / 2 - 4) {
            return true;
        }
        return false;
    }

    // =====================================================================
    // PLAYER MOVEMENT
    // =====================================================================

    private void resetPlayer() {
        // The ship restarts one sprite width left of the screen, centred vertically. shipState 0
        // keeps it unhittable through the 3 s fly-in, which is timed from lastHitTime.
        playerPos[0][0] = -renderer.getSpriteWidth(playerSprite);
        playerPos[0][1] = (renderer.getHeight() - renderer.getSpriteHeight(playerSprite)) / 2;
        // Each respawn refills the bombs to 3 and takes away the power-up.
        bombsLeft = 3;
        poweredUp = false;
        shipState = 0;
        playerVisible = true;
        shooting = false;
        secondaryReady = true;
        deathStage = 0;
        lastHitTime = now;
    }

    private void movePlayer() {
        int areaW = renderer.getWidth();
        int areaH = renderer.getHeight();

        // Steering is skipped while the crash animation runs.
        steering: {
            // For deathStage 0 and 1 the switch only breaks out of itself, so steering and the
            // clamp below still run, fly-in included. For 2 and any other value, the whole
            // labelled block is skipped.
            switch (deathStage) {
                // Until 3000 ms have passed, the ship flickers by toggling visibility each tick
                // and is pushed 7 px right while X is negative. The clamp below also sets any
                // negative X to 0.
                case 0:
                    // Fly in, flickering, for 3 s.
                    if (now - lastHitTime > 3000L) {
                        deathStage++;
                        playerVisible = true;
                        shipState = 1;
                    } else {
                        playerVisible = !playerVisible;
                        if (playerPos[0][0] < 0) {
                            playerPos[0][0] += 7;
                        }
                    }
                    break;
                case 1:
                    // Normal play
                    break;
                case 2:
                    // Crash animation for 500 ms, then lose a life.
                    if (now - lastHitTime > 500L) {
                        // After 500 ms the crash ends: the ship frames return and a life is taken.
                        // Then either the game-over sequence starts or resetPlayer() begins a new
                        // fly-in.
                        renderer.setSpriteFrames(playerSprite, playerFrames);
                        renderer.setSpriteFrame(playerSprite, 0);
                        renderer.setSpriteDelay(playerSprite, 0);
                        lives--;
                        hud.setLife(lives);
                        if (lives < 0) {
                            resetMusic();
                            if (sceneManager.soundOn && !sceneManager.musicStarted) {
                                sceneManager.music.play(4, 1);
                                sceneManager.musicStarted = true;
                            }
                            playerVisible = false;
                            shooting = false;
                            phaseStart = now;
                            // update() shows the game-over banner for these 4500 ms and then calls
                            // gameOver().
                            phaseDuration = 4500;
                            spawnOrFire(0, false);
                            renderer.setSpriteVisible(bombSprite, false);
                        } else {
                            resetPlayer();
                        }
                        hud.setBombs(bombsLeft);
                    }
                    break steering;
                default:
                    break steering;
            }

            if (moveUp) {
                playerPos[0][1] -= 7;
            }
            if (moveDown) {
                playerPos[0][1] += 7;
            }
            if (moveRight) {
                playerPos[0][0] += 7;
            }
            if (moveLeft) {
                playerPos[0][0] -= 7;
            }

            // Boundary clamp
            if (playerPos[0][0] < 0) {
                playerPos[0][0] = 0;
            }
            if (playerPos[0][0] > areaW - renderer.getSpriteWidth(playerSprite)) {
                playerPos[0][0] = areaW - renderer.getSpriteWidth(playerSprite);
            }
            // The ship is kept between Y 10 and the screen height minus 28, and fully inside the
            // screen width.
            if (playerPos[0][1] < 10) {
                playerPos[0][1] = 10;
            }
            if (playerPos[0][1] > areaH - 28) {
                playerPos[0][1] = areaH - 28;
            }
        }

        // The gun fires only on ticks whose millisecond time is even, so the fire rate depends on
        // tick timing. Each call also launches a secondary shot when a slot is free.
        if (shooting && now % 2L == 0L) {
            spawnOrFire(0, true);
        }

        renderer.setSpritePosition(playerSprite, playerPos[0][0], playerPos[0][1]);
        renderer.setSpriteVisible(playerSprite, playerVisible);
    }

    // =====================================================================
    // PLAYER / ENEMY FIRING
    // =====================================================================

    private void spawnOrFire(int enemy, boolean shoot) {
        if (shoot) {
            int slot;
            // Main gun: the first free slot of 0 to 4 starts 12 px short of the ship's right edge,
            // at half its height. With all five in flight, nothing is fired.
            for (slot = 0; slot < 5 && shotAlive[slot]; slot++) {}
            if (slot < 5) {
                shotPos[slot][0] = playerPos[0][0] + renderer.getSpriteWidth(playerSprite) - 12;
                shotPos[slot][1] = playerPos[0][1] + renderer.getSpriteHeight(playerSprite) / 2;
                shotAlive[slot] = true;
                renderer.setSpriteVisible(shotSprites[slot], shotAlive[slot]);
            }

            // secondaryReady is set again whenever a secondary shot is freed and when the player
            // respawns.
            if (secondaryReady) {
                // Secondary shots: two homing missiles with the power-up,
                // otherwise falling bombs.
                int spot = 5;
                // With the power-up, only slots 5 and 6 launch, as homing missiles from the ship's
                // centre. Without it, slots 5 to 9 drop bombs.
                if (poweredUp) {
                    for (; spot < 7 && shotAlive[spot]; spot++) {}
                    if (spot < 7) {
                        int j = 0;
                        shotPos[spot][0] = playerPos[0][0] + renderer.getSpriteWidth(playerSprite) / 2;
                        shotPos[spot][1] = playerPos[0][1] + renderer.getSpriteHeight(playerSprite) / 2;

                        // The default step is 3 px per tick downward. The first live ship of types
                        // 0 to 4 that is right of the shot and more than 10 px away vertically
                        // sets the step to a quarter of the gap. An enemy at Y 100 with height 16
                        // and a ship at Y 60 give (100 + 2 - 60) / 4 = 10, and four ticks of
                        // steering then cover 40 px.
                        if (!bossMode) {
                            // Aim at the first enemy ahead of the shot.
                            missileVy[spot - 5] = 3;
                            for (; j < enemyShips.length; j++) {
                                if (enemyLive[j] && enemyType[j] <= 4
                                        && enemyPositions[j][0] > shotPos[spot][0]
                                        && Math.abs(enemyPositions[j][1] - shotPos[spot][1]) > 10) {
                                    missileVy[spot - 5]
                                        = (enemyPositions[j][1] + renderer.getSpriteHeight(enemyShips[j]) / 8 - playerPos[0][1])
                                          / 4;
                                    break;
                                }
                            }
                        } else {
                            // Against the boss, the step is a quarter of the distance to the
                            // boss's top, plus an eighth of the boss sprite width when the step
                            // points downward.
                            missileVy[spot - 5] = (bossPos[0][1] - shotPos[spot][1]) / 4;
                            if (missileVy[spot - 5] > 0) {
                                missileVy[spot - 5] += renderer.getSpriteWidth(bossSprite) / 8;
                            }
                        }
                        missileTicks[spot - 5] = 0;
                        renderer.setSpriteFrame(shotSprites[spot], 1);
                        shotAlive[spot] = true;
                        shotStarted[spot] = true;
                        renderer.setSpriteVisible(shotSprites[spot], shotAlive[spot]);
                    } else if (spot >= 7 && spot < 10) {
                        shotAlive[spot] = false;
                        renderer.setSpriteVisible(shotSprites[spot], shotAlive[spot]);
                    }
                } else {
                    // Without the power-up, the first free slot from 5 to 9 launches a falling
                    // bomb on frame 0; updateBullets() moves it 3 px right and 10 px down per
                    // tick.
                    for (; spot < 10 && shotAlive[spot]; spot++) {}
                    if (spot < 10) {
                        shotPos[spot][0] = playerPos[0][0] + renderer.getSpriteWidth(playerSprite) / 2;
                        shotPos[spot][1] = playerPos[0][1] + renderer.getSpriteHeight(playerSprite) / 2;
                        shotAlive[spot] = true;
                        shotStarted[spot] = true;
                        renderer.setSpriteFrame(shotSprites[spot], 0);
                        renderer.setSpriteVisible(shotSprites[spot], shotAlive[spot]);
                    }
                }
            }
        } else {
            // ---- Enemy firing, by enemy type ------------------------------
            switch (enemyType[enemy]) {
                case 0: // fan of 3 shots
                    // The fan needs more than three free entries, so the three searches below
                    // always find one. Shot 0 starts 6 px below centre and climbs 2 px per tick,
                    // shot 1 flies level, and shot 2 starts 6 px above and sinks; all move 5 px
                    // left per tick. Ammo is checked before each decrement, so a fan always
                    // completes: ammo 1 becomes 0, then -1, then firing is switched off.
                    if (bulletSprites.length - bulletCount > 3) {
                        for (int shot = 0; shot < 3; shot++) {
                            int bullet;
                            for (bullet = 0; bulletActive[bullet]; bullet++) {}
                            bulletKind[bullet] = 2;
                            bulletPos[bullet][0] = enemyPositions[enemy][0] - 5;
                            bulletPos[bullet][1] = enemyPositions[enemy][1]
                                                    + renderer.getSpriteHeight(enemyShips[enemy]) / 2
                                                    - (shot - 1) * 6;
                            bulletVel[bullet][0] = -5;
                            bulletVel[bullet][1] = (shot - 1) * 2;
                            bulletActive[bullet] = true;
                            renderer.setSpriteFrame(bulletSprites[bullet], bulletKind[bullet]);
                            renderer.setSpriteVisible(bulletSprites[bullet], bulletActive[bullet]);
                            bulletCount++;
                            if (enemyAmmo[enemy] < 0) {
                                // Out of shots
                                enemyCanFire[enemy] = false;
                            } else {
                                enemyAmmo[enemy]--;
                            }
                        }
                    }
                    break;

                case 1: // single shot
                    // Type 1 fires from the middle of its lower edge; the bullet moves 1 px left
                    // and 2 px up per tick.
                    if (bulletCount < bulletSprites.length) {
                        // Types 1 and 2 take the first inactive entry, as the fan does.
                        int bullet;
                        for (bullet = 0; bulletActive[bullet]; bullet++) {}
                        bulletKind[bullet] = 0;
                        bulletPos[bullet][0] = enemyPositions[enemy][0] + renderer.getSpriteWidth(enemyShips[enemy]) / 2;
                        bulletPos[bullet][1] = enemyPositions[enemy][1] + renderer.getSpriteHeight(enemyShips[enemy]);
                        bulletVel[bullet][0] = -1;
                        bulletVel[bullet][1] = -2;
                        bulletActive[bullet] = true;
                        renderer.setSpriteFrame(bulletSprites[bullet], bulletKind[bullet]);
                        renderer.setSpriteVisible(bulletSprites[bullet], bulletActive[bullet]);
                        bulletCount++;
                        if (enemyAmmo[enemy] < 0) {
                            enemyCanFire[enemy] = false;
                        } else {
                            enemyAmmo[enemy]--;
                        }
                    }
                    break;

                case 2: // shot aimed at the player's height
                    if (bulletCount < bulletSprites.length) {
                        int bullet;
                        for (bullet = 0; bulletActive[bullet]; bullet++) {}
                        bulletKind[bullet] = 1;
                        bulletPos[bullet][0] = enemyPositions[enemy][0] + renderer.getSpriteWidth(enemyShips[enemy]) / 2;
                        bulletPos[bullet][1] = enemyPositions[enemy][1] + renderer.getSpriteHeight(enemyShips[enemy]) / 2;
                        bulletVel[bullet][0] = -6;
                        // Aimed at the player's height at the moment of firing: with the player at
                        // Y 100 and the bullet at Y 50, it falls 10 px per tick while moving 6 px
                        // left.
                        bulletVel[bullet][1] = (playerPos[0][1] - bulletPos[bullet][1]) / 5;
                        bulletActive[bullet] = true;
                        renderer.setSpriteFrame(bulletSprites[bullet], bulletKind[bullet]);
                        renderer.setSpriteVisible(bulletSprites[bullet], bulletActive[bullet]);
                        bulletCount++;
                        if (enemyAmmo[enemy] < 0) {
                            enemyCanFire[enemy] = false;
                        } else {
                            enemyAmmo[enemy]--;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // =====================================================================
    // BULLET MOVEMENT
    // =====================================================================

    private void updateBullets() {
        int areaW = renderer.getWidth();
        int areaH = renderer.getHeight();

        // Enemy bullets move by their velocity and are removed once outside the margin. Each is
        // redrawn afterwards, which also hides one that was just removed.
        for (int idx = 0; idx < bulletPos.length; idx++) {
            if (bulletActive[idx]) {
                bulletPos[idx][0] += bulletVel[idx][0];
                bulletPos[idx][1] += bulletVel[idx][1];
                if (bulletPos[idx][0] < -10
                        || bulletPos[idx][1] < -10
                        || bulletPos[idx][0] > areaW + 20
                        || bulletPos[idx][1] > areaH + 20) {
                    removeBullet(idx);
                }
                renderer.setSpritePosition(bulletSprites[idx], bulletPos[idx][0], bulletPos[idx][1]);
                renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
            }
        }

        // Player shots
        for (int idx = 0; idx < shotPos.length; idx++) {
            if (shotAlive[idx]) {
                if (idx < 5) {
                    // Main gun
                    shotPos[idx][0] += 15;
                    // A main gun shot more than 15 px past the right edge is reused from the
                    // ship's centre while the gun is on, and freed otherwise.
                    if (shotPos[idx][0] > renderer.getWidth() + 15) {
                        if (shooting) {
                            shotPos[idx][0] = playerPos[0][0] + renderer.getSpriteWidth(playerSprite) / 2;
                            shotPos[idx][1] = playerPos[0][1] + renderer.getSpriteHeight(playerSprite) / 2;
                        } else {
                            freeShot(idx);
                        }
                    }
                } else {
                    // Secondary shot
                    if (poweredUp) {
                        // Homing missiles advance 6 px per tick. A step larger than 40 either way
                        // is reset to 3 before use, and missileTicks grows each tick, so vertical
                        // steering stops after four ticks. While the power-up is held, slots 7 to
                        // 9 are freed at once.
                        if (idx < 7) {
                            shotPos[idx][0] += 6;
                            missileVy[idx - 5]
                                = Math.abs(missileVy[idx - 5]) > 40 ? 3 : missileVy[idx - 5];
                            // Steer vertically during the first four ticks only
                            if (missileTicks[idx - 5]++ < 4) {
                                shotPos[idx][1] += missileVy[idx - 5];
                            }
                        } else {
                            freeShot(idx);
                        }
                    } else {
                        // Falling bombs alternate between frames 0 and 2 on each tick.
                        shotPos[idx][0] += 3;
                        shotPos[idx][1] += 10;
                        renderer.setSpriteFrame(shotSprites[idx],
                            renderer.getSpriteFrame(shotSprites[idx]) == 2 ? 0 : 2);
                    }
                    // A secondary shot is freed when it is more than 15 px past the right edge,
                    // above Y 10, or below the screen. The right-edge test skips a shot already
                    // freed above, but the Y tests do not.
                    if ((shotAlive[idx] && shotPos[idx][0] > renderer.getWidth() + 15)
                            || shotPos[idx][1] < 10
                            || shotPos[idx][1] > renderer.getHeight()) {
                        freeShot(idx);
                    }
                }
                renderer.setSpritePosition(shotSprites[idx], shotPos[idx][0], shotPos[idx][1]);
            }
        }

        // Bomb animation finished — damage the boss and use up one bomb.
        if (bombActive && renderer.getSpriteFrame(bombSprite) == 3) {
            // Reaching frame 3 ends the bomb. Another 100 hit points come off bossHp even outside
            // a boss fight, where setBossStage() later overwrites it, and only now is one bomb
            // counted off.
            bossHp -= 100;
            bombActive = false;
            updateBombSprite();
            bombsLeft--;
            hud.setBombs(bombsLeft);
        }
    }

    // =====================================================================
    // BOMB
    // =====================================================================

    /** Restarts the bomb animation and shows it while a bomb is active. */
    private void updateBombSprite() {
        // Restarts at frame 0; delay 100 runs the animation and delay 0 halts it.
        renderer.setSpriteFrame(bombSprite, 0);
        if (bombActive) {
            renderer.setSpriteDelay(bombSprite, 100);
        } else {
            renderer.setSpriteDelay(bombSprite, 0);
        }
        renderer.setSpriteVisible(bombSprite, bombActive);
    }

    // =====================================================================
    // ENEMY SPAWNING
    // =====================================================================

    /**
     * How many enemies may be on screen at once.  Grows with the time spent
     * in the stage; once the time is up, boss mode starts.
     */
    private int computeSpawnLimit() {
        // Each level lasts 3000 + 3000 * stage ms: 6 s in stage 1, 9 s in stage 2 and 12 s in
        // stage 3. Level 20, and with it boss mode, therefore arrives 120, 180 or 240 s after
        // phaseStart.
        long level = (now - phaseStart) / (3000 + stage * 3000);

        // Reaching level 20 switches bossMode on as a side effect and lifts the limit to all 15
        // slots, so spawnEnemy() keeps being called until the boss fight starts.
        if (level >= 20L) {
            bossMode = true;
            return enemyShips.length;
        }
        // Levels 0 to 5 allow 2 ships in stage 1 and 3 in later stages, levels 6 to 15 allow 3 or
        // 4, and levels 16 to 19 allow 4 or 5.
        if (level > 15L && level < 20L) {
            return (stage == 1) ? 4 : 5;
        }
        if (level > 10L && level <= 15L) {
            return (stage == 1) ? 3 : 4;
        }
        if (level > 5L && level <= 10L) {
            return (stage == 1) ? 3 : 4;
        }
        return (stage == 1) ? 2 : 3;
    }

    /** Despawn everything — called when the level boss fight starts. */
    private void clearEnemies() {
        // Restores every enemy slot and bullet entry to its constructor state and moves their
        // sprites off screen; enemyTimer values are left as they were.
        for (int idx = 0; idx < bulletSprites.length; idx++) {
            if (idx < enemyShips.length) {
                enemyType[idx] = 5;
                enemyAmmo[idx] = -1;
                enemyLive[idx] = false;
                enemyHomeY[idx] = 0;
                enemyPositions[idx][0] = -100;
                enemyPositions[idx][1] = -100;
                enemyVelocity[idx][0] = 0;
                enemyVelocity[idx][1] = 0;
                enemyCanFire[idx] = false;
                renderer.setSpritePosition(enemyShips[idx], enemyPositions[idx][0], enemyPositions[idx][1]);
                renderer.setSpriteVisible(enemyShips[idx], enemyLive[idx]);
            }
            bulletKind[idx] = 1;
            bulletActive[idx] = false;
            bulletPos[idx][0] = -100;
            bulletPos[idx][1] = -100;
            bulletVel[idx][0] = 0;
            bulletVel[idx][1] = 0;
            renderer.setSpritePosition(bulletSprites[idx], bulletPos[idx][0], bulletPos[idx][1]);
            renderer.setSpriteVisible(bulletSprites[idx], bulletActive[idx]);
        }
        // Both counters go to 0, since no slot or bullet is left in use.
        activeEnemies = 0;
        bulletCount = 0;
    }

    /**
     * Anti-cluster spawn check — true when a live ship is within 10 px of
     * the given point.
     */
    private boolean isSpotTaken(int skip, int x, int y) {
        // The loop stops at the first slot that is not live, or at skip, so only slots before skip
        // are compared. Callers pass the first free slot, so the slots compared are all live;
        // slots after it are not checked.
        for (int j = 0; enemyLive[j] && j != skip && j < enemyShips.length; j++) {
            if (Math.abs(enemyPositions[j][0] - x) < 10 && Math.abs(enemyPositions[j][1] - y) < 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drop a single enemy into the next empty slot.  Type and ammo come from
     * ParamTable.entries at {@code spawnIndex}.
     */
    private void spawnEnemy() {
        int slot = 0;

        // The limit is recomputed first, and this can switch bossMode on.
        maxEnemies = computeSpawnLimit();
        for (; slot < enemyShips.length && enemyLive[slot]; slot++) {}
        if (slot == enemyShips.length) {
            return;
        }

        // In boss mode, start the boss fight once the screen is clear.
        if (bossMode) {
            // The boss fight starts only once no counted enemy is left during the waves. Then the
            // slots and bullets are cleared, phase goes to 1 and boss track 2 loops. For stage 3,
            // the ground layer is also parked at the right edge so updateBackground() can slide it
            // in.
            if (activeEnemies <= 0 && phase == 2) {
                clearEnemies();
                phase = 1;
                resetMusic();
                if (sceneManager.soundOn && !sceneManager.musicStarted) {
                    sceneManager.music.play(2, -1);
                    sceneManager.musicStarted = true;
                }
                setBossStage(stage);
                if (stage == 3) {
                    resetLayer(5);
                }
            }
            return;
        }

        // Normal spawn — copy fields from the ParamTable entry.
        enemyType[slot] = ParamTable.entries[spawnIndex][0];
        enemyAmmo[slot] = ParamTable.entries[spawnIndex][1];
        enemyTimer[slot] = 1;
        // Type and ammo come from the next of the 100 ParamTable entries; the index wraps after
        // entry 99.
        spawnIndex++;
        if (spawnIndex > 99) {
            spawnIndex = 0;
        }
        enemyLive[slot] = true;

        switch (enemyType[slot]) {
            case 0: // slow ship drifting up and down
                // Hit points grow with the stage in integer steps: 25 + 25 * stage / 5 gives 30,
                // 35 and 40 for stages 1 to 3.
                enemyTimer[slot] = 25 + 25 * stage / 5;
                enemyHomeY[slot] = 0;
                enemyPositions[slot][0] = Math.abs(renderer.random(30)) + renderer.getWidth();
                enemyPositions[slot][1] = Math.abs(renderer.random(90)) + 40;
                enemyVelocity[slot][0] = -1;
                // Ships spawned in the upper half start moving down and the rest move up;
                // moveDrifter() then bounces them between a quarter and two thirds of the screen
                // height.
                if (enemyPositions[slot][1] < renderer.getHeight() / 2) {
                    enemyVelocity[slot][1] = 1;
                } else {
                    enemyVelocity[slot][1] = -1;
                }
                enemyCanFire[slot] = true;
                break;

            case 1:
                // 5 + 5 * stage / 5 gives 6, 7 and 8 hit points. The vertical velocity of -1 is
                // never used, because moveStraight() moves only X.
                enemyTimer[slot] = 5 + 5 * stage / 5;
                enemyHomeY[slot] = 0;
                enemyPositions[slot][0] = renderer.getWidth();
                enemyPositions[slot][1] = 131;
                enemyVelocity[slot][0] = -3;
                enemyVelocity[slot][1] = -1;
                enemyCanFire[slot] = true;
                break;

            case 2: // zigzag
                // 3 + 3 * stage / 5 gives 3, 4 and 4 hit points. Positions are re-rolled until
                // isSpotTaken() finds no ship within 10 px.
                enemyTimer[slot] = 3 + 3 * stage / 5;
                do {
                    enemyPositions[slot][0] = Math.abs(renderer.random(30)) + renderer.getWidth();
                    enemyPositions[slot][1] = Math.abs(renderer.random(90)) + 40;
                } while (isSpotTaken(slot, enemyPositions[slot][0], enemyPositions[slot][1]));
                // The spawn height becomes the centre line that the zigzag swings about 10 px
                // around.
                enemyHomeY[slot] = enemyPositions[slot][1];
                enemyVelocity[slot][0] = -2;
                if (enemyPositions[slot][1] < renderer.getHeight() / 2) {
                    enemyVelocity[slot][1] = 3;
                } else {
                    enemyVelocity[slot][1] = -3;
                }
                enemyCanFire[slot] = true;
                break;

            case 3: // fast straight flyer
                // Type 3 has one hit point, moves 8 px left per tick and never fires, because
                // moveStraight() fires only for type 1.
                enemyTimer[slot] = 1;
                enemyHomeY[slot] = 0;
                do {
                    enemyPositions[slot][0] = Math.abs(renderer.random(50)) + renderer.getWidth();
                    enemyPositions[slot][1] = Math.abs(renderer.random(60)) + 10;
                } while (isSpotTaken(slot, enemyPositions[slot][0], enemyPositions[slot][1]));
                enemyVelocity[slot][0] = -8;
                enemyVelocity[slot][1] = 0;
                enemyCanFire[slot] = true;
                break;

            case 4: // X kept in tenths of a pixel
                // 1 + 3 * stage / 5 gives 1, 2 and 2 hit points. X is stored times 10 and moves 5
                // tenths, half a pixel, per tick. The spot check compares this tenths value with
                // the other slots' stored positions.
                enemyTimer[slot] = 1 + 3 * stage / 5;
                enemyHomeY[slot] = 0;
                do {
                    enemyPositions[slot][0] = (Math.abs(renderer.random(15)) + renderer.getWidth()) * 10;
                    enemyPositions[slot][1] = Math.abs(renderer.random(60)) + 40;
                } while (isSpotTaken(slot, enemyPositions[slot][0], enemyPositions[slot][1]));
                enemyVelocity[slot][0] = -5;
                enemyVelocity[slot][1] = 0;
                enemyCanFire[slot] = true;
                break;

            default:
                break;
        }

        // The ship frame equals its type, so enemy_0 to enemy_4 match types 0 to 4; delay 0 holds
        // the frame still.
        renderer.setSpriteFrames(enemyShips[slot], enemyFrames);
        renderer.setSpriteFrame(enemyShips[slot], enemyType[slot]);
        renderer.setSpriteDelay(enemyShips[slot], 0);
        activeEnemies++;
    }

    // =====================================================================
    // ENEMY TICK
    // =====================================================================

    private void updateEnemySprites() {
        // New ships spawn only during the waves, while below the limit, on ticks whose millisecond
        // time divides by 3.
        if (activeEnemies < maxEnemies && now % 3L == 0L && phase == 2) {
            spawnEnemy();
        }

        for (int idx = 0; idx < enemyShips.length; idx++) {
            if (enemyLive[idx]) {
                switch (enemyType[idx]) {
                    case 0: moveDrifter(idx);   break;
                    case 1:
                    case 3:
                    case 4: moveStraight(idx); break;
                    case 2: moveZigzag(idx);  break;
                    case 6:
                        // crash animation lasts 200 ms
                        if (Math.abs((int) now - enemyTimer[idx]) > 200) {
                            // Crash explosions last just over 200 ms. Then the slot is freed and
                            // parked, and only now does it leave activeEnemies.
                            enemyLive[idx] = false;
                            enemyPositions[idx][0] = -100;
                            enemyPositions[idx][1] = 300;
                            activeEnemies--;
                            // When the last counted slot clears in boss mode during the waves,
                            // spawnEnemy() is called at once to start the boss. After a beaten
                            // boss, phase returns to 2. Past stage 3, a 5000 ms banner and track 3
                            // follow; otherwise the music stops so that update() restarts track 1.
                            if (activeEnemies == 0) {
                                if (bossMode && phase == 2) {
                                    spawnEnemy();
                                }
                                if (!bossMode && phase != 2) {
                                    phase = 2;
                                    if (stage > 3) {
                                        phaseStart = now;
                                        phaseDuration = 5000;
                                        resetMusic();
                                        if (sceneManager.soundOn && !sceneManager.musicStarted) {
                                            sceneManager.music.play(3, 1);
                                            sceneManager.musicStarted = true;
                                        }
                                    } else if (sceneManager.soundOn) {
                                        resetMusic();
                                    }
                                }
                            }
                        }
                        break;
                    case 7: movePowerUp(idx);  break;
                    default: break;
                }
            }
            // Type 4 positions are in tenths, and moveStraight() already placed the sprite at X /
            // 10, so the raw value is not written over it.
            if (enemyType[idx] != 4) {
                renderer.setSpritePosition(enemyShips[idx], enemyPositions[idx][0], enemyPositions[idx][1]);
            }
            renderer.setSpriteVisible(enemyShips[idx], enemyLive[idx]);
        }
    }

    private void moveDrifter(int idx) {
        // The drifter reverses below two thirds of the height and above a quarter of it, moving 1
        // px per tick both ways. It fires on ticks whose millisecond time divides by 11, for as
        // long as enemyCanFire holds.
        if (enemyPositions[idx][1] > renderer.getHeight() / 3 * 2) {
            enemyVelocity[idx][1] = -1;
        }
        if (enemyPositions[idx][1] < renderer.getHeight() / 4) {
            enemyVelocity[idx][1] = 1;
        }
        enemyPositions[idx][1] += enemyVelocity[idx][1];
        enemyPositions[idx][0] += enemyVelocity[idx][0];

        if (enemyCanFire[idx] && now % 11L == 0L) {
            spawnOrFire(idx, false);
        }
        // A ship counts as gone once it is fully past the left edge.
        if (enemyPositions[idx][0] < -renderer.getSpriteWidth(enemyShips[idx])) {
            enemyLive[idx] = false;
            activeEnemies--;
        }
    }

    private void moveZigzag(int idx) {
        enemyPositions[idx][0] += enemyVelocity[idx][0];
        enemyPositions[idx][1] += enemyVelocity[idx][1];

        // With a step of 3 and bounds of 10, the ship overshoots slightly: from a centre of 80
        // going down it reaches 83, 86, 89 and 92, turns because 92 is above 90, and comes back.
        if (enemyPositions[idx][1] > enemyHomeY[idx] + 10) {
            enemyVelocity[idx][1] = -3;
        }
        if (enemyPositions[idx][1] < enemyHomeY[idx] - 10) {
            enemyVelocity[idx][1] = 3;
        }

        // The firing zone runs from the left edge to width / 3 * enemyAmmo, and the ship fires on
        // every tick inside it, so the zone shrinks as ammo is spent. With a width of 176 and ammo
        // 2 it fires while 0 < X < 116; at ammo 0 or less the zone is empty.
        if (enemyCanFire[idx]
                && enemyPositions[idx][0] > 0
                && enemyPositions[idx][0] < renderer.getWidth() / 3 * enemyAmmo[idx]) {
            spawnOrFire(idx, false);
        }
        if (enemyPositions[idx][0] < -renderer.getSpriteWidth(enemyShips[idx])) {
            enemyLive[idx] = false;
            activeEnemies--;
        }
    }

    private void moveStraight(int idx) {
        enemyPositions[idx][0] += enemyVelocity[idx][0];
        // Only type 1 fires here, using the same ammo-scaled zone as the zigzag; types 3 and 4
        // never fire.
        if (enemyType[idx] == 1
                && enemyCanFire[idx]
                && enemyPositions[idx][0] > 0
                && enemyPositions[idx][0] < renderer.getWidth() / 3 * enemyAmmo[idx]) {
            spawnOrFire(idx, false);
        }
        if (enemyType[idx] == 4) {
            // Type 4 is culled and drawn at X / 10.
            if (enemyPositions[idx][0] / 10 < -renderer.getSpriteWidth(enemyShips[idx])) {
                enemyLive[idx] = false;
                activeEnemies--;
            }
            renderer.setSpritePosition(enemyShips[idx], enemyPositions[idx][0] / 10, enemyPositions[idx][1]);
        } else {
            if (enemyPositions[idx][0] < -renderer.getSpriteWidth(enemyShips[idx])) {
                enemyLive[idx] = false;
                activeEnemies--;
            }
        }
    }

    private void movePowerUp(int idx) {
        // Power-ups drift 1 px per tick. The spawnOrFire() call matches no firing case for type 7.
        enemyPositions[idx][0]--;
        spawnOrFire(idx, false);
        // Only power-ups move here; onEnemyHit() already took them out of activeEnemies.
        if (enemyPositions[idx][0] < -renderer.getSpriteWidth(enemyShips[idx])) {
            enemyLive[idx] = false;
        }
        // updateEnemySprites() then places the sprite again at the unscaled X, since type 7 is not
        // type 4.
        renderer.setSpritePosition(enemyShips[idx], enemyPositions[idx][0] / 10, enemyPositions[idx][1]);
    }

    // =====================================================================
    // BOSS
    // =====================================================================

    private void setBossStage(int bossStage) {
        // Each boss starts at the right edge. Stage 1 starts at Y 60 with 500 hit points, stage 2
        // at Y 126 with 700, and stage 3 5 px below the ground layer's top with 1000. Stage 3
        // starts at bossPhase 0, which moveBoss() has no case for, so it stays put until
        // updateBackground() sets step 1.
        switch (bossStage) {
            case 1:
                bossPos[0][0] = renderer.getWidth();
                bossPos[0][1] = 60;
                bossVel[0][0] = -1;
                bossVel[0][1] = 1;
                bossTransition = false;
                bossHp = 500;
                bossPhase = 1;
                bossPhaseTime = 0L;
                break;
            case 2:
                bossPos[0][0] = renderer.getWidth();
                bossPos[0][1] = 126;
                bossVel[0][0] = -1;
                bossVel[0][1] = 0;
                bossTransition = false;
                bossHp = 700;
                bossPhase = 1;
                bossPhaseTime = 0L;
                break;
            case 3:
                bossPos[0][0] = renderer.getWidth();
                bossPos[0][1] = layerTops[5] + 5;
                bossVel[0][0] = 0;
                bossVel[0][1] = 0;
                bossTransition = false;
                bossHp = 1000;
                bossPhase = 0;
                bossPhaseTime = 0L;
                break;
            default:
                break;
        }
        // The image path follows the stage number, boss01 to boss03.
        renderer.setImage(bossSprite, "/enemy/boss0" + bossStage + ".png");
        renderer.setImagePosition(bossSprite, bossPos[0][0], bossPos[0][1]);
        renderer.setImageVisible(bossSprite, true);
    }

    private void updateBoss() {
        // The boss fires only after its entry step, once bossPhase is above 1.
        if (bossPhase > 1) {
            fireBossShots();
        }
        moveBoss();
        renderer.setImagePosition(bossSprite, bossPos[0][0], bossPos[0][1]);
    }

    // ---- Boss attacks ------------------------------------------------------

    private void fireBossShots() {
        int interval = 0;

        // While the stage 3 boss waits off screen (step 4), a type 4 ship is launched on ticks
        // whose millisecond time divides by 7. It moves 30 tenths, or 3 px, per tick. With no free
        // slot, the whole call returns.
        if (stage == 3 && bossPhase == 4 && now % 7L == 0L) {
            // Stage 3: fast type-4 ships while the boss is off screen
            int slot;
            for (slot = 0; slot < enemyShips.length && enemyLive[slot]; slot++) {}
            if (slot == enemyShips.length) {
                return;
            }
            enemyType[slot] = 4;
            enemyAmmo[slot] = 0;
            enemyLive[slot] = true;
            enemyTimer[slot] = 1 + 3 * stage / 5;
            enemyHomeY[slot] = 0;
            do {
                enemyPositions[slot][0] = (Math.abs(renderer.random(15)) + renderer.getWidth()) * 10;
                enemyPositions[slot][1] = Math.abs(renderer.random(60)) + 60;
            } while (isSpotTaken(slot, enemyPositions[slot][0], enemyPositions[slot][1]));
            enemyVelocity[slot][0] = -30;
            enemyVelocity[slot][1] = 0;
            enemyCanFire[slot] = true;
            renderer.setSpriteFrames(enemyShips[slot], enemyFrames);
            renderer.setSpriteFrame(enemyShips[slot], enemyType[slot]);
            renderer.setSpriteDelay(enemyShips[slot], 0);
            activeEnemies++;
        }

        // Stage 2 drops one rising bullet on ticks divisible by 13. Its X picks one of five
        // columns from the bullet index mod 5: for a 120 px wide boss, (120 - 20) / 5 = 20, so the
        // columns lie 10, 30, 50, 70 and 90 px in.
        if (stage == 2 && now % 13L == 0L) {
            // Stage 2: bullets rising from the boss's lower edge
            int bullet;
            for (bullet = 0; bullet < bulletSprites.length && bulletActive[bullet]; bullet++) {}
            if (bullet >= bulletSprites.length) {
                return;
            }
            bulletKind[bullet] = 0;
            bulletPos[bullet][0] = bossPos[0][0] + (renderer.getImageWidth(bossSprite) - 20) / 5 * (bullet % 5) + 10;
            bulletPos[bullet][1] = bossPos[0][1] + renderer.getImageHeight(bossSprite);
            bulletVel[bullet][0] = 0;
            bulletVel[bullet][1] = -(Math.abs(renderer.random(4)) + 2);
            bulletActive[bullet] = true;
            renderer.setSpriteFrame(bulletSprites[bullet], bulletKind[bullet]);
            renderer.setSpriteVisible(bulletSprites[bullet], bulletActive[bullet]);
            bulletCount++;
        }

        switch (stage) {
            case 1: interval = 11; break;
            case 3: interval = 33; break;
            default: break;
        }
        // The stage % 2 test runs first, so stage 2 never reaches now % interval with interval 0.
        // The spread fires on ticks whose millisecond time divides by 11 in stage 1, or by 33 in
        // stage 3 except while that boss is off screen.
        if (stage % 2 == 1 && now % interval == 0L && bossPhase != 4) {
            // Five-shot spread (stages 1 and 3)
            int[][] spawn = new int[1][2];
            if (stage == 3) {
                spawn[0][0] = 4;
                spawn[0][1] = 56;
            } else {
                spawn[0][0] = 3;
                spawn[0][1] = 43;
            }

            // Five bullets start 5 px apart, beginning 10 px above the spawn offset. With stage
            // 1's offset (3, 43), they start 33 to 53 px below the boss top. Kind 2 gets steps (i
            // - 3) * 2, which are -6, -4, -2, 0 and 2. Kind 1 gets the remainder of the gap to the
            // player divided by 5, between -4 and 4. A full pool mid-spread ends the call.
            for (int i = 0; i < 5; i++) {
                int bullet = 0;
                for (; bullet < bulletSprites.length && bulletActive[bullet]; bullet++) {}
                if (bullet >= bulletSprites.length) {
                    return;
                }

                if (stage == 3) {
                    // bullet kind 1 or 2 at random
                    bulletKind[bullet] = Math.abs(renderer.random(2)) + 1;
                } else {
                    bulletKind[bullet] = 2;
                }

                bulletPos[bullet][1] = bossPos[0][1] + (spawn[0][1] - 10) + 5 * i;
                bulletPos[bullet][0] = bossPos[0][0] + spawn[0][0];

                int dy;
                if (bulletKind[bullet] == 1) {
                    dy = (playerPos[0][1] - bulletPos[bullet][1]) % 5;
                } else {
                    dy = (i - 3) * 2;
                }

                bulletVel[bullet][1] = dy;
                bulletVel[bullet][0] = -5;
                bulletActive[bullet] = true;
                renderer.setSpriteFrame(bulletSprites[bullet], bulletKind[bullet]);
                renderer.setSpriteVisible(bulletSprites[bullet], bulletActive[bullet]);
                bulletCount++;
            }
            return;
        }
    }

    // ---- Boss movement -----------------------------------------------------

    private void moveBoss() {
        // limitX is the X at which the boss's right edge meets the screen's right edge.
        int limitX = renderer.getWidth() - renderer.getImageWidth(bossSprite);

        switch (stage) {
            case 1:
                // Enter from the right, then cycle down-left, down-right and
                // back up.
                switch (bossPhase) {
                    // Stage 1 enters until it is fully on screen, then loops. It goes down-left
                    // until Y passes two thirds of limitX, then down-right until its bottom passes
                    // the screen bottom. Then it goes up, with X steered back toward limitX, until
                    // Y is under 30.
                    case 1:
                        bossVel[0][0] = -1;
                        bossVel[0][1] = 0;
                        if (bossPos[0][0] < limitX) {
                            bossPhase = 2;
                            bossPhaseTime = now;
                            bossTransition = true;
                        }
                        break;
                    case 2:
                        bossVel[0][0] = -1;
                        bossVel[0][1] = 1;
                        if (bossPos[0][1] > limitX / 3 * 2) {
                            bossPhase = 3;
                            bossPhaseTime = now;
                            bossTransition = true;
                        }
                        break;
                    case 3:
                        bossVel[0][0] = 1;
                        bossVel[0][1] = 1;
                        if (bossPos[0][1] > renderer.getHeight() - renderer.getImageHeight(bossSprite)) {
                            bossPhaseTime = now;
                            bossPhase = 4;
                            bossTransition = true;
                        }
                        break;
                    case 4:
                        if (bossPos[0][0] > limitX) {
                            bossVel[0][0] = -1;
                        } else {
                            bossVel[0][0] = 1;
                        }
                        bossVel[0][1] = -1;
                        if (bossPos[0][1] < 30) {
                            bossPhaseTime = now;
                            bossPhase = 2;
                            bossTransition = true;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Stage 2 slides in at 1 px per tick and stops for good once fully on screen;
            // bossPhase 2 then enables its fire.
            case 2:
                // Enter from the right, then stay put.
                if (bossPos[0][0] < limitX) {
                    bossVel[0][0] = 0;
                    bossVel[0][1] = 0;
                    bossPhase = 2;
                    bossTransition = true;
                }
                break;

            case 3:
                // Move in, wait, move out, wait.
                switch (bossPhase) {
                    // Stage 3 slides in, waits 1500 ms, and slides back out past the right edge.
                    // It then waits 2000 ms off screen as step 4, during which it launches ships
                    // instead of spreads.
                    case 1:
                        bossVel[0][0] = -1;
                        if (bossPos[0][0] < renderer.getWidth() - renderer.getImageWidth(bossSprite)) {
                            bossPhase = 2;
                            bossPhaseTime = now;
                            bossTransition = true;
                        }
                        break;
                    case 2:
                        bossVel[0][0] = 0;
                        if (now - bossPhaseTime > 1500L) {
                            bossPhase = 3;
                        }
                        break;
                    case 3:
                        bossVel[0][0] = 1;
                        if (bossPos[0][0] > renderer.getWidth()) {
                            bossPhase = 4;
                            bossPhaseTime = now;
                        }
                        break;
                    case 4:
                        bossVel[0][0] = 0;
                        if (now - bossPhaseTime > 2000L) {
                            bossPhase = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Velocity is applied after the step is chosen, so a step change takes effect on the same
        // tick.
        bossPos[0][0] += bossVel[0][0];
        bossPos[0][1] += bossVel[0][1];
    }

    // =====================================================================
    // BACKGROUND SCROLLING
    // =====================================================================

    private void updateBackground() {
        // While bossMode is on, layers 1, 3 and 4 scroll only during the stage 3 entry. In stages
        // 1 and 2, the entry just waits for the boss to be fully on screen before moving to phase
        // 0.
        if (bossMode) {
            if (phase == 1) {
                switch (stage) {
                    case 1:
                    case 2:
                        // Fight starts once the boss is fully on screen
                        if (bossPos[0][0] < renderer.getWidth() - renderer.getImageWidth(bossSprite)) {
                            phase = 0;
                        }
                        break;
                    case 3:
                        // The stage 3 entry runs in three parts. First, layers 3 and 4 sink 1 px
                        // per tick while scrolling, until resetLayer() has hidden both. Next, the
                        // ground layer is shown and slides in 1 px per tick. Once its X is under
                        // width - image width + 2, the boss is set up again and the fight starts
                        // at bossPhase 1.
                        if (layerX[5] < renderer.getWidth() - renderer.getImageWidth(bgLayers[5]) + 2) {
                            // Ground layer in place — bring in the stage 3 boss
                            setBossStage(3);
                            phase = 0;
                            bossPhase = 1;
                            bossTransition = true;
                            break;
                        }
                        if (renderer.isImageVisible(bgLayers[5])) {
                            layerX[5]--;
                            renderer.setImagePosition(bgLayers[5], layerX[5], layerTops[5]);
                            break;
                        }
                        layerX[1]--;
                        layerX[3] -= 10;
                        layerX[4] -= 10;
                        layerTops[3]++;
                        layerTops[4]++;
                        if (!renderer.isImageVisible(bgLayers[3]) && !renderer.isImageVisible(bgLayers[4])) {
                            setLayerVisible(5, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            layerX[3] -= 10;
            layerX[4] -= 10;
            layerX[1]--;
        }

        // Layer 2 always scrolls 1 px per tick and is reset to 0 whenever X / 10 drops below -4,
        // which happens at -50 tenths.
        layerX[2] -= 10;
        // The bob settles between 40 and 41. From 39 it grows to 40, then to 41, where the
        // direction flips to -1. Back at 40, the check against 41 flips it to 1 again.
        layerTops[2] += layerDir;
        if (layerTops[2] > 40) {
            layerDir = -1;
        }
        if (layerTops[2] < 41) {
            layerDir = 1;
        }

        for (int idx = 1; idx < 5; idx++) {
            // && binds tighter than ||, so the height test applies to every layer. Layers 1, 3 and
            // 4 wrap once they are fully off the left edge; layer 1 moves only 1 tenth per tick.
            if (idx != 2 && layerX[idx] / 10 < -renderer.getImageWidth(bgLayers[idx]) || layerTops[idx] > renderer.getHeight()) {
                resetLayer(idx);
            } else if (idx == 2 && layerX[2] / 10 < -4) {
                resetLayer(idx);
            }
            renderer.setImagePosition(bgLayers[idx], layerX[idx] / 10, layerTops[idx]);
        }
    }

    // ---- Background helpers ------------------------------------------------

    private void setLayerVisible(int layer, boolean visible) {
        renderer.setImageVisible(bgLayers[layer], visible);
    }

    private void resetLayer(int layer) {
        switch (layer) {
            case 1:
                // Layers 1, 3 and 4 restart one image width from the left, so copy 3 or 4 lands
                // right after the other copy. During the stage 3 boss entry, layers 3 and 4 are
                // hidden on reset instead of tiling on.
                layerX[layer] = renderer.getImageWidth(bgLayers[layer]) * 10;
                break;
            case 2:
                layerX[layer] = 0;
                break;
            case 3:
            case 4:
                layerX[layer] = renderer.getImageWidth(bgLayers[layer]) * 10;
                if (stage == 3 && bossMode) {
                    setLayerVisible(layer, false);
                }
                break;
            case 5:
                // Layer 5 is kept in whole pixels: it waits just past the right edge,
                // bottom-aligned, until updateBackground() slides it in.
                layerX[layer] = renderer.getWidth();
                layerTops[layer] = renderer.getHeight() - renderer.getImageHeight(bgLayers[layer]);
                renderer.setImagePosition(bgLayers[layer], layerX[layer], layerTops[layer]);
                break;
            default:
                break;
        }
    }

    // =====================================================================
    // MUSIC RESET
    // =====================================================================

    private void resetMusic() {
        // Clearing musicStarted lets the next soundOn && !musicStarted check start a new track.
        sceneManager.musicStarted = false;
        sceneManager.music.stop();
    }
}
