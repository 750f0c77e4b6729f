/*
 * Moves one creature across a tile grid that belongs to the shared static game canvas, turning
 * only when it sits exactly on a tile boundary, and animates it by frame index. Each instance runs
 * a small state machine: in state 0 it plays a hatch animation and then moves to state 1. In state
 * 1 it picks a heading and steps speed pixels per update. In state 2 it plays a death animation
 * and then removes itself from game.monsters. Kind 0 picks turns by fixed neighbour checks, while
 * kind 1 steers toward the player coordinates passed to update, partly at random. touchesPlayer,
 * isCrushed and draw all read the same position and state fields.
 */
package unnamed;

public class Walker2 {
  /**
   * Every instance shares this field, and all map, sprite, random, boulder and player lookups go
   * through it.
   */
  public static CavemanCanvas game;
  /**
   * Chooses the turn rule in update and the row of monsterFrames used for walking and dying. The
   * constructor also uses it to pick the starting state.
   */
  public byte kind;
  /**
   * Pixel coordinates in map space, x first and then y. Dividing by tileWidth and tileHeight gives
   * the grid cell, and draw adds the camera offset on screen.
   */
  public int[] position = new int[2];
  
  /**
   * Direction codes used throughout: 1 is up, 2 left, 5 right and 6 down. The value -1 means no
   * direction; update then picks one from the current cell, and the walker does not move until it
   * does.
   */
  public int heading;
  /**
   * 0 is hatching, 1 moving and 2 dying, as update and draw dispatch on it.
   */
  public byte state;
  /**
   * Pixels moved per update. Turns are checked only when the moving coordinate lands exactly on a
   * multiple of the tile size, so speed has to divide tileWidth and tileHeight for those checks to
   * happen.
   */
  public byte speed = 1;
  /**
   * Index into the sprite array for the current state; every state change sets it back to 0.
   */
  public byte frame;
  
  /**
   * Time of the last hatch or death frame step, so those two animations advance by the clock
   * rather than once per update.
   */
  public long lastTick = 0;
  
