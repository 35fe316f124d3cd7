/*
 * Plays the shipped levels with the presses and ticks Game gives, then checks positions, map
 * tiles, actor states, the inventory and pixels. Each test loads a level with its intro closed and
 * often places the player straight onto a tile to skip walking there. Game.walk spends a press
 * tick and six more per step, so extra ticks appear where a move, a drop or a dialog takes longer.
 * State 6 is the one that makes play() open the Retry or Quit dialog, which the tests read as a
 * lost player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Play on the shipped levels (their maps are in the README), with keys and ticks as a player
 * gives them.
 */
@RunWith(MidletRunner.class)
public class PlayTest
{
	private static void assertAt(int x, int y, GridActor actor)
	{
		assertEquals(x + "," + y, actor.tileX + "," + actor.tileY);
	}

	@Test
	public void movingStopsAtWallsAndAHeldKeyKeepsWalking() throws Exception
	{
		Game.level(0);
		Game.walk(Game.LEFT, 3);
		// From the start column 3 only two steps fit; the third press finds no way and the player
		// strains in place.
		assertAt(1, 2, GameCanvas.player);
		Game.canvas.keyPressed(Game.RIGHT);
		Game.ticks(40);
		Game.canvas.keyReleased(Game.RIGHT);
		assertAt(5, 2, GameCanvas.player);
	}

	@Test
	public void theViewFollowsThePlayerAndStaysInsideTheMap() throws Exception
	{
		Game.level(1);
		assertEquals(0xC8BEA0, Game.pixel(130, 90)); // the floor of the first room
		Game.placePlayer(17, 13);
		// The view moves at most 6 pixels a tick toward the focus, so one tick after the jump the
		// same floor is still at this point.
		assertEquals(0xC8BEA0, Game.pixel(130, 90)); // 6 pixels a tick
		Game.ticks(60);
		assertEquals(0xA0DCFA, Game.pixel(110, 70)); // the slide, in the map's bottom right corner
	}

	@Test
	public void aBlockPushedIntoAHoleFillsIt() throws Exception
	{
		Game.level(0);
		Game.walk(Game.DOWN, 1);
		assertAt(3, 4, GameCanvas.findActorByKind(13, 0));
		Game.walk(Game.DOWN, 1);
		assertEquals(25, GameCanvas.getTile(3, 5));
		// The block that filled the hole is no longer among the active actors.
		assertEquals(2, GameCanvas.activeCount);
		Game.walk(Game.DOWN, 2);
		assertAt(3, 6, GameCanvas.player);
	}

	@Test
	public void anItemIsShownAndKept() throws Exception
	{
		Game.level(0);
		int lamp = Game.colour(GameCanvas.panelImage, 0, 4 * 24); // the lamp's row
		assertEquals(lamp, Game.pixel(150, 140));
		Game.placePlayer(5, 6);
		Game.walk(Game.RIGHT, 1);
		assertTrue(GameCanvas.hasItem(4));
		Game.ticks(25);
		assertEquals(lamp, Game.pixel(88, 140));
		// While the dialog is open tick() skips play(), so the player's step waits and ends only
		// in the ticks after SELECT closes it.
		Game.press(Game.SELECT);
		Game.ticks(6);
		assertAt(6, 6, GameCanvas.player);
	}

	@Test
	public void theLampLightsTheDarkFloorAroundItsHolder() throws Exception
	{
		Game.level(0);
		Game.placePlayer(5, 6);
		Game.walk(Game.RIGHT, 1);
		Game.closeDialog();
		Game.ticks(6);
		Game.walk(Game.LEFT, 1);
		Game.walk(Game.DOWN, 2);
		// With the holder at (5, 8) its own tile reads 15, a diagonal neighbour 16 and a tile two
		// rows down 17; two steps later the values at (5, 8) and (5, 10) swap.
		assertEquals(15, GameCanvas.getTile(5, 8));
		assertEquals(16, GameCanvas.getTile(6, 9));
		assertEquals(17, GameCanvas.getTile(5, 10));
		Game.walk(Game.DOWN, 2);
		assertEquals(17, GameCanvas.getTile(5, 8));
		assertEquals(15, GameCanvas.getTile(5, 10));
	}

	@Test
	public void spikesLoseThePlayerUnlessBootsAreHeld() throws Exception
	{
		Game.level(1);
		Game.placePlayer(9, 2);
		Game.walk(Game.RIGHT, 1);
		Game.ticks(25);
		assertEquals(6, GameCanvas.player.state);

		Game.level(1);
		Game.placePlayer(7, 2);
		Game.walk(Game.RIGHT, 1);
		// The step onto (8, 2) picks up an item, and its dialog must close and the step finish
		// before walking on.
		Game.closeDialog();
		Game.ticks(6);
		Game.walk(Game.RIGHT, 2);
		Game.ticks(25);
		assertAt(10, 2, GameCanvas.player);
		assertTrue(GameCanvas.player.state < 5);
	}

