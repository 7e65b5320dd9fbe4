import javax.microedition.lcdui.Graphics;

public class PlanetSelectScreen extends Screen  
{
    //System
    public GameScreen owner;
    public byte mode;
    public MenuScreen menu;
    public byte phase;

    //PlayerSelect
    public Actor    playerMaps[][];
    public Stage    focusSprite;
    public ImageRegion    shadowSprite;
    public ImageRegion    shadowSprites[];
    public ImageRegion playerNames[];
    public ImageRegion portraits[];
    
    public String descriptionLines[];
    public int selectedIndex;
    public int scrollOffset;
    public int introFrame;
    public int leftPanelWidth;
    public int rightPanelWidth;
    public int exitCounter;
    public int flashCount;
    
    public short planetSizes[][][] =
    {
        { {97, 44}, {118, 64}, {162, 90}, {0,0} },
        { {97, 38}, {135, 66}, {172, 95}, {0,0} },
        { {118, 64}, {172, 100},{0,0} }
    };
    public static final int planetColors[] =
    {
        0x98b3, 0xf26522, 0x92278f
    };
    public static final int backgroundColors[] =
    {
        0x43c44, 0x630f01, 0x2d0228
    };
    public short planetCenters[][] =
    {
        { 88, 85 }, { 88, 85 }, { 88, 85 }
    };
    public int orbitAngles[];
    public ImageRegion lockedSprite;
    public ImageRegion backgroundSprites[];
    public Sprite planetCursor;
    public ImageRegion planetSprites[][];
    public int cursorX;
    public int cursorY;
    public int revealedLength;
    public boolean cursorBlinkOn;
    public int selectionIndex;
    public int rotationDelay;



