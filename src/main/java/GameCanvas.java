import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the game state. The state is static because the actors reach it directly; the
 * instance owns the thread and the MIDlet. Menus and dialogs draw only what changed into the back
 * buffer, over the scene or the title, which stays as it was drawn.
 */
public class GameCanvas extends Canvas implements Runnable
{
	static final int LEVEL_COUNT = 3;
	
	private static final int MODE_TITLE = 0;
	private static final int MODE_PLAY = 1;
	private static final int MODE_PAUSE = 2;
	private static final int MODE_DIALOG = 3;
	
	// indexed by direction: 0 up, 1 right, 2 down, 3 left, as in GridActor
	private static final int[] DIRECTION_X = { 0, 1, 0, -1 };
	private static final int[] DIRECTION_Y = { -1, 0, 1, 0 };
	private static final int[] DIRECTION_KEYS = { 10, 13, 11, 12 };
	
	public static Image panelImage;
	public static Image titleImage;
	private static Image tileImage;
	private static String[] labels;
	private static Image screenImage; // the back buffer
	private static Graphics screen;
	
	public static GridActor player;
	public static GridActor chaserActor;
	public static GridActor selectedActor;
	public static boolean hasChaser;
	public static boolean lockMoves;
	public static GridActor[] activeActors;
	public static int activeCount;
	private static GridActor[] staticActors;
	private static int staticCount;
	private static GridActor[] levelActors; // every actor in level order
	private static int updateIndex;
	
	private static byte[] map;
	private static int mapWidth;
	private static int mapHeight;
	private static int level;
	private static int savedLevel = 0;
	private static int chaserStartX;
	private static int chaserStartY;
	
	private static int[] inventory = new int[10];
	private static int itemCount;
	
	private static GridActor focus;
	private static int viewX; // the top left pixel of the view
	private static int viewY;
	private static int shakeTicks;
	private static int shakePixels;
	
	private static int mode;
	private static int afterDialog; // the label index chosen when a dialog closes
	
	private PhantomMansion midlet;
	private boolean running;
	