  /**
   * Must be called before update, draw, isOpenTile or the collision checks, because each of them
   * reads game.
   */
  public static void setGame(CavemanCanvas aGame) {
    game = aGame;
  }
  /**
   * Kind 0 starts moving at once and kind 1 starts by hatching; any other kind keeps the default
   * state 0. A heading of -1 makes the first moving update choose a direction.
   */
  public Walker2(int x, int y, byte s) {
    position[0] = x;
    position[1] = y;
    kind = s;
    switch (s) {
      case 0:
        state = 1;
        break;
      case 1:
        state = 0;
        break;
    }
    frame = 0;
    heading = -1;
    lastTick = System.currentTimeMillis();
  }
  /**
   * Advances the state machine by one step. playx and playy are the player's pixel coordinates,
   * and only kind 1 reads them while moving.
   */
  public void update(int playx, int playy) {
    switch (state) {
      case 1:
      {
        switch (kind) {
          case 0: // turns in a fixed order along the open tiles
          {
            // A new heading is chosen only from a standing start or when the moving coordinate is
            // a tile multiple. Between boundaries the walker keeps its heading and just steps.
            switch (heading)
            {
              case -1:
                // From a standing start the checks run up, right, left, down, each with a side
                // condition. Up is taken only if the right cell is closed. Right is taken only if
                // below or below-right is closed. Left is taken only if above or above-left is
                // closed. If no test passes, the heading stays -1 and the walker does not move
                // this update.
                int tileX = position[0]/game.tileWidth, tileY = position[1]/game.tileHeight;
                if (isOpenTile(tileX,tileY-1) && !isOpenTile(tileX+1,tileY)) {
                   heading = 1; // up
                }
                else if (isOpenTile(tileX+1,tileY) && (!isOpenTile(tileX,tileY+1) || !isOpenTile(tileX+1,tileY+1))) {
                   heading = 5; // right
                }
                else if (isOpenTile(tileX-1,tileY) && (!isOpenTile(tileX,tileY-1) || !isOpenTile(tileX-1,tileY-1))) {
                   heading = 2; // left
                }
                else if (isOpenTile(tileX,tileY+1)) {
                	
                   heading = 6; // down
                }
                else
                 heading = -1; 
                break;
              case 1: // up
                // Checks run only on a row boundary. With tileHeight 16, y=48 tests row 3, while
                // y=47 keeps moving up with no checks.
                if (position[1] % game.tileHeight == 0) {
                    tileX = position[0]/game.tileWidth; 
                    tileY = position[1]/game.tileHeight;
                    // The empty branch keeps the heading up while the cell above is open and the
                    // cell to the right is closed. Otherwise it tries right, then left, then
                    // reverses down, and if none is open it stops.
                    if (isOpenTile(tileX,tileY-1) && !isOpenTile(tileX+1,tileY)) {
                       
                    }
                    else if (isOpenTile(tileX+1,tileY) && (!isOpenTile(tileX,tileY+1) || !isOpenTile(tileX+1,tileY+1))) {
                       heading = 5; // right
                    }
                    else if (isOpenTile(tileX-1,tileY) && (!isOpenTile(tileX,tileY-1) || !isOpenTile(tileX-1,tileY-1))) {
                       heading = 2; // left
                    }
                    else if (isOpenTile(tileX,tileY+1)) {
                       heading = 6; // down
                    }
                    else
                     heading = -1; 
                    break;
                }
                break;
              case 2: // left
                if (position[0] % game.tileWidth == 0) {
                    tileX = position[0]/game.tileWidth; 
                    tileY = position[1]/game.tileHeight;
                    // Keeps going left while the left cell is open and the cell above is closed;
                    // otherwise it tries up, then down, and finally reverses right.
                    if (isOpenTile(tileX-1,tileY) && !isOpenTile(tileX,tileY-1)) {
                       
                    }
                    else if (isOpenTile(tileX,tileY-1) && (!isOpenTile(tileX+1,tileY) || !isOpenTile(tileX+1,tileY-1))) {
                       heading = 1; // up
                    }
                    else if (isOpenTile(tileX,tileY+1) && (!isOpenTile(tileX-1,tileY) || !isOpenTile(tileX-1,tileY+1))) {
                       heading = 6; // down
                    }
                    else if (isOpenTile(tileX+1,tileY)) {
                       heading = 5; // right
                    }
                    else
                     heading = -1; 
                    break;
                }
                break;
              case 5: // right
                if (position[0] % game.tileWidth == 0) {
                    tileX = position[0]/game.tileWidth; 
                    tileY = position[1]/game.tileHeight;
                    // Keeps going right while the right cell is open and the cell below is closed;
                    // otherwise it tries down, then up, and finally reverses left.
                    if (isOpenTile(tileX+1,tileY) && !isOpenTile(tileX,tileY+1)) {
                       
                    }
                    else if (isOpenTile(tileX,tileY+1) && (!isOpenTile(tileX-1,tileY) || !isOpenTile(tileX-1,tileY+1))) {
                       heading = 6; // down
                    }
                    else if (isOpenTile(tileX,tileY-1) && (!isOpenTile(tileX+1,tileY) || !isOpenTile(tileX+1,tileY-1))) {
                       heading = 1; // up
                    }
                    else if (isOpenTile(tileX-1,tileY)) {
                       heading = 2; // left
                    }
                    else
                     heading = -1; 
                    break;
                  }
                  break;
                  case 6: // down
                    if (position[1] % game.tileHeight == 0) {
                      tileX = position[0]/game.tileWidth; 
                      tileY = position[1]/game.tileHeight;
                      // Keeps going down while the cell below is open and the left cell is closed;
                      // otherwise it tries left, then right, and finally reverses up.
                      if (isOpenTile(tileX,tileY+1) && !isOpenTile(tileX-1,tileY)) {
                         
                      }
                      else if (isOpenTile(tileX-1,tileY) && (!isOpenTile(tileX,tileY-1) || !isOpenTile(tileX-1,tileY-1))) {
                         heading = 2; // left
                      }
                      else if (isOpenTile(tileX+1,tileY) && (!isOpenTile(tileX,tileY+1) || !isOpenTile(tileX+1,tileY+1))) {
                         heading = 5; // right
                      }
                      else if (isOpenTile(tileX,tileY-1)) {
                         heading = 1; // up
                      }
                      else
                       heading = -1; 
                      break;
                    }
                    break;
                }
                break;
              }
              case 1: // turns toward the player, at times at random
              
              {
                switch (heading)
                {
                  case -1:
                    // From a standing start kind 1 ignores the player and takes the first open
                    // neighbour in the order up, down, left, right.
                    int tileX = position[0]/game.tileWidth;
                    int tileY = position[1]/game.tileHeight;
                    
                    if (isOpenTile(tileX,tileY-1))
                      heading = 1; // up
                    else if (isOpenTile(tileX,tileY+1))
                      heading = 6; // down
                    else if (isOpenTile(tileX-1,tileY))
                      heading = 2; // left
                    else if (isOpenTile(tileX+1,tileY))
                      heading = 5; // right
                    else
                      heading = -1; 
                    break;
                  case 1: // up
                    if (position[1] % game.tileHeight == 0) {
                      tileX = position[0]/game.tileWidth; 
                      tileY = position[1]/game.tileHeight;
                      // While moving vertically only the horizontal offset to the player matters,
                      // because it decides which side to turn to. For example, a walker at (32,48)
                      // heading up with the player at (80,10) has dx 48, so it prefers turning
                      // right.
                      int dx = playx-position[0];
                      // On average half the time, the walker turns aside whenever a side cell is
                      // open, unless the player is further along the current heading and the next
                      // cell is open. The other half of the time it keeps its heading and turns
                      // only toward the player's side or when it is blocked.
                      if (Math.abs(game.random.nextInt())%2 == 0) {
                        // The player is above (negative y offset) and the cell above is open, so
                        // the walker keeps going up.
                        if (playy-position[1] < 0 && isOpenTile(tileX,tileY-1))
                        {

                        }
                        else if (dx > 0) {
                          // With the player to the right it prefers right, then left; when the
                          // player is level or to the left the order is left, then right. In both
                          // cases it reverses down, or stops, only when the way up is blocked.
                          if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else if (!isOpenTile(tileX,tileY-1)) {
                            if (isOpenTile(tileX,tileY+1))
                              heading = 6;
                            else 
                              heading = -1;
                          }
                        }
                        else if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else if (!isOpenTile(tileX,tileY-1)) {
                          if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else
                            heading = -1;
                        }
                      }
                      else if (dx > 0) {
                        // In the steady half, it turns right toward the player only if that cell
                        // is open; otherwise it keeps going up. Only when blocked does it try
                        // left, then reversing, then stopping.
                        if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else if (!isOpenTile(tileX,tileY-1)) {
                          if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else
                            heading = -1;
                        }
                      }
                      else if (dx < 0) {
                        // Same rule for a player to the left, with the two sides swapped.
                        if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else if (!isOpenTile(tileX,tileY-1)) {
                          if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else
                            heading = -1;
                        }
                      }
                      else if (!isOpenTile(tileX,tileY-1)) {
                        // With the player in the same column it keeps going up; when blocked it
                        // tries left, then right, then down.
                        if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else
                          heading = -1;
                      }
                    }
                    break;
                  case 2: // left
                    if (position[0] % game.tileWidth == 0) {
                      tileX = position[0]/game.tileWidth; 
                      tileY = position[1]/game.tileHeight;
                      // While moving horizontally the vertical offset picks the side: a positive
                      // dy means the player is below, so down is preferred.
                      int dy = playy-position[1];
                      // Uses the same two-way random split as moving up, with up and down as the
                      // side turns and right as the reverse.
                      if (Math.abs(game.random.nextInt())%2 == 0) {
                        // The player is to the left and the next cell left is open, so the walker
                        // keeps going left.
                        if (playx-position[0] < 0 && isOpenTile(tileX-1,tileY))
                        {

                        }
                        else if (dy > 0) {
                          if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else if (!isOpenTile(tileX-1,tileY)) {
                            if (isOpenTile(tileX+1,tileY))
                              heading = 5;
                            else
                              heading = -1;
                          }
                        }
                        else if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else if (!isOpenTile(tileX-1,tileY)) {
                          if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else
                            heading = -1;
                        }
                      }
                      else if (dy > 0) {
                        if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else if (!isOpenTile(tileX-1,tileY)) {
                          if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else
                            heading = -1;
                        }
                      }
                      else if (dy < 0) {
                        if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else if (!isOpenTile(tileX-1,tileY)) {
                          if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else
                            heading = -1;
                        }
                      }
                      else if (!isOpenTile(tileX-1,tileY)) {
                        if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else
                          heading = -1;
                      }
                    }
                    break;
                  case 5: // right
                    if (position[0] % game.tileWidth == 0) {
                      tileX = position[0]/game.tileWidth; 
                      tileY = position[1]/game.tileHeight;
                      // Mirrors the left case: it keeps going right when the player is to the
                      // right and the way is open, side turns follow dy, and the reverse is left.
                      int dy = playy-position[1];
                      if (Math.abs(game.random.nextInt())%2 == 0) {
                        if (playx-position[0] > 0 && isOpenTile(tileX+1,tileY))
                        {

                        }
                        else if (dy > 0) {
                          if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else if (!isOpenTile(tileX+1,tileY)) {
                            if (isOpenTile(tileX-1,tileY))
                              heading = 2;
                            else
                              heading = -1;
                          }
                        }
                        else if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else if (!isOpenTile(tileX+1,tileY)) {
                          if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else
                            heading = -1;
                        }
                      }
                      else if (dy > 0) {
                        if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else if (!isOpenTile(tileX+1,tileY)) {
                          if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else
                            heading = -1;
                        }
                      }
                      else if (dy < 0) {
                        if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else if (!isOpenTile(tileX+1,tileY)) {
                          if (isOpenTile(tileX,tileY+1))
                            heading = 6;
                          else if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else
                            heading = -1;
                        }
                      }
                      else if (!isOpenTile(tileX+1,tileY)) {
                        if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else if (isOpenTile(tileX,tileY+1))
                          heading = 6;
                        else if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else
                          heading = -1;
                      }
                    }
                    break;
                  case 6: // down
                    if (position[1] % game.tileHeight == 0) {
                      tileX = position[0]/game.tileWidth; 
                      tileY = position[1]/game.tileHeight;
                      // Mirrors the up case: it keeps going down when the player is below and the
                      // way is open, side turns follow dx, and the reverse is up.
                      int dx = playx-position[0];
                      if (Math.abs(game.random.nextInt())%2 == 0) {
                        if (playy-position[1] > 0 && isOpenTile(tileX,tileY+1))
                        {

                        }
                        else if (dx > 0) {
                          if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else if (!isOpenTile(tileX,tileY+1)) {
                            if (isOpenTile(tileX,tileY-1))
                              heading = 1;
                            else
                              heading = -1;
                          }
                        }
                        else if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else if (!isOpenTile(tileX,tileY+1)) {
                          if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else
                            heading = -1;
                        }
                      }
                      else if (dx > 0) {
                        if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else if (!isOpenTile(tileX,tileY+1)) {
                          if (isOpenTile(tileX-1,tileY))
                            heading = 2;
                          else if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else
                            heading = -1;
                        }
                      }
                      else if (dx < 0) {
                        if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else if (!isOpenTile(tileX,tileY+1)) {
                          if (isOpenTile(tileX+1,tileY))
                            heading = 5;
                          else if (isOpenTile(tileX,tileY-1))
                            heading = 1;
                          else
                            heading = -1;
                        }
                      }
                      else if (!isOpenTile(tileX,tileY+1)) {
                        if (isOpenTile(tileX-1,tileY))
                          heading = 2;
                        else if (isOpenTile(tileX+1,tileY))
                          heading = 5;
                        else if (isOpenTile(tileX,tileY-1))
                          heading = 1;
                        else
                          heading = -1;
                      }
                    }
                    break;
                  }
                }
                break;
              }
              // rem stays -1 when the heading is -1, so a walker with no direction neither moves
              // nor animates.
              int rem = -1;
              switch (heading) {
                case 1: // up
                  position[1] -= speed;
                  rem = position[1] % game.tileHeight;
                  break;
                case 2: // left
                  position[0] -= speed;
                  rem = position[0] % game.tileWidth;
                  break;
                case 5: // right
                  position[0] += speed;
                  rem = position[0] % game.tileWidth;
                  break;
                case 6:
                  position[1] += speed;
                  rem = position[1] % game.tileHeight;
                  break;
              }
              // The walk frame advances when the offset inside the tile after the step is 0, 4 or
              // 8. With speed 1 and tileWidth 16, moving right from x=32 to x=48 passes 36, 40 and
              // 48, giving three advances per tile, and moving left from 48 to 32 also gives
              // three. The modulo wraps the index within the walk row of monsterFrames[kind].
              if (rem == 0 || rem == 4 || rem == 8)
                frame = (byte)((frame + 1) % game.monsterFrames[kind][0].length);
              break;
            }
          case 0: // hatching
          {
            // Spreads one second over all hatch frames, so with 4 sprites each frame lasts 250 ms.
            // hatchSprites must not be empty, because its length is used as a divisor.
            if (System.currentTimeMillis() - lastTick >= 1000/game.hatchSprites.length) {
              frame++;
              // After the last hatch frame the walker starts moving from frame 0. Its cell is then
              // set to 6, which isOpenTile treats as open, and redrawn into the level image before
              // dropNeighbors runs for that cell.
              if (frame >= game.hatchSprites.length) {
                  CavemanCanvas.playSound(1,1);
                  state = 1;
                  frame = 0;

                int tileX = position[0]/game.tileWidth;
                int tileY = position[1]/game.tileHeight;
                // grid is indexed by column first, then row, as in isOpenTile.
                game.grid[tileX][tileY] = 6;
                game.blockSprites[6].draw(game.levelGraphics,position[0],position[1]);
                game.dropNeighbors(tileX,tileY);
              }
              // Reset after every frame step, so the next step waits a full interval.
              lastTick = System.currentTimeMillis();
            }
            break;
          }
          case 2: // dying
          {
            // Uses the same timing as hatching, spread over the death row of monsterFrames[kind],
            // so that row must not be empty.
            if (System.currentTimeMillis() - lastTick >= 1000/game.monsterFrames[kind][1].length) {
                frame++;
                if (frame >= game.monsterFrames[kind][1].length) {
                  // Once the frame index passes the last death frame, the walker removes itself
                  // from game.monsters.
                  game.monsters.removeElement(this);
                }
                lastTick = System.currentTimeMillis();
            }
            break;
          }
        }
      }
      /**
       * Switches to dying and restarts the frame and its timer so the death animation plays from
       * the start. The sound plays on every call, even for a walker that is already dying.
       */
      public void kill() {
        state = 2;
        frame = 0;
        lastTick = System.currentTimeMillis();
        CavemanCanvas.playSound(4,1);
      }

