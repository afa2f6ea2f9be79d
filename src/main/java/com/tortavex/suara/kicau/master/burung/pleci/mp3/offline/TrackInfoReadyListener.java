/*
 * Handles a track-info result by closing the progress dialog and ending the loading state. It
 * fills the outer screen's track fields from the item and the info, leaving the tag fields blank
 * when the info is null, and then applies them and shows the info dialog.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/** 
    Modifies the display of track info as needed when the track info is available.
**/
final class TrackInfoReadyListener implements TrackInfoCallback {
    final private Audio456524 outer;
    final private AudioItem item;

    TrackInfoReadyListener(Audio456524 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio456524.DIALOG_GETTING_TRACK_INFO);
        outer.endTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        
        if (info != null) { // \info\ may be null
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        // The dialog is prepared only after all fields are set, just before it is shown.
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio456524.DIALOG_TRACK_INFO);
    }
}
