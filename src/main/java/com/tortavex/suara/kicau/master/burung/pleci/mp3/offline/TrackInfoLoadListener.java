package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/** 
    Shows the track tags when they are available, or keeps the returned text on failure.
**/
final class TrackInfoLoadListener implements TrackTagsLoader.Listener {
    final private Audio456524 outer;
    final private AudioItem item;

    TrackInfoLoadListener(Audio456524 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onTagsLoaded(TrackTags tags) {
        outer.showTrackTags(item, tags);
    }

    @Override
    public void onTagsFailed(String tagsHtml, int icyMetaInt) {
        // Codes -3 and -1 both keep the returned text in lastBadHtml. Any other code leaves
        // lastBadHtml unchanged.
        if (icyMetaInt == -3) {
            outer.lastBadHtml = tagsHtml;
        }
        else if (icyMetaInt == -1) {
            outer.lastBadHtml = tagsHtml;
        }    
    }
}
