/*
 * Runs a tile-based maze game on a Nokia full-screen canvas: packed level strings are decoded into
 * a byte grid, the grid is painted once into an off-screen level image, and each frame is composed
 * from that image, the sprites and a HUD into a back buffer that paint copies to the screen.
 * updateFrame, renderIntro and checkGameEnd each advance one step per call and rely on a caller to
 * invoke them repeatedly, with gameState and stateTime telling which phase is active. The player
 * moves two pixels per step between tiles, and pushBlock and dropNeighbors update the grid and
 * create Walker objects when a tile is reached. cameraX and cameraY map level pixels to screen
 * pixels and follow the player through the scroll methods.
 */
package unnamed;

import com.lanlenia.games.caveman.full.CavemanMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Implements CommandListener so the same object handles the in-game menu, the settings, help and
 * about screens and the level list; the constructor points all of their listeners here.
 */
public class CavemanCanvas extends FullCanvas implements CommandListener {
   
	// Settings which can be set by the user
	public static boolean vibrateOn, soundEnabled, musicEnabled;	
	// What levels are unlocked?
	public static byte unlockedLevel;
	// What level do we start from?
	public static byte startLevel = 0;

	private CavemanMidlet midlet;

	// Back from the in-game menu to the game
	private Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Rebuilt each time level selection is opened; commandAction tells its selections apart from
	 * main menu selections by comparing the displayable against this reference.
	 */
	private List levelList;
	/**
	 * Each string is one level as loadLevel reads it: the first char is the interior width, the
	 * second the interior height, then width times height cells row by row from the top. loadLevel
	 * turns cells 7, 3 and 8 into the player start, the exit position and Walker2 spawns, and
	 * counts cells of 4 as goals.
	 */
	public String[] levelData = 
		{ "\012\010"
			+ "\001\001\001\001\001\001\001\001\001\001"
			+ "\001\007\001\001\001\004\001\001\001\001"
			+ "\001\001\001\001\000\001\001\001\001\001"
			+ "\001\001\004\001\001\001\001\001\001\001"
			+ "\001\001\001\001\002\001\001\004\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001"
			+ "\001\004\001\001\001\001\001\001\003\001"
			+ "\001\001\001\001\001\001\001\001\001\001",
		"\013\011"
			+ "\007\001\001\001\001\001\001\001\001\001\004"
			+ "\001\001\000\001\001\001\001\000\001\001\001"
			+ "\002\002\002\002\001\002\002\002\002\002\002"
			+ "\004\006\006\006\001\000\006\006\006\006\006"
			+ "\002\002\002\002\002\002\006\002\002\002\001"
			+ "\002\002\002\002\002\002\006\002\002\002\001"
			+ "\002\002\002\002\002\002\002\002\002\001\001"
			+ "\001\004\001\001\001\001\001\001\003\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001",
		"\014\013"
			+ "\007\001\001\001\001\001\001\000\001\001\001\001"
			+ "\001\001\001\004\001\001\001\002\001\001\004\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\002\002\002\002\001\006\000\006\002\001\001\001"
			+ "\002\002\002\002\002\002\002\006\002\001\001\004"
			+ "\002\002\002\002\002\002\002\010\002\001\001\001"
			+ "\002\002\002\002\002\002\002\002\002\001\002\002"
			+ "\001\004\001\001\001\001\001\001\001\006\006\001"
			+ "\001\001\001\001\001\001\001\001\001\002\001\001"
			+ "\003\001\001\001\001\001\004\001\001\002\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001",
		"\014\014"
			+ "\007\001\001\001\001\001\004\001\001\001\001\001"
			+ "\001\001\000\001\001\001\001\001\001\001\001\001"
			+ "\001\001\005\001\001\001\001\001\000\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\006\002\001\001\001\002\006\002\001\001"
			+ "\001\002\006\002\001\001\001\002\005\002\001\001"
			+ "\001\002\002\002\001\001\001\002\002\002\001\001"
			+ "\004\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\004\001\001\001\001\001"
			+ "\002\002\002\001\002\002\002\002\002\002\002\002"
			+ "\001\001\001\001\001\004\001\001\001\001\001\003"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001",
		"\014\016"
			+ "\007\001\001\001\001\000\001\001\001\001\001\001"
			+ "\001\001\001\001\000\000\000\001\001\001\004\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\002\002\002\002\002\002\002\002\002\001"
			+ "\001\002\006\006\010\006\006\006\006\006\002\001"
			+ "\001\002\002\002\002\002\002\002\002\002\002\001"
			+ "\004\001\001\001\001\001\001\001\001\001\001\004"
			+ "\002\002\002\002\002\002\001\002\002\002\002\002"
			+ "\006\006\004\006\006\000\006\006\001\006\006\006"
			+ "\002\002\002\002\006\002\002\002\001\002\002\002"
			+ "\002\002\002\002\006\002\002\002\001\002\002\002"
			+ "\001\004\001\001\001\001\001\001\001\001\001\003"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\004\001\001\001\001\001\001",
		"\020\016"
			+ "\007\001\001\001\001\001\001\001\001\001\001\001\001\001\001\004"
			+ "\001\001\001\001\001\001\001\001\001\002\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\006\000\006\002\001\001\004\001\001"
			+ "\002\002\002\002\002\002\002\002\002\006\002\001\001\001\001\001"
			+ "\002\002\002\002\002\002\002\002\002\010\002\001\001\001\001\001"
			+ "\002\002\002\002\002\002\002\002\002\002\002\001\002\002\002\002"
			+ "\004\001\001\001\001\001\000\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\005\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\002\002\002\002\006\002\002\002\002\002\002\002\002\001"
			+ "\001\002\002\002\002\002\006\002\006\006\010\006\006\006\002\001"
			+ "\001\002\002\002\002\002\002\002\002\002\002\002\002\002\002\001"
			+ "\004\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\004\001\001\001\001\001\001\003\001",
		"\016\022"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\007"
			+ "\001\001\002\001\001\001\001\001\001\004\001\001\001\001"
			+ "\001\002\006\000\006\001\001\001\001\001\001\001\001\001"
			+ "\001\002\006\002\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\010\002\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\002\002\001\001\001\001\001\001\001\001\001\001"
			+ "\004\001\001\001\001\001\001\000\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\000\001\001\001\001\000\001"
			+ "\001\001\001\001\001\001\001\000\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\002\006\002"
			+ "\001\001\001\001\001\001\001\001\001\001\001\002\005\002"
			+ "\001\001\001\001\001\004\001\001\001\001\001\002\002\002"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\002\002\002\002\002\002\002\002\002\002\002\001"
			+ "\001\002\006\006\006\006\010\006\006\006\006\006\002\001"
			+ "\001\002\002\002\002\002\002\002\002\002\002\002\002\001"
			+ "\004\001\001\001\001\001\001\001\001\001\001\001\001\004"
			+ "\001\001\001\001\003\001\001\001\001\001\001\001\001\001",
		"\022\020"
			+ "\007\001\001\001\001\001\001\001\004\001\001\001\001\001\001\001\001\001"
			+ "\001\001\000\001\001\001\001\001\001\001\001\001\001\002\001\001\001\001"
			+ "\001\001\005\001\001\001\001\001\001\001\001\006\000\006\002\001\004\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\002\006\002\001\001\001"
			+ "\001\002\006\002\001\001\001\001\001\001\001\001\002\010\002\001\001\001"
			+ "\001\002\006\002\001\001\001\001\001\001\001\001\002\002\002\001\001\001"
			+ "\001\002\002\002\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\004\001\001\001\002\002\002\002\002\002\002\002\002\002\001\001\001\004"
			+ "\001\001\001\001\002\006\006\006\010\006\006\006\006\002\001\001\001\001"
			+ "\001\001\001\001\002\002\002\002\002\002\002\002\002\002\001\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\000\001\001\001\001\001\001\001\001\001\001"
			+ "\004\006\006\000\006\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\002\002\006\002\002\002\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\002\002\006\002\001\001\001\001\001\004\001\001\001\001\001\001\001\001"
			+ "\002\002\002\001\001\001\001\001\001\001\001\001\001\001\003\001\001\001",
		"\024\022"
			+ "\001\001\001\001\001\004\001\001\001\007\001\001\001\001\001\001\001\001\001\004"
			+ "\001\001\002\001\001\001\001\001\001\001\001\001\001\001\001\001\001\002\001\001"
			+ "\001\002\006\000\006\001\001\001\000\001\001\001\001\001\001\006\000\006\002\001"
			+ "\001\002\006\002\001\001\001\001\005\001\001\001\000\001\001\001\002\006\002\001"
			+ "\001\002\010\002\001\001\001\001\001\001\001\001\001\001\001\001\002\010\002\001"
			+ "\001\001\002\001\001\001\001\002\006\002\001\002\006\002\001\001\001\002\001\001"
			+ "\001\001\001\001\000\001\001\002\006\002\001\002\005\002\001\001\001\001\001\001"
			+ "\001\001\001\001\000\001\001\002\002\002\001\002\002\002\001\001\001\001\001\001"
			+ "\004\001\001\001\000\001\001\001\001\001\001\001\001\001\001\001\001\001\001\004"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\002\002\002\002\002\002\002\002\002\002\002\002\002\002\001\001\001"
			+ "\001\001\001\002\006\006\006\006\006\010\006\006\006\006\006\006\002\001\001\001"
			+ "\001\001\001\002\002\002\002\002\002\002\002\002\002\002\002\002\002\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\004\001"
			+ "\001\004\006\006\000\006\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\002\006\002\002\001\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\002\002\006\002\002\001\001\001\001\001\004\001\001\001\001\001\001\001\001"
			+ "\001\001\002\002\002\001\001\001\001\003\001\001\001\001\001\001\001\001\001\001",
		"\026\024"
			+ "\007\001\001\001\001\001\001\001\001\001\004\001\001\001\001\001\001\001\001\001\001\004"
			+ "\001\001\001\001\001\001\001\001\001\000\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\002\001\001\001\005\001\001\001\001\001\002\001\001\001\001\001\001"
			+ "\001\001\001\006\000\006\002\001\001\001\001\001\001\001\002\006\000\006\001\001\001\001"
			+ "\001\001\001\001\002\006\002\001\002\006\002\001\001\001\002\006\002\001\001\001\001\001"
			+ "\001\001\001\001\002\010\002\001\002\006\002\001\001\001\002\010\002\001\001\001\001\001"
			+ "\001\001\001\001\001\002\001\001\002\002\002\001\001\001\001\002\001\001\001\001\001\001"
			+ "\004\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\004"
			+ "\001\002\002\002\002\002\002\002\002\001\001\000\001\001\002\002\002\002\002\002\002\001"
			+ "\001\002\006\006\010\006\006\006\002\001\001\001\001\001\002\006\006\006\006\010\002\001"
			+ "\001\002\002\002\002\002\002\002\002\001\002\006\002\001\002\002\002\002\002\002\002\001"
			+ "\001\001\001\001\001\001\001\001\001\001\002\005\002\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\002\002\002\004\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\004\006\006\000\006\001\001\001\001\001\001\001\000\001\001\001\001\001"
			+ "\001\001\001\001\002\002\006\002\002\001\001\001\001\001\001\001\005\001\001\001\001\001"
			+ "\001\001\001\001\002\002\006\002\002\001\001\001\001\001\001\001\001\001\001\001\001\001"
			+ "\001\001\001\001\001\002\002\002\001\001\001\001\001\001\001\002\006\002\001\001\001\001"
			+ "\001\001\001\001\001\001\001\001\001\001\001\001\001\001\001\002\006\002\001\001\001\001"
			+ "\004\001\001\001\001\001\001\001\001\001\001\001\001\001\001\002\002\002\001\001\001\004"
			+ "\001\001\001\001\001\001\001\001\001\001\001\003\001\001\001\001\001\001\001\001\001\001" };
	