	public PlanetSelectScreen(GameScreen owner, byte mode,  Screen returnScreen) throws Exception 
	{
        int index;

        // Initialize screen properties
        this.owner = owner;
        this.mode  = mode;
        ImageRegion[] iconStrip;
        
    	canvas.setScreen(push(null));
    	menu = new MenuScreen();
        
        // Character selection mode
    	if( mode == 0 )
    	{
            playerMaps = new Actor[3][];
            for(index = 0; index < 3; index++) {
                owner.loadActors("player" + index + ".map", -1);
                playerMaps[index] = owner.actors;
            }
    		
    		// Load shadow sprites
    		shadowSprites = new ImageRegion[3];
    		for(index = 0; index < 3; index++) {
    		    shadowSprites[index] = new ImageRegion("shadow" + index);
    		}
    		shadowSprite = new ImageRegion("shadow_satellite");
    		
    		// Load player values
    		portraits = new ImageRegion[3];
    		playerNames = new ImageRegion[3];
    		
    		for(index = 0; index < 3; index++)
            {
    		    // A missing portrait is tolerated. The layout and paint code fall back to a
    		    // text-only name panel in that case.
    		    try {
                    // load each option image seperately
                    portraits[index] = new ImageRegion("portrait" + index);
                } catch(Exception e) {}
           
                playerNames[index] = new ImageRegion("player_name"+index);
            }
    		iconStrip = new Sprite("char_panel").frames[0];
    		showShip(0);
    		menu.setIconMenu( null, null, iconStrip, this);

    		
    		GameCanvas.loadSound(12);
    		GameCanvas.playSound(10, -1);
    	}
    	
    	// Planet selection mode
    	else if( mode == 1 )
        {
    	    int frameIndex, groupIndex;
    	    String[] mapNames;
    		// unload resources
    		owner.clearLevel();
    		// scale planet orbits to the screen size
            for(index = 0; index < planetSizes.length; index++) {
                for(int p = 0; p < planetSizes[index].length; p++) {
                    // Orbit sizes are authored for a 176x208 screen and scaled here in place, so
                    // this constructor must run only once per instance. For example, on a 240x320
                    // screen the width 97 becomes 97*240/176 = 132 and the height 44 becomes
                    // 44*320/208 = 67.
                    planetSizes[index][p][0] = (short) (planetSizes[index][p][0] * screenWidth / 176);
                    planetSizes[index][p][1] = (short) (planetSizes[index][p][1] * screenHeight / 208);
                }
                planetCenters[index][0] = (short) (planetCenters[index][0] * screenWidth / 176);
                // Both center coordinates are scaled by the width ratio, unlike the sizes. For
                // example, on a 240x320 screen the center 88,85 becomes 120,115.
                planetCenters[index][1] = (short) (planetCenters[index][1] * screenWidth / 176);
            }

    		lockedSprite = new ImageRegion("locked");
    		backgroundSprites = new ImageRegion[3];
    		
    		for(index = 0; index < 3; index++) {
    		    // load each option image seperately
    		    try {
                    backgroundSprites[index] = new ImageRegion("systembg" + index);
                } catch(Exception e) {}
    		}
    		
    		
    		// load the planets cursor
    		planetCursor = new Sprite("planet_cursor");
    		
    		orbitAngles = new int[3];
    		// load planet sprites
    		planetSprites = new ImageRegion[3][];
    		
    		iconStrip = new Sprite("planets").frames[0];
    		for(groupIndex = frameIndex = 0; frameIndex < 3; frameIndex++)
            {
                planetSprites[frameIndex] = new ImageRegion[planetSizes[frameIndex].length];
                for(index = 0; index < planetSizes[frameIndex].length; index++)
                {
                    // Planet frames are consumed sequentially across all systems, including the
                    // empty {0,0} slots. With slot counts 4, 4 and 3, the "planets" strip needs at
                    // least 11 frames.
                    planetSprites[frameIndex][index] = iconStrip[groupIndex];
                    groupIndex++;
                }
            }
            
            
    		mapNames = owner.levelNames();
    		initOrbitAngles();
            menu.setIconMenu( null, mapNames, null, this);
            
            // mark the levels that are not unlocked yet
            ImageRegion overlays[] = new ImageRegion[mapNames.length];
            for(index = 0; index < mapNames.length; index++) {
                // Ids above maxLevel get the lock overlay. paint and the select event use the same
                // test, so locked items are shown with the lock instead of the cursor and cannot
                // be chosen.
                if(index > GameScreen.maxLevel) {
                    overlays[index] = lockedSprite;
                }
            }
            menu.itemOverlays = overlays;
            
    		GameCanvas.loadSound(11);
    		GameCanvas.loadSound(10);
    		GameCanvas.playSound(10, -1);
        }
    	
    	// add go back to return screen
    	if( returnScreen != null )
      		menu.setReturnScreen( returnScreen, canvas);
      		
      	menu.overlay = this;
    	canvas.consume();
    	canvas.setScreen(menu);
	}

    private void initOrbitAngles()
    {
        int angle = GameCanvas.random(360);
        for(int i = 0; i < 3; i++) {
            orbitAngles[i] = angle;
            // The three planets start 120 degrees apart from a random base angle. For example, 300
            // gives 300, 60 and 180.
            angle = (angle + 120) % 360;
        }
    }

