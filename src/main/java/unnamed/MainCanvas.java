/*
 * Runs the front end: the intro screens, the splash with a blinking prompt, the menu list with its
 * sub-screens, and the wipe transition into the game. The constructor loads images and crops
 * icons, and reads or seeds the "settings" and "levels" record stores into CavemanCanvas static
 * flags. It also builds the forms and lists and starts a 50 ms timer whose FrameTask advances the
 * state field. render draws the current state into an off-screen image and paint copies that image
 * to the screen. commandAction handles every form and list, and choosing a game sets STATE_MENU so
 * the FrameTask plays the wipe and then starts the game.
 */
package unnamed;

import com.lanlenia.games.caveman.full.CavemanMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * The state field is read by render and paint and changed both here and by FrameTask. STATE_MENU
 * means the wipe into the game, not the menu list, which is a separate Displayable.
 */
public class MainCanvas extends FullCanvas implements CommandListener {
    
    /** The parent midlet */
    public CavemanMidlet midlet;
    
    /** Command for returning to menu screen */
    public static Command backCommand = new Command("Back", Command.BACK, 1);
    
    /** Command for confirming the settings */
    public static Command okCommand = new Command("OK", Command.BACK, 1);
    
    /** Current state */
    public byte state;
    
    /**
     * The intro begins here on a fresh launch; FrameTask leaves this state once 1000 ms have
     * passed.
     */
    public final static byte STATE_PUBLISHER_LOGO = 0;
    
    /**
     * Shown until 2000 ms have passed in total, after which the splash appears and menuReady is
     * set.
     */
    public final static byte STATE_DEVELOPER_LOGO = 1;
    
    /**
     * The splash with the blinking prompt, and also the starting state when coming back from a
     * game.
     */
    public final static byte STATE_SPLASH = 2;
    
    /**
     * Entered when a game is chosen; FrameTask then widens the wipe each tick until it starts the
     * game.
     */
    public final static byte STATE_MENU = 3;
    
    /** Menu list object */
    public static List menuList;
    
    /** Menu options */
    public static String[] menuItems = new String[] {
        "New game",
        "Choose level",
        "High scores",
        "Settings",
        "Help",
        "About",
        "Exit"
    };
    
    /**
     * Only set once the splash is reached, so key presses during the logos are ignored.
     */
    public boolean menuReady = false;
    
    /** Extra icon */
    public static Image spareIcon;
    
    /** List icons */
    public static Image levelIcon;
    
    public static Image scoreIcon;
    
    public static Image newGameIcon;
    
    /** Forms */
    public static Form settingsForm;
    
    public static Form helpForm;
    
    public static Form aboutForm;
    
    /**
     * Its three entries map to bits 1, 2 and 4 of the settings record, in the order music, sound
     * and vibrate.
     */
    public static ChoiceGroup settingsChoices;
    
    /**
     * Rebuilt each time "Choose level" is picked, so it always lists unlockedLevel+1 entries.
     */
    public List levelList;
    
    /** Images */
    public Image logoImage;
    
    public Image publisherImage;
    
    public Image splashImage;
    
    /** Graphics buffers */
    public Image introBuffer;
    
    /**
     * Draws into introBuffer, which holds the logos, splash and prompt; during the wipe, the last
     * frame drawn here is what shrinks toward the centre.
     */
    public Graphics introGraphics;
    
    public Image backBuffer;
    
    /**
     * Used only in STATE_MENU, where it composes the clipped intro frame over white, or the
     * loading message.
     */
    public Graphics backGraphics;
    
    /** Canvas dimensions */
    public short canvasWidth;
    
    /**
     * The size is captured once at construction as a short, and all layout uses these values.
     */
    public short canvasHeight;
    
    /** Timer driving the intro screens and the transition */
    public Timer timer;
    
    /** Timer Task class */
    public FrameTask task;
    
    /** Current X and Y positions for transition "wipe" */
    public short wipeX = 0, wipeY = 0;
    
    /**
     * System time of the last prompt change; it starts at 0.
     */
    public long blinkTime = 0;
    
