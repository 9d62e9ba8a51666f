/*
 * Shows AlertDialogs. showConnectionError and showMessage are presets that fill in labels and
 * handlers, and both pass to showDialog, which builds the dialog and shows it at once.
 */
package de.ov.epaper.toast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.ov.epaper.R;

public class DialogUtils {

    /**
     * Title, message and OK label come from string resources, and the OK handler cancels the
     * dialog.
     */
    public static void showConnectionError (Context context) {
        DialogUtils.showDialog(
                context,
                context.getString(R.string.attention),
                context.getResources().getString(R.string.connection_failed),
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                },
                null,
                null);
    }

    /**
     * Passes no labels or listeners, so the dialog gets only a default OK button that dismisses
     * it.
     */
    public static void showMessage(Context context, String title, String message) {
        DialogUtils.showDialog(
                context,
                title,
                message,
                null,
                null,
                null,
                null);
    }

    /**
     * A null title or message is left out. A null OK label becomes R.string.ok and a null OK
     * listener becomes one that dismisses, so there is always a positive button. A negative button
     * appears only if a cancel listener or a cancel label is given: a listener without a label
     * gets R.string.cancel, and a label without a listener dismisses.
     */
    public static void showDialog(Context context, String title, String message, String okBtnLabel, DialogInterface.OnClickListener okListener, String cancelBtnLabel, DialogInterface.OnClickListener cancelListener ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(title != null) {
            builder.setTitle(title);
        }
        if(message != null) {
            builder.setMessage(message);
        }

        if(okBtnLabel == null) okBtnLabel = context.getString(R.string.ok);

        if(okListener != null){
            builder.setPositiveButton(okBtnLabel, okListener);
        } else {
            builder.setPositiveButton(okBtnLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        if(cancelListener != null) {
            if(cancelBtnLabel == null) cancelBtnLabel = context.getString(R.string.cancel);
            builder.setNegativeButton(cancelBtnLabel, cancelListener);
        } else if(cancelBtnLabel != null) {
            if(cancelBtnLabel == null) cancelBtnLabel = context.getString(R.string.cancel);
            builder.setNegativeButton(cancelBtnLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

}
