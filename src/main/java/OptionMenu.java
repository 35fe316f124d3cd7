/*
 * Holds static state for a single menu panel at the bottom of a 176×208 screen. initialize must
 * run first, since show reads the renderer, labels and cursor size to place the rows and
 * precompute both cursor x positions per option. handleKey moves the selection or returns a label
 * index, and animate slides the panel up and reports whether a paint is pending. paint draws the
 * background, footer and labels once, then on later calls only erases the old cursor pair and
 * draws the new one; clearing drawn or backgroundDrawn forces that partial or full redraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionMenu
{
	private static final int SCREEN_WIDTH = 176;
	private static final int SCREEN_HEIGHT = 208;
	private static final int BACKGROUND_COLOR = 0xFF00003C;
	private static final int WHITE = 0xFFFFFFFF;

	public static Image cursorImage;
	public static TextRenderer renderer;
	
	public static int[] options;
	public static int optionCount;
	private static int[] leftPositions;
	private static int[] rightPositions;
	/**
	 * Top y of the cursors on the first option row; row n is rowHeight * n lower.
	 */
	private static int baseY;
	private static int centerIndex;
	private static int leftIndex;
	private static int rightIndex;

	private static boolean sliding;
	private static boolean bordered;
	private static int panelY;
	private static int panelHeight;
	
	private static int imageHeight;
	private static int imageWidth;
	private static int fontHeight;
	private static int rowHeight;
	private static int selected;
	/**
	 * Row whose cursors are currently on screen, so paint knows what to erase.
	 */
	private static int lastSelected;
	
	public static boolean drawn;
	private static String[] labels;
	public static boolean backgroundDrawn;
	
	// load resources
	public static void initialize(TextRenderer renderer, String[] labels, Image cursorImage)
	{
		OptionMenu.renderer = renderer;
		OptionMenu.labels = labels;
		OptionMenu.cursorImage = cursorImage;
		OptionMenu.imageWidth = cursorImage.getWidth();
		OptionMenu.imageHeight = cursorImage.getHeight();
		OptionMenu.fontHeight = renderer.getLineHeight();
		// Each row is the font height plus 2 px spacing.
		OptionMenu.rowHeight = fontHeight + 2;
	}
	
	/**
	 * The label arguments are indexes into labels. A negative centerLabel means no title row. A
	 * null options array means select returns leftLabel.
	 */
	public static void show(int height, boolean bordered, int centerLabel, int[] options, int leftLabel, int rightLabel, boolean slideUp)
	{
		OptionMenu.panelHeight = height;
		OptionMenu.bordered = bordered;
		OptionMenu.centerIndex = centerLabel;
		OptionMenu.options = options;
		OptionMenu.leftIndex = leftLabel;
		OptionMenu.rightIndex = rightLabel;
		OptionMenu.sliding = slideUp;

		// A sliding panel starts just below the screen; otherwise it starts at its final position.
		OptionMenu.panelY = SCREEN_HEIGHT;
		if (!slideUp)
			OptionMenu.panelY -= height;
		// Panel top plus 3 px padding, raised by half the cursor/font height difference to centre
		// the cursor on the text (subtraction binds before >>). Height 60, cursor 9, font 7 gives
		// 208 - 60 + 3 - 1 = 150. The title and border steps below mirror paint's y advances.
		OptionMenu.baseY = SCREEN_HEIGHT - height + 3 - (imageHeight - fontHeight >> 1);  
		if (centerLabel >= 0)
			baseY += 2 + rowHeight;
		if (bordered)
			baseY += 2;
		
		if (options != null)
		{
			optionCount = options.length;
			leftPositions = new int[optionCount];
			rightPositions = new int[optionCount];
			for (int i = optionCount; --i >= 0; )
			{
				// calculate ideal positions of the cursors for this option
				int stringWidth = renderer.stringWidth(labels[options[i]]) >> 1 /* divide by 2 */;
				// Cursors sit 3 px outside the centred label: label 40 wide with a 5 px cursor
				// gives left 88 - 28 = 60 and right 88 + 23 = 111, while the text spans 68 to 108.
				leftPositions[i] = (SCREEN_WIDTH >> 1) - (stringWidth + 2 + imageWidth + 1);
				rightPositions[i] = (SCREEN_WIDTH >> 1) + (stringWidth + 2 + 1);
			}
		}
		else
			optionCount = 0;
			
		backgroundDrawn = false;
		drawn = false;
		// Resetting both keeps paint from erasing at a row left over from the previous menu.
		lastSelected = 0;
		selected = 0;
	}
	
	/**
	 * Returns -1 when the key yields no choice; keys are ignored while the panel slides, and up
	 * and down wrap around the options.
	 */
	public static int handleKey(int keyPressIndex)
	{
		if (sliding)
			return -1;
			
		switch (keyPressIndex)
		{
			case 10: // up
				selected--;
				if (selected < 0)
					selected = optionCount - 1;
				drawn = false;
				return -1;
			case 11: // down
				selected++;
				if (selected >= optionCount)
					selected = 0;
				drawn = false;
				return -1;
				
			case 16:
				return rightIndex;
				
			case 14:
			case 15: // select
				if (options == null)
					return leftIndex;
				return options[selected];
		}
		return -1;
	}
		
	/**
	 * Replaces the current row's label and recomputes its cursor positions; any exception, such as
	 * when no options are shown, is ignored.
	 */
	public static void replaceOption(int newOption)
	{
		try
		{
			options[selected] = newOption;
			
			// recalculate the left and right coordinates of the cursor
			int stringWidth = renderer.stringWidth(labels[newOption]) >> 1 /* divide by 2 */;
			leftPositions[selected] = (SCREEN_WIDTH >> 1) - (stringWidth + 2 + imageWidth + 1);
			rightPositions[selected] = (SCREEN_WIDTH >> 1) + (stringWidth + 2 + 1);
			
			drawn = false;
			backgroundDrawn = false;
		}
		catch (Exception e)
		{
		}
	}
		
	/**
	 * Returns true while a paint is still needed.
	 */
	public static boolean animate()
	{
		if (sliding)
		{
			panelY -= 6;
			// With height 60 the panel reaches 148 on the tenth call but keeps sliding, because
			// only the eleventh call, going to 142, passes the test and clamps back to 148.
			if (panelY < SCREEN_HEIGHT - panelHeight)
			{
				panelY = SCREEN_HEIGHT - panelHeight;
				sliding = false;
			}
		}
		return !drawn;
	}

	public static void paint(Graphics g)
	{
		if (OptionMenu.drawn)
			return;					
		// backgroundDrawn stays false while sliding, so each frame refills the panel at its new
		// position.
		if (!OptionMenu.backgroundDrawn)
		{
			// if we haven't drawn this before, draw the panel background
				
			g.setClip(0, OptionMenu.panelY, SCREEN_WIDTH, OptionMenu.panelHeight);
			g.setColor(BACKGROUND_COLOR);
			g.fillRect(0, OptionMenu.panelY, SCREEN_WIDTH, OptionMenu.panelHeight);
			if (OptionMenu.bordered)
			{
				g.setColor(WHITE);
				g.drawRect(1, OptionMenu.panelY + 1, SCREEN_WIDTH - 3, OptionMenu.panelHeight - 3);
			}
		}
		// Returning before drawn is set keeps animate reporting true until the slide ends.
		if (OptionMenu.sliding)
			return;
			
		OptionMenu.drawn = true;
		if (!OptionMenu.backgroundDrawn)
		{
			OptionMenu.backgroundDrawn = true;
			// Footer boxes hug each soft-key label plus 2 px; they lie inside the panel's clip
			// once it has reached the bottom.
			int leftWidth = renderer.stringWidth(labels[leftIndex]) + 2;
			int rightWidth = renderer.stringWidth(labels[rightIndex]) + 2;
			int footerHeight = fontHeight + 2;
	
			// draw the static part of the footer
			int footerY = SCREEN_HEIGHT - footerHeight;
			g.setColor(BACKGROUND_COLOR);
			g.fillRect(0, footerY, leftWidth, footerHeight);
			g.fillRect(SCREEN_WIDTH - rightWidth, footerY, rightWidth, footerHeight);
	
			footerY++;
			renderer.drawText(g, labels[leftIndex], 1, footerY, Graphics.TOP | Graphics.LEFT);
			renderer.drawText(g, labels[rightIndex], SCREEN_WIDTH - 1, footerY, Graphics.TOP | Graphics.RIGHT);
			
			// draw the static part of the menu in the panel
			int y = OptionMenu.panelY + 3;
			if (OptionMenu.bordered)
				y += 2;
			if (OptionMenu.centerIndex >= 0)
			{
				renderer.drawText(g, labels[centerIndex], SCREEN_WIDTH >> 1, y, Graphics.TOP | Graphics.HCENTER);
				y += 2 + OptionMenu.rowHeight;
			}
			if (options != null)
			{
				for (int i = 0; i < OptionMenu.options.length; i++)
				{
					renderer.drawText(g, labels[options[i]], SCREEN_WIDTH >> 1, y, Graphics.TOP | Graphics.HCENTER);
					y += OptionMenu.rowHeight;
				}
			}
		}
		if (options == null)
			return;
			
		// draw the menu cursors
		g.setClip(0, OptionMenu.panelY, SCREEN_WIDTH, OptionMenu.panelHeight);
		g.setColor(BACKGROUND_COLOR);
		
		// clear the last selected
		int y = OptionMenu.baseY + OptionMenu.lastSelected * OptionMenu.rowHeight;
		g.fillRect(OptionMenu.leftPositions[OptionMenu.lastSelected], y, OptionMenu.imageWidth, OptionMenu.imageHeight);
		g.fillRect(OptionMenu.rightPositions[OptionMenu.lastSelected], y, OptionMenu.imageWidth, OptionMenu.imageHeight);
		
		// draw the new selected
		y = OptionMenu.baseY + OptionMenu.selected * OptionMenu.rowHeight;
		g.drawImage(OptionMenu.cursorImage, OptionMenu.leftPositions[OptionMenu.selected], y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(OptionMenu.cursorImage, OptionMenu.rightPositions[OptionMenu.selected], y, Graphics.TOP | Graphics.LEFT);
		
		OptionMenu.lastSelected = OptionMenu.selected;
	}
}
