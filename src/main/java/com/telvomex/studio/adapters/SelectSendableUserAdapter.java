/*
 * Lists contact users with a radio button for a single selection, their license titles and a text
 * filter on display names. It keeps a full copy of the users and a filtered list. getCount and
 * getView read the filtered list, and each filter result replaces both that list and the base
 * adapter's items. The last constraint is stored so that setData can apply it again to new data. A
 * row tap toggles the selection, reports it to the optional listener and redraws.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.model.ContactUser;
import com.telvomex.studio.model.ContactUserLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectSendableUserAdapter extends ArrayAdapter<ContactUser> implements Filterable {

    private final Filter filter;
    private final Context context;

    /**
     * Rows counted and bound by getCount and getView. It is set from the constructor's list, by
     * setData and by each filter result.
     */
    private List<ContactUser> filteredUsers;
    /**
     * Unfiltered users that the filter searches. It is always a new ArrayList copy, so later
     * changes to the caller's list don't reach it.
     */
    private List<ContactUser> contactUsers;

    private OnItemClickListener onItemClickListener = null;
    private ContactUser selectedUser;
    /**
     * Lowercased constraint of the last filter run. It starts empty, which matches every user.
     */
    private String lastFilterConstraint = "";

    public SelectSendableUserAdapter(Context context, List<ContactUser> sendableUsers) {
        super(context, R.layout.rowlayout_user_select, sendableUsers);
        this.filter = new SendUserFilter();
        this.contactUsers = new ArrayList<>(sendableUsers);
        this.filteredUsers = sendableUsers;
        this.context = context;
        this.selectedUser = null;
    }

    public void setData(List<ContactUser> sendableUsers) {
        this.contactUsers = new ArrayList<>(sendableUsers);
        this.filteredUsers = contactUsers;
        this.notifyDataSetChanged();
        // Filtering again with the stored constraint keeps the current search on the new data, so
        // a search for "an" still narrows the fresh list.
        getFilter().filter(lastFilterConstraint);
    }


    public int getCount() {
        return filteredUsers == null ? 0 : filteredUsers.size();
    }

    public View getView(int position, View rowView, ViewGroup parent) {

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayout_user_select, parent, false);
        }

        final TextView displayNameTextView = rowView.findViewById(R.id.displayName);
        final ContactUser sendableUser = filteredUsers.get(position);
        displayNameTextView.setText(sendableUser.getDisplayName());

        final RadioButton selectRadioButton = rowView.findViewById(R.id.selected);
        // The selection is compared with equals, so a user equal to the selected one shows as
        // selected.
        final boolean isSelected = sendableUser.equals(this.selectedUser);
        selectRadioButton.setChecked(isSelected);
        // isSelected is captured when the row is bound. Tapping the selected row clears the
        // selection and the listener receives null, while tapping any other row selects it.
        // notifyDataSetChanged then binds the rows again so only that row's radio button is
        // checked.
        rowView.setOnClickListener(v -> {
            if (isSelected) {
                this.selectedUser = null;
            } else {
                this.selectedUser = sendableUser;
            }
            if (onItemClickListener != null) {
                onItemClickListener.onClick(this.selectedUser);
            }
            notifyDataSetChanged();
        });

        // Licenses, one per line
        final TextView licenses = rowView.findViewById(R.id.licenses);
        final List<ContactUserLicense> userLicenses = sendableUser.getLicenses();
        if (userLicenses.size() > 0) {
            licenses.setVisibility(View.VISIBLE);
            StringBuilder licensesText = new StringBuilder();
            for (int i = 0; i < userLicenses.size(); i++) {
                ContactUserLicense license = userLicenses.get(i);
                licensesText.append(license.getTitle());
                // The separator goes only between titles, so licenses A, B and C give three lines
                // with no break after the last.
                if (i + 1 < userLicenses.size()) {
                    licensesText.append(System.getProperty("line.separator"));
                }
            }
            licenses.setText(licensesText.toString());
        } else {
            licenses.setVisibility(View.GONE);
        }

        return rowView;
    }

    public Filter getFilter() {
        return filter;
    }

    private List<ContactUser> castSendableUsers(Object results) {
        return (List<ContactUser>) results;
    }

    private class SendUserFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Locale locale = getContext().getResources().getConfiguration().locale;
            String lowerCaseConstraint = constraint.toString().toLowerCase(locale);
            FilterResults filterResults = new FilterResults();
            if (lowerCaseConstraint.length() > 0) {
                // Loops over a snapshot of the full list and matches by substring, ignoring case,
                // in the resources' locale. For example, the constraint "AN" becomes "an" and
                // matches any name that contains "an" in any case.
                List<ContactUser> contactUsers = new ArrayList<>(SelectSendableUserAdapter.this.contactUsers);
                List<ContactUser> filteredContactUsers = new ArrayList<>();
                for (ContactUser sendableUser : contactUsers) {
                    if (sendableUser.getDisplayName().toLowerCase(locale).contains(lowerCaseConstraint)) {
                        filteredContactUsers.add(sendableUser);
                    }
                }
                filterResults.count = filteredContactUsers.size();
                filterResults.values = filteredContactUsers;
            } else {
                // An empty constraint returns the full list itself rather than a copy.
                filterResults.count = SelectSendableUserAdapter.this.contactUsers.size();
                filterResults.values = SelectSendableUserAdapter.this.contactUsers;
            }
            lastFilterConstraint = lowerCaseConstraint;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredUsers = castSendableUsers(results.values);
            // Replaces the base adapter's items with the filtered users so its contents stay in
            // step with filteredUsers.
            clear();
            addAll(filteredUsers);
            notifyDataSetChanged();
        }
    }

    /**
     * Set the listener that will be fired when an item is clicked
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(ContactUser user);
    }
}
