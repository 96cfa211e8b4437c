/*
 * Shows a full-screen, retained dialog listing thumbnails from a ThumbnailViewModel taken from the
 * host activity, loaded page by page through FetchThumbnailsTask. The view observes three values
 * on that model: the thumbnail list refills the adapter, ThumbnailsState drives the refresh
 * spinner, the loading footer and the no-results message, and the fetch task state removes the
 * footer once it reports DONE. Reaching the end of the list, swipe-to-refresh and a changed search
 * query each set a state on the model before starting a fetch. Saving stores the single checked
 * thumbnail on the model and then notifies an optional listener before the dialog closes.
 */
package com.telvomex.studio.fragment;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.ThumbnailArrayAdapter;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.ThumbnailsState;
import com.telvomex.studio.model.Thumbnail;
import com.telvomex.studio.task.FetchThumbnailsTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.ThumbnailViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A full screen dialog with a list of thumbnails
 */
public class EditThumbnailDialogFragment extends DialogFragment {

    private ListView listView;
    private SwipeRefreshLayout refreshView;
    private ThumbnailArrayAdapter thumbnailArrayAdapter;
    private ThumbnailViewModel viewModel;
    private ProgressBar progressBarLoader;
    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Optional; when it is null, saving only stores the selection on the view model.
     */
    private OnSaveClickListener onSaveClickListener;

    // A "No results" message
    private TextView noSearchResultView;

