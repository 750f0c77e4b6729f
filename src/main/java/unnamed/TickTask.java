/*
 * Runs on each timer tick and switches on game.gameState. Depending on the state it steps frames,
 * renders the intro, checks for game end, or, after a delay counted from game.stateTime, retries
 * or advances the level.
 */
package unnamed;

import java.util.TimerTask;

public class TickTask extends TimerTask
	{ public CavemanCanvas game;
		
		public TickTask(CavemanCanvas aGame) { 
			game = aGame;
			// Each timed state counts from this moment until something resets stateTime.
			game.stateTime = System.currentTimeMillis();
		}
		
		// advances the game according to its current state
		public void run()
		{ switch (game.gameState)
			{ case 1:
					game.updateFrame();
					break;
				case 3:
					if (System.currentTimeMillis() - game.stateTime >= 1500)
						game.retryLevel();
					break;
				case 4:
				  	// If the canvas is hidden the game pauses; otherwise, after one second it
				  	// returns to state 1 and the timer starts again.
				  	if (!game.isShown())
				  		game.pause();
				  	else if (System.currentTimeMillis() - game.stateTime >= 1000)
				  	{ game.gameState = 1;
							game.stateTime = System.currentTimeMillis();
						}
				  	break;	
				case 5:
					game.renderIntro();
					break;
				case 6:
					if (System.currentTimeMillis() - game.stateTime >= 1500)
						game.nextLevel();
					break;
				case 7:
					game.checkGameEnd();
			}
		}
	}
