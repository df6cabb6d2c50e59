package com.talraro.talraro.graphic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

/**
 * Shared dialogs, snackbar and logging. Dialogs are skipped when the context is gone (a detached
 * fragment passes null) or its activity is finishing.
 */
public class Utility {

    private static final int LOG_CHUNK = 4000;

    /**
     * Logcat truncates long entries, so the message is written in pieces.
     */
    public static void largeLog(String tag, String message) {
        for (int i = 0; i < message.length(); i += LOG_CHUNK) {
            Log.d(tag, message.substring(i, Math.min(message.length(), i + LOG_CHUNK)));
        }
    }

    private static boolean canShow(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /**
     * Shows plain text or HTML (server error pages, notification bodies) in a WebView.
     */
    public static void createErrorWebDialogDetail(Context context, String content) {
        if (!canShow(context)) return;
        WebView webView = new WebView(context);
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        new AlertDialog.Builder(context)
                .setTitle("Talraro")
                .setView(webView)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void createErrorAlertDialogDetail(Context context, String message) {
        createErrorAlertDialogDetail(context, message, null);
    }

    public static void createErrorAlertDialogDetail(Context context, String message, DialogInterface.OnClickListener onOk) {
        if (!canShow(context)) return;
        new AlertDialog.Builder(context)
                .setTitle("Talraro")
                .setMessage(message)
                .setPositiveButton("OK", onOk)
                .show();
    }

    /**
     * The server needs a newer app: the button opens the app's store page.
     */
    public static void showInvalidVesion(final Context context) {
        if (!canShow(context)) return;
        new AlertDialog.Builder(context)
                .setTitle("Talraro")
                .setMessage("Questa versione dell'app non è più supportata. Aggiorna Talraro per continuare.")
                .setPositiveButton("AGGIORNA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .show();
    }

    /**
     * view may be null (getCurrentFocus()); the activity's content view is used then.
     */
    public static void createSnackBar(View view, Activity activity, String message) {
        if (view == null) {
            view = activity.findViewById(android.R.id.content);
        }
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
