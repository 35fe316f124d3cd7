/*
 * Drives the title menu, the pause menu, dialogs and the text renderer through Game, which builds
 * a fresh canvas before each test. Each result is checked through sampled pixels, the menu's
 * option labels, map tiles or the saved record. Options are reached by key presses from the first
 * one, and the cursor wraps, so UP from the top lands on the last option.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(MidletRunner.class)
public class MenuTest
{
	/**
	 * The colour read where a menu or dialog panel covers the screen, as at (10, 150).
	 */
	private static final int PANEL = 0x00003C;

	@Before
	public void start() throws Exception
	{
		Game.start();
	}

	private static int titlePixel()
	{
		// The title image is drawn at the origin, so this pixel matches the screen's only while
		// the title shows.
		return Game.colour(GameCanvas.titleImage, 88, 10);
	}

	private static void forgetRecord()
	{
		try
		{
			RecordStore.deleteRecordStore("RS");
		}
		catch (Exception e)
		{
			// nothing saved yet
		}
	}

	@Test
	public void startShowsTheTitleMenu()
	{
		assertEquals(GameCanvas.class, Game.midlet.display.getCurrent().getClass());
		assertArrayEquals(Game.titleOptions(), OptionMenu.options);
		assertEquals(titlePixel(), Game.pixel(88, 10));
		assertEquals(PANEL, Game.pixel(10, 150));
	}

	@Test
	public void newGameLoadsLevelZeroWithItsIntro()
	{
		Game.press(Game.SELECT);
		Game.ticks(25);
		assertEquals(PANEL, Game.pixel(10, 150));
		// Tile 26 at (3, 5) is level 0's hole, which PlayTest fills with a block; here it tells
		// which level loaded.
		assertEquals(26, GameCanvas.getTile(3, 5));
		Game.press(Game.SELECT);
		// The intro's after-choice 7 resumes play, so the scene is drawn over the panel.
		assertNotEquals(PANEL, Game.pixel(10, 150));
		Game.walk(Game.LEFT, 1);
		assertEquals(2, GameCanvas.player.tileX);
	}

	@Test
	public void continueStartsANewGameThenTheSavedLevel() throws Exception
	{
		forgetRecord();
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(26, GameCanvas.getTile(3, 5));
		Game.closeDialog();
		Game.placePlayer(8, 11);
		Game.walk(Game.RIGHT, 1); // onto the exit

		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// The exit saved level 1 and the new canvas read it back, so Continue loads level 1, with
		// tile 37 at (17, 4) and a start column of 2.
		assertEquals(37, GameCanvas.getTile(17, 4));
		assertEquals(2, GameCanvas.player.tileX);
	}

	@Test
	public void soundOptionTogglesAndIsSaved() throws Exception
	{
		forgetRecord();
		SoundManager.setVolume(1);
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(0, SoundManager.soundOn);
		assertEquals(4, OptionMenu.options[2]);

		SoundManager.setVolume(1); // as a new start of the MIDlet has it
		Game.start();
		// The record saved by the first choice holds sound byte 0, which the constructor applies
		// over the volume set above.
		assertEquals(0, SoundManager.soundOn);
		assertEquals(4, OptionMenu.options[2]);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(1, SoundManager.soundOn);
		assertEquals(1, SoundManager.loadRecord(0)[1]);
	}

	@Test
	public void pauseMenuResumesRestartsAndLeaves() throws Exception
	{
		Game.level(0);
		Game.walk(Game.LEFT, 1);
		Game.press(Game.LEFT_SOFT);
		assertArrayEquals(new int[] { 7, 8, Game.titleOptions()[2], 9 }, OptionMenu.options);
		Game.ticks(25);
		Game.walk(Game.LEFT, 1);
		assertEquals(2, GameCanvas.player.tileX);
		Game.press(Game.SELECT); // Resume
		Game.walk(Game.LEFT, 1);
		assertEquals(1, GameCanvas.player.tileX);

		// The test expects pausing the MIDlet to open the same pause menu, where one DOWN reaches
		// Restart level.
		Game.midlet.pauseApp();
		Game.ticks(25);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT); // Restart level
		assertEquals(3, GameCanvas.player.tileX);

		Game.closeDialog();
		Game.press(Game.RIGHT_SOFT);
		Game.ticks(25);
		Game.press(Game.UP);
		Game.press(Game.SELECT); // Main menu
		assertArrayEquals(Game.titleOptions(), OptionMenu.options);
	}

	@Test
	public void helpShowsThreePagesThenTheTitle()
	{
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		for (int page = 0; page < 3; page++)
		{
			Game.ticks(1);
			// Help opens without sliding at the full height of 208, so one tick draws each page.
			assertEquals(PANEL, Game.pixel(88, 120));
			Game.press(Game.SELECT);
		}
		assertEquals(titlePixel(), Game.pixel(88, 10));
	}

	@Test
	public void textKeepsBlankLinesAndEndsAtARightAnchor()
	{
		TextRenderer renderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0);
		assertArrayEquals(new String[] { "Go", "", "on" }, renderer.wrapText("Go~~on", 170));
		Image image = Image.createImage(176, 20);
		renderer.drawAligned(image.getGraphics(), "WWWWWWWWWW".toCharArray(), 150, 0, Graphics.TOP | Graphics.RIGHT);
		// A new mutable image is white and the text is black, so an all-white strip from x 150
		// shows that nothing was drawn past the right anchor.
		for (int x = 150; x < 176; x++)
			for (int y = 0; y < 20; y++)
				assertEquals(0xFFFFFF, Game.colour(image, x, y));
	}

	@Test
	public void exitEndsTheMidlet()
	{
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
		MIDletBridge.setCurrentMIDlet(Game.midlet); // the phone back for the other tests
	}
}
