/*
 * Shows a toast built from the app's toast_layout. The resource-id overload resolves the string
 * and passes it to the text overload, which inflates the layout, fills its text view and shows the
 * toast at the top of the screen.
 */
package com.telvomex.studio.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.ToastType;

public class ToastHelper {

    public static void showToast(Context context, int resId, ToastType toastType) {
        String text = context.getResources().getString(resId);
        showToast(context, text, toastType);
    }

    public static void showToast(Context context, String text, ToastType toastType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        // CONFIRM toasts get LENGTH_LONG; ERROR and every other type get LENGTH_SHORT.
        int length = (toastType == ToastType.CONFIRM) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        TextView textView = layout.findViewById(R.id.text);
        textView.setText(text);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(length);
        toast.setGravity(Gravity.TOP | Gravity.START | Gravity.END, 0, 0);
        toast.setView(layout);
        toast.show();
    }
}
