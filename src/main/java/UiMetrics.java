import javax.microedition.lcdui.Font;

/**
 * Fonts and text metrics shared by the screens. textOffset moves a baseline so that text drawn
 * with HCENTER | BASELINE is vertically centred on the given y; dialogRect is [_, x, y, w, h].
 */
public final class UiMetrics {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int fontWidth = font.charWidth('\u4e00');
    public static int textOffset = font.getBaselinePosition() - fontHeight / 2;
    public static int[] dialogRect = {0, 20, 130, 200, 60};
}