	@Test
	public void crumblingFloorGivesWayAndTheLedgeDropsThePlayer() throws Exception
	{
		Game.level(1);
		Game.placePlayer(11, 2);
		Game.walk(Game.RIGHT, 2);
		assertEquals(24, GameCanvas.getTile(12, 2));
		Game.walk(Game.LEFT, 1);
		Game.walk(Game.RIGHT, 1);
		// The first crossing turned (12, 2) to 24 and the second to 26, and stepping back onto 26
		// loses the player.
		assertEquals(26, GameCanvas.getTile(12, 2));
		Game.walk(Game.LEFT, 1);
		Game.ticks(25);
		assertEquals(6, GameCanvas.player.state);

		Game.level(1);
		Game.placePlayer(17, 3);
		Game.walk(Game.DOWN, 1);
		Game.ticks(4);
		assertAt(17, 5, GameCanvas.player);
		// The drop from (17, 3) landed two rows down, and UP does not take the player back over
		// the ledge.
		Game.walk(Game.UP, 1);
		Game.ticks(4);
		assertAt(17, 5, GameCanvas.player);

		Game.placePlayer(15, 3);
		Game.walk(Game.DOWN, 1);
		Game.ticks(25);
		assertAt(15, 5, GameCanvas.player);
		assertEquals(6, GameCanvas.player.state);
	}

	@Test
	public void theTunnelHidesTheSlideCarriesAndTheBridgeKeepsSides() throws Exception
	{
		Game.level(1);
		Game.placePlayer(17, 5);
		Game.walk(Game.DOWN, 1);
		assertFalse(GameCanvas.player.visible);
		Game.ticks(20);
		assertAt(17, 9, GameCanvas.player);
		assertTrue(GameCanvas.player.visible);
		Game.walk(Game.DOWN, 1);
		assertAt(17, 10, GameCanvas.player);
		Game.walk(Game.DOWN, 1);
		Game.ticks(14);
		assertAt(17, 13, GameCanvas.player);

		// the walker goes up and down under the bridge while the player stands on it
		Game.placePlayer(14, 13);
		Game.walk(Game.LEFT, 2);
		assertTrue(GameCanvas.player.side);
		GridActor walker = GameCanvas.findActorByKind(17, 0);
		boolean under = false;
		for (int i = 0; i < 60; i++)
		{
			Game.ticks(1);
			under |= walker.tileX == 12 && walker.tileY == 13;
		}
		assertTrue(under);
		assertTrue(GameCanvas.player.state < 5);
	}

	@Test
	public void aHeldSwitchOpensWhilePressedAndAOneShotOneStays() throws Exception
	{
		Game.level(1);
		Game.walk(Game.DOWN, 2);
		// The switch under the player sets (6, 2) to 5, and stepping off sets it back to 1.
		assertEquals(5, GameCanvas.getTile(6, 2));
		Game.walk(Game.UP, 2);
		assertEquals(1, GameCanvas.getTile(6, 2));
		// the block pushed onto the switch holds it
		Game.walk(Game.RIGHT, 2);
		Game.walk(Game.DOWN, 1);
		Game.walk(Game.LEFT, 1);
		Game.walk(Game.UP, 1);
		Game.walk(Game.LEFT, 1);
		Game.walk(Game.DOWN, 1);
		assertAt(2, 4, GameCanvas.findActorByKind(13, 0));
		Game.walk(Game.UP, 1);
		assertEquals(5, GameCanvas.getTile(6, 2));

		Game.placePlayer(6, 13);
		Game.walk(Game.DOWN, 1);
		assertEquals(5, GameCanvas.getTile(2, 13));
		Game.walk(Game.UP, 1);
		assertEquals(5, GameCanvas.getTile(2, 13));
	}

