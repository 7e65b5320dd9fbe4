/*
 * Drives the whole game as one Screen whose state picks what tick and paint do. In the menu,
 * options, help, results and dialog states a MenuScreen ticks or paints, and onMenuAction moves
 * between states. startLevel loads the map and an actor file, places the player's Stage, and then
 * adds a Boss or opens the level's conversation. Each play tick scrolls the map, spawns the
 * entries whose scroll value has been reached, updates every actor and resolves hits between lists
 * 1 and 2. Adds and removes made during a pass are queued and applied afterwards.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: the main menu and its options and help, the world of actors, the levels with
 * their enemies, lanes and bosses, the story dialogs and the results.
 */
public class GameScreen extends Screen {
    /**
     * Values of state; only STATE_PLAY runs the world in tick.
     */
    public static final int STATE_MENU = 1, STATE_PLAY = 2, STATE_OPTIONS = 3, STATE_HELP = 4,
            STATE_RESULTS = 5, STATE_DIALOG = 6;
    /** String ids: main menu rows, option rows, help, level names, results and conversations. */
    public static final int STR_MENU = 2, STR_OPTIONS = 6, STR_OPTIONS_TITLE = 9, STR_HELP = 10,
            STR_LEVEL_NAMES = 11, STR_RESULTS = 52, STR_DIALOGS = 70;

    /**
     * True when the width is under 176 or the height is under 208.
     */
    public static boolean smallScreen;
    /**
     * Highest level id opened by levelComplete; it never goes above 8.
     */
    public static int maxLevel = 0;
    public static boolean flagsEnabled = true;
    /** 0 sound, 1 vibration, 2 auto-fire. */
    public static boolean[] options = {true, true, false};
    /** Best level score of each level id while the program runs. */
    public static int[] bestScores = new int[12];

    // world
    public Vector actorList = new Vector();
    /**
     * Indexed by an actor's type; a listed actor is in actorList and in the list of its type.
     */
    public Vector[] layerLists = {new Vector(), new Vector(), new Vector()};
    /**
     * Queues filled during a pass and emptied by applySchedule.
     */
    public Vector addList = new Vector();
    public Vector removeList = new Vector();
    /**
     * Set at level start so the Hud rebuilds its score text on the next paint.
     */
    public boolean repaintNeeded;
    /** The play area: actors leave, bounce and are scaled by it. */
    public int playWidth;
    public int playHeight;
    public int level;
    public boolean tutorialMode;

    // templates
    public Actor[] actors;
    /**
     * The common.map templates, kept because later loadActors calls replace actors.
     */
    public Actor[] savedActors;
    public Sprite hitSpark;
    public Sprite enemyShoot;
    public Sprite pickupSpark;

    // the level file's spawn list and lanes
    public short[][] spawns = new short[0][];
    /**
     * One array per lane, with one slot for each spawn entry that names the lane.
     */
    public Actor[][] laneSlots = new Actor[0][];
    public byte[] laneFlags = new byte[0];
    public byte[] laneKinds = new byte[0];
    /**
     * Index of the first spawn entry not yet made. tick stops at the first entry ahead of the
     * scroll, so entries must be in ascending scroll order.
     */
    public int nextSpawn;

    // flow
    public int state;
    public MenuScreen menu;
    public MapLayer map;
    public Hud hud = new Hud();
    public int levelNumber;
    public Stage playerStage;
    public int playerIndex;
    public Boss boss;
    /**
     * Rises by one each play tick up to 24 per map row.
     */
    public int scroll;
    public int livesAtStart;
    /**
     * Counts ticks after the lives drop below zero.
     */
    public int endDelay;

