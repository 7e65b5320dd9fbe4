/*
 * Runs a menu and dialog screen. One of the set* methods fills the layout fields and picks mode 0
 * to 4: icon strip, list, scrollable text, typewriter dialog or detail table. tick then reads keys
 * each frame and reports to listener.onMenuAction with action 2 or 3 for left or right, 0 for
 * select or the end of a conversation, and 1 for back. paint draws the same mode's layout. The
 * static sprites must be loaded by loadUi or loadIntroAssets before the set* methods or paint use
 * them. When no child overlay is ticking, updateSpin turns and projects a 9x9 wireframe sphere and
 * scrolls a grid, which paint draws behind every mode except the detail table.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Menu and dialog screen drawn over an animated wireframe-sphere backdrop.
 * One class handles:
 *
 *  - Icon-row menus (horizontal scroller)
 *  - List-style menus (vertical list with arrow indicators)
 *  - Detail menus (header, title, rows with icon and right-aligned suffix)
 *  - Two kinds of dialog boxes: scrollable text panels and typewriter-revealed
 *    conversational dialogs with per-speaker portraits
 *  - The 3D-sphere wireframe background and scrolling grid behind menus
 */
public class MenuScreen extends Screen {

	/** Y of the item row in icon-menu mode. */
	public static int menuTop;
	/** Left and right soft-key enabled flags. */
	public boolean[] buttonEnabled = {false, false};
	/** Current mode — value selects which tick/paint branch runs. */
	public byte mode;
	/** Input is only handled while this is not 0, 2 or 3. */
	public byte state = 1;

	// --- Shared UI sprites (static, loaded once across multiple instances) ---
	public static ImageRegion logoImage;        // logo at top
	/**
	 * Frame 0 is the selected cell and frame 1 any other cell. Cells are placed frameWidth - 11
	 * pixels apart, so neighbours overlap by 11 pixels.
	 */
	public static Sprite ui2Sprites;        // horizontal-menu cell
	/**
	 * Frame 0 and frame 1 are the left and right arrows beside the centre cell of the icon strip.
	 * Its frameHeight is also taken off the list height in setDetailMenu.
	 */
	public static Sprite uiSprites;         // horizontal-menu arrow pair
	public static ImageRegion introBackground; // "intro_bg" splash background
	public static ImageRegion introPlanet;     // "intro_planet"

	// --- Dialog rendering resources ---
	public static Sprite arrowSprites;      // small up/down arrows
	/**
	 * paintFrame picks the frame by its frame argument: 0 on the select side, 1 on the back side,
	 * and 2 as the typewriter prompt. setMenu and nextDialog reserve its frameHeight at the bottom
	 * of the screen.
	 */
	public static Sprite tooltipSprites;    // soft-key labels
	public static Sprite tooltipPanel;      // soft-key label corner pieces
	/**
	 * paintTiledPanel uses eight frames: 6 top edge, 1 bottom edge, 3 left edge, 4 right edge, and
	 * 5, 7, 0, 2 for the top-left, top-right, bottom-left and bottom-right corners.
	 */
	public static Sprite panelBorder;       // border tile for the text dialog panel

	// --- Parent and state ---
	public Screen overlay;        // active sub-screen, if any
	/**
	 * nextDialog sets this to false, so tick runs updateSpin instead of overlay.tick while a
	 * dialog plays. paint still draws a non-null overlay whatever this flag holds.
	 */
	public boolean childActive = true;   // false while dialog is open
	/**
	 * Gets every onMenuAction call this screen makes. All calls are skipped when it is null.
	 */
	public Screen listener;       // receives menu actions
	/**
	 * Pushed, followed by displayable, when back is pressed with button 1 enabled, and when a
	 * typewriter conversation ends.
	 */
	public Screen returnScreen;   // pushed onto keys when the menu is left
	public Displayable displayable;  // pushed together with the return screen

	/**
	 * paint clears all three flags at its end. onShow sets only pendingRepaint.
	 */
	public boolean pendingRepaint;
	public boolean pendingClip;
	public boolean pendingLayout;

	// --- Items ---
	public String[] items;
	/**
	 * Used by the icon strip when items is null. setIconMenu then takes itemCount from
	 * icons.length.
	 */
	public ImageRegion[] itemIcons;
	/**
	 * An optional image drawn centred over each icon-strip cell. A null array or a null entry is
	 * skipped.
	 */
	public ImageRegion[] itemOverlays;
	/**
	 * Wraps around in the icon strip and moves within bounds in the list. It also chooses the
	 * checked flag that select toggles. No set* method resets it.
	 */
	public int selectedIndex;
	/** Number of cells drawn in the horizontal menu (odd, plus spares). */
	public int visibleRows;
	public int itemCount;
	/**
	 * The x of the first drawn cell before scrolling. It is negative, so the left cell is only
	 * partly on screen.
	 */
	public int scrollBase;
	/**
	 * After each left or right press this holds a pixel offset that tick halves back toward 0.
	 * updateSpin also uses it to speed up the sphere, and updateScroll uses it to slide the grid
	 * sideways.
	 */
	public int scrollOffset;
	/**
	 * A text row height in the dialogs, rowHeight + 4 in the list, and the larger of rowHeight and
	 * the first row icon height in the detail table.
	 */
	public int itemHeight;
	/**
	 * Set to 1 on a left press and cleared at the start of the next tick. It drops the left arrow
	 * by one pixel for a single frame; scrollDownFlash does the same for the right arrow.
	 */
	public int scrollUpFlash;
	public int scrollDownFlash;

	// --- Dialog box geometry ---
	public int originX;
	public int originY;
	/**
	 * setTextBox sets both sizes. nextDialog then overwrites them with the full dialog width and
	 * the portrait-based height.
	 */
	public int dialogWidth;
	public int dialogHeight;

	// --- Detail menu ---
	public String title;
	public ImageRegion titleIcon;
	/**
	 * Starts at twice the title icon width and is halved each tick, but never below 1. It moves
	 * the icon's right edge past the screen edge.
	 */
	public int titleIconOffset;
	public ImageRegion[] rowIcons;
	/**
	 * paint reads flagIcon.width on every detail row to place the suffix, so the detail table
	 * needs a non-null flagIcon even when showFlag is false.
	 */
	public ImageRegion flagIcon;
	/**
	 * The row that gets text string 51 drawn at its left edge.
	 */
	public int highlightIndex;
	public String[] suffixes;
	public boolean showFlag;

	/**
	 * Holds the wrapped list title or the single detail header line. While it is non-null the logo
	 * is not drawn.
	 */
	public String[] textLines;
	/**
	 * The number of rows shown at once. Each set* method clamps it to the number of items or
	 * lines.
	 */
	public int visibleItemCount;
	/**
	 * The index of the top visible row. Paging in the typewriter dialog also moves it.
	 */
	public int firstVisibleIndex;
	/**
	 * The y of the first visible list or detail row.
	 */
	public int listY;
	/**
	 * When false, the icon strip ignores left and right.
	 */
	public boolean scrollEnabled = true;
	/**
	 * When non-null, each list label gets string 46 or 47 added, and select toggles the flag of
	 * the selected row.
	 */
	public boolean[] checked;

	// --- Pulse animation for selection highlight ---
	public int pulsePhase;
	public boolean pulseUp = true;

