/*
 * Runs the game's title menu on a Renderer as a small state machine: 0 is the main menu, 1 the
 * options list, 2 the guide, 3 the about page and 4 the top-five table. The constructor creates
 * every image and text layer once. handleKey moves the selection or changes state, and updateView,
 * drawPanel and drawMessage then show or hide those layers for the new state. FIRE on main-menu
 * item 0 or 3 hides the menu and sets waiting; paint calls finish once 500 ms have passed, and
 * finish either hands control back through SceneManager.currentState or quits. Sound and music
 * flags live on the shared SceneManager.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class MenuScreen {
    /**
     * Highlighted item, 0 to 3; UP and DOWN wrap around at both ends.
     */
    public int selected;
    public int state;
    /**
     * Set only by FIRE on main-menu item 0; finish uses it to choose between switching game state
     * and quitting.
     */
    private boolean actionPending;
    /**
     * While set, paint places the items and the pointer to match selected.
     */
    private boolean dirty;
    /**
     * Time of the FIRE that started waiting; paint compares it with now to wait 500 ms before
     * finish.
     */
    private long lastInputTime;
    private long now;
    private int helpImage;
    /**
     * Filled by saveScores as alternating score and name lines, which is the layout drawMessage's
     * two columns expect.
     */
    private String scoreText = "";
    private int[] scores = new int[5];
    private String[] names = new String[5];
    /**
     * Index 0 and 1 come from drawPanel's panel number; index 2 is reached as state - 2 in state
     * 4.
     */
    private String[] titles = {"GUIDE", "Sky Buster", "Top 5"};
    /**
     * drawPanel starts at index 1, so entry 0 is never drawn; the rest fill a grid of three slots
     * per row.
     */
    private String[] instructionLabels = {
            "",
            "Key",
            "->  Move",
            "Send",
            "Key",
            "->  Bomb"
    };
    private String[] aboutLines = {
            "VERSION: 1.0.2",
            "COPYRIGHT BY",
            "Sample Games Co. 2005(c)",
            "",
            "www.game-studio.example"
    };
    private int titleLayer;
    /**
     * Ten text slots shared by drawPanel and drawMessage; each caller moves the slots before
     * writing to them.
     */
    private int[] textIds = new int[10];
    private int panelId;
    private int titleWord;
    private int copyright;
    private int leftHint;
    private int rightHint;
    private int[] menuItems = new int[4];
    private int pointer;
    private int titleX = 0;
    /**
     * Item positions step 14 px apart vertically; the loops in this class read only the first four
     * entries.
     */
    private int[] itemX = {40, 40, 40, 40, 40};
    private int[] itemY = {95, 109, 123, 137, 151};
    private int rightEdge;
    private boolean waiting;
    private PrjStart starter;
    private String scoreDisplay;
    protected Renderer canvas;
    protected SceneManager game;
    /**
     * Renderer mark taken after every layer of this screen has been created; finish passes it to
     * releaseResources.
     */
    protected int resourceMark;

    /**
     * State 0 shows /Menu/menu0<i>.png and state 1 shows /Menu/menu1<i>.png, so options item 0 is
     * menu10.png, or menu20.png when sound is off. drawMessage with empty text hides all ten slots
     * and the title.
     */
    private void updateView() {
        switch (state) {
            case 0:
            case 1:
                drawMessage("", "", false);
                canvas.setImageVisible(helpImage, false);
                canvas.setImageVisible(titleWord, true);
                canvas.setImageVisible(pointer, true);
                canvas.setImageVisible(copyright, true);
                for (int idx = 0; idx < 4; idx++) {
                    canvas.setImage(menuItems[idx], new StringBuffer()
                            .append("/Menu/menu").append(state).append(idx).append(".png").toString());
                    canvas.setImageVisible(menuItems[idx], true);
                }
                if (state == 1 && !game.soundOn) {
                    canvas.setImage(menuItems[0], "/Menu/menu20.png");
                }
                // Setting musicStarted before play keeps later redraws of state 0 from restarting
                // the music. It is cleared wherever the music is stopped, which lets it start here
                // again.
                if (state == 0 && game.soundOn && !game.musicStarted) {
                    game.musicStarted = true;
                    game.music.play(0, 1);
                }
                break;
            case 2:
            case 3:
                canvas.setImageVisible(titleWord, false);
                canvas.setImageVisible(copyright, false);
                canvas.setImageVisible(pointer, false);
                for (int idx = 0; idx < 4; idx++) {
                    canvas.setImageVisible(menuItems[idx], false);
                }
                if (state == 2) {
                    canvas.setImageVisible(helpImage, true);
                }
                // State 2 maps to panel 0, the guide, which also shows the help image; state 3
                // maps to panel 1, the about lines.
                drawPanel(state - 2);
                break;
            case 4:
                canvas.setImageVisible(titleWord, false);
                canvas.setImageVisible(pointer, false);
                for (int idx = 0; idx < 4; idx++) {
                    canvas.setImageVisible(menuItems[idx], false);
                }
                // In state 4 titles[2] is used, with the score table laid out in two columns.
                drawMessage(titles[state - 2], scoreText, true);
                break;
            default:
                break;
        }
    }

    /**
     * Centres the panel title at y = 2 and fills text slots from index 0 up. Slots it does not
     * write keep their earlier state; states 2 and 3 are only entered from state 1, where
     * updateView has already hidden all ten.
     */
    private void drawPanel(int panel) {
        Font defaultFont = Font.getDefaultFont();
        int stringWidth = defaultFont.stringWidth(titles[panel]);
        canvas.moveText(titleLayer, (canvas.getWidth() - stringWidth) / 2, 2);
        canvas.setText(titleLayer, titles[panel]);
        canvas.setTextVisible(titleLayer, true);
        switch (panel) {
            case 0:
                for (int idx = 1; idx < instructionLabels.length; idx++) {
                    int x;
                    // Label indexes 3 and 5 go in column 0, centred in a 20 px field at x = 12; 1
                    // and 4 go at x = 42 and 2 and 5 at x = 72. Rows sit 40 px apart, so index 4
                    // goes to (42, 70).
                    if (idx % 3 == 0) {
                        x = 12 + (20 - defaultFont.stringWidth(instructionLabels[idx])) / 2;
                    } else {
                        x = 12 + idx % 3 * 30;
                    }
                    canvas.moveText(textIds[idx - 1], x, 30 + 40 * (idx / 3));
                    canvas.setText(textIds[idx - 1], instructionLabels[idx]);
                    canvas.setTextVisible(textIds[idx - 1], true);
                }
                break;
            case 1:
                for (int idx = 0; idx < aboutLines.length; idx++) {
                    // The five about lines go at x = 8 and y = 30, 45, 60, 75 and 90.
                    canvas.moveText(textIds[idx], 8, 30 + idx * 15);
                    canvas.setText(textIds[idx], aboutLines[idx]);
                    canvas.setTextVisible(textIds[idx], true);
                }
                break;
            default:
                break;
        }
    }

    public void drawMessage(String title, String text, boolean visible) {
        String[] lines = new String[10];
        for (int j = 0; j < 10; j++) {
            lines[j] = "";
        }
        // split the text on newlines into the ten text slots
        int lineIndex = 0;
        for (int k = 0; k < text.length(); k++) {
            if (text.charAt(k) == '\n') {
                lineIndex++;
            } else {
                lines[lineIndex] = new StringBuffer().append(lines[lineIndex])
                        .append(text.substring(k, k + 1)).toString();
            }
        }
        int stringWidth = Font.getDefaultFont().stringWidth(title);
        canvas.setText(titleLayer, title);
        canvas.moveText(titleLayer, (canvas.getWidth() - stringWidth) / 2, 2);
        // The title and all ten slots share one visibility flag, so passing false clears the whole
        // text area.
        canvas.setTextVisible(titleLayer, visible);
        for (int k = 0; k < 10; k++) {
            canvas.moveText(textIds[k], 15 + k % 2 * 80, 30 + k / 2 * 15);
            canvas.setText(textIds[k], lines[k]);
            canvas.setTextVisible(textIds[k], visible);
        }
    }

    /**
     * loadProgress rises 10, 40, 80, 100 as construction goes on, giving the SceneManager a
     * progress value while layers load.
     */
    public MenuScreen(Renderer canvas, SceneManager game) {
        this.game = game;
        this.canvas = canvas;
        starter = canvas.getMidlet();
        this.game.loadProgress = 10;
        // Full-screen background rectangle in RGB 0, 52, 113; setMenuVisible shows it again but
        // never hides it.
        panelId = canvas.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), 0, 52, 113);
        canvas.setRectVisible(panelId, true);
        titleLayer = canvas.addText(41, 2, "");
        canvas.setColor(titleLayer, 255, 255, 255);
        for (int i2 = 0; i2 < 10; i2++) {
            // Slots start in the same two-column grid that drawMessage uses.
            textIds[i2] = canvas.addText(15 + i2 % 2 * 80, 30 + i2 / 2 * 15, "");
            canvas.setColor(textIds[i2], 255, 255, 255);
        }
        this.game.loadProgress = 40;
        titleWord = canvas.addImage(titleX, 0, "/Menu/title_word.png");
        copyright = canvas.addImage(0, canvas.getHeight() - 8, "/Menu/copy_right.png");
        // The pointer sits 20 px left of item 0 and 2 px higher, the same offset paint keeps.
        pointer = canvas.addImage(itemX[0] - 20, itemY[0] - 2, "/Menu/select_point.png");
        for (int i2 = 0; i2 < 4; i2++) {
            menuItems[i2] = canvas.addImage(itemX[i2], itemY[i2],
                    new StringBuffer().append("/Menu/menu0").append(i2).append(".png").toString());
        }
        helpImage = canvas.addImage(12, 30, "/Menu/help.png");
        leftHint = canvas.addText(5, canvas.getHeight() - 12, "");
        canvas.setColor(leftHint, 255, 255, 255);
        rightHint = canvas.addText(canvas.getWidth() - 20, canvas.getHeight() - 12, "");
        canvas.setColor(rightHint, 255, 255, 255);
        this.game.loadProgress = 80;
        reset();
        this.game.loadProgress = 100;
        resourceMark = canvas.markResources();
        // Sets currentState to 0 and requests a refresh once the menu exists.
        this.game.currentState = 0;
        this.game.needsRefresh = true;
    }

    /**
     * Returns to the main menu with item 0 highlighted and reloads the score table. now starts
     * equal to lastInputTime, so no delay is pending.
     */
    public void reset() {
        waiting = false;
        selected = 0;
        state = 0;
        dirty = true;
        actionPending = false;
        lastInputTime = canvas.getTime();
        now = lastInputTime;
        rightEdge = itemX[0] + canvas.getImageWidth(menuItems[0]);
        loadScores();
        scoreDisplay = "";
    }

    /**
     * paint is the only caller of finish, so a FIRE takes effect only on a paint at least 500 ms
     * later.
     */
    public void paint() {
        now = canvas.getTime();
        if (waiting && now - lastInputTime > 500L) {
            finish();
        }
        if (dirty) {
            for (int idx = 0; idx < 4; idx++) {
                if (idx == selected) {
                    // The selected item is shifted 2 px up and left. With selected 1 the item is
                    // drawn at (38, 107) and the pointer at (20, 107).
                    canvas.moveImage(menuItems[idx], itemX[idx] - 2, itemY[idx] - 2);
                } else {
                    canvas.moveImage(menuItems[idx], itemX[idx], itemY[idx]);
                }
            }
            canvas.moveImage(pointer, itemX[selected] - 20, itemY[selected] - 2);
        }
    }

    public void handleKey(int key) {
        int gameAction = canvas.getGameAction(key);
        // soft keys: -22 jumps to the last item and selects it, -21 selects the current item
        if (state < 2 && key == -22) {
            selected = 3;
            gameAction = Canvas.FIRE;
        }
        if (state < 2 && key == -21) {
            gameAction = Canvas.FIRE;
        }
        // The label lets FIRE cases that change state leave the whole switch and skip the shared
        // exit code after the inner switch.
        menuLoop:
        switch (state) {
            case 0:
                switch (gameAction) {
                    case Canvas.UP:
                        if (selected == 0) {
                            selected = 3;
                        } else {
                            selected--;
                        }
                        dirty = true;
                        break;
                    case Canvas.DOWN:
                        if (selected == 3) {
                            selected = 0;
                        } else {
                            selected++;
                        }
                        dirty = true;
                        break;
                    case Canvas.FIRE:
                        switch (selected) {
                            case 0:
                                // Item 0 falls through to the exit code with actionPending set, so
                                // finish starts a game; item 3 reaches the same code without it,
                                // so finish quits.
                                actionPending = true;
                                break;
                            case 1:
                                state = 4;
                                updateView();
                                break menuLoop;
                            case 2:
                                state = 1;
                                selected = 0;
                                updateView();
                                break menuLoop;
                            case 3:
                                break;
                            default:
                                break menuLoop;
                        }
                        // Common exit for items 0 and 3: start the 500 ms wait, stop the music if
                        // sound is on, and hide the menu layers.
                        lastInputTime = now;
                        this.waiting = true;
                        if (game.soundOn) {
                            game.musicStarted = false;
                            game.music.stop();
                        }
                        setMenuVisible(false);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (gameAction) {
                    case Canvas.UP:
                        if (selected == 0) {
                            selected = 3;
                        } else {
                            selected--;
                        }
                        dirty = true;
                        break;
                    // In the options list RIGHT activates the item just as FIRE does.
                    case Canvas.RIGHT:
                    case Canvas.FIRE:
                        switch (selected) {
                            case 0:
                                // The item 0 image must follow game.soundOn, menu10 when on and
                                // menu20 otherwise, matching what updateView shows on entry.
                                game.soundOn = !game.soundOn;
                                if (game.soundOn) {
                                    canvas.setImage(menuItems[0], "/Menu/menu10.png");
                                } else {
                                    canvas.setImage(menuItems[0], "/Menu/menu20.png");
                                }
                                // Music stops and musicStarted is cleared on either toggle, so
                                // returning to state 0 with sound on lets updateView start it
                                // again.
                                game.musicStarted = false;
                                game.music.stop();
                                break;
                            case 1:
                                state = 2;
                                updateView();
                                break;
                            case 2:
                                state = 3;
                                updateView();
                                break;
                            case 3:
                                state = 0;
                                // Back on the main menu the highlight lands on item 2, the entry
                                // that opened the options.
                                selected = 2;
                                dirty = true;
                                updateView();
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.DOWN:
                        if (selected == 3) {
                            selected = 0;
                        } else {
                            selected++;
                        }
                        dirty = true;
                        break;
                    default:
                        break;
                }
                break;
            // Any key on the guide or about page goes back to the options list. The soft-key
            // remapping above applies only below state 2.
            case 2:
                state = 1;
                updateView();
                break;
            case 3:
                state = 1;
                updateView();
                break;
            case 4:
                // Any key leaves the score table; selected is unchanged, so item 1 stays
                // highlighted.
                state = 0;
                updateView();
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {
    }

    /**
     * With actionPending set, the screen's resources are released and item 0 sets currentState to
     * 1 (item 1 would set 2). Otherwise the renderer is told to quit.
     */
    public void finish() {
        if (actionPending) {
            canvas.releaseResources(resourceMark);
            switch (selected) {
                case 0:
                    game.currentState = 1;
                    break;
                case 1:
                    game.currentState = 2;
                    break;
                default:
                    break;
            }
            game.needsRefresh = true;
            actionPending = false;
        } else {
            canvas.quit();
        }
        System.gc();
    }

    private void loadScores() {
        // each entry is 12 characters: an 8-digit score, a separator and a 3-letter name
        String stored = canvas.loadStore("SB_RS");
        // An empty store, or a score that fails to parse, gives five entries of "AAA" with score
        // 0. An entry such as "     120 BOB" parses to 120 and "BOB"; character 8 is skipped as
        // the separator.
        if (stored == "") {
            for (int idx = 0; idx < 5; idx++) {
                names[idx] = "AAA";
                scores[idx] = 0;
            }
        } else {
            try {
                for (int idx = 0; idx < 5; idx++) {
                    scores[idx] = Integer.parseInt(stored.substring(idx * 12, idx * 12 + 8).trim(), 10);
                    names[idx] = stored.substring(idx * 12 + 9, idx * 12 + 12);
                }
            } catch (NumberFormatException ex) {
                for (int idx = 0; idx < 5; idx++) {
                    names[idx] = "AAA";
                    scores[idx] = 0;
                }
            }
        }
        // Called after every load so that scoreText and scoreDisplay always match the arrays.
        saveScores();
    }

    private void saveScores() {
        String result = "";
        for (int idx = 0; idx < 5; idx++) {
            int score = scores[idx];
            String line = "";
            // right-align the score in 8 columns, padding leading zeros with spaces
            for (int digit = 0; digit < 8; digit++) {
                // place is 10^(7 - digit): 10,000,000 for digit 0 down to 1 for digit 7.
                int place = 1;
                for (int p = 7; p > digit; p--) {
                    place *= 10;
                }
                int value = score / place;
                // The second test keeps inner zeros. For 1005, the hundreds digit gives value 0
                // but 1005 / 100 is 10, so "0" is written. Digit 7 is always written, so a score
                // of 0 gives seven spaces and then "0", and 120 gives "     120".
                if (value == 0 && digit != 7 && scores[idx] / place == 0) {
                    line = new StringBuffer().append(line).append(" ").toString();
                } else {
                    line = new StringBuffer().append(line).append(String.valueOf(value)).toString();
                }
                score -= value * place;
            }
            // Each entry adds a score line and a name line to scoreText, so five entries fill
            // exactly the ten slots of drawMessage. scoreDisplay gets the same entries without the
            // trailing newline.
            String lineWithBreak = new StringBuffer().append(line).append("\n").toString();
            String entry = new StringBuffer().append(lineWithBreak).append(names[idx]).toString();
            this.scoreDisplay = new StringBuffer().append(this.scoreDisplay).append(entry).toString();
            String entryWithBreak = new StringBuffer().append(entry).append("\n").toString();
            scoreText = new StringBuffer().append(scoreText).append(entryWithBreak).toString();
        }
    }

    /**
     * Toggles the layers shared by states 0 and 1. Showing them calls updateView to redraw the
     * current state; hiding them also hides the four item images, while the background rectangle
     * stays up.
     */
    public void setMenuVisible(boolean visible) {
        canvas.setImageVisible(copyright, visible);
        canvas.setImageVisible(pointer, visible);
        canvas.setImageVisible(titleWord, visible);
        canvas.setTextVisible(leftHint, visible);
        canvas.setTextVisible(rightHint, visible);
        if (visible) {
            updateView();
            canvas.setRectVisible(panelId, visible);
        } else {
            for (int idx = 0; idx < 4; idx++) {
                canvas.setImageVisible(menuItems[idx], visible);
            }
        }
    }
}
