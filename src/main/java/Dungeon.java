import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: BSMenu shows it as screen type 2 and it runs GameLevel there. It holds the
 * statics GameLevel reads, turns keys into the bits GameLevel tests and hands the screens that
 * GameLevel requests through Engine on to BSMenu.
 */
public class Dungeon extends BSCanvas
{
	/**
	 * Key bits: 0x400 the right soft key, 0x200 FIRE, 0x800 the left soft key, 0x20000 key 5.
	 */
	public static final int KEY_RIGHT_SOFT = 0x400, KEY_FIRE = 0x200, KEY_LEFT_SOFT = 0x800, KEY_FIVE = 0x20000;
	static int screenWidth, screenHeight, halfWidth, halfHeight;
	static int keysPressed, keysHeld;
	static Dungeon keys, softKeys;
	static int state, nextState;
	static boolean gameActive;
	static int cheatFlags;
	/**
	 * The game clock in ms; it stands still while a level loads, so the level's intro starts when
	 * the level shows. frameTime is the last step's length.
	 */
	static long time;
	static int frameTime;
	long lastUpdate;
	static Font font;
	static Image[] images;
	static String leftLabel = "", rightLabel = "";

	public Dungeon()
	{
		keys = this;
		softKeys = this;
	}

	/**
	 * The screen size is known once BSMenu has set full-screen mode and loaded the MIDlet.
	 */
	public void completeBSCanvasSetup(Gauge gauge)
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		new GameLevel(this);
		// GameLevel's loader draws its bar during updates, which may come before the first paint.
		GameLevel.g = imageBufferGraphics;
	}

	void reset(int bits)
	{
		keysPressed = bits;
		keysHeld = bits;
	}

	void setLabels(String left, String right, int unused)
	{
		leftLabel = left;
		rightLabel = right;
	}

	public void gamePaint(Graphics g)
	{
		GameLevel.g = g;
		g.setClip(0, 0, screenWidth, screenHeight);
		GameLevel.paint();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(leftLabel, 2, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(rightLabel, screenWidth - 2, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * One game step, then the screen GameLevel asked for: 6 the in-game menu, 16 the end of a
	 * level, 21 (won) and 1 (lost) the end of the game.
	 */
	public void gameUpdate()
	{
		long now = System.currentTimeMillis();
		frameTime = (int) Math.min(now - lastUpdate, 100);
		lastUpdate = now;
		if (GameLevel.levelLoaded)
		{
			time += frameTime;
		}
		GameLevel.update();
		keysPressed = 0;
		int screen = Engine.nextScreen;
		Engine.nextScreen = -1;
		Engine.nextScreenParam = -1;
		if (screen == 6)
		{
			showInGameMenu();
		}
		if (screen == 16)
		{
			commandListener.commandAction(LEVEL_ENDED, this);
		}
		if (screen == 21 || screen == 1)
		{
			score = GameLevel.score;
			commandListener.commandAction(GAME_ENDED, this);
		}
	}

	void showInGameMenu()
	{
		bsMenu.nextDisplayable = BSMenu.IN_GAME_MENU;
		threadRunning = false;
	}

	int keyBit(int keyCode)
	{
		if (keyCode == -7) return KEY_RIGHT_SOFT;
		if (keyCode == -6) return KEY_LEFT_SOFT;
		if (keyCode == Canvas.KEY_NUM5) return KEY_FIVE;
		try
		{
			if (getGameAction(keyCode) == Canvas.FIRE) return KEY_FIRE;
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public void gameKeyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		// A paused game is not updated, so the right soft key opens the menu here to resume it,
		// and is not kept for the first update after resuming.
		if (paused && bit == KEY_RIGHT_SOFT)
		{
			showInGameMenu();
			return;
		}
		keysPressed |= bit;
		keysHeld |= bit;
	}

	public void gameKeyReleased(int keyCode)
	{
		keysHeld &= ~keyBit(keyCode);
	}

	/**
	 * 4 new game: level 1 after its intro. 5 after a level: the same level again when its time ran
	 * out (pending action 2), else the next level after its intro, or the won cutscene after the
	 * last one. 6 continue: the level saved in store "s". 7 leave: saves the level in "s".
	 */
	public void loadGame(int progressType, Gauge gauge)
	{
		if (progressType == 7)
		{
			try
			{
				try
				{
					RecordStore.deleteRecordStore("s");
				}
				catch (Exception e)
				{
				}
				RecordStore rs = RecordStore.openRecordStore("s", true);
				rs.addRecord(new byte[] { (byte) GameLevel.level }, 0, 1);
				rs.closeRecordStore();
				if (bsMenu.stringIndex(bsMenu.mainMenuStrings, bsMenu.words[1]) == -1)
				{
					bsMenu.mainMenuStrings = bsMenu.insertString(bsMenu.mainMenuStrings, bsMenu.words[1], 0);
				}
			}
			catch (Exception e)
			{
			}
			unloadGraphics();
			unloadData();
			gauge.setValue(100);
			return;
		}
		if (images == null)
		{
			images = new Image[5];
			for (int i = 0; i < images.length; i++)
			{
				try
				{
					images[i] = Image.createImage("/img" + i + ".png");
				}
				catch (IOException e)
				{
				}
			}
		}
		gauge.setValue(50);
		if (progressType == 4 || progressType == 6)
		{
			unloadData();
			GameLevel.level = 1;
			GameLevel.score = 0;
		}
		if (progressType == 6)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore("s", false);
				GameLevel.level = rs.getRecord(1)[0];
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		else if (progressType == 5 && GameLevel.pendingAction == 2)
		{
			GameLevel.levelLoaded = false;
		}
		else if (progressType == 5 && GameLevel.level == Engine.levelCodes.length - 1)
		{
			startCutscene(3);
		}
		else
		{
			if (progressType == 5)
			{
				GameLevel.level++;
			}
			startCutscene(0);
		}
		gameActive = true;
		reset(0);
		lastUpdate = System.currentTimeMillis();
		gauge.setValue(100);
	}

	void startCutscene(int type)
	{
		GameLevel.cutsceneLevel = GameLevel.level;
		GameLevel.cutsceneType = type;
		GameLevel.startCutscene();
	}

	public void unloadGraphics()
	{
		images = null;
	}

	/**
	 * Drops the level, its actors and any cutscene, so the next game loads afresh.
	 */
	public void unloadData()
	{
		GameLevel.levelLoaded = false;
		GameLevel.spriteLoadProgress = 0;
		GameLevel.pendingAction = 0;
		GameLevel.cutsceneLevel = -1;
		GameLevel.script = null;
		GameLevel.characterModels = null;
		GameLevel.speaker = null;
		GameLevel.player = null;
		GameLevel.actors = null;
		GameLevel.levelData = null;
		GameLevel.projectiles = null;
		GameLevel.debris = null;
		GameLevel.pedestrians = null;
	}
}
