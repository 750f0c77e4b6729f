/*
 * A bobbing sprite that rises, then sinks, and removes itself from the game's puffs list; setGame
 * must run before construction.
 */
package unnamed;

public class Puff {
	
	public static CavemanCanvas g;
	
	public int posX;
	public int posY;
	
	public int phase;
	public byte state;
	
	public static void setGame(CavemanCanvas g)
	{
		Puff.g = g;
	}
	
	public Puff(int x, int y)
	{
		posX = x*g.tileWidth;
		posY = y*g.tileHeight;
		
		phase = 0;
		
		state = 1;
	}

	public void animate()
	{
		if (state == 1)
		{
			posY -= 3;
			phase += 3;
			
			// Two rising calls take phase 0→3→6.
			if (phase >= 6)
				state = 6;
		} else
		{
			posY += 3;
			phase -= 3;
			
			// Sinking takes three calls, 6→3→0→-3, before removal.
			if (phase < 0)
				g.puffs.removeElement(this);
		}
	}

}
