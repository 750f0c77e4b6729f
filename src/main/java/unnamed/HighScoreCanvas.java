/*
 * Keeps a ten-entry high score table both in memory and in a record store, draws it, and collects
 * a name for a new entry. The constructor loads the table, or seeds an empty store with ten
 * entries named "NEW" with a score of 0. addScore inserts a score into the sorted arrays and opens
 * a name form. commandAction then stores the name and rewrites the whole store. show and
 * keyPressed switch to this screen and back to the saved returnScreen.
 */
package unnamed;

import com.lanlenia.games.caveman.full.CavemanMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Entries are kept highest first. The store holds name and score records in alternating order, so
 * rank i (from 0) has its name at record ID 1+2i and its four-byte score at 2+2i.
 */
public class HighScoreCanvas extends FullCanvas implements CommandListener {
    /** The names of the high score entries, index is rank - 1 */
    public String[] names;
    
    /** The scores, index is rank - 1 */
    public int[] scores;
    
    /** Image to draw as the background. */
    public Image backgroundImage;
    
    /** The maximum number of high score entries to store. */
    public final int maxEntries = 10;
    
    /** The name of the record store part. */
    public final String recordName = "Caveman HighScore";
    
    /** Shared "OK" command. */
    private Command okCommand = new Command("OK", Command.BACK, 1);
    
    /** text field used to enter name for high scores */
    public TextField nameField;
    
    /** The parent midlet */
    public CavemanMidlet midlet;
    
    /** The canvas to return to. */
    public Displayable returnScreen = null;
    
    /** If a new high score is added, this indicates the next requested index. */
    public int pendingIndex;
    
