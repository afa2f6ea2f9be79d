package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

/**
 * The tags a {@link TrackTagsLoader} loaded for a track. Its only reader,
 * Audio456524.showTrackTags, shows the track's own title and description, so it holds nothing.
 */
final class TrackTags {
}