	// --- Text and typewriter dialogs ---
	public int textOffsetY;
	/**
	 * Counts up once per dialog tick until it reaches dialogHeight, then jumps to -typewriterWrap.
	 * For example, with height 80 and wrap 10 it cycles from -10 to 80.
	 */
	public int typewriterTick;
	public int typewriterWrap;
	/**
	 * Flipped on every dialog tick, so the caret shows on every other frame.
	 */
	public boolean cursorBlink;
	/**
	 * Indexed by the speaker digit, so it has five slots for speakers 0 to 4. Each portrait is
	 * loaded once per setDialog.
	 */
	public ImageRegion[] dialogPortraits;
	public byte[] dialogSpeakers;
	public String[] dialogLines;
	public int dialogIndex;
	public int currentSpeaker;
	/**
	 * The total dialog width. The portrait width is taken from it to give the text width.
	 */
	public int dialogMaxWidth;
	/**
	 * 1 while the portrait opens, 0 while text is revealed or waiting for select, and 2 while it
	 * closes.
	 */
	public int typeState;
	/**
	 * Counts up to 16 for the opening and closing portrait animations.
	 */
	public int typeTimer;
	/**
	 * The number of characters shown of line revealIndex. Rows above it are drawn in full and rows
	 * below it are not drawn.
	 */
	public int revealChars;
	public int revealIndex;

	// --- Sphere data ---
	// 3D sphere geometry built once: sphereVertices[row][col] = unit sphere point.
	// Screen positions after projection are in sphereScreen[row][col][2].
	public static int[][][] sphereVertices;
	/**
	 * Filled again on every updateSpin, from sphereVertices and the current angles.
	 */
	public static int[][][] sphereScreen;
	/**
	 * Whole angle units passed to sin and cos. They are the spin angles shifted right by 8.
	 */
	public static int angleX;
	public static int angleY;
	public static int angleZ;
	/**
	 * Angles in 8.8 form: 3840 >> 8 is 15 and 87040 >> 8 is 340. updateSpin only ever changes
	 * spinAngleY.
	 */
	public static int spinAngleX = 3840;
	public static int spinAngleY = 0;
	public static int spinAngleZ = 87040;
	/**
	 * The projection centre, set to half the width and height given to initSphere.
	 */
	public static int sphereCenterX;
	public static int sphereCenterY;
	/**
	 * Lines whose endpoints all lie past these right and bottom limits are not drawn.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Grid scroll in pixels. paintGrid reduces them modulo the cell size.
	 */
	public static int scrollX;
	public static int scrollY;
	public static int scrollVelocity;     // for list menu grid scroll easing
	/**
	 * The length of the grid lines. onShow resets it to 0, and updateScroll grows it to the larger
	 * screen side.
	 */
	public int gridExtent;
	/**
	 * Set by the language menu in onMenuAction for any index above 0.
	 */
	public static String languageName = "";

	/** Reset scroll and animation state. */
	public void onShow() {
		// Restarts the strip scroll, the dialog tick counter and the grid growth. state 1 lets
		// tick handle input again.
		scrollOffset = 0;
		state = 1;
		typewriterTick = 0;
		gridExtent = 0;
		pendingRepaint = true;
	}

	public void onVisibilityChanged(boolean visible) {
	}

	/** Load the shared UI sprites once and build the sphere. */
	public static void loadUi(int screenW, int screenH) throws Exception {
		// arrowSprites is only set here, so it guards against loading twice. Running this replaces
		// any logo and menu sprites already loaded by loadIntroAssets.
		if (arrowSprites == null) {
			tooltipSprites = new Sprite("tooltips");
			tooltipPanel = new Sprite("tooltips_panel");
			panelBorder = new Sprite("panel_border");
			arrowSprites = new Sprite("arrows");
			logoImage = new ImageRegion("logo");
			ui2Sprites = new Sprite("ui2");
			uiSprites = new Sprite("ui");
			initSphere(screenW, screenH);
			// Scales a 208-pixel reference height, for example 156 on a 208-pixel screen and 240
			// on a 320-pixel screen.
			menuTop = 156 * screenH / 208;
		}
	}

	/** Load the logo, menu sprites and the intro background. */
	public static void loadIntroAssets() throws Exception {
		// releaseIntroAssets sets logoImage back to null, so a later call loads everything again.
		if (logoImage == null) {
			logoImage = new ImageRegion("logo");
			ui2Sprites = new Sprite("ui2");
			uiSprites = new Sprite("ui");
			introBackground = new ImageRegion("intro_bg");
			introPlanet = new ImageRegion("intro_planet");
		}
	}

	/** Drop the logo, menu sprites and the intro background. */
	public static void releaseIntroAssets() {
		// This also drops the menu sprites shared with loadUi. loadUi will not reload them once
		// arrowSprites is set, so using the icon strip or the detail table afterwards needs
		// loadIntroAssets again.
		logoImage = null;
		ui2Sprites = null;
		uiSprites = null;
		introBackground = null;
		introPlanet = null;
	}

	// ==============================================================
	//  Configuration API
	// ==============================================================

	/** Set one row's checked flag. */
	public void setChecked(int index, boolean value) {
		// The checked array must already exist. setCheckedFlags creates it.
		checked[index] = value;
	}

	/** Initialise every row's checked flag at once. */
	public void setCheckedFlags(boolean[] flags) {
		// The array is sized from itemCount, so the menu must be set up first, and flags must hold
		// at least itemCount entries.
		checked = new boolean[itemCount];
		for (int i = 0; i < itemCount; i++) {
			setChecked(i, flags[i]);
		}
	}

	/** Enable/disable the left or right soft-key tooltip. */
	public void setButtonEnabled(byte button, boolean enabled) {
		// Index 0 is the select side and 1 is the back side. paint draws a label only for enabled
		// sides, and tick acts only on enabled keys.
		this.buttonEnabled[button] = enabled;
	}

	/** Install the return screen and its Displayable, and enable the back button. */
	public void setReturnScreen(Screen screen, Displayable display) {
		returnScreen = screen;
		displayable = display;
		// With no return screen the back key does nothing.
		buttonEnabled[1] = screen != null;
	}

