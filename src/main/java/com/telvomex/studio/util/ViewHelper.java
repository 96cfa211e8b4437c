package com.telvomex.studio.util;

import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewHelper {

    /**
     * A description ready for parseDescription: never null, and without surrounding blanks.
     */
    public static String prepareLinks(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * The text with its web addresses as clickable links (for a TextView with LinkMovementMethod).
     * Null gives an empty text.
     */
    public static CharSequence parseDescription(String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable;
    }

    /**
     * Sizes a list inside a scrolling parent to show all its rows. A list without an adapter gets
     * height 0. includeDividers adds the divider heights between rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean includeDividers) {
        ListAdapter adapter = listView.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        if (includeDividers && count > 1) {
            height += listView.getDividerHeight() * (count - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }
}
