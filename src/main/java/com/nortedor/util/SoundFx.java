/*
 * Singleton that owns one lazily created MediaPlayer per sound. Music methods first pause every
 * tracked player, bypassing the stop lock, then create their player on first use and start it only
 * if the matching Settings toggle is on. Effect sounds do not pause anything. Genre players load
 * mp3 assets from a folder built from the genre name, or fall back to bundled raw tracks when no
 * listed genre is set. Two one-shot locks let a caller turn the next stopAllSounds() or
 * stopAndReleaseAllSounds() call into a no-op.
 */
package com.nortedor.util;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.nortedor.BlinkApplication;
import com.nortedor.R;

public class SoundFx
{
    private static SoundFx sInstance;
    private static final String TYPE_HOME = "home";
    private static final String TYPE_OUT = "out";
    private static final String TYPE_TRACK = "track";
    /**
     * Genres match this list case-insensitively; the asset folder is the name lower-cased with
     * spaces turned into underscores, so "Classic Rock" becomes classic_rock.
     */
    private static final String[] AVAILABLE_GENRES = new String[]{"Classic Rock", "Country", "EDM", "Latin", "Metal", "Pop", "Rock"};

    private MediaPlayer mMenuPlayer;
    private MediaPlayer mSwipeLeftPlayer;
    private MediaPlayer mSwipeRightPlayer;
    private MediaPlayer mGamePlayer;
    private MediaPlayer mTailPlayer;
    private MediaPlayer mTapPlayer;
    private MediaPlayer mCountPlayer;
    private MediaPlayer mTimeUpPlayer;

    private MediaPlayer mGenreHomePlayer; // Home player
    private MediaPlayer mGenreOutPlayer; // Tail player
    private MediaPlayer mGenreTrackPlayer; // Track player

    private String mGenre;

    /**
     * Each lock is consumed by the next matching call, which then does nothing; it is not a
     * lasting mute.
     */
    private boolean mLockStopAndRelease;
    private boolean mLockStop;

    private SoundFx()
    {
        mGenre = Settings.getDefaultGenre();
    }

