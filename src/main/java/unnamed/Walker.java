package unnamed;

// Grid cell codes: 0 boulder, 5 egg, 6 empty floor, 7 Fred (a falling boulder falls on into him),
// 15 boulder rolling sideways, 16 boulder falling, 17 cell reserved as a moving boulder's target.
public class Walker {
	
	/**
	 * Must be set through setGame before any Walker is built, since the constructor reads tile
	 * sizes and the grid from it.
	 */
	public static CavemanCanvas g;
	
	public int posX;
	public int posY;
	public int direction;
	
	/** Grid code of what moves: 0 boulder, 5 egg */
	public byte cell;
	
	public static void setGame(CavemanCanvas g)
	{
		Walker.g = g;
	}
	
	/**
	 * Moves one tile from (x, y) in direction dir. The target cell in that direction must exist,
	 * because it is not bounds-checked here.
	 */
	public Walker(int x, int y, int dir)
	{
		posX = x*g.tileWidth;
		posY = y*g.tileHeight;
		direction = dir;
		
		// Read before the switch overwrites this cell, so the boulder or egg can be written back
		// when it settles.
		cell = g.grid[x][y];
		
		// Paints the start tile as empty floor (sprite 6). The walker is then drawn as it moves.
		g.blockSprites[6].draw(g.levelGraphics, posX, posY);
		g.boulders.addElement(this);
		
		switch (dir) {
		case 2: // left
			g.grid[x][y] = 15;
			// Reserving the target as 17 stops another walker from claiming the same cell.
			g.grid[x-1][y] = 17;
			
			// The cell above is opening up. A boulder up-right that rests on a boulder or egg now
			// rolls left into it.
			if (y > 0 && (g.grid[x][y-1] == 6 || g.grid[x][y-1] == 15) && x < g.mapWidth-1 && g.grid[x+1][y-1] == 0 && (g.grid[x+1][y] == 0 || g.grid[x+1][y] == 5))
			{
				// spark continuation
				new Walker(x+1, y-1, 2); 
			}
			
			// The first 6-pixel step is taken here. step() keeps moving until the position is
			// aligned to a tile.
			posX -= 6;
			break;
		case 5:	// right
			g.grid[x][y] = 15;
			g.grid[x+1][y] = 17;

			if (y > 0 && (g.grid[x][y-1] == 6 || g.grid[x][y-1] == 15) && x > 0 && g.grid[x-1][y-1] == 0 && (g.grid[x-1][y] == 0 || g.grid[x-1][y] == 5))
			{
				// spark starting
				new Walker(x-1, y-1, 5);
			}

			posX += 6;
			break;
			
		case 6: // fall
			g.grid[x][y] = 16;
			g.grid[x][y+1] = 17;
			
			// A boulder above follows this one down. So does an egg above, unless it is already
			// hatching.
			if (y > 0 && (g.grid[x][y-1] == 0 || (g.grid[x][y-1] == 5 && !g.isHatchingAt(posX, posY - g.tileHeight))))
			{
				// spark starting
				new Walker(x, y-1, 6);
			}
			else if (y > 0 && (g.grid[x][y-1] == 6 || g.grid[x][y-1] == 15))
			{
				// check sparks left/right
				if (x > 0 && g.grid[x-1][y-1] == 0 && (g.grid[x-1][y] == 0 || g.grid[x-1][y] == 5))
				{
					// spark starting
					new Walker(x-1, y-1, 5);
				} else if (x < g.mapWidth-1 && (g.grid[x+1][y] == 0 || g.grid[x+1][y] == 5) && g.grid[x+1][y-1] == 0)
				{
					// spark continuation
					new Walker(x+1, y-1, 2);
				}
			}
			
			posY += 6;
			break;
			
		}
	}
	
	/**
	 * Overlap test of two one-tile boxes. Strict comparisons mean touching edges do not count. It
	 * is only true while deathState is 0.
	 */
	public boolean touchesPlayer()
	{
		if (g.deathState == 0)
		{
				if ( posY < g.playerPos[1]+g.tileHeight && posY+g.tileHeight > g.playerPos[1] && posX < g.playerPos[0]+g.tileWidth && posX+g.tileWidth > g.playerPos[0] )
					return true;
		}
		
		return false;
	}
			
