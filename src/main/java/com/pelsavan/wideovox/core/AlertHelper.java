/*
 * Static builders for one-button and two-button alert dialogs on an activity. Overloads that take
 * resource ids resolve them with the activity's getString and then hand over to the string
 * versions. Each button runs its ICallback when it is non-null, and a null callback just closes
 * the dialog. Two-button overloads without a cancelable argument pass false.
 */
package com.pelsavan.wideovox.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belrato.core.ICallback;

public final class AlertHelper {

    /**
     * The dialog is not cancelable, so Back and outside touches leave it open and only the button
     * closes it.
     */
    public static void displayOneButtonAlert(Activity _activity, String _alertTitle, String _alertMessage,
                              String _buttonText, final ICallback _callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(_alertTitle);
        builder.setMessage(_alertMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(_buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (_callback != null)
                    _callback.call();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resolves the title, message and button ids through the activity; per the Resources API an
     * unknown id throws Resources.NotFoundException.
     */
    public static void displayOneButtonAlert(Activity _activity, int _titleRessourceId, int _messageRessourceId,
                                  int _buttonRessourceId, ICallback _callback) {

        displayOneButtonAlert(_activity, _activity.getString(_titleRessourceId), _activity.getString(_messageRessourceId),
                _activity.getString(_buttonRessourceId), _callback);
    }

    /**
     * _cancelable is unboxed by setCancelable, so a null value throws NullPointerException.
     */
    public static void displayTwoButtonAlert(Activity _activity, String _message, String _positiveButton,
                                             final ICallback _positiveCallback, String _negativeButton,
                                             final ICallback _negativeCallback, Boolean _cancelable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setMessage(_message);
        builder.setCancelable(_cancelable);
        builder.setPositiveButton(_positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (_positiveCallback != null)
                    _positiveCallback.call();
            }
        });

        // The negative button behaves like the positive one: it runs its callback when non-null,
        // and the dialog closes either way.
        builder.setNegativeButton(_negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               if (_negativeCallback != null)
                   _negativeCallback.call();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Defaults to a dialog that cannot be cancelled.
     */
    public static void displayTwoButtonAlert(Activity _activity, String _message, String _positiveButton,
                                      final ICallback _positiveCallback, String _negativeButton,
                                      final ICallback _negativeCallback) {
        displayTwoButtonAlert(_activity, _message, _positiveButton,
                _positiveCallback, _negativeButton,
                _negativeCallback, false);
    }

    public static void displayTwoButtonAlert(Activity _activity, int _messageRessourceId, int _positiveButtonRessourceId,
                                      final ICallback _positiveCallback, int _negativeButtonRessourceId,
                                      final ICallback _negativeCallback) {
        // Goes through the resource overload below, which resolves the strings and then reaches
        // the full string version.
        displayTwoButtonAlert(_activity, _messageRessourceId, _positiveButtonRessourceId,
                _positiveCallback, _negativeButtonRessourceId,
                _negativeCallback, false);
    }

    public static void displayTwoButtonAlert(Activity _activity, int _messageRessourceId,
                                             int _positiveButtonRessourceId, final ICallback _positiveCallback,
                                             int _negativeButtonRessourceId, final ICallback _negativeCallback,
                                             Boolean _cancelable) {

        displayTwoButtonAlert(
                _activity, _activity.getString(_messageRessourceId), _activity.getString(_positiveButtonRessourceId),
                _positiveCallback, _activity.getString(_negativeButtonRessourceId), _negativeCallback,
                _cancelable);
    }

}
