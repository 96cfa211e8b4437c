/*
 * Shows a dialog where the user picks one contact from a loaded, searchable list and hands the
 * choice to a registered listener. onCreate starts the fetch task and observes its result in an
 * activity-scoped view model, and onCreateDialog builds the view that the result later fills. A
 * list click stores the user in the view model, and the select button reads it back from there, so
 * the choice is kept outside the dialog's views. A null result counts as a failed load and closes
 * the dialog.
 */
package com.telvomex.studio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.SelectSendableUserAdapter;
import com.telvomex.studio.model.ContactUser;
import com.telvomex.studio.task.FetchSendableUsersTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.SendVideoDialogViewModel;

import java.util.ArrayList;
import java.util.List;

public class SendVideoDialogFragment extends DialogFragment {

	private LinearLayout parentLayout = null;
	private SendVideoDialogViewModel viewModel;
	private SelectSendableUserAdapter selectSendableUserAdapter = null;
	private OnSaveClickListener onSaveClickListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter and its loaded users across configuration
		// changes, while onCreateDialog rebuilds the dialog itself.
		super.setRetainInstance(true);

		viewModel = ViewModelProviders.of(getActivity()).get(SendVideoDialogViewModel.class);
		viewModel.getSendableUsers().observe(this, this::onSendableUsersLoaded);

		// Starts empty. Rows arrive through setData once the fetch delivers them, and the search
		// field filters this same adapter.
		selectSendableUserAdapter = new SelectSendableUserAdapter(getActivity(), new ArrayList<ContactUser>());

		TaskHelper.performTask(getContext(), new FetchSendableUsersTask(viewModel));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		parentLayout = (LinearLayout) inflater.inflate(R.layout.dialogfragment_send_video, null);

		EditText searchContactsInputField = parentLayout.findViewById(R.id.search_contacts);
		searchContactsInputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				selectSendableUserAdapter.getFilter().filter(s);
			}
			@Override
			public void afterTextChanged(Editable editable) {}
		});

		ListView contactsListView = parentLayout.findViewById(R.id.contacts_list);
		contactsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		selectSendableUserAdapter.setOnItemClickListener(contactUser -> viewModel.setSelectedSendableUser(contactUser));
		contactsListView.setAdapter(selectSendableUserAdapter);

		// When the fragment was retained, users may already be in the adapter from an earlier
		// delivery, so the spinner of the freshly inflated layout is hidden here.
		if(!selectSendableUserAdapter.isEmpty()) {
			stopLoadingSpinner();
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(parentLayout);

		alertDialogBuilder.setPositiveButton(R.string.sendvideochooser_select, (dialog, which) -> {
			ContactUser selectedContactUser = viewModel.getSelectedSendableUser().getValue();
			// With no row clicked, the selection is null: nothing is passed on, yet the dialog
			// still closes.
			if(onSaveClickListener != null && selectedContactUser != null) {
				onSaveClickListener.onClick(selectedContactUser);
			}
			dismiss();
		});

		alertDialogBuilder.setNegativeButton(R.string.sendvideochooser_cancel, (dialog, which) -> dismiss());

		return alertDialogBuilder.create();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the retained fragment's dialog from being dismissed
		// when its view is torn down on a configuration change.
		getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

	private void onSendableUsersLoaded(List<ContactUser> contactUsers) {
		// The fetch reports failure as a null list, which closes the dialog instead of showing an
		// empty one.
		if(contactUsers == null) {
			onSendableUsersLoadingFailed();
		} else {
			stopLoadingSpinner();
			selectSendableUserAdapter.setData(contactUsers);
		}
	}

	private void onSendableUsersLoadingFailed() {
		getDialog().dismiss();
	}

	private void stopLoadingSpinner() {
		parentLayout.findViewById(R.id.loader).setVisibility(View.GONE);
	}

	public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {
		this.onSaveClickListener = onSaveClickListener;
	}

	public interface OnSaveClickListener {
		void onClick(ContactUser contactUser);
	}
}