    public GameScreen() throws Exception {
        canvas.setScreen(push(null));
        // Set before any actor is made, since actors and addScore reach the game through
        // Actor.game.
        Actor.game = this;
        playWidth = screenWidth;
        playHeight = screenHeight;
        // smallScreen is decided from the full screen size.
        smallScreen = screenWidth < 176 || screenHeight < 208;
        loadActors("common.map", -1);
        savedActors = actors;
        hitSpark = new Sprite("hit_spark");
        enemyShoot = new Sprite("enemy_shoot");
        pickupSpark = new Sprite("pickup_spark");
        MenuScreen.releaseIntroAssets();
        MenuScreen.loadIntroAssets();
        map = new MapLayer(this);
        GameCanvas.loadSound(1);
        setState(STATE_MENU);
        // The title music loops until stopped.
        GameCanvas.playSound(1, -1);
    }

    public static boolean isOptionOn(int i) {
        return options[i];
    }

    /**
     * Returns consecutive ids; strings(2, 4) gives ids 2 to 5, the four main menu rows.
     */
    public String[] strings(int first, int count) {
        String[] s = new String[count];
        for (int i = 0; i < count; i++) {
            s[i] = getString(first + i);
        }
        return s;
    }

    /** The level names of ids 0 to 8, for the planet select. */
    public String[] levelNames() {
        // Ids 11 to 19.
        return strings(STR_LEVEL_NAMES, 9);
    }

    /** The menu states: 1 main menu, 3 options, 4 help. */
    public void setState(int n) throws Exception {
        state = n;
        // Each call builds a new MenuScreen, so nothing carries over from the previous menu.
        menu = new MenuScreen();
        if (n == STATE_MENU) {
            menu.setMenu(null, strings(STR_MENU, 4), this);
        } else if (n == STATE_OPTIONS) {
            menu.setMenu(getString(STR_OPTIONS_TITLE), strings(STR_OPTIONS, 3), this);
            // The checkboxes start from options; onMenuAction copies each toggle back through
            // source.checked.
            menu.setCheckedFlags(options);
            // Button 1 sends action 1, which returns to the main menu through the last branch of
            // onMenuAction.
            menu.setButtonEnabled((byte) 1, true);
        } else if (n == STATE_HELP) {
            menu.setTextDialog(null, getStringFormatted(STR_HELP, true), 0, this);
            menu.setButtonEnabled((byte) 1, true);
        }
        canvas.setScreen(this);
    }

    public void onMenuAction(MenuScreen source, int item, String label, byte action) throws Exception {
        if (state == STATE_MENU && action == 0) {
            // Item 0 opens the planet select, item 1 the options, item 2 the help, and item 3
            // quits.
            if (item == 0) {
                new PlanetSelectScreen(this, (byte) 1, null);
            } else if (item == 3) {
                // destroyApp stops the loop and the sound before the MIDlet ends.
                AppHolder.app.destroyApp(true);
                AppHolder.app.notifyDestroyed();
            } else {
                setState(item == 1 ? STATE_OPTIONS : STATE_HELP);
            }
        } else if (state == STATE_OPTIONS && action == 0) {
            // A row's index is its option's index: 0 sound, 1 vibration, 2 auto-fire.
            options[item] = source.checked[item];
            if (item == 0) {
                // playSound stops the music first and restarts it only if sound is now on, so this
                // one call handles both toggles.
                GameCanvas.playSound(1, -1);
            }
        } else if (state == STATE_DIALOG) {
            // Any action on the conversation ends it and play begins.
            state = STATE_PLAY;
            canvas.setScreen(this);
        } else if (state == STATE_RESULTS) {
            // Id 11 is the last boss stage, so its results lead to the main menu; any other level
            // goes back to the planet select.
            if (levelNumber == 11) {
                setState(STATE_MENU);
                GameCanvas.playSound(1, -1);
            } else {
                new PlanetSelectScreen(this, (byte) 1, null);
            }
        } else if (action == 1) {
            setState(STATE_MENU);
        }
    }

