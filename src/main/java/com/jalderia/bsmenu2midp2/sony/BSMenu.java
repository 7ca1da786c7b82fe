/*
 * A MIDlet that runs a game's menus, screens and settings on a single shared BSCanvas by setting
 * the canvas's `type` and `contents`. The integer fields `nextDisplayable` and `unloadDisplayable`
 * select what `loadNextDisplayable` builds and what `unloadDisplayable()` releases.
 * `commandAction` either calls `loadNextDisplayable` directly or only records the target and
 * clears `canvas.threadRunning`. `loadMIDLet` reads the bitmap font, language list, saved
 * settings, language strings, top scores and title images, reporting progress on a Gauge.
 * `destroyApp` writes language, difficulty, sound, vibrate and the score table back to the record
 * store "d".
 */
package com.jalderia.bsmenu2midp2.sony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BSMenu extends MIDlet implements CommandListener
	{
	/**
	 * Screen identifiers stored in `currentDisplayable`, `nextDisplayable` and
	 * `unloadDisplayable`; 0 in `nextDisplayable` or `unloadDisplayable` means nothing is pending.
	 */
	public static final int MAIN_MENU = 1, IN_GAME_MENU = 2, TEXT_ENTRY = 3, TOP_SCORE = 4, INFO_FORM = 5, INSTRUCTIONS = 6, PROGRESS_BAR = 7, TOP_SCORE_NEW_ENTRY = 8, CANVAS = 9, FRAME_SHOWER = 10, LANGUAGE_MENU = 11;
	public static final int TRANSITION_CROSSFADE = 1, TRANSITION_FADE = 2, TRANSITION_SHIFT = 3;
	/**
	 * Static and defaulting to shift, so the choice applies to every instance; `commandAction`
	 * prepares crossfade buffers, fade amount or shift offsets depending on it.
	 */
	public static int transitionType = TRANSITION_SHIFT;
	public static final int MENU_HORIZONTAL_SCROLL = 1, MENU_VERTICAL_SCROLL = 2;
	/**
	 * Zero until `loadMIDLet` sets it: vertical when the canvas is taller than wide, otherwise
	 * horizontal. A preset non-zero value is kept.
	 */
	public int menuType;
	public int menuYPosition;
	public Display display = Display.getDisplay(this);
	public BSCanvas canvas;
	public Object topScoreSound;
	public String[] words;
	public String[] mainMenuStrings;
	public String[] topScoreNames;
	public String[] instructionsFormStrings;
	public String[] difficultyMenuStrings;
	public String[] inGameMenuStrings;
	public String[] languageMenuStrings;
	public String[] languageStrings;
	public String creditsString, infoFormTitle, infoFormContents;
	public char[] textEntryChars;
	/**
	 * `currentDisplayable` records which menu (main or in-game) is active, so Back and Menu
	 * commands on forms can return to it.
	 */
	public int currentDisplayable, nextDisplayable, unloadDisplayable;
	public int mainMenuBackgroundColor;
	/**
	 * `topScoreLength` is the digit count scores are left-padded to, and
	 * `topScoreNewEntryLocation` is -1 when no new entry is pending. `textEntryMaxLength` is the
	 * name length at which Select turns into OK.
	 */
	public int textEntrySelectedLetter = 0, textEntryMaxLength = 3, topScoreLength = 5, topScoreNewEntryLocation = -1, progressBarType, progressBarNextDisplayable, instructionsPage;
	public int difficulty, language;
	public int[] topScores;
	public Image mainMenuImage, mainMenuFadedImage, textEntrySelector;
	/**
	 * Indexed as [screen][frame], where frame 0 holds the still image and frames from 1 on are the
	 * numbered movie frames.
	 */
	public Image titleScreens[][];
	public Image arrows[];
	/**
	 * Base resource names: the first is the intro screen and the last is the title used for the
	 * main menu. `loadMIDLet` inserts extra numbered screens between them.
	 */
	public String[] titleFileNames =
		{ "/bsg", "/title" };
	/**
	 * Every command has an empty label and they are told apart only by identity in
	 * `commandAction`; the visible text comes from the strings passed to createPositiveCommand and
	 * createNegativeCommand.
	 */
	public Command	mainMenuSelect = new Command("", Command.SCREEN, 0),
									textEntryOK = new Command("", Command.SCREEN, 0),
									textEntrySelect = new Command("", Command.SCREEN, 0),
									textEntryDelete = new Command("", Command.SCREEN, 0),
									topScoreBack = new Command("", Command.SCREEN, 0),
									topScoreOK = new Command("", Command.SCREEN, 0),
									instructionsFormNext = new Command("", Command.SCREEN, 0),
									instructionsFormBack = new Command("", Command.SCREEN, 0),
									instructionsFormMenu = new Command("", Command.SCREEN, 0),
									difficultyMenuSelect = new Command("", Command.SCREEN, 0),
									difficultyMenuBack = new Command("", Command.SCREEN, 0),
									inGameMenuSelect = new Command("", Command.SCREEN, 0),
									inGameMenuBack = new Command("", Command.SCREEN, 0),
									infoFormBack= new Command("", Command.SCREEN, 0),
									languageMenuSelect = new Command("", Command.SCREEN, 0),
									languageMenuBack = new Command("", Command.SCREEN, 0);
	public boolean preLoadIntroMovies = false;
	public boolean soundEnabled, vibrateEnabled;
	public int[] bgColors;
	public Image[] bsfImages, bsfFadedImages;
	public String[] bsfConversionStrings;
	public byte bsfImagesHeight, bsfImagesMaxWidth, bsfSpaceWidth, bsfSpacerWidth, bsfSpacerHeight;
	/**
	 * `bsfSpace` and `bsfLineBreak` start as the char values 0xffff and 0xfffe and are replaced by
	 * ' ' and '\n' when the font file is missing.
	 */
	public char bsfNumberOfImages, bsfDash, bsfSpace = 0xffff, bsfLineBreak = 0xfffe;
	/**
	 * Set when font0.bsf cannot be read; text is then kept as plain characters and measured with
	 * `bsfClosestFont` instead of glyph images.
	 */
	public boolean missingBSFLetters;
	public Font bsfClosestFont = Font.getDefaultFont();
	public int bsfClosestFontColor, bsfFadedClosestFontColor;
	/**
	 * Flipped between 0 and 1 on each top-score paint once the screen has stopped shifting, and
	 * used to blink the new entry.
	 */
	public int topScoreNewEntryLocationFrame;
	/**
	 * Registers itself as BSCanvas's static menu and as the canvas command listener, then starts
	 * on a progress bar (type 8) whose follow-up screen is the frame shower. Image buffers are
	 * created both before and after switching to full-screen mode.
	 */
	public BSMenu(BSCanvas c, boolean s, boolean v, int[] i)
		{
		canvas = c;
		BSCanvas.bsMenu = this;
		canvas.createImageBuffers();
		canvas.setFullScreenMode(true);
		canvas.createImageBuffers();
		canvas.commandListener = this;
		soundEnabled = s;
		vibrateEnabled = v;
		bgColors = i;
		nextDisplayable = PROGRESS_BAR;
		progressBarType = 8;
		progressBarNextDisplayable = FRAME_SHOWER;
		loadNextDisplayable();
		}
	/**
	 * Returns record 1 of store `s`, or null on any failure. When reading fails it also closes and
	 * deletes the store, so a corrupt store is rebuilt on the next write. Callers wrap the result
	 * in a ByteArrayInputStream, and a null result throws there and lands in their catch blocks.
	 */
	protected byte[] readRecord(String s)
		{
		RecordStore rs = null;
		byte[] b = null;
		try
			{
			rs = RecordStore.openRecordStore(s, false);
			b = rs.getRecord(1);
			rs.closeRecordStore();
			}
		catch (Exception e)
			{
			try
				{ if (rs != null) rs.closeRecordStore();
				}
			catch (Exception e2)
				{}
			try
				{ RecordStore.deleteRecordStore(s);
				}
			catch (Exception e2)
				{}
			}
		return b;
		}
	/**
	 * Deletes the store first so the new bytes go into a freshly created store as its only record,
	 * which is record 1 in a new MIDP store and so what readRecord fetches. On failure the partial
	 * store is deleted and false is returned.
	 */
	protected boolean writeRecord(String s, byte[] b)
		{
		RecordStore rs = null;
		try
			{ RecordStore.deleteRecordStore(s);
			}
		catch (Exception e)
			{}
		try
			{
			rs = RecordStore.openRecordStore(s, true);
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
			}
		catch (Exception e)
			{
			try
				{ if (rs != null) rs.closeRecordStore();
				}
			catch (Exception e2)
				{}
			try
				{ RecordStore.deleteRecordStore(s);
				}
			catch (Exception e2)
				{}
			return false;
			}
		return true;
		}
	public void startApp()
		{
		}
	public void pauseApp()
		{
		}
	/**
	 * Saves language byte, difficulty byte, sound and vibrate flags, then a byte count followed by
	 * an int score and a UTF name per entry. loadMIDLet reads the same layout twice, once for
	 * settings and once for scores. Any exception skips saving, but notifyDestroyed still runs.
	 */
	public void destroyApp(boolean u)
		{
		canvas.setLights(false);
		ByteArrayOutputStream b;
		DataOutputStream d;
		try
			{
			b = new ByteArrayOutputStream();
			d = new DataOutputStream(b);
			d.writeByte(language);
			d.writeByte(difficulty);
			d.writeBoolean(canvas.soundOn);
			d.writeBoolean(canvas.vibrateOn);
			d.writeByte(topScores.length);
			for (int i = 0; i < topScores.length; i++)
				{
				d.writeInt(topScores[i]);
				d.writeUTF(topScoreNames[i]);
				}
			// The byte array is taken before `d.close()`; DataOutputStream writes straight through
			// to the ByteArrayOutputStream, so nothing is left buffered.
			writeRecord("d", b.toByteArray());
			d.close();
			}
		catch (Exception e)
			{}
		notifyDestroyed();
		}
	/**
	 * Each branch checks the command by identity. Menu commands read the selected index from
	 * `contents[2][0]` and the item list from `contents[1]`, and match the chosen label against
	 * `words` entries to decide the action. Several `if`s are evaluated in turn, so one call can
	 * both change `canvas.contents` and set a pending screen.
	 */
	public void commandAction(Command c, Displayable d)
		{
		if (c == difficultyMenuSelect)
			{
			// The difficulty submenu was built by createMenuContents, so slot 2 holds a
			// one-element array with the selected index.
			difficulty = ((int[]) ((Object[]) ((BSCanvas) d).contents)[2])[0];
			nextDisplayable = PROGRESS_BAR;
			unloadDisplayable = BSMenu.MAIN_MENU;
			progressBarType = 4;
			progressBarNextDisplayable = BSMenu.CANVAS;
			canvas.threadRunning = false;
			}
		// Choosing the already active language only returns to the main menu. Short-circuiting
		// means the canvas contents are cast only when the command is languageMenuSelect.
		if (c == difficultyMenuBack || c==languageMenuBack || (c==languageMenuSelect && language == ((int[]) ((Object[]) ((BSCanvas) d).contents)[2])[0]))
			{
			nextDisplayable = MAIN_MENU;
			loadNextDisplayable();
			}
		else if (c==languageMenuSelect)
			{
			language = ((int[]) ((Object[]) ((BSCanvas) d).contents)[2])[0];
			nextDisplayable = PROGRESS_BAR;
			// A different language goes through progress bar type 13 before the main menu is
			// rebuilt.
			progressBarType = 13;
			progressBarNextDisplayable = MAIN_MENU;
			canvas.threadRunning = false;
			}
		if (c == mainMenuSelect || c == inGameMenuSelect)
			{
			String menuItemSelected = ((String[]) ((Object[]) ((BSCanvas) d).contents)[1])[((int[]) ((Object[]) ((BSCanvas) d).contents)[2])[0]];
			if (currentDisplayable == MAIN_MENU)
				{
				// The difficulty submenu replaces the canvas contents in place while
				// `currentDisplayable` stays MAIN_MENU. With no difficulty strings the game starts
				// at once through progress bar type 4.
				if (menuItemSelected.equals(words[15]))
					{
					if (difficultyMenuStrings.length > 0)
						{
						canvas.contents = createMenuContents(mainMenuImage, difficultyMenuStrings, difficulty, new Object[][]
							{ createPositiveCommand(words[38], difficultyMenuSelect), createNegativeCommand(words[0], difficultyMenuBack) });
						}
					else
						{
						nextDisplayable = PROGRESS_BAR;
						unloadDisplayable = MAIN_MENU;
						progressBarType = 4;
						progressBarNextDisplayable = BSMenu.CANVAS;
						canvas.threadRunning = false;
						}
					}
				if (menuItemSelected.equals(words[1]))
					{
					nextDisplayable = PROGRESS_BAR;
					unloadDisplayable = MAIN_MENU;
					progressBarType = 6;
					progressBarNextDisplayable = BSMenu.CANVAS;
					canvas.threadRunning = false;
					}
				if (menuItemSelected.equals(words[31]))
					{
					nextDisplayable = TOP_SCORE;
					canvas.threadRunning = false;
					}
				if (menuItemSelected.equals(words[2]))
					{
					nextDisplayable = INFO_FORM;
					infoFormTitle = words[2];
					infoFormContents = creditsString;
					canvas.threadRunning = false;
					}
				// The language item is matched only when a language list was loaded from /mlang.
				if (languageStrings!=null && menuItemSelected.equals(words[39]))
					{
					canvas.contents = createMenuContents(mainMenuImage, languageMenuStrings, language, new Object[][]
						{ createPositiveCommand(words[38], languageMenuSelect), createNegativeCommand(words[0], languageMenuBack) });
					}
				if (menuItemSelected.equals(words[21]))
					{ destroyApp(true);
					}
				}
			if (currentDisplayable == IN_GAME_MENU)
				{
				if (menuItemSelected.equals(words[12]))
					{
					setPaused(true, true);
					unloadDisplayable = IN_GAME_MENU;
					canvas.threadRunning = false;
					}
				if (menuItemSelected.equals(words[22]))
					{
					setPaused(false, true);
					unloadDisplayable = IN_GAME_MENU;
					canvas.threadRunning = false;
					}
				if (menuItemSelected.equals(words[20]))
					{
					if (canvas.paused)
						{ setPaused(false, false);
						}
					nextDisplayable = PROGRESS_BAR;
					progressBarType = 7;
					progressBarNextDisplayable = BSMenu.MAIN_MENU;
					canvas.threadRunning = false;
					}
				}
			// Sound and vibrate items toggle labels: `words[27]` turns sound on and is replaced by
			// `words[26]`, and the reverse. Both menus get the new label, but only the menu on
			// screen has its layout recomputed.
			if (menuItemSelected.equals(words[27]))
				{
				canvas.soundOn = true;
				swapStrings(mainMenuStrings, words[27], words[26], currentDisplayable == MAIN_MENU);
				swapStrings(inGameMenuStrings, words[27], words[26], currentDisplayable == IN_GAME_MENU);
				}
			if (menuItemSelected.equals(words[26]))
				{
				canvas.soundOn = false;
				swapStrings(mainMenuStrings, words[26], words[27], currentDisplayable == MAIN_MENU);
				swapStrings(inGameMenuStrings, words[26], words[27], currentDisplayable == IN_GAME_MENU);
				}
			if (menuItemSelected.equals(words[34]))
				{
				canvas.vibrateOn = true;
				swapStrings(mainMenuStrings, words[34], words[33], currentDisplayable == MAIN_MENU);
				swapStrings(inGameMenuStrings, words[34], words[33], currentDisplayable == IN_GAME_MENU);
				}
			if (menuItemSelected.equals(words[33]))
				{
				canvas.vibrateOn = false;
				swapStrings(mainMenuStrings, words[33], words[34], currentDisplayable == MAIN_MENU);
				swapStrings(inGameMenuStrings, words[33], words[34], currentDisplayable == IN_GAME_MENU);
				}
			if (menuItemSelected.equals(words[6]))
				{
				instructionsPage = 0;
				nextDisplayable = INSTRUCTIONS;
				canvas.threadRunning = false;
				}
			}
		if (c == inGameMenuBack)
			{
			unloadDisplayable = IN_GAME_MENU;
			canvas.threadRunning = false;
			}
		if (c == infoFormBack)
			{
			nextDisplayable = currentDisplayable;
			canvas.threadRunning = false;
			}
		if (c == instructionsFormNext)
			{
			instructionsPage++;
			nextDisplayable = INSTRUCTIONS;
			canvas.threadRunning = false;
			}
		if (c == instructionsFormMenu || (c == instructionsFormBack && instructionsPage == 0))
			{
			nextDisplayable = currentDisplayable;
			canvas.threadRunning = false;
			}
		if (c == instructionsFormBack && instructionsPage > 0)
			{
			instructionsPage--;
			nextDisplayable = INSTRUCTIONS;
			canvas.threadRunning = false;
			}
		if (c == topScoreBack || c==topScoreOK)
			{
			topScoreNewEntryLocation=-1;
			nextDisplayable = MAIN_MENU;
			canvas.threadRunning = false;
			}
		if (c == textEntrySelect)
			{
			// With the bitmap font, `textEntrySelectedLetter` is appended directly as a char
			// value. Without it, it indexes the A–Z, 0–9 table built for TEXT_ENTRY.
			if (!missingBSFLetters)
				{ (((Object[]) canvas.contents)[2]) = ((String) (((Object[]) canvas.contents)[2])) + (char) textEntrySelectedLetter;
				}
			else
				{ (((Object[]) canvas.contents)[2]) = ((String) (((Object[]) canvas.contents)[2])) + textEntryChars[textEntrySelectedLetter];
				}
			// When the name reaches `textEntryMaxLength` (3), the positive soft key becomes OK. No
			// further letter can then be selected.
			if (((String) (((Object[]) canvas.contents)[2])).length() == textEntryMaxLength)
				{((Object[][]) (((Object[]) canvas.contents)[3]))[0] = createPositiveCommand(words[41], textEntryOK);
				}
			}
		if (c == textEntryDelete && ((String) (((Object[]) canvas.contents)[2])).length() > 0)
			{
			(((Object[]) canvas.contents)[2]) = ((String) (((Object[]) canvas.contents)[2])).substring(0, ((String) (((Object[]) canvas.contents)[2])).length() - 1);
			// Deleting from a full name, e.g. "ABC" to "AB" (length 2 = 3 − 1), puts Select back
			// in place of OK. Shorter deletions leave the key as it is.
			if (((String) (((Object[]) canvas.contents)[2])).length() == textEntryMaxLength - 1)
				{((Object[][]) (((Object[]) canvas.contents)[3]))[0] = createPositiveCommand(words[38], textEntrySelect);
				}
			}
		if (c==textEntryOK)
			{
			// Shifts entries below the insertion point down by one, dropping the last. For 5
			// entries inserted at 2: slot 4 takes slot 3, slot 3 takes slot 2, then slot 2 gets
			// the new score and name.
			for (int i=topScores.length-1;i>topScoreNewEntryLocation;i--)
				{
				topScores[i]=topScores[i-1];
				topScoreNames[i]=topScoreNames[i-1];
				}
			topScores[topScoreNewEntryLocation]=canvas.score;
			topScoreNames[topScoreNewEntryLocation]= ((String) (((Object[]) canvas.contents)[2]));
			nextDisplayable=TOP_SCORE_NEW_ENTRY;
			canvas.threadRunning=false;
			}
		if (c == canvas.LEVEL_ENDED)
			{
			canvas.hideNotify();
			if (transitionType == TRANSITION_CROSSFADE)
				{
				canvas.crossFadeAmount = 0;
				canvas.gamePaint(canvas.imageBufferGraphics);
				canvas.imageBuffer.getRGB(canvas.previousImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.imageBuffer.getRGB(canvas.currentImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
				}
			nextDisplayable = PROGRESS_BAR;
			progressBarType = 5;
			progressBarNextDisplayable = BSMenu.CANVAS;
			loadNextDisplayable();
			}
		if (c == canvas.GAME_ENDED)
			{
			canvas.hideNotify();
			// Deletes the store "s" that enables the continue item. The item is removed from the
			// main menu only if the delete did not throw.
			try 
				{
				RecordStore.deleteRecordStore("s");
				mainMenuStrings=removeString(mainMenuStrings, words[1]);
				} 
			catch (Exception e) {}
			// Finds the first row the score is not lower than. With scores [500, 300, 200, 100,
			// 50], 250 gives 2 and 300 gives 1, placing it above the equal entry. A score below
			// every entry gives the table length, which means no entry. A zero score skips the
			// search and leaves the previous value.
			if (canvas.score!=0)
				{
				topScoreNewEntryLocation=0;
				while(topScoreNewEntryLocation < topScores.length && (canvas.score < topScores[topScoreNewEntryLocation]))
					{ topScoreNewEntryLocation++;
					}
				}
			// Marks the game's graphics and data for release. This also makes a MAIN_MENU load
			// skip loadMainMenuImages until the unload runs and clears the mark.
			unloadDisplayable = CANVAS;
			if (transitionType == TRANSITION_CROSSFADE)
				{
				canvas.crossFadeAmount = 0;
				canvas.gamePaint(canvas.imageBufferGraphics);
				canvas.imageBuffer.getRGB(canvas.previousImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.imageBuffer.getRGB(canvas.currentImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
				}
			if (transitionType == TRANSITION_FADE)
				{
				canvas.fadeAmount = 0;
				}
			if (transitionType == TRANSITION_SHIFT)
				{
				canvas.xOffSet=canvas.getWidth();
				canvas.yOffSet=canvas.getHeight();
				}
			if (canvas.score!=0 && topScoreNewEntryLocation<topScores.length)
				{
				nextDisplayable = TEXT_ENTRY;
				loadNextDisplayable();
				}
			else
				{
				nextDisplayable = MAIN_MENU;
				loadNextDisplayable();
				}
			}
		}
	/**
	 * Builds the screen named by `nextDisplayable` by setting `canvas.type` and a type-specific
	 * `contents` array, then clears `nextDisplayable` to 0. A second call with nothing pending
	 * therefore does nothing. The menus use type 9, the top score screens type 3, forms type 10,
	 * text entry 11, the progress bar 12, the game 2 and the frame shower 1.
	 */
	public void loadNextDisplayable()
		{
		if (nextDisplayable==MAIN_MENU)
			{
			if (unloadDisplayable != CANVAS)
				{ loadMainMenuImages();
				}
			currentDisplayable = MAIN_MENU;
			canvas.type = 9;
			canvas.contents = createMenuContents(mainMenuImage, mainMenuStrings, 0, new Object[][]
				{ createPositiveCommand(words[38], mainMenuSelect) });
			canvas.showNotify();
			}
		if (nextDisplayable==IN_GAME_MENU)
			{
			currentDisplayable = IN_GAME_MENU;
			canvas.hideNotify();
			canvas.contents = createMenuContents(mainMenuFadedImage, inGameMenuStrings, 0, new Object[][]
				{ createPositiveCommand(words[38], inGameMenuSelect), createNegativeCommand(words[0], inGameMenuBack) });
			canvas.type = 9;
			canvas.showNotify();
			}
		if (nextDisplayable==TOP_SCORE || nextDisplayable==TOP_SCORE_NEW_ENTRY)
			{
			// The header is centred: with width 176 and header 120 the offset is 28. A header
			// wider than the screen, e.g. 200, gives −12, which is clamped to 0 with alignment −1.
			// The same computation is repeated for the instructions, info and text-entry headers.
			int headerWidth = canvas.bsfStringWidth(words[31]);
			int headerOffset = (canvas.getWidth() - headerWidth) / 2;
			int headerHAlign = 0;
			if (headerOffset < 0)
				{
				headerOffset = 0;
				headerHAlign = -1;
				}
			// The melody player is created and realized only once and then reused; if creation
			// fails it stays null and another attempt is made on the next top score screen.
			if (topScoreSound==null)
				try
					{ 
					topScoreSound=Manager.createPlayer(getClass().getResourceAsStream("/TopScoreMelody.mid"), "audio/midi");
					((Player)topScoreSound).realize();
					}
				catch (Exception e)
					{}
			canvas.type = 3;
			if (nextDisplayable==TOP_SCORE_NEW_ENTRY)
				{ 
				canvas.playSound(topScoreSound);
				canvas.contents = new Object[]
					{ mainMenuFadedImage, words[31], new int[]
						{ 0, headerWidth, headerOffset, headerHAlign }, new Object[][]
						{ createPositiveCommand(words[41], topScoreOK) } };
				}
			else
				{ canvas.contents = new Object[]
					{ mainMenuFadedImage, words[31], new int[]
						{ 0, headerWidth, headerOffset, headerHAlign }, new Object[][]
						{ createNegativeCommand(words[0], topScoreBack) } };
				}
			canvas.showNotify();
			}
		if (nextDisplayable==INSTRUCTIONS)
			{
			int headerWidth = canvas.bsfStringWidth(words[6]);
			int headerOffset = (canvas.getWidth() - headerWidth) / 2;
			int headerHAlign = 0;
			if (headerOffset < 0)
				{
				headerOffset = 0;
				headerHAlign = -1;
				}
			Object[] positiveCommand;
			// Every page but the last offers Next; the last page offers Menu, which returns to
			// `currentDisplayable`.
			if (instructionsPage < instructionsFormStrings.length - 1)
				{ positiveCommand = createPositiveCommand(words[8], instructionsFormNext);
				}
			else
				{ positiveCommand = createPositiveCommand(words[10], instructionsFormMenu);
				}
			canvas.type = 10;
			canvas.contents = new Object[]
				{ mainMenuFadedImage, words[6], instructionsFormStrings[instructionsPage], new Object[][]
					{ createNegativeCommand(words[0], instructionsFormBack), positiveCommand }, new int[]
					{ 0, canvas.bsfStringHeight(instructionsFormStrings[instructionsPage]), 0, headerWidth, headerOffset, headerHAlign } };
			canvas.showNotify();
			}
		if (nextDisplayable==INFO_FORM)
			{
			int headerWidth = canvas.bsfStringWidth(infoFormTitle);
			int headerOffset = (canvas.getWidth() - headerWidth) / 2;
			int headerHAlign = 0;
			if (headerOffset < 0)
				{
				headerOffset = 0;
				headerHAlign = -1;
				}
			canvas.type = 10;
			canvas.contents = new Object[]
				{ mainMenuFadedImage, infoFormTitle, infoFormContents, new Object[][]
					{ createNegativeCommand(words[0], infoFormBack) }, new int[]
					{ 0, canvas.bsfStringHeight(infoFormContents), 0, headerWidth, headerOffset, headerHAlign } };
			canvas.showNotify();
			}
		if (nextDisplayable==TEXT_ENTRY)
			{
			// The fallback letter table is built once: A–Z in slots 0–25 and 0–9 in slots 26–35.
			if (missingBSFLetters && textEntryChars==null)
				{ 
				textEntryChars=new char[36];
				for (char i='A';i<'[';i++)
					{ textEntryChars[i-'A']=i;
					}
				for (char i='0';i<':';i++)
					{ textEntryChars[i-'0'+26]=i;
					}
				}
			int headerWidth = canvas.bsfStringWidth(words[31]);
			int headerOffset = (canvas.getWidth() - headerWidth) / 2;
			int headerHAlign = 0;
			if (headerOffset < 0)
				{
				headerOffset = 0;
				headerHAlign = -1;
				}
			canvas.type=11;
			textEntrySelectedLetter = 0;
			canvas.contents = new Object[]
				{ mainMenuFadedImage, words[31], "", new Object[][]
					{ createPositiveCommand(words[38], textEntrySelect), createNegativeCommand(words[40], textEntryDelete) }, new int[]
					{ 0, headerWidth, headerOffset, headerHAlign } };
			canvas.showNotify();
			}
		if (nextDisplayable == PROGRESS_BAR)
			{
			canvas.type = 12;
			canvas.contents = new Object[]
				{ new Gauge("", false, 100, 0), new int[]
					{ progressBarType, progressBarNextDisplayable } };
			// If the canvas is already current, showNotify restarts it with the new contents;
			// otherwise making it current triggers the switch.
			if (display.getCurrent() == canvas)
				{ canvas.showNotify();
				}
			else
				{ display.setCurrent(canvas);
				}
			}
		if (nextDisplayable == CANVAS)
			{
			canvas.type = 2;
			canvas.repaint();
			canvas.showNotify();
			}
		if (nextDisplayable == FRAME_SHOWER)
			{
			// Intro frames are shown once. Clearing `titleScreens` sends any later FRAME_SHOWER
			// request straight to the main menu.
			if (titleScreens != null)
				{
				canvas.type = 1;
				canvas.contents = new Object[]
					{ titleScreens, bgColors, new int[]
						{ 0, 2500, 0, 0 } };
				if (transitionType==TRANSITION_SHIFT)
					{
					canvas.xOffSet=canvas.getWidth();
					canvas.yOffSet=canvas.getHeight();
					}
				titleScreens = null;
				canvas.showNotify();
				}
			else
				{
				nextDisplayable = MAIN_MENU;
				loadNextDisplayable();
				}
			}
		// This language menu has only a Select command, unlike the one opened from the main menu,
		// which also has Back.
		if (nextDisplayable == LANGUAGE_MENU)
			{
			canvas.type = 9;
			canvas.contents = createMenuContents(mainMenuImage, languageMenuStrings, language, new Object[][]
				{ createPositiveCommand(words[38], languageMenuSelect) });
			canvas.showNotify();
			}
		nextDisplayable = 0;
		}
	/**
	 * Releases what `unloadDisplayable` names and resets it to 0. Dropping `mainMenuImage` is
	 * undone by loadMainMenuImages on the next main-menu load. Leaving the in-game menu returns
	 * the canvas to game type 2 before its contents are cleared.
	 */
	public void unloadDisplayable()
		{
		if (unloadDisplayable == MAIN_MENU)
			{
			mainMenuImage = null;
			}
		if (unloadDisplayable == IN_GAME_MENU)
			{
			canvas.type = 2;
			canvas.repaint();
			canvas.showNotify();
			canvas.contents = null;
			}
		if (unloadDisplayable == CANVAS)
			{
			canvas.unloadGraphics();
			canvas.unloadData();
			}
		unloadDisplayable = 0;
		}
	/**
	 * `n` controls whether the in-game menu's on-screen layout is recomputed; the pause label
	 * swaps between `words[12]` and `words[22]` either way.
	 */
	public void setPaused(boolean p, boolean n)
		{ 
		canvas.paused = p;
		if (p)
			{ swapStrings(inGameMenuStrings, words[12], words[22], n);
			}
		else
			{ swapStrings(inGameMenuStrings, words[22], words[12], n);
			}
		}
	/**
	 * Replaces `string1` with `string2` in place, so every holder of the array sees the change.
	 * When `refreshDisplayable` is set, the matching row of the positions table in `contents[4]`
	 * is recomputed with the same centring and clamping rules as createMenuContents. `string1`
	 * must be present, because its index is used directly.
	 */
	public void swapStrings(String[] strings, String string1, String string2, boolean refreshDisplayable)
		{
		int i = stringIndex(strings, string1);
		strings[i] = string2;
		if (refreshDisplayable)
			{
			((int[][])(((Object[])canvas.contents)[4]))[i][0] = 0;
			((int[][])(((Object[])canvas.contents)[4]))[i][3] = 0;
			((int[][])(((Object[])canvas.contents)[4]))[i][1] = canvas.bsfStringWidth(strings[i]);
			((int[][])(((Object[])canvas.contents)[4]))[i][2] = (canvas.getWidth() - ((int[][])(((Object[])canvas.contents)[4]))[i][1]) / 2;
			if (menuType==MENU_HORIZONTAL_SCROLL)
				{
				if (((int[][])(((Object[])canvas.contents)[4]))[i][2] < arrows[0].getWidth())
					{
					((int[][])(((Object[])canvas.contents)[4]))[i][2] = arrows[0].getWidth();
					((int[][])(((Object[])canvas.contents)[4]))[i][3] = -1;
					}
				}
			else if (menuType==MENU_VERTICAL_SCROLL)
				{
				if (((int[][])(((Object[])canvas.contents)[4]))[i][2] < 0)
					{
					((int[][])(((Object[])canvas.contents)[4]))[i][2] = 0;
					((int[][])(((Object[])canvas.contents)[4]))[i][3] = -1;
					}
				}
			else
				{ ((int[][])(((Object[])canvas.contents)[4]))[i][3] = 0;
				}
			}
		}
	/**
	 * Linear search using equals; returns the first match or -1.
	 */
	public int stringIndex(String[] strings, String string)
		{
		for (int i = 0; i < strings.length; i++)
			{ if (strings[i].equals(string)) return i;
			}
		return -1;
		}
	/**
	 * Returns a new array one longer with `string` at index `i` and later items shifted right;
	 * e.g. ["a","b","c"] with "x" at 1 gives ["a","x","b","c"]. An index equal to the old length
	 * appends.
	 */
	public String[] insertString(String[] strings, String string, int i)
		{
		String[] newStrings = new String[strings.length + 1];
		boolean found = false;
		for (int j = 0; j < newStrings.length; j++)
			{
			if (j == i)
				{
				found = true;
				newStrings[j] = string;
				}
			else
				{ newStrings[j] = strings[found ? j - 1 : j];
				}
			}
		return newStrings;
		}
	/**
	 * Returns the same array unchanged when the string is absent, otherwise a copy without its
	 * first occurrence.
	 */
	public String[] removeString(String[] strings, String string)
		{
		int i = stringIndex(strings, string);
		if (i!=-1)
			{ return removeString(strings, i);
			}
		return strings;
		}
	/**
	 * Copies every item except index `i`, so ["a","b","c"] without 1 gives ["a","c"].
	 */
	public String[] removeString(String[] strings, int i)
		{
		String[] newStrings = new String[strings.length - 1];
		boolean found = false;
		for (int j = 0; j < strings.length; j++)
			{
			if (j == i)
				{ found = true;
				}
			else
				{ newStrings[found ? j - 1 : j] = strings[j];
				}
			}
		return newStrings;
		}
	/**
	 * Reads "/lang" for language 0 or "/lang" plus the number otherwise. The file holds a flag
	 * byte (10 or 11 marks Chinese), the words, some skipped fields, difficulty names, credits, a
	 * skipped string, instruction pages and the `langT` strings. The menu arrays are then rebuilt
	 * from `words` even if reading threw, and completeBSMenuSetup runs last.
	 */
	public void loadLangFile(Gauge gauge)
		{
		try
			{
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/lang" + (language > 0 ? "" + language : "")));
			canvas.chinese = false;
			byte b=d.readByte();
			if (b==10 || b==11)
				{ canvas.chinese=true;
				}
			words = new String[d.readUnsignedByte()];
			for (int i = 0; i < words.length; i++)
				{
				words[i] = d.readUTF();
				canvas.bsfStringConvertor(words[i], bsfConversionStrings);
				}
			// Indices of words that are blanked out after loading
			byte[] b2=new byte[]{ 3, 5, 7, 11, 13, 14, 16, 17, 18, 23, 24, 25, 28, 30, 35, 36, 37 };
			for (int i=0;i<b2.length;i++)
				{ words[b2[i]] = "";
				}
			gauge.setValue(20);
			// These reads only advance past fields this class does not use: two bytes, an unsigned
			// byte and a string.
			d.readByte();
			d.readByte();
			d.readUnsignedByte();
			d.readUTF();
			difficultyMenuStrings = new String[d.readUnsignedByte()];
			for (int i = 0; i < difficultyMenuStrings.length; i++)
				{
				difficultyMenuStrings[i] = d.readUTF();
				canvas.bsfStringConvertor(difficultyMenuStrings[i], bsfConversionStrings);
				}
			creditsString = d.readUTF();
			canvas.bsfStringConvertor(creditsString, bsfConversionStrings);
			d.readUTF();
			instructionsFormStrings = new String[d.readUnsignedByte()];
			for (int i = 0; i < instructionsFormStrings.length; i++)
				{
				instructionsFormStrings[i] = d.readUTF();
				canvas.bsfStringConvertor(instructionsFormStrings[i], bsfConversionStrings);
				}
			gauge.setValue(30);
			canvas.langT=new String[d.readUnsignedByte()];
			for (int i=0;i<canvas.langT.length;i++)
				{
				// Each `langT` string is preceded by a byte that is read and dropped.
				d.readByte();
				canvas.langT[i]=d.readUTF();
				canvas.bsfStringConvertor(canvas.langT[i], bsfConversionStrings);
				}
			d.close();
			// With the bitmap font, every string is converted to glyph form, and credits and
			// instructions are word-wrapped to the canvas width after conversion.
			if (!missingBSFLetters)
				{
				for (int i = 0; i < words.length; i++)
					{
					words[i]=canvas.bsfStringConvertor(words[i], bsfConversionStrings);
					}
				for (int i = 0; i < difficultyMenuStrings.length; i++)
					{
					difficultyMenuStrings[i]=canvas.bsfStringConvertor(difficultyMenuStrings[i], bsfConversionStrings);
					}
				creditsString=canvas.bsfWordWrap(canvas.bsfStringConvertor(creditsString, bsfConversionStrings), canvas.getWidth());
				for (int i = 0; i < instructionsFormStrings.length; i++)
					{
					instructionsFormStrings[i] = canvas.bsfWordWrap(canvas.bsfStringConvertor(instructionsFormStrings[i], bsfConversionStrings), canvas.getWidth());
					}
				for (int i=0;i<canvas.langT.length;i++)
					{ canvas.langT[i]=canvas.bsfStringConvertor(canvas.langT[i], bsfConversionStrings);
					}
				}
			else
				{
				// Without the bitmap font, metrics come from the default font and the separators
				// become ordinary characters, so wrapping works on plain text.
				bsfImagesHeight=(byte)bsfClosestFont.getHeight();
				bsfImagesMaxWidth=(byte)bsfClosestFont.charWidth('w');
				bsfSpaceWidth=(byte)bsfClosestFont.charWidth(' ');
				bsfSpacerWidth=0;
				bsfSpacerHeight=0;
				bsfDash='-';
				bsfSpace=' ';
				bsfLineBreak='\n';
				creditsString=canvas.bsfWordWrap(creditsString, canvas.getWidth());
				for (int i = 0; i < instructionsFormStrings.length; i++)
					{
					instructionsFormStrings[i] = canvas.bsfWordWrap(instructionsFormStrings[i], canvas.getWidth());
					}
				}
			gauge.setValue(40);
			System.gc();
			}
		catch (Exception e)
			{}
		mainMenuStrings = new String[]
			{ words[15], words[31], words[6], words[2], words[21] };
		inGameMenuStrings = new String[]
			{ words[12], words[6], words[20] };
		if (vibrateEnabled)
			{
			String s;
			if (canvas.vibrateOn)
				{ s = words[33];
				}
			else
				{ s = words[34];
				}
			// Vibrate is inserted at 1 and sound then also at 1, which pushes vibrate to 2. The
			// label shows the action for the current state, e.g. `words[26]` while sound is on.
			mainMenuStrings = insertString(mainMenuStrings, s, 1);
			inGameMenuStrings = insertString(inGameMenuStrings, s, 1);
			}
		if (soundEnabled)
			{
			String s;
			if (canvas.soundOn)
				{ s = words[26];
				}
			else
				{ s = words[27];
				}
			mainMenuStrings = insertString(mainMenuStrings, s, 1);
			inGameMenuStrings = insertString(inGameMenuStrings, s, 1);
			}
		try
			{
			// The continue item `words[1]` goes first only if store "s" exists; opening with
			// create set to false throws otherwise.
			RecordStore.openRecordStore("s", false).closeRecordStore();
			mainMenuStrings = insertString(mainMenuStrings, words[1], 0);
			}
		catch (Exception e)
			{}
		// The language item is placed just before the last item, the exit entry. A full main menu
		// reads: continue, start, sound, vibrate, scores, instructions, credits, language, exit.
		if (languageStrings!=null)
			{ mainMenuStrings = insertString(mainMenuStrings, words[39], mainMenuStrings.length-1);
			}
		completeBSMenuSetup(gauge);
		}
	/**
	 * Loads all start-up resources in order while raising the gauge to 100: the bitmap font
	 * (10–20), the language list, saved settings, strings via loadLangFile (20–40), menu position,
	 * the score table, title screens (40–60) and the menu images. Each resource is wrapped in its
	 * own try, so a missing one only leaves its defaults.
	 */
	public void loadMIDLet(Gauge gauge)
		{ 
		canvas.setLights(true);
		if (menuType==0)
			{
			if (canvas.getHeight() > canvas.getWidth())
				{
				menuType = MENU_VERTICAL_SCROLL;
				// Halves each RGB channel with 16.16 fixed point (32768/65536) and leaves alpha 0:
				// 0xFFCC88 becomes 0x7F6644.
				int finalColor1=0,finalColor2=bsfClosestFontColor>>16 & 0xff,finalColor3=bsfClosestFontColor>>8 & 0xff,finalColor4=bsfClosestFontColor & 0xff;
				int fadeValue=32768;
				finalColor2=(finalColor2*fadeValue)>>16 & 0xff;
				finalColor3=(finalColor3*fadeValue)>>16 & 0xff;
				finalColor4=(finalColor4*fadeValue)>>16 & 0xff;
				bsfFadedClosestFontColor=finalColor1<<24 | finalColor2<<16 | finalColor3<<8 | finalColor4;
				}
			else
				{menuType = MENU_HORIZONTAL_SCROLL;
				}
			}
		try
			{
			// font0.bsf holds a char glyph count, height, space and spacer sizes, a flag that sets
			// the top bit of the image info byte, a palette, five palette-indexed images (four
			// arrows, then the selector), then for each glyph its conversion string, width and
			// pixels.
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/font0.bsf"));
			bsfNumberOfImages = d.readChar();
			bsfImages = new Image[bsfNumberOfImages];
			if (menuType==MENU_VERTICAL_SCROLL)
				{ bsfFadedImages = new Image[bsfNumberOfImages];
				}
			bsfConversionStrings = new String[bsfNumberOfImages];
			bsfImagesHeight = d.readByte();
			bsfSpaceWidth = d.readByte();
			bsfSpacerWidth = d.readByte();
			bsfSpacerHeight = d.readByte();
			byte imageInfo1 = 67;
			if (d.readBoolean())
				{ imageInfo1 |= 128;
				}
			byte[] palData = new byte[d.readByte() * 3];
			for (int i = 0; i < palData.length; i++)
				{ palData[i] = d.readByte();
				}
			arrows=new Image[4];
			// Four arrow images followed by the text entry selector
			for (int i=0;i<5;i++)
				{
				byte imageWidth = d.readByte();
				byte imageHeight = d.readByte();
				// Each image buffer has an 8-byte header (width and height in bytes 2–5, info in
				// 6, palette entry count in 7), followed by the palette and one byte per pixel,
				// and is turned into an Image by BSCanvas.createPNG.
				byte[] imageData = new byte[8 + palData.length + imageWidth * imageHeight];
				imageData[2] = (byte)(imageWidth>>8);
				imageData[3] = imageWidth;
				imageData[4] = (byte)(imageHeight>>8);
				imageData[5] = imageHeight;
				imageData[6] = imageInfo1;
				imageData[7] = (byte)(palData.length/3);
				System.arraycopy(palData, 0, imageData, 8, palData.length);
				for (int j = 0; j < imageWidth * imageHeight; j++)
					{ imageData[8 + palData.length + j] = d.readByte();
					}
				if (i<4)
					{ arrows[i]=BSCanvas.createPNG(imageData);
					}
				else
					{ textEntrySelector=BSCanvas.createPNG(imageData);
					}
				}
			gauge.setValue(10);
			for (int i = 0; i < bsfNumberOfImages; i++)
				{
				bsfConversionStrings[i] = d.readUTF();
				byte imageWidth = d.readByte();
				bsfImagesMaxWidth = (byte) Math.max(bsfImagesMaxWidth, imageWidth);
				byte[] imageData = new byte[8 + palData.length + imageWidth * bsfImagesHeight];
				imageData[2] = (byte)(imageWidth>>8);
				imageData[3] = imageWidth;
				imageData[4] = (byte)(bsfImagesHeight>>8);
				imageData[5] = bsfImagesHeight;
				imageData[6] = imageInfo1;
				imageData[7] = (byte)(palData.length/3);
				System.arraycopy(palData, 0, imageData, 8, palData.length);
				for (int j = 0; j < imageWidth * bsfImagesHeight; j++)
					{ imageData[8 + palData.length + j] = d.readByte();
					}
				bsfImages[i] = BSCanvas.createPNG(imageData);
				// In vertical menus a second, darker copy of each glyph is built from the same
				// buffer.
				if (menuType==MENU_VERTICAL_SCROLL)
					{ bsfFadedImages[i]=BSCanvas.createPNG(BSCanvas.adjustBrightness(imageData, -50));
					}
				// Scales glyph progress into 10–20 with 16.16 fixed point: 64 glyphs at i = 32
				// gives (32<<16)/64 = 32768, ×10 >> 16 = 5, so the gauge shows 15.
				gauge.setValue(10 + (10 * ((i << 16) / bsfNumberOfImages) >> 16));
				}
			bsfDash = canvas.bsfStringConvertor("-", bsfConversionStrings).charAt(0);
			d.close();
			System.gc();
			}
		catch (Exception e)
			{ missingBSFLetters = true;
			}
		try
			{
			// /mlang holds a count, then for each language a menu label and a fragment searched
			// for in microedition.locale. The last matching entry becomes the default language,
			// and saved settings read next can replace it.
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/mlang"));
			byte l = d.readByte();
			languageMenuStrings=new String[l];
			languageStrings=new String[l];
			String sysLang=System.getProperty("microedition.locale");
			for (int i=0;i<l;i++)
				{
				languageMenuStrings[i]=d.readUTF();
				languageStrings[i]=d.readUTF();
				if (sysLang!=null && sysLang.indexOf(languageStrings[i])!=-1)
					{ language=i;
					}
				}
			for (int i=0;i<l;i++)
				{ languageMenuStrings[i]=canvas.bsfStringConvertor(languageMenuStrings[i], bsfConversionStrings);
				}
			d.close();
			}
		catch (Exception e) {}
		// Sound and vibrate default to the platform support flags and are overridden by the saved
		// record if one exists.
		canvas.soundOn=soundEnabled;
		canvas.vibrateOn=vibrateEnabled;
		try
			{
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(readRecord("d")));
			language=d.readByte();
			difficulty=d.readByte();
			canvas.soundOn=d.readBoolean();
			canvas.vibrateOn=d.readBoolean();
			d.close();
			}
		catch (Exception e) {}
		loadLangFile(gauge);
		// Unless preset, the menu sits near the bottom: with height 208, glyph height 12 and
		// spacer 2, horizontal gives 208 − 24 − 2 = 182 and vertical 208 − 48 − 6 = 154.
		if (menuYPosition==0)
			{
			if (menuType==MENU_HORIZONTAL_SCROLL)
				{ menuYPosition=canvas.getHeight()-bsfImagesHeight*2-bsfSpacerHeight;
				}
			if (menuType==MENU_VERTICAL_SCROLL)
				{ menuYPosition=canvas.getHeight()-bsfImagesHeight*4-bsfSpacerHeight*3;
				}
			}
		try
			{
			// Skips the four settings fields written by destroyApp and reads the score table that
			// follows.
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(readRecord("d")));
			d.readByte();
			d.readByte();
			d.readBoolean();
			d.readBoolean();
			topScores=new int[d.readByte()];
			topScoreNames=new String[topScores.length];
			for (int i=0;i<topScores.length;i++)
				{
				topScores[i]=d.readInt();
				topScoreNames[i]=d.readUTF();
				}
			d.close();
			}
		catch (Exception e)
			{
			// Without saved scores, the table has as many rows as fit below two glyph rows: (208 −
			// 24) / (12 + 2) = 13. Scores start at 0 and names at "AAA".
			topScores=new int[(canvas.getHeight()-bsfImagesHeight*2)/(bsfImagesHeight+bsfSpacerHeight)];
			topScoreNames=new String[(canvas.getHeight()-bsfImagesHeight*2)/(bsfImagesHeight+bsfSpacerHeight)];
			String s="AAA";
			if (!missingBSFLetters)
				{ s=canvas.bsfStringConvertor(s, bsfConversionStrings);
				}
			for (int i=0;i<topScoreNames.length;i++)
				{ topScoreNames[i]=s;
				}
			}
		if (bgColors != null)
			{
			try
				{
				titleScreens = new Image[2][];
				InputStream inputStream;
				int frameCount = 1;
				// Count numbered frames until a resource is missing
				try
					{
					while (true)
						{
						inputStream = getClass().getResourceAsStream(titleFileNames[0] + "_" + frameCount + ".png");
						inputStream.read();
						inputStream.close();
						frameCount++;
						}
					}
				catch (Exception e)
					{}
				titleScreens[0] = new Image[frameCount];
				if (preLoadIntroMovies)
					{
					for (int i = 1; i < frameCount; i++)
						{
						titleScreens[0][i] = Image.createImage(titleFileNames[0] + "_" + i + ".png");
						gauge.setValue(40 + (((i << 16) / frameCount * 20) >> 16));
						}
					}
				Image tempImage = null;
				int j = 1;
				// Each numbered still such as "/bsg1.png" adds a screen before the last one. The
				// name is inserted into `titleFileNames` at `j`, its frame array has one slot, and
				// its background colour is `bgColors[0]`, while the last slot keeps the last
				// colour. The loop stops at the first missing resource, which makes createImage
				// throw IOException.
				do
					{
					tempImage = null;
					try
						{ tempImage = Image.createImage(titleFileNames[0] + (j) + ".png");
						}
					catch (IOException e)
						{}
					if (tempImage != null)
						{
						Image[][] tempImages = new Image[titleScreens.length + 1][1];
						int[] tempBgColors = new int[bgColors.length + 1];
						tempBgColors[j] = bgColors[0];
						tempBgColors[tempBgColors.length - 1] = bgColors[bgColors.length - 1];
						for (int i = 0; i < j; i++)
							{
							tempImages[i] = titleScreens[i];
							tempBgColors[i] = bgColors[i];
							}
						titleScreens = tempImages;
						bgColors = tempBgColors;
						String[] tempFileNames = new String[titleFileNames.length + 1];
						for (int i = 0; i < j; i++)
							{ tempFileNames[i] = titleFileNames[i];
							}
						tempFileNames[j] = titleFileNames[0] + (j);
						for (int i = j + 1; i < tempFileNames.length; i++)
							{ tempFileNames[i] = titleFileNames[i - 1];
							}
						titleFileNames = tempFileNames;
						j++;
						}
					else
						{ j = 0;
						}
					}
				while (j != 0);
				gauge.setValue(50);
				frameCount = 1;
				try
					{
					while (true)
						{
						inputStream = getClass().getResourceAsStream(titleFileNames[titleFileNames.length - 1] + "_" + frameCount + ".png");
						inputStream.read();
						inputStream.close();
						frameCount++;
						}
					}
				catch (Exception e)
					{}
				titleScreens[titleScreens.length - 1] = new Image[frameCount];
				if (preLoadIntroMovies)
					{
					for (int i = 1; i < frameCount; i++)
						{
						titleScreens[titleScreens.length - 1][i] = Image.createImage(titleFileNames[titleFileNames.length - 1] + "_" + i + ".png");
						gauge.setValue(40 + (((i << 16) / frameCount * 20) >> 16));
						}
					}
				// The still images of the first and last screens go into their frame 0; the last
				// also becomes the main menu image and supplies its background colour.
				titleScreens[0][0] = Image.createImage(titleFileNames[0] + ".png");
				titleScreens[titleScreens.length - 1][0] = Image.createImage(titleFileNames[titleFileNames.length - 1] + ".png");
				mainMenuImage = titleScreens[titleScreens.length - 1][0];
				mainMenuBackgroundColor = bgColors[titleScreens.length - 1];
				gauge.setValue(60);
				}
			catch (IOException e)
				{}
			}
		loadMainMenuImages();
		canvas.completeBSCanvasSetup(gauge);
		gauge.setValue(100);
		canvas.vibrate(50, 300, true);
		}
	/**
	 * Empty, and called as the last step of loadLangFile; a subclass overriding it adds its own
	 * setup at that point.
	 */
	public void completeBSMenuSetup(Gauge g) {}
	/**
	 * The positive soft key is laid out at x 0. Its last slot is −1 when the label is wider than
	 * 3/7 of the screen.
	 */
	public Object[] createPositiveCommand(String s, Command c)
		{
		return new Object[]
			{ s, new int[]
				{ -6, 0, canvas.bsfStringWidth(s), 0, (canvas.bsfStringWidth(s) > (canvas.getWidth() / 7) * 3 ? -1 : 0) }, c };
		}
	/**
	 * The negative soft key is right-aligned, with its width capped at 3/7 of the screen. With
	 * width 176 the cap is 75, so a 60-pixel label starts at 116, while a 90-pixel label starts at
	 * 101 and gets −1.
	 */
	public Object[] createNegativeCommand(String s, Command c)
		{
		return new Object[]
			{ s, new int[]
				{ -7, 0, canvas.bsfStringWidth(s), canvas.getWidth() - (canvas.bsfStringWidth(s) < (canvas.getWidth() / 7) * 3 ? canvas.bsfStringWidth(s) : (canvas.getWidth() / 7) * 3), (canvas.bsfStringWidth(s) > (canvas.getWidth() / 7) * 3 ? -1 : 0) }, c };
		}
	/**
	 * Returns [background, items, {selected index}, commands, positions]; the positions table is
	 * updated by swapStrings and read through the same slots. Each positions row holds the text
	 * width in 1 and the centred x in 2. Slot 3 is −1 when x had to be clamped: to the arrow width
	 * in horizontal menus or to 0 in vertical ones.
	 */
	public Object createMenuContents(Image backgroundImage, String[] menuStrings, int selectedMenuItem, Object[][] commands)
		{
		int[][] stringPositions = new int[menuStrings.length][4];
		for (int j = 0; j < stringPositions.length; j++)
			{
			stringPositions[j][1] = canvas.bsfStringWidth(menuStrings[j]);
			stringPositions[j][2] = (canvas.getWidth() - stringPositions[j][1]) / 2;
			if (menuType==MENU_HORIZONTAL_SCROLL && stringPositions[j][2] < arrows[0].getWidth())
				{
				stringPositions[j][2] = arrows[0].getWidth();
				stringPositions[j][3] = -1;
				}
			if (menuType==MENU_VERTICAL_SCROLL && stringPositions[j][2] < 0)
				{
				stringPositions[j][2] = 0;
				stringPositions[j][3] = -1;
				}
			}
		return new Object[]
			{ backgroundImage, menuStrings, new int[]
				{ selectedMenuItem }, commands, stringPositions };
		}
	/**
	 * Reloads only what is null, so it is cheap after the first call and refills `mainMenuImage`
	 * after an unload. The faded image comes from "<title>faded.png" or is computed from the main
	 * image.
	 */
	public void loadMainMenuImages()
		{
		try
			{
			if (mainMenuImage == null)
				{ mainMenuImage = Image.createImage(titleFileNames[titleFileNames.length-1] + ".png");
				}
			if (mainMenuFadedImage == null)
				{
				try
					{ mainMenuFadedImage = Image.createImage(titleFileNames[titleFileNames.length-1] + "faded.png");
					}
				catch (IOException e)
					{
					// No faded image resource: darken the main menu image to about 20% brightness
					int brightnessAmount = 52428;
					int[] pictureData = new int[mainMenuImage.getWidth() * mainMenuImage.getHeight()];
					mainMenuImage.getRGB(pictureData, 0, mainMenuImage.getWidth(), 0, 0, mainMenuImage.getWidth(), mainMenuImage.getHeight());
					for (int j = 0; j < pictureData.length; j++)
						{
						int r = (pictureData[j] >> 16) & 0xff;
						int g = (pictureData[j] >> 8) & 0xff;
						int b = (pictureData[j]) & 0xff;
						// Subtracts 52428/65536 of each channel with an arithmetic shift: r = 200
						// gives −10485600 >> 16 = −160, leaving 40. Alpha is dropped and the
						// result is drawn without alpha processing.
						pictureData[j] = (r + ((-r * brightnessAmount) >> 16)) << 16 | (g + ((-g * brightnessAmount) >> 16)) << 8 | (b + ((-b * brightnessAmount) >> 16));
						}
					mainMenuFadedImage = Image.createImage(mainMenuImage.getWidth(), mainMenuImage.getHeight());
					mainMenuFadedImage.getGraphics().drawRGB(pictureData, 0, mainMenuImage.getWidth(), 0, 0, mainMenuImage.getWidth(), mainMenuImage.getHeight(), false);
					}
				}
			}
		catch (IOException e)
			{}
		}
	/**
	 * Draws from `contents` as set for TOP_SCORE: background image in slot 0, header in 1, header
	 * metrics in 2. All positions add the canvas shift offsets, so the screen slides in with the
	 * transition.
	 */
	public void drawTopScore(Graphics gfx)
		{
		gfx.setColor(mainMenuBackgroundColor);
		gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		if (((Object[]) canvas.contents)[0] != null)
			{
			gfx.drawImage(((Image) (((Object[]) canvas.contents)[0])), canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		canvas.bsfDrawString(gfx, ((String) (((Object[]) canvas.contents)[1])), bsfImages, canvas.xOffSet+((int[]) (((Object[]) canvas.contents)[2]))[2] + ((int[]) (((Object[]) canvas.contents)[2]))[0], canvas.yOffSet, 20);
		// Centres the block of rows vertically: with height 208, 13 rows, glyph height 12 and
		// spacer 2, (208 − 156 − 24) / 2 = 14.
		int y=(canvas.yOffSet+((canvas.getHeight() - bsfImagesHeight * topScores.length - bsfSpacerHeight * (topScores.length-1)) / 2));
		String paddingChar=canvas.bsfStringConvertor("0",bsfConversionStrings);
		String s;
		for (int i = 0; i < topScores.length; i++)
			{
			// The new entry blinks once the screen has finished shifting in
			if (i!=topScoreNewEntryLocation || (canvas.xOffSet==0 && canvas.yOffSet==0 && topScoreNewEntryLocationFrame == 1))
				{ 
				canvas.bsfDrawString(gfx, topScoreNames[i], bsfImages, canvas.xOffSet+canvas.getWidth() / 4, y, 17);
				s=canvas.bsfStringConvertor(""+topScores[i],bsfConversionStrings);
				// Left-pads scores to `topScoreLength` digits, e.g. 250 becomes 00250, using the
				// glyph form of "0" when the bitmap font is loaded.
				while (s.length() < topScoreLength)
					{
					if (!missingBSFLetters)
						{ s=paddingChar+s;
						}
					else
						{ s="0"+s;
						}
					}
				canvas.bsfDrawString(gfx, s, bsfImages, canvas.xOffSet + canvas.getWidth()-canvas.getWidth() / 4, y, 17);
				}
			y += bsfImagesHeight + bsfSpacerHeight;
			}
		if (canvas.xOffSet==0 && canvas.yOffSet==0)
			{ topScoreNewEntryLocationFrame^=1;
			}
		}
	/**
	 * Paints a white screen with a blue bar at `percent` of 5/6 of the width, using 8-bit fixed
	 * point: for width 176 the maximum is 147, and 50% gives (50<<8)/100 = 128, ×147 >> 8 = 73
	 * pixels. The bar is a tenth of the height tall, sits two bar heights above the bottom, and
	 * has a black outline at full width.
	 */
	public void drawLoadingBar(Graphics gfx, int percent)
		{
		gfx.setColor(0xffffff);
		gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int barMaxWidth = canvas.getWidth() - canvas.getWidth() / 6;
		int barWidth = (((percent << 8) / 100) * barMaxWidth) >> 8;
		int barHeight = canvas.getHeight() / 10;
		gfx.setColor(0xff);
		gfx.fillRect((canvas.getWidth() - barMaxWidth) / 2, canvas.getHeight() - barHeight * 2, barWidth, barHeight);
		gfx.setColor(0);
		gfx.drawRect((canvas.getWidth() - barMaxWidth) / 2, canvas.getHeight() - barHeight * 2, barMaxWidth, barHeight);
		}
	}
