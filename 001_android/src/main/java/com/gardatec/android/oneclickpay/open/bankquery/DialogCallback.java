/*
 * Dismisses whichever dialog its button belongs to, leaving the screen underneath as it was.
 */
package com.gardatec.android.oneclickpay.open.bankquery;

import android.content.DialogInterface;

/**
 * Closes the data error dialog.
 */
final class DialogCallback implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