    public void tick() throws Exception {
        if (state != STATE_PLAY) {
            menu.tick();
            return;
        }
        // Scrolling stops at 24 times the map height; a 40-row map stops at 960.
        if (scroll < 24 * map.mapHeight) {
            scroll++;
        }
        map.setScroll(scroll);
        map.updateObjects();
        // Several entries can spawn in one tick when they share a scroll value.
        while (nextSpawn < spawns.length && spawns[nextSpawn][0] <= scroll) {
            spawn(spawns[nextSpawn++]);
        }
        updateWorld();
        if (playerStage.lives < 0) {
            // The main menu returns on the 31st tick after the lives drop below zero.
            if (++endDelay > 30) {
                clearLevel();
                setState(STATE_MENU);
                GameCanvas.playSound(1, -1);
            }
        } else if (boss != null ? boss.dead : scroll >= 24 * map.mapHeight && nextSpawn == spawns.length && enemiesLeft() == 0) {
            levelComplete();
        }
    }

    public void paint(Graphics g) {
        // During the conversation the canvas shows the dialog menu, which has this screen as its
        // overlay, so the world is still drawn here.
        if (state == STATE_PLAY || state == STATE_DIALOG) {
            map.paint(g);
            drawActors(g);
            hud.paint(g, this);
        } else {
            menu.paint(g);
        }
    }

    // ==============================================================
    //  The world
    // ==============================================================

    public void scheduleAdd(Actor a) {
        addList.addElement(a);
    }

    public void scheduleRemove(Actor a) {
        removeList.addElement(a);
    }

    /** Applies the adds, then the removes, of the pass just ended; an actor is listed once. */
    public void applySchedule() {
        for (int i = 0; i < addList.size(); i++) {
            Actor a = (Actor) addList.elementAt(i);
            // The contains check keeps an actor scheduled twice from being listed twice; a.type
            // must be 0 to 2.
            if (!actorList.contains(a)) {
                actorList.addElement(a);
                layerLists[a.type].addElement(a);
            }
        }
        addList.removeAllElements();
        for (int i = 0; i < removeList.size(); i++) {
            Actor a = (Actor) removeList.elementAt(i);
            actorList.removeElement(a);
            // An actor is taken out of all three lists; adds run before removes, so one added and
            // removed in the same pass ends up gone.
            for (int j = 0; j < 3; j++) {
                layerLists[j].removeElement(a);
            }
        }
        removeList.removeAllElements();
    }

    /** Updates every actor, applies the schedule, then lets list 1 and list 2 hit each other. */
    public void updateWorld() throws Exception {
        // Actors update from a snapshot, so actors scheduled in this pass first update on the next
        // tick.
        Actor[] all = new Actor[actorList.size()];
        actorList.copyInto(all);
        for (int i = 0; i < all.length; i++) {
            if (!all[i].dead) {
                all[i].update();
            }
        }
        // Applied before collisions, so new shots can hit in this tick and removed actors cannot.
        applySchedule();
        for (int i = 0; i < layerLists[1].size(); i++) {
            Actor a = (Actor) layerLists[1].elementAt(i);
            for (int j = 0; j < layerLists[2].size(); j++) {
                Actor b = (Actor) layerLists[2].elementAt(j);
                // dead is checked per pair because onHit can kill an actor partway through the
                // loop; both actors get onHit.
                if (!a.dead && !b.dead && a.sprite.visible && b.sprite.visible && a.sprite.collidesWith(b.sprite, false)) {
                    a.onHit(b);
                    b.onHit(a);
                }
            }
        }
        applySchedule();
    }

    /** Draws the actors by effectType, the lowest first. */
    public void drawActors(Graphics g) {
        // One pass over actorList for each effectType 0 to 7; an actor with any other effectType
        // is never drawn.
        for (int e = 0; e < 8; e++) {
            for (int i = 0; i < actorList.size(); i++) {
                Actor a = (Actor) actorList.elementAt(i);
                if (a.effectType == e) {
                    a.render(g);
                }
            }
        }
    }