	/*
	 *  Update the screen
	 */	 	
	public void tick() throws Exception 
	{
	    String t;
	    if( mode == 0 )
	    {
	    	if( introFrame < 20 )
	    		introFrame++;
	    		
	    	if( phase == 0 )
	    		scrollOffset += 2;	
	    	else if( phase == 1 )
	    	{
	    		scrollOffset += 10;	
	    		if( flashCount > 0 )
	    			flashCount--;
	    			
	    		// Leaves only after the sprite has been fully off the top of the screen for 9
	    		// updates. The chosen stage and index go to the owner before resources are
	    		// released.
	    		if(exitCounter >= 9)
	    		{
	    			owner.playerStage = focusSprite; 
	    			owner.playerIndex = selectedIndex;
	    			releaseResources();
	    			owner.startLevel();
	    			return;
	    		}
	    		else if( focusSprite.sprite.y + (focusSprite.sprite.frameHeight * 4) <= 0)
                    exitCounter++;
	    	}
			owner.updateWorld();
	    } 
	    else if( mode == 1 )
	    {
            // rotationDelay is reset to 0, so the orbits advance one degree every update. A larger
            // value would throttle the rotation.
            if(--rotationDelay <= 0) { 
                for(int i = 0; i < orbitAngles.length; i++) 
                {
                    // update orbit angle
                    orbitAngles[i] = (orbitAngles[i]+1) % 360;
                }
               rotationDelay = 0;
            }
	    	
	    	// move cursor slightly towards target position
	    	int frameNum = selectionIndex / 3;
	    	int d, subFrameNum = selectionIndex % 3;
	    	// get current cursor target position
	    	int[] pos = computePlanetPosition(frameNum, subFrameNum);
	    	if(pos[0] != cursorX) {
	    		// move half the remaining distance towards target
	    		int a = ((d = pos[0] - cursorX)/2);
	    		// if the movement is zero then make sure cursor reaches target
	    		if(a == 0) a = (d/Math.abs(d));
	    		// move towards target
	    		cursorX += a;
	    	}
	    	if(pos[1] != cursorY) {
	    		// move half the remaining distance towards target
	    		int a = ((d = pos[1] - cursorY)/2);
	    		// if the movement is zero then make sure cursor reaches target
	    		if(a == 0) a = (d/Math.abs(d));
	    		// move towards target
	    		cursorY += a;
	    	}
	    	
	    	// reveal the planet name two characters at a time
	    	if(revealedLength < (t = getString(39+frameNum)).length()) {
	    		// advance revealed text
	    		revealedLength += 2;
	    		// check for overshoot
	    		if(revealedLength > t.length()) {
	    			// limit revealed length to string length
	    			revealedLength = t.length();
	    		}
	    	}
	    	cursorBlinkOn = !cursorBlinkOn;
		}
	}
	
