/*
 * Provides a base screen that paints an earlier screen as a backdrop and overlays an eight-dot
 * spinner with a caption, plus static helpers used across the program. Static state holds the
 * current and backdrop screens, a string table that loadStringTable fills and getString reads with
 * placeholder substitution, and a resource pack that loadPak fills for loadResource and
 * openResource, which otherwise fall back to the class path. A sine table from initSinTable backs
 * the integer sin and cos; sqrt, atan2Deg and lerpColor do not use it. The canvas must be set
 * before any Screen is built, and loadStringTable, loadPak and initSinTable must run before the
 * lookups and painting that read their tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen
{
    /**
     * Read by the constructor for the screen size and used for key names and repaint requests, so
     * it must be assigned before any Screen is created.
     */
    public static GameCanvas canvas;

    public int screenWidth;
    public int screenHeight;
    /**
     * Half the screen size, rounded down by the shift: a width of 241 gives 120.
     */
    public int centerX;
    public int centerY;
    /**
     * paint draws nothing while this is false; push sets it on the screen it creates.
     */
    public boolean visible;
    /**
     * current is the screen whose spinner tickSpinner advances; previous is the backdrop that
     * paint draws first, or null for a black fill.
     */
    public static Screen current;
    public static Screen previous;

    /**
     * Spinner step from 0 to 7, advanced by tickSpinner and used by paint to pick the darkest dot.
     */
    public int spinnerFrame;
    /**
     * Static, so the 100 ms spacing between spinner steps carries over when a new screen is
     * pushed.
     */
    public static long lastTick;

    public static String[] strings;

	/**
	 * Filled by initSinTable with fullAngle entries scaled so that 1.0 is 1024; null until then.
	 */
	public static short[] sinTable = null;
	public static int angleMask = 0;
	/**
	 * Table size and the number of steps in a full turn; sin and cos wrap with 360 itself.
	 */
	public static int fullAngle = 360;

	/**
	 * Derived from fullAngle by initSinTable (180, 90 and 45 for 360); zero until it runs.
	 */
	public static int halfTurn = 0;
	public static int quarterTurn = 0;
	public static int eighthTurn = 0;

	/**
	 * Ten rows of ten, read at row*10+col where atan2Deg takes row and col from two magnitudes
	 * scaled to 0..9; the entry is added to a quadrant base.
	 */
	private static final byte[] angleTable =
	{
			45, 27, 18, 14, 11, 9, 8, 7, 6, 6,
			63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
			72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
			76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
			79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
			81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
			82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
			83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
			84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
			84, 79, 73, 68, 63, 59, 55, 51, 48, 45
	};

    /**
     * Parallel to resourceNames: entry i holds the bytes of the resource named resourceNames[i].
     */
    public static byte[][] resourceData;
    public static String[] resourceNames;

    public Screen()
    {
        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
    }

    /**
     * Does nothing in this class; setActive, onResize, tick and onMenuAction are empty in the same
     * way.
     */
    public void init()
    {
    }

    public void setActive(boolean active)
    {
    }

    public void onResize(int width, int height)
    {
    }

    public void tick() throws Exception
    {
    }

    public void paint(Graphics graphics)
    {
        if (!visible)
        {
            return;
        }
        // The backdrop is painted first so the spinner appears over it; without one, the whole
        // screen is cleared to black.
        if (previous != null)
        {
            previous.paint(graphics);
        } else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        String s = getString(63).toUpperCase();
        int step = 45;
        int angle = 0;
        // Sizes follow the shorter side: 240x320 gives a ring radius of 20 and a dot radius of 6,
        // and the ring sits above the caption with room for a dot.
        int ringRadius = Math.min(screenWidth, screenHeight)/12;
        int dotRadius = ringRadius/3;
        int x,y;
        x = screenWidth/2;
        y = screenHeight - ringRadius - dotRadius*2 - GameCanvas.fontHeight;
        int color = 0x505050;
        for(int i = 0 ; i < 8 ; i ++) {
        	// c is (i - spinnerFrame) mod 8, so the dot at i == spinnerFrame gets the 0x505050
        	// base and the dot before it gets 7, the lightest; c never reaches 8, so pure white is
        	// never used. With spinnerFrame 3, dot 2 is lightest and dot 3 darkest.
        	int c = i + 8 - spinnerFrame;
        	if(c >= 8) {
        		c -= 8;
        	}
        	graphics.setColor(lerpColor(color, 0xFFFFFF, c, 8));
        	// sin and cos are scaled by 1024, so the shift by 10 gives pixels; angle 0 puts the
        	// dot straight above the center, and since the sine is subtracted from x, each
        	// 45-degree step moves the dot toward the left.
        	graphics.fillArc(x - (sin(angle) * ringRadius >> 10) - dotRadius, y - (cos(angle) * ringRadius >> 10) - dotRadius, dotRadius*2, dotRadius*2, 0, 360);
        	angle += step;
        }
		graphics.setColor(0xFFFFFF);
		graphics.setFont(GameCanvas.font);
		GameCanvas.drawText(graphics, s, screenWidth/2, screenHeight-2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void onMenuAction(MenuScreen menu, int item, String s, byte type) throws Exception
    {
    }

	/**
	 * Paints a loading frame on its own: a black background, a band of color 0x3BE3FF one font
	 * height tall across the vertical middle, and string 69 centered in it in black.
	 */
	public static void drawLoading(Graphics graphics, int width, int height) {
		graphics.setColor(0X000000);
		graphics.fillRect(0,0,width, height);
		int y = (height - GameCanvas.fontHeight)/2;
		graphics.setFont(GameCanvas.font);
		graphics.setColor(0X3BE3FF);
		graphics.fillRect(0, y, width, GameCanvas.fontHeight);
		graphics.setColor(0X000000);
		GameCanvas.drawText(graphics, getString(69), width/2, y + GameCanvas.fontHeight/2, Graphics.HCENTER | Graphics.VCENTER);
	}

    /**
     * Replaces current with a new visible base Screen that paints backdrop beneath its spinner;
     * the screen that was current before is dropped, not kept on a stack.
     */
    public static Screen push(Screen backdrop)
    {
        previous = backdrop;
        current = new Screen();
        current.visible = true;
        return current;
    }

    public static void clearCurrent()
    {
        current = null;
    }

    /**
     * Advances the current spinner by one step only when at least 100 ms have passed since the
     * last step, then asks for a repaint; does nothing while no screen is current.
     */
    public static void tickSpinner()
    {
        if (current == null)
        {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTick >= 100L)
        {
            current.spinnerFrame = (current.spinnerFrame + 1) % 8;
            canvas.requestRepaint();
            lastTick = currentTime;
        }
    }

    /**
     * The outer loop emits one line per pass, and the inner loop grows that line one break at a
     * time until a newline, the text end, or a word that would overflow. Empty text gives one
     * empty line. Example: for 'ab cd' with only 'ab' fitting, the second break reaches 5, the
     * line is too wide, and lineEnd falls back to 3, giving ['ab', 'cd'].
     */
    public static String[] wrapText(String text, int width, Font font)
    {
        if (text.length() == 0)
        {
            return new String[]{""};
        }
        Vector lines = new Vector();

        int lineStart = 0;
        int prevPos = 0;
        int textLen = text.length();
        String curLine = null;
        do
        {

            int lineEnd = lineStart;
            // Only the first newline at or after the line start counts; any break past it is
            // clamped to it.
            int newlineIdx = text.indexOf('\n', lineEnd);
            do
            {
                prevPos = lineEnd;
                String lastLine = curLine;
                lineEnd = nextWordBreak(text, lineEnd);
                if (newlineIdx > -1 && newlineIdx < lineEnd)
                {
                    lineEnd = newlineIdx;
                }
                // Trimmed so that spaces kept by nextWordBreak don't count toward the width.
                curLine = text.substring(lineStart, lineEnd).trim();
                if (font.stringWidth(curLine) > width)
                {
                    // The first word alone is too wide, so the longest prefix that fits is kept
                    // and wrapping continues after it; if not even one character fits, the whole
                    // word stays as an over-wide line.
                    if (prevPos == lineStart)
                    {
                        for (int i = curLine.length() - 1; i > 0; --i)
                        {
                            String truncated = curLine.substring(0, i);
                            if (font.stringWidth(truncated) <= width)
                            {
                                curLine = truncated;
                                lineEnd = prevPos + i;
                                break;
                            }
                        }
                        break;
                    }
                    // Otherwise the line returns to the previous break and drops the word that
                    // overflowed.
                    lineEnd = prevPos;
                    curLine = lastLine;
                    break;
                }
                // A newline ends the line, and the increment steps past it; a newline right at the
                // line start yields an empty line.
                if (lineEnd == newlineIdx)
                {
                    lineEnd++;
                    break;
                }
            } while (lineEnd < textLen);
            lines.addElement(curLine);
            lineStart = lineEnd;
        } while (lineStart < textLen);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Returns the index just past the next space, or the first wide (CJK) character before it.
    private static int nextWordBreak(String text, int lineEnd)
    {
        // lineEnd must be below text.length(). A wide character counts as a word by itself, so the
        // break comes right after it.
        if (isWideChar(text.charAt(lineEnd)))
        {
            return lineEnd + 1;
        }
        int spaceIdx;
        while (true)
        {
            // A space at index 0 is found only when searching from 0; it is stepped over so a
            // leading space does not produce an empty word.
            spaceIdx = text.indexOf(' ', lineEnd);
            if (spaceIdx != 0)
            {
                break;
            }
            lineEnd++;
        }
        // The break falls just past the space, keeping the space with the word, or at the text end
        // when no space follows.
        int breakIdx = spaceIdx;
        if (breakIdx == -1)
        {
            breakIdx = text.length();
        } else
        {
            breakIdx++;
        }

        // A wide character inside the word starts the next word, so the break goes before it: for
        // 'ab', then a wide character, then 'c', a search from 0 returns 2.
        for (int scanIdx = lineEnd + 1; scanIdx < breakIdx; ++scanIdx)
        {
            if (isWideChar(text.charAt(scanIdx)))
            {
                return scanIdx;
            }
        }
        return breakIdx;
    }

    private static boolean isWideChar(int code)
    {
        // True for codes in the half-open ranges [11904, 44032), [63744, 64256) and [65280,
        // 65504); false for all others.
        if (code < 11904 || code >= 44032)
        {
            if (code < 63744 || code >= 64256)
            {
                if (code >= 65280 && code < 65504)
                {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    public static int loadStringTable(String resPath) throws Exception
    {
        // Reads an int count and then that many readUTF strings, replacing the whole table, and
        // returns the count; a missing resource fails with an exception.
        InputStream is = AppHolder.app.getClass().getResourceAsStream(resPath);
        DataInputStream dis = new DataInputStream(is);
        strings = new String[dis.readInt()];
        for (int i = 0; i < strings.length; ++i)
        {
            strings[i] = dis.readUTF();
        }
        dis.close();
        return strings.length;
    }

    public static String getString(int stringId)
    {
        return getStringFormatted(stringId, false);
    }

    /**
     * Ids at or past the table end give '?: ' plus the id. With includeExtra, %K5, %K0, %K7 and
     * %K9 are replaced everywhere by canvas.keyName for codes 16, 32, 256 and 512; the last three
     * are put in single quotes, and %K5 goes through string 26.
     */
    public static String getStringFormatted(int stringId, boolean includeExtra)
    {
        if (stringId < strings.length)
        {
            String formatted = strings[stringId];
            if (includeExtra)
            {

                formatted = replaceAll(formatted, "%K5", getStringWithArg(26, canvas.keyName(16)), true);
                formatted = replaceAll(formatted, "%K0", "'" + canvas.keyName(32) + "'", true);
                formatted = replaceAll(formatted, "%K7", "'" + canvas.keyName(256) + "'", true);
                formatted = replaceAll(formatted, "%K9", "'" + canvas.keyName(512) + "'", true);

                // %KM becomes string 23, with its %U slots filled in order by the key names for
                // codes 1, 2, 4 and 8.
                if (formatted.indexOf("%KM") != -1)
                {
                    StringBuffer softKeys = new StringBuffer();
                    softKeys.append(formatString(23, new String[]{canvas.keyName(1),
                            canvas.keyName(2), canvas.keyName(4), canvas.keyName(8)}));
                    formatted = replaceAll(formatted, "%KM", softKeys.toString(), true);
                }
            }
            return formatted;
        }
        return "?: " + stringId;
    }

    /**
     * Each argument replaces the first remaining %U, so arguments fill the slots from left to
     * right; extra arguments are ignored, and missing ones leave %U in place.
     */
    public static String formatString(int stringId, String[] args)
    {
        String formatted = getString(stringId);
        for (int i = 0; i < args.length; ++i)
        {
            formatted = replaceAll(formatted, "%U", args[i], false);
        }
        return formatted;
    }

    public static String getStringWithArg(int stringId, String arg)
    {
        String formatted = getString(stringId);
        return replaceAll(formatted, "%U", arg, false);
    }

    // Replaces the first occurrence of find, or every occurrence when repeat is set.
    public static String replaceAll(String source, String find, String replace, boolean repeat)
    {
        String result = source;
        int idx;
        // Each search starts again at index 0 of the updated string, so with repeat set, replace
        // must not contain find or the loop never ends.
        while ((idx = result.indexOf(find)) != -1)
        {
            result = result.substring(0, idx) + replace + result.substring(idx + find.length());
            if (!repeat)
            {
                break;
            }
        }

		return result;
	}

	/**
	 * Fills the first quadrant with a step-by-step oscillator, mirrors it into the second, and
	 * negates the first half to fill the second half; delta works out to 57 when fullAngle is 360.
	 */
	public static void initSinTable() {
  		halfTurn = fullAngle >> 1;
  		quarterTurn = halfTurn >> 1;
  		eighthTurn = quarterTurn >> 1;
  		angleMask = fullAngle - 1;
  		sinTable = new short[fullAngle];
  		int shiftBits = 10;
  		int val = 10000;
  		int delta = (fullAngle*val)/2/31415;
  		// Integrates sin'' = -sin step by step in fixed point, 1.0 == 1 << shiftBits
  		int velocity = delta*(1 << shiftBits);
  		int position = 0;
		for(int i = 0 ; i <= quarterTurn ; i ++) {
			// For fullAngle 360, velocity starts at 57*1024 = 58368; entry 0 is 0, position then
			// grows by 58368/57 = 1024, so entry 1 is 1024/57 = 17.
			int value = position/delta;
			sinTable[i] = (short)(value);
			velocity -= value;
			position += velocity/delta;
		}

		// Entry 90+i copies entry 90-i, so entry 180 copies entry 0.
		for(int i = 1 ; i <= quarterTurn ; i ++) {
			sinTable[i + quarterTurn] = sinTable[quarterTurn - i];
		}

		// Entries 181 to 359 are the negated entries 1 to 179.
		for(int i = 1 ; i < halfTurn ; i ++) {
			sinTable[i + halfTurn] = (short)(-sinTable[i]);
		}
	}

	public static short sin(int angle) {
		// Accepts angles from -360 upward: one addition brings a negative angle into range and the
		// modulo handles the rest.
		if(angle < 0) {
			angle += 360;
		}
		angle %= 360;
		return sinTable[angle];
	}

	public static short cos(int angle) {
		if(angle < 0) {
			angle += 360;
		}
		// Reads sin(angle + 90) from the same 1024-scaled table.
		angle = (angle + quarterTurn)%360;
		return sinTable[angle];
	}

	public static long safeDivide(long value, long divisor)
	{
		// Divides by divisor taken as a 1024-scaled value; when the shift gives 0 (divisors 0 to
		// 1023), value is returned undivided instead of throwing.
		return divisor >> 10 == 0 ? value : value / (divisor >> 10);
	}
	
	public static long sqrt(long k) {
		// Square root in 1024-scaled fixed point: eight Newton steps with no convergence test,
		// starting from (k+1024)/2. Example: k = 4096 (4.0) goes 2560, 2099, 2048 and then stays
		// at 2048 (2.0).
		long x = (k + 1024) >> 1;
	 	for(int i = 0 ; i < 8 ; i ++) {
	    	// + binds tighter than >>, so the sum is halved; the safeDivide call comes to
	    	// (k<<10)/x.
	    	x = x+safeDivide(k << 10, x << 10) >> 1;
	    }
		return x;
	}

	public static int atan2Deg(int dx, int dy) {
		boolean xIsNegative = dx < 0;
		boolean yIsNegative = dy < 0;
		// The axis cases fix the convention: 0 toward negative dy, 90 toward positive dx, 180
		// toward positive dy, 270 toward negative dx; dx and dy both 0 gives 180.
		if(dx == 0) {
			return dy < 0 ? 0 : 180;
		}
		if(dy == 0) {
			return dx < 0 ? 270 : 90;
		}

		// Off the axes both magnitudes are at least 1, so each scales to 0..9 tenths of their sum;
		// dx 3 and dy -1 become 7 and 2 and are read at index 72.
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int sum = dx + dy;
		int r;
		dx = (10*dx)/sum;
		dy = (10*dy)/sum;
		// Quadrants alternate which scaled value is the row before adding 0, 90, 180 or 270.
		if(!xIsNegative && yIsNegative) {
			r = angleTable[dx*10 + dy];
		} else if(!xIsNegative && !yIsNegative) {
			r = 90 + angleTable[dy*10 + dx];
		} else if(xIsNegative && !yIsNegative) {
			r = 180 + angleTable[dx*10 + dy];
		} else if(xIsNegative && yIsNegative) {
			r = 270 + angleTable[dy*10 + dx];
		} else {
			r = -1;
		}
		return r;
	}

	public static int lerpColor(int startColor, int endColor, int curFrame, int frameCount) {
		// Returns the end colors exactly at 0 and frameCount. Example: 0x505050 to 0xFFFFFF at 4
		// of 8 gives 0xAF0000*4/8 = 0x578000, masked to 0x570000, plus 0x500000, and likewise for
		// each channel, for 0xA7A7A7.
		if(curFrame == 0) {
			return startColor;
		}
		if(curFrame == frameCount) {
			return endColor;
		}

  		int startR = startColor & 0x00FF0000;
  		int startG = startColor & 0x0000FF00;
  		int startB = startColor & 0x000000FF;
  		int r = ((endColor & 0x00FF0000) - startR)*curFrame/frameCount;
  		// The mask drops the fractional bits that the scaling moves into the channel below; blue
  		// has no channel below it and needs no mask.
  		r = (r & 0x00FF0000) + startR;

  		int g = ((endColor & 0x0000FF00) - startG)*curFrame/frameCount;
  		g = (g & 0x0000FF00) + startG;

  		int b = ((endColor & 0x000000FF) - startB)*curFrame/frameCount;
  		b = b + startB;

  		return r | g | b;
	}

    public static void loadPak() throws Exception
    {
        // Later calls do nothing once resourceNames is set. Layout: short header size, short
        // count, then for each entry a UTF name, an int offset and an int size, followed by the
        // payloads back to back in entry order.
        if (resourceNames == null)
        {
            InputStream is = AppHolder.app.getClass().getResourceAsStream("/1.pak");
            DataInputStream dis = new DataInputStream(is);
            int headerSize = dis.readShort();
            int resCount = dis.readShort();
            resourceNames = new String[resCount];
            int[] resOffsets = new int[resCount];
            int[] resSizes = new int[resCount];
            for (int i = 0; i < resCount; ++i)
            {
                resourceNames[i] = dis.readUTF();
                resOffsets[i] = dis.readInt() + headerSize;
                resSizes[i] = dis.readInt();
            }
            resourceData = new byte[resourceNames.length][];
            for (int i = 0; i < resourceNames.length; ++i)
            {
                resourceData[i] = new byte[resSizes[i]];
                dis.readFully(resourceData[i]);
            }
            dis.close();
        }
    }

    public static byte[] loadResource(String name) throws Exception
    {
        // A packed name returns the pack's own array, shared with every caller; any other name is
        // read in full from the class path. loadPak must run first, or resourceNames is null.
        for (int i = 0; i < resourceNames.length; ++i)
        {
            if (name.equals(resourceNames[i]))
            {
                return resourceData[i];
            }
        }
        DataInputStream dis = new DataInputStream(AppHolder.app.getClass().getResourceAsStream("/" + name));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = dis.read()) != -1)
        {
            baos.write(b);
        }
        dis.close();
        return baos.toByteArray();
    }

    public static InputStream openResource(String name) throws Exception
    {
        // Streams packed bytes when name is in the pack, otherwise the class path stream, which is
        // null for an absent resource.
        for (int i = 0; i < resourceNames.length; ++i)
        {
            if (name.equals(resourceNames[i]))
            {
                return new ByteArrayInputStream(resourceData[i]);
            }
        }
        return AppHolder.app.getClass().getResourceAsStream("/" + name);
    }
}