	@Test
	public void walkersTurnTheirOwnWayAndLoseThePlayer() throws Exception
	{
		Game.level(1);
		GridActor[] walkers = { GameCanvas.findActorByKind(17, 0), GameCanvas.findActorByKind(18, 0), GameCanvas.findActorByKind(19, 0) };
		String[] turns = { "2", "3", "1" };
		for (int t = 0; t < 40; t++)
		{
			Game.ticks(1);
			// A digit is added only when the direction differs from the last one recorded, so each
			// string lists headings in order: 0 up, 1 right, 2 down, 3 left.
			for (int i = 0; i < 3; i++)
				if (!turns[i].endsWith("" + walkers[i].direction))
					turns[i] += walkers[i].direction;
		}
		assertArrayEquals(new String[] { "20", "3210", "1230" }, turns);

		Game.placePlayer(12, 11);
		Game.ticks(40);
		assertEquals(6, GameCanvas.player.state);
	}

	@Test
	public void theDoorLoadsItsLevel() throws Exception
	{
		Game.level(1);
		Game.placePlayer(1, 13);
		Game.walk(Game.UP, 1);
		assertEquals(51, GameCanvas.getTile(10, 2));
		assertAt(2, 2, GameCanvas.player);
		assertTrue(GameCanvas.hasChaser);
	}

	@Test
	public void linksOfEachModeAndTheirChain() throws Exception
	{
		Game.level(2);
		Game.placePlayer(5, 3);
		Game.press(Game.RIGHT);
		Game.ticks(5);
		assertAt(10, 2, GameCanvas.player); // mode 0 to a link whose way out is walled
		Game.ticks(1);
		assertAt(12, 6, GameCanvas.player); // its chain, mode 2
		Game.ticks(7);
		assertAt(12, 7, GameCanvas.player);
		assertTrue(GameCanvas.player.visible);

		Game.walk(Game.DOWN, 2); // mode 1, to a tile
		assertAt(2, 11, GameCanvas.player);
		Game.walk(Game.RIGHT, 1); // dropped during the sequence
		// tick() clears the key queue while an actor is selected, so the press above never reached
		// handleKey; six ticks let the sequence end.
		Game.ticks(6);
		Game.walk(Game.RIGHT, 1);
		assertAt(3, 11, GameCanvas.player);
	}

	@Test
	public void theChaserStealsAnItemAndGivesItBackWhenCaught() throws Exception
	{
		Game.level(2);
		Game.walk(Game.RIGHT, 1);
		Game.closeDialog();
		Game.ticks(6);
		GridActor chaser = GameCanvas.chaserActor;
		chaser.placeAt(4, 2, 3);
		chaser.startPause(40);
		Game.walk(Game.RIGHT, 1);
		assertFalse(GameCanvas.hasItem(5));
		// target now holds the stolen item 5, and play() steps a chaser toward the player only
		// while its target is -1.
		assertEquals(5, chaser.target);
		Game.ticks(70);
		assertAt(5, 5, chaser);

		Game.walk(Game.RIGHT, 1);
		Game.walk(Game.DOWN, 3);
		assertTrue(GameCanvas.hasItem(5));
		Game.ticks(5);
		// Catching the chaser gives item 5 back, and removeActor clears hasChaser when the chaser
		// leaves the active actors.
		assertFalse(GameCanvas.hasChaser);
	}

	@Test
	public void theExitSavesTheNextLevelAndTheLastEndsTheGame() throws Exception
	{
		Game.level(0);
		Game.placePlayer(8, 11);
		Game.walk(Game.RIGHT, 1);
		assertEquals(1, SoundManager.loadRecord(0)[0]);
		Game.closeDialog();
		// finishLevel already raised the level, so the dialog's choice 8, Restart level, loads
		// level 1.
		assertEquals(37, GameCanvas.getTile(17, 4));

		Game.level(2);
		Game.placePlayer(6, 11);
		Game.walk(Game.RIGHT, 1);
		Game.closeDialog();
		assertArrayEquals(Game.titleOptions(), OptionMenu.options);
		// Level 2 is the last of LEVEL_COUNT 3, so finishLevel saves nothing and its dialog's
		// choice 9 returns to the title.
		assertEquals(1, SoundManager.loadRecord(0)[0]);
	}

	@Test
	public void aLostPlayerRetriesOrQuits() throws Exception
	{
		Game.level(1);
		Game.placePlayer(9, 2);
		Game.walk(Game.RIGHT, 1);
		Game.ticks(25);
		// The lost dialog offers 11 then 12, and SELECT takes the first, reloading level 1 at its
		// start.
		Game.closeDialog(); // Retry
		assertAt(2, 2, GameCanvas.player);
		assertEquals(0, GameCanvas.player.state);

		Game.closeDialog(); // the intro
		Game.placePlayer(9, 2);
		Game.walk(Game.RIGHT, 1);
		Game.ticks(50);
		Game.press(Game.RIGHT_SOFT); // Quit
		assertArrayEquals(Game.titleOptions(), OptionMenu.options);
	}
}
