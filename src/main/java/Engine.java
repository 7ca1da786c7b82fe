import javax.microedition.lcdui.Font;

/**
 * Screen requests from the game to the canvas, the level table and wrapped text drawing.
 */
public final class Engine {
    /**
     * Level n of the game loads level code levelCodes[n]; index 0 is unused.
     */
    static byte[] levelCodes = {0, 1, 2};
    /**
     * The screen the game asks for and its parameter; -1 when none is pending.
     */
    static int nextScreen = -1;
    static int nextScreenParam = -1;
    static int transitionStep = 0;

    static void requestScreen(int screen, int param) {
        nextScreen = screen;
        nextScreenParam = param;
    }

    /**
     * Breaks text at spaces into lines no wider than width and draws them from line firstLine on,
     * lineHeight apart, as far as height allows, onto GameLevel.g. Mode 1 centres each line, mode
     * 3 only counts, any other mode draws left aligned. Returns the number of lines.
     */
    static int drawWrappedText(String text, Font font, int x, int y, int width, int height, int firstLine,
            int lineHeight, int mode) {
        int lines = 0;
        int start = 0;
        if (mode != 3) {
            GameLevel.g.setFont(font);
        }
        while (start < text.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastBreak > start) {
                end = lastBreak;
            } else if (end == start) {
                end++;
            }
            int lineY = y + (lines - firstLine) * lineHeight;
            if (mode != 3 && lines >= firstLine && lineY + lineHeight <= y + height) {
                String line = text.substring(start, end);
                if (mode == 1) {
                    GameLevel.g.drawString(line, x + (width - font.stringWidth(line)) / 2, lineY, 20);
                } else {
                    GameLevel.g.drawString(line, x, lineY, 20);
                }
            }
            lines++;
            start = end;
            if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        return lines;
    }
}