    /**
     * True while the prompt text is visible.
     */
    public boolean blinkOn = true;
    
    /** Constructor */
    public MainCanvas(CavemanMidlet midlet, boolean intro) {
        this.midlet = midlet;
        
        // A fresh launch plays the logos, while a return from a game goes straight to the splash.
        if (intro) {
            state = STATE_PUBLISHER_LOGO;
        } else {
            state = STATE_SPLASH;
        }
        
        try {
            // Load the three images
            logoImage = Image.createImage("/images/ms_logo.png");
            publisherImage = Image.createImage("/images/jamba.png");
            splashImage = Image.createImage("/images/splash.png");
            canvasWidth = (short) getWidth();
            canvasHeight = (short) getHeight();
            
            // Load the menu image and crop icons
            Image menuImage = Image.createImage("/images/icons.png");
            // The icon image is a single row of 12x12 tiles, and the column numbers set which tile
            // each menu item gets; for example, "New game" uses column 5.
            Image[] menuIcons = new Image[7];
            menuIcons[0] = cropImage(menuImage, 5, 0, 12, 12, 0, 0);
            menuIcons[1] = cropImage(menuImage, 6, 0, 12, 12, 0, 0);
            menuIcons[2] = cropImage(menuImage, 4, 0, 12, 12, 0, 0);
            menuIcons[3] = cropImage(menuImage, 0, 0, 12, 12, 0, 0);
            menuIcons[4] = cropImage(menuImage, 1, 0, 12, 12, 0, 0);
            menuIcons[5] = cropImage(menuImage, 3, 0, 12, 12, 0, 0);
            menuIcons[6] = cropImage(menuImage, 2, 0, 12, 12, 0, 0);
            
            spareIcon = cropImage(menuImage, 10, 0, 12, 12, 0, 0);
            
            // The level, score and new game icons reuse menu icons 1, 2 and 0 instead of cropping
            // them again.
            levelIcon = menuIcons[1];
            scoreIcon = menuIcons[2];
            newGameIcon = menuIcons[0];
            
            Image[] choiceIcons = new Image[3];
            choiceIcons[0] = cropImage(menuImage, 7, 0, 12, 12, 0, 0);
            choiceIcons[1] = cropImage(menuImage, 8, 0, 12, 12, 0, 0);
            choiceIcons[2] = cropImage(menuImage, 9, 0, 12, 12, 0, 0);
            
            System.gc();
            
            // Set-up graphics buffers
            introBuffer = Image.createImage(canvasWidth, canvasHeight);
            // Both buffers match the canvas size, so render can fill and copy them whole.
            introGraphics = introBuffer.getGraphics();
            backBuffer = Image.createImage(canvasWidth, canvasHeight);
            backGraphics = backBuffer.getGraphics();
            
            // Initialise the settings record
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            byte[] record;
            // A fresh store gets a single byte of 7, which is bits 1, 2 and 4 together, so music,
            // sound and vibrate all start enabled.
            if (recordStore.getNumRecords() == 0) {
                // Write initial record
                record = new byte[1];
                record[0] = (byte) 7;
                recordStore.addRecord(record, 0, 1);
            } else {
                // Record ID 1 is the only record, and saveSettings overwrites that same ID.
                record = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            // Each flag is one bit of the single settings byte.
            CavemanCanvas.musicEnabled = (record[0] & 1) == 1;
            CavemanCanvas.soundEnabled = (record[0] & 2) == 2;
            CavemanCanvas.vibrateOn = (record[0] & 4) == 4;
            
            // Initialise the levels record
            recordStore = RecordStore.openRecordStore("levels", true);
            // Seeded with 0, so a fresh install offers only the first level.
            if (recordStore.getNumRecords() == 0) {
                // Write initial record
                record = new byte[1];
                record[0] = (byte) 0;
                recordStore.addRecord(record, 0, 1);
            } else {
                record = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            // unlockedLevel is a 0-based level index; the level list shows that many plus one
            // entries.
            CavemanCanvas.unlockedLevel = record[0];
            
            // Build forms and lists
            settingsForm = new Form("Settings");
            String[] items = new String[] {
                "Music",
                "Sound",
                "Vibrate"
            };
            // MULTIPLE lets each setting be toggled independently, and the initial checks mirror
            // the flags just loaded.
            settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, items, choiceIcons);
            settingsChoices.setSelectedIndex(0, CavemanCanvas.musicEnabled);
            settingsChoices.setSelectedIndex(1, CavemanCanvas.soundEnabled);
            settingsChoices.setSelectedIndex(2, CavemanCanvas.vibrateOn);
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
            
            helpForm = new Form("Help");
            helpForm.append("Help Fred the cave man collect all the coins and find his way to the next level by pushing rocks and avoiding monsters. Use 2,4,6,8 to move the player.");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            
            aboutForm = new Form("About");
            aboutForm.append("CaveMan\n1.0.3\nCaveMan is a product of Stonefield Ltd. For more information, questions or feedback please email support@stonefield.example.\nCopyright Stonefield Ltd 2002. All Rights Reserved.");
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
            
            // IMPLICIT makes a selection arrive as List.SELECT_COMMAND in commandAction; the seven
            // icons line up with menuItems by index.
            menuList = new List("Menu", List.IMPLICIT, menuItems, menuIcons);
            menuList.setCommandListener(this);
            
            // Start the frame timer task
            timer = new Timer();
            task = new FrameTask(this);
            timer.schedule(task, 50, 50);
            // Without the intro, the splash is reached at once, so the flag and sound 6 that
            // FrameTask would set after the developer logo are set here instead.
            if (this.state == STATE_SPLASH) {
                this.menuReady = true;
                CavemanCanvas.playSound(6, 0);
            }
            // Draws the first frame into introBuffer so that the first paint has something to
            // copy.
            render();
        } catch (Exception e) {
            // An exception anywhere above skips every later step, including building the lists and
            // starting the timer.
            e.printStackTrace();        
        }
    }
    
    /**
    * Used for cropping tiles from images.
    */
    public Image cropImage(Image source, int col, int row, int width,
    int height, int x, int y) {
        // Draws the whole source shifted so that the tile at (col, row) lands at the origin of a
        // width-by-height image; for example, column 5 with width 12 shifts by -60 and keeps
        // source x 60 to 71.
        Image sub = Image.createImage(width, height);
        sub.getGraphics().drawImage(source, -x - col * width, -y - row * height,
            Graphics.TOP | Graphics.LEFT);
        // Returns an immutable copy, which is what the List and ChoiceGroup icons are built from.
        return Image.createImage(sub);
    }
    
    /**
     * Writes only when one of the three boxes differs from its flag. The byte is rebuilt from zero
     * so that unchecked settings lose their bit; for example, music and vibrate checked give 1|4 =
     * 5.
     */
    public static void saveSettings() {
        if (settingsChoices.isSelected(0) != CavemanCanvas.musicEnabled
        || settingsChoices.isSelected(1) != CavemanCanvas.soundEnabled
        || settingsChoices.isSelected(2) != CavemanCanvas.vibrateOn) {
            // Only save when something has changed
            CavemanCanvas.musicEnabled = settingsChoices.isSelected(0);
            CavemanCanvas.soundEnabled = settingsChoices.isSelected(1);
            CavemanCanvas.vibrateOn = settingsChoices.isSelected(2);
            try {
                RecordStore recordStore = RecordStore.openRecordStore("settings", true);
                byte[] record = new byte[] {0};
                if (CavemanCanvas.musicEnabled) {
                    record[0] |= 1;
                }
                if (CavemanCanvas.soundEnabled) {
                    record[0] |= 2;
                }
                if (CavemanCanvas.vibrateOn) {
                    record[0] |= 4;
                }
                // Relies on record 1 existing, which the constructor ensures by seeding it.
                recordStore.setRecord(1, record, 0, 1);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * One listener serves every form and list; Back from help, about or the level list returns to
     * the menu list.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Back
            Display.getDisplay(midlet).setCurrent(menuList);
        } else if (c == okCommand) {
            // OK, from settings
            // All the settings get saved
            saveSettings();
            // Sound 6 follows the music setting immediately instead of only at the next launch.
            if (!CavemanCanvas.musicEnabled) {
                CavemanCanvas.stopSound(6);
            } else {
                CavemanCanvas.playSound(6, 0);
            }
            Display.getDisplay(midlet).setCurrent(menuList);
        } else if (c == List.SELECT_COMMAND) {
            // List select
            if (d == levelList) {
                // getSelectedIndex returns -1 when nothing is selected; the canvas is then shown
                // again without changing state.
                if (levelList.getSelectedIndex() >= 0) {
                    CavemanCanvas.startLevel = (byte) levelList.getSelectedIndex();
                    this.state = STATE_MENU;
                }
                Display.getDisplay(midlet).setCurrent(this);
            } else {
                // Menu choices are matched by their text against menuItems, so the list strings
                // and the array must stay identical.
                String command = menuList.getString(menuList.getSelectedIndex());
                if (command.equals(menuItems[0])) {
                    // New game
                    CavemanCanvas.startLevel = 0;
                    Display.getDisplay(midlet).setCurrent(this);
                    // Switching to STATE_MENU makes the next FrameTask tick start the wipe.
                    this.state = STATE_MENU;
                } else if (command.equals(menuItems[1])) {
                    // Level select
                    String[] levels = new String[CavemanCanvas.unlockedLevel + 1];
                    Image[] icons = new Image[CavemanCanvas.unlockedLevel + 1];
                    for (int i=0; i<CavemanCanvas.unlockedLevel+1; i++) {
                        icons[i] = levelIcon;
                        levels[i] = "Level " + (i + 1);
                    }
                    levelList = new List("Choose Level", List.IMPLICIT, levels, icons);
                    levelList.addCommand(backCommand);
                    levelList.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(levelList);
                    // Returns at once because the level list handles the next selection itself.
                    return;
                } else if (command.equals(menuItems[2])) {
                    // High scores
                    midlet.highScores.show(menuList);
                } else if (command.equals(menuItems[3])) {
                    // Settings
                    Display.getDisplay(midlet).setCurrent(settingsForm);
                } else if (command.equals(menuItems[4])) {
                    // Help
                    Display.getDisplay(midlet).setCurrent(helpForm);
                } else if (command.equals(menuItems[5])) {
                    // About
                    Display.getDisplay(midlet).setCurrent(aboutForm);
                } else if (command.equals(menuItems[6])) {
                    // Exit
                    timer.cancel();
                    // The intro timer is cancelled first because exit only cancels the midlet's
                    // game timer.
                    CavemanMidlet.exit();
                }
            }
        }
    }
    
    /**
     * Stores CavemanCanvas.unlockedLevel as the single byte of record 1 in "levels", the record
     * the constructor seeded.
     */
    public static void saveLevel() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("levels", true);
            byte[] record = new byte[] { CavemanCanvas.unlockedLevel };
            recordStore.setRecord(1, record, 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each state redraws its whole frame into an off-screen buffer; nothing reaches the screen
     * until paint copies that buffer.
     */
    public void render() {
        int dispHeight;
        Font bigFont, smallFont;
        switch (this.state) {
            case STATE_PUBLISHER_LOGO:
                // Render publisher logo
                introGraphics.setColor(0xff0000);
                introGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                introGraphics.drawImage(publisherImage, canvasWidth / 2, canvasHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
                break;
            case STATE_DEVELOPER_LOGO:
                // Render developer logo
                bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                introGraphics.setFont(bigFont);
                introGraphics.setColor(0xffffff);
                introGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                introGraphics.setColor(0, 0, 0);
                // Centre the logo and both lines of text vertically
                dispHeight = canvasHeight / 2 -
                (logoImage.getHeight() + bigFont.getHeight() + smallFont.getHeight())
                / 2;
                // Logo
                introGraphics.drawImage(logoImage, canvasWidth / 2, dispHeight,
                    Graphics.TOP | Graphics.HCENTER);
                // Each item starts where the previous one ends, so the logo, name and "presents"
                // stack without gaps. For example, a 208 px high canvas with a 40 px logo and
                // fonts of 20 and 12 px starts the logo at 104 - 36 = 68.
                dispHeight += logoImage.getHeight();
                // Developer name
                introGraphics.drawString(
                    "Stonefield",
                    canvasWidth / 2,
                    dispHeight,
                    Graphics.TOP | Graphics.HCENTER
                );
                dispHeight += bigFont.getHeight();
                introGraphics.setFont(smallFont);
                // Presents
                introGraphics.drawString(
                    "presents",
                    canvasWidth / 2,
                    dispHeight,
                    Graphics.TOP | Graphics.HCENTER
                );
                break;
            case STATE_SPLASH:
                introGraphics.setColor(0, 0, 0);
                introGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                introGraphics.drawImage(
                    splashImage,
                    canvasWidth / 2,
                    canvasHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER
                );
                break;
            case STATE_MENU:
                backGraphics.setColor(0xffffff);
                backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                // The clip shrinks by wipeX and wipeY on each side, so the visible intro frame
                // narrows toward the centre; for example, wipeX 40 on a 176 px wide canvas leaves
                // 96 px.
                if (wipeX < canvasWidth / 2 && wipeY < canvasHeight / 2) {
                    backGraphics.setClip(
                        wipeX,
                        wipeY,
                        canvasWidth - wipeX * 2,
                        canvasHeight - wipeY * 2
                    );
                    backGraphics.drawImage(introBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Once either half is covered, the wipe is finished and a centred loading
                    // message replaces it, with the two lines sitting just above and just below
                    // the middle.
                    backGraphics.setFont(Font.getFont(
                        Font.FACE_SYSTEM,
                        Font.STYLE_BOLD,
                        Font.SIZE_LARGE
                    ));
                    // Resetting the clip is required, because otherwise the text would be cut to
                    // the last wipe rectangle.
                    backGraphics.setClip(
                        0,
                        0,
                        canvasWidth,
                        canvasHeight
                    );
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.drawString(
                        "Loading",
                        canvasWidth / 2,
                        canvasHeight / 2,
                        Graphics.BOTTOM | Graphics.HCENTER
                    );
                    backGraphics.drawString(
                        "Please Wait...",
                        canvasWidth / 2,
                        canvasHeight / 2,
                        Graphics.TOP | Graphics.HCENTER
                    );
                }
                break;
        }
        // repaint only requests a paint; paint then copies whichever buffer the state selects.
        repaint();
    }
    
    /**
     * Only STATE_MENU shows backBuffer; every other state shows introBuffer.
     */
    public void paint(Graphics g) {
        switch (this.state) {
            case STATE_MENU:
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                g.drawImage(introBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }
    
    /**
     * Any key opens the menu list, but only once the splash has been reached.
     */
    public void keyPressed(int key) {
        if (this.menuReady) {
            Display.getDisplay(midlet).setCurrent(menuList);
        }
    }
    
    /**
     * Called on every FrameTask tick during the splash, and it draws only when a phase has run
     * out. The text stays visible for 800 ms and hidden for 400 ms. Because blinkTime starts at 0,
     * the first call hides at once and the text first appears 400 ms later.
     */
    public void blinkPrompt() {
        long time = System.currentTimeMillis();
        if (blinkOn) {
            if (time - blinkTime >= 800) {
                introGraphics.setColor(0);
                // The black 20 px band at y 170 covers the prompt drawn at the same y in the other
                // branch; this position is fixed and does not scale with canvasHeight.
                introGraphics.fillRect(0, 170, canvasWidth, 20);
                blinkTime = time;
                blinkOn = false;
                repaint();
            }
        } else {
            if (time - blinkTime >= 400) {
                introGraphics.setFont(Font.getFont(
                    Font.FACE_SYSTEM,
                    Font.STYLE_BOLD,
                    Font.SIZE_LARGE
                ));
                introGraphics.setColor(0xffffff);
                introGraphics.drawString(
                    "Press any key",
                    canvasWidth / 2,
                    170,
                    Graphics.TOP | Graphics.HCENTER
                );
                blinkTime = time;
                blinkOn = true;
                repaint();
            }
        }
    }
}
