/*
 * Reads a classpath resource as a DataInputStream with helpers for length-prefixed records: an int
 * count followed by UTF strings, or an int length followed by raw bytes, which can be turned into
 * an image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream
{
	boolean closed = false;
	private ResourceReader(InputStream is)
	{
		super(is);
	}
	
	/**
	 * Any exception while opening yields null.
	 */
	public static ResourceReader open(String resourceName)
	{
		ResourceReader reader = null;
		try
		{
			InputStream is = resourceName.getClass().getResourceAsStream(resourceName);
			System.gc();

			reader = new ResourceReader(is);
		}
		catch (Exception e)
		{
		}
		return reader;
	}
	
	public String[] readStringArray()
		throws IOException
	{
		int count = readInt();
		String[] values = new String[count];
		for (int i = 0; i < count; i++)
			values[i] = readUTF();
		return values;
	}
	
	public Image readImage()
		throws IOException
	{
		byte[] buffer = readBytes();
		return Image.createImage(buffer, 0, buffer.length);
	}
	
	public byte[] readBytes()
		throws IOException
	{
		byte[] buffer = new byte[readInt()];
		readFully(buffer);
		return buffer;
	}
	
	// reads in a single string resource and closes
	public static String[] readStrings(String resourceName)
		throws IOException
	{
		// Reads one string array from the start of the resource, then closes it.
		ResourceReader reader = ResourceReader.open(resourceName);
		String[] values = reader.readStringArray();
		reader.close();
		return values;
	}
	
	/**
	 * Discards numToSkip length-prefixed byte entries; zero or negative skips nothing.
	 */
	public void skipEntries(int numToSkip)
		throws IOException
	{
		for (int i = numToSkip; i > 0; i--)
			readBytes();
	}
}
