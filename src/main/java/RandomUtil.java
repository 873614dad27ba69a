import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Random numbers, integer geometry, resource loading and the text helpers the screens share.
 */
public final class RandomUtil {
    public static Random random = new Random();

    public static final int randomInt(int bound) {
        return bound <= 0 ? 0 : Math.abs(random.nextInt() % bound);
    }

    public static final boolean chance(int odds, int outOf) {
        return randomInt(outOf) < odds;
    }

    public static final boolean chance(short percent) {
        return chance(percent, 100);
    }

    public static final boolean roll(int percent) {
        return chance(percent, 100);
    }

    public static final int sqrt(int value) {
        int root = 0;
        while ((root + 1) * (root + 1) <= value) {
            ++root;
        }

        return root;
    }

    /**
     * The angle from the origin to (dx, dy) in 256ths of a turn: 0 right, 64 down, 128 left, 192
     * up (y grows downwards). The arc is approximated by straight lines between the octants.
     */
    public static final int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }

        int angle = ay <= ax ? 32 * ay / ax : 64 - 32 * ax / ay;
        if (dx < 0) {
            angle = 128 - angle;
        }

        if (dy < 0) {
            angle = (256 - angle) % 256;
        }

        return angle;
    }

    /**
     * Boxes are {left, top, right, bottom}.
     */
    public static final boolean inside(short x, short y, short[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    public static final boolean overlaps(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static final void offsetBox(short[] box, short x, short y) {
        box[0] = (short) (box[0] + x);
        box[1] = (short) (box[1] + y);
        box[2] = (short) (box[2] + x);
        box[3] = (short) (box[3] + y);
    }

    public static final String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * A UTF-8 text resource, with '\r' dropped.
     */
    public static final String readText(String name) {
        try {
            InputStream in = RandomUtil.class.getResourceAsStream("/" + name);
            byte[] buffer = new byte[1024];
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }

            in.close();
            StringBuffer text = new StringBuffer(new String(bytes.toByteArray(), "UTF-8"));
            for (int i = text.length() - 1; i >= 0; --i) {
                if (text.charAt(i) == '\r') {
                    text.deleteCharAt(i);
                }
            }

            return text.toString();
        } catch (IOException e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    /**
     * A PNG resource by name; null, with the reason printed unless quiet, when it cannot be read.
     */
    public static final Image loadImage(String name, boolean quiet) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            if (!quiet) {
                System.out.println("image " + name + ": " + e);
            }

            return null;
        }
    }

    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outline) {
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * One line of text, vertically centred in rect [_, x, y, w, h]: centred across it, or from
     * its left edge.
     */
    public static final void drawTextInRect(Graphics graphics, String text, int[] rect, boolean centred) {
        int y = rect[2] + rect[4] / 2 + UiMetrics.textOffset;
        if (centred) {
            graphics.drawString(text, rect[1] + rect[3] / 2, y, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            graphics.drawString(text, rect[1], y, Graphics.LEFT | Graphics.BASELINE);
        }
    }

    /**
     * Wrapped text ('&' breaks a line) in rect, shifted down by scroll; returns the height drawn.
     */
    public static final int drawWrappedText(Graphics graphics, String text, int scroll, int[] rect, int anchor) {
        return GameMenu.drawWrappedTextRect(graphics, text, scroll, rect, anchor);
    }

    /**
     * Fills with a colour packed as alpha << 24 | rgb, blended over what is already drawn.
     */
    public static final void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
        }

        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
