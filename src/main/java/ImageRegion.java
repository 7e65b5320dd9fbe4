/*
 * Loads PNG images, optionally recolouring the palette in the raw bytes before decoding. It also
 * builds grid cells of a parent image and mirrored or rotated copies of a region. align() records
 * a drawing offset from an anchor, and paint() uses plain drawImage for whole, untransformed
 * images and drawRegion in every other case.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a region of one, drawn at an offset and with a transform: sprite frames, icons,
 * portraits and backgrounds.
 */
public class ImageRegion {
  public Image image;
  private boolean clipped = false;
  private int srcX;
  private int srcY;
  public int width;
  public int height;
  private int offsetX;
  private int offsetY;
  public int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;

  /**
   * Cells are counted on a grid of w by h relative to the parent's origin. For example, col 2 with
   * w 16 inside a parent at srcX 32 starts at srcX 64.
   */
  public ImageRegion(ImageRegion parent, int col, int row, int w, int h) {
    image = parent.image;
    width = w;
    height = h;
    srcX = col * w + parent.srcX;
    srcY = row * h + parent.srcY;
    clipped = true;
  }

  /**
   * Direction bits are tested in a fixed order and the first match wins, so HCENTER beats VCENTER,
   * LEFT, RIGHT and TOP. With no matching bit the transform stays TRANS_NONE.
   */
  public ImageRegion(ImageRegion other, int direction) {
    image = other.image;
    width = other.width;
    height = other.height;
    srcX = other.srcX;
    srcY = other.srcY;
    offsetX = other.offsetX;
    offsetY = other.offsetY;
    clipped = other.clipped;

    if ((direction & Graphics.HCENTER) != 0) {
      transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
    } else if ((direction & Graphics.VCENTER) != 0) {
      transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
    } else if ((direction & Graphics.LEFT) != 0) {
      transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
    } else if ((direction & Graphics.RIGHT) != 0) {
      transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
    } else if ((direction & Graphics.TOP) != 0) {
      transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
    }
  }

  public ImageRegion(String name) throws Exception {
    InputStream is = Screen.openResource(name + ".png");
    image = Image.createImage(is);
    is.close();

    width = (short) image.getWidth();
    height = (short) image.getHeight();
    clipped = false;

    Screen.tickSpinner();
  }

  /**
   * Grid cells keep their offsets, so align() changes nothing for them. LEFT and TOP leave the
   * offsets as they are. Horizontal mirroring swaps left and right, and the mirror-rot180
   * transform swaps top and bottom. With width 20, x0 0 and HCENTER, offsetX becomes -10.
   */
  public void align(int anchor, int x0, int y0) {
    if (clipped)
      return;

    int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    int v = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);

    if (transform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR) {
      if ((h & Graphics.LEFT) != 0)
        h = Graphics.RIGHT;
      else if ((h & Graphics.RIGHT) != 0)
        h = Graphics.LEFT;
    } else if (transform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180) {
      if ((v & Graphics.TOP) != 0)
        v = Graphics.BOTTOM;
      else if ((v & Graphics.BOTTOM) != 0)
        v = Graphics.TOP;
    }

    int align = h | v;
    if ((align & Graphics.RIGHT) != 0) {
      offsetX = x0 - width;
    } else if ((align & Graphics.HCENTER) != 0) {
      offsetX = (x0 - width) >> 1;
    }

    if ((align & Graphics.BOTTOM) != 0) {
      offsetY = y0 - height;
    } else if ((align & Graphics.VCENTER) != 0) {
      offsetY = (y0 - height) >> 1;
    }
  }

  public void paintAt(Graphics g, int x0, int y0) {
    paint(g, x0, y0, Graphics.TOP | Graphics.LEFT);
  }

  public void paint(Graphics g, int x0, int y0, int anchor) {
    if (!clipped && transform == javax.microedition.lcdui.game.Sprite.TRANS_NONE)
      g.drawImage(image, x0 + offsetX, y0 + offsetY, anchor);
    else
      g.drawRegion(image, srcX, srcY, width, height, transform, x0 + offsetX,
          y0 + offsetY, anchor);
  }

  /**
   * For a non-zero variant, the bytes are recoloured in a separate array, so the buffer returned
   * by loadResource is left as loaded.
   */
  public ImageRegion(String name, int variant) throws Exception {
    byte data[] = Screen.loadResource(name + ".png");
    if (variant != 0) {
      byte[] data2 = new byte[data.length];
      System.arraycopy(data, 0, data2, 0, data.length);
      recolorPng(data2, variant);
      data = data2;
    }
    image = Image.createImage(data, 0, data.length);
    width = (short) image.getWidth();
    height = (short) image.getHeight();

    Screen.tickSpinner();
  }

  /**
   * Finds the palette chunk by its type letters and reads its big-endian length from the 4 bytes
   * before them. It falls back to a fixed offset when the letters are absent. Variant 1 lifts each
   * channel into 204..255, for example 0 → 204 and 255 → 204 + 510/10 = 255. The chunk CRC is then
   * recomputed over the type and new data, and written after the data so the image still decodes.
   */
  public static void recolorPng(byte data[], int variant) {
    try {
      int offset = 0x21;
      for (int i = 0; i < data.length - 3; i++)
        if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T') {
          offset = i - 4;
          break;
        }
      int i = offset;
      int c = ((data[i++] & 255) << 24) | ((data[i++] & 255) << 16)
          | ((data[i++] & 255) << 8) | ((data[i++] & 255));
      offset += 4;
      int crc = 0xffffffff;
      for (i = 0; i < 4; i++)
        crc = crcUpdate(data[offset + i], crc);
      offset += 4;
      int start = offset;
      int redShift = 1, greenShift = 1, blueShift = 1;
      while (offset < start + c) {
        int r = data[offset] & 0xff;
        int g = data[offset + 1] & 0xff;
        int b = data[offset + 2] & 0xff;
        if (variant == 1) {
          int max = 204;
          data[offset] = (byte) (max + ((r << redShift) / 10));
          data[offset + 1] = (byte) (max + ((g << greenShift) / 10));
          data[offset + 2] = (byte) (max + ((b << blueShift) / 10));
        }
        crc = crcUpdate(data[offset], crc);
        crc = crcUpdate(data[offset + 1], crc);
        crc = crcUpdate(data[offset + 2], crc);
        offset += 3;
      }
      crc = ~crc;
      offset = start + c;
      data[offset++] = (byte) (crc >> 24);
      data[offset++] = (byte) (crc >> 16);
      data[offset++] = (byte) (crc >> 8);
      data[offset++] = (byte) (crc);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reflected bitwise CRC step of the kind PNG chunk checksums use: start from 0xffffffff and
   * invert the result at the end.
   */
  public static int crcUpdate(byte b, int c) {
    int crc = c ^ b & 0xff;
    for (int j = 0; j < 8; j++) {
      if ((crc & 1) != 0)
        crc = (crc >>> 1) ^ 0xedb88320;
      else
        crc >>>= 1;
    }
    return crc;
  }
}