	public GameCanvas(PhantomMansion midlet, Display display)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		Image cursorImage = null;
		Image[] dialogImages = new Image[1];
		try
		{
			labels = ResourceReader.readStrings("/text");
			SoundManager.loadSounds(ResourceReader.readStrings("/sounds"));
			ResourceReader reader = ResourceReader.open("/images");
			tileImage = reader.readImage();
			panelImage = reader.readImage();
			titleImage = reader.readImage();
			cursorImage = reader.readImage();
			dialogImages[0] = reader.readImage();
			reader.close();
		}
		catch (IOException e)
		{
		}
		screenImage = Image.createImage(176, 208);
		screen = screenImage.getGraphics();
		TextRenderer renderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFFFF);
		DialogBox.init(renderer, labels, dialogImages, panelImage);
		OptionMenu.initialize(renderer, labels, cursorImage);
		
		// the record holds the level reached and the sound setting
		byte[] record = SoundManager.loadRecord(0);
		if (record != null)
		{
			savedLevel = record[0];
			SoundManager.setVolume(record[1]);
		}
		showTitle();
		
		running = true;
		new Thread(this).start();
	}
	
	public void run()
	{
		while (running)
		{
			tick();
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	public void stopThread()
	{
		running = false;
	}
	
	public void pauseGame()
	{
		SoundManager.stopSound();
		if (mode == MODE_PLAY)
			showPause();
	}
	
	protected void keyPressed(int keyCode)
	{
		SoundManager.keyPressed(keyCode);
	}
	
	protected void keyReleased(int keyCode)
	{
		SoundManager.keyReleased(keyCode);
	}
	
	public void paint(Graphics g)
	{
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	void tick()
	{
		if (mode == MODE_PLAY && selectedActor != null)
			SoundManager.clearQueue(); // keys pressed during the selected actor's sequence are dropped
		
		// a key that changes the mode leaves the rest for the new mode
		int keyMode = mode;
		while (mode == keyMode && SoundManager.hasQueued())
			handleKey(SoundManager.dequeue());
		
		resetScreen();
		switch (mode)
		{
		case MODE_TITLE:
		case MODE_PAUSE:
			if (OptionMenu.animate())
				OptionMenu.paint(screen);
			break;
		case MODE_DIALOG:
			if (DialogBox.update())
				DialogBox.paint(screen);
			break;
		case MODE_PLAY:
			play();
			break;
		}
	}
	
	private void handleKey(int key)
	{
		int choice = -1;
		switch (mode)
		{
		case MODE_TITLE:
		case MODE_PAUSE:
			choice = OptionMenu.handleKey(key);
			break;
		case MODE_DIALOG:
			choice = DialogBox.handleKey(key);
			if (choice == -2)
				choice = afterDialog;
			break;
		case MODE_PLAY:
			if (key == 15 || key == 16)
				showPause();
			else if (key >= 10 && key <= 13 && (player.state == 0 || player.state == 1))
			{
				int dir = 0;
				while (DIRECTION_KEYS[dir] != key)
					dir++;
				if (!tryMoveActor(player, dir))
				{
					player.setDirection(dir);
					player.startStrain();
				}
			}
			break;
		}
		if (choice >= 0)
			choose(choice);
	}
	
	// acts on a chosen label index, from a menu or a dialog
	private void choose(int choice)
	{
		switch (choice)
		{
		case 1: // New game
			loadLevel(0);
			break;
		case 2: // Continue
			loadLevel(savedLevel);
			break;
		case 3: // Sound: on
		case 4: // Sound: off
			SoundManager.setVolume(choice == 3 ? 0 : 1);
			OptionMenu.replaceOption(choice == 3 ? 4 : 3);
			saveRecord();
			break;
		case 5: // Help
			openDialog(labels[17], 208, false, 9);
			break;
		case 6: // Exit
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			break;
		case 7: // Resume
		case 14: // Back
			mode = MODE_PLAY;
			break;
		case 8: // Restart level
		case 11: // Retry
			loadLevel(level);
			break;
		case 9: // Main menu
		case 12: // Quit
			showTitle();
			break;
		}
	}
	
	private static void showTitle()
	{
		resetScreen();
		screen.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		OptionMenu.show(124, true, 0, new int[] { 1, 2, soundLabel(), 5, 6 }, 13, 6, true);
		mode = MODE_TITLE;
	}
	
	private static void showPause()
	{
		OptionMenu.show(108, true, 10, new int[] { 7, 8, soundLabel(), 9 }, 13, 14, true);
		mode = MODE_PAUSE;
	}
	
	private static int soundLabel()
	{
		return SoundManager.soundOn == 1 ? 3 : 4;
	}
	
	private static void saveRecord()
	{
		SoundManager.saveRecord(0, new byte[] { (byte) savedLevel, (byte) SoundManager.soundOn });
	}
	
	private static void openDialog(String text, int height, boolean sliding, int after)
	{
		DialogBox.open(text, height, true, sliding);
		afterDialog = after;
		mode = MODE_DIALOG;
	}
	
	private static void resetScreen()
	{
		screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
		screen.setClip(0, 0, 176, 208);
	}
	
	private void play()
	{
		lockMoves = SoundManager.isKeyHeld(DIRECTION_KEYS[player.direction]);
		
		// removeActor and loadLevel move updateIndex, so that no actor is skipped or repeated
		for (updateIndex = 0; updateIndex < activeCount; updateIndex++)
			activeActors[updateIndex].update();
		
		if (hasChaser && chaserActor.state == 0 && chaserActor.target == -1)
		{
			// the chaser steps toward the player along the axis with the larger distance
			int dx = player.tileX - chaserActor.tileX;
			int dy = player.tileY - chaserActor.tileY;
			int dir = dx * dx > dy * dy ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0);
			if (!tryMoveActor(chaserActor, dir))
				chaserActor.startPause(12);
		}
		
		viewX += clamp(clampViewX(focus.pixelX + 12 - 88) - viewX, -6, 6);
		viewY += clamp(clampViewY(focus.pixelY + 12 - 104) - viewY, -6, 6);
		if (shakeTicks > 0)
			shakeTicks--;
		drawScene();
		
		if (mode == MODE_PLAY && player.state == 6)
		{
			DialogBox.openWithChoices(labels[19], 80, true, true, new int[] { 11, 12 });
			mode = MODE_DIALOG;
		}
	}
	
	private static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}
	
	private static int clampViewX(int x)
	{
		return clamp(x, 0, mapWidth * 24 - 176);
	}
	
	private static int clampViewY(int y)
	{
		return clamp(y, 0, mapHeight * 24 - 208);
	}
	
	private static void drawScene()
	{
		resetScreen();
		screen.setColor(0);
		screen.fillRect(0, 0, 176, 208);
		int shake = shakeTicks == 0 ? 0 : (shakeTicks & 1) == 0 ? shakePixels : -shakePixels;
		screen.translate(shake - viewX, -viewY);
		for (int y = viewY / 24; y <= (viewY + 207) / 24; y++)
		{
			for (int x = viewX / 24; x <= (viewX + 175) / 24; x++)
			{
				screen.setClip(x * 24, y * 24, 24, 24);
				screen.drawImage(tileImage, x * 24, (y - getTile(x, y)) * 24, Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int i = 0; i < staticCount; i++)
			staticActors[i].draw(screen);
		for (int i = 0; i < activeCount; i++)
			if (!activeActors[i].highlighted)
				activeActors[i].draw(screen);
		for (int i = 0; i < activeCount; i++)
			if (activeActors[i].highlighted)
				activeActors[i].draw(screen);
		resetScreen();
	}
	
	/**
	 * Entry n of /levels: width, height, the tiles row by row, the actor count, 8 bytes per actor
	 * (kind, x, y, direction, progress, counter, delay, target), then the intro text.
	 */
	public static void loadLevel(int n)
	{
		String intro = "";
		try
		{
			ResourceReader reader = ResourceReader.open("/levels");
			reader.skipEntries(n);
			reader.readInt();
			mapWidth = reader.readByte();
			mapHeight = reader.readByte();
			map = new byte[mapWidth * mapHeight];
			reader.readFully(map);
			
			int count = reader.readByte();
			levelActors = new GridActor[count];
			activeActors = new GridActor[count];
			staticActors = new GridActor[count];
			activeCount = 0;
			staticCount = 0;
			hasChaser = false;
			for (int i = 0; i < count; i++)
			{
				int kind = reader.readByte();
				int x = reader.readByte();
				int y = reader.readByte();
				GridActor actor = new GridActor(i);
				actor.setup(x, y, reader.readByte(), kind);
				actor.progress = reader.readByte();
				actor.counter = reader.readByte();
				actor.delay = reader.readByte();
				actor.target = reader.readByte();
				levelActors[i] = actor;
				if (kind >= 10 && kind <= 12)
					staticActors[staticCount++] = actor;
				else
					activeActors[activeCount++] = actor;
				if (kind == 15)
					player = actor;
				if (kind == 16)
				{
					chaserActor = actor;
					hasChaser = true;
					chaserStartX = x;
					chaserStartY = y;
				}
			}
			intro = reader.readUTF();
			reader.close();
		}
		catch (IOException e)
		{
		}
		level = n;
		updateIndex = activeCount; // an update loop under way stops with the old level
		itemCount = 0;
		selectedActor = null;
		shakeTicks = 0;
		SoundManager.flushQueue();
		focus = player;
		viewX = clampViewX(player.pixelX + 12 - 88);
		viewY = clampViewY(player.pixelY + 12 - 104);
		mode = MODE_PLAY;
		if (intro.length() > 0)
		{
			drawScene();
			openDialog(intro, 80, true, 7);
		}
	}
	
	public static int getTile(int x, int y)
	{
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return 0;
		return map[y * mapWidth + x];
	}
	
	public static void setTile(int x, int y, int tile)
	{
		map[y * mapWidth + x] = (byte) tile;
	}
	
	public static void setTileIf(int x, int y, int from, int to)
	{
		if (getTile(x, y) == from)
			setTile(x, y, to);
	}
	
	public static void setTilesAround(int x, int y, int from, int to)
	{
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++)
				if (dx != 0 || dy != 0)
					setTileIf(x + dx, y + dy, from, to);
	}
	
	// the side a mover has on a tile: 60..62 are the upper floor, and the bridge (63) keeps it
	private static boolean sideOn(int tile, boolean side)
	{
		return tile == 63 ? side : tile >= 60;
	}
	
	/**
	 * Below 4 is wall. The player passes items, the chaser and the walkers, and they pass the
	 * player.
	 */
	public static boolean canMoveTo(int x, int y, int kind, int dir, boolean side)
	{
		x += DIRECTION_X[dir];
		y += DIRECTION_Y[dir];
		int tile = getTile(x, y);
		if (tile < 4)
			return false;
		side = sideOn(tile, side);
		for (int i = 0; i < activeCount; i++)
		{
			GridActor actor = activeActors[i];
			if (kind == 15 && (actor.kind <= 9 || actor.kind >= 16))
				continue;
			if (kind >= 16 && actor.kind == 15)
				continue;
			if (actor.collidesAt(x, y, side, dir))
				return false;
		}
		return true;
	}
	
	public static boolean tryMoveActor(GridActor actor, int dir)
	{
		int x = actor.tileX + DIRECTION_X[dir];
		int y = actor.tileY + DIRECTION_Y[dir];
		boolean pushing = false;
		if (actor.kind == 15)
		{
			for (int i = 0; i < activeCount; i++)
			{
				GridActor block = activeActors[i];
				if ((block.kind == 13 || block.kind == 14) && block.state == 0 && block.tileX == x && block.tileY == y)
					pushing = tryMoveActor(block, dir);
			}
		}
		if (!canMoveTo(actor.tileX, actor.tileY, actor.kind, dir, actor.wasSide))
			return false;
		int tile = getTile(x, y);
		actor.startMove(dir, tile, sideOn(tile, actor.wasSide), pushing);
		return true;
	}
	
	// moves without a check, as through a tunnel
	public static void moveActor(GridActor actor, int dir)
	{
		int tile = getTile(actor.tileX + DIRECTION_X[dir], actor.tileY + DIRECTION_Y[dir]);
		actor.startMove(dir, tile, sideOn(tile, actor.wasSide), false);
	}
	
	public static GridActor findStaticActorAt(int x, int y)
	{
		for (int i = 0; i < staticCount; i++)
			if (staticActors[i].tileX == x && staticActors[i].tileY == y)
				return staticActors[i];
		return null;
	}
	
	public static GridActor findActorByKind(int kind, int n)
	{
		for (int i = 0; i < levelActors.length; i++)
			if (levelActors[i].kind == kind && n-- == 0)
				return levelActors[i];
		return null;
	}
	
	public static void removeActor(int id)
	{
		for (int i = 0; i < activeCount; i++)
		{
			if (activeActors[i].id == id)
			{
				if (activeActors[i] == chaserActor)
					hasChaser = false;
				activeCount--;
				System.arraycopy(activeActors, i + 1, activeActors, i, activeCount - i);
				if (i <= updateIndex)
					updateIndex--;
				return;
			}
		}
	}
	
	public static void addItem(int item)
	{
		inventory[itemCount++] = item;
	}
	
	public static boolean hasItem(int item)
	{
		for (int i = 0; i < itemCount; i++)
			if (inventory[i] == item)
				return true;
		return false;
	}
	
	// takes the newest item, or -1 when there is none
	public static int popInventory()
	{
		if (itemCount == 0)
			return -1;
		return inventory[--itemCount];
	}
	
	// an item (kind 0..9) is picked up
	public static void applyTrigger(GridActor actor)
	{
		if (actor.kind <= 9)
		{
			addItem(actor.kind);
			removeActor(actor.id);
			openDialog("@" + actor.kind + "~" + labels[18], 80, true, 7);
		}
	}
	
	// a switch is pressed: its tile (counter, delay) becomes target
	public static void pressSwitch(GridActor actor)
	{
		setTile(actor.counter, actor.delay, actor.target);
	}
	
	// a switch is released: its tile (counter, delay) becomes progress
	public static void releaseSwitch(GridActor actor)
	{
		setTile(actor.counter, actor.delay, actor.progress);
	}
	
	public static void centerOn(GridActor actor)
	{
		focus = actor;
	}
	
	public static void clearFocus(GridActor actor)
	{
		if (focus == actor)
			focus = player;
	}
	
	public static void scrollTo(int x, int y, int dx, int dy)
	{
		viewX = clampViewX(x * 24 + dx - 88);
		viewY = clampViewY(y * 24 + dy - 104);
	}
	
	public static void setShake(int ticks, int pixels)
	{
		shakeTicks = ticks;
		shakePixels = pixels;
	}
	
	public static void finishLevel()
	{
		level++;
		if (level < LEVEL_COUNT)
		{
			savedLevel = level;
			saveRecord();
			openDialog(labels[20], 80, true, 8);
		}
		else
			openDialog(labels[21], 80, true, 9);
	}
	
	// the chaser goes back to its start tile, keeping the item it holds
	public static void returnChaser()
	{
		chaserActor.placeAt(chaserStartX, chaserStartY, chaserActor.direction);
	}
}
