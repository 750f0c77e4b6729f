/*
 * Unticks the first settings choice and confirms with OK. sounds[6] stops, and record 1 of the
 * settings store holds 2 | 4 in its first byte. A new MainCanvas, built with musicEnabled forced
 * true, reads that byte back as music off, sound and vibration on, and the first choice unticked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends Handset {

    @Test
    public void musicOffStopsTheTuneAndIsSavedAsABit() throws Exception {
        openMenu();
        assertEquals(Sound.SOUND_PLAYING, CavemanCanvas.sounds[6].getState());
        pick("Settings");
        shown("Settings");
        MainCanvas.settingsChoices.setSelectedIndex(0, false);
        command("OK");
        shown("Menu");
        assertEquals(Sound.SOUND_STOPPED, CavemanCanvas.sounds[6].getState());
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        // Bits 2 and 4 are set and bit 1 is clear, matching music off with the other two settings
        // on.
        assertEquals(2 | 4, settings.getRecord(1)[0]);
        settings.closeRecordStore();

        CavemanCanvas.musicEnabled = true;
        new MainCanvas(midlet, false).timer.cancel();
        assertFalse(CavemanCanvas.musicEnabled);
        assertTrue(CavemanCanvas.soundEnabled);
        assertTrue(CavemanCanvas.vibrateOn);
        assertFalse(MainCanvas.settingsChoices.isSelected(0));
    }
}