    public static SoundFx getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SoundFx();
        }
        return sInstance;
    }

    public void playMenuMusic()
    {
        // Players are paused, not released, so a later start resumes a track from where it was
        // paused rather than from the beginning.
        stopAllSounds(true);
        if (mMenuPlayer == null)
        {
            // MediaPlayer.create returns a player that is already prepared, so it can be started
            // straight away.
            mMenuPlayer = getMediaPlayer(R.raw.menu_music);
            mMenuPlayer.setLooping(true);
        }
        startMenuMusic(mMenuPlayer);
    }

    public void playSwipeLeft()
    {
        if (mSwipeLeftPlayer == null)
        {
            mSwipeLeftPlayer = getMediaPlayer(R.raw.swipe_left);
        }
        // Effects do not pause other players, so they play over the music. Calling start on a
        // player that is already playing has no effect, while a finished one plays again from the
        // beginning.
        startSound(mSwipeLeftPlayer);
    }

    public void playSwipeRight()
    {
        if (mSwipeRightPlayer == null)
        {
            mSwipeRightPlayer = getMediaPlayer(R.raw.swipe_right);
        }
        startSound(mSwipeRightPlayer);
    }

    public void playGameMusic()
    {
        stopAllSounds(true);
        if (mGamePlayer == null)
        {
            mGamePlayer = getMediaPlayer(R.raw.game_music);
            mGamePlayer.setLooping(true);
        }
        startGameMusic(mGamePlayer);
    }

    public void playGameTail()
    {
        stopAllSounds(true);
        if (mTailPlayer == null)
        {
            // Not set to loop, so the tail plays once.
            mTailPlayer = getMediaPlayer(R.raw.game_music_tail);
        }
        startGameMusic(mTailPlayer);
    }

    public void playTap()
    {
        if (mTapPlayer == null)
        {
            mTapPlayer = getMediaPlayer(R.raw.tap);
        }
        startSound(mTapPlayer);
    }

    public void playCount()
    {
        if (mCountPlayer == null)
        {
            mCountPlayer = getMediaPlayer(R.raw.countdown);
        }
        startSound(mCountPlayer);
    }

    public void playTimeUp()
    {
        if (mTimeUpPlayer == null)
        {
            mTimeUpPlayer = getMediaPlayer(R.raw.time_up);
        }
        // Time-up has its own Settings toggle, separate from the other sound effects.
        startTimeUp(mTimeUpPlayer);
    }

    public void playGenreHome()
    {
        stopAllSounds(true);
        if (mGenreHomePlayer == null)
        {
            mGenreHomePlayer = getGenreMediaPlayer(TYPE_HOME);
            mGenreHomePlayer.setLooping(true);
        }
        startMenuMusic(mGenreHomePlayer);
    }

    public void playGenreTail()
    {
        stopAllSounds(true);
        if (mGenreOutPlayer == null)
        {
            mGenreOutPlayer = getGenreMediaPlayer(TYPE_OUT);
        }
        startGameMusic(mGenreOutPlayer);
    }

    public void playGenreTrack()
    {
        stopAllSounds(true);
        if (mGenreTrackPlayer == null)
        {
            mGenreTrackPlayer = getGenreMediaPlayer(TYPE_TRACK);
        }
        startGameMusic(mGenreTrackPlayer);
    }

    public void playBrandedCount()
    {
        if (Brand.isLn())
        {
            // Unlike playCount, this path pauses every other player before starting.
            playGenreTrack();
        }
        else
        {
            playCount();
        }
    }

    public void playBrandedTail()
    {
        if (Brand.isLn())
        {
            playGenreTail();
        }
        else
        {
            playGameTail();
        }
    }

    public void playBrandedHomeMusic()
    {
        if (Brand.isLn())
        {
            playGenreHome();
        }
        else
        {
            playMenuMusic();
        }
    }

    public void stopAllSounds()
    {
        stopAllSounds(false);
    }

    public void stopAllSounds(boolean ignoreLock)
    {
        // Example: after lockStop(), the first stopAllSounds() only clears the lock and the second
        // pauses everything. stopAllSounds(true) pauses everything and leaves the lock set.
        if (!ignoreLock && mLockStop)
        {
            mLockStop = false;
            return;
        }

        stop(mMenuPlayer);
        stop(mSwipeLeftPlayer);
        stop(mSwipeRightPlayer);
        stop(mGamePlayer);
        stop(mTapPlayer);
        stop(mGenreHomePlayer);
        stop(mGenreOutPlayer);
        stop(mGenreTrackPlayer);
        stop(mCountPlayer);
        stop(mTimeUpPlayer);
    }

    public void stopAndReleaseAllSounds()
    {
        // There is no variant that ignores this lock, so a set lock always cancels exactly one
        // call.
        if (mLockStopAndRelease)
        {
            mLockStopAndRelease = false;
            return;
        }

        stopAndRelease(mMenuPlayer);
        stopAndRelease(mSwipeLeftPlayer);
        stopAndRelease(mSwipeRightPlayer);
        stopAndRelease(mGamePlayer);
        stopAndRelease(mTapPlayer);
        stopAndRelease(mGenreTrackPlayer);
        stopAndRelease(mGenreOutPlayer);
        stopAndRelease(mGenreHomePlayer);
        stopAndRelease(mCountPlayer);
        stopAndRelease(mTimeUpPlayer);

        // Released players cannot be reused; setting the fields to null makes each play method
        // build a fresh player.
        mMenuPlayer = null;
        mSwipeLeftPlayer = null;
        mSwipeRightPlayer = null;
        mGamePlayer = null;
        mTapPlayer = null;
        mGenreTrackPlayer = null;
        mGenreOutPlayer = null;
        mGenreHomePlayer = null;
        mCountPlayer = null;
        mTimeUpPlayer = null;
    }

    public void setDefaultGenre()
    {
        setGenre(Settings.getDefaultGenre());
    }

    public void setGenre(String genre)
    {
        // A null or unlisted genre stores null, which sends getGenreMediaPlayer to the
        // raw-resource fallback tracks.
        mGenre = isGenreAvailable(genre) ? genre : null;

        // Only the genre players are released, so the next genre play call loads the new genre's
        // files while the fixed sounds keep their players.
        stopAndRelease(mGenreTrackPlayer);
        stopAndRelease(mGenreOutPlayer);
        stopAndRelease(mGenreHomePlayer);

        mGenreTrackPlayer = null;
        mGenreOutPlayer = null;
        mGenreHomePlayer = null;
    }

    public void lockStopAndRelease()
    {
        mLockStopAndRelease = true;
    }

    public void lockStop()
    {
        mLockStop = true;
    }

    public void removeStopLock()
    {
        mLockStop = false;
    }

    public void removeStopAndReleaseLock()
    {
        mLockStopAndRelease = false;
    }

    private void stop(MediaPlayer player)
    {
        if (player != null)
        {
            // Pausing keeps the player prepared and holding its position, which is what lets the
            // play methods resume it.
            player.pause();
        }
    }

    private void stopAndRelease(MediaPlayer player)
    {
        if (player != null)
        {
            // Stopping before releasing frees the native player; the caller must then drop its
            // reference.
            player.stop();
            player.release();
        }
    }

    private void startSound(MediaPlayer player)
    {
        if (player != null && Settings.isSoundEnabled())
        {
            player.start();
        }
    }

    private void startMenuMusic(MediaPlayer player)
    {
        if (player != null && Settings.isMenuMusicEnabled())
        {
            player.start();
        }
    }

    private void startGameMusic(MediaPlayer player)
    {
        if (player != null && Settings.isGameMusicEnabled())
        {
            player.start();
        }
    }

    private void startTimeUp(MediaPlayer player)
    {
        if (player != null && Settings.isTimeUpSoundEnabled())
        {
            player.start();
        }
    }

    private MediaPlayer getGenreMediaPlayer(String type)
    {
        if (mGenre != null)
        {
            // Example: genre Metal with TYPE_TRACK gives metal/track, which getMediaPlayer opens
            // as sounds/metal/track.mp3.
            return getMediaPlayer(mGenre.toLowerCase().replace(" ", "_") + "/" + type);
        }
        else if (TYPE_HOME.equalsIgnoreCase(type))
        {
            return getMediaPlayer(R.raw.menu_music);
        }
        else if (TYPE_OUT.equalsIgnoreCase(type))
        {
            return getMediaPlayer(R.raw.game_music_tail);
        }
        else
        {
            return getMediaPlayer(R.raw.game_music);
        }
    }

    private MediaPlayer getMediaPlayer(String path)
    {
        MediaPlayer player = null;
        try
        {
            // Any exception while opening or preparing is logged and the half-built player is
            // released; null is returned, and the start methods skip null players.
            AssetFileDescriptor descriptor = BlinkApplication.get().getAssets().openFd("sounds/" + path + ".mp3");
            player = new MediaPlayer();
            // The asset descriptor points into the packaged app file, so the offset and length
            // limit playback to this asset's bytes.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // prepare runs synchronously, so the returned player can be started at once.
            player.prepare();
            return player;
        }
        catch (Exception e)
        {
            L.e(e);
            if (player != null)
            {
                player.release();
            }
            return null;
        }
    }

    private MediaPlayer getMediaPlayer(int id)
    {
        return MediaPlayer.create(BlinkApplication.get(), id);
    }

    private boolean isGenreAvailable(String genre)
    {
        if (genre == null)
        {
            return false;
        }

        for (String availableGenre : AVAILABLE_GENRES)
        {
            if (genre.equalsIgnoreCase(availableGenre))
            {
                return true;
            }
        }

        return false;
    }
}
