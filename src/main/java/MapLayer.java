/*
 * Loads a level's tile map, background and island placements, then scrolls and draws them.
 * loadLevel must run first. Each frame, setScroll records the scroll and its change, updateObjects
 * turns placements into drifting island actors, and paint draws background, islands and then
 * tiles.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//Creates map and parallax background
public class MapLayer {
	public MapLayer(GameScreen game) {
		this.game = game;
	}

	public GameScreen game;
	public int loadedIndex = -1;
	public ImageRegion bgSprite;
	public ImageRegion[] tileSprites;
    public byte[][] tileMap;
    public int mapWidth, mapHeight, pixelWidth, pixelHeight;
    public Sprite[] islandImages;
    /**
     * A placement is nulled once its actor exists, so each island spawns only once.
     */
    public short[][] objectPositions;
    public byte[] objectTypes;
    public Vector objects = new Vector();
    public int scrollY, scrollDelta;
    public boolean ready;
    
	public void loadLevel(int index) throws Exception {
    	int mapImage;
    	// Indexes 0-8 give three levels per graphics set, e.g. 4 selects set 2. Index 10 selects
    	// set 2 and loads bg5.map.
    	if (index < 9) {
    		mapImage = (index / 3) + 1;
    	} else {
    		mapImage = ((index - 9) + 1);
    		index = mapImage * 3 - 1;
    	}
    	objectPositions = null;
    	objectTypes = null;
    	objects = new Vector();
    	tileMap = null;
    	
		if (mapImage != loadedIndex) {
			bgSprite = null;
			tileSprites = null;
			islandImages = null;
	    	
        	bgSprite = new ImageRegion("e" + mapImage + "_bg");
            tileSprites = new Sprite("tiles_e" + mapImage).frames[0];
        	
            islandImages = new Sprite[2];
            islandImages[0] = new Sprite("island0");
            islandImages[1] = new Sprite("island1");
            
            loadedIndex = mapImage;
		}
        
        // The file holds a width int, a height int and width*height tile bytes column by column.
        // Next comes a group count with 4 skipped bytes per group, then an island count with a
        // type byte and x, y shorts for each island.
        DataInputStream tmp = new DataInputStream(Screen.openResource("bg" + index + ".map"));
		mapWidth = tmp.readInt();
		mapHeight = tmp.readInt();
		pixelWidth = mapWidth * tileSprites[0].width;
		pixelHeight = mapHeight * tileSprites[0].height;
		tileMap = new byte[mapWidth][mapHeight];
		for (int x = 0; x < mapWidth; x++) {
		    for (int y = 0; y < mapHeight; y++) {
		        tileMap[x][y] = tmp.readByte();
			}
        }
        
        // groups
        int count = tmp.readInt();
        tmp.skip(count * 4);
        
        // island actor placement
        count = tmp.readInt();
        objectPositions = new short[count][2];
        objectTypes = new byte[count];
        for (int i = 0; i < count; i++) {
            objectTypes[i] = tmp.readByte();
            objectPositions[i][0] = tmp.readShort();
            objectPositions[i][1] = tmp.readShort();
        }
        
        tmp.close();
    }
    
	public void updateObjects() throws Exception {
		for (int i = 0; i < objectTypes.length; i++) {
			Sprite tmp = islandImages[objectTypes[i]];  //best be above screen
			// An island spawns once its bottom edge reaches -scrollY. The actor is centred on the
			// image in 10-bit fixed point.
			if (objectPositions[i] != null && objectPositions[i][1] + tmp.frameHeight >= -scrollY) {
				Actor test = new Actor();
				test.sprite = new Sprite(tmp);
				test.faction = objectTypes[i];
            	test.teleport(
            			(objectPositions[i][0] + test.sprite.frameWidth / 2) << 10,
            			(objectPositions[i][1] + scrollY + test.sprite.frameHeight / 2) << 10);
            	objects.addElement(test);	//TODO reuse so many temporary Objects aren't made?
				objectPositions[i] = null;
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			Actor test = (Actor)objects.elementAt(i);
			int yVec = scrollDelta << 10;
			// The island type, stored as faction, sets the drift: type 0 moves half the scroll
			// change and type 1 a quarter, e.g. a change of 4 moves a type 1 island 1 unit.
			if (test.faction == 0) yVec /= 2;
			else if (test.faction == 1) yVec /= 4;
			test.moveTo(test.posX, test.posY + yVec, false);	//act like scrolling
			if (test.sprite.y >= game.playHeight) {
				objects.removeElement(test);
				// Stepping i back revisits the element that shifted into the removed slot.
				i--;
			}
		}
	}
    
    public void setScroll(int y) {
		int oldY = scrollY;
		// For example, mapHeight 50 with y 0 gives scrollY -1200.
		scrollY = y - 24 * mapHeight;
		scrollDelta = scrollY - oldY;
    }
    
    public void drawTiles(Graphics g, int startY) {
    	int width = tileSprites[0].width, height = tileSprites[0].height;
    	// The subtraction binds before the shift, so x1 centres the map horizontally.
    	int x1 = game.playWidth - pixelWidth >> 1, y1 = startY, col1 = -x1 / width, row1 = -y1 / height;
    	if (col1 < 0) col1 = 0;
    	if (row1 < 0) row1 = 0;
    	
    	int col2 = (game.playWidth - x1 - 1) / width, row2 = (game.playHeight - y1 - 1) / height;
    	if (col2 >= mapWidth) col2 = mapWidth - 1;
    	if (row2 >= mapHeight) row2 = mapHeight - 1;

    	// For example, width 24 and x1 -50 give col1 2 drawn at -2, which is exactly where column
    	// 2 lies.
    	x1 = x1 < 0 ? x1 % width : x1;
    	y1 = y1 < 0 ? y1 % height : y1;

    	for (int row = row1; row <= row2; row++) {
    		int x = x1;
    		for (int col = col1; col <= col2; col++) {
    			byte id = tileMap[col][row];
    			if (id >= 0) tileSprites[id].paintAt(g, x, y1);
    			x += width;
    		}
    		y1 += height;
    	}
    }
    
    public void paint(Graphics g) {
    	int y = scrollY, x = 0;
    	int bgWidth = bgSprite.width, bgHeight = bgSprite.height;
    	// The spare row covers bgY being shifted up to one height above the top.
    	int rows = game.playHeight / bgHeight + 1;
    	if (game.playHeight % bgHeight != 0) rows++;
    	int cols = game.playWidth / bgWidth;
    	if (game.playWidth % bgWidth != 0) cols++;

		int tileHeight = tileSprites[0].height;
		// For example, 16-pixel tiles turn y 48 into 32.
		if (tileHeight != 24) y = y * tileHeight / 24;
    	//back tile scrolls at speed of actors, sub layers slower
        
    	int bgY;
        if (loadedIndex == 1) {
        	bgY = (y / 10) % bgHeight;
        } else {
	        if (loadedIndex == 2) {
	            bgY = (y + (y + pixelHeight) / 3) % bgHeight;
	        } else {
	            bgY = (y / 3) % bgHeight;
	        }
        }
    	// A positive offset moves up one full height, so tiling starts at or above the top edge.
    	if (bgY > 0) bgY -= bgHeight;
    	
    	for (int col = 0; col < cols; col++) {
    		int drawY = bgY;
    		for (int row = 0; row < rows; row++) {
        		bgSprite.paintAt(g, x, drawY);
        		drawY += bgHeight;
        	}
    		x += bgWidth;
    	}

		for (int i = 0; i < objects.size(); i++) {
			((Actor)objects.elementAt(i)).render(g);
		}
    	
        drawTiles(g, y);
    }
    
    public void paintOverlay(Graphics g) {
    }
    
    public void tick() {
    }
    
    public byte getType() {
    	return 1;
    }
    
    public boolean isBlocked(int faction) {
		return false;
	}
    
    public void reset() {
		// Setting -1 makes the next loadLevel reload images for any index 0 or above.
		loadedIndex = -1;
		bgSprite = null;
		tileSprites = null;
		tileMap = null;
		islandImages = null;
		
    	objectPositions = null;
    	objectTypes = null;
    	objects = new Vector();
	}
    
    public static final int[] PALETTE = new int[] {0x00ff00, 0xff0000, 0x0000ff};	//green, red, blue
}
