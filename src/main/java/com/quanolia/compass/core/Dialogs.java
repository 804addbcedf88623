/*
 * Static helpers that build and show platform AlertDialogs for text entry, plain messages, delete
 * confirmation and yes/no questions, and that open the system location settings. Each dialog is
 * shown at once from the given context. The message and confirmation dialogs drop the title bar,
 * can be cancelled with back or an outside tap, and print rather than throw any exception raised
 * while building or showing.
 */
package com.quanolia.compass.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class Dialogs {

    /**
     * The callback runs only on OK, with the edited text; Cancel or dismissing calls nothing.
     */
    public static void promptText(final Context context, final String title, final String initialValue, final ResultCallback<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final EditText input = new EditText(context);
        input.setText(initialValue);
        // Plain text input that starts each sentence with a capital letter.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setTitle(title);
        builder.setView(input);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(input.getText().toString());
            }
        });
        builder.show();
    }

    public static void showMessage(final Context context, final String text) {
        // A null text shows nothing.
        if (null == text) {
            return;
        }

        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(text);
            dialogBuilder.setPositiveButton("OK", null);
            dialogBuilder.setCancelable(true);

            AlertDialog alertDialog = dialogBuilder.create();
            // Removes the title area; it is applied before show so it takes effect.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The listener runs only on Delete; Cancel just dismisses.
     */
    public static void confirmDelete(final Context context, final OnClickListener listener) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage("Are you sure?");
            dialogBuilder.setNegativeButton("Cancel", null);
            dialogBuilder.setPositiveButton("Delete", listener);
            dialogBuilder.setCancelable(true);

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showYesDialog(final Context context, final String message, final OnClickListener onYesClick) {
        // A null No handler means No simply dismisses the dialog.
        showYesNoDialog(context, message, onYesClick, null);
    }

    public static void showYesNoDialog(final Context context, final String message, final OnClickListener onYesClick, final OnClickListener onNoClick) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton("Yes", onYesClick);
            dialogBuilder.setNegativeButton("No", onNoClick);
            dialogBuilder.setCancelable(true);

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static void openLocationSettings(final Context context) {
        if (null == context) {
            return;
        }

        Intent viewIntent = new Intent();
        viewIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required when context is not an Activity; the other two flags keep the
        // settings screen out of history and recents.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Start the Intent
        try {
            context.startActivity(viewIntent);
        } catch (Exception e) {
            // Shown when no activity handles the settings action or starting it fails.
            Toast.makeText(context, "Location settings not found", Toast.LENGTH_LONG).show();
        }
    }

}