	/**
	 * Captured once in the constructor; every later layout value is derived from these two.
	 */
	public short screenWidth, screenHeight;
	/**
	 * viewHeight leaves hudHeight pixels at the bottom of the screen for the HUD strip; both are
	 * set in loadLevel.
	 */
	public short viewWidth, viewHeight;
	public short viewX, viewY;
	public short halfViewWidth, halfViewHeight;
	public short hudX, hudY;
	public short hudWidth, hudHeight;
	/**
	 * Half a tile, added to the player position so the camera centers on the middle of the
	 * player's tile rather than its top-left corner.
	 */
	public short tileOffsetX, tileOffsetY;

    /**
     * Grid size including the border ring that loadLevel adds, so two more than the size stored in
     * levelData; as bytes they only hold interior sizes up to 125.
     */
    public byte mapWidth, mapHeight;
	/**
	 * moveStep has to divide these sizes, or the tile-alignment checks in movePlayer would never
	 * be met and a move would not end.
	 */
	public byte tileWidth = 12, tileHeight = 12;

	public Random random;
	
	private Font font;
	
	public Sprite monsterFrames[][][];
	public Sprite blockSprites[];
	public Sprite exitFrames[];
	public Sprite hatchSprites[];
	public Sprite coinSprite;

	public Image tilesImage;
	public Image gameOverImage;
	public Image readyImage;
	private Image backBuffer;
	public Graphics backGraphics;
	public Graphics levelGraphics;

	/**
	 * Indexed [x][y], not by row first. Besides the level codes it holds play marks: 7 on the cell
	 * the player occupies or is entering, 6 on cleared floor, and 3 on the exit once it is open.
	 */
	public byte[][] grid;
	
	/**
	 * Values used here: 1 playing (the only state in which updateFrame draws), 2 paused, 3 a life
	 * was just lost, 4 ready screen, 5 level intro, 6 set when the intro ends, 7 last level
	 * finished, and -1 set when the game is over.
	 */
	public byte gameState;
	/**
	 * Lags one behind the loaded level during the intro: beginLevel stores index - 1,
	 * showLevelIntro loads levelIndex + 1, and nextLevel later increments it to match the loaded
	 * level.
	 */
	private short levelIndex;
    private int goalsFilled, goalCount;
	private int score = 0;
	public int bonusThreshold = 200;
	public byte lives; // The number of lives for the player
	/**
	 * Exit tile position in level pixels, so it can be compared directly with playerPos and
	 * divided by the tile size for the grid cell.
	 */
	private short[] exitPos = new short[2];
	/** The time in game state */
	public long stateTime = 0;
	/**
	 * Game action of the key being held, or -1 for none; movePlayer reads it on every step, so
	 * holding a key keeps the player walking tile after tile.
	 */
	private int pendingKey;
	/**
	 * Set by paint and cleared by updateFrame, so a new frame is composed only after the previous
	 * one has reached the screen.
	 */
	private boolean redrawPending;
	public Vector monsters, boulders = null, puffs = null;

	/**
	 * Current exit animation frame and the time it was drawn, used to step the exit animation
	 * every 200 ms.
	 */
	private byte animIndex = 0;
	private long lastAnimTime;
	/**
	 * Position and size of the sliding level-name banner that renderIntro draws.
	 */
	private int introX, introY, introWidth, introHeight;
    /**
     * targetY is the level y the player drops onto during the intro; scrollStart is the camera y
     * from loadLevel that renderIntro restores on landing.
     */
    public int targetY, scrollStart;
	/**
	 * Screen shake applied to the level image after the intro drop lands; shakeCount counts shake
	 * steps up to 10.
	 */
	public int shakeX = 0, shakeY = 0, shakeCount = 0;
	/**
	 * Set once the end picture has been drawn, switching checkGameEnd from waiting for the timer
	 * to waiting for a key.
	 */
	private boolean gameFinished = false;

	/**
	 * Static so playSound can be used without a canvas instance; loadSounds must run first or
	 * playSound silently does nothing.
	 */
	public static Sound[] sounds;
		
	// Variables for player //
	public Sprite[] playerSprites;
	/**
	 * Top-left of the player in level pixels; both values are multiples of the tile size whenever
	 * the player stands exactly on a tile.
	 */
	public int[] playerPos = new int[2];
    /**
     * deathState is 0 while the player is alive and 1 during the death sequence; moveDirection is
     * -1 when no tile move is in progress.
     */
    public byte moveStep = 2, playerFrame, moveDirection, deathState;
    /**
     * deathTime also serves as the spin timer while the player drops in during the intro.
     */
    public long deathTime, deathFrameTime;
	// End of player variables //
	
	/* Variables for map scrolling */
	public Image levelImage;
	/**
	 * Size of the whole level image in pixels, tile size times grid size, including the border
	 * ring.
	 */
	public int levelPixelWidth, levelPixelHeight;
	/**
	 * Offsets added to level pixels to get screen pixels: zero or negative when the level is
	 * larger than the view, positive when a smaller level is centered. cameraRight and
	 * cameraBottom are the screen coordinates of the level's far edges.
	 */
	public int cameraX, cameraY, cameraRight, cameraBottom;
	/**
	 * Point the camera follows, in level pixels: the center of the player's tile, kept in step
	 * with every player move by the scroll methods.
	 */
	public int focusX, focusY;
	// End variables for map scrolling //
	
