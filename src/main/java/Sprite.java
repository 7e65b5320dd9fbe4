/*
 * Holds an animated image made of ImageRegion cells and steps through it: frames is indexed by a
 * variant picked at draw time and then by cell, sequences holds lists of cell numbers per
 * animation and direction, and sequence with frameIndex marks the cell now shown. The path
 * constructor parses a .sprite stream from Screen.openResource into cells, animations, anchor
 * offsets and hit boxes; the other constructors cut one image into a grid, share another sprite's
 * arrays, or size a text sprite with no cells. setAnimation, setDirection, setFrame and nextFrame
 * move through this data, while collidesWith, getAnchorOffset and the draw methods read the
 * current cell as sequence[frameIndex].
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * First index is the variant chosen by the draw call, second the cell number.
     */
    public ImageRegion[][] frames;
    /**
     * Cell numbers of the animation and direction now playing; frameIndex indexes into it.
     */
    public byte[] sequence;
    public int frameIndex = 0;
    public int x = 0;
    public int y = 0;
    public boolean visible = true;
    public int frameWidth;
    public int frameHeight;
    /**
     * For each cell, the hit box x, y, width and height relative to x and y; null when the stream
     * has none.
     */
    public byte[][] boxes;
    public byte[][][] sequences;
    public int animIndex = 0;
    /**
     * For each anchor id and cell: x, y and Graphics anchor flags, read by getAnchorOffset.
     */
    public byte[][][] offsets;
    public String text;
    public int kind;

    private void load(String path, int unused) throws Exception {
        InputStream is = Screen.openResource(path + ".sprite");
        // Header bytes: variant count minus one, cell count, frame width and frame height, each 0
        // to 255.
        int frameCount = is.read() + 1;
        int seqCount = is.read();
        this.frameWidth = is.read();
        this.frameHeight = is.read();
        this.frames = new ImageRegion[frameCount][seqCount];

        ImageRegion[][] tmpFrames = new ImageRegion[frameCount][seqCount];
        // First tries one sheet per variant, cut row by row into cells numbered in row-major
        // order; any exception, including a grid with more cells than the count, switches to one
        // image per cell named path_si, and if that fails too the cells stay null.
        try {
            ImageRegion[] sheets = new ImageRegion[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                sheets[i] = new ImageRegion(path, i);
            }
            int cols = sheets[0].width / this.frameWidth;
            int rows = sheets[0].height / this.frameHeight;
            int frameNum = 0;
            for (int r = 0; r < rows; ++r) {
                for (int c = 0; c < cols; ++c) {
                    for (int fi = 0; fi < frameCount; ++fi) {
                        tmpFrames[fi][frameNum] = new ImageRegion(sheets[fi], c, r, this.frameWidth, this.frameHeight);
                    }
                    ++frameNum;
                }
            }
        } catch (Exception e) {
            try {
                for (int si = 0; si < seqCount; ++si) {
                    for (int fi = 0; fi < frameCount; ++fi) {
                        tmpFrames[fi][si] = new ImageRegion(path + "_" + si, fi);
                    }
                }
            } catch (Exception e2) {
            }
        }

        // Each cell is built from source cell srcSeq with a startFrame byte, so several cells can
        // share one source.
        for (int si = 0; si < seqCount; ++si) {
            int srcSeq = is.read();
            int startFrame = is.read();
            for (int fi = 0; fi < frameCount; ++fi) {
                this.frames[fi][si] = new ImageRegion(tmpFrames[fi][srcSeq], startFrame);
            }
        }

        // A non-zero byte aligns every cell using the frame size.
        int align = is.read();
        if (align > 0) {
            for (int si = 0; si < seqCount; ++si) {
                for (int fi = 0; fi < frameCount; ++fi) {
                    this.frames[fi][si].align(align, this.frameWidth, this.frameHeight);
                }
            }
        }

        int animCount = is.read();
        if (animCount > 0) {
            this.sequences = new byte[animCount][][];
            for (int ai = 0; ai < animCount; ++ai) {
                // Directions: 0 gives 1, 1 gives 8, and any other value is the count itself, so 16
                // gives 16 lists of frameCountPerDir cell numbers.
                int rotDirMode = is.read();
                int frameCountPerDir = is.read();
                int dirs = 1;
                if (rotDirMode == 1) {
                    dirs = 8;
                } else if (rotDirMode != 0) {
                    dirs = rotDirMode;
                }
                this.sequences[ai] = new byte[dirs][frameCountPerDir];
                for (int di = 0; di < dirs; ++di) {
                    for (int fi = 0; fi < frameCountPerDir; ++fi) {
                        this.sequences[ai][di][fi] = (byte) is.read();
                    }
                }
            }
        }

        int offsetCount = is.read();
        if (offsetCount > 0) {
            this.offsets = new byte[offsetCount][seqCount][3];
            for (int oi = 0; oi < offsetCount; ++oi) {
                for (int si = 0; si < seqCount; ++si) {
                    this.offsets[oi][si][0] = (byte) is.read();
                    this.offsets[oi][si][1] = (byte) is.read();
                    this.offsets[oi][si][2] = (byte) is.read();
                }
            }
        }

        // The first byte read here already belongs to the box table; -1 means end of stream.
        int boxMode = is.read();
        if (boxMode != -1) {
            this.boxes = new byte[seqCount][4];
            for (int si = 0; si < seqCount; ++si) {
                for (int i = 0; i < 4; ++i) {
                    if (boxMode != -1) {
                        this.boxes[si][i] = (byte) boxMode;
                        boxMode = -1;
                        continue;
                    }
                    this.boxes[si][i] = (byte) is.read();
                }
            }
        }

        is.close();
        // With no animations, a single animation with a single direction plays the cells in order
        // from 0 to seqCount-1.
        if (this.sequences != null) {
            this.sequence = this.sequences[0][0];
        } else {
            this.sequences = new byte[1][1][];
            this.sequence = new byte[seqCount];
            for (int si = 0; si < seqCount; ++si) {
                this.sequence[si] = (byte) si;
            }
            this.sequences[0][0] = this.sequence;
        }
    }

    public Sprite(String path) throws Exception {
        this.load(path, 0);
    }

    public Sprite(ImageRegion image, int width, int height) {
        // Cells are numbered r*cols+c under variant 0; a 64x32 image cut into 16x16 cells gives 8.
        // sequences is still null here, so the in-order sequence is always built.
        int cols = image.width / width;
        int rows = image.height / height;
        int totalFrames = cols * rows;
        this.frames = new ImageRegion[1][totalFrames];
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                this.frames[0][r * cols + c] = new ImageRegion(image, c, r, width, height);
            }
        }
        this.frameWidth = (short) width;
        this.frameHeight = (short) height;
        if (this.sequences != null) {
            this.sequence = this.sequences[0][0];
        } else {
            this.sequences = new byte[1][1][];
            this.sequence = new byte[totalFrames];
            for (int i = 0; i < totalFrames; ++i) {
                this.sequence[i] = (byte) i;
            }
            this.sequences[0][0] = this.sequence;
        }
    }

    public Sprite(Sprite other) {
        // Shares the arrays of other rather than copying them, so changes to their contents show
        // in both sprites; animIndex is not carried over and starts at 0.
        this.frames = other.frames;
        this.boxes = other.boxes;
        this.sequence = other.sequence;
        this.frameIndex = other.frameIndex;
        this.x = other.x;
        this.y = other.y;
        this.visible = other.visible;
        this.frameWidth = other.frameWidth;
        this.frameHeight = other.frameHeight;
        this.sequences = other.sequences;
        this.offsets = other.offsets;
        this.text = other.text;
        this.kind = other.kind;
    }

    public Sprite(int width, int height) {
        // Sets only the size; frames and sequence stay null, which create relies on for text
        // sprites.
        this.frameWidth = width;
        this.frameHeight = height;
    }

    public byte[] getAnchorOffset(int anchorId, Sprite target) {
        // Offset at which to place target relative to this sprite. Without a usable anchor, target
        // is centered: a 32-wide sprite and a 10-wide target give 11. Otherwise the current cell's
        // point is shifted by its flags: x 20 with HCENTER and a 10-wide target gives 15. Results
        // are cast to bytes.
        byte[] r = new byte[2];
        if (anchorId == -1 || this.offsets == null || anchorId >= this.offsets.length) {
            r[0] = (byte) ((this.frameWidth - target.frameWidth) / 2);
            r[1] = (byte) ((this.frameHeight - target.frameHeight) / 2);
            return r;
        }
        byte seq = this.sequence[this.frameIndex];
        byte offX = this.offsets[anchorId][seq][0];
        byte offY = this.offsets[anchorId][seq][1];
        byte flags = this.offsets[anchorId][seq][2];
        r[0] = offX;
        r[1] = offY;
        if ((flags & Graphics.BOTTOM) != 0) {
            r[1] = (byte) (offY - target.frameHeight);
        } else if ((flags & Graphics.VCENTER) != 0) {
            r[1] = (byte) (offY - target.frameHeight / 2);
        }
        if ((flags & Graphics.RIGHT) != 0) {
            r[0] = (byte) (offX - target.frameWidth);
        } else if ((flags & Graphics.HCENTER) != 0) {
            r[0] = (byte) (offX - target.frameWidth / 2);
        }
        return r;
    }

    public boolean collidesWith(Sprite other, boolean strict) {
        // Tests overlap of half-open rectangles, so edges that only touch don't count: x 0 with
        // width 10 against x 10 gives false. strict, or a missing box table, uses the whole frame;
        // otherwise the current cell's box is offset from x and y.
        int x1;
        int y1;
        int x2;
        int y2;
        if (strict || this.boxes == null) {
            x1 = this.x;
            y1 = this.y;
            x2 = x1 + this.frameWidth;
            y2 = y1 + this.frameHeight;
        } else {
            byte seq = this.sequence[this.frameIndex];
            x1 = this.x + this.boxes[seq][0];
            y1 = this.y + this.boxes[seq][1];
            x2 = x1 + this.boxes[seq][2];
            y2 = y1 + this.boxes[seq][3];
        }
        int otherX1;
        int otherY1;
        int otherX2;
        int otherY2;
        if (strict || other.boxes == null) {
            otherX1 = other.x;
            otherY1 = other.y;
            otherX2 = other.x + other.frameWidth;
            otherY2 = other.y + other.frameHeight;
        } else {
            byte oseq = other.sequence[other.frameIndex];
            otherX1 = other.x + other.boxes[oseq][0];
            otherY1 = other.y + other.boxes[oseq][1];
            otherX2 = otherX1 + other.boxes[oseq][2];
            otherY2 = otherY1 + other.boxes[oseq][3];
        }
        if (y1 >= otherY2 || y2 <= otherY1) {
            return false;
        }
        if (x1 >= otherX2 || x2 <= otherX1) {
            return false;
        }
        return true;
    }

    public int getFrameCount() {
        return this.sequence.length;
    }

    public void setFrame(int f) {
        // Requests at or past the end of the sequence are ignored.
        if (f < this.sequence.length) {
            this.frameIndex = (byte) f;
        }
    }

    public void setPosition(int cx, int cy) {
        this.x = cx - (this.frameWidth >> 1);
        this.y = cy - (this.frameHeight >> 1);
    }

    public void nextFrame() {
        // Wraps to step 0 after the last step.
        ++this.frameIndex;
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
        }
    }

    public void setSequence(byte[] seq) {
        this.sequence = seq;
        this.frameIndex = 0;
    }

    public void setAnimation(int anim) {
        // Starts direction 0 of animation anim at its first step; indexes past the last animation
        // are ignored.
        if (this.sequences != null && anim < this.sequences.length) {
            this.setSequence(this.sequences[anim][0]);
            this.animIndex = anim;
        }
    }

    // Picks the direction variant of the current animation for an angle in degrees.
    public void setDirection(int direction) {
        // Switches only for animations with at least 8 directions and rounds to the nearest one:
        // 100 with 8 directions gives (100+22)/45 = 2. frameIndex is kept, so playback continues
        // at the same step; angles are expected to be 0 or more.
        int dirs = this.sequences[this.animIndex].length;
        if (this.frameIndex != -1 && dirs >= 8) {
            int step = 360 / dirs;
            int d = (direction + step / 2) / step % dirs;
            this.sequence = this.sequences[this.animIndex][d];
        }
    }

    public void drawFrame(Graphics g, int frameIdx, int seqBase, int cx, int cy, int flags) {
        // Draws at x+cx, y+cy. Text sprites go to GameCanvas.drawTextSprite; otherwise frameIdx
        // picks the variant, with 0 used when it is too large, and seqBase picks the cell.
        if (this.visible) {
            int px = this.x + cx;
            int py = this.y + cy;
            if (this.text != null) {
                GameCanvas.drawTextSprite(g, this.text, px, py, this.kind, flags);
            } else if (frameIdx > this.frames.length - 1) {
                this.frames[0][seqBase].paint(g, px, py, flags);
            } else {
                this.frames[frameIdx][seqBase].paint(g, px, py, flags);
            }
        }
    }

    public void drawFrameAt(Graphics g, int frameIdx, int cx, int cy, int flags) {
        // Draws the current cell in the given variant.
        this.drawFrame(g, frameIdx, this.sequence[this.frameIndex], cx, cy, flags);
    }

    public void drawAt(Graphics g, int cx, int cy) {
        // Draws variant 0 of the current cell, anchored at its top-left corner.
        this.drawFrame(g, 0, this.sequence[this.frameIndex], cx, cy, Graphics.TOP | Graphics.LEFT);
    }

    public static Sprite create(String text, byte kind) {
        // Sized by GameCanvas for kind; the one-step sequence holding cell 0 keeps the
        // sequence[frameIndex] lookups valid, and drawFrame takes the text branch before it would
        // touch the null frames.
        int w = GameCanvas.textWidth(kind, text);
        int h = GameCanvas.textHeight(kind);
        Sprite s = new Sprite(w, h);
        s.kind = kind;
        s.text = text;
        s.sequences = new byte[1][1][1];
        s.sequence = s.sequences[0][0];
        return s;
    }
}
