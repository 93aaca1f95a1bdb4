/*
 * Callback through which SongLoader hands its finished song list to the caller.
 */
package com.weldaria.controlcenter.b;

import java.util.ArrayList;

public interface OnSongsLoadedListener {
    void onSongsLoaded(ArrayList<SongInfo> songInfos);
}
