import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Plays MIDI tracks from the game resources. */
public final class MidiPlayer implements PlayerListener {

	private Player midiPlay = null;
	private int playCount = 0;
	private boolean enabled = true;
	private boolean playing = false;

    public final void setEnabled(boolean enabled)  {
        this.enabled = enabled;
        // stop everything when sound is switched off
        if (!this.enabled) reset ();
    }

    // Starts the given track if sound is enabled and the id is valid.
    public final void playOnEvent(int soundId, int playCount)   {
        if (enabled && soundId != -1) {
            pause ();
            playing = true;
            playTrack (soundId, playCount);
        }
    }

    // Closes a player that is not marked as playing.
    public final void stop ()   {
        // Only a player not marked as playing is closed here; pause handles the other case.
        if (midiPlay != null && !playing)  {
            closePlayer ();
        }
    }

    // Closes a player that is marked as playing.
    public final void pause ()  {
        if (midiPlay != null && playing)    {
            closePlayer ();
        }

        // Cleared in every case so a following stop() can close any remaining player.
        playing = false;
    }

    public final void reset () {
        pause ();
        // pause then stop closes the player whatever the playing flag was.
        stop ();
    }

      public final void playerUpdate(Player player, String event, Object eventData) {
        // Constant compared by reference, which matches the event string the player passes.
        if (event == PlayerListener.END_OF_MEDIA) {
			// Events from an older, replaced player are ignored.
			if (player == midiPlay)  {
                // no repeats left: release the player
                if (playCount == 0x00)  {
                    closePlayer ();
                  } else {

                    // playCount == -1 loops forever
                    if (playCount != -1) playCount--;

                    try {
                        midiPlay.start ();
                      } catch (Exception e) {
                      }
				  }
              }

          }
	}

    private void playTrack (int midiId, int iterationCount) {
        try {

            // Create the player from the midi data + MIME type
            midiPlay = Manager.createPlayer(new ByteArrayInputStream(Strings.getSoundData(midiId)), "audio/midi");

            midiPlay.addPlayerListener(this);

            midiPlay.prefetch ();

            //set the volume to a reasonable level
            VolumeControl volume = (VolumeControl)midiPlay.getControl("VolumeControl");
            // Level 50 on the 0 to 100 scale.
            if (volume != null) volume.setLevel (0x32);

            // the first pass counts as one play; set before start, which can end the track at once
            playCount = iterationCount;
            if (playCount != -1) playCount--;

            midiPlay.start ();

        } catch (Exception e) {
          }

    }

    private void closePlayer ()    {
        try {
            // midiPlay stays set if close throws.
            midiPlay.close ();
            midiPlay = null;
          } catch (Exception e) {
          }
    }
}
