package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.widget.Toast;

/** 
    For removing the progress dialog from the screen and showing an error message
    after a failed track info download.
**/
final class TrackInfoErrorTask implements Runnable {
    final private Audio456524 outer;

    TrackInfoErrorTask(Audio456524 outer) {
        this.outer = outer;
    }
    
    @Override
    public void run() {
        outer.removeDialog(Audio456524.DIALOG_GETTING_TRACK_INFO);
        // The error replaces the progress dialog, and no info dialog is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
