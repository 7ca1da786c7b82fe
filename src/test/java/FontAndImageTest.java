/*
 * Checks BSCanvas's static image helpers and the shared BSMenu's bitmap font and device calls
 * against small inputs built in the test. buffer makes a paletted image buffer that createPNG
 * decodes and adjustBrightness rewrites, and pixels and row turn a result into ARGB values and
 * text rows that can be compared exactly. The font and device tests use the emulator's single
 * running menu, so each one overwrites the shared fields it needs and puts them back in a finally
 * block, leaving later tests the menu as they found it.
 */
import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bitmap font path on a small font built here, createPNG and adjustBrightness, and the sound,
 * vibration and light calls.
 */
public class FontAndImageTest {
    /**
     * A createPNG buffer as BSMenu.loadMIDLet lays it out: palette entry 0 blue, 1 red, every pixel
     * entry 1.
     */
    private static byte[] buffer(int w, int h, int info) {
        // Eight header bytes, six bytes for two three-byte palette entries, then one byte per
        // pixel; width and height go high byte first at bytes 2 to 5, so a width of 256 is stored
        // as 1 then 0. Bytes 10 and 11 make entry 0 (0,0,255) blue and entry 1 (255,0,0) red.
        byte[] b = new byte[8 + 6 + w * h];
        b[3] = (byte) w;
        b[2] = (byte) (w >> 8);
        b[5] = (byte) h;
        b[4] = (byte) (h >> 8);
        b[6] = (byte) info;
        b[7] = 2;
        b[10] = b[11] = (byte) 255;
        Arrays.fill(b, 14, b.length, (byte) 1);
        return b;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * Row y of the image, red as '#', anything else as '.'.
     */
    private static String row(int[] rgb, int w, int y) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < w; x++) {
            // Only opaque red counts, so a transparent or blue pixel reads as '.'.
            s.append(rgb[y * w + x] == 0xffff0000 ? '#' : '.');
        }
        return s.toString();
    }

    @Test
    public void bitmapFontConvertsMeasuresWrapsAndDraws() {
        BSMenu menu = Emulator.mainMenu();
        BSCanvas canvas = menu.canvas;
        Image[] images = menu.bsfImages;
        byte height = menu.bsfImagesHeight, spaceWidth = menu.bsfSpaceWidth, spacerWidth = menu.bsfSpacerWidth, spacerHeight = menu.bsfSpacerHeight;
        char space = menu.bsfSpace, lineBreak = menu.bsfLineBreak;
        boolean missing = menu.missingBSFLetters;
        // The font fields live on the menu that all tests share; the finally block restores them
        // even when an assertion fails.
        try {
            // Glyphs A, B and C, 3, 2 and 4 wide and 5 high; a space is 2 wide, a spacer 1
            menu.bsfImages = new Image[]{BSCanvas.createPNG(buffer(3, 5, 67)), BSCanvas.createPNG(buffer(2, 5, 67)), BSCanvas.createPNG(buffer(4, 5, 67))};
            menu.bsfImagesHeight = 5;
            menu.bsfSpaceWidth = 2;
            menu.bsfSpacerWidth = 1;
            menu.bsfSpacerHeight = 1;
            menu.bsfSpace = 0xffff;
            menu.bsfLineBreak = 0xfffe;
            menu.missingBSFLetters = false;
            String[] conversion = {"Aa", "Bb", "Cc"};
            // The characters of each conversion string map to that string's index, so both a and A
            // give glyph 0; the space and the newline become the bsfSpace and bsfLineBreak marks
            // set above.
            String s = canvas.bsfStringConvertor("ab C\nc", conversion);
            assertEquals("\0\1\uffff\2\ufffe\2", s);
            assertFalse(menu.missingBSFLetters);
            // The first line is the widest: A 3, spacer 1, B 2, spacer 1, space 2, spacer 1, C 4
            // makes 14, while the second line is only C's 4.
            assertEquals(3 + 1 + 2 + 1 + 2 + 1 + 4, canvas.bsfStringWidth(s));
            // Two lines, each 5 glyph rows plus a 1-row spacer.
            assertEquals(2 * 6, canvas.bsfStringHeight(s));
            assertEquals("at the last space", "\0\1\ufffe\2\2", canvas.bsfWordWrap("\0\1\uffff\2\2", 9));
            // With no space to break at, the cut falls after two C glyphs, 4+1+4 = 9, which just
            // fits.
            assertEquals("a word wider than the line", "\2\2\ufffe\2", canvas.bsfWordWrap("\2\2\2", 9));
            Image image = Image.createImage(20, 12);
            Graphics g = image.getGraphics();
            canvas.bsfDrawString(g, "\0\uffff\1\ufffe\2", menu.bsfImages, 0, 0, Graphics.LEFT | Graphics.TOP);
            canvas.bsfDrawString(g, "\2", menu.bsfImages, 15, 0, Graphics.HCENTER | Graphics.TOP);
            int[] rgb = pixels(image);
            // Row 4 is the glyphs' last row: A fills x 0 to 2, and B starts at 7 after a spacer,
            // the 2-wide space and another spacer; the centred C, 4 wide at x 15, covers 13 to 16.
            // Row 5 is the spacer between lines and row 6 holds the second line's C.
            assertEquals("###....##....####...", row(rgb, 20, 4));
            assertEquals("....................", row(rgb, 20, 5));
            assertEquals("####................", row(rgb, 20, 6));
            // Z matches no conversion string, which raises the flag.
            canvas.bsfStringConvertor("aZ", conversion);
            assertTrue("Z has no glyph", menu.missingBSFLetters);
            // Once the flag is set, the convertor hands text back unchanged instead of mapping it
            // to glyph indices.
            assertEquals("ab", canvas.bsfStringConvertor("ab", conversion));
        } finally {
            menu.bsfImages = images;
            menu.bsfImagesHeight = height;
            menu.bsfSpaceWidth = spaceWidth;
            menu.bsfSpacerWidth = spacerWidth;
            menu.bsfSpacerHeight = spacerHeight;
            menu.bsfSpace = space;
            menu.bsfLineBreak = lineBreak;
            menu.missingBSFLetters = missing;
        }
    }

    @Test
    public void createPNGDecodesToThePalettePixels() {
        // 300 rows of 256 pixels take two stored deflate blocks
        byte[] b = buffer(256, 300, 67 | 128);
        // Every third pixel of the 76800 goes to palette entry 0, 25600 pixels in all.
        for (int k = 0; k < 256 * 300; k += 3) {
            b[14 + k] = 0;
        }
        int[] rgb = pixels(BSCanvas.createPNG(b));
        for (int k = 0; k < rgb.length; k++) {
            // With info 67|128 the entry 0 pixels come out with alpha 0, so only their top byte is
            // checked; entry 1 pixels stay opaque red.
            assertEquals("pixel " + k, k % 3 == 0 ? 0 : 0xffff0000, k % 3 == 0 ? rgb[k] >>> 24 : rgb[k]);
        }
        // A 2 by 1 image with plain info 67 keeps entry 0 as opaque blue.
        b = buffer(2, 1, 67);
        b[14] = 0;
        assertArrayEquals("entry 0 opaque", new int[]{0xff0000ff, 0xffff0000}, pixels(BSCanvas.createPNG(b)));
    }

    @Test
    public void adjustBrightnessChangesACopyOfThePalette() {
        byte[] b = buffer(1, 1, 67), original = b.clone();
        // Both calls return new buffers, and the input stays byte for byte as it was.
        byte[] dark = BSCanvas.adjustBrightness(b, -50), light = BSCanvas.adjustBrightness(b, 50);
        assertArrayEquals(original, b);
        // Only palette bytes 8 to 13 change: at -50, 255 becomes 128 and 0 stays 0; at +50, 0
        // becomes 127 and 255 stays 255. The header and the pixel byte are carried over.
        assertArrayEquals(new byte[]{0, 0, (byte) 128, (byte) 128, 0, 0}, Arrays.copyOfRange(dark, 8, 14));
        assertArrayEquals(new byte[]{127, 127, (byte) 255, (byte) 255, 127, 127}, Arrays.copyOfRange(light, 8, 14));
        assertArrayEquals(Arrays.copyOf(original, 8), Arrays.copyOf(dark, 8));
        assertEquals(1, dark[14]);
    }

    @Test
    public void soundVibrationAndLightsFollowTheTogglesQuietly() {
        BSCanvas canvas = Emulator.mainMenu().canvas;
        boolean sound = canvas.soundOn, vibrate = canvas.vibrateOn;
        StringBuilder calls = new StringBuilder();
        // A dynamic proxy Player records each method name it receives and returns 0 from methods
        // that return long and null from the rest, so playSound's calls can be compared as text.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, (p, m, a) -> {
            calls.append(m.getName()).append(' ');
            return m.getReturnType() == long.class ? Long.valueOf(0) : null;
        });
        try {
            canvas.soundOn = false;
            // With soundOn false no Player method may be called, which the call list checked below
            // confirms.
            canvas.playSound(player);
            canvas.vibrateOn = false;
            canvas.vibrate(50, 100, true);
            canvas.soundOn = true;
            // A null player with sound on adds nothing to the list and must not throw.
            canvas.playSound(null);
            canvas.playSound(player);
            // The one played call stops the player, sets its media time and then starts it.
            assertEquals("stop setMediaTime start ", calls.toString());
            canvas.vibrateOn = true;
            // The vibration and light calls are only checked for completing without an exception.
            canvas.vibrate(50, 100, true);
            canvas.setLights(true);
            canvas.setLights(false);
        } finally {
            // The toggles belong to the shared canvas, so they are put back as found.
            canvas.soundOn = sound;
            canvas.vibrateOn = vibrate;
        }
    }
}
