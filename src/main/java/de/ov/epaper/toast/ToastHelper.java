/*
 * ToastHelper builds custom toasts from the toast layout, combining a text with an optional icon.
 * It returns them without showing them, so the caller decides when to call show.
 */
package de.ov.epaper.toast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ov.epaper.R;

public class ToastHelper  {

    /**
     * Uses the check_done drawable as the default icon.
     */
    public static Toast makeToast(Context context, String text) {
        return makeToastWithImage(context, text,  context.getResources().getDrawable(R.drawable.check_done));
    }

    public static Toast makeToastWithImage(Context context, String text, Drawable icon) {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast, null);

        // Text
        TextView textView = (TextView) layout.findViewById(R.id.text);
        // A null text keeps whatever text the layout itself defines.
        if (text != null) {
            textView.setText(text);
        }

        // Icon
        ImageView iconView = (ImageView) layout.findViewById(R.id.image);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            // GONE rather than INVISIBLE, so a missing icon takes no space in the layout.
            iconView.setVisibility(View.GONE);
        }

        // Create new, set parameters, return
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        return toast;
    }

}
