package com.jalderia.bsmenu2midp2.sony;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The one canvas BSMenu drives. Its own thread updates and repaints the screen of the current type
 * (1 title frames, 2 game, 3 top scores, 9 menu, 10 form, 11 text entry, 12 progress bar) until
 * threadRunning is cleared, then hands over to BSMenu. The game canvas subclass supplies the game
 * hooks.
 */
public abstract class BSCanvas extends Canvas implements Runnable
	{
	public static BSMenu bsMenu;
	public static String[] langT;
	public Object contents;
	public int type, score, xOffSet, yOffSet, fadeAmount, crossFadeAmount;
	public volatile boolean threadRunning;
	public boolean paused, soundOn, vibrateOn, chinese;
	public CommandListener commandListener;
	public Image imageBuffer;
	public Graphics imageBufferGraphics;
	public int[] previousImageData, currentImageData;
	public Command LEVEL_ENDED = new Command("", Command.SCREEN, 0), GAME_ENDED = new Command("", Command.SCREEN, 0);
	private Thread thread, loader;
	private Object shownContents;
	private int shownType;
	/**
	 * skip is set by a key on a title frame. faded makes bsfDrawString use the faded system font
	 * colour while the vertical menu draws its unselected rows.
	 */
	private boolean skip, faded;
	private static int[] crcTable;
	public abstract void gamePaint(Graphics g);
	public abstract void gameUpdate();
	public abstract void gameKeyPressed(int keyCode);
	public abstract void gameKeyReleased(int keyCode);
	/**
	 * Runs the load of progress bar types 4 (new game), 5 (next level), 6 (continue) and 7 (leave
	 * the game) on the loader thread.
	 */
	public abstract void loadGame(int progressType, Gauge gauge);
	public abstract void unloadGraphics();
	public abstract void unloadData();
	public void completeBSCanvasSetup(Gauge gauge) {}
	public synchronized void showNotify()
		{
		// Only one loop thread exists. Called from inside the loop, this just keeps it going.
		threadRunning = true;
		if (thread == null)
			{
			thread = new Thread(this);
			thread.start();
			}
		}
	public void hideNotify()
		{
		threadRunning = false;
		}
	public void run()
		{
		while (true)
			{
			while (threadRunning)
				{
				update();
				repaint();
				serviceRepaints();
				try
					{ Thread.sleep(40);
					}
				catch (InterruptedException e)
					{}
				}
			bsMenu.unloadDisplayable();
			if (bsMenu.nextDisplayable != 0)
				{ bsMenu.loadNextDisplayable();
				}
			// Decided under the lock showNotify takes, so a later showNotify either keeps this
			// thread looping or starts a new one.
			synchronized (this)
				{
				if (!threadRunning)
					{
					thread = null;
					return;
					}
				}
			}
		}
	private void update()
		{
		if (contents != shownContents || type != shownType)
			{
			if (type != 2 && type != 12)
				{ startTransition();
				}
			shownContents = contents;
			shownType = type;
			}
		// A shifted screen covers three fifths of the remaining distance per frame: 240 becomes
		// 144, 86, 51 and so on, reaching 0 after ten frames.
		xOffSet = xOffSet * 3 / 5;
		yOffSet = yOffSet * 3 / 5;
		fadeAmount = Math.min(255, fadeAmount + 51);
		crossFadeAmount = Math.min(255, crossFadeAmount + 51);
		if (type == 2 && !paused)
			{ gameUpdate();
			}
		if (type == 1)
			{
			Image[][] s = (Image[][]) ((Object[]) contents)[0];
			// {screen, ms per screen, start time, animation frame}
			int[] t = (int[]) ((Object[]) contents)[2];
			int now = (int) System.currentTimeMillis();
			if (t[2] == 0)
				{ t[2] = now;
				}
			if (skip || now - t[2] >= t[1])
				{
				skip = false;
				if (t[0] == s.length - 1)
					{
					bsMenu.nextDisplayable = BSMenu.MAIN_MENU;
					threadRunning = false;
					}
				else
					{
					t[0]++;
					t[2] = now;
					t[3] = 0;
					startTransition();
					}
				}
			else if (s[t[0]].length > 1)
				{
				// Slots 1.. are the animation frames, loaded when first shown
				t[3] = t[3] % (s[t[0]].length - 1) + 1;
				if (s[t[0]][t[3]] == null)
					try
						{ s[t[0]][t[3]] = Image.createImage(bsMenu.titleFileNames[t[0]] + "_" + t[3] + ".png");
						}
					catch (Exception e)
						{}
				}
			}
		if (type == 12)
			{
			final Gauge gauge = (Gauge) ((Object[]) contents)[0];
			final int[] p = (int[]) ((Object[]) contents)[1];
			if (loader == null)
				{
				loader = new Thread()
					{
					public void run()
						{
						if (p[0] == 8)
							{ bsMenu.loadMIDLet(gauge);
							}
						else if (p[0] == 13)
							{ bsMenu.loadLangFile(gauge);
							}
						else
							{ loadGame(p[0], gauge);
							}
						}
					};
				loader.start();
				}
			else if (!loader.isAlive())
				{
				loader = null;
				bsMenu.nextDisplayable = p[1];
				threadRunning = false;
				}
			}
		}
	private void startTransition()
		{
		// Offsets BSMenu preset are kept
		if (BSMenu.transitionType == BSMenu.TRANSITION_SHIFT && xOffSet == 0 && yOffSet == 0)
			{
			if (type == 9 && bsMenu.menuType == BSMenu.MENU_VERTICAL_SCROLL)
				{ yOffSet = getHeight();
				}
			else
				{ xOffSet = getWidth();
				}
			}
		if (BSMenu.transitionType == BSMenu.TRANSITION_CROSSFADE && shownType == 2)
			{
			// The game is painted straight to the screen, so its last frame is captured here
			gamePaint(imageBufferGraphics);
			imageBuffer.getRGB(previousImageData, 0, imageBuffer.getWidth(), 0, 0, imageBuffer.getWidth(), imageBuffer.getHeight());
			}
		fadeAmount = 0;
		crossFadeAmount = 0;
		}
	public void createImageBuffers()
		{
		imageBuffer = Image.createImage(getWidth(), getHeight());
		imageBufferGraphics = imageBuffer.getGraphics();
		previousImageData = new int[getWidth() * getHeight()];
		currentImageData = new int[getWidth() * getHeight()];
		}
	protected void sizeChanged(int w, int h)
		{
		// Full-screen mode can take effect only once the canvas is shown, after BSMenu built the
		// buffers
		createImageBuffers();
		}
	public void paint(Graphics g)
		{
		if (type == 12)
			{ bsMenu.drawLoadingBar(g, ((Gauge) ((Object[]) contents)[0]).getValue());
			}
		else if (type == 2)
			{ gamePaint(g);
			}
		else if (BSMenu.transitionType != BSMenu.TRANSITION_CROSSFADE)
			{
			drawScreen(g);
			if (BSMenu.transitionType == BSMenu.TRANSITION_FADE && fadeAmount < 255)
				{
				// A black row with alpha 255 - fadeAmount, drawn over every line
				int[] row = new int[getWidth()];
				for (int i = 0; i < row.length; i++)
					{ row[i] = (255 - fadeAmount) << 24;
					}
				for (int y = 0; y < getHeight(); y++)
					{ g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
					}
				}
			}
		else
			{
			int w = imageBuffer.getWidth(), h = imageBuffer.getHeight();
			drawScreen(imageBufferGraphics);
			if (crossFadeAmount < 255)
				{
				imageBuffer.getRGB(currentImageData, 0, w, 0, 0, w, h);
				// Red and blue are weighted together in one multiply, green in another
				for (int i = 0; i < currentImageData.length; i++)
					{
					int p = previousImageData[i], c = currentImageData[i];
					currentImageData[i] = (((p & 0xff00ff) * (256 - crossFadeAmount) + (c & 0xff00ff) * crossFadeAmount) >>> 8 & 0xff00ff) | (((p & 0xff00) * (256 - crossFadeAmount) + (c & 0xff00) * crossFadeAmount) >>> 8 & 0xff00);
					}
				g.drawRGB(currentImageData, 0, w, 0, 0, w, h, false);
				}
			else
				{
				// Once the fade is done each frame is kept as the one the next fade starts from
				imageBuffer.getRGB(previousImageData, 0, w, 0, 0, w, h);
				g.drawImage(imageBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	private void drawScreen(Graphics g)
		{
		int w = getWidth(), h = getHeight();
		Object[] c = (Object[]) contents;
		if (type == 1)
			{
			int[] t = (int[]) c[2];
			Image[] s = ((Image[][]) c[0])[t[0]];
			g.setColor(((int[]) c[1])[t[0]]);
			g.fillRect(0, 0, w, h);
			if (s[0] != null)
				{ g.drawImage(s[0], w / 2 + xOffSet, h / 2 + yOffSet, Graphics.HCENTER | Graphics.VCENTER);
				}
			if (t[3] > 0 && s[t[3]] != null)
				{ g.drawImage(s[t[3]], w / 2 + xOffSet, h / 2 + yOffSet, Graphics.HCENTER | Graphics.VCENTER);
				}
			return;
			}
		if (type == 3)
			{ bsMenu.drawTopScore(g);
			}
		else if (type >= 9 && type <= 11)
			{
			g.setColor(bsMenu.mainMenuBackgroundColor);
			g.fillRect(0, 0, w, h);
			if (c[0] != null)
				{ g.drawImage((Image) c[0], w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		else
			{ return;
			}
		int rh = rowHeight();
		if (type == 9)
			{
			String[] items = (String[]) c[1];
			int s = ((int[]) c[2])[0];
			int[][] pos = (int[][]) c[4];
			int y = bsMenu.menuYPosition + yOffSet;
			if (bsMenu.menuType == BSMenu.MENU_HORIZONTAL_SCROLL)
				{
				bsfDrawString(g, items[s], bsMenu.bsfImages, pos[s][2] + xOffSet, y, Graphics.LEFT | Graphics.TOP);
				drawArrow(g, 0, xOffSet, y + bsMenu.bsfImagesHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				drawArrow(g, 1, w + xOffSet, y + bsMenu.bsfImagesHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
				}
			else
				{
				// Three rows fit between menuYPosition and the soft key row. The window keeps the
				// selection on its middle row except at the ends of the list.
				int first = Math.max(0, Math.min(s - 1, items.length - 3));
				for (int i = first; i < first + 3 && i < items.length; i++)
					{
					faded = i != s;
					bsfDrawString(g, items[i], faded ? bsMenu.bsfFadedImages : bsMenu.bsfImages, pos[i][2] + xOffSet, y + (i - first) * rh, Graphics.LEFT | Graphics.TOP);
					}
				faded = false;
				if (first > 0)
					{ drawArrow(g, 2, w / 2 + xOffSet, y, Graphics.HCENTER | Graphics.BOTTOM);
					}
				if (first + 3 < items.length)
					{ drawArrow(g, 3, w / 2 + xOffSet, y + 3 * rh, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		if (type == 10)
			{
			// {scroll, text height, 0, header width, header offset, header align}
			int[] f = (int[]) c[4];
			bsfDrawString(g, (String) c[1], bsMenu.bsfImages, f[4] + xOffSet, yOffSet, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, rh, w, h - 2 * rh);
			bsfDrawString(g, (String) c[2], bsMenu.bsfImages, w / 2 + xOffSet, rh - f[0] + yOffSet, Graphics.HCENTER | Graphics.TOP);
			g.setClip(0, 0, w, h);
			}
		if (type == 11)
			{
			// {0, header width, header offset, header align}
			bsfDrawString(g, (String) c[1], bsMenu.bsfImages, ((int[]) c[4])[2] + xOffSet, yOffSet, Graphics.LEFT | Graphics.TOP);
			String s = (String) c[2];
			int y = h / 2 - rh + yOffSet;
			// The candidate letter follows the name until the name is full
			if (s.length() < bsMenu.textEntryMaxLength)
				{
				String l = String.valueOf(bsMenu.missingBSFLetters ? bsMenu.textEntryChars[bsMenu.textEntrySelectedLetter] : (char) bsMenu.textEntrySelectedLetter);
				s += l;
				if (bsMenu.textEntrySelector != null)
					{
					int sw = bsfStringWidth(s), lw = bsfStringWidth(l);
					g.drawImage(bsMenu.textEntrySelector, w / 2 + xOffSet - sw / 2 + sw - lw + lw / 2, y + rh, Graphics.HCENTER | Graphics.TOP);
					}
				}
			bsfDrawString(g, s, bsMenu.bsfImages, w / 2 + xOffSet, y, Graphics.HCENTER | Graphics.TOP);
			}
		// Soft commands: {label, {key code, 0, width, x, overflow flag}, Command}
		Object[][] cmds = (Object[][]) c[3];
		for (int i = 0; i < cmds.length; i++)
			{ bsfDrawString(g, (String) cmds[i][0], bsMenu.bsfImages, ((int[]) cmds[i][1])[3] + xOffSet, h - bsMenu.bsfImagesHeight + yOffSet, Graphics.LEFT | Graphics.TOP);
			}
		}
	private void drawArrow(Graphics g, int i, int x, int y, int anchor)
		{
		if (bsMenu.arrows != null && bsMenu.arrows[i] != null)
			{ g.drawImage(bsMenu.arrows[i], x, y, anchor);
			}
		}
	public void keyPressed(int keyCode)
		{
		int a = 0;
		try
			{ a = getGameAction(keyCode);
			}
		catch (Exception e)
			{}
		if (type == 2)
			{ gameKeyPressed(keyCode);
			}
		else if (type == 1)
			{ skip = true;
			}
		else if (type == 3 || (type >= 9 && type <= 11))
			{
			Object[] c = (Object[]) contents;
			int x = a == LEFT ? -1 : a == RIGHT ? 1 : 0, y = a == UP ? -1 : a == DOWN ? 1 : 0;
			if (type == 9)
				{
				int n = ((String[]) c[1]).length;
				int[] s = (int[]) c[2];
				s[0] = (s[0] + (bsMenu.menuType == BSMenu.MENU_HORIZONTAL_SCROLL ? x : y) + n) % n;
				}
			if (type == 10)
				{
				int[] f = (int[]) c[4];
				f[0] = Math.max(0, Math.min(f[0] + y * rowHeight(), f[1] - (getHeight() - 2 * rowHeight())));
				}
			if (type == 11)
				{
				int n = bsMenu.missingBSFLetters ? bsMenu.textEntryChars.length : bsMenu.bsfNumberOfImages;
				bsMenu.textEntrySelectedLetter = (bsMenu.textEntrySelectedLetter + x + n) % n;
				}
			// A soft command answers its own key, and the positive one (-6) FIRE as well
			Object[][] cmds = (Object[][]) c[3];
			for (int i = 0; i < cmds.length; i++)
				{
				int k = ((int[]) cmds[i][1])[0];
				if (keyCode == k || (k == -6 && (a == FIRE || keyCode == -5)))
					{
					commandListener.commandAction((Command) cmds[i][2], this);
					break;
					}
				}
			}
		}
	public void keyReleased(int keyCode)
		{
		if (type == 2)
			{ gameKeyReleased(keyCode);
			}
		}
	private int rowHeight()
		{
		return bsMenu.missingBSFLetters ? bsMenu.bsfClosestFont.getHeight() : bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight;
		}
	private int charWidth(char c)
		{
		if (c == bsMenu.bsfSpace)
			{ return bsMenu.bsfSpaceWidth;
			}
		return c < bsMenu.bsfImages.length ? bsMenu.bsfImages[c].getWidth() : 0;
		}
	private int lineWidth(String s, int from, int to)
		{
		if (bsMenu.missingBSFLetters)
			{ return bsMenu.bsfClosestFont.substringWidth(s, from, to - from);
			}
		int w = 0;
		for (int i = from; i < to; i++)
			{ w += (i > from ? bsMenu.bsfSpacerWidth : 0) + charWidth(s.charAt(i));
			}
		return w;
		}
	/**
	 * Maps text to glyph codes: a letter becomes the index of the first conversion string that
	 * holds it, space and line break become bsfSpace and bsfLineBreak. A letter with no glyph sets
	 * missingBSFLetters, and from then on text stays as it is for the system font.
	 */
	public String bsfStringConvertor(String s, String[] conv)
		{
		if (conv == null || bsMenu.missingBSFLetters)
			{ return s;
			}
		char[] a = s.toCharArray();
		for (int i = 0; i < a.length; i++)
			{
			if (a[i] == ' ')
				{ a[i] = bsMenu.bsfSpace;
				}
			else if (a[i] == '\n')
				{ a[i] = bsMenu.bsfLineBreak;
				}
			else
				{
				int j = 0;
				while (j < conv.length && conv[j].indexOf(a[i]) == -1)
					{ j++;
					}
				if (j < conv.length)
					{ a[i] = (char) j;
					}
				else if (a[i] >= conv.length && a[i] != bsMenu.bsfSpace && a[i] != bsMenu.bsfLineBreak)
					{ bsMenu.missingBSFLetters = true;
					}
				}
			}
		return new String(a);
		}
	public int bsfStringWidth(String s)
		{
		int w = 0, start = 0;
		for (int i = 0; i <= s.length(); i++)
			{
			if (i == s.length() || s.charAt(i) == bsMenu.bsfLineBreak)
				{
				w = Math.max(w, lineWidth(s, start, i));
				start = i + 1;
				}
			}
		return w;
		}
	public int bsfStringHeight(String s)
		{
		int n = 1;
		for (int i = 0; i < s.length(); i++)
			{
			if (s.charAt(i) == bsMenu.bsfLineBreak)
				{ n++;
				}
			}
		return n * rowHeight();
		}
	public String bsfWordWrap(String s, int width)
		{
		int start = 0, space = -1;
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);
			if (c == bsMenu.bsfLineBreak)
				{
				start = i + 1;
				space = -1;
				}
			else if (i > start && lineWidth(s, start, i + 1) > width)
				{
				// Breaks at this space, else at the line's last space (scanning on again from
				// there), else before this letter
				if (c == bsMenu.bsfSpace)
					{ s = s.substring(0, i) + bsMenu.bsfLineBreak + s.substring(i + 1);
					}
				else if (space > start && !chinese)
					{
					s = s.substring(0, space) + bsMenu.bsfLineBreak + s.substring(space + 1);
					i = space;
					}
				else
					{ s = s.substring(0, i) + bsMenu.bsfLineBreak + s.substring(i);
					}
				start = i + 1;
				space = -1;
				}
			else if (c == bsMenu.bsfSpace)
				{ space = i;
				}
			}
		return s;
		}
	/**
	 * anchor is LEFT, HCENTER or RIGHT with TOP. Without the bitmap font the text is drawn in
	 * bsfClosestFont.
	 */
	public void bsfDrawString(Graphics g, String s, Image[] images, int x, int y, int anchor)
		{
		boolean f = bsMenu.missingBSFLetters || images == null;
		if (f)
			{
			g.setFont(bsMenu.bsfClosestFont);
			g.setColor(faded ? bsMenu.bsfFadedClosestFontColor : bsMenu.bsfClosestFontColor);
			}
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
			{
			if (i == s.length() || s.charAt(i) == bsMenu.bsfLineBreak)
				{
				int lx = x;
				if ((anchor & Graphics.HCENTER) != 0)
					{ lx -= lineWidth(s, start, i) / 2;
					}
				else if ((anchor & Graphics.RIGHT) != 0)
					{ lx -= lineWidth(s, start, i);
					}
				if (f)
					{ g.drawSubstring(s, start, i - start, lx, y, Graphics.LEFT | Graphics.TOP);
					}
				else
					{
					for (int j = start; j < i; j++)
						{
						char c = s.charAt(j);
						if (c != bsMenu.bsfSpace && c < images.length)
							{ g.drawImage(images[c], lx, y, Graphics.LEFT | Graphics.TOP);
							}
						lx += charWidth(c) + bsMenu.bsfSpacerWidth;
						}
					}
				y += rowHeight();
				start = i + 1;
				}
			}
		}
	private static int putInt(byte[] b, int p, int v)
		{
		b[p] = (byte) (v >> 24);
		b[p + 1] = (byte) (v >> 16);
		b[p + 2] = (byte) (v >> 8);
		b[p + 3] = (byte) v;
		return p + 4;
		}
	/**
	 * Writes the length and type in front of the len data bytes already at p + 8, and the CRC-32
	 * of type and data after them. Returns the position after the chunk.
	 */
	private static int chunk(byte[] b, int p, int chunkType, int len)
		{
		putInt(b, p, len);
		putInt(b, p + 4, chunkType);
		int c = -1;
		for (int i = p + 4; i < p + 8 + len; i++)
			{ c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
			}
		return putInt(b, p + 8 + len, ~c);
		}
	/**
	 * Encodes the palette buffer built in BSMenu.loadMIDLet as an 8-bit palette PNG. Palette entry
	 * 0 is transparent when bit 128 of the info byte is set. The pixels go into stored deflate
	 * blocks, each row led by filter byte 0.
	 */
	public static Image createPNG(byte[] data)
		{
		if (crcTable == null)
			{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
				{
				int c = i;
				for (int k = 0; k < 8; k++)
					{ c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
					}
				crcTable[i] = c;
				}
			}
		int w = (data[2] & 0xff) << 8 | data[3] & 0xff, h = (data[4] & 0xff) << 8 | data[5] & 0xff, n = data[7] & 0xff;
		boolean t = (data[6] & 128) != 0;
		int raw = h * (w + 1);
		// Signature and the IHDR, PLTE, tRNS, IDAT and IEND chunks at 12 bytes each besides
		// their data; IDAT holds the zlib header, 5 bytes per stored block, the rows and Adler-32.
		byte[] b = new byte[8 + 25 + 12 + 3 * n + (t ? 13 : 0) + 12 + 2 + 5 * ((raw + 65534) / 65535) + raw + 4 + 12];
		byte[] signature =
			{ -119, 80, 78, 71, 13, 10, 26, 10 };
		System.arraycopy(signature, 0, b, 0, 8);
		putInt(b, 16, w);
		putInt(b, 20, h);
		b[24] = 8;
		b[25] = 3;
		int p = chunk(b, 8, 0x49484452, 13);
		System.arraycopy(data, 8, b, p + 8, 3 * n);
		p = chunk(b, p, 0x504c5445, 3 * n);
		if (t)
			{ p = chunk(b, p, 0x74524e53, 1);
			}
		int q = p + 8, src = 8 + 3 * n, a1 = 1, a2 = 0;
		b[q++] = 0x78;
		b[q++] = 1;
		for (int k = 0; k < raw; k++)
			{
			if (k % 65535 == 0)
				{
				int len = Math.min(65535, raw - k);
				b[q++] = (byte) (raw - k <= 65535 ? 1 : 0);
				b[q++] = (byte) len;
				b[q++] = (byte) (len >> 8);
				b[q++] = (byte) ~len;
				b[q++] = (byte) (~len >> 8);
				}
			byte x = k % (w + 1) == 0 ? 0 : data[src++];
			b[q++] = x;
			a1 = (a1 + (x & 0xff)) % 65521;
			a2 = (a2 + a1) % 65521;
			}
		q = putInt(b, q, a2 << 16 | a1);
		p = chunk(b, p, 0x49444154, q - p - 8);
		p = chunk(b, p, 0x49454e44, 0);
		return Image.createImage(b, 0, p);
		}
	/**
	 * Returns a copy of a createPNG buffer with its palette darkened (percent < 0) or lightened
	 * (percent > 0) by that percent.
	 */
	public static byte[] adjustBrightness(byte[] data, int percent)
		{
		byte[] b = new byte[data.length];
		System.arraycopy(data, 0, b, 0, b.length);
		for (int i = 8; i < 8 + (data[7] & 0xff) * 3; i++)
			{
			int c = b[i] & 0xff;
			c += percent < 0 ? c * percent / 100 : (255 - c) * percent / 100;
			b[i] = (byte) (c < 0 ? 0 : c > 255 ? 255 : c);
			}
		return b;
		}
	public void playSound(Object player)
		{
		if (soundOn && player instanceof Player)
			{
			try
				{
				((Player) player).stop();
				((Player) player).setMediaTime(0);
				((Player) player).start();
				}
			catch (Exception e)
				{}
			}
		}
	/**
	 * MIDP has no vibration strength, so only the duration is used.
	 */
	public void vibrate(int strength, int duration, boolean onlyIfEnabled)
		{
		if (vibrateOn || !onlyIfEnabled)
			{ bsMenu.display.vibrate(duration);
			}
		}
	public void setLights(boolean on)
		{
		try
			{ bsMenu.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
			}
		catch (Exception e)
			{}
		}
	}