	/** Apply anchor offsets and store the dialog origin. */
	public void setOrigin(int x, int y, int anchor) {
		// dialogWidth and dialogHeight must be set first. For example, with width 100 and HCENTER,
		// x 120 becomes 70. The BOTTOM and VCENTER checks are separate, so both apply if both bits
		// are set.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= dialogWidth;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= dialogWidth / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= dialogHeight;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= dialogHeight / 2;
		}
		this.originX = x;
		this.originY = y;
	}

	/** Set up a conversational dialog; each line starts with a speaker code "\d0".."\d4". */
	public void setDialog(String text, int maxWidth, Screen next) throws Exception {
		// Each backslash-d code is followed by one digit. For example, the text backslash-d1
		// "Hello" backslash-d2 "Bye" gives speakers {1,2} and lines {"Hello","Bye"}. Text before
		// the first code is dropped.
		listener = next;
		this.dialogMaxWidth = maxWidth;
		// The buffers hold 10 lines, so an eleventh speaker code throws when it is stored.
		String[] lines = new String[10];
		byte[] speakers = new byte[10];
		int count = 0;
		int pos = 0;
		int start;
		while (true) {
			start = pos;
			pos = text.indexOf("\\d", start);
			if (pos == -1) {
				break;
			}
			if (count > 0) {
				lines[count - 1] = text.substring(start, pos);
			}
			// A character other than a digit makes parseInt throw. A digit above 4 has no portrait
			// slot.
			speakers[count] = (byte) Integer.parseInt("" + text.charAt(pos + 2));
			count++;
			// Moves past the backslash, the d and the digit, so the next line starts just after
			// the code.
			pos += 3;
		}
		// The last line runs to the end of the text, because no further code ends it.
		if (count > 0) {
			lines[count - 1] = text.substring(start);
		}
		dialogSpeakers = new byte[count];
		dialogLines = new String[count];
		System.arraycopy(lines, 0, dialogLines, 0, count);
		System.arraycopy(speakers, 0, dialogSpeakers, 0, count);
		// Loads one portrait for each speaker in the text.
		dialogPortraits = new ImageRegion[5];
		for (int i = 0; i < count; i++) {
			byte speaker = speakers[i];
			if (dialogPortraits[speaker] == null) {
				dialogPortraits[speaker] = new ImageRegion("dialog" + speaker);
			}
		}
		// A text with no codes leaves the arrays empty, and nextDialog(0) then fails when it reads
		// dialogSpeakers[0].
		nextDialog(0);
	}

	/**
	 * For example, a 60x50 portrait gives a height of 40 and a text width of dialogMaxWidth - 60.
	 * setTextBox sets mode 2 and its own size, so the size and mode here must be written after
	 * that call.
	 */
	private void nextDialog(int index) {  // load one dialog line
		this.dialogIndex = index;
		currentSpeaker = dialogSpeakers[this.dialogIndex];
		// The panel is four fifths as tall as the portrait, which paint lines up with the panel
		// bottom, so the portrait stands out above it.
		int height = dialogPortraits[currentSpeaker].height * 4 / 5;
		// Space for the prompt sprite is taken from the text height, less 6 pixels, so the text
		// does not run under the prompt.
		setTextBox(null, dialogLines[this.dialogIndex],
			dialogMaxWidth - dialogPortraits[currentSpeaker].width,
			height - (tooltipSprites.frameHeight - 6), listener);
		dialogWidth = dialogMaxWidth;
		dialogHeight = height;
		// While the dialog runs, tick spins the backdrop instead of ticking the overlay.
		childActive = false;
		// Both soft keys are off, so select only drives the reveal and paging in tick.
		buttonEnabled[0] = false;
		buttonEnabled[1] = false;
		typeState = 1;       // revealing
		typeTimer = 0;
		revealChars = 0;
		revealIndex = 0;
		firstVisibleIndex = 0;
		mode = 3;            // MODE_TYPEWRITER
	}

	/** Text dialog sized for the given row count, or to the screen when rows is 0. */
	public void setTextDialog(String title, String text, int rows, Screen next) {
		// The logo space is the logo height plus a quarter of it, the same top gap paint uses. For
		// example, a 40-pixel logo gives 50.
		int logoSpace = 0;
		if (logoImage != null) {
			logoSpace = logoImage.height / 4 + logoImage.height;
		}
		int width = screenWidth - 12;
		int height;
		if (rows > 0) {
			height = 12 + rows * Resources.rowHeight;
		} else {
			// With a 320-pixel screen and a 40-pixel logo this is 320 - 50 - 12 = 258, which the
			// limit below cuts to 256.
			height = screenHeight - logoSpace - 12;
			if (height > screenHeight * 4 / 5) {
				height = screenHeight * 4 / 5;
			}
		}
		// This must come first, because setOrigin reads the dialogWidth and dialogHeight it sets.
		setTextBox(title, text, width, height, next);
		// The panel is centred in the space below the logo, not in the whole screen.
		setOrigin(6, (screenHeight + logoSpace) / 2, Graphics.LEFT | Graphics.VCENTER);
	}

	/** Lowest-level dialog constructor — sets geometry and wraps text into lines. */
	public void setTextBox(String title, String text, int width, int height, Screen next) {
		listener = next;
		this.dialogWidth = width;
		this.dialogHeight = height;
		itemHeight = Resources.rowHeight;
		// For example, height 100, rowHeight 16 and font height 12 give textHeight 88, so 5 rows.
		// The padding is 4, so textOffsetY is (100 - 80 + 4) / 2 = 12.
		int textWidth = width - 6 - 6;       // inset both sides
		int textHeight = height - 6 - 6;     // inset top and bottom
		items = wrapText(text, textWidth, GameCanvas.font);
		// The count is cut to the number of wrapped lines, so short texts centre vertically
		// instead of leaving empty rows.
		visibleItemCount = textHeight / itemHeight;
		if (visibleItemCount > items.length) {
			visibleItemCount = items.length;
		}
		int padding = itemHeight - GameCanvas.fontHeight;
		textOffsetY = (height - visibleItemCount * itemHeight + padding) / 2;
		// Sets how far below zero typewriterTick restarts each cycle.
		typewriterWrap = this.dialogHeight / 8;
		mode = 2;  // MODE_DIALOG
	}

	/** Horizontal scrolling menu of text labels or icons. */
	public void setIconMenu(String title, String[] items, ImageRegion[] icons, Screen next) {
		listener = next;
		this.items = items;
		this.itemIcons = icons;
		if (items != null) {
			itemCount = items.length;
		} else {
			itemCount = icons.length;
		}
		// For example, a 51-pixel cell gives a 40-pixel step. A 240-pixel screen then gives 229 /
		// 40 = 5 cells, already odd, and a leftover of (229 - 200) / 2 = 14. That makes 7 cells
		// and scrollBase = 14 - 40 = -26.
		int rowStep = ui2Sprites.frameWidth - 11;  // cells overlap by 11 px
		visibleRows = (screenWidth - 11) / rowStep;
		// An odd count puts the selected cell in the middle, with the same number of cells on each
		// side.
		if (visibleRows % 2 == 0) {           // ensure odd so centre row exists
			visibleRows--;
		}
		int leftover = (screenWidth - 11 - visibleRows * rowStep) / 2;
		if (leftover != 0) {
			visibleRows += 2;
		}
		// One step to the left of the leftover margin, so the spare cell covers the left edge.
		scrollBase = leftover - rowStep;
		buttonEnabled[0] = true;
		buttonEnabled[1] = true;
		mode = 0;  // MODE_ICON_MENU
	}

	/** Vertical list menu with optional title line(s). */
	public void setMenu(String title, String[] items, Screen next) {
		listener = next;
		int listTop = 12;
		if (title != null) {
			// The title wraps to the full screen width in the small font, and each line pushes the
			// list down by one lineHeight.
			textLines = wrapText(title, screenWidth, Resources.smallFont);
			listTop += textLines.length * GameCanvas.lineHeight;
		} else if (logoImage != null) {
			listTop += logoImage.height;
		}
		this.items = items;
		itemCount = items.length;
		itemHeight = Resources.rowHeight + 4;  // 2 px breathing room above/below each row
		// Space is left for the soft-key labels, an arrow above and an arrow below the list, and
		// the title or logo.
		int available = screenHeight - tooltipSprites.frameHeight
			- arrowSprites.frameHeight * 2 - listTop;
		visibleItemCount = available / itemHeight;
		if (visibleItemCount > itemCount) {
			visibleItemCount = itemCount;
		}
		// Centres the rows in the free space below the top arrow. For example, available 232, 6
		// rows of 20 and listTop 52 with 8-pixel arrows give listY = 56 + 8 + 52 = 116.
		listY = (available - visibleItemCount * itemHeight) / 2
			+ arrowSprites.frameHeight + listTop;
		buttonEnabled[0] = true;
		mode = 1;  // MODE_LIST_MENU
	}

	/** Detail menu — header bar, title, row labels with icons and right-aligned suffixes. */
	public void setDetailMenu(String header, String title, String[] items, String[] suffixes,
			ImageRegion titleIcon, ImageRegion[] rowIcons, ImageRegion flagIcon, boolean showFlag,
			int highlightIndex, Screen next) {
		listener = next;
		textLines = new String[1];
		textLines[0] = header;
		this.title = title;
		this.titleIcon = titleIcon;
		this.rowIcons = rowIcons;
		this.flagIcon = flagIcon;
		this.showFlag = showFlag;
		this.highlightIndex = highlightIndex;
		this.suffixes = suffixes;
		this.items = items;
		// When the global flag setting is off, the flag icon is never drawn, whatever the caller
		// passed.
		if (!GameScreen.flagsEnabled) {
			this.showFlag = false;
		}
		itemCount = items.length;
		// Two bands of rowHeight + 6: the header line and the title line.
		int headerHeight = (Resources.rowHeight + 6) * 2;
		itemHeight = Resources.rowHeight;
		if (rowIcons != null) {
			// Only the first row icon sets the height used for every row.
			itemHeight = Math.max(rowIcons[0].height, itemHeight);
		}
		// This equals menuTop - uiSprites.frameHeight - headerHeight, so rows stay above menuTop.
		// For example, menuTop 240, frame 24 and rowHeight 16 leave 172 pixels, which is 10 rows.
		int available = screenHeight - uiSprites.frameHeight - headerHeight - (screenHeight - menuTop);
		visibleItemCount = available / itemHeight;
		if (visibleItemCount > itemCount) {
			visibleItemCount = itemCount;
		} else if (visibleItemCount <= 0) {
			// Even when the space is too small, one row is still shown.
			visibleItemCount = 1;
		}
		listY = (available - visibleItemCount * itemHeight) / 2 + headerHeight;
		if (titleIcon != null) {
			// Twice the icon width puts the icon fully off the right edge before it slides in.
			titleIconOffset = titleIcon.width * 2;  // title icon slides in from the right
		}
		buttonEnabled[0] = false;
		buttonEnabled[1] = false;
		mode = 4;  // MODE_DETAIL_MENU
	}

	// ==============================================================
	//  Per-frame tick
	// ==============================================================

	/** Per-mode tick logic — menu navigation, typewriter progression, etc. */
	public void tick() throws Exception {
		// Input is handled only in state 1 and any state other than 0, 2 and 3. The backdrop or
		// overlay below still updates in every state.
		if (state != 0 && state != 3 && state != 2) {
			if (mode == 0) {  // MODE_ICON_MENU (horizontal scroller)
				// The arrow nudge from the last press lasts exactly one tick.
				if (scrollUpFlash != 0) {
					scrollUpFlash = 0;
				}
				if (scrollDownFlash != 0) {
					scrollDownFlash = 0;
				}
				// Halves the offset toward 0 and moves at least 1 pixel per tick. For example, 40
				// goes 20, 10, 5, 3, 2, 1, 0.
				if (scrollOffset != 0) {
					int delta = -scrollOffset / 2;
					if (delta == 0) {
						delta = -scrollOffset / Math.abs(scrollOffset);
					}
					scrollOffset += delta;
				}
				if (canvas.isPressed(4)) {  // KEY_LEFT
					if (scrollEnabled) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex += itemCount;
						}
						// The new selection was one cell left of centre last frame. Starting the
						// offset one step negative draws it there again, and the easing then
						// slides it into the centre.
						scrollOffset -= ui2Sprites.frameWidth - 11;
						scrollUpFlash = 1;
						// The key is consumed only when there is a listener to tell.
						if (listener != null) {
							if (items != null) {
								listener.onMenuAction(this, selectedIndex, items[selectedIndex], (byte) 2);
							} else {
								listener.onMenuAction(this, selectedIndex, null, (byte) 2);
							}
							canvas.consume();
						}
					}
				} else if (canvas.isPressed(8) && scrollEnabled) {  // KEY_RIGHT
					selectedIndex++;
					if (selectedIndex >= itemCount) {
						selectedIndex -= itemCount;
					}
					scrollOffset += ui2Sprites.frameWidth - 11;
					scrollDownFlash = 1;
					if (listener != null) {
						if (items != null) {
							listener.onMenuAction(this, selectedIndex, items[selectedIndex], (byte) 3);
						} else {
							listener.onMenuAction(this, selectedIndex, null, (byte) 3);
						}
						canvas.consume();
					}
				}
			} else if (mode == 1) {  // MODE_LIST_MENU — pulse highlight + scroll
				if (pulseUp) {
					if (++pulsePhase >= 10) {
						pulseUp = false;
					}
				} else {
					if (--pulsePhase <= 0) {
						pulseUp = true;
					}
				}
				if (canvas.isPressed(1)) {  // KEY_UP
					// Moving up from the first row wraps to the last row and shows the last full
					// page.
					if (selectedIndex == 0) {
						selectedIndex = itemCount - 1;
						firstVisibleIndex = itemCount - visibleItemCount;
						if (firstVisibleIndex < 0) {
							firstVisibleIndex = 0;
						}
					} else {
						selectedIndex--;
						if (selectedIndex < firstVisibleIndex) {
							firstVisibleIndex = selectedIndex;
						}
					}
					// Restarting the pulse makes the newly selected row start from its first
					// colour.
					pulsePhase = 0;
					pulseUp = true;
					// Moves the backdrop grid by one row height in the same direction, spread over
					// the next few ticks by updateScroll.
					scrollVelocity = -Resources.rowHeight;  // grid scroll, eased in updateScroll()
				} else if (canvas.isPressed(2)) {  // KEY_DOWN
					selectedIndex++;
					if (selectedIndex >= itemCount) {
						selectedIndex = 0;
						// When the list fits on screen, firstVisibleIndex is already 0.
						if (itemCount > visibleItemCount) {
							firstVisibleIndex = 0;
						}
					} else if (selectedIndex >= firstVisibleIndex + visibleItemCount) {
						firstVisibleIndex = selectedIndex - visibleItemCount + 1;
					}
					pulsePhase = 0;
					pulseUp = true;
					scrollVelocity = Resources.rowHeight;
				}
			} else if (mode == 4) {  // MODE_DETAIL_MENU — title icon slide + scroll
				if (titleIconOffset > 0) {
					int half = titleIconOffset / 2;
					// Once the offset halves down to 1 it stays there, so the icon rests one pixel
					// past the right edge.
					if (half == 0) {
						half = 1;
					}
					titleIconOffset = half;
				}
				if (canvas.isPressed(1)) {            // KEY_UP
					if (firstVisibleIndex > 0) {
						firstVisibleIndex--;
					}
				} else if (canvas.isPressed(2)) {     // KEY_DOWN
					// Stops when the last row reaches the bottom of the window.
					if (firstVisibleIndex < itemCount - visibleItemCount) {
						firstVisibleIndex++;
					}
				}
			} else if (mode == 2 || mode == 3) {  // MODE_DIALOG or MODE_TYPEWRITER
				cursorBlink = !cursorBlink;
				// See typewriterTick for the cycle.
				if (typewriterTick >= dialogHeight) {
					typewriterTick = -typewriterWrap;
				} else {
					typewriterTick++;
				}
				if (mode == 2) {  // scrollable text dialog
					if (canvas.isPressed(1)) {
						if (firstVisibleIndex > 0) {
							firstVisibleIndex--;
						}
					} else if (canvas.isPressed(2)) {
						if (firstVisibleIndex < items.length - visibleItemCount) {
							firstVisibleIndex++;
						}
					}
				} else if (mode == 3) {  // typewriter conversational dialog
					if (typeState == 0 || typeState == 1) {
						// min is the last line on the current page, or the last line of the text
						// if that comes first. The reveal never goes past it.
						int min = Math.min(items.length - 1, firstVisibleIndex + visibleItemCount - 1);
						int length = items[min].length();
						if (revealIndex < min || revealChars < length) {
							if (canvas.isPressed(Resources.selectKey)) {
								// Setting 16 ends the opening animation on this same tick, because
								// the ++typeTimer check below then reaches 17.
								typeTimer = 16;            // force finish reveal
								revealIndex = min;
								revealChars = items[min].length();
								canvas.consume();
							}
						}
						String line = items[revealIndex];
						if (revealChars <= line.length()) {
							// For example, with the 5-character line "Hello", revealChars goes 0,
							// 2, 4, then 5. On that last step the reveal moves to the next line at
							// 0 if the page has one.
							revealChars += 2;  // two chars per frame
							if (revealChars > line.length()) {
								revealChars = line.length();
								if (revealIndex < min) {
									revealIndex++;
									revealChars = 0;
								}
							}
						}
					}
					if (typeState == 1) {  // opening animation (portrait)
						if (++typeTimer >= 16) {
							// The opening animation has ended and the portrait is drawn whole from
							// now on.
							typeState = 0;   // settle into reveal
						}
					} else if (typeState == 2 && ++typeTimer >= 16) {  // closing animation
						// The portrait closes over 16 ticks. After the last line, the dialog arrays are
						// dropped, the listener gets action 0 and the return screen is pushed. The
						// return skips soft-key handling and the background update for this tick.
						if (dialogIndex >= dialogLines.length - 1) {
							// End of conversation
							dialogLines = null;
							dialogPortraits = null;
							dialogSpeakers = null;
							if (listener != null) {
								listener.onMenuAction(this, 0, null, (byte) 0);
							}
							if (returnScreen != null) {
								canvas.push(returnScreen);
								canvas.push(displayable);
							}
							return;
						}
						// dialogIndex is increased here, and nextDialog then loads that line and
						// restarts the opening animation.
						nextDialog(++dialogIndex);
					} else if (typeState == 0 && canvas.isPressed(Resources.selectKey)) {
						// Select after the last page starts closing. Otherwise it shows the next
						// page and restarts the reveal at its first line.
						if (firstVisibleIndex + visibleItemCount >= items.length) {
							typeState = 2;   // begin closing
							typeTimer = 0;
						} else {
							firstVisibleIndex += visibleItemCount;
							revealChars = 0;
							revealIndex = firstVisibleIndex;
						}
						canvas.consume();
					}
				}
			}
			// Key 16 and the select key act alike. Toggling checked happens before the listener
			// call, so the listener sees the new value.
			if (canvas.isPressed(16) || canvas.isPressed(Resources.selectKey)) {
				if (buttonEnabled[0]) {
					if (checked != null) {
						setChecked(selectedIndex, !checked[selectedIndex]);
					}
					canvas.consume();
					if (listener != null) {
						if (items != null) {
							// Action 0 carries the selected label, or null when the strip shows
							// icons only.
							listener.onMenuAction(this, selectedIndex, items[selectedIndex], (byte) 0);
						} else {
							listener.onMenuAction(this, selectedIndex, null, (byte) 0);
						}
					}
				}
			} else if (canvas.isPressed(Resources.backKey)) {
				if (buttonEnabled[1]) {
					canvas.consume();
					if (listener != null) {
						if (items != null) {
							listener.onMenuAction(this, selectedIndex, items[selectedIndex], (byte) 1);
						} else {
							listener.onMenuAction(this, selectedIndex, null, (byte) 1);
						}
					}
					// The return screen is pushed after the listener has been told.
					if (returnScreen != null) {
						canvas.push(returnScreen);
						canvas.push(displayable);
					}
				}
			}
		}
		// An overlay is ticked only while childActive is true. Otherwise this screen's backdrop
		// animates.
		if (overlay != null && childActive) {
			overlay.tick();
		} else {
			updateSpin();
		}
	}

	// ==============================================================
	//  Paint — one method does everything
	// ==============================================================

	/** Per-mode paint — icon menu, list, detail, and the two dialog styles. */
	public void paint(Graphics graphics) {
		// The overlay replaces only the backdrop. The code for the current mode below still draws
		// over it.
		if (overlay != null) {
			overlay.paint(graphics);
		} else if (mode == 4) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			// draw backgrounds
			if (introBackground == null) {
				graphics.setColor(0x00748a);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				paintSphere(graphics);
			} else {
				graphics.setColor(0x030106);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				introBackground.paintAt(graphics, 0, 0);
				introPlanet.paint(graphics, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
			// draw the logo if any
			if (textLines == null && logoImage != null) {
				logoImage.paint(graphics, this.centerX, logoImage.height / 4, Graphics.TOP | Graphics.HCENTER);
			}
		}
		graphics.setFont(GameCanvas.font);
		if (mode == 0) {  // MODE_ICON_MENU
			int top = menuTop;
			// Starts one step left of scrollBase, because the loop draws two cells beyond
			// visibleRows.
			int rowX = scrollBase + scrollOffset - (ui2Sprites.frameWidth - 11);
			int leftX = this.centerX - ui2Sprites.frameWidth / 2 - 27;
			uiSprites.drawFrame(graphics, 0, 0, leftX, top + scrollUpFlash, Graphics.BOTTOM | Graphics.LEFT);
			int rightX = this.centerX + ui2Sprites.frameWidth / 2 + 27;
			uiSprites.drawFrame(graphics, 0, 1, rightX, top + ui2Sprites.frameHeight + scrollDownFlash, Graphics.TOP | Graphics.RIGHT);
			int halfW = ui2Sprites.frameWidth / 2;
			int halfH = ui2Sprites.frameHeight / 2;
			// One cell before the first visible one. Only one itemCount is added back, so this
			// needs itemCount of at least visibleRows / 2 + 1. For example, 10 items, 7 cells and
			// selection 0 give -4 + 10 = 6.
			int idx = selectedIndex - visibleRows / 2 - 1;
			if (idx < 0) {
				idx += itemCount;
			}
			for (int row = 0; row < visibleRows + 2; row++) {
				if (idx == selectedIndex) {
					ui2Sprites.drawFrame(graphics, 0, 0, rowX, top, 0);
					graphics.setColor(0);
				} else {
					ui2Sprites.drawFrame(graphics, 0, 1, rowX, top, 0);
					graphics.setColor(0xffffff);
				}
				if (items != null) {
					// Text is centred in the cell, with its top placed so the font height sits in
					// the middle vertically.
					GameCanvas.drawText(graphics, items[idx], rowX + halfW, top + (ui2Sprites.frameHeight - GameCanvas.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
				} else if (itemIcons != null) {
					itemIcons[idx].paintAt(graphics, rowX, top);
				}
				if (itemOverlays != null && itemOverlays[idx] != null) {
					itemOverlays[idx].paint(graphics, rowX + halfW, top + halfH, Graphics.HCENTER | Graphics.VCENTER);
				}
				rowX += ui2Sprites.frameWidth - 11;
				idx++;
				if (idx >= itemCount) {
					idx -= itemCount;
				}
			}
		} else if (mode == 1) {  // MODE_LIST_MENU
			if (textLines != null) {
				graphics.setFont(Resources.smallFont);
				int lineY = 6;
				for (int line = 0; line < textLines.length; line++) {
					graphics.setColor(0xffffff);
					GameCanvas.drawText(graphics, textLines[line], this.centerX, lineY + Resources.rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					lineY += GameCanvas.lineHeight;
				}
			}
			graphics.setFont(GameCanvas.font);
			int rowY = this.listY;
			for (int row = 0; row < visibleItemCount; row++) {
				int index = this.firstVisibleIndex + row;
				int rowTop = rowY;
				int rowH = this.itemHeight;
				// Other rows are drawn rowHeight tall and centred in the row slot, so the selected
				// row's band is 4 pixels taller.
				if (index != selectedIndex) {
					rowH = Resources.rowHeight;
					rowTop += (this.itemHeight - rowH) / 2;
				}
				paintHighlight(graphics, rowTop, rowH, index == selectedIndex);
				if (index == selectedIndex) {
					graphics.setColor(0x4754);
				} else {
					graphics.setColor(0xffffff);
				}
				String label = items[index];
				if (checked != null) {
					if (checked[index]) {
						// Strings 46 and 47 are added after the label for a checked and an
						// unchecked row.
						label = label + " " + getString(46);
					} else {
						label = label + " " + getString(47);
					}
				}
				GameCanvas.drawText(graphics, label, this.centerX, rowY + this.itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				rowY += this.itemHeight;
			}
			// Up/down arrows above and below the list
			arrowSprites.drawFrame(graphics, 0, 0, this.centerX, this.listY, Graphics.BOTTOM | Graphics.HCENTER);
			arrowSprites.drawFrame(graphics, 0, 1, this.centerX, rowY, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 4) {  // MODE_DETAIL_MENU
			if (textLines != null) {
				// A band at y -1, so its top line falls off screen.
				paintHighlight(graphics, -1, Resources.rowHeight, false);
				graphics.setColor(0xffffff);
				GameCanvas.drawText(graphics, textLines[0], 6, Resources.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			}
			if (title != null) {
				graphics.setColor(0xffffff);
				int titleY = Resources.rowHeight + 6 + Resources.rowHeight / 2;
				int titleX = this.centerX;
				if (titleIcon != null) {
					titleX -= titleIcon.width / 2;
					// The icon's right edge is at screenWidth plus the slide offset. The title
					// itself moves half the icon width left to make room.
					titleIcon.paint(graphics, screenWidth + titleIconOffset, titleY, Graphics.RIGHT | Graphics.VCENTER);
				}
				GameCanvas.drawText(graphics, title, titleX, titleY, Graphics.HCENTER | Graphics.VCENTER);
			}
			String flagText = getString(51);
			// Sets the left column width from string 51 on every row, so the row icons and labels
			// line up whether or not the row is highlighted.
			int flagX = GameCanvas.font.stringWidth(flagText) + 2;
			int rowY = this.listY;
			for (int row = 0; row < visibleItemCount; row++) {
				int index = this.firstVisibleIndex + row;
				int bgColor;
				int fgColor;
				// Even rows are light with dark text and odd rows are dark with white text.
				if (index % 2 == 0) {
					bgColor = 0x3be3ff;
					fgColor = 0x748a;
				} else {
					bgColor = 0x98b3;
					fgColor = 0xffffff;
				}
				graphics.setColor(bgColor);
				graphics.fillRect(0, rowY, screenWidth, this.itemHeight);
				int rowMid = rowY + this.itemHeight / 2;
				graphics.setColor(fgColor);
				GameCanvas.drawText(graphics, items[index], flagX + (rowIcons != null ? rowIcons[index].width : 0) + 6, rowMid, Graphics.LEFT | Graphics.VCENTER);
				if (rowIcons != null) {
					rowIcons[index].paint(graphics, flagX, rowMid, Graphics.LEFT | Graphics.VCENTER);
				}
				if (index == highlightIndex) {
					GameCanvas.drawText(graphics, flagText, 1, rowMid, Graphics.LEFT | Graphics.VCENTER);
				}
				int rightEdge = screenWidth - 1;
				if (showFlag && index == 0) {
					flagIcon.paint(graphics, rightEdge, rowMid, Graphics.RIGHT | Graphics.VCENTER);
				}
				// Suffixes always keep room for the flag width, even on rows without the flag.
				int suffixX = rightEdge - (flagIcon.width + 1);
				GameCanvas.drawText(graphics, suffixes[index], suffixX, rowMid, Graphics.RIGHT | Graphics.VCENTER);
				rowY += this.itemHeight;
			}
			// Unlike the list, these arrows appear only when more rows lie above or below.
			if (this.firstVisibleIndex > 0) {
				arrowSprites.drawFrame(graphics, 0, 0, this.centerX, this.listY, Graphics.BOTTOM | Graphics.HCENTER);
			}
			if (this.firstVisibleIndex + visibleItemCount < itemCount) {
				arrowSprites.drawFrame(graphics, 0, 1, this.centerX, rowY, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (mode == 2 || mode == 3) {  // MODE_DIALOG / MODE_TYPEWRITER
			// paintTiledPanel narrows the clip to the panel, so the next line opens it to the full
			// screen again.
			paintTiledPanel(graphics, originX, originY, dialogWidth, dialogHeight, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int textY = originY + textOffsetY;
			int index = firstVisibleIndex;
			for (int row = 0; row < visibleItemCount; row++) {
				String line = items[index];
				// Centred on the full line width, so a line being revealed grows rightward without
				// shifting.
				int lineX = originX + (dialogWidth - GameCanvas.font.stringWidth(items[index])) / 2;
				if (mode == 3 && dialogPortraits[currentSpeaker] != null) {
					// Moves the text left by half the portrait width, into the part of the panel
					// the portrait does not cover.
					lineX -= dialogPortraits[currentSpeaker].width / 2;  // leave space for the portrait
					if (index == revealIndex) {
						line = line.substring(0, revealChars);
					}
				}
				graphics.setColor(0xffffff);
				GameCanvas.drawText(graphics, line, lineX, textY, Graphics.TOP | Graphics.LEFT);
				// Rows after the one being revealed are not drawn.
				if (mode == 3 && index == revealIndex) {
					// Blinking caret next to the currently-revealing line
					if (cursorBlink) {
						int cursorX = lineX + GameCanvas.font.stringWidth(line) + 2;
						int cursorSize = Resources.rowHeight / 2;
						graphics.setColor(0xffffff);
						// A square half a row high, vertically centred on the font height and 2
						// pixels after the revealed text.
						graphics.fillRect(cursorX, textY + GameCanvas.fontHeight / 2 - cursorSize / 2, cursorSize, cursorSize);
					}
					break;
				}
				index++;
				if (index >= items.length) {
					break;
				}
				textY += this.itemHeight;
			}
			if (mode == 3) {  // portrait, animated while opening/closing
				if (dialogPortraits[currentSpeaker] != null) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					ImageRegion portrait = dialogPortraits[currentSpeaker];
					// The portrait's bottom-right corner lines up with the panel's, so its extra
					// fifth of height rises above the panel.
					int portraitX = originX + dialogWidth - portrait.width;
					int portraitY = originY + dialogHeight - portrait.height;
					if (typeState == 0) {
						portrait.paint(graphics, portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
					} else if (typeState == 1) {
						// Passes typeTimer out of 16 with 0 while opening. The closing branch
						// below passes 1.
						GameScreen.drawSpriteClipped(graphics, 0, typeTimer, 16, 0, portrait, portraitX, portraitY, portrait.width, portrait.height);
					} else if (typeState == 2) {
						GameScreen.drawSpriteClipped(graphics, 0, typeTimer, 16, 1, portrait, portraitX, portraitY, portrait.width, portrait.height);
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				// Frame 2 is the prompt, drawn on the select-key side during the whole typewriter
				// dialog.
				paintFrame(graphics, Resources.selectKey, 2, screenWidth, screenHeight);
			}
			if (mode == 2) {  // scrollable text dialog shows up/down arrows
				if (this.firstVisibleIndex > 0) {
					// Both arrows sit centred on the panel's top and bottom edges.
					arrowSprites.drawFrame(graphics, 0, 0, originX + dialogWidth / 2, originY, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (this.firstVisibleIndex + visibleItemCount < items.length) {
					arrowSprites.drawFrame(graphics, 0, 1, originX + dialogWidth / 2, originY + dialogHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		// Soft-key labels are drawn last, on top of everything else.
		if (buttonEnabled[0]) {
			paintFrame(graphics, Resources.selectKey, 0, screenWidth, screenHeight);
		}
		if (buttonEnabled[1]) {
			paintFrame(graphics, Resources.backKey, 1, screenWidth, screenHeight);
		}
		pendingRepaint = false;
		pendingClip = false;
		pendingLayout = false;
	}

	// ==============================================================
	//  Paint helpers
	// ==============================================================

	/** Static helper: draw a soft-key label frame for the given key. */
	public static void paintFrame(Graphics graphics, int side, int frame, int width, int height) {
		int x = 0;
		int anchor = 0;
		// The select side is anchored bottom-left and the back side bottom-right. Each label sits
		// 2 pixels inside its corner piece and 1 pixel above the bottom.
		if (side == Resources.selectKey) {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
			tooltipPanel.drawFrame(graphics, 0, 0, x, height, anchor);
			x = 2;
		} else if (side == Resources.backKey) {
			x = width;
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
			tooltipPanel.drawFrame(graphics, 0, 1, x, height, anchor);
			x -= 2;
		}
		tooltipSprites.drawFrame(graphics, 0, frame, x, height - 1, anchor);
	}

	/** Paint a list row; the selected row's colour pulses with pulsePhase. */
	public void paintHighlight(Graphics graphics, int rowTop, int rowH, boolean selected) {
		// Unselected rows use a fixed colour. The selected row blends between two cyan shades by
		// pulsePhase out of 10.
		int color = 0x98b3;
		if (selected) {
			color = lerpColor(0x3be3ff, 0x15bdd9, pulsePhase, 10);
		}
		paintBands(graphics, rowTop, rowH, screenWidth, color, 0x1dabc4, 0x748a, 0x043842);
	}

	/** Paint a row as a body fill with one line above and two lines below. */
	public static void paintBands(Graphics graphics, int top, int height, int width, int bodyColor, int topColor, int lowerColor, int bottomColor) {
		graphics.setColor(topColor);
		// The row's first pixel line is left undrawn. For example, a height of 20 gives a line at
		// +1, the body from +2 to +17, and lines at +18 and +19.
		graphics.fillRect(0, top + 1, width, 1);
		graphics.setColor(bodyColor);
		graphics.fillRect(0, top + 2, width, height - 4);
		graphics.setColor(lowerColor);
		graphics.fillRect(0, top + height - 2, width, 1);
		graphics.setColor(bottomColor);
		graphics.fillRect(0, top + height - 1, width, 1);
	}

	/** Static helper: fill a panel and tile its border; flag bits 1/2/4/8 drop the left/right/top/bottom side. */
	public static void paintTiledPanel(Graphics graphics, int x, int y, int width, int height, int flags) {
		// clipRect only narrows the current clip, so callers must reset it afterwards.
		graphics.clipRect(x, y, width, height);
		graphics.setColor(0x98b3);
		graphics.fillRect(x, y, width, height);
		if (flags != 0xf) {  // 0xf = no border at all
			boolean hasLeft = (flags & 0x1) == 0;
			boolean hasRight = (flags & 0x2) == 0;
			boolean hasTop = (flags & 0x4) == 0;
			boolean hasBottom = (flags & 0x8) == 0;
			// Counts the edge tiles between the corners and rounds up for a partial tile. For
			// example, width 100 with 8-pixel tiles gives 12 - 2 + 1 = 11 tiles, from x+8 to x+96,
			// and the top-right corner at x+92 covers the overlap.
			int cols = width / panelBorder.frameWidth - 2;
			if (width % panelBorder.frameWidth != 0) {
				cols++;
			}
			// A missing side has no corner, so the edge run gets one more tile to fill that space.
			if (!hasLeft) {
				cols++;
			}
			if (!hasRight) {
				cols++;
			}
			int rows = height / panelBorder.frameHeight - 2;
			if (height % panelBorder.frameHeight != 0) {
				rows++;
			}
			if (!hasTop) {
				rows++;
			}
			if (!hasBottom) {
				rows++;
			}
			int cursorX = x;
			if (hasLeft) {
				cursorX += panelBorder.frameWidth;
			}
			int bottomY = y + height - panelBorder.frameHeight;
			for (int col = 0; col < cols; col++) {
				if (hasTop) {
					panelBorder.drawFrame(graphics, 0, 6, cursorX, y, 0);
				}
				if (hasBottom) {
					panelBorder.drawFrame(graphics, 0, 1, cursorX, bottomY, 0);
				}
				cursorX += panelBorder.frameWidth;
			}
			int rowY = y;
			if (hasTop) {
				rowY += panelBorder.frameHeight;
			}
			int rightX = x + width - panelBorder.frameWidth;
			for (int row = 0; row < rows; row++) {
				if (hasLeft) {
					panelBorder.drawFrame(graphics, 0, 3, x, rowY, 0);
				}
				if (hasRight) {
					panelBorder.drawFrame(graphics, 0, 4, rightX, rowY, 0);
				}
				rowY += panelBorder.frameHeight;
			}
			// Corners are drawn after the edges, so they cover the ends of the edge runs.
			if (hasLeft && hasTop) {
				panelBorder.drawFrame(graphics, 0, 5, x, y, 0);
			}
			if (hasRight && hasTop) {
				panelBorder.drawFrame(graphics, 0, 7, rightX, y, 0);
			}
			if (hasLeft && hasBottom) {
				panelBorder.drawFrame(graphics, 0, 0, x, bottomY, 0);
			}
			if (hasRight && hasBottom) {
				panelBorder.drawFrame(graphics, 0, 2, rightX, bottomY, 0);
			}
		}
	}

	// ==============================================================
	//  Sphere / 3D background
	// ==============================================================

	/** Pre-compute the sphere wireframe — 9x9 unit vertices. */
	public static void initSphere(int width, int height) {
		Screen.initSinTable();
		viewWidth = width;
		viewHeight = height;
		sphereCenterX = width >> 1;
		sphereCenterY = height >> 1;
		sphereVertices = new int[9][9][3];
		sphereScreen = new int[9][9][2];
		// Latitudes 0, 22, up to 176 give 9 rows. Longitudes 180, 140, down to -140 give 9 columns
		// before -180 is reached.
		int latStep = 22;  // latitude rings every 22 degrees
		int lonStep = 40;  // 9 longitudes every 40 degrees
		int lat = 0;
		int row = 0;
		while (lat <= 180) {
			// fixedMul by 1024 returns the cosine unchanged, so y is cos(lat), and x and z are
			// scaled by sin(lat) to the ring radius.
			int cosLat = fixedMul(1024, cos(lat));
			short sinLat = sin(lat);
			int lon = 180;
			int col = 0;
			while (lon > -180) {
				int[] vertex = sphereVertices[row][col];
				vertex[0] = fixedMul(cos(lon), sinLat);
				vertex[1] = cosLat;
				vertex[2] = fixedMul(sin(lon), sinLat);
				lon -= lonStep;
				col++;
			}
			lat += latStep;
			row++;
		}
	}

	/** Spin the sphere, project it, advance the scrolling grid. */
	public void updateSpin() {
		int turn = 92160;  // full rotation in fixed-point 8.8
		// Only the Y angle moves: one unit per tick, plus one unit per pixel of scrollOffset. So
		// the sphere spins faster, and can turn backwards, while the icon strip slides.
		spinAngleX += 0 + 0 * scrollOffset;
		spinAngleY += 256 + 256 * scrollOffset;
		spinAngleZ += 0 + 0 * scrollOffset;
		if (spinAngleX < 0) {
			spinAngleX += turn;
		}
		// One turn added is enough, because a tick changes the angle by far less than 92160 for
		// normal offsets. For example, 1000 - 9984 = -8984 becomes 83176.
		if (spinAngleY < 0) {
			spinAngleY += turn;
		}
		if (spinAngleZ < 0) {
			spinAngleZ += turn;
		}
		spinAngleX %= turn;
		spinAngleY %= turn;
		spinAngleZ %= turn;
		// 92160 >> 8 is 360, so each angle ends in the range 0 to 359.
		angleX = spinAngleX >> 8;
		angleY = spinAngleY >> 8;
		angleZ = spinAngleZ >> 8;
		projectSphere();
		updateScroll();
	}

	/** Render the sphere wireframe, then the grid. */
	public void paintSphere(Graphics graphics) {
		// Eight latitude bands from row 0 to row 8, with longitude 8 joined back to 0 to close
		// each ring.
		for (int lat = 0; lat < 8; lat++) {
			int nextLat = lat + 1;
			for (int lon = 0; lon < 9; lon++) {
				int nextLon = lon + 1;
				if (nextLon == 9) {
					nextLon = 0;
				}
				int x0 = sphereScreen[lat][lon][0];
				int y0 = sphereScreen[lat][lon][1];
				int x1 = sphereScreen[lat][nextLon][0];
				int y1 = sphereScreen[lat][nextLon][1];
				int x2 = sphereScreen[nextLat][lon][0];
				int y2 = sphereScreen[nextLat][lon][1];
				// Cross product — only draw faces with negative winding
				int cross = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
				if (cross < 0) {
					// For example, a cross of -2800 gives a shade of 128, then limited to 0 to
					// 255.
					int shade = (-cross << 8) / 5600;
					if (shade < 0) {
						shade = 0;
					}
					if (shade > 255) {
						shade = 255;
					}
					// The base colour is (0,116,138). Full shade adds about (29,103,111), reaching
					// (29,219,249).
					graphics.setColor((shade * 30 >> 8) + 0, (shade * 104 >> 8) + 116, (shade * 112 >> 8) + 138);
					boolean drawn = false;
					// A line is skipped only when both its endpoints are past the right edge, or
					// both past the bottom.
					if ((x0 <= viewWidth || x2 <= viewWidth)
						&& (y0 <= viewHeight || y2 <= viewHeight)) {
						graphics.drawLine(x0, y0, x2, y2);
						drawn = true;
					}
					if ((x0 <= viewWidth || x1 <= viewWidth)
						&& (y0 <= viewHeight || y1 <= viewHeight)) {
						graphics.drawLine(x0, y0, x1, y1);
						drawn = true;
					}
					if (drawn) {
						// The vertex dot is twice as bright as the lines, up to the same limit,
						// and is 4 pixels across.
						int glow = shade << 1;
						if (glow > 255) {
							glow = 255;
						}
						graphics.setColor((glow * 30 >> 8) + 0, (glow * 104 >> 8) + 116, (glow * 112 >> 8) + 138);
						int dotRadius = 2;
						graphics.fillArc(x0 - dotRadius, y0 - dotRadius,
							dotRadius + dotRadius, dotRadius + dotRadius, 0, 360);
					}
				}
			}
		}
		paintGrid(graphics);
	}

	/** Transform the unit sphere with the current rotation matrix into screen XY. */
	private void projectSphere() {
		short cx = cos(angleX);
		short cy = cos(angleY);
		short cz = cos(angleZ);
		short sx = sin(angleX);
		short sy = sin(angleY);
		short sz = sin(angleZ);
		// Fills only the matrix terms the projection below uses, from the products of the three
		// angles' sines and cosines.
		int m00 = fixedMul(cy, cz);
		int m01 = -fixedMul(cz, sy);
		int p = fixedMul(cy, sz);
		int m02 = -p + fixedMul(sx, sy);
		int m03 = fixedMul(sx, p) + fixedMul(cx, sy);
		int q = fixedMul(sy, sz);
		int m04 = q + fixedMul(sx, cy);
		int m05 = -q + fixedMul(cx, cy);
		int m06 = fixedMul(cx, cz);
		int m07 = -fixedMul(sx, cz);
		int cxShift = sphereCenterX << 10;
		int cyShift = sphereCenterY << 10;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				int[] vertex = sphereVertices[row][col];
				int vx = vertex[0];
				int vy = vertex[1];
				int vz = vertex[2];
				// Each coordinate is rotated with 10-bit fixed-point terms and then moved by fixed
				// offsets. The large z offset puts the sphere far in front of the viewer.
				int px = fixedMul(m00, vx) + fixedMul(sz, vy) + fixedMul(m01, vz) + 750;
				int py = fixedMul(m02, vx) + fixedMul(m06, vy) + fixedMul(m04, vz) + 700;
				int pz = fixedMul(m03, vx) + fixedMul(m07, vy) + fixedMul(m05, vz) + 700000;
				// The division by depth below needs a non-zero divisor.
				if (pz == 0) {
					pz = 1;  // avoid div by zero
				}
				// Perspective divide. For example, with centre x 120, px 1000 gives 1000 * 122880
				// / 700000 = 175, plus 120 = 295.
				sphereScreen[row][col][0] = px * cxShift / pz + sphereCenterX;
				sphereScreen[row][col][1] = py * cyShift / pz + sphereCenterY;
			}
		}
	}

	/** Fixed-point multiply helper: (x*y) >> 10. */
	public static int fixedMul(int x, int y) {
		// 10 fractional bits, so 1024 stands for 1. For example, 512 * 512 >> 10 = 256, which is
		// 0.5 * 0.5 = 0.25.
		return x * y >> 10;
	}

	/** Grow the grid, then scroll it with the menu motion. */
	public void updateScroll() {
		// For example, with 320 as the larger side the grid grows 45 pixels per tick and passes
		// 320 on the eighth tick, at 360.
		int max = Math.max(screenWidth, screenHeight);
		if (gridExtent < max) {
			// The grid grows over about seven ticks after onShow resets gridExtent to 0.
			gridExtent += max / 7;
		}
		if (scrollOffset != 0) {
			// The grid moves sideways by half the strip offset, limited to 3 pixels per tick. For
			// example, an offset of 40 gives 3 and an offset of 5 gives 2.
			int step = scrollOffset / 2;
			if (step > 3) {
				step = 3;
			} else if (step < -3) {
				step = -3;
			}
			scrollX += step;
		}
		if (scrollVelocity != 0) {
			// Halves the velocity toward 0 by at least 1 each tick, and moves scrollY by the same
			// step. For example, 16 goes 8, 4, 2, 1, 0, so scrollY moves -16 in total.
			int step = -scrollVelocity / 2;
			if (step == 0) {
				step = -scrollVelocity / Math.abs(scrollVelocity);
			}
			scrollVelocity += step;
			scrollY += step;
		}
	}

	/** Draw the scrolling grid with small crosses at its intersections. */
	public void paintGrid(Graphics graphics) {
		// Cells are a tenth of the screen but never smaller than 20 pixels.
		int cellW = Math.max(20, screenWidth / 10);
		int cellH = Math.max(20, screenHeight / 10);
		// A negative scroll leaves a negative remainder, so one extra line is needed at the far
		// edge. For example, scrollX -5 with 24-pixel cells draws lines at -5, 19, and so on.
		int cols = screenWidth / cellW + 1;
		if (scrollX < 0) {
			cols++;
		}
		int rows = screenHeight / cellH + 1;
		if (scrollY < 0) {
			rows++;
		}
		int offX = scrollX % cellW;
		int offY = scrollY % cellH;
		int lineY = offY;
		int lineX = offX;
		graphics.setColor(0x98b3);
		for (int n = 0; n < cols; n++) {
			// Lines are only gridExtent long, so the grid grows in from the top-left corner after
			// onShow.
			graphics.drawLine(lineX, 0, lineX, gridExtent);
			lineX += cellW;
		}
		for (int n = 0; n < rows; n++) {
			graphics.drawLine(0, lineY, gridExtent, lineY);
			lineY += cellH;
		}
		graphics.setColor(0x1ebed9);
		int x = offX;
		for (int col = 0; col < cols; col++) {
			int y = offY;
			for (int row = 0; row < rows; row++) {
				// A 7-pixel plus sign at each grid crossing.
				graphics.fillRect(x - 3, y, 7, 1);
				graphics.fillRect(x, y - 3, 1, 7);
				y += cellH;
				// Crosses stop once the next one would be past the grown grid.
				if (y > gridExtent) {
					break;
				}
			}
			x += cellW;
			if (x > gridExtent) {
				break;
			}
		}
	}

	public void onMenuAction(MenuScreen menu, int index, String label, byte action) throws Exception {
		// Acts only on the canvas's pending menu, taken here as the language menu. The index
		// chooses the string file to load, and a new game screen is pushed.
		if (menu == canvas.pendingMenu) {
			canvas.pendingMenu = null;
			loadStringTable(Resources.languageFiles[index] + ".dat");
			// Index 0 loads its strings but leaves languageName unchanged.
			if (index > 0) {
				languageName = Resources.languageFiles[index];
			}
			canvas.push(new GameScreen());
		}
	}

}