    /**
     * Configuring ViewModel
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model comes from the activity's provider, so the thumbnails, query and states
        // outlive this fragment's views and are shared at activity scope.
        super.onCreate(savedInstanceState);
        // required for dialog to stay visible
        setRetainInstance(true);
        // Defines how the dialog looks
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DbTheme);
        // get ViewModel
        viewModel = ViewModelProviders.of(getActivity()).get(ThumbnailViewModel.class);
    }

    /**
     * Builds DialogFragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_edit_thumbnail, null);

        // make this fragment react to changes in these thumbnails
        // while this view lasts
        viewModel.getThumbnailsState().observe(getViewLifecycleOwner(), this::onThumbnailsStateChanged);
        // LiveData hands its current value to a new observer once the view is started, so a
        // recreated view is refilled from thumbnails already held by the model, without fetching
        // again.
        viewModel.getThumbnails().observe(getViewLifecycleOwner(), this::onThumbnailsLoaded);
        viewModel.getFetchThumbnailsTaskState().observe(getViewLifecycleOwner(), this::onFetchThumbnailsTaskStateChanged);

        // The first page is fetched only when nothing is loaded and no fetch is running; after a
        // rotation with 40 thumbnails already loaded, no task starts. getValue() is expected to
        // return a list, not null.
        if (viewModel.getThumbnails().getValue().isEmpty() && viewModel.getThumbnailsState().getValue() != ThumbnailsState.LOADING) {
            viewModel.setThumbnailsState(ThumbnailsState.LOADING);
            TaskHelper.performTask(getContext(), new FetchThumbnailsTask(viewModel));
        }

        // Loads the next page once the end of the list is reached
        AbsListView.OnScrollListener thumbnailScrollListener = new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // The condition holds when the last row is visible, for example 10 + 6 == 16. It also
            // holds when every row fits on screen, so a short page at once asks for the next.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ThumbnailsState thumbnailsState = viewModel.getThumbnailsState().getValue();
                if (firstVisibleItem + visibleItemCount == totalItemCount && thumbnailsState != ThumbnailsState.LOADING && thumbnailsState != ThumbnailsState.REFRESHING && thumbnailsState != ThumbnailsState.FULLY_LOADED) {
                    // The state is set before the task starts, so further scroll callbacks during
                    // this fetch fail the guard and start no duplicate fetch.
                    viewModel.setThumbnailsState(ThumbnailsState.LOADING);
                    TaskHelper.performTask(getContext(), new FetchThumbnailsTask(viewModel));
                }
            }
        };

        // Build the toolbar
        Toolbar toolbar = view.findViewById(R.id.thumbnailEditToolbar);

        toolbar.setTitle(R.string.dialog_edit_thumbnail);
        // The navigation icon closes the dialog without storing a selection.
        toolbar.setNavigationOnClickListener(v -> {
            dismiss();
        });

        toolbar.inflateMenu(R.menu.edit_thumbnail_fragment_actions);

        // Must run after inflateMenu, because it looks up the search item in the inflated menu.
        initializeToolbarSearch(toolbar.getMenu());

        // Setup the save behavior
        toolbar.setOnMenuItemClickListener(item -> {
            // Only the save item is handled here; returning false for any other item leaves it to
            // default handling.
            if(item.getItemId() == R.id.action_edit_thumbnail) {
                // INVALID_POSITION means no row is checked; the dialog then closes without saving anything.
                if(listView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                    Thumbnail selectedThumbnail = this.thumbnailArrayAdapter.getItem(listView.getCheckedItemPosition());
                    viewModel.setSelectedThumbnail(selectedThumbnail);
                    if(this.onSaveClickListener != null) {
                        onSaveClickListener.onClick();
                    }
                }
                dismiss();
                return true;
            }
            return false;
        });

        // Observers registered above get values only after this method returns and the view
        // starts, so the adapter, list and refresh view are assigned before any callback uses
        // them.
        thumbnailArrayAdapter = new ThumbnailArrayAdapter(getContext(), new ArrayList<>(), viewModel.getVideoPath().getValue());
        progressBarLoader = new ProgressBar(getContext());
        noSearchResultView = view.findViewById(R.id.thumbnailNoSearchResultView);

        refreshView = view.findViewById(R.id.swipeRefreshThumbnails);
        refreshView.setOnRefreshListener(this::refreshThumbnails);
        refreshView.setColorSchemeResources(R.color.dbRefreshSpinner);

        listView = view.findViewById(R.id.thumbnailsList);
        listView.setAdapter(thumbnailArrayAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnScrollListener(thumbnailScrollListener);

        listView.setOnItemClickListener((parent, thumbnailsListElement, position, id) -> {
            // Refresh and search set the selector alpha to 0 to hide a stale highlight; the first
            // click after that restores it to fully opaque.
            if(listView.getSelector().getAlpha() == 0) {
                listView.getSelector().setAlpha(255);
            }
            listView.setItemChecked(position, true);
        });

        // The loading footer is shown unless the last fetch already reported DONE.
        if (viewModel.getFetchThumbnailsTaskState().getValue() != BasicState.DONE) {
            listView.addFooterView(progressBarLoader);
        }

        return view;
    }

    /**
     * React to all possible thumbnails' states
     */
    private void onThumbnailsStateChanged(ThumbnailsState thumbnailsState) {
        // A refresh uses the swipe spinner instead of the list footer.
        if (thumbnailsState == ThumbnailsState.REFRESHING) {
            refreshView.setRefreshing(true);
        } else {
            refreshView.setRefreshing(false);
            refreshView.setVisibility(View.VISIBLE);
            noSearchResultView.setVisibility(View.GONE);
            if (thumbnailsState == ThumbnailsState.LOADING) {
                // Footer is removed again only once the fetch task reports DONE. It may already be
                // there from onCreateView.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(progressBarLoader);
                }
            } else if (thumbnailsState == ThumbnailsState.NO_SEARCH_RESULTS) {
                refreshView.setVisibility(View.GONE);
                noSearchResultView.setVisibility(View.VISIBLE);
            } else if (thumbnailsState == ThumbnailsState.FINISHED_REFRESHING) {
                // After a refresh the list jumps back to its first row so the new results start at
                // the top.
                listView.setSelection(0);
            }
        }
    }

    /**
     * Once thumbnails are loaded, refresh
     */
    private void onThumbnailsLoaded(List<Thumbnail> data) {
        // Each update replaces the adapter's whole contents, so the emitted list must be
        // everything to show, not only the newest page.
        thumbnailArrayAdapter.clear();
        thumbnailArrayAdapter.addAll(data);
    }

    private void onFetchThumbnailsTaskStateChanged(BasicState state) {
        if (state == BasicState.DONE) {
            // Removing the footer here pairs with the additions in onCreateView and
            // onThumbnailsStateChanged, so it vanishes only once the fetch finishes.
            listView.removeFooterView(progressBarLoader);
            thumbnailArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Initializing the search
     */
    private void initializeToolbarSearch(Menu menu) {
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.action_search_thumbnail);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        // Reset button
        int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        // The close button, plate and text field are internal SearchView views, found by resolving
        // their framework ids by name.
        ImageView closeButton = searchView.findViewById(closeButtonId);
        // Collapsing fires onMenuItemActionCollapse, which clears the search through doSearch("").
        closeButton.setOnClickListener(v -> searchItem.collapseActionView());

        // Reset search box background
        int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        int searchTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = searchView.findViewById(searchTextId);
        searchText.setHint(getString(R.string.dialog_edit_thumbnail_search));
        searchText.setOnEditorActionListener((textView, actionId, event) -> {
            // Submitting an empty box collapses the search, so the query is cleared through the
            // collapse listener rather than searched.
            if(textView.getText().length() == 0) {
                searchItem.collapseActionView();
            } else {
                doSearch(textView.getText().toString());
            }
            return true;
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clear the search when collapsed
                doSearch("");
                // doSearch("") refetches only if the stored query was not already empty.
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand action view
            }
        });

        // Restore if necessary
        if(!viewModel.getThumbnailsQuery().equals("")) {
            // After recreation the stored query is put back with submit set to false, so doSearch
            // is not run again; clearFocus keeps the keyboard closed.
            searchItem.expandActionView();
            searchView.setQuery(viewModel.getThumbnailsQuery(), false);
            searchView.clearFocus();
        }
    }

    /**
     * Starts a new thumbnail search if the query changed
     */
    private void doSearch(String query) {
        // Hide keyboard
        searchView.clearFocus();
        // Do query
        if (!viewModel.getThumbnailsQuery().equals(query)) {
            // The same-query check means submitting the same text twice fetches only once; a new
            // query is stored on the model before the state changes and the fetch starts.
            viewModel.setThumbnailsQuery(query);
            viewModel.setThumbnailsState(ThumbnailsState.REFRESHING);
            // Reset selected picture
            listView.clearChoices();
            // The checked row is cleared and the selector hidden, because positions from the
            // previous result set no longer match the new list.
            listView.getSelector().setAlpha(0);
            // Fetch thumbnails for the new query
            TaskHelper.performTask(getContext(), new FetchThumbnailsTask(viewModel));
        }
    }

    /**
     * Reloads the thumbnails and resets the selection
     */
    public void refreshThumbnails() {
        viewModel.setThumbnailsState(ThumbnailsState.REFRESHING);
        // Reset selected picture
        listView.clearChoices();
        // Same reset as in doSearch; the hidden selector comes back on the next row click.
        listView.getSelector().setAlpha(0);

        TaskHelper.performTask(getContext(), new FetchThumbnailsTask(viewModel));
    }

    /**
     * Enforcing custom onBackPressed
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        return new Dialog(getActivity(), getTheme()) {
            // onBackPressed
            @Override
            public void onBackPressed() {
                // Back first collapses an open search; only a second back closes the dialog.
                if (!searchView.isIconified()) {
                    searchItem.collapseActionView();
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set "slide in/out"-like animation
        if(getDialog().getWindow() != null) {
            // getWindow() can return null, so the animation is set only when a window exists.
            getDialog().getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
        }
    }

    @Override
    public void onDestroyView(){
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down on a configuration change.
        getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Closes the dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch goes through dismiss so the fragment itself is
        // removed as well.
        dismiss();
    }

    public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {
        this.onSaveClickListener = onSaveClickListener;
    }

    /**
     * Callback invoked when the user saves the selected thumbnail
     */
    public interface OnSaveClickListener {
        /**
         * Called after setSelectedThumbnail, so the host can read the chosen thumbnail from the
         * view model.
         */
        void onClick();
    }
}