    /**
    * Constructor.
    * Opens or creates the high score table.
    */
    public HighScoreCanvas(CavemanMidlet midlet) {
        this.midlet = midlet;
        
        // Initialise our arrays to default values
        names = new String[maxEntries];
        scores = new int[maxEntries];
        
        RecordStore recordStore = null;
        try {
            // Load the background
            backgroundImage = Image.createImage("/images/highscores.png");
            
            // Open or create the records
            recordStore = RecordStore.openRecordStore(recordName, true);
            // An empty store is seeded with twenty records, added pair by pair, which gives rank i
            // the IDs that the else branch reads back.
            if (recordStore.getNumRecords() == 0) {
                // If there are no records, initialise the record store
                ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
                DataOutputStream dOutput = new DataOutputStream(bOutput);
                // This single zero int is the only content of bOutput, and the same four bytes
                // become every seeded score record.
                dOutput.writeInt(0);
                String newName = "NEW";
                for (int i=0; i<maxEntries; i++) {
                    scores[i] = 0;
                    names[i] = newName;
                    // The name must be added before the score in each pair; the ID arithmetic in
                    // the loading and saving code depends on this order.
                    recordStore.addRecord(newName.getBytes(), 0, newName.getBytes().length);
                    recordStore.addRecord(bOutput.toByteArray(), 0, 4);
                }
                recordStore.closeRecordStore();
            } else {
                // Otherwise populate our arrays with the correct values
                ByteArrayInputStream bInput;
                DataInputStream dInput;
                for (int i=0; i<maxEntries; i++) {
                    // Each score record is read with readInt, so it must hold at least four bytes;
                    // names are rebuilt from raw bytes with the platform default encoding.
                    bInput = new ByteArrayInputStream(recordStore.getRecord(2+i*2));
                    dInput = new DataInputStream(bInput);
                    scores[i] = dInput.readInt();
                    names[i] = new String(recordStore.getRecord(1+i*2));
                }
                recordStore.closeRecordStore();
            }
            
            this.repaint();
            
        } catch (Exception e) {
            // A failure at any point, including loading the background image, leaves every entry
            // not yet loaded with a null name and a score of 0.
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }
    
    public void showNotify () {
        
    }
    
    /**
     * Only the name form's OK command is handled. It fills in the name at pendingIndex, which
     * addScore set, then writes all ten ranks back because the insertion shifted every entry below
     * it.
     */
    public void commandAction (Command c, Displayable d) {
        if (c == okCommand) {
            // OK, from editing a score.
            try {
                // Set text
                if (nameField.getString().length() > 0) {
                    names[pendingIndex] = nameField.getString();
                } else {
                    // An empty entry is stored as a single space, so every stored name has at
                    // least one byte.
                    names[pendingIndex] = " ";
                }
                
                // Update the saved records
                RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
                ByteArrayOutputStream bOutput;
                DataOutputStream dOutput;
                for (byte i=0; i<maxEntries; i++) {
                    bOutput = new ByteArrayOutputStream();
                    dOutput = new DataOutputStream(bOutput);
                    dOutput.writeInt(scores[i]);
                    // setRecord overwrites existing IDs, so this relies on the constructor having
                    // created all twenty records.
                    recordStore.setRecord(2+i*2, bOutput.toByteArray(), 0, 4);
                    recordStore.setRecord(1+i*2, names[i].getBytes(), 0,
                    names[i].getBytes().length);
                }
                recordStore.closeRecordStore();
                
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }
            // After saving, the table itself is shown; a key press then leaves it for the
            // returnScreen that addScore recorded.
            Display.getDisplay(midlet).setCurrent(this);
        }
    }
    
    /**
     * Draws the background at the top left, then ten rows 14 px apart starting at y 35. Each row
     * has the rank and name left-aligned at x 30 and the score right-aligned 30 px from the right
     * edge; for example, the tenth row is at 35 + 9*14 = 161.
     */
    public void paint (Graphics graphics) {
        int x = 5 + 15;
        int y = 5;
        graphics.drawImage(
            backgroundImage,
            0,
            0,
            Graphics.TOP | Graphics.LEFT
        );
        y += 30;
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        for (byte i=0; i<maxEntries; i++) {
            graphics.drawString(
                "" + (i+1) + ". " + names[i],
                x + 10,
                y,
                Graphics.TOP | Graphics.LEFT
            );
            graphics.drawString(
                "" + scores[i],
                getWidth() - x - 10,
                y,
                Graphics.TOP | Graphics.RIGHT
            );
            y += 14;
        }
    }
    
    /**
     * Scans from the top and takes the first rank whose score is strictly beaten, so a tie ranks
     * below the existing entry. For example, scores 500, 300, 300 and a new 300 put it at index 3,
     * shown as rank 4. If no score is beaten, nothing changes and no form appears.
     */
    public void addScore(int score, Displayable returnScreen) {
        byte i;
        this.returnScreen = returnScreen;
        
        for (i=0; i<maxEntries; i++) {
            if (score > scores[i]) {
                // New high score
                for (byte j=(byte)(maxEntries-1); j>i; j--) {
                    scores[j] = scores[j-1];
                    names[j] = names[j-1];
                }
                pendingIndex = i;
                scores[i] = score;
                Form form = new Form("New high score!");
                // The label shows the 1-based rank and the score, and input is limited to 5
                // characters.
                nameField = new TextField(
                    "No." + (i+1) + " Score " + score,
                    "",
                    5,
                    TextField.ANY
                );
                form.append(nameField);
                form.addCommand(okCommand);
                form.setCommandListener(this);
                // The new entry only reaches the record store when OK on this form is handled in
                // commandAction.
                Display.getDisplay(midlet).setCurrent(form);
                return;
            }
        }
    }
    
    /**
     * Uses the same strict comparison as addScore, so it returns true exactly when addScore would
     * insert the score.
     */
    public boolean isHighScore(int score) {
        byte i;
        for (i=0; i<maxEntries; i++) {
            if (score > scores[i]) {
                return true;
            }
        }
        return false;
    }
    
    public void show (Displayable returnScreen) {
        this.returnScreen = returnScreen;
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    /**
     * Any key leaves the table for the screen passed to show or addScore.
     */
    public void keyPressed (int keyCode) {
        Display.getDisplay(midlet).setCurrent(returnScreen);
    }
}
