/*
 * Runs the game loop on its own thread. run loads the pack and menu art while paint shows the
 * loading screen, installs the language menu, then repeats step about every 60 ms. Key events
 * arrive on the UI thread and set bits in held and arrived under the canvas lock. step moves
 * arrived into pressed, so a screen's tick sees each press once, then clears pressed and repaints
 * before returning. Static helpers give every screen the shared font, text drawing, random
 * numbers, score, vibration and sound, with one Player at a time tracked in playing.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas: the game loop, the screen it ticks and paints, the keys, fonts and text,
 * random numbers, sound and vibration.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * Two pixels of spacing are added under each line of the shared font.
     */
    public static int lineHeight = fontHeight + 2;
    /** Text colours of the text sprites by kind; kind 1 is the score popup. */
    public static final int[] textColors = {0xffffff, 0xffff00};
    public static Random rnd = new Random();
    /**
     * One slot per sound id, filled lazily by loadSound, so valid ids are 0 to 15.
     */
    public static Player[] sounds = new Player[16];
    /**
     * The Player that playSound last started; stopSound stops it and clears it.
     */
    public static Player playing;

    public Screen screen;
    /** The language menu while it is shown. */
    public MenuScreen pendingMenu;
    public Thread thread;
    public boolean running = true;
    /** Key bits: held now, pressed since the last tick, and pressed while a tick ran. */
    public int held, pressed, arrived;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /** Loads the pack and the menu art under the loading screen, shows the language menu, then ticks. */
    public void run() {
        try {
            // The screen is still null here, so this paint shows the loading screen before the
            // slow loading below begins.
            requestRepaint();
            Screen.loadPak();
            MenuScreen.loadUi(getWidth(), getHeight());
            // The language menu's labels are the first strings of the table AppHolder loaded, one
            // per entry of languageFiles.
            String[] names = new String[Resources.languageFiles.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = Screen.getString(i);
            }
            MenuScreen menu = new MenuScreen();
            // The menu is passed as its own listener.
            menu.setMenu(null, names, menu);
            pendingMenu = menu;
            setScreen(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loop runs even if setup threw; the screen then stays null and paint keeps drawing
        // the loading screen.
        while (running) {
            long start = System.currentTimeMillis();
            try {
                step();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each frame gets a 60 ms budget: a 45 ms step sleeps 15 ms, while a 70 ms step gives
            // -10 and still sleeps 1 ms.
            long rest = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One tick of the loop: the keys pressed since the last tick reach the screen, then it is painted. */
    public void step() throws Exception {
        // Taken under the same lock as keyPressed, so a press arriving during the copy is neither
        // lost nor counted twice.
        synchronized (this) {
            pressed |= arrived;
            arrived = 0;
        }
        if (screen != null) {
            screen.tick();
        }
        // Cleared after the tick so each press reaches one tick only; presses made during the tick
        // wait in arrived.
        pressed = 0;
        requestRepaint();
    }

    public void paint(Graphics g) {
        if (screen == null) {
            Screen.drawLoading(g, getWidth(), getHeight());
        } else {
            screen.paint(g);
        }
    }

    public void requestRepaint() {
        repaint();
        // serviceRepaints blocks until paint has run, so the next tick never overlaps the frame
        // being drawn.
        serviceRepaints();
    }

    public void setScreen(Screen s) {
        // Screen.clearCurrent is called unless s is already Screen.current.
        if (s != Screen.current) {
            Screen.clearCurrent();
        }
        screen = s;
    }

    public void push(Screen s) {
        setScreen(s);
        // init runs after s is installed as the canvas's screen.
        s.init();
    }

    public void push(Displayable d) {
        // Puts a non-canvas Displayable in front, which replaces the canvas on the display.
        Display.getDisplay(AppHolder.app).setCurrent(d);
    }

    protected void showNotify() {
        if (screen != null) {
            screen.setActive(true);
        }
    }

    protected void hideNotify() {
        if (screen != null) {
            screen.setActive(false);
        }
    }

    protected void sizeChanged(int w, int h) {
        if (screen != null) {
            screen.onResize(w, h);
        }
    }

    // ---- keys ----

    public int keyBit(int keyCode) {
        // Bits 1, 2, 4 and 8 are the directions, 16 is fire or 5, 32 is 0, 256 is 7 and 512 is 9.
        // 1024 and 2048 come from codes -6 and -7, which Resources calls selectKey and backKey.
        // Direct codes are checked first, so they never reach getGameAction.
        switch (keyCode) {
            case KEY_NUM5: return 16;
            case KEY_NUM0: return 32;
            case KEY_NUM7: return 256;
            case KEY_NUM9: return 512;
            case -6: return 1024;
            case -7: return 2048;
        }
        try {
            // getGameAction throws IllegalArgumentException on an invalid code; catching it makes
            // unknown keys give 0.
            switch (getGameAction(keyCode)) {
                case UP: return 1;
                case DOWN: return 2;
                case LEFT: return 4;
                case RIGHT: return 8;
                case FIRE: return 16;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /**
     * The inverse of keyBit, used for key names; any bit not listed, including 2048, falls through
     * to -7.
     */
    public int keyCode(int bit) {
        switch (bit) {
            case 1: return getKeyCode(UP);
            case 2: return getKeyCode(DOWN);
            case 4: return getKeyCode(LEFT);
            case 8: return getKeyCode(RIGHT);
            case 16: return KEY_NUM5;
            case 32: return KEY_NUM0;
            case 256: return KEY_NUM7;
            case 512: return KEY_NUM9;
            case 1024: return -6;
        }
        return -7;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // held lasts until release, while arrived keeps the press until the next step, so a press
        // and release between two ticks still counts.
        held |= bit;
        arrived |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        // Only held is cleared; a press already recorded in arrived or pressed stays.
        held &= ~keyBit(keyCode);
    }

    public boolean isKeyDown(int bit) {
        return (held & bit) != 0;
    }

    public boolean isPressed(int bit) {
        return (pressed & bit) != 0;
    }

    public void consume() {
        // Lets a screen stop later code in the same tick from seeing this tick's presses; arrived
        // is not touched.
        pressed = 0;
    }

    public void clearKey(int bit) {
        // Also drops the bit from held, so isKeyDown is false until the key is pressed again.
        held &= ~bit;
        pressed &= ~bit;
    }

    /** The device's name of the key with that bit, for the help text. */
    public String keyName(int bit) {
        return getKeyName(keyCode(bit));
    }

    // ---- text ----

    /** drawString with VCENTER added: the text's middle sits at y. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        // drawString does not accept VCENTER for text, so it is turned into TOP with y raised by
        // half the font height. For example, a 14-pixel font at y 100 draws from y 93.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= g.getFont().getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        g.drawString(s, x, y, anchor);
    }

    public static void drawTextSprite(Graphics g, String text, int x, int y, int kind, int flags) {
        g.setFont(font);
        // kind indexes textColors, so only kinds 0 and 1 are valid.
        g.setColor(textColors[kind]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int textWidth(int kind, String text) {
        // Width and height come from the shared font for every kind.
        return font.stringWidth(text);
    }

    public static int textHeight(int kind) {
        return fontHeight;
    }

    // ---- numbers and score ----

    public static int random() {
        // The unsigned shift drops the sign bit, giving 0 to Integer.MAX_VALUE.
        return rnd.nextInt() >>> 1;
    }

    public static int random(int n) {
        // The result is never negative, so random(6) is 0 to 5.
        return random() % n;
    }

    public static void addScore(int points) {
        Actor.game.playerStage.addScore(points);
    }

    // ---- vibration and sound ----

    public static void vibrate(int ms) {
        // Option 1 is vibration.
        if (GameScreen.isOptionOn(1)) {
            Display.getDisplay(AppHolder.app).vibrate(ms);
        }
    }

    public static void loadSound(int id) {
        try {
            if (sounds[id] == null) {
                // Each sound is the resource named by its id plus .wav. It is realized once and
                // kept; if loading fails, the slot stays null and playSound skips that id.
                sounds[id] = Manager.createPlayer(AppHolder.app.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                sounds[id].realize();
            }
        } catch (Exception e) {
            sounds[id] = null;
        }
    }

    /** Plays a loaded sound when the sound option is on; loops -1 repeats it until stopped. */
    public static void playSound(int id, int loops) {
        // The current sound is stopped even when sound is off, so calling this after the option is
        // turned off silences the music.
        stopSound();
        if (!GameScreen.isOptionOn(0) || sounds[id] == null) {
            return;
        }
        try {
            playing = sounds[id];
            playing.setLoopCount(loops);
            playing.start();
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        try {
            if (playing != null) {
                playing.stop();
            }
        } catch (Exception e) {
        }
        // Cleared even if stop threw.
        playing = null;
    }

    public static void unloadSound(int id) {
        if (sounds[id] != null) {
            // The sound is stopped first when it is the one playing, so playing never keeps a
            // closed Player.
            if (playing == sounds[id]) {
                stopSound();
            }
            sounds[id].close();
            sounds[id] = null;
        }
    }
}
