package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Track flags are bits in the last byte of the array, one per MSRTrack, chosen from the track's
 * ordinal through MakeByteFromBitNumber.
 */
public class KDCMSRTrack {
    // Match bit numbering to MSRTrack enum values

    private byte[] _tracks;

    /**
     * A given array is kept by reference, so enabling or disabling tracks writes into the caller's
     * array.
     */
    public KDCMSRTrack(byte[] tracks)
    {
        // Default bytes
        if(tracks == null || tracks.length < 1)
        {
        	_tracks = new byte[1];
        	_tracks[0] = 0;
        }
        else
        	_tracks = tracks;
    }

    /**
     *  Enables all MSR tracks.
     * */
    public void EnableAll()
    {
        for (KDCConstants.MSRTrack track : KDCConstants.MSRTrack.values())
            Enable(track);
    }

    /**
     *  Disables all MSR tracks.
     * */
    public void DisableAll()
    {
        for (KDCConstants.MSRTrack track : KDCConstants.MSRTrack.values())
            Disable(track);
    }

    /**
     *  Retrieves all the tracks supported through this class.
     * */
    public ArrayList<KDCConstants.MSRTrack> GetAvailableTracks()
    {
        ArrayList<KDCConstants.MSRTrack> array = new ArrayList<KDCConstants.MSRTrack>();

        array.addAll(Arrays.asList(KDCConstants.MSRTrack.values()));

        return array;
    }

    /**
     *  Retrieves all enabled tracks.
     * */
    public ArrayList<KDCConstants.MSRTrack> GetSelectedTracks() {
        ArrayList<KDCConstants.MSRTrack> tracks = new ArrayList<KDCConstants.MSRTrack>();

        for (KDCConstants.MSRTrack track : KDCConstants.MSRTrack.values())
            if (IsEnabled(track))
                tracks.add(track);

        return tracks;
    }

    /**
     *  Determines selected track is enabled.
     * */
    public boolean IsEnabled(KDCConstants.MSRTrack track)
    {
    	return (KDCConverter.MakeByteFromBitNumber(track.ordinal()) & _tracks[_tracks.length - 1]) > 0;
    }

    /**
     *  Determines MSR track 1 is enabled.
     * */
    public boolean IsTrack1Enabled()
    {
        return IsEnabled(KDCConstants.MSRTrack.TRACK1);
    }

    /**
     *  Determines MSR track 2 is enabled.
     * */
    public boolean IsTrack2Enabled()
    {
        return IsEnabled(KDCConstants.MSRTrack.TRACK2);
    }

    /**
     *  Determines MSR track 3 is enabled.
     * */
    public boolean IsTrack3Enabled() {
        return IsEnabled(KDCConstants.MSRTrack.TRACK3);
    }

    /**
     *  Disables selected track.
     * */
    public void Disable(KDCConstants.MSRTrack track)
    {
        Enable(track, false);
    }

    /**
     *  Enables selected track.
     * */
    public void Enable(KDCConstants.MSRTrack track)
    {
        Enable(track, true);
    }

    /**
     *  Enables or disables selected track.
     * */
    public void Enable(KDCConstants.MSRTrack track, boolean mode)
    {
    	// Only the selected bit changes; other bits and any earlier bytes stay as they are.
    	if(mode)
    		_tracks[_tracks.length - 1] |= KDCConverter.MakeByteFromBitNumber(track.ordinal());
    	else
    		_tracks[_tracks.length - 1] &= ~KDCConverter.MakeByteFromBitNumber(track.ordinal());
    }

    /**
     * Returns the live array, not a copy.
     */
    public byte[] GetTracks()
    {
        return _tracks;
    }

    /**
     * Unlike the constructor, this applies no default, so a null or empty array makes later track
     * calls throw.
     */
    public void SetTracks(byte[] tracks)
    {
        _tracks = tracks;
    }
}