	/*
	 *  Render the screen contents
	 */	
	public void paint(Graphics g)
	{	
	    int frameNum, sw, sh;
	    int x, y;
	    short[][] sizes;
	    int subFrameNum;
	    int h;
	    String txt;
	    if( mode == 0 )
	    {
	    	// flashCount starts at 7 and decrements once per update, so every even count paints a
	    	// full white frame. This produces a strobe when the selection is confirmed.
	    	if( flashCount > 0 && (flashCount % 2) == 0 )
	    	{
	    		g.setColor( 0xffFFff );
	    		g.fillRect( 0, 0, screenWidth, screenHeight );
	    		return;
	    	}
	    	else
	    	{
		  		g.setColor( 0x0000748A );
		  		g.fillRect( 0, 0, screenWidth, screenHeight );
			}

	        // Draw the portrait and the player name
            if(portraits[selectedIndex] != null) {
                int px = leftPanelWidth;
                int py = screenHeight;
                // The portrait ends at leftPanelWidth along the bottom edge.
                portraits[selectedIndex].paint( g, px, py, Graphics.BOTTOM | Graphics.RIGHT );
                // draw the player name
                playerNames[selectedIndex].paintAt( g, 1, playerNames[selectedIndex].height/2);
                y = playerNames[selectedIndex].height + playerNames[selectedIndex].height / 2 + 1;
            } else {
                // draw the player name
                h = MenuScreen.menuTop / 2;
                playerNames[selectedIndex].paint( g, 1, h-1, Graphics.BOTTOM | Graphics.LEFT);
                y = h+1;
            }
            
            g.setColor(0);
	        g.setFont(GameCanvas.font);
	        h = GameCanvas.lineHeight*descriptionLines.length;
	        g.fillRect(0, y, leftPanelWidth, h);
	        g.setColor(0xFFFFFF);
	        y += GameCanvas.lineHeight/2;
            for(int i = 0; i < descriptionLines.length; i++) {
	            GameCanvas.drawText(g, descriptionLines[i], 1, y, Graphics.LEFT | Graphics.VCENTER);
	            y += GameCanvas.lineHeight;
	        }
	        
	        owner.drawBackground(g, rightPanelWidth, leftPanelWidth, screenHeight, 0, introFrame, scrollOffset, 1, 1);

	    	// Clips drawing to the right panel so that actors and shadows do not overdraw the
	    	// description.
	    	g.setClip( leftPanelWidth, 0, rightPanelWidth, screenHeight );
            shadowSprites[selectedIndex].paintAt(g,
                    				   	focusSprite.sprite.x, 
                    				   	focusSprite.sprite.y+(focusSprite.sprite.frameHeight/2));
			if( focusSprite.hands != null )
			{
		   		for( int i = 0; i < focusSprite.hands.length; i++ )
	    		{             		
	    			shadowSprite.paint( g, 
	    								 	focusSprite.hands[i].sprite.x+(focusSprite.hands[i].sprite.frameWidth/2), 
	    									focusSprite.hands[i].sprite.y+focusSprite.hands[i].sprite.frameHeight,
	    									Graphics.TOP | Graphics.HCENTER );
	    		}
    		}

	    	
	    	owner.drawActors( g );
	    	
    		g.setClip( 0, 0, screenWidth, screenHeight );
	    } 
	    else if( mode == 1 )
	    {
    		frameNum = selectionIndex / 3;
			if(backgroundSprites[frameNum] == null) {
	    		g.setColor( backgroundColors[frameNum] );
	  			g.fillRect( 0, 0, screenWidth, screenHeight );
  			}
  			else {
                backgroundSprites[frameNum].paintAt(g, 0, 0);
  			}
			
			// draw the planet orbits
			x = planetCenters[frameNum][0];
			y = planetCenters[frameNum][1];
			sizes = planetSizes[frameNum];
			subFrameNum = sizes.length;
			// set planet color
			g.setColor( planetColors[ frameNum ] );
  			
			for( int i = 0; i < subFrameNum; i++ )
				// only draw if there is something to show
	  			if( sizes[i][0] > 0 && sizes[i][1] > 0 )
					g.drawArc( x-(sizes[i][0]/2), y-(sizes[i][1]/2), sizes[i][0], sizes[i][1], 0, 360 );
			
			// draw the planets
			int[][] temp = new int[subFrameNum][];
			// get positions of planets
			for(int i = 0; i < subFrameNum; i++)
				temp[i] = computePlanetPosition(frameNum, i);
			// sort planets by y so that ones higher on screen are drawn first
			int[] order = new int[subFrameNum];
			// Insertion sort by y: the planet is inserted before the first already-ordered planet
			// that is lower on screen. Drawing back to front makes the planets lower on screen
			// overlap the higher ones.
			for(int i = 0; i < subFrameNum; i++) {
				int j;
				for(j = 0; j < i; j++) {
					// insert current planet before the first one that is lower on screen
					if(temp[i][1] < temp[order[j]][1]) {
						// move all lower objects to the right by one
                            int [] ntemp = new int[order.length];
                            System.arraycopy(order, 0, ntemp, 0, j);
                            // Shifts the i-j entries already placed from position j up by one to
                            // make room. This is safe because only the first i entries of order
                            // are filled at this point.
                            System.arraycopy(order, j, ntemp, j+1, i-j);
                            ntemp[j] = i;
				            order = ntemp;
						break;
					}
				}

				// no lower planet found, so append current planet
				if(j == i) order[j] = i;
			}
			// now draw the planets using drawing order
			for(int i = 0; i < subFrameNum; i++)
				planetSprites[frameNum][order[i]].paint(g, temp[order[i]][0], temp[order[i]][1], Graphics.HCENTER | Graphics.VCENTER);

			// draw cursor or lock, if necessary
			int cf = selectionIndex % 3;
			
			// locked?
			if(selectionIndex > GameScreen.maxLevel) {
				// draw locked sprite
				lockedSprite.paint(g, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				// draw cursor corners around the planet
				sw = planetSprites[frameNum][cf].width;
				sh = planetSprites[frameNum][cf].height;
				
				for(int i = 0; i < 4; i++) {
					x = cursorX - (sw/2) - (planetCursor.frameWidth/2);
					y = cursorY - (sh/2) - (planetCursor.frameHeight/2);
					planetCursor.drawFrame(g, 
							0, 0, 
							x, y, 
							Graphics.TOP | Graphics.LEFT);
						
					planetCursor.drawFrame(g, 
							0, 1, 
							x + (sw + planetCursor.frameWidth), y, 
							Graphics.TOP | Graphics.RIGHT);
	
					planetCursor.drawFrame(g, 
							0, 2, 
							x, y + (sh + planetCursor.frameHeight), 
							Graphics.BOTTOM | Graphics.LEFT);
	
					planetCursor.drawFrame(g, 
							0, 3, 
							x + (sw + planetCursor.frameWidth), y + (sh + planetCursor.frameHeight), 
							Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			g.setColor(0);
			g.setFont(GameCanvas.font);
  			
			h = GameCanvas.lineHeight;
			// y is reused as the title bar position, overwriting the cursor corner coordinate
			// computed above.
			g.fillRect( 0, y = 2, screenWidth, h);
			g.setColor( 0xffFFff );
			
			// revealedLength is kept no greater than the name length by update. It is reset to 0
			// when the system changes, so substring stays in range.
			txt = getString(39+frameNum).substring(0, revealedLength);
			
			GameCanvas.drawText(g, txt, 1, y += h / 2, Graphics.LEFT | Graphics.VCENTER);
			
			// draw cursor, if necessary
			if(cursorBlinkOn) {
				g.setColor(0xF0F0F0);
				h = GameCanvas.fontHeight / 2;
				g.fillRect(GameCanvas.font.stringWidth(txt) + 2, y - (h/2), h, h);
			}
	    }	
	}

	private int[] computePlanetPosition(int frameNum, int subFrameNum) {
		// get sizes of planet ellipse
		short[][] sizes = planetSizes[selectionIndex / 3];
		// handle empty frames
		int x, y;
		x = planetCenters[frameNum][0];
		y = planetCenters[frameNum][1];
		// A {0,0} entry marks an empty slot. Its planet sits on the system center, and its orbit
		// is skipped in paint.
		if(!(sizes[subFrameNum][0] == 0 && sizes[subFrameNum][1] == 0)) {
		
			int w,h;
			h = (sizes[subFrameNum][1]) / 2;
			w = (sizes[subFrameNum][0]) / 2;
			
			// Ellipse parametric point in 10-bit fixed point, where sin and cos are taken to
			// return values scaled by 1024. The x half-axis is taken from index 0 and the y
			// half-axis from index 1.
			x = (x - (sizes[subFrameNum][0]/2)) + w - (w*sin(orbitAngles[subFrameNum]) >> 10);
			y = (y - (sizes[subFrameNum][1]/2)) + h - (h*cos(orbitAngles[subFrameNum])>> 10);
		}
		return new int[] { x,y };
	}
	

    private void showShip(int index) {
        focusSprite = new Stage((byte) index, playerMaps[index]);
		
                
        // Without a portrait, the sprite panel is two frames wide and the left text panel takes
        // the rest of the screen. With a portrait, the left panel is exactly the portrait's width.
        if(portraits[index] == null) {
            rightPanelWidth = focusSprite.sprite.frameWidth*2;
            leftPanelWidth = screenWidth - rightPanelWidth;
        }
        else {
 			leftPanelWidth = portraits[index].width;
 			rightPanelWidth = screenWidth - leftPanelWidth;
        }
 		descriptionLines = wrapText(getString(33+index), leftPanelWidth, GameCanvas.font);
 		focusSprite.type = 1;
 		focusSprite.copyScript(focusSprite.spriteTemplates[0]);
 		
 		// Reset to the origin before the anchored placement, which appears to be relative to the
 		// current position.
 		focusSprite.teleport(0, 0);
 		focusSprite.moveAligned(leftPanelWidth+(rightPanelWidth/2), screenHeight-focusSprite.sprite.frameHeight, Graphics.TOP | Graphics.HCENTER, true);
 		focusSprite.register();
 		focusSprite.setPhase(3);
    	focusSprite.frozen = true;
    }
    
	/*
	 *  Free the screen resources
	 */
	private void releaseResources() {
		GameCanvas.unloadSound(12);
        GameCanvas.unloadSound(11);
        GameCanvas.unloadSound(10);
        playerMaps = null;
		shadowSprite = null;
		shadowSprites = null;
		portraits = null;
        playerNames = null;
        backgroundSprites = null;
        planetCursor = null;
        planetSprites = null;
	}
	
	/*
	 *  Process menu events
	 *  
	 *  Handle menu event(s)  
	 *  
	 *  @param  source      This parameter contains a reference to the menu screen
	 *  @param  id          This parameter contains the index of the menu item
	 *  @param  eventValue  This parameter contains the value of the menu event
	 *  @param  eventType   This parameter contains the type of the menu event
	 */
	public void onMenuAction(MenuScreen source, int id, String eventValue, byte eventType) throws Exception 
	{
    	if( mode == 0 )
		{
			if( phase == 0 )
			{
				switch( eventType )
			    {
		    		case 2:
		    		case 3:
		    			selectedIndex = id;
		    			scrollOffset = 0;
		    			introFrame = 0;
		    			// The previous stage is released before showShip creates a new one for
		    			// the highlighted character.
		    			focusSprite.destroy();
		    			showShip(selectedIndex);
		    			break;
			    	case 0:
			    		GameCanvas.stopSound();
			    		GameCanvas.playSound( 12, 1 );
			    		focusSprite.setVelocity(0, 0);
			    		focusSprite.copyScript(focusSprite.spriteTemplates[2]);
			    		focusSprite.teleport(focusSprite.posX, focusSprite.posY);
			    		phase = 1;
			    		// Disables both menu buttons so the selection cannot change or go back
			    		// during the exit animation.
			    		focusSprite.mode = 4;
			    		source.setButtonEnabled( (byte) 0, false );
			    		source.setButtonEnabled( (byte) 1, false );
			    		flashCount = 7;
			    		break;

			    	case 1:
			    		owner.goBack();
			    	    break;
			    }
			}
		}
		else if( mode == 1 )
		{
			switch( eventType )
		    {
		    	case 2:
		    	case 3:
		    		int oldF = selectionIndex/3;
		    		selectionIndex = id;
 					// reset orbit angles when the planet system changes
					if(oldF != selectionIndex/3) {
						initOrbitAngles();
						// reset revealed planet name
						revealedLength = 0;
					}
    				break;
		    	case 0:
		    		// Locked entries ignore the select action.
		    		if(id > GameScreen.maxLevel)
		    			break;
		    		GameCanvas.stopSound();
		    		GameCanvas.playSound( 11, 1 );
	    			owner.levelNumber = id;
		   			// Builds a character select screen with this menu as its return screen. The
		   			// constructor hands key input to the new screen's own menu.
		   			new PlanetSelectScreen( owner, (byte) 0, source );
	    			break;
		    	case 1:
					releaseResources();
	    			owner.setState( GameScreen.STATE_MENU );
	    			GameCanvas.playSound( 1, -1 );
	    		    break;
		    }
		}
	}
}
