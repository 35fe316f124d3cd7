/*
 * Loads a bitmap font from one resource laid out as a skipped header byte, column count, cell
 * width and height, a UTF string of the font's characters, one width byte per character, then an
 * int-prefixed image. Characters are hashed into 16 buckets by their low four bits so a lookup
 * scans only one bucket. drawText uses textWidth to shift the start point for the anchor, then
 * drawChars clips to each glyph's cell and draws the whole sheet offset so only that glyph shows.
 * The static wavy and yOffsets fields change drawing for every font instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	// anchor bits that shift the text position
	private static int alignMask = Graphics.HCENTER | Graphics.VCENTER | 
														Graphics.RIGHT | Graphics.BOTTOM;

	/**
	 * Each bucket is a flat array of pairs (character, glyph index) for characters whose code ends
	 * in that bucket's number, e.g. 'A' (0x41) lands in bucket 1.
	 */
	private int[][] buckets = new int[16][];
	private Image fontImage;
	/**
	 * Top-left pixel of each glyph's cell, filled row by row: with 10 columns and 8×12 cells,
	 * glyph 13 sits at (24, 12).
	 */
	private short[] glyphX, glyphY;
	private byte[] charWidths;
	public final int spaceWidth;
	public final int charHeight;

	public static boolean wavy = false;
	/**
	 * When non-null, indexed by position in the drawn array, so it must be at least as long as any
	 * text drawn.
	 */
	public static int[] yOffsets = null;

	public BitmapFont(String path)
	{
		try
		{
			// load the font resource
			DataInputStream resource = new DataInputStream(getClass().getResourceAsStream(path));

			// compile the hash table
			resource.readByte();	// unused header byte
			byte columns = resource.readByte();
			byte fontWidth = resource.readByte();
			byte fontHeight = resource.readByte();
			charHeight = fontHeight;
			// The space advance is half the cell width, e.g. 8 gives 4.
			spaceWidth = fontWidth >> 1;
			char[] chars = resource.readUTF().toCharArray();
		
			int length = chars.length;
			glyphX   = new short[length];
			glyphY   = new short[length];
		
			// The first pass counts characters per bucket so each bucket can be sized exactly, two
			// ints per character.
			int[] indexes = new int[16];
			for (int i = 0; i < length; i++)
				indexes[chars[i] & 0xF]++;
			
			for (int i = 16; --i >= 0;)
				buckets[i] = new int[indexes[i] << 1];
				
			// Fresh counters serve as write positions, advancing by 2 per stored pair.
			indexes = new int[16];
				
			for (int i = 0; i < length; i++)
			{
				char currentChar = chars[i];
				glyphX[i] = (short) ((i % columns) * fontWidth);
				glyphY[i] = (short) ((i / columns) * fontHeight);
				int hashCode = currentChar & 0xF;
				buckets[hashCode][indexes[hashCode]] = currentChar;
				buckets[hashCode][indexes[hashCode] + 1] = i;
				indexes[hashCode] += 2;
			}
			
			// read the glyph widths		
			charWidths = new byte[length];
			resource.readFully(charWidths);
	
			// load font image		
			int imageLength = resource.readInt();
			byte[] fontData = new byte[imageLength];
			resource.readFully(fontData);
			fontImage = Image.createImage(fontData, 0, fontData.length);

			resource.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any read or image failure, including a missing resource, surfaces as an
			// IllegalArgumentException with no message.
			throw new IllegalArgumentException(); 
		}
	}
	
	public int charWidth(char c)
	{
		// Space needs no glyph; characters the font lacks measure 0.
		if (c == ' ')
			return spaceWidth;
		int index = findIndex(c);
		if (index == -1)
			return 0;
		return charWidths[index];
	}
	
	/**
	 * Adds a 1 px gap after each non-space character except the last and those the font lacks,
	 * which drawChars skips. Example: widths 5 and 6 give 12.
	 */
	public int textWidth(char[] chars, int offset, int length)
	{
		int width = 0;
		// i counts the characters left, so i == 0 marks the last one, which gets no trailing gap.
		for (int i = length; --i >= 0; offset++)
		{
			char c = chars[offset];
			width += charWidth(c);
			if (c != ' ' && i != 0 && findIndex(c) != -1)
				width++;
		}
		return width;
	}
	
	private void drawChars(Graphics g, char[] chars, int x, int y)
	{
		// clipRect only narrows the clip, so the saved clip is restored after every glyph;
		// otherwise the clips would shrink away.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		byte width;
		int length = chars.length;
		int yOffset = 0;
		// alternates between 0 and 1 per character when wavy
		int animFrame = 0;
		for (int i = 0; i < length; i++)
		{
			char c = chars[i];
			if (yOffsets != null)
				yOffset = yOffsets[i];
			if (c == ' ')
			{
				x += spaceWidth;
			}
			else
			{
				int index = findIndex(c);

				if (index == -1)
					continue;
				
				width = charWidths[index];
				
				// draw the glyph
				int iX = x;
				// With wavy set, every other character drops 1 px; skipped unknown characters do
				// not flip the phase, since continue bypasses the toggle.
				int iY = y + yOffset + animFrame;
				g.clipRect(iX, iY, width, charHeight);
				// The sheet is positioned so the glyph's cell lands at (iX, iY) and the clip hides
				// the rest.
				g.drawImage(fontImage, iX - glyphX[index], iY - glyphY[index], Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
						
				x += width + 1 /* space between letters */;
			}
			if (BitmapFont.wavy)
				animFrame = 1 - animFrame;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void drawText(Graphics g, char[] chars, int x, int y, int alignment)
	{
		// Top-left anchoring needs no width. With HCENTER, a 40 px text at x = 88 starts at 68.
		if ((alignment & alignMask) > 0)
		{
			int width = textWidth(chars, 0, chars.length);
			if ((alignment & Graphics.RIGHT) > 0)
				x -= width;
			else if ((alignment & Graphics.HCENTER) > 0)
				x -= width / 2;
				
			// BOTTOM treats y as the bottom of the character cell.
			if ((alignment & Graphics.BOTTOM) > 0)
				y -= charHeight;
			else if ((alignment & Graphics.VCENTER) > 0)
				y -= charHeight / 2;
		}

		drawChars(g, chars, x, y);
	}
	
	public void drawText(Graphics g, String string, int x, int y, int alignment)
	{
		drawText(g, string.toCharArray(), x, y, alignment);
	}
	
	private int findIndex(int key)
	{
		// Scans from the end, so if a character appears twice in the font string, its later glyph
		// wins; -1 means the font lacks it.
		int[] entry = buckets[key & 0xF];
		int index = -1;
		
		for (int i = entry.length - 2; i >= 0; i -= 2)
		{
			if (entry[i] == key)
			{
				index = entry[i + 1];
				break;
			}
		}
		return index;
	}
}
