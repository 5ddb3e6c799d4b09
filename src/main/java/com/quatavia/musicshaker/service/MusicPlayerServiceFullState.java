/*
 * Holds an immutable snapshot of the player (its state, current track and playing position) that
 * can travel through a Parcel. writeToParcel writes the state's name, then the track, then the
 * position, and CREATOR reads them back in that same order. getBlankState gives a stopped state
 * with no track at position 0. getTrackDuration reports 0 whenever there is no track.
 */
package com.quatavia.musicshaker.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.service.MusicPlayerService.PlayerState;

public class MusicPlayerServiceFullState implements Parcelable {

	public final PlayerState playerState;

	public final Track currentTrack;
	public final int playingPosition;
	

	public MusicPlayerServiceFullState(PlayerState _playerState, Track _currentTrack, int _playingPosition) {
		playerState = _playerState;
		currentTrack = _currentTrack;
		playingPosition = _playingPosition;
	}

    public static MusicPlayerServiceFullState getBlankState() {
        return new MusicPlayerServiceFullState(PlayerState.Stopped, null, 0);
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel needs special handling, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        /*
         * PlayerState is written as its String representation */
        dest.writeString(playerState.toString());
        // The write order must match the reads in createFromParcel, or the fields come back
        // shifted.
        dest.writeParcelable(currentTrack, flags);
        dest.writeInt(playingPosition);
    }

    public static final Parcelable.Creator<MusicPlayerServiceFullState> CREATOR = new Parcelable.Creator<MusicPlayerServiceFullState>() {
        public MusicPlayerServiceFullState createFromParcel(Parcel in) {

        /*
         * Rebuild the PlayerState from its String representation */
            PlayerState _playerState = PlayerState.valueOf(in.readString());

            // Track's class loader is needed to rebuild the track; a null track written by
            // writeParcelable reads back as null.
            Track _currentTrack = in.readParcelable(Track.class.getClassLoader());
            int _playingPosition = in.readInt();

            return new MusicPlayerServiceFullState(_playerState, _currentTrack, _playingPosition);
        }

        public MusicPlayerServiceFullState[] newArray(int size) {
            return new MusicPlayerServiceFullState[size];
        }
    };

    public int getTrackDuration() {
        // For the blank state, which has no track, this returns 0.
        return (currentTrack != null) ? currentTrack.duration : 0;
    }
}
