/*
 * Handles the "shared_note" route: it opens MainActivity with the URI's non-empty from_share_id as
 * the "elisi_note_share_id" extra and returns true, or returns false when that parameter is
 * missing.
 */
package com.obrovan.router.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obmenia.utils.AppContext;
import com.obrovan.MainActivity;
import com.obrovan.router.Command;

public class SharedNoteCommand extends Command {
    public SharedNoteCommand() {
        super("shared_note", "");
    }

    @Override
    public boolean exec(Context context, Uri uri, Bundle bundle) {
        String shareId = uri.getQueryParameter("from_share_id");
        if (TextUtils.isEmpty(shareId)) return false;
        Intent start = new Intent(AppContext.getContext(), MainActivity.class);
        start.putExtra("elisi_note_share_id", shareId);
        // NEW_TASK is required because the start goes through the application context, not an
        // activity.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(start);
        return true;
    }
}