    public void clearLevel() {
        actorList.removeAllElements();
        for (int i = 0; i < 3; i++) {
            layerLists[i].removeAllElements();
        }
        addList.removeAllElements();
        removeList.removeAllElements();
        map.reset();
        boss = null;
    }

    /** Leaving the ship select with back: its demo ship and shots go. */
    public void goBack() {
        clearLevel();
    }

    /**
     * The ship select's backdrop in the rectangle at x, y of w by h: it opens from the middle over
     * 20 intro frames, and a grid of cellW by cellH cells of 16 pixels scrolls down through it.
     */
    public void drawBackground(Graphics g, int w, int x, int h, int y, int introFrame, int scroll, int cellW, int cellH) {
        // The open width grows with the frame: w 120 at frame 5 opens 30 pixels, centred from x +
        // 45, and the full width at frame 20.
        int open = w * introFrame / 20;
        g.setClip(x + (w - open) / 2, y, open, h);
        g.setColor(0x043842);
        g.fillRect(x, y, w, h);
        g.setColor(0x00748a);
        for (int lineX = x; lineX < x + w; lineX += 16 * cellW) {
            g.drawLine(lineX, y, lineX, y + h);
        }
        // The scroll is wrapped by the row spacing so the lines move down and repeat: cellH 2
        // spaces rows 32 apart, and scroll 40 puts the first at y + 8.
        for (int lineY = y + scroll % (16 * cellH); lineY < y + h; lineY += 16 * cellH) {
            g.drawLine(x, lineY, x + w, lineY);
        }
        // The clip is reset to the full screen for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Opens (direction 0) or closes (direction 1) the sprite from its top down, by step of steps. */
    public static void drawSpriteClipped(Graphics g, int axis, int step, int steps, int direction, ImageRegion sprite, int x, int y, int w, int h) {
        // Direction 0 shows step of steps of the height and direction 1 shows the rest; h 32 at
        // step 1 of 4 shows 8 rows, or 24. clipRect narrows the current clip and leaves it set.
        int shown = h * (direction == 0 ? step : steps - step) / steps;
        g.clipRect(x, y, w, shown);
        sprite.paintAt(g, x, y);
    }

    // ==============================================================
    //  Actor files
    // ==============================================================

    /**
     * The actor-file loader: reads the templates of an actor file into actors, and its spawn list
     * and lanes when it has them. Children and prototypes name other templates by index.
     */
    public void loadActors(String name, int unused) throws Exception {
        // Layout: template count, then each template's sprite name, attributes, links and scripts,
        // then the spawn list and the lanes.
        DataInputStream in = new DataInputStream(openResource(name));
        Hashtable sprites = new Hashtable();
        int count = in.readShort();
        Actor[] list = new Actor[count];
        byte[][] links = new byte[count][];
        for (int i = 0; i < count; i++) {
            Actor a = new Actor();
            list[i] = a;
            String spriteName = in.readUTF();
            // Templates in one file that name the same sprite share one Sprite object.
            a.sprite = (Sprite) sprites.get(spriteName);
            if (a.sprite == null) {
                a.sprite = new Sprite(spriteName);
                sprites.put(spriteName, a.sprite);
            }
            a.type = in.readByte();
            a.faction = in.readByte();
            a.effectType = in.readByte();
            a.collideMask = in.readByte();
            a.spawnCount = in.readByte();
            a.variant = in.readByte();
            a.group = in.readByte();
            a.side = in.readByte();
            a.damage = in.readShort();
            a.health = in.readShort();
            a.removeOnDeath = in.readBoolean();
            // The count read is the number of children; one more byte holds the prototype index at
            // position 0.
            links[i] = new byte[in.readByte() + 1];
            in.readFully(links[i]);
            int scripts = in.readByte();
            a.scripts = new byte[scripts][];
            a.nextStates = new byte[scripts];
            a.loopFlags = new byte[scripts];
            for (int s = 0; s < scripts; s++) {
                a.nextStates[s] = in.readByte();
                a.loopFlags[s] = in.readByte();
                a.scripts[s] = new byte[in.readByte()];
                in.readFully(a.scripts[s]);
            }
            a.startState = in.readByte();
        }
        // links[i] holds the prototype index, then the child indexes
        for (int i = 0; i < count; i++) {
            // Links are resolved after every template is read, so an index may point forward; -1
            // means no prototype.
            if (links[i][0] != -1) {
                list[i].prototype = list[links[i][0]];
            }
            list[i].children = new Actor[links[i].length - 1];
            for (int c = 1; c < links[i].length; c++) {
                list[i].children[c - 1] = list[links[i][c]];
            }
        }
        // spawn entries: scroll, template, x, y, lane
        spawns = new short[in.readShort()][5];
        int lanes = in.readByte();
        int[] laneSizes = new int[lanes];
        for (int i = 0; i < spawns.length; i++) {
            for (int k = 0; k < 5; k++) {
                spawns[i][k] = in.readShort();
            }
            // An entry with lane -1 belongs to no lane; the others give each lane one slot.
            if (spawns[i][4] != -1) {
                laneSizes[spawns[i][4]]++;
            }
        }
        laneSlots = new Actor[lanes][];
        laneFlags = new byte[lanes];
        laneKinds = new byte[lanes];
        for (int i = 0; i < lanes; i++) {
            laneFlags[i] = in.readByte();
            laneKinds[i] = in.readByte();
            laneSlots[i] = new Actor[laneSizes[i]];
        }
        in.close();
        // actors changes only after the whole file has been read.
        actors = list;
    }

    // ==============================================================
    //  Levels
    // ==============================================================

    /** The level's actor spawns: a lane's actors fill its slots in order and carry its index. */
    public void spawn(short[] entry) {
        // A copy of the template is placed in fixed point with 1024 units per pixel: x 88 becomes
        // 90112.
        Actor a = new Actor(actors[entry[1]]);
        a.teleport(entry[2] << 10, entry[3] << 10);
        int lane = entry[4];
        if (lane != -1) {
            // rewardIndex records the lane.
            a.rewardIndex = lane;
            Actor[] slots = laneSlots[lane];
            // The actor takes the lane's first empty slot; the slot counts come from this same
            // spawn list.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    slots[i] = a;
                    break;
                }
            }
        }
        a.register();
    }

    /** A lane is clear for its bonus once all its actors have come. */
    public boolean isLaneClear(int lane) {
        // This checks only that every slot was filled by a spawn, not whether those actors are
        // still alive.
        for (int i = 0; i < laneSlots[lane].length; i++) {
            if (laneSlots[lane][i] == null) {
                return false;
            }
        }
        return true;
    }

    public int enemiesLeft() {
        int n = 0;
        for (int i = 0; i < layerLists[2].size(); i++) {
            // Counts faction 0 actors in list 2.
            if (((Actor) layerLists[2].elementAt(i)).faction == 0) {
                n++;
            }
        }
        return n;
    }

    /** Plays levelNumber with playerStage: ids 0 to 8 are levels, 9 to 11 the boss stages. */
    public void startLevel() throws Exception {
        canvas.setScreen(push(null));
        // Ids 9 to 11 load boss0.map to boss2.map; the others load level plus their id.
        boolean bossStage = levelNumber >= 9;
        clearLevel();
        map.loadLevel(levelNumber);
        loadActors(bossStage ? "boss" + (levelNumber - 9) + ".map" : "level" + levelNumber + ".map", -1);
        tutorialMode = levelNumber == 0;
        level = 180;
        // Play starts with the scroll at the play height.
        scroll = playHeight;
        nextSpawn = 0;
        endDelay = 0;
        map.setScroll(scroll);
        Stage ship = playerStage;
        ship.frozen = false;
        ship.reset(bossStage);
        livesAtStart = ship.lives;
        // The ship is centred horizontally, 10 pixels below the play area's bottom edge.
        ship.moveAligned(playWidth / 2, playHeight + 10, Graphics.TOP | Graphics.HCENTER, true);
        ship.copyScript(ship.spriteTemplates[1]);
        ship.teleport(ship.posX, ship.posY);
        ship.register();
        repaintNeeded = true;
        if (bossStage) {
            // The boss starts centred, 40 pixels above the top.
            boss = new Boss((byte) (levelNumber - 9), actors);
            boss.teleport(playWidth / 2 << 10, -40 << 10);
            boss.register();
        }
        GameCanvas.loadSound(2);
        GameCanvas.playSound(2, -1);
        state = STATE_PLAY;
        canvas.setScreen(this);
        // Levels other than boss stages open with their conversation; the canvas shows it until
        // any action returns to play.
        if (!bossStage) {
            state = STATE_DIALOG;
            menu = new MenuScreen();
            menu.overlay = this;
            // %P in a conversation is the chosen pilot, speakers 0 to 2
            menu.setDialog(replaceAll(getString(STR_DIALOGS + levelNumber), "%P", "" + playerIndex, true), screenWidth, this);
            // The dialog is placed at the bottom of the screen, one tooltip frame high.
            menu.setOrigin(0, screenHeight - MenuScreen.tooltipSprites.frameHeight, Graphics.BOTTOM);
            canvas.setScreen(menu);
        }
    }

    /** Levels 2, 5 and 8 go on to their boss stage on the same ship; the others show the results. */
    public void levelComplete() throws Exception {
        // Levels 2, 5 and 8 lead to boss stages 9, 10 and 11.
        if (levelNumber < 9 && levelNumber % 3 == 2) {
            levelNumber = 9 + levelNumber / 3;
            startLevel();
            return;
        }
        GameCanvas.stopSound();
        Stage ship = playerStage;
        // After a boss stage, the next level follows its group: 9 leads to 3, 10 to 6, and 11 to
        // 9, which is above 8 and opens nothing.
        int next = levelNumber < 9 ? levelNumber + 1 : 3 * (levelNumber - 9) + 3;
        if (next <= 8 && next > maxLevel) {
            maxLevel = next;
        }
        int highlight = -1;
        // highlight 0 marks a new best for this id; best scores last only while the program runs.
        if (ship.levelScore > bestScores[levelNumber]) {
            bestScores[levelNumber] = ship.levelScore;
            highlight = 0;
        }
        // A boss stage shows the planet of the level before it: 9 gives 2, 10 gives 5, 11 gives 8.
        int planet = levelNumber < 9 ? levelNumber : 3 * (levelNumber - 9) + 2;
        Sprite icons = new Sprite("result_icons");
        ImageRegion[] rowIcons = new ImageRegion[5];
        for (int i = 0; i < 5; i++) {
            rowIcons[i] = icons.frames[0][i];
        }
        String[] values = {"" + ship.levelScore, "" + ship.bonusCount, "" + ship.hits, "" + ship.shotsFired, "" + ship.lives};
        state = STATE_RESULTS;
        menu = new MenuScreen();
        // The planet frame skips one extra frame per group of three, so planet 5 uses frame 6. The
        // flag argument is true when no life was lost.
        menu.setDetailMenu(getString(STR_RESULTS), getString(STR_LEVEL_NAMES + planet), strings(STR_RESULTS + 1, 5), values,
                new Sprite("planets").frames[0][planet + planet / 3], rowIcons, new ImageRegion("flag"),
                ship.lives == livesAtStart, highlight, this);
        menu.setButtonEnabled((byte) 0, true);
        // The world is cleared only after its values have been read into the results.
        clearLevel();
        canvas.setScreen(this);
    }
}