	/** Create the game canvas for the given MIDlet. */
	public CavemanCanvas(CavemanMidlet m) throws Exception {
		// Make sure we have the most garbage out of the way so we can use it!
		System.gc();
		midlet = m;
		
		random = new Random();
		// The same bold medium font is used for the HUD, the level banner and the message box,
		// whose sizes are measured with it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		
		// The shared main menu gains this canvas's Back command and all four shared screens report
		// here, so commandAction has to handle both game and menu commands.
		MainCanvas.menuList.addCommand(backCommand);
		MainCanvas.menuList.setCommandListener(this);
		
		MainCanvas.settingsForm.setCommandListener(this);
		
		MainCanvas.helpForm.setCommandListener(this);
		
		MainCanvas.aboutForm.setCommandListener(this);
	
		Sprite.game = this;
		// Image.createImage throws when an image cannot be read; the exception leaves the
		// constructor, since it is declared to throw.
		readyImage = Image.createImage("/images/ready.png");
        gameOverImage = Image.createImage("/images/gameover.png");
		tilesImage = Image.createImage("/images/tiles.png");
		// Indexed by grid cell value, so buildLevelImage and the boulder drawing in updateFrame
		// look a cell's sprite up directly; values 15 and above have no entry.
		blockSprites = new Sprite[15];
		blockSprites[0] = new Sprite(8, 2, tileWidth, tileHeight, 0, 0);
		blockSprites[1] = new Sprite(1, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[2] = new Sprite(2, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[3] = new Sprite(0, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[4] = new Sprite(5, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[5] = new Sprite(7, 1, tileWidth, tileHeight, 0, 0);
        blockSprites[6] = new Sprite(0, 3, tileWidth, tileHeight, 0, 0); // Empty floor
		// Walls
		blockSprites[7] = new Sprite(3, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[8] = new Sprite(4, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[9] = new Sprite(5, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[10] = new Sprite(6, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[11] = new Sprite(7, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[12] = new Sprite(8, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[13] = new Sprite(9, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[14] = new Sprite(10, 3, tileWidth, tileHeight, 0, 0);
        // Used twice: as the coin icon in the HUD and as the rising puff drawn above the player.
        coinSprite = new Sprite(6, 4, tileWidth, tileHeight, 0, 0); // Puff
        
        // Frames animated at the exit
        exitFrames = new Sprite[5];
        // Frame 0 is the same Sprite object as blockSprites[3], the sprite drawn for a grid value
        // of 3, which pushBlock writes onto the exit tile when it opens.
        exitFrames[0] = blockSprites[3];
        exitFrames[1] = new Sprite(1, 4, tileWidth, tileHeight, 0, 0);
        exitFrames[2] = new Sprite(2, 4, tileWidth, tileHeight, 0, 0);
        exitFrames[3] = new Sprite(3, 4, tileWidth, tileHeight, 0, 0);
        exitFrames[4] = new Sprite(4, 4, tileWidth, tileHeight, 0, 0);
        
        hatchSprites = new Sprite[4];
        hatchSprites[0] = new Sprite(8, 1, tileWidth, tileHeight, 0, 0);
        hatchSprites[1] = new Sprite(9, 1, tileWidth, tileHeight, 0, 0);
        hatchSprites[2] = new Sprite(10, 1, tileWidth, tileHeight, 0, 0);
        hatchSprites[3] = new Sprite(11, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames = new Sprite[2][2][];
        monsterFrames[0][0] = new Sprite[3];
        monsterFrames[0][0][0] = new Sprite(0, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames[0][0][1] = new Sprite(1, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames[0][0][2] = new Sprite(2, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames[0][1] = new Sprite[4];
        monsterFrames[0][1][0] = new Sprite(3, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames[0][1][1] = new Sprite(4, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames[0][1][2] = new Sprite(5, 1, tileWidth, tileHeight, 0, 0);
        monsterFrames[0][1][3] = new Sprite(6, 1, tileWidth, tileHeight, 0, 0);        
        monsterFrames[1][0] = new Sprite[3];
        monsterFrames[1][0][0] = new Sprite(0, 2, tileWidth, tileHeight, 0, 0);
        monsterFrames[1][0][1] = new Sprite(1, 2, tileWidth, tileHeight, 0, 0);
        monsterFrames[1][0][2] = new Sprite(2, 2, tileWidth, tileHeight, 0, 0);        
        monsterFrames[1][1] = new Sprite[5];
        monsterFrames[1][1][0] = new Sprite(3, 2, tileWidth, tileHeight, 0, 0);
        monsterFrames[1][1][1] = new Sprite(4, 2, tileWidth, tileHeight, 0, 0);
        monsterFrames[1][1][2] = new Sprite(5, 2, tileWidth, tileHeight, 0, 0);
        monsterFrames[1][1][3] = new Sprite(6, 2, tileWidth, tileHeight, 0, 0);
        monsterFrames[1][1][4] = new Sprite(7, 2, tileWidth, tileHeight, 0, 0);
        
        // Prepare all the player frames
        // Facing up: standing, walking
        playerSprites = new Sprite[15];
        playerSprites[0] = new Sprite(0, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[1] = new Sprite(1, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[2] = new Sprite(2, 0, tileWidth, tileHeight, 0, 0);
        // Facing down: standing, walking
        playerSprites[3] = new Sprite(3, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[4] = new Sprite(4, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[5] = new Sprite(5, 0, tileWidth, tileHeight, 0, 0);
        // Facing left: standing, walking
        playerSprites[6] = new Sprite(6, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[7] = new Sprite(7, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[8] = new Sprite(8, 0, tileWidth, tileHeight, 0, 0);
        // Facing right: standing, walking
        playerSprites[9] = new Sprite(9, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[10] = new Sprite(10, 0, tileWidth, tileHeight, 0, 0);
        playerSprites[11] = new Sprite(11, 0, tileWidth, tileHeight, 0, 0);
        // Death animation
        playerSprites[12] = new Sprite(11, 3, tileWidth, tileHeight, 0, 0);
        // Built with 24 in place of the tile size; the death sequence alternates between these two
        // frames after frame 12.
        playerSprites[13] = new Sprite(0, 0, (byte) 24, (byte) 24, 96, 48);
        playerSprites[14] = new Sprite(1, 0, (byte) 24, (byte) 24, 96, 48);
        
        // Make sure we have the most garbage out of the way so we can use it!
        System.gc();

		// The back buffer must exist before beginLevel below, because loadLevel and renderFrame
		// draw into backGraphics.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(font);
		
		// Set before beginLevel, since loadLevel adds it to the player position to get the camera
		// focus.
		tileOffsetX = (short) (tileWidth / 2);
		tileOffsetY = (short) (tileHeight / 2);
		// Must be set before loadLevel, which subtracts it from the screen height to size the play
		// view.
		hudHeight = 24;

        // Make sure we have the most garbage out of the way so we can use it!
        System.gc();
        
        // Done before beginLevel, whose loadLevel constructs Walker2 objects for the first level.
        Walker.setGame(this);
        Puff.setGame(this);
        Walker2.setGame(this);
				
		// Set the starting level
		beginLevel(startLevel);
	}
	
	/**
	 * Set the game into paused mode.
	 */
	public void hideNotify() {
		// Canvas calls hideNotify when the canvas leaves the screen; pause only acts in states 1
		// and 4, so other phases are left as they are.
		pause();
	}
	
	/**
	 * Start a new game at the given level.
	 */
	public void beginLevel(int index) {
		// Starts a whole new game: two lives, zero score, and the end-screen flag cleared.
		lives = 2;
		score = 0;
		gameFinished = false;

		// Stores one less than the level wanted because showLevelIntro loads levelIndex + 1; for
		// example beginLevel(0) stores -1, loads level 0 and shows the banner "Level 1".
		levelIndex = (short) (index - 1);
		showLevelIntro();
		stateTime = System.currentTimeMillis();
	}
	
	/**
	 * Handle command invocations.
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		// Synchronized like updateFrame and renderIntro, so a command never runs in the middle of
		// a frame step. The game's own Back command resumes a paused game and restarts stateTime
		// for the resumed state.
		if (c == backCommand) {
			// Leave the current canvas and show the destination
			// Resume the game if it's paused
			if (gameState == 2)
				gameState = 1;
			stateTime = System.currentTimeMillis();
			Display.getDisplay(midlet).setCurrent(this);
		} else if (c == MainCanvas.backCommand) {
			Display.getDisplay(midlet).setCurrent(MainCanvas.menuList);
		} else if (c == MainCanvas.okCommand) {
			// OK on the settings screen stores the settings before going back to the menu.
			MainCanvas.saveSettings();
			Display.getDisplay(midlet).setCurrent(MainCanvas.menuList);				
		} else if (c == List.SELECT_COMMAND) {
			if (d == levelList) {
				// A negative selected index means nothing is selected; the game is then shown
				// again without starting a level.
				if (levelList.getSelectedIndex() >= 0) {
					beginLevel(levelList.getSelectedIndex());
				}
				Display.getDisplay(midlet).setCurrent(this);
			} else { // Handle main menu selections
				String label = MainCanvas.menuList.getString(
						MainCanvas.menuList.getSelectedIndex());
				
				if (label.equals("Restart level")) {
					if (gameState == 2)
						gameState = 1;
					// Restart goes through die(), so it plays the full death sequence, and when
					// movePlayer later calls loseLife it costs a life like any other death.
					die(); // Kill the character
					Display.getDisplay(midlet).setCurrent(this);
				} else if (label.equals(MainCanvas.menuItems[0])) {
					// The first menu item starts a new game at level 0 regardless of startLevel.
					beginLevel(0);
					Display.getDisplay(midlet).setCurrent(this);
				} else if (label.equals(MainCanvas.menuItems[1])) {
					// Compile a list of all selectable levels
					String[] level_names = new String[unlockedLevel + 1];
					Image[] level_icons = new Image[level_names.length];
					for (int i = 0; i < unlockedLevel + 1; i++) {
						level_icons[i] = MainCanvas.levelIcon;
						level_names[i] = "Level " + (i + 1);
					}
					levelList = new List("Choose Level", 
							List.IMPLICIT, level_names, level_icons);
					levelList.addCommand(MainCanvas.backCommand);
					levelList.setCommandListener(this);
					
					Display.getDisplay(midlet).setCurrent(levelList);
				} else if (label.equals(MainCanvas.menuItems[2])) {
					// The high-score screen is given the main menu to return to.
					midlet.highScores.show(MainCanvas.menuList);
				} else if (label.equals(MainCanvas.menuItems[3])) {
					Display.getDisplay(midlet).setCurrent(MainCanvas.settingsForm);
				} else if (label.equals(MainCanvas.menuItems[4])) {
					Display.getDisplay(midlet).setCurrent(MainCanvas.helpForm);
				} else if (label.equals(MainCanvas.menuItems[5])) {
					Display.getDisplay(midlet).setCurrent(MainCanvas.aboutForm);				
				} else if (label.equals(MainCanvas.menuItems[6])) {
					CavemanMidlet.returnToMenu();
				}
			}
		}
	}

	/**
	 * State 5 makes renderFrame leave the player out while the intro banner and drop-in run
	 * through renderIntro.
	 */
	public void showLevelIntro() { 
		gameState = 5;
        
		// Prepare the background and screen
		loadLevel((short)(levelIndex + 1));
				
		// Lift the player above the view so he can drop in
		scrollStart = cameraY;
	    // scrollStart keeps the camera position loadLevel chose, to be restored on landing. If the
	    // player's screen y would sit above mid-height, the camera is moved down: with cameraY 0,
	    // a player at y 24 and halfViewHeight 60, cameraY becomes 36.
	    if (playerPos[1] + cameraY < halfViewHeight)
	    	cameraY = halfViewHeight - playerPos[1];

		// targetY is the landing height; the player is then placed at level y -cameraY -
		// tileHeight, which is screen y -12, one tile above the top of the view, at the same
		// column.
		targetY = playerPos[1];
		placePlayer(playerPos[0], -cameraY - tileHeight);
		
		// Measure the level name box
		introWidth = font.stringWidth("Level " + (levelIndex + 2)) + 10;
		introHeight = font.getHeight() + 4;
		introX = -introWidth;
		// Centers the banner vertically in the play view.
		introY = viewHeight / 2 - introHeight / 2;
		
		// Display the results
		renderFrame();
	}
	
	/**
	 * Load a level, place the player and walkers, and fill the grid.
	 *  
	 * @param index the level to load
	 */
	public void loadLevel(short index) {
		// Make sure we have the most garbage out of the way so we can use it!
		System.gc();
		
		// Length and width will be added by 2 for left+upper and right+lower
		// border.
		mapWidth = (byte) (levelData[index].charAt(0) + 2);
		mapHeight = (byte) (levelData[index].charAt(1) + 2);
		// The new grid starts all zero; the border ring keeps zeros until the wall codes are
		// written after the scan below.
		grid = new byte[mapWidth][mapHeight];
		
		// Copy the level piece-placing data into the grid
		for (byte x = 1; x < mapWidth - 1; x++) {
			for (byte y = 1; y < mapHeight - 1; y++) {
				// Skips the two header chars: cell (x, y) is char 2 + (x - 1) + (y - 1) * w, where
				// w is the interior width, so for w = 10 the cell (1, 2) is char 12.
				grid[x][y] = (byte)levelData[index].charAt(
						1 + x + (y - 1) * (mapWidth - 2));
			}
		}

		// Reset the player control variables
		goalsFilled = 0;
		// Dropping the held key stops a key from carrying over into the new level or retry.
		pendingKey = -1;		
		// Fresh vectors discard the boulders, monsters and puffs of the previous level or attempt.
		boulders = new Vector();
		monsters = new Vector();
		puffs = new Vector();
		
		// Each of the start, exit and spawn markers becomes floor (6) so it is drawn and walked as
		// floor; the exit stays floor until pushBlock writes 3 back once every goal is filled.
		goalCount = 0;
		for (byte y = 0; y < mapHeight; y++) {
			for (byte x = 0; x < mapWidth; x++) {
				if (grid[x][y] == 7) {
					// The player is placed in level pixels, tile coordinates times the tile size.
					placePlayer(x * tileWidth, y * tileHeight);
					grid[x][y] = 6;
				} else if (grid[x][y] == 3) {
					exitPos[0] = (short) (x * tileWidth);
					exitPos[1] = (short) (y * tileHeight);
					grid[x][y] = 6;
				} else if (grid[x][y] == 8) {
					monsters.addElement(
							new Walker2(x * tileWidth, y * tileHeight, (byte) 0));
					grid[x][y] = 6;
				} else if (grid[x][y] == 4) {
					goalCount++;
				}
			}
		}
		
		// Add the border walls
		for (byte x = 0; x < mapWidth; x++) {
			// The walls are written after the scan so none of them is read as a marker; a corner
			// value of 7 written earlier would have become the player start. Top row 8, bottom 11,
			// left 13, right 14, then the four corners.
			grid[x][0] = 8;
			grid[x][mapHeight - 1] = 11;
		}
		for (byte y = 0; y < mapHeight; y++) {
			grid[0][y] = 13;
			grid[mapWidth - 1][y] = 14;
		}
		grid[0][0] = 7;
		grid[mapWidth - 1][0] = 9;
		grid[0][mapHeight - 1] = 10;
		grid[mapWidth - 1][mapHeight - 1] = 12;
					
		// Set the currently visible area to the whole screen
		hudWidth = screenWidth;
		// The play view takes the full width and everything above the HUD, which sits directly
		// under it.
		viewWidth = screenWidth;	    
		viewHeight = (short)(screenHeight - hudHeight);
		viewX = 0;
		viewY = 0;
		halfViewWidth = (short) (viewWidth / 2);
		halfViewHeight = (short) (viewHeight / 2);
		
		hudX = viewX;
		hudY = (short)(viewY + viewHeight);
		
		// Make sure we have the most garbage out of the way so we can use it!
		System.gc();
		
		// The level image is rebuilt for each load and the camera is centered on the middle of the
		// player's tile.
		buildLevelImage(grid, playerPos[0] + tileOffsetX, 
                playerPos[1] + tileOffsetY);
			
		// Make sure we have the most garbage out of the way so we can use it!
		System.gc();
		
		// Always clear screen after level load.
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setFont(font);
		backGraphics.setColor(156, 85, 49);
		// Clears the whole back buffer to the background colour, so nothing from the previous
		// level or the HUD remains.
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		
		// Make sure we have the most garbage out of the way so we can use it!
		System.gc();
	}

	/** Draw the current score on the HUD area. */
	private void drawScore() {
		// Clear the previous score, if any.
		backGraphics.setColor(0, 0, 0);
		// Clears a quarter-width box starting at half the HUD width, so a shorter number leaves no
		// old digits behind.
		backGraphics.fillRect(hudWidth / 2, hudY + 1, hudWidth / 4, hudHeight);
		
		// Draw the current score
		backGraphics.setColor(255, 255, 255);
		backGraphics.drawString(score + "", hudWidth / 2, hudY + 4, 
				Graphics.LEFT | Graphics.TOP);
	}

	/** Draw the current goal count on the HUD area. */
	private void drawGoalCount() {
		// Clear the previous count, if any.
		backGraphics.setColor(0, 0, 0);
		// Clears from one tile in to a third of the HUD width, which keeps the coin icon that
		// renderFrame draws at hudX.
		backGraphics.fillRect(tileWidth, hudY + 1, hudWidth / 3 - tileWidth, 
				hudHeight);
		
		// Draw the current goal count
		backGraphics.setColor(255, 255, 255);
		String text = ":" + goalsFilled + "/" + goalCount;
		backGraphics.drawString(text, hudX + tileWidth, hudY + 4, 
				Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Advance the game by one frame and redraw it when needed.
	 */
	public synchronized void updateFrame() {
		// Move the falling boulders
		for (byte i = 0; i < boulders.size(); i++) {
			// Move the boulder and kill the player if it hits him
			Walker b = (Walker)boulders.elementAt(i);
			// Loop counters are bytes, so each list is assumed to hold at most 127 entries. A hit
			// only starts the death sequence; die ignores repeats, so several hits in one step
			// count once.
			b.step();
			// Check for collision
			if (b.touchesPlayer()) {
				die();
			}
		}
		
		// Move the puffs
		for (byte i = 0; i < puffs.size(); i++) {
			// Expand puffs
			Puff p = (Puff)puffs.elementAt(i);
			p.animate();
		}
		
		// Move the player
		movePlayer(pendingKey);
		
		// Move the monsters
		for (byte i = 0; i < monsters.size(); i++) {
			// Monsters move after the player, so they react to the player's position from this
			// same step.
			Walker2 w = (Walker2)monsters.elementAt(i);
			w.update(playerPos[0], playerPos[1]);
			if (w.touchesPlayer()) {
				die();
			}
			if (w.isCrushed()) {
				// A crushed monster is removed through kill and scores 10, with only the score
				// area of the HUD redrawn.
				w.kill();
				
				score += 10;
				drawScore();
			}
		}
		
		// Check if the game state is playing
		if (gameState != 1) {
			// Everything above runs on each call whatever gameState is; only drawing and the
			// level-end check below are limited to state 1.
			return;
		}
		
		// If the frame needs to be drawn
		if (redrawPending) {
			// The flag is set again only by paint, so composing waits until the last frame has
			// been shown.
			redrawPending = false;
			// Animate the exit once all goals are filled
			if (goalsFilled >= goalCount) {
				// The exit animation is drawn into the level image itself, every 200 ms, cycling
				// frames 0 to 4; a level with no goals animates it from the first frame.
				if ((System.currentTimeMillis() - lastAnimTime) >= 200) {
					animIndex = (byte)((animIndex + 1) % exitFrames.length);
					exitFrames[animIndex].draw(levelGraphics, 
							exitPos[0], exitPos[1]);
					lastAnimTime = System.currentTimeMillis();
				}
			}
			// Draw the current play field
			backGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
			backGraphics.setColor(156, 85, 49);
			backGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);
			// The background fill first covers the margins around a level smaller than the view,
			// then the level image is drawn at the camera offset.
			drawLevel(backGraphics, 0, 0);
			// Draw walkers
			for (byte i = 0; i < monsters.size(); i++) {
				Walker2 w = (Walker2)monsters.elementAt(i);
				w.draw();
			}
			// Draw the player
			drawPlayer();
			// Draw falling blocks
			for (byte i = 0; i < boulders.size(); i++) {
				Walker b = (Walker)boulders.elementAt(i);
				// Each boulder is drawn with the sprite for its cell value, at its level position
				// plus the camera offset.
				blockSprites[b.cell].draw(backGraphics, 
						b.posX + cameraX, b.posY + cameraY);
			}
			// Draw puffs
			for (byte i = 0; i < puffs.size(); i++) {
				Puff p = (Puff)puffs.elementAt(i);
				// Each puff is drawn one tile above the player's current position, raised by its
				// phase in pixels.
				coinSprite.draw(backGraphics, 
						playerPos[0] + cameraX, playerPos[1] - tileHeight - 
												p.phase + cameraY);
			}
            // The clip and repaint include the HUD so patches drawn by drawScore and drawGoalCount
            // reach the screen; serviceRepaints waits until paint has run.
            backGraphics.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
            repaint(viewX, viewY, viewWidth, viewHeight + hudHeight);
            serviceRepaints();
		}
		// Exact pixel equality means the level ends only when the player is aligned on the exit
		// tile, at the end of a move; finishing adds 50 points.
		if (goalsFilled >= goalCount && playerPos[0] == exitPos[0] &&
				playerPos[1] == exitPos[1]) {
			// Finish the level 
			score += 50;
			drawScore();
			completeLevel();
		}
	}
	
	/**
	 * Draw the level intro displaying the level's name 
	 */
	public synchronized void renderIntro() {
        // Only the play area is cleared; the HUD below keeps what renderFrame drew for the level.
        backGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        backGraphics.setColor(156, 85, 49); // Brownish red
        backGraphics.fillRect(0, 0, screenWidth, screenHeight - hudHeight);
        
        // Draw the level itself
        if (shakeCount >= 10)
            drawLevel(backGraphics, 0, 0);
        else
            drawLevel(backGraphics, shakeX, shakeY);
        
        // Draw the additional sprites
        for (int i = 0; i < monsters.size(); i++) {
            ((Walker2)monsters.elementAt(i)).draw();
        }
        
        // Draw the background and level name
        if (introX < viewWidth) {
            // While the banner is on screen it is drawn over the level and the player is not
            // drawn.
            backGraphics.setColor(255, 255, 255);
            backGraphics.fillRect(introX, introY, introWidth, introHeight);
            backGraphics.setColor(0, 0, 0);
            backGraphics.drawString("Level " + (levelIndex + 2), 
                    introX + 6, introY + 4, 
                    Graphics.LEFT | Graphics.TOP);
            backGraphics.drawRect(introX, introY, introWidth, introHeight);
            
            // Increase horizontal x-value slower the closer it gets to the middle
            int increment = (Math.abs(halfViewWidth - introWidth / 2 - introX)) / 4;
            if (increment < 1) increment = 1;
            introX += increment;
            
            // Sound 7 plays once, on the step that takes the banner off the right edge; later
            // calls take the drop branch.
            if (introX >= viewWidth)
                playSound(7, 1);
        } else {
            // Scroll the level to the previous position
            if (playerPos[1] + cameraY >= targetY + scrollStart)
                cameraY -= 3;
            // Drop the player to the floor
            playerPos[1] += 3;
            // The player falls 3 pixels per call and the camera scrolls up 3 while his screen y is
            // at or below targetY + scrollStart; on landing he is clamped to targetY, faces down,
            // and cameraY snaps back to scrollStart.
            if (playerPos[1] >= targetY) {
                playerFrame = 3;
                playerPos[1] = targetY;
                // Make sure we always arrive at the proper position
                cameraY = scrollStart;
                // Each call after landing counts one shake, flipping shakeX between -2 and 2; once
                // ten have passed, the next call stops the shake, unlocks and saves the loaded
                // level (index levelIndex + 1) if it is new, and sets state 6.
                if (shakeCount >= 10) {
                    shakeCount = 0;
                    if (levelIndex >= unlockedLevel) {
                        unlockedLevel = (byte)(levelIndex + 1);
                        MainCanvas.saveLevel();
                    }
                    gameState = 6;
                    stateTime = System.currentTimeMillis();
                } else {
                    if (shakeX == 0 || shakeX == 2)
                        shakeX = -2;
                    else if (shakeX == -2)
                        shakeX = 2;
                    shakeCount++;
                }
            } else {
				// Spin the player on the way down
				if (System.currentTimeMillis() - deathTime > 150) {
					// Every 150 ms the frame turns 3, 6, 0, 9 and back to 3, cycling through the
					// four standing frames.
					switch (playerFrame) {
						case 0:
							playerFrame = 9;
							break;
						case 3:
							playerFrame = 6;
							break;
						case 6:
							playerFrame = 0;
							break;
						case 9:
							playerFrame = 3;
							break;
					}
					deathTime = System.currentTimeMillis();
				}
				
				// With a 3-pixel step the remaining distance falls into 1 to 3 pixels on exactly
				// one call, so the landing sound plays once per drop.
				if (playerPos[1] + 3 >= targetY)
		    		playSound(8, 1);
        	}
            // The player is drawn only after the banner has gone, during the drop and the shake.
            playerSprites[playerFrame].draw(backGraphics, 
                    playerPos[0] + cameraX, playerPos[1] + cameraY);
        }
        // Repaints only the play area; the HUD is left as it is.
        repaint(viewX, viewY, viewWidth, viewHeight);
        serviceRepaints();
	}

	/**
	 * After the last level show the end screen, then the high scores once a
	 * key is pressed.
	 */
	public void checkGameEnd() {
		if (gameFinished) {
	        // After the end picture, any key pressed since then sends the score to the high-score
	        // list and sets state -1.
	        if (pendingKey != -1) {
	            // Show the scored points' ranking.
	            midlet.highScores.addScore(score, this);
	            gameState = -1;
	        }
		} else {
			// Show the game completed screen
	        if (System.currentTimeMillis() - stateTime >= 2000) {
	    		// After 2000 ms in this state the end picture is loaded and drawn. pendingKey is
	    		// cleared so only a key pressed after this point moves on; if loading fails, the
	    		// exception is dropped and the next call tries again, since stateTime and
	    		// gameFinished stay unchanged.
	    		try {
	    			Image endImage = Image.createImage("/images/end.png");
	    			backGraphics.drawImage(endImage, 0, 0, 
	    					Graphics.LEFT|Graphics.TOP);	    		
	    			repaint();

	        		stateTime = System.currentTimeMillis();
	    			pendingKey = -1;
	        		gameFinished = true;
	    		} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Draw the entire display: the level, the player and walkers, the HUD with
	 * goal count, score and remaining lives, and any status message.
	 * Repaints the screen.
	 */
    public void renderFrame() {
    	// Draw the level
        backGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        // The level is drawn at the camera offset without a shake; the player is left out in
        // states 3, 5 and 7.
        drawLevel(backGraphics, 0, 0);
        // Draw the player only during playing mode.
        if (gameState != 3 && gameState != 5 && gameState != 7)
        	drawPlayer();
        for (byte i = 0; i < monsters.size(); i++) {
        	Walker2 w = (Walker2)monsters.elementAt(i);
        	w.draw();
        }
        
        // Clear the HUD area before drawing it
        backGraphics.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
        backGraphics.setColor(0, 0, 0);
        // The whole HUD is redrawn here, unlike drawScore and drawGoalCount, which patch single
        // fields.
        backGraphics.fillRect(hudX, hudY, hudWidth, hudHeight);
        backGraphics.setColor(255, 255, 255);
        String text = ":" + goalsFilled + "/" + goalCount;
        // Display the coin sprite and goal count
        coinSprite.draw(backGraphics, hudX, hudY + 4);
        backGraphics.drawString(text, hudX + tileWidth, hudY + 4, 
        		Graphics.LEFT | Graphics.TOP);
        // Display the player's score
    	backGraphics.drawString(score + "", hudWidth / 2, hudY + 4, 
    			Graphics.LEFT | Graphics.TOP);
    	// Draw player's remaining lives
        byte l = lives < 0 ? 0 : lives;
        // lives drops to -1 when the game is over, so it is shown as 0.
        text = l + "";
        // Draw the number of remaining lives
		backGraphics.drawString(text, hudX + hudWidth, hudY + 4, 
				Graphics.RIGHT | Graphics.TOP);
		// Draw a player icon next to the lives
		playerSprites[3].draw(backGraphics, 
				hudX + hudWidth - font.stringWidth(text) - tileWidth, hudY + 4);
		// And a horizontal line
		backGraphics.drawLine(hudX, hudY, hudX + hudWidth, hudY);

		// Only state 2 produces message text; state 3 shows the game-over picture only when lives
		// are used up, and state 4 shows the ready picture.
		int stringsCount = 0;
		String[] strings = null;
        switch (gameState) {
        	case 2:
        		stringsCount = 1;
        		strings = new String[1];
        		strings[0] = "Paused";
        		break;
        	case 3:
        		if (lives < 0) {
        			backGraphics.drawImage(gameOverImage, 
        					screenWidth / 2, viewY + halfViewHeight, 
        					Graphics.VCENTER | Graphics.HCENTER);
        		}
        		break;	
        	case 4:
        		backGraphics.drawImage(readyImage, screenWidth / 2, 
        				viewY + halfViewHeight, 
    					Graphics.VCENTER | Graphics.HCENTER);
        		break;
        }
        
        // Draw the message box containing status message, if there is one.
        if (stringsCount > 0) {
        	// The box fits the widest line plus 4 pixels and each line's height plus 2, capped one
        	// pixel short of the screen size; for one line "Paused" 40 wide with a 16-pixel font
        	// it is 44 by 18, centered on the screen.
        	short width = 0, height = 0;
        	for (byte i = 0; i < stringsCount; i++) {
        		short currentWidth = (short) font.stringWidth(strings[i]);
        		if (currentWidth > width)
        			width = currentWidth;
        		height += font.getHeight() + 2;
        	}
        	width += 4;
        	if (width >= screenWidth)
        		width = (short) (screenWidth - 1);
        	if (height >= screenHeight)
        		height = (short) (screenHeight - 1);
        	short x = width >= screenWidth ? 0 : 
       			(short)((screenWidth - width) / 2);
    		short y = height >= screenHeight ? 0 : 
    			(short)((screenHeight - height) / 2);

    		// The clip is widened to the whole screen for the box and then set back to the view
    		// plus HUD.
    		backGraphics.setClip(0, 0, 
    				screenWidth, screenHeight);
        	backGraphics.setColor(255, 255, 255);
        	backGraphics.fillRect(x, y, width, height);
        	backGraphics.setColor(0, 0, 0);
        	for (byte i = 0; i < stringsCount; i++) {
                backGraphics.drawString(strings[i], screenWidth / 2, 
                		y + 2 + font.getHeight() * i, 
                		Graphics.TOP | Graphics.HCENTER);
        	}
            backGraphics.drawRect(x, y, width, height);
    		backGraphics.setClip(viewX, viewY, 
    				viewWidth, viewHeight + hudHeight);
        }
		repaint();
	}

	public void paint(Graphics g) {
		// Only copies the finished back buffer; all drawing happens elsewhere, and the flag lets
		// updateFrame compose the next frame.
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		redrawPending = true;
	}

	public void keyPressed(int key) {
		// Codes -6 and -7 pause and open the main menu, star toggles pause, and the number keys
		// map directly to directions; any other key goes through getGameAction, and codes that
		// match no direction are stored but start no move.
		switch (key) {
			case -6:
			case -7:
				pause();
				Display.getDisplay(midlet).setCurrent(MainCanvas.menuList);
				return;
			case Canvas.KEY_STAR:
				// Unpause if paused, otherwise pause
				if (gameState == 2) {
					gameState = 1;
					stateTime = System.currentTimeMillis();
				} else
					pause();
				return;
			/* Key 2 moves the player up */
			case Canvas.KEY_NUM2:
				pendingKey = Canvas.UP;
				return;
			/* Key 4 or 6 moves the player left or right */
			case Canvas.KEY_NUM4:
				pendingKey = Canvas.LEFT;
				return;
			case Canvas.KEY_NUM6:
				pendingKey = Canvas.RIGHT;
				return;
			/* Key 8 moves the player down */
			case Canvas.KEY_NUM8:
				pendingKey = Canvas.DOWN;
				return;
			/* Key 5 acts as fire */
			case Canvas.KEY_NUM5:
				pendingKey = Canvas.FIRE;
				return;
		}
		pendingKey = getGameAction(key);
	}

	/**
	 * Clears the held key when the released key maps to the stored action, or for any code at or
	 * above KEY_NUM0 (48), which covers the number keys: releasing 4 (code 52) stops a LEFT walk.
	 * A move already under way still finishes its tile.
	 */
	public void keyReleased(int key) {
		// Stop moving when the held key is released
		if (getGameAction(key) == pendingKey || key >= Canvas.KEY_NUM0)
			pendingKey = -1;
	}

	/**
	 * Pause the game if it is playing or waiting to start.
	 */
	public void pause() {
		// Only a playing game or the ready screen can be paused; other phases ignore the call.
		if (gameState == 4 || gameState == 1) {
			gameState = 2;
			renderFrame();
			stateTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Mark the current attempt as failed and take a life.
	 */
	public void loseLife() {
		// State 3 is set before rendering so the game-over picture shows when lives fall below 0.
		// If the score would not enter the high-score table, the game ends here with state -1 and
		// menu item 0 (Restart level) removed.
		gameState = 3;
		lives--;
		
		// game over: the end.
		if (lives < 0 && !midlet.highScores.isHighScore(score)) {
			// delete restart level if last life has been lost
			MainCanvas.menuList.delete(0);
			
			renderFrame();
			gameState = -1;
		} else {
			renderFrame();
		}
		stateTime = System.currentTimeMillis();
	}
	
	/**
	 * If game over then show the results, if not reload the level.
	 */
	public void retryLevel() {
		// game over: the end.
		if (lives < 0) {
			// Game over: menu item 0 is removed, the score is offered to the high-score list, and
			// state -1 is set.
			MainCanvas.menuList.delete(0);
			
			midlet.highScores.addScore(score, this);
			renderFrame();
			gameState = -1;
		} else {
			try {
				// Reloading replaces the grid, goal counts, monsters and level image, so a retry
				// starts the whole level over, and state 4 shows the ready picture.
				loadLevel(levelIndex);
				gameState = 4;
				renderFrame();
				stateTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * Mark the level as passed. Either finish the game after the last level
	 * or show the intro of the next one.
	 */
	public void completeLevel() {
		// delete restart level if level has been completed
		MainCanvas.menuList.delete(0);
				
		// Sound 5 marks the level end, and the last exit frame is drawn into the level image
		// before anything else changes.
		playSound(5, 1);
		
		exitFrames[4].draw(levelGraphics, exitPos[0], exitPos[1]);
		// levelData holds ten levels, so levelIndex 9 or more ends the game with state 7;
		// otherwise the next level's intro starts at once.
		if (levelIndex >= levelData.length - 1) {
			// Game is finished.
			// Show results.
			gameState = 7;

			renderFrame();
			stateTime = System.currentTimeMillis();
		} else {
			showLevelIntro(); // Load the next level
		}
	}
	
	/** Advance to the next level and show the ready screen. */
	public void nextLevel() {
		// Add the restart option to the menu if it's missing
		if (!MainCanvas.menuList.getString(0).equals("Restart level")) {
			MainCanvas.menuList.insert(0, "Restart level", MainCanvas.spareIcon);
		}
			
		// Brings levelIndex up to the level that the intro loaded; state 4 then shows the ready
		// picture.
		levelIndex++;
		
		gameState = 4;
		renderFrame();
		stateTime = System.currentTimeMillis();
	}
	
	/** Check if it's allowed to walk on that tile */
	public boolean isWalkable(int x, int y) {
		// No bounds check: callers test the range first or rely on the border walls. Codes 6, 1, 4
		// and 3 can be entered; 7, the player's own or reserved cell, cannot.
		int val = grid[x][y];							
		return val == 6 || val == 1 || val == 4 || val == 3;
	}
	
	/** Move the player from (x1, y1) onto (x2, y2), collecting what lies there. */
	public void pushBlock(int x1, int y1, int x2, int y2) {
		// Called by movePlayer when a step ends, with (x1, y1) the tile left and (x2, y2) the tile
		// reached; the value is read before the cell is overwritten with 7 below.
		byte b = grid[x2][y2];
		
		// A 1 is cleared by painting floor over it in the level image; the grid cell becomes 7
		// below and 6 once the player leaves.
		if (b == 1) {
			blockSprites[6].draw(levelGraphics,
					x2 * tileWidth, y2 * tileHeight);
		} else if (b == 4) {
			blockSprites[6].draw(levelGraphics,					 
					x2 * tileWidth, y2 * tileHeight);
			
			// Increase the counter
			goalsFilled++;
			// Let a puff rise from the coin
			puffs.addElement(new Puff(x2, y2 - 1));
			// Filling the last goal opens the exit: its first frame is drawn, the exit cell
			// becomes 3 and sound 2 plays; other goals play sound 0.
			if (goalsFilled == goalCount) {																
				animIndex = 0;
				lastAnimTime = System.currentTimeMillis();
				exitFrames[animIndex].draw(levelGraphics, 
						exitPos[0], exitPos[1]);
				
				// Open the exit tile
				grid[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = 3;
				playSound(2, 1);
			} else {
				playSound(0, 1);
			}
			// Each goal scores 20, and only the goal count and score fields of the HUD are
			// redrawn.
			drawGoalCount();
			
			score += 20;
			drawScore();
		}
		
		// Mark the old location and mark the new location
		grid[x1][y1] = 6;
		grid[x2][y2] = 7;
		
		// Drop any blocks that lost their support
		dropNeighbors(x1, y1);
	}
	
	/**
	 * Starts at most one Walker, checking in order the cell above the vacated one, then the left
	 * side, then the right side; a 5 above is skipped while a monster is hatching on it.
	 */
	public void dropNeighbors(int x1, int y1) {
		// Check if there's a block above we need to drop
		if (y1 > 0 && (grid[x1][y1 - 1] == 0 || (grid[x1][y1 - 1] == 5 && 
				!isHatchingAt(x1 * tileWidth, (y1 - 1) * tileHeight)))) {
			// Drop the boulder
			new Walker(x1, y1 - 1, 6);
			return;
		}
		
		// Check for blocks sliding in from the left, then from the right
		if (x1 - 1 >= 0 && (grid[x1 - 1][y1] == 0 || 
				grid[x1 - 1][y1] == 5)) {
			// A 0 at upper-left with floor above the vacated cell starts a Walker there; otherwise
			// a 0 to the left with floor below the vacated cell and 0 or 5 at lower-left starts
			// one on the left cell.
			if (y1 > 0 && grid[x1][y1 - 
					1] == 6 && grid[x1 - 1][y1 - 1] == 0) {
				new Walker(x1 - 1, y1 - 1, 5);
				return;
			} else if (grid[x1 - 1][y1] == 0 && y1 < mapHeight - 1 && 
					grid[x1][y1 + 1] == 6 && 
					(grid[x1 - 1][y1 + 1] == 0 ||
							grid[x1 - 1][y1 + 1] == 5)) {
				new Walker(x1 - 1, y1, 5);
				return;
			}
		}
		if (x1 + 1 < mapWidth && (grid[x1 + 1][y1] == 0 || 
				grid[x1 + 1][y1] == 5)) {
			// The right side mirrors the left, with 2 passed instead of 5; nothing follows, so no
			// return is needed.
			if (y1 > 0 && grid[x1][y1 - 
					1] == 6 && grid[x1 + 1][y1 - 1] == 0) {
				new Walker(x1 + 1, y1 - 1, 2);
			} else if (grid[x1 + 1][y1] == 0 && y1 < mapHeight - 1 && 
					grid[x1][y1 + 1] == 6 && 
					(grid[x1 + 1][y1 + 1] == 0 ||
							grid[x1 + 1][y1 + 1] == 5)) {
				new Walker(x1 + 1, y1, 2);
			}
		}
	}
	
	/**
	 * Takes pixel coordinates and is true only for a monster with state 0 at exactly that
	 * position.
	 */
	public boolean isHatchingAt(int x, int y) {
		for (int i = 0; i < monsters.size(); i++) {
			Walker2 w = (Walker2)monsters.elementAt(i);
			if (w.state == 0 && w.position[0] == x && w.position[1] == y)
				return true;
		}
		return false;
	}
	
	public static void vibrate(int duration) {
		try {
			// Vibration runs only when the user setting allows it, for the given duration, and any
			// failure is ignored.
			if (vibrateOn)
				DeviceControl.startVibra(50, duration);
		} catch (Exception e) {
		}
	}
	
	public static void loadSounds() {
		try {
			// Nine slots, matching the indices 0 to 8 that playSound uses; if one fails to build,
			// the stack trace is printed and the later slots stay null.
			sounds = new Sound[9]; // 9 sounds
			sounds[0] = new Sound(hexToBytes(""), 1);
			sounds[1] = new Sound(hexToBytes(""), 1);
			sounds[2] = new Sound(hexToBytes(""), 1);
			sounds[3] = new Sound(hexToBytes(""), 1);
			sounds[4] = new Sound(hexToBytes(""), 1);
			sounds[5] = new Sound(hexToBytes(""), 1);
			sounds[6] = new Sound(hexToBytes(""), 1);
			sounds[7] = new Sound(hexToBytes(""), 1);
			sounds[8] = new Sound(hexToBytes(""), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Start the sound playback. */
	public static void playSound(int index, int times) {
		try {
			// Index 6 follows the music setting and starts only when it is stopped, so it is never
			// restarted while playing; every other index follows the sound setting. Any failure is
			// ignored.
			if (index == 6) {
				if (musicEnabled && sounds[6].getState() == Sound.SOUND_STOPPED)
					sounds[6].play(times);
			} else {
				if (soundEnabled)
					sounds[index].play(times);
			}
		} catch (Exception e) {
		}
	}

	// end sounds methods // 
	
    public static void stopSound(int index) {
        // Not guarded: this throws if the sounds have not been loaded.
        sounds[index].stop();
    }
	
	/** Convert a HEX string to a byte array. */
	public static byte[] hexToBytes(String s) {
		// Two chars per byte, the even one being the high digit; '0'-'9' are read as digits and
		// any other char as an uppercase 'A'-'F', so "1F" gives 15 + 16 * 1 = 31. An odd length
		// reads past the end and throws.
		byte buf[] = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			int num1, num2;
			char c;
			c = s.charAt(i + 1);
			if (c >= 48 && c <= 57)
				num1 = c - 48;
			else
				num1 = c - 65 + 10;
			c = s.charAt(i);
			if (c >= 48 && c <= 57)
				num2 = num1 + 16 * (c - 48);
			else
				num2 = num1 + 16 * (c - 65 + 10);
			buf[i / 2] = (byte) (num2);
		}
		return buf;
	}
    
    // Code that handles the player
    public void placePlayer(int x, int y) {
    	// Takes level pixels and resets the player to alive, facing down, with no move in
    	// progress.
    	playerPos[0] = x;
    	playerPos[1] = y;
    	deathState = 0;
    	playerFrame = 3;
    	moveDirection = -1;
    }

    public void movePlayer(int keyPressed) {
    	// A move in progress is continued first; once the player is tile-aligned, the held key may
    	// start the next move in the same call, so a held key walks smoothly from tile to tile.
    	switch (deathState) {
    		case 0: // During normal gameplay
		    	// Continue the last movement
		    	switch (moveDirection) {
		    		case Canvas.UP:
		    			// With 12-pixel tiles and 2-pixel steps a move takes six calls: from y 24
		    			// the start step reaches 22, then 20 and 18, where offset 6 switches the
		    			// walking frame, then 16, 14 and 12, where the offset is 0 and the move
		    			// ends.
		    			int offset = playerPos[1] % tileHeight;
		                if (offset != 0) {
		                	playerPos[1] -= moveStep;
				            scrollUp(moveStep);
        					if (offset == 6) playerFrame = (byte) (playerFrame % 2 + 1);
				            return;
		                } else {
				        	// Arrived at the next tile
				        	int tx = playerPos[0] / tileWidth;
				        	int ty = playerPos[1] / tileHeight;
				        	// The player came from the tile below, so pushBlock gets the old tile
				        	// first and the one just reached second.
				        	pushBlock(tx, ty + 1, tx, ty);
    	                    moveDirection = -1;
 	                        // The standing frame is set only when no key is held; a held key sets
 	                        // the walking frame below.
 	                        if (keyPressed == -1) playerFrame = 0;
		                }
		    			break;
		    		case Canvas.LEFT:
		    			offset = playerPos[0] % tileHeight;
		                if (offset != 0) {
		                	playerPos[0] -= moveStep;
				            scrollLeft(moveStep);
	    					// Same halfway frame switch as for up, cycling the left walking frames
	    					// 7 and 8.
	    					if (offset == 6) playerFrame = (byte) ((playerFrame - 6) % 2 + 7);
				            return;
		                } else {
				        	// Arrived at the next tile
				        	int tx = playerPos[0] / tileWidth;
				        	int ty = playerPos[1] / tileHeight;
				        	pushBlock(tx + 1, ty, tx, ty);
    	                    moveDirection = -1;
 	                        if (keyPressed == -1) playerFrame = 6;
		                }
		    			break;
		    		case Canvas.RIGHT:
		    			offset = playerPos[0] % tileHeight;
		                if (offset != 0) {
		                	playerPos[0] += moveStep;
				            scrollRight(moveStep);
        					if (offset == 6) playerFrame = (byte) ((playerFrame - 9) % 2 + 10);
				            return;
		                } else {
				        	// Arrived at the next tile
				        	int tx = playerPos[0] / tileWidth;
				        	int ty = playerPos[1] / tileHeight;
				        	pushBlock(tx - 1, ty, tx, ty);
    	                    moveDirection = -1;
 	                        if (keyPressed == -1) playerFrame = 9;
		                }
		    			break;
		    		case Canvas.DOWN:
		    			offset = playerPos[1] % tileHeight;
		                if ((playerPos[1] % tileHeight) != 0) {
		                	playerPos[1] += moveStep;
				            scrollDown(moveStep);
        					if (offset == 6) playerFrame = (byte) ((playerFrame - 3) % 2 + 4);
				            return;
		                } else {
				        	// Arrived at the next tile
				        	int tx = playerPos[0] / tileWidth;
				        	int ty = playerPos[1] / tileHeight;
				        	pushBlock(tx, ty - 1, tx, ty);
    	                    moveDirection = -1;
 	                        if (keyPressed == -1) playerFrame = 3;
		                }
		    			break;
		    	}
				
		        // Start a new movement from the pressed key
		    	switch (keyPressed) {
		    		// Starting a move takes its first 2-pixel step at once and writes 7 into the
		    		// target when it held 6 or 16, reserving it; other values such as 1 or 4 stay
		    		// so pushBlock can collect them on arrival.
		    		case Canvas.UP:
		    			int px = playerPos[0] / tileWidth;
		    			int py = (playerPos[1] / tileHeight) - 1;
			    		if (py >= 0 && (isWalkable(px, py) || grid[px][py] == 16)) {
		                	playerPos[1] -= moveStep;
				        	if (grid[px][py] == 6 || grid[px][py] == 16) 
				        		grid[px][py] = 7;
				            scrollUp(moveStep);
 				            playerFrame = (byte) (playerFrame % 2 + 1);
		                    moveDirection = Canvas.UP;
		                } else if (moveDirection != Canvas.UP) {
	    					playerFrame = 0;
		                }
		    			break;
		    		case Canvas.LEFT:
		    			px = playerPos[0] / tileWidth - 1;
		    			py = playerPos[1] / tileHeight;
			    		if (px >= 0 && (isWalkable(px, py) || grid[px][py] == 15)) {
		                	playerPos[0] -= moveStep;
				        	if (grid[px][py] == 6 || grid[px][py] == 15) 
				        		grid[px][py] = 7;
				            scrollLeft(moveStep);
    					    // Java's remainder keeps the sign, so coming from frame 3 gives (3 -
    					    // 6) % 2 + 7 = 6, the standing frame, before the walk frames follow.
    					    playerFrame = (byte) ((playerFrame - 6) % 2 + 7);
	                        moveDirection = Canvas.LEFT;
		                } else if (px > 0 && grid[px - 1][py] == 6 && 
		                		(grid[px][py] == 0 || 
		                		(grid[px][py] == 5 && !isHatchingAt(playerPos[0] - tileWidth, playerPos[1])))) {
		                	// Pushing: the left cell holds 0, or 5 with no hatching monster, and
		                	// the cell past it is floor, so a Walker is created on that cell and
		                	// the player starts stepping into it in the same call.
		                	new Walker(px, py, 2);
		                	// Move the player to mark the future empty spot
		                	playerPos[0] -= moveStep;
				        	if (grid[px][py] == 6 || grid[px][py] == 15) 
				        		grid[px][py] = 7;
				            scrollLeft(moveStep);
    					    playerFrame = (byte) ((playerFrame - 6) % 2 + 7);
	                        moveDirection = Canvas.LEFT;
		                } else if (moveDirection != Canvas.LEFT) {
	    					playerFrame = 6;
		                }
		    			break;
		    		case Canvas.RIGHT:
		    			px = playerPos[0] / tileWidth + 1;
		    			py = playerPos[1] / tileHeight;
			    		// The px < mapWidth test keeps the index inside the grid; the push check
			    		// below needs px < mapWidth - 1 because it reads the cell beyond.
			    		if (px < mapWidth && (isWalkable(px, py) || grid[px][py] == 15)) {
		                	playerPos[0] += moveStep;
				        	if (grid[px][py] == 6 || grid[px][py] == 15) 
				        		grid[px][py] = 7;
				            scrollRight(moveStep);
 				            playerFrame = (byte) ((playerFrame - 9) % 2 + 10);
		                    moveDirection = Canvas.RIGHT;
		                } else if (px < mapWidth - 1 && grid[px + 1][py] == 6 && 
		                		(grid[px][py] == 0 || 
		                		(grid[px][py] == 5 && !isHatchingAt(playerPos[0] + tileWidth, playerPos[1])))) {
		                	new Walker(px, py, 5);
		                	// Move the player to mark the future empty spot
		                	playerPos[0] += moveStep;
				        	if (grid[px][py] == 6 || grid[px][py] == 15) 
				        		grid[px][py] = 7;
				            scrollRight(moveStep);
 				            playerFrame = (byte) ((playerFrame - 9) % 2 + 10);
		                    moveDirection = Canvas.RIGHT;
		                } else if (moveDirection != Canvas.RIGHT) {
	    					playerFrame = 9;
		                }
		    			break;
		    		case Canvas.DOWN:
		    			px = playerPos[0] / tileWidth;
		    			py = playerPos[1] / tileHeight + 1;
			    		// Down mirrors up, also accepting 16, with the range test against
			    		// mapHeight.
			    		if (py < mapHeight && (isWalkable(px, py) || grid[px][py] == 16)) {
		                	playerPos[1] += moveStep;
				        	if (grid[px][py] == 6 || grid[px][py] == 16) 
				        		grid[px][py] = 7;
				            scrollDown(moveStep);
                			playerFrame = (byte) ((playerFrame - 3) % 2 + 4);
                            moveDirection = Canvas.DOWN;
		                } else if (moveDirection != Canvas.DOWN) {
	    					playerFrame = 3;
		                }
		    			break;
		    	}
		    	break;
		    	
    		case 1: // When dying
    	        // The death sequence lasts 2000 ms from die(), then loseLife takes over.
    	        if ((System.currentTimeMillis() - deathTime) >= 2000) {
   					loseLife();
    	            return;
    	        }
    	        
               	// Move up and animate
                if ((System.currentTimeMillis() - deathFrameTime) >= 200) {
                	// With 15 player frames this is (f - 12) % 2 + 13: frame 12 turns into 13,
                	// then 14 and 13 alternate every 200 ms.
                	playerFrame = (byte) ((playerFrame - 12) % (playerSprites.length - 13) + 13);
                	deathFrameTime = System.currentTimeMillis();
                }
                // The player rises one pixel per call while dying.
                playerPos[1]--;
    	        break;
    	}
    }
    
    public void drawPlayer() {
        // Drawn at its level position plus the camera offset, like every sprite on the play field.
        playerSprites[playerFrame].draw(backGraphics, 
                playerPos[0] + cameraX, playerPos[1] + cameraY);
    }

	/** Kill the player. */
	public void die() {
		// Repeated calls during a death are ignored, so sound and vibration start only once and
		// the 2000 ms timer is not reset.
		if (deathState != 1) {
			playerFrame = 12;
			deathState = 1;
			deathTime = System.currentTimeMillis();
			deathFrameTime = deathTime;
			playSound(3, 1);
			vibrate(100);
		}
	}

    /**************************************************************************/
    /* Begin MapHandler
     */

    /** 
     * Build visual representation of backing <code>grid</code> and <code>focus</code>.
     */
    public void buildLevelImage(byte[][] mapData, int charX, int charY) {
        levelPixelWidth = tileWidth * mapData.length;
        levelPixelHeight = tileHeight * mapData[0].length;
        // The old image is released before the collection so its memory can be reclaimed before
        // the new image is allocated.
        levelImage = null;
        levelGraphics = null;
        System.gc();
        levelImage = Image.createImage(levelPixelWidth, levelPixelHeight);
        levelGraphics = levelImage.getGraphics();
        int xpos = 0;
        int ypos = 0;
        for (int i = 0; i < mapData.length; i++) {
            int ypos2 = 0;
            for (int j = 0; j < mapData[0].length; j++) {
                // Floor is drawn under every tile first; cell values 15 and above have no sprite
                // and stay undrawn.
                if (mapData[i][j] < blockSprites.length) {
                    blockSprites[6].draw(levelGraphics, xpos, ypos2);
                    blockSprites[mapData[i][j]].draw(levelGraphics, xpos, ypos2);
                }
                ypos2 += tileHeight;
            }
            xpos += tileWidth;
        }
        centerCamera(charX, charY);
    }

    public void centerCamera(int xFocus, int yFocus) {
        this.focusX = xFocus;
        this.focusY = yFocus;
    
        // Per axis: a level that fits the view is centered; otherwise the camera is clamped to an
        // edge or the focus is put at the view center. With viewWidth 128 and a 144-pixel level,
        // focus 100 gives -16 (right edge) and focus 70 gives 64 - 70 = -6.
        if (levelPixelWidth <= viewWidth) {
            cameraX = (viewWidth - levelPixelWidth) / 2;
        } else if (this.focusX <= halfViewWidth) {
            cameraX = 0;
        } else if (this.focusX >= levelPixelWidth - halfViewWidth) {
            cameraX = viewWidth - levelPixelWidth;
        } else {
            cameraX = halfViewWidth - this.focusX;
        }
        if (levelPixelHeight <= viewHeight) {
            cameraY = (viewHeight - levelPixelHeight) / 2;
        } else if (this.focusY <= halfViewHeight) {
            cameraY = 0;
        } else if (this.focusY >= levelPixelHeight - halfViewHeight) {
            cameraY = viewHeight - levelPixelHeight;
        } else {
            cameraY = halfViewHeight - this.focusY;
        }
        // The far edges are kept in step so the scroll methods can test them without recomputing.
        cameraRight = cameraX + levelPixelWidth;
        cameraBottom = cameraY + levelPixelHeight;
    }

    /* End MapHandler
     **************************************************************************/
    /** 
     * Move the focus horizontally and scroll cameraX when needed.
     */
    public void scrollLeft(int offset) {
        // The focus always moves, but the camera only follows while part of the level is hidden on
        // the left and the focus is more than half a view from the right edge; it stops at 0. A
        // level narrower than the view never scrolls.
        focusX -= offset;
        if (cameraX < 0 && levelPixelWidth - focusX > halfViewWidth) {
            cameraX += offset;
            if (cameraX > 0) cameraX = 0;
            cameraRight = cameraX + levelPixelWidth;
        }
    }

    public void scrollRight(int offset) {
        focusX += offset;
        // The mirror of scrollLeft: the camera follows while the right part is hidden and the
        // focus is past the view's middle, stopping where the level's right edge meets the view's.
        if (cameraRight > viewWidth && focusX > halfViewWidth) {
            cameraX -= offset;
            if (cameraX < viewWidth - levelPixelWidth) cameraX = viewWidth - levelPixelWidth;
            cameraRight = cameraX + levelPixelWidth;
        }
    }

    /** 
     * Move the focus vertically and scroll cameraY when needed.
     */
    public void scrollUp(int offset) {
        focusY -= offset;
        // Vertical counterpart of scrollLeft, stopping with the level's top at the top of the
        // view.
        if (cameraY < 0 && levelPixelHeight - focusY > halfViewHeight) {
            cameraY += offset;
            if (cameraY > 0) cameraY = 0;
            cameraBottom = cameraY + levelPixelHeight;
        }
    }

    public void scrollDown(int offset) {
        focusY += offset;
        // Vertical counterpart of scrollRight, stopping where the level's bottom meets the bottom
        // of the play view, above the HUD.
        if (cameraBottom > viewHeight && focusY > halfViewHeight) {
            cameraY -= offset;
            if (cameraY < viewHeight - levelPixelHeight) cameraY = viewHeight - levelPixelHeight;
            cameraBottom = cameraY + levelPixelHeight;
        }
    }

    public void drawLevel(Graphics g, int viewportOffsetX, int viewportOffsetY) {
        // The extra offsets let renderIntro shake the level without moving the camera.
        g.drawImage(levelImage, viewportOffsetX + cameraX, 
        		viewportOffsetY + cameraY, Graphics.LEFT | Graphics.TOP);
    }
}
