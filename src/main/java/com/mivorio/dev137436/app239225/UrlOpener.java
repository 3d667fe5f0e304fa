package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the app. */
public final class UrlOpener {
    private UrlOpener() {
    }

    /** Opens the URL in the browser; ActivityNotFoundException reaches the caller. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