	/**
	 * Called once per frame. Between tiles it only moves 6 pixels. On reaching a tile it either
	 * keeps falling, rolls sideways off a boulder, egg or reserved cell, or settles.
	 */
	public void step()
	{
			switch (direction) {
			case 2: // left
				
				if ( (posX%g.tileHeight) != 0 ) // not aligned yet
				{
					posX -= 6;
					break;
				}
				
				int dX = posX/g.tileWidth;
				int dY = posY/g.tileHeight;
				
				// Frees the rolling trail on the tile just left, so a boulder above it can fall
				// in.
				if (g.grid[dX+1][dY] == 15)
				{
					g.grid[dX+1][dY] = 6;
				}
				
				// check sparks
				if ( g.grid[dX+1][dY] == 6 && dY > 0 && g.grid[dX+1][dY-1] == 0 )
				{
					new Walker(dX+1, dY-1, 6);
				}
				
				// On the bottom row there is no cell below, so the walker settles.
				if (dY < g.mapHeight-1)
				{
					// check falling
					if (g.grid[dX][dY+1] == 6 || g.grid[dX][dY+1] == 16)
					{
						// continue fall
						g.grid[dX][dY] = 16;
						g.grid[dX][dY+1] = 17;
						
						// spark logic
						direction = 6;
						
						if (dY > 0 && (g.grid[dX][dY-1] == 0 || (g.grid[dX][dY-1] == 5 && !g.isHatchingAt(posX, posY - g.tileHeight))))
						{
							// spark starting
							new Walker(dX, dY-1, 6);
						}
						else if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15))
						{
							// check sparks left/right
							if (dX > 0 && g.grid[dX-1][dY-1] == 0 && (g.grid[dX-1][dY] == 0 || g.grid[dX-1][dY] == 5))
							{
								// spark starting
								new Walker(dX-1, dY-1, 5);
							} else if (dX < g.mapWidth-1 && (g.grid[dX+1][dY] == 0 || g.grid[dX+1][dY] == 5) && g.grid[dX+1][dY-1] == 0)
							{
								// spark continuation
								new Walker(dX+1, dY-1, 2);
							}
						}
						
						posY += 6;
						return;
					}
					
					// Landing on an egg that is not already hatching adds a Walker2 at the egg's
					// tile.
					if (g.grid[dX][dY+1] == 5 && !g.isHatchingAt(posX, posY + g.tileHeight))
					{
						g.monsters.addElement(new Walker2(posX, posY + g.tileHeight, (byte)1));
					}
					
					// Eggs (cell 5) never roll sideways. A boulder rolls only when it rests on a
					// boulder, a reserved cell or an egg.
					if (cell != 5 && (g.grid[dX][dY+1] == 0 || g.grid[dX][dY+1] == 17 || g.grid[dX][dY+1] == 5) )
					{
						// Rolling on in the same direction is tried first. The side cell must be
						// open, and the cell below it must be open, falling or rolling.
						if (dX > 0 && (g.grid[dX-1][dY] == 6 || g.grid[dX-1][dY] == 15) && (g.grid[dX-1][dY+1] == 6 || g.grid[dX-1][dY+1] == 16 || g.grid[dX-1][dY+1] == 15) )
						{
							// continue rubble
							
							g.grid[dX][dY] = 15;
							g.grid[dX-1][dY] = 17;
							posX -= 6;
							
							// spark logic (continuation)
							
							if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15) && dX < g.mapWidth-1 && g.grid[dX+1][dY-1] == 0 && (g.grid[dX+1][dY] == 0 || g.grid[dX+1][dY] == 5))
								new Walker(dX+1, dY-1, 2);
							
							return;
						} else if (dX < g.mapWidth-1 && (g.grid[dX+1][dY] == 6 || g.grid[dX+1][dY] == 15) && (g.grid[dX+1][dY+1] == 6 || g.grid[dX+1][dY+1] == 16 || g.grid[dX+1][dY+1] == 15)) // inverted version!
						{
							// continue rubble

							g.grid[dX][dY] = 15;
							g.grid[dX+1][dY] = 17;
							direction = 5;
							posX += 6;

							// spark logic
							
							if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15) && dX > 0 && g.grid[dX-1][dY-1] == 0 && (g.grid[dX-1][dY] == 0 || g.grid[dX-1][dY] == 5))
							{
								// spark starting
								new Walker(dX-1, dY-1, 5);
							}
							return;
						}
						// no falling boulder, and nothing to rest on top of!
						// so we meet the base case:
					}
				}

				// ZERO CASE. MEETS ALL BASE CASES.
				
				// set behind
				g.grid[dX][dY] = cell;
				
				// paint cell
				g.blockSprites[cell].draw(g.levelGraphics, posX, posY);
				
				// Settled: the code is written back, the tile is repainted and the walker leaves
				// the boulder list.
				g.boulders.removeElement(this);
				break;

				
			case 5: // right

				if ( (posX%g.tileHeight) != 0 ) // not aligned yet
				{
					posX += 6;
					break;
				}
							
				dX = posX/g.tileWidth;
				dY = posY/g.tileHeight;

				
				if (g.grid[dX-1][dY] == 15)
				{	
					g.grid[dX-1][dY] = 6;
				}
				
				// check sparks
				if (g.grid[dX-1][dY] == 6 && dY > 0 && g.grid[dX-1][dY-1] == 0 )
				{
					// not 5, because direction would be same, but start stepping to left!
					new Walker(dX-1, dY-1, 6);
				}
				
				if (dY < g.mapHeight-1)
				{
					// check falling
					if (g.grid[dX][dY+1] == 6 || g.grid[dX][dY+1] == 16)
					{
						// continue fall
						g.grid[dX][dY] = 16;
						g.grid[dX][dY+1] = 17;

						// spark logic
						direction = 6;
						
						if (dY > 0 && (g.grid[dX][dY-1] == 0 || (g.grid[dX][dY-1] == 5 && !g.isHatchingAt(posX, posY - g.tileHeight))))
						{
							// spark starting
							new Walker(dX, dY-1, 6);
						}
						else if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15))
						{
							// check sparks left/right
							if (dX > 0 && g.grid[dX-1][dY-1] == 0 && (g.grid[dX-1][dY] == 0 || g.grid[dX-1][dY] == 5))
							{
								// spark starting
								new Walker(dX-1, dY-1, 5);
							} else if (dX < g.mapWidth-1 && (g.grid[dX+1][dY] == 0 || g.grid[dX+1][dY] == 5) && g.grid[dX+1][dY-1] == 0)
							{
								// spark continuation
								new Walker(dX+1, dY-1, 2);
							}
						}
						
						posY += 6;
						return;
					}
					
					if (g.grid[dX][dY+1] == 5 && !g.isHatchingAt(posX, posY + g.tileHeight))
					{
						g.monsters.addElement(new Walker2(posX, posY+g.tileHeight, (byte)1));
					}
					
					if (cell != 5 && (g.grid[dX][dY+1] == 0 || g.grid[dX][dY+1] == 17 || g.grid[dX][dY+1] == 5) )
					{
						if (dX < g.mapWidth-1 && (g.grid[dX+1][dY] == 6 || g.grid[dX+1][dY] == 15) && (g.grid[dX+1][dY+1] == 6 || g.grid[dX+1][dY+1] == 16 || g.grid[dX+1][dY+1] == 15) )
						{
							// continue rubble
							g.grid[dX][dY] = 15;
							g.grid[dX+1][dY] = 17;

							// spark logic (continuation)
							if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15) && dX > 0 && g.grid[dX-1][dY-1] == 0 && (g.grid[dX-1][dY] == 0 || g.grid[dX-1][dY] == 5))
								new Walker(dX-1, dY-1, 5);

							posX += 6;
							return;
						} else if (dX > 0 && (g.grid[dX-1][dY] == 6 || g.grid[dX-1][dY] == 15) && (g.grid[dX-1][dY+1] == 6 || g.grid[dX-1][dY+1] == 16 || g.grid[dX-1][dY+1] == 15) )
						{
							// continue rubble
							
							g.grid[dX][dY] = 15;
							g.grid[dX-1][dY] = 17;
							posX -= 6;
							direction = 2;

							// spark logic
							if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15) && dX < g.mapWidth-1 && g.grid[dX+1][dY-1] == 0 && (g.grid[dX+1][dY] == 0 || g.grid[dX+1][dY] == 5))
							{
								// spark starting
								new Walker(dX+1, dY-1, 2);
							}
							return;
						}
						// no falling boulder, and nothing to rest on top of!
						// so we meet the base case:
					}
				}
				
				// ZERO CASE. MEETS ALL BASE CASES.
				
				// set behind
				g.grid[dX][dY] = cell;
				
				// paint cell
				g.blockSprites[cell].draw(g.levelGraphics, posX, posY);
				
				g.boulders.removeElement(this);
				break;

		// FALL
		case 6:
			
			if ( (posY%g.tileHeight) != 0 ) // not aligned yet
			{
				posY += 6;
				break;
			}

			dX = posX/g.tileWidth;
			dY = posY/g.tileHeight;

			// dY is at least 1 here, because this tile was reached by falling.
			if (g.grid[dX][dY-1] == 16)
			{
				g.grid[dX][dY-1] = 6;
			}

			if (dY < g.mapHeight-1)
			{
				// Fred below (7) does not stop the fall.
				if (g.grid[dX][dY+1] == 6 || g.grid[dX][dY+1] == 7 || g.grid[dX][dY+1] == 16 )
				{
					// continue fall
					g.grid[dX][dY] = 16;
					g.grid[dX][dY+1] = 17;
					
					// spark logic (trickle down)
					if (dY > 0 && (g.grid[dX][dY-1] == 0 || (g.grid[dX][dY-1] == 5 && !g.isHatchingAt(posX, posY - g.tileHeight))))
					{
						// spark starting
						new Walker(dX, dY-1, 6);
					}
					else if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15))
					{
						// check sparks left/right
						if (dX > 0 && g.grid[dX-1][dY-1] == 0 && (g.grid[dX-1][dY] == 0 || g.grid[dX-1][dY] == 5))
						{
							// spark starting
							new Walker(dX-1, dY-1, 5);
						} else if (dX < g.mapWidth-1 && (g.grid[dX+1][dY] == 0 || g.grid[dX+1][dY] == 5) && g.grid[dX+1][dY-1] == 0)
						{
							// spark continuation
							new Walker(dX+1, dY-1, 2);
						}
					}
					
					posY += 6;
					return;
				}
				
				if (g.grid[dX][dY+1] == 5 && !g.isHatchingAt(posX, posY + g.tileHeight))
				{
					g.monsters.addElement(new Walker2(posX, posY + g.tileHeight, (byte)1));
				}
				
				if (cell != 5 && (g.grid[dX][dY+1] == 0 || g.grid[dX][dY+1] == 17 || g.grid[dX][dY+1] == 5) )
				{
					if (dX < g.mapWidth-1 && (g.grid[dX+1][dY] == 6 || g.grid[dX+1][dY] == 15) && (g.grid[dX+1][dY+1] == 6 || g.grid[dX+1][dY+1] == 16 || g.grid[dX+1][dY+1] == 15) ) // moving right
					{
						// continue rubble
						
						g.grid[dX][dY] = 15;
						g.grid[dX+1][dY] = 17;
						direction = 5;
						posX += 6;
						
						// spark logic
						if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15) && dX > 0 && g.grid[dX-1][dY-1] == 0 && (g.grid[dX-1][dY] == 0 || g.grid[dX-1][dY] == 5))
						{
							// spark starting
							new Walker(dX-1, dY-1, 5);
						}
						return;
					} else if (dX > 0 && (g.grid[dX-1][dY] == 6 || g.grid[dX-1][dY] == 15) && (g.grid[dX-1][dY+1] == 6 || g.grid[dX-1][dY+1] == 16 || g.grid[dX-1][dY+1] == 15) )
					{
						// continue rubble
						
						g.grid[dX][dY] = 15;
						g.grid[dX-1][dY] = 17;
						direction = 2;
						posX -= 6;
						
						// spark logic
						if (dY > 0 && (g.grid[dX][dY-1] == 6 || g.grid[dX][dY-1] == 15) && dX < g.mapWidth-1 && g.grid[dX+1][dY-1] == 0 && (g.grid[dX+1][dY] == 0 || g.grid[dX+1][dY] == 5))
						{
							// spark starting
							new Walker(dX+1, dY-1, 2);
						}
						return;
					}
					// no falling boulder, and nothing to rest on top of!
					// so we meet the base case:
				}
			}

			// ZERO CASE. MEETS ALL BASE CASES.
			
			// set behind
			g.grid[dX][dY] = cell;
			
			// paint cell
			if (cell == 5)
				g.monsters.addElement(new Walker2(posX, posY, (byte)1));		
			else
				g.blockSprites[cell].draw(g.levelGraphics, posX, posY);
			
			g.boulders.removeElement(this);
			break;
			
			}


	}

}
