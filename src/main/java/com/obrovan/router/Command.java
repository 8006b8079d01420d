/*
 * Base for router actions, each bound to a host and path that Commands joins into its lookup key.
 */
package com.obrovan.router;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public abstract class Command {
    private final String mHost;
    private final String mPath;

    public Command(String host, String path) {
        mHost = host;
        mPath = path;
    }

    /**
     * No separator is added, so host "a" and path "/b" give "a/b", the same form Commands builds
     * from a Uri.
     */
    public String getUri() {
        return mHost + mPath;
    }

    public String getHost() {
        return mHost;
    }

    public String getPath() {
        return mPath;
    }

    public abstract boolean exec(Context context, Uri uri, Bundle bundle);
}
