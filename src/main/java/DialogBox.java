import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
	private static TextRenderer renderer;
	private static int lineHeight;
	
	private static int panelY;
	private static int height;
	private static boolean bordered;
	private static boolean sliding; // is the panel sliding?
	private static int bottomLimit;
	private static String[] lines;
	private static int lineIndex = 0;
	private static int[] choiceIndices; // the label indices returned when pressing the choice keys
	private static String[] labels;
	private static Image[] images;
	private static Image spriteSheet; // a reference to the spriteSheet (to draw the images)
	
	public static boolean drawn;
	private static int textAlign;
	
	public static void init(TextRenderer renderer,String[] labels,Image[] images,Image spriteSheet)
	{
		DialogBox.renderer=renderer;
		DialogBox.images=images;
		DialogBox.spriteSheet=spriteSheet;
		
		lineHeight=renderer.getLineHeight();
		DialogBox.labels=labels;
	}
	
	public static void openWithChoices(String text,int height,boolean bordered,boolean sliding,int[] choiceIndices)
	{
		open(text,height,bordered,sliding);
		// Must follow open, which resets choiceIndices to null.
		DialogBox.choiceIndices=choiceIndices;
	}
	
	public static void open(String text,int height,boolean bordered,boolean sliding)
	{
		// 176 less a 1px margin each side gives 174, or 170 with a border.
		int width=176-2;
		if(bordered) width-=2+2; // 2px border
		lines=renderer.wrapText(text,width);
		
		DialogBox.height=height;
		DialogBox.bordered=bordered;
		DialogBox.sliding=sliding;
		panelY=208;
		// A sliding panel starts just below the screen bottom and update raises it 6px per call.
		if(!sliding) panelY-=height;
		
		bottomLimit=208-(lineHeight+2);
		
		drawn=false;
		textAlign=0;
		lineIndex=0;
		choiceIndices=null;
	}

	/**
	 * Returns -1 to show the next page, -2 to close, -3 to ignore, else a choice's label index.
	 * Key 16 without choices closes even mid-text.
	 */
	public static int handleKey(int key)
	{
		boolean waitingForInput=lineIndex>=lines.length;
		
		if(key==15||key==14) // close this panel/go to the next line
		{
			if(waitingForInput)
			{
				// all text shown: close or return the first choice
				if(choiceIndices==null) return -2; // stop displaying this box
				return choiceIndices[0];
			} else
			{
				drawn=false;
				return -1; // display to the next bit
			}
		}
		else if(key==16)
		{
			if(choiceIndices==null) return -2; // stop displaying this box
			if(waitingForInput) return choiceIndices[1];
		}
		return -3; // do nothing
	}
	
	public static void paint(Graphics g)
	{
		if(drawn) return;
		
		g.setClip(0,panelY,176,height);
		
		g.setColor(0xff00003c);
		
		g.fillRect(0,panelY,176,height);
		if(bordered)
		{
			g.setColor(0xffffffff);
			
			g.drawRect(0+1,panelY+1,176-1-2,height-1-2);
		}
		
		if(sliding) return;
		
		// Once the non-sliding panel has been painted, later paint calls return early until open
		// or handleKey clears drawn, and update reports false meanwhile.
		drawn=true;
		
		int x=1,y=panelY+1,px2=176-1;
		if(bordered){ x+=2; y+=2; px2-=2; }
		
		// draw each line in turn, starting from the current one. '@' draws a tile of the sprite sheet, '#' draws one of the images, '$' stops until the next key press, '^' sets the alignment of the following lines (0 left, 1 centre, 2 right)
		
		boolean lastLine=false;
		while(lineIndex<lines.length)
		{
			String line=lines[lineIndex];
			char firstChar='\0';
			int row=1;
			if(line.length()>0) firstChar=line.charAt(0);
			if(firstChar=='@')
			{
				int sprite=Integer.parseInt(line.substring(1));
				row+=24;
				// Room is checked against bottomLimit, keeping content clear of the button strip
				// (lineHeight+2 tall at the bottom).
				if(row+y>bottomLimit) break; // out of room
				g.setClip(0,y,176,24);
				// The sheet is stacked in 24px rows; sprite 3 draws it 72px above y so that row
				// falls in the clip.
				g.drawImage(spriteSheet,176/2,y-sprite*24,Graphics.HCENTER|Graphics.TOP);
				g.setClip(0,panelY,176,height);
			}
			else if(firstChar=='#')
			{
				int image=Integer.parseInt(line.substring(1));
				row+=24;
				if(row+y>bottomLimit) break; // out of room
				g.drawImage(images[image],176/2,y,Graphics.HCENTER|Graphics.TOP);
			}
			else if(firstChar=='$') { lastLine=true; }
			else if(firstChar=='^')
			{
				// An alignment line takes no vertical space.
				textAlign=Character.digit(line.charAt(1),10); row=0;
			} else
			{
				row+=lineHeight;
				if(row+y>bottomLimit) break; // out of room
				if(firstChar!='\0')
				{
					switch(textAlign)
					{
					case 1:renderer.drawText(g,line,176/2,y,Graphics.HCENTER|Graphics.TOP);break;
					case 2:renderer.drawText(g,line,px2,y,Graphics.RIGHT|Graphics.TOP);break;
					default:renderer.drawText(g,line,x,y,Graphics.LEFT|Graphics.TOP);break;
					}
				}
			}
			
			// A line that ran out of room breaks before this, so it is not consumed and is drawn
			// first on the next page; a '$' line is consumed, then drawing stops.
			lineIndex++;
			if(lastLine) break;
			y+=row;
		}
		
		// draw the buttons
		String a=null,b=null;
		if(choiceIndices==null)
		{
			a=labels[15];
			if(lineIndex<lines.length) b=labels[16]; // if text remains, offer a choice to continue
		} else
		{
			if(lineIndex<lines.length) a=labels[15]; // if we're still beaming out text, only offer 'ok' to skip ahead. otherwise, both buttons
			else { a=labels[choiceIndices[0]]; b=labels[choiceIndices[1]]; }
		}
		int h=lineHeight+2;
		int py=208-h;
		g.setColor(0xff00003c);
		g.fillRect(0,py,renderer.stringWidth(a)+2,h);
		renderer.drawText(g,a,1,py+1,Graphics.LEFT|Graphics.TOP);
		
		if(b!=null)
		{
			renderer.drawText(g,b,176-1,py,Graphics.RIGHT|Graphics.TOP);
		}
	}
	
	public static boolean update()
	{
		if(sliding)
		{
			// slide the box up a bit
			panelY-=6;
			if(panelY<208-height)
			{
				panelY=208-height;
				sliding=false;
			}
		}
		return !drawn;
	}
}