      /**
       * Treats the walker and the player as one-tile boxes whose top-left corners are their
       * positions and tests for strict overlap, only while moving and while game.deathState is 0.
       * With tileWidth 16, a walker at x=10 and a player at x=24 overlap horizontally, since 10 <
       * 40 and 26 > 24. At x=8 they only touch (24 > 24 fails), so it does not count.
       */
      public boolean touchesPlayer() {
        if (state == 1 && game.deathState == 0 && position[1] < game.playerPos[1] + game.tileHeight && position[1] + game.tileHeight > game.playerPos[1] &&
            position[0] < game.playerPos[0] + game.tileWidth && position[0] + game.tileWidth > game.playerPos[0])
          return true;
        else 
          return false;
      }
      /**
       * A moving walker is crushed when any boulder's posX and posY both lie strictly within one
       * tile of its position. A boulder exactly one tile away on either axis does not count, and
       * walkers that are hatching or dying are never crushed.
       */
      public boolean isCrushed() {
        if (state == 1) {
          int top = position[1] - game.tileHeight, bottom = position[1] + game.tileHeight, left = position[0] - game.tileWidth, right = position[0] + game.tileWidth;
          for (int k = 0; k < game.boulders.size(); k++) {
            // Each element of game.boulders is read as a Walker, using its posX and posY fields.
            Walker w = (Walker)game.boulders.elementAt(k);
            if ((top < w.posY && bottom > w.posY && left < w.posX && right > w.posX))
              return true;  
          }
          return false;
        }
        return false;
      }
      /**
       * Draws the sprite for the current state and frame onto backGraphics, shifting the map
       * position by the camera offset. Any state other than 0, 1 or 2 draws nothing.
       */
      public void draw() {
        if (state == 1)
          game.monsterFrames[kind][0][frame].draw(game.backGraphics,position[0]+game.cameraX,position[1]+game.cameraY);
        else if (state == 0)
          game.hatchSprites[frame].draw(game.backGraphics,position[0]+game.cameraX,position[1]+game.cameraY);
        else if (state == 2)
          game.monsterFrames[kind][1][frame].draw(game.backGraphics,position[0]+game.cameraX,position[1]+game.cameraY);
      }
      /**
       * Cells outside the map count as closed. The bounds are checked before grid is read, so
       * neighbour tests at the map edge never index out of range. Only grid values 6 and 7 are
       * open.
       */
      public boolean isOpenTile(int x, int y) 
      {
        if (x >= 0 && x < game.mapWidth && y >= 0 && y < game.mapHeight && (game.grid[x][y] == 6 || game.grid[x][y] == 7))
          return true;
        
        return false;
      }
    }
