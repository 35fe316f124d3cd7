/*
 * Draws text in one font and color either through the platform drawString or glyph by glyph, and
 * measures and wraps text to match the glyph-by-glyph spacing. drawChars advances each glyph but a
 * space by its width plus one pixel, and drawAligned and wrapText count that extra pixel too, so
 * lines wrapped here fit when drawn with drawAligned.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private Font font;
    public final int color;
    /**
     * When set, lineOffsets[i] moves character i down that many pixels in drawChars; it must then
     * be at least as long as the drawn text, and being static it applies to every renderer.
     */
    public static int[] lineOffsets = null;
    public final int spaceWidth;
    public final int wideCharWidth;
    public final int lineHeight;
    /**
     * The anchors that need the text size. Any other anchor draws at x, y as given.
     */
    private static int alignMask = Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM;

    public TextRenderer(Font font, int color) {
        this.font = font;
        this.color = color;
        this.spaceWidth = font.charWidth(' ');
        this.wideCharWidth = font.charWidth('W');
        this.lineHeight = font.getHeight();
    }

    public int charWidth(char c) {
        return this.font.charWidth(c);
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return this.font.charsWidth(chars, offset, length);
    }

    private void drawChars(Graphics g, char[] chars, int x, int y) {
        g.setFont(this.font);
        g.setColor(this.color);

        int count = chars.length;
        int lineOffset = 0;

        for (int i = 0; i < count; i++) {
            char c = chars[i];

            if (lineOffsets != null) {
                lineOffset = lineOffsets[i];
            }

            // A space advances spaceWidth with no extra pixel.
            if (c == ' ') {
                x += this.spaceWidth;

            } else {
                int width = this.font.charWidth(c);
                g.drawChar(c, x, y + lineOffset, Graphics.TOP | Graphics.LEFT);
                x += width + 1;
            }
        }
    }

    /**
     * Example: two glyphs of widths 6 and 7 measure 13 + 2 = 15; with RIGHT at x 100 drawing
     * starts at 85, with HCENTER at 93. BOTTOM raises y by a full lineHeight and VCENTER by half;
     * RIGHT wins over HCENTER and BOTTOM over VCENTER.
     */
    public void drawAligned(Graphics g, char[] chars, int x, int y, int anchor) {
        if ((anchor & alignMask) > 0) {
            int width = charsWidth(chars, 0, chars.length);
            // drawChars adds one pixel to each glyph but a space, as wrapText measures.
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] != ' ') {
                    width++;
                }
            }

            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else {
                if ((anchor & Graphics.HCENTER) > 0) {
                    x -= width / 2;
                }
            }

            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= this.lineHeight;
            } else {
                if ((anchor & Graphics.VCENTER) > 0) {
                    y -= this.lineHeight / 2;
                }
            }
        }

        drawChars(g, chars, x, y);
    }

    /**
     * Uses the font's own spacing, so its widths differ from drawAligned by one pixel per
     * non-space glyph.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        g.setColor(this.color);

        g.drawString(text, x, y, anchor);
    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    // Splits text into lines no wider than maxWidth; '\n' and '~' force a line break
    public String[] wrapText(String text, int maxWidth) {
        // Starts with room for 10 lines and grows by 5 when full; the result is trimmed to the
        // lines made.
        String[] lines = new String[10];
        int lineCount = 0;

        char[] textChars = text.toCharArray();
        int charIndex = 0;
        boolean done = false;
        int splitPoint = 0;
        int startIndex = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        boolean flush = false;

        // splitPoint marks the last space or break, startIndex the start of the current line,
        // lineWidth its width and wordWidth the width since the last space. Example with maxWidth
        // 20, glyphs 4 wide plus 1 and spaceWidth 3: "ab cde" overflows at d with lineWidth 23,
        // emits "ab" and starts the next line at c with width 10; the last character then emits
        // "cde".
        while (!done) {
            char c = textChars[charIndex];

            if (c != '\n' && c != '~') {
                if (c == ' ') {
                    lineWidth += spaceWidth;
                    wordWidth = 0;

                    splitPoint = charIndex;
                } else {
                    int charWidth = charWidth(c) + 1;
                    wordWidth += charWidth;
                    lineWidth += charWidth;

                    if (lineWidth > maxWidth) {
                        flush = true;
                    }
                }
            } else {
                wordWidth = 0;
                splitPoint = charIndex;
                flush = true;
            }

            // The last character always ends the text, taking everything still pending from
            // startIndex to the end.
            if (charIndex == textChars.length - 1) {
                splitPoint = charIndex + 1;
                flush = true;
                done = true;
            }

            if (flush) {
                if (lineCount >= lines.length) {
                    int newSize = lines.length + 5;
                    String[] newArray = new String[newSize];
                    for (int i = lines.length; --i >= 0; ) {
                        newArray[i] = lines[i];
                    }
                    lines = newArray;
                }

                // An overflow with no break point since the line start cuts the word at the
                // current character. A break character at the line start ends an empty line.
                boolean carry = (splitPoint <= startIndex && c != '\n' && c != '~');
                if (carry) {
                    splitPoint = charIndex;
                }

                lines[lineCount] = new String(textChars, startIndex, splitPoint - startIndex);

                if (carry) {
                    // The cut character starts the new line, along with its width.
                    startIndex = splitPoint;
                    lineWidth = charWidth(c) + 1;
                } else {
                    // The space or break character is dropped, and the next line starts with the
                    // width of the word part after it.
                    startIndex = splitPoint + 1;
                    lineWidth = wordWidth;
                }

                flush = false;
                lineCount++;
            }

            charIndex++;
        }

        String[] resultLines = new String[lineCount];
        for (int j = lineCount; --j >= 0; ) {
            resultLines[j] = lines[j];
        }

        return resultLines;
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }
}
