package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.os.AsyncTask;

// SKELETON: comes with the offline cache issue.
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
