/*
 * Stand-in for the Nokia sound API, which no package registry serves. It holds only what
 * SoundManager calls and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
	}

	public void stop()
	{
	}
}
