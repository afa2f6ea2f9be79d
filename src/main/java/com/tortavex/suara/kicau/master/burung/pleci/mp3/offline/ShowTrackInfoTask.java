package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/** 
    Removes the progress dialog from the screen and shows the track info dialog
    with the item's title and description only.
**/
final class ShowTrackInfoTask implements Runnable {
    final private Audio456524 outer;
    final private AudioItem item;

    ShowTrackInfoTask(Audio456524 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void run() {
        outer.removeDialog(Audio456524.DIALOG_GETTING_TRACK_INFO);
        outer.endTrackInfoLoading();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked so no
        // earlier track's tags remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio456524.DIALOG_TRACK_INFO);
    }
}
