package com.priletra.silktv.remote.util;

import android.content.Intent;

/**
 * A share target: its id orders the targets (0, the clipboard, comes first) and its Intent is
 * the one sent to it.
 */
public class ShareUnit implements Comparable<ShareUnit> {

    private final int id;
    private final Intent intent;

    public ShareUnit(int id, Intent intent) {
        this.id = id;
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public int compareTo(ShareUnit other) {
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }
}
