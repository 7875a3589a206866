import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time out of a fixed set of slots; a slot is filled by load, asked for by
 * queue and started by run on the caller's thread.
 */
public final class SoundPlayer implements Runnable {
    private GameCanvas owner;
    private int slotCount;
    private volatile boolean stopped;
    private int pendingIndex;
    private int currentIndex;
    private int[] loopCounts;
    private int[] priorities;
    private int volume = 33;
    private Player[] players;
    private Player currentPlayer;
    private int playingIndex;

    public final synchronized void stop() {
        if (!stopped) {
            stopped = true;
            // terminate playback
            unload(-1);
        }
    }

    public final boolean isPlaying() {
        owner.initSoundOn();
        return !stopped && owner.soundOn;
    }

    public final void setPlaying(boolean playing) {
        if (isPlaying() != playing) {
            stopCurrent();
            owner.soundOn = playing;
            owner.initSoundOn();
        }
    }

    /**
     * Any type byte not listed below, including zero, is treated as MIDI.
     */
    private static String getMimeType(byte b) {
        switch (b) {
            case 1:  return "audio/x-wav"; // wavAudioData
            case 2:  return "audio/mpeg"; // mpegAudioData
            case 3:  return "audio/amr"; // amrAudioData
            case 8:  return "audio/x-tone-seq";
            case 9:  return "audio/imelody";
            default: return "audio/midi"; // MIDI
        }
    }

    public final synchronized void run() {
        int requested;
        // has a player been requested?
        if (!isPlaying() || (requested = pendingIndex) < 0) {
            return;
        }

        // use the requested player
        Player player;

        // release the previous player, or stop it if it is the one requested again
        if (playingIndex >= 0) {
            // Replaying the same slot only stops it, keeping it realized so it can restart without
            // a reload.
            if (playingIndex != requested) {
                // deallocate previous player
                if ((player = players[playingIndex]) != null) {
                    try {
                        player.deallocate();
                    } catch (Throwable t) {
                    }
                }
            } else {
                stopCurrent();
            }
        }

        playingIndex = requested;
        // Clear the request before starting, so a failed start is not retried on every run.
        pendingIndex = -1;

        player = players[playingIndex];
        // ensure we're at the beginning
        try {
            // Restart from the beginning even when the same slot was stopped mid-play.
            player.setMediaTime(0);
        } catch (Throwable t) {
        }
        // setup loop count
        try {
            player.setLoopCount(loopCounts[playingIndex]);
        } catch (Throwable t) {
        }

        // setup volume
        VolumeControl volCtrl = (VolumeControl) player
                .getControl("VolumeControl");
        // The volume control is optional on some devices; without it the player keeps its default
        // level.
        if (volCtrl != null) {
            volCtrl.setLevel(volume);
        }

        // Start the Player
        try {
            player.start();
        } catch (Throwable exception) {
            // On a failed start currentPlayer stays unset, so queue treats nothing as playing.
            return;
        }
        currentIndex = playingIndex;
        currentPlayer = player;
    }

    /**
     * The loop count and priority are stored even if creating the player fails, leaving the slot
     * empty with stale settings.
     */
    public final synchronized void load(int dataIndex, int fileIndex, int loop, int priority) {
        // if no playback cancel
        if (stopped) {
            return;
        }

        // close if already playing
        if (players[dataIndex] != null) {
            // Reusing a slot closes its old player first, and stops playback if that slot was
            // current or pending.
            unload(dataIndex);
        }

        // save the loop and priority of the sample
        loopCounts[dataIndex] = loop;
        priorities[dataIndex] = priority;

        try {
            // load the wave from the resource bank
            byte[] waveData = ResourceLoader.getFrameBytes(fileIndex);

            // create wave stream
            System.gc();
            // The stream is built from a copied byte array; the sound bank may be swapped later by
            // ResourceLoader.
            ByteArrayInputStream stream = new ByteArrayInputStream(waveData);
            // create a player from stream
            players[dataIndex] = Manager.createPlayer(stream,
                    getMimeType(ResourceLoader.mimeTypes[fileIndex & 0x3ff]));
            // realize the player
            players[dataIndex].realize();
        } catch (Throwable exception) {
        }
    }

    public final synchronized void unload(int index) {
        // An index of -1 releases every slot.
        if (index == -1) {
            for (int i = 0; i < slotCount; i++) {
                unload(i);
            }
            return;
        }

        // stop playback if this slot is current or pending
        if (currentIndex == index || pendingIndex == index) {
            stopCurrent();
        }

        // release the slot's player
        if (players[index] != null) {
            // close the player
            players[index].close();
            players[index] = null;

            System.gc();
        }
    }

    /**
     * Not synchronized, so a queue call may race with run; only pendingIndex is written here.
     */
    public final void queue(int index) {
        // ignore if we are not playing
        if (!isPlaying()) {
            return;
        }

        // ignore if slot is empty
        if (players[index] == null) {
            return;
        }

        // check pending for higher priority
        if (pendingIndex >= 0) {
            // A pending request is replaced only by one of equal or higher priority; the newer
            // request wins ties.
            if (priorities[pendingIndex] <= priorities[index]) {
                // the new slot has an equal or higher priority
            } else {
                return;
            }
        }

        // check if current is playing and has higher priority
        int current = currentIndex;
        Player player = currentPlayer;
        // A lower-priority request cannot interrupt a sound that is still playing, but it can
        // follow one that has finished.
        if (player != null && player.getState() == Player.STARTED &&
            priorities[current] > priorities[index]) {
            return;
        }
        // queue the slot
        pendingIndex = index;
    }

    public final synchronized void stopCurrent() {
        // stop the current player
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
            } catch (Throwable t) {
            }
            currentPlayer = null;
        }

        // Clears both the current and pending slots, so a queued sound is dropped as well.
        pendingIndex = currentIndex = -1;
    }

    public SoundPlayer(GameCanvas owner, int slotCount) {
        // save reference to owner
        this.owner = owner;
        // ensure we have no pending player
        pendingIndex = -1;
        currentIndex = -1;
        // allocate players for all files
        this.slotCount = slotCount;
        this.loopCounts = new int[slotCount];
        this.priorities = new int[slotCount];
        this.players = new Player[slotCount];
        // nothing is playing yet
        playingIndex = -1;
        // link to owning canvas
        owner.soundPlayer = this;
    }
}
