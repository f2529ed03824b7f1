/*
 * Callback for a track search on behalf of one AudioItem: a result goes to the owner's
 * ShowTrackInfoFromGoogle with that item, and a failure with code -3 or -1 stores the returned
 * HTML in the owner's lastBadHtml, while other failure codes are ignored.
 */
package com.mivorio.dev341420.app413745;

final class Audio146364$16 implements TrackSearch.Listener {
    final Audio146364 this$0;
    final AudioItem val$item;

    Audio146364$16(final Audio146364 audio146364, final AudioItem val$item) {
        this.this$0 = audio146364;
        this.val$item = val$item;
    }

    @Override
    public void onResult(final TrackSearchResult result) {
        this.this$0.ShowTrackInfoFromGoogle(this.val$item, result);
    }

    @Override
    public void onFailure(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
