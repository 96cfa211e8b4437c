/*
 * Hosts the signed-in main screen as action-bar tabs: a feed, a managed-videos tab added only for
 * the manager role, and statistics as the last tab. onCreate reads the role and launch extras,
 * builds the tabs through the inner TabListener, which swaps support fragments into the content
 * area, and starts the cache, compress and upload background threads. The search view in the
 * options menu writes its query into the view model of the selected tab and triggers a refetch.
 * Uploads start from the camera, the picker or a share intent, pass through permission requests
 * and activity results, and end in an upload dialog; finished or cancelled uploads can delete
 * their source media.
 */
package com.telvomex.studio.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.LoginState;
import com.telvomex.studio.enumerator.LogoutReason;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.fragment.ChannelDialogFragment;
import com.telvomex.studio.fragment.FeedFragment;
import com.telvomex.studio.fragment.ManagedVideosFragment;
import com.telvomex.studio.fragment.StatisticsFragment;
import com.telvomex.studio.fragment.UploadDialogFragment;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.task.FetchFeedVideosTask;
import com.telvomex.studio.task.FetchManagedVideosTask;
import com.telvomex.studio.task.LogoutTask;
import com.telvomex.studio.util.CacheHelper;
import com.telvomex.studio.util.CompressHelper;
import com.telvomex.studio.util.FileUtils;
import com.telvomex.studio.util.GooglePlayHelper;
import com.telvomex.studio.util.NotificationHelper;
import com.telvomex.studio.util.Storage;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.util.UpdateHelper;
import com.telvomex.studio.util.UploadHelper;
import com.telvomex.studio.viewmodel.FeedViewModel;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;
import com.telvomex.studio.viewmodel.TabsViewModel;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TabsActivity extends SecureActivity {

    /**
     * Request codes 1 to 4 are passed to runtime permission requests and come back in
     * onRequestPermissionsResult, which picks the follow-up action from them.
     */
    private static final int REQUEST_UPLOAD = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_UPLOAD_FROM_GALLERY_SHARE = 3;
    private static final int REQUEST_NOTIFICATIONS = 4;

    /**
     * Request codes 200 to 202 come back in onActivityResult; 202 is used for the delete-consent
     * intent sender, not for a runtime permission request.
     */
    private static final int REQUEST_CODE_CAPTURE_VIDEO = 200;
    private static final int REQUEST_CODE_PICK_VIDEO = 201;
    private static final int REQUEST_CODE_PERMISSION = 202;
    private final GooglePlayHelper googlePlayHelper = new GooglePlayHelper();
    /**
     * Set when an observed upload reaches CANCELLED and reset whenever an upload dialog is opened;
     * deleteFile reads it to choose which success toast to show.
     */
    private boolean hasUserCancelled = false;
    /**
     * Tab indices match the order in which initTab adds tabs; index 1 is the managed-videos tab
     * only for managers, since for other roles statistics takes that position.
     */
    public static final int FEED_TAB_INDEX = 0;
    public static final int MY_VIDEOS_TAB_INDEX = 1;

    /**
     * Used as the key of a boolean intent extra; when true, onCreate and onNewIntent clear
     * notifications, and onNewIntent also refreshes the feed.
     */
    public static final String FORCE_UPDATE =
            "com.telvomex.studio.TabsActivity";

    private static final String TAG = "TabsActivity";

    /**
     * Query hints loaded from resources in onCreate; both the menu setup and TabListener read them
     * whenever the search view is shown for a tab.
     */
    private String SEARCH_QUERY_HINT_VIDEO_FEED;
    private String SEARCH_QUERY_HINT_MY_VIDEOS;
    private SearchView searchView;
    private MenuItem searchItem;
    private AlertDialog deleteVideoDialog;
    /**
     * MediaStore images row inserted before the photo capture so the camera app has an output
     * target; it is deleted again if a video comes back or the capture is cancelled.
     */
    private Uri imageUri;
    /**
     * The media chosen or captured last, handed to the upload dialog and cleared once its source
     * is deleted or the delete-consent flow fails.
     */
    private Uri videoUri;
    /**
     * Holds a media URI whose deletion needs user consent, between launching the consent intent
     * and the REQUEST_CODE_PERMISSION result that retries the delete.
     */
    private Uri pendingDeleteUri;
    /**
     * Keeps a shared media URI across a storage permission request so the upload dialog can open
     * after the grant; cleared once the dialog is shown.
     */
    private Uri uploadFromGalleryShareUri;

    private TabsViewModel tabsViewModel;
    private FeedViewModel feedViewModel;
    private ManagedVideosViewModel managedVideosViewModel;
    private ActionBar actionBar;

    /**
     * Method override: onCreate.
     *
     * @param savedInstanceState Bundle savedInstanceState.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters below: the view models and role must exist before initTab reads the role,
        // and the tabs must exist before a share intent can select the managed-videos tab.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // When Play services is missing, the platform helper is asked to prompt the user to
        // install or enable it; onResume asks again each time the screen returns.
        if (!GooglePlayHelper.isPlayServicesInstalled(this)) {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            googleApi.makeGooglePlayServicesAvailable(this);
        }
        this.tabsViewModel = ViewModelProviders.of(this).get(TabsViewModel.class);
        this.feedViewModel = ViewModelProviders.of(this).get(FeedViewModel.class);
        this.managedVideosViewModel = ViewModelProviders.of(this).get(ManagedVideosViewModel.class);

        // The login status observer is registered before anything else so a logout reported
        // through the tabs view model always reaches onLoginStateChanged.
        this.tabsViewModel.getLoginStatus().observe(this, this::onLoginStateChanged);

        // The action bar is put into tab navigation before the content view is set, so initTab can
        // add tabs to it.
        actionBar = this.getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setLogo(R.drawable.studio_logo_no_padding_white);

        setContentView(R.layout.activity_tabs);

        // The extra is removed after reading, so a recreated activity does not warn again; -1
        // means the extra was absent and no toast is shown.
        int daysToPasswordExpiry = intent.getIntExtra("daysToPasswordExpiry", -1);
        intent.removeExtra("daysToPasswordExpiry");
        this.showPasswordExpiryToast(daysToPasswordExpiry);

        // The role comes from the launching intent and must be stored before initTab and
        // onCreateOptionsMenu, which both read it from the view model.
        UserRole userRole = (UserRole)getIntent().getSerializableExtra("userRole");
        this.tabsViewModel.setUserRole(userRole);

        if (intent.hasExtra(FORCE_UPDATE) &&
                intent.getBooleanExtra(FORCE_UPDATE, false)) {
            // Clear all notifications
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        this.askNotificationPermission();

        this.SEARCH_QUERY_HINT_VIDEO_FEED = this.getResources().getString(R.string.tab_feed_search_placeholder);
        this.SEARCH_QUERY_HINT_MY_VIDEOS = this.getResources().getString(R.string.tab_myvideos_search_placeholder);

        this.initTab(savedInstanceState);

        UpdateHelper.suggestToUpdateIfAvailable(this);
        checkForUploadFromGalleryShare(intent);

        // The three helpers start their background threads with the managed-videos view model,
        // which is also what observeUploadingVideos watches for finished uploads.
        CacheHelper.startCacheThread(this, this.managedVideosViewModel);
        CompressHelper.startCompressThread(this, this.managedVideosViewModel);
        UploadHelper.startUploadThread(this, this.managedVideosViewModel);
        this.observeUploadingVideos();
    }

    /**
     * Handles media shared into the app: only managers may upload, so they are switched to the
     * managed-videos tab and the shared URI is kept in a field; other roles get a toast instead.
     */
    private void checkForUploadFromGalleryShare(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
            // Removed so that recreating the activity does not handle the same share again.
            intent.removeExtra(Intent.EXTRA_STREAM);
            UserRole role = this.tabsViewModel.getUserRole().getValue();
            if (role == UserRole.MANAGER) {
                actionBar.setSelectedNavigationItem(MY_VIDEOS_TAB_INDEX);
                this.uploadFromGalleryShareUri = (Uri)extras.get(Intent.EXTRA_STREAM);
                // Below Android 10 reading the shared file needs READ_EXTERNAL_STORAGE; if it is
                // missing, the upload continues in onRequestPermissionsResult under
                // REQUEST_UPLOAD_FROM_GALLERY_SHARE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Android 9.0 and lower
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (!TabsActivity.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, REQUEST_UPLOAD_FROM_GALLERY_SHARE);
                    } else {
                        this.startUploadFromGalleyShare();
                    }
                } else this.startUploadFromGalleyShare();
            } else {
                ToastHelper.showToast(this,
                        R.string.toast_video_sending_unauthorized, ToastType.CONFIRM);
            }
        }

    }

    /**
     * Method override: onResume.
     */
    @Override
    public void onResume() {
        // Play services availability is checked again on each resume, since the user may have left
        // to install or enable it.
        super.onResume();
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        googleApi.makeGooglePlayServicesAvailable(this);
    }

    /**
     * Method override: onCreateOptionsMenu.
     *
     * @param menu The menu.
     *
     * @return boolean true, if the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The upload action is removed for non-managers, so onOptionsItemSelected can only reach
        // openUploadDialog for the manager role.
        getMenuInflater().inflate(R.menu.tabs_activity_actions, menu);
        UserRole userRole = this.tabsViewModel.getUserRole().getValue();
        if (userRole != UserRole.MANAGER) {
            menu.removeItem(R.id.action_upload);
        }

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        this.searchItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView) this.searchItem.getActionView();
        this.searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        this.searchView.setIconifiedByDefault(true);

        // Listen for X click in the text search field
        int searchCloseButtonId = this.getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = this.searchView.findViewById(searchCloseButtonId);
        closeButton.setOnClickListener(v -> closeSearch());

        int textViewId = this.getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = this.searchView.findViewById(textViewId);

        // Submitting an empty query collapses the search view instead of searching; returning true
        // consumes the editor action, false lets SearchView submit normally.
        searchTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (v.getText().length() == 0) {
                closeSearch();
                return true;
            }
            return false;
        });

        this.searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Clear the search when the search view is collapsed
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the view searches for the empty string, which clears the stored query
                // and refetches only if a query was active, as doSearch skips equal queries.
                doSearch("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        // The statistics tab is always added last, so comparing with the tab count works for both
        // roles: with three tabs it hides search on index 2, with two tabs on index 1.
        int selectedNavigationIndex = actionBar.getSelectedNavigationIndex();
        // Statistics, always the last tab, has no search.
        this.searchItem.setVisible(selectedNavigationIndex != actionBar.getTabCount() - 1);
        if (selectedNavigationIndex == FEED_TAB_INDEX) {
            this.searchView.setQueryHint(this.SEARCH_QUERY_HINT_VIDEO_FEED);
            // The menu is rebuilt after recreation, so an active query kept in the view model is
            // restored into the expanded search view; clearFocus keeps the keyboard closed.
            if (!this.feedViewModel.getFeedQuery().equals("")) {
                // Search query active, expand search view
                this.searchItem.expandActionView();
                this.searchView.setQuery(this.feedViewModel.getFeedQuery(), false);
                this.searchView.clearFocus();
            }
        } else if (selectedNavigationIndex == MY_VIDEOS_TAB_INDEX) {
            this.searchView.setQueryHint(this.SEARCH_QUERY_HINT_MY_VIDEOS);
            if (!this.managedVideosViewModel.getManagedVideosQuery().equals("")) {
                // Search query active, expand search view
                this.searchItem.expandActionView();
                this.searchView.setQuery(this.managedVideosViewModel.getManagedVideosQuery(), false);
                this.searchView.clearFocus();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Initializes the feed, my videos and statistics tabs.
     *
     * @param savedInstanceState Bundle savedInstanceState.
     */
    private void initTab(final Bundle savedInstanceState) {
        // Feed Tab
        TabListener<FeedFragment> tabFeedListener =
                new TabListener<>(this, "feed", FeedFragment.class);
        ActionBar.Tab tabFeed = actionBar.newTab()
                .setText(R.string.tab_feed)
                .setTabListener(tabFeedListener);
        actionBar.addTab(tabFeed);

        UserRole userRole = this.tabsViewModel.getUserRole().getValue();
        if (userRole == UserRole.MANAGER) {
            // My Videos Tab
            TabListener<ManagedVideosFragment> tabListener =
                    new TabListener<>(this, "myvideos", ManagedVideosFragment.class);
            ActionBar.Tab tabMyVideos = actionBar.newTab()
                    .setText(R.string.tab_myvideos)
                    .setTabListener(tabListener);
            actionBar.addTab(tabMyVideos);
        }

        // Statistics Tab
        TabListener<StatisticsFragment> tabStatisticsListener =
                new TabListener<>(this, "statistics", StatisticsFragment.class);
        ActionBar.Tab tabStatistics = actionBar.newTab()
                .setText(R.string.tab_statistics)
                .setTabListener(tabStatisticsListener);
        actionBar.addTab(tabStatistics);

        // The saved "tab" value written by onSaveInstanceState restores the selection after
        // recreation; without a saved state the first tab stays selected.
        if (savedInstanceState != null) {
            // restore the previously selected tab position
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", FEED_TAB_INDEX));
        }
    }

    /**
     * Method override: onNewIntent. Receives the search intent.
     *
     * @param intent Intent intent.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // Receives search intents from the searchable SearchView and force-update intents while
        // this activity already exists, rather than in onCreate.
        super.onNewIntent(intent);

        // Get the intent, verify the action and get the query
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
        }

        if (intent.hasExtra(FORCE_UPDATE) &&
                intent.getBooleanExtra(FORCE_UPDATE, false)) {
            // Refresh the feed, clear all notifications
            // and jump to the first tab

            this.feedViewModel.setFeedState(VideoTabsState.REFRESHING);
            TaskHelper.performTask(this, new FetchFeedVideosTask(this.feedViewModel));
            this.getActionBar().setSelectedNavigationItem(FEED_TAB_INDEX);
            // searchItem is null until the options menu has been created, so the collapse is
            // guarded.
            if (this.searchItem != null) {
                this.searchItem.collapseActionView();
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * Method: handles a logout by opening the welcome screen or the logout page.
     *
     * @param loginState LoginStatus value.
     */
    private void onLoginStateChanged(final LoginState loginState) {
        // Only LOGGED_OUT is acted on; the client UUID and the delayed login-expired notification
        // are cleared before navigating.
        if (loginState == LoginState.LOGGED_OUT) {
            Storage.removeClientUuid();
            NotificationHelper.cancelDelayedLoginExpiredNotification(this);

            // With no logout URL the welcome screen starts with a cleared task and this activity
            // finishes; otherwise the logout URL, with the app redirect appended as an extra query
            // parameter, opens in a Custom Tab.
            if (this.tabsViewModel.getLogoutUrl().isEmpty()) {
                Intent intentWelcome = new Intent(this, WelcomeActivity.class);
                intentWelcome.putExtra("logoutReason",
                        LogoutReason.REQUESTED_BY_USER);
                intentWelcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentWelcome);
                finish();
            } else {
                String authUrl = this.tabsViewModel.getLogoutUrl() + "&redirectUri=com.telvomex.studio://slo";
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // NO_HISTORY keeps the Custom Tab out of the back stack once the redirect returns
                // to the app.
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                customTabsIntent.launchUrl(this, Uri.parse(authUrl));
            }
        }
    }

    /**
     * Method: shows a Toast message
     * to warn the user that their password will expire.
     *
     * @param daysToPasswordExpiry Days until user password expires.
     */
    private void showPasswordExpiryToast(final int daysToPasswordExpiry) {
        // Any value from 0 upward is shown; for example 5 turns the resource text's {0}
        // placeholder into "5" before the info toast.
        if (daysToPasswordExpiry > -1) {
            String text = this.getResources()
                    .getString(R.string.password_expires_toast_text)
                    .replace("{0}",
                            String.valueOf(daysToPasswordExpiry));
            ToastHelper.showToast(this,
                    text, ToastType.INFO);
        }
    }

    /**
     * Method: Searches in the current tab.
     *
     * @param query String query.
     */
    private void doSearch(final String query) {
        // reset tab listener focus
        searchView.clearFocus();

        int selectedNavigationIndex = this.actionBar.getSelectedNavigationIndex();
        if (selectedNavigationIndex == FEED_TAB_INDEX &&
                !this.feedViewModel.getFeedQuery().equals(query)) {
            this.feedViewModel.setFeedQuery(query);
            // The state is set to REFRESHING before the fetch task starts, mirroring the
            // force-update path in onNewIntent.
            this.feedViewModel.setFeedState(VideoTabsState.REFRESHING);
            TaskHelper.performTask(this, new FetchFeedVideosTask(this.feedViewModel));
        } else if (selectedNavigationIndex == MY_VIDEOS_TAB_INDEX &&
                !this.managedVideosViewModel.getManagedVideosQuery().equals(query)) {
            this.managedVideosViewModel.setManagedVideosQuery(query);
            this.managedVideosViewModel.setManagedVideosState(VideoTabsState.REFRESHING);
            TaskHelper.performTask(this, new FetchManagedVideosTask(this.managedVideosViewModel));
        }
    }

    /**
     * Method: collapse search bar.
     */
    private void closeSearch() {
        // Collapsing fires onMenuItemActionCollapse, which in turn clears the search through
        // doSearch("").
        this.searchItem.collapseActionView();
    }

    /**
     * Method override: onSaveInstanceState.
     *
     * @param savedInstanceState Bundle savedInstanceState value.
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // The key "tab" written here is the one initTab reads back.
        super.onSaveInstanceState(savedInstanceState);
        // save the tab position that is selected, so that if the user switches to a different app
        // and later on returns to this one, the previously active tab will be selected
        savedInstanceState.putInt("tab", this.getActionBar().getSelectedNavigationIndex());
    }

    /**
     * Method override: onOptionsItemSelected.
     *
     * @param item MenuItem the clicked menu item.
     *
     * @return boolean flag after executing the click on a menu item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Each handled item returns true to mark the click as consumed; unknown items go to
            // the superclass.
            case R.id.action_upload:
                openUploadDialog();
                return true;
            case R.id.action_settings:
                openSettingsActivity();
                return true;
            case R.id.action_select_channel:
                onSelectFeedChannel();
                return true;
            case R.id.action_send_feedback:
                onSendFeedback();
                return true;
            case R.id.action_logout:
                onLogoutClick();
                return true;
            case R.id.action_open_licenses:
                onOpenLicenses();
                return true;
            case R.id.action_open_privacy_notice:
                onOpenPrivacyNotice();
                return true;
            case R.id.action_scan_qr_code:
                onScanQrCode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13; the result arrives under
     * REQUEST_NOTIFICATIONS, which onRequestPermissionsResult does not act on.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            if (!TabsActivity.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Shown only after a camera capture; the dialog cannot be cancelled, so the user must choose
     * to keep the media or have it deleted after upload, which sets the flag passed to the upload
     * dialog.
     */
    private void showSaveToGalleryDialog(Uri mediaUri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(this.getString(R.string.delete_dialog_message))).setTitle(this.getString(R.string.delete_dialog_title)).setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.save), (dialog, id) -> openUploadDialogFragment(mediaUri, false));
        builder.setNegativeButton(this.getString(R.string.delete_after_upload), (dialog, id) -> openUploadDialogFragment(mediaUri, true));

        // The dialog is kept in a field so a failed or refused delete-consent flow can dismiss it
        // in onActivityResult.
        this.deleteVideoDialog = builder.create();
        this.deleteVideoDialog.show();
    }

    /**
     * Every upload path ends here; opening a new upload dialog also resets hasUserCancelled so an
     * earlier cancellation does not change the next delete toast.
     */
    private void openUploadDialogFragment(Uri mediaUri, boolean deleteAfterUpload) {
        UploadDialogFragment uploadDialogFragment = UploadDialogFragment.newInstance(mediaUri, deleteAfterUpload);
        uploadDialogFragment.show(this.getSupportFragmentManager(),
                "uploadDialog");
        hasUserCancelled = false;
    }

    /**
     * Shows a dialog when upload menu item is selected.
     */
    private void openUploadDialog() {
        // Offers capture or gallery; each button first checks permissions, which may defer the
        // action to onRequestPermissionsResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.upload_dialog_message).setTitle(R.string.upload_dialog_title);
        builder.setPositiveButton(R.string.upload_dialog_capture, (dialog, id) -> this.onCaptureOption());
        builder.setNeutralButton(R.string.upload_dialog_from_gallery, (dialog, id) -> this.onGalleryOption());

        builder.create().show();
    }

    /**
     * Opens the settings activity.
     */
    private void openSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens channel messages dialog to select the feed channel.
     */
    private void onSelectFeedChannel() {
        // The channel choice is made inside ChannelDialogFragment, shown under the "channel" tag.
        ChannelDialogFragment changeChannelDialog = new ChannelDialogFragment();
        changeChannelDialog.show(this.getSupportFragmentManager(), "channel");
    }

    /**
     * Opens the send feedback activity.
     */
    private void onSendFeedback() {
        Intent intent = new Intent(this, SendFeedbackActivity.class);
        startActivity(intent);
    }

    private void onOpenPrivacyNotice() {
        // The privacy notice URL comes from a string resource and opens in whichever app handles
        // ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.app_privacy_notice_url)));
        startActivity(intent);
    }

    private void onOpenLicenses() {
        // The licenses screen title is set through the library's static setter before the activity
        // starts.
        Intent intent = new Intent(this, OssLicensesMenuActivity.class);
        OssLicensesMenuActivity.setActivityTitle(this.getString(R.string.action_open_licenses_title));
        startActivity(intent);
    }

    private void onScanQrCode() {
        // Opens the QR scanner; nothing is read back from it here.
        Intent intent = new Intent(this, ScanCodeActivity.class);
        startActivity(intent);
    }

    /**
     * Closes current user session after confirmation.
     */
    private void onLogoutClick() {
        // Only the positive button logs out; the negative button passes a null listener, which
        // just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_logout_confirm_title)
                .setMessage(R.string.dialog_logout_confirm_text)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // stop all background tasks and pending timers
                    TelvoMex application = (TelvoMex)TabsActivity.this.getApplication();

                    // The three background threads are interrupted and the processing timer
                    // cancelled before the logout task runs, each guarded because it may not have
                    // been started.
                    Thread cacheThread = application.getCacheThread();
                    if (cacheThread != null) {
                        cacheThread.interrupt();
                    }
                    Thread compressThread = application.getCompressThread();
                    if (compressThread != null) {
                        compressThread.interrupt();
                    }
                    Thread uploadThread = application.getUploadThread();
                    if (uploadThread != null) {
                        uploadThread.interrupt();
                    }
                    Timer timer = application.getProcessingResourcesTimer();
                    if (timer != null) {
                        timer.cancel();
                        // The cancelled timer is removed from the application object because a
                        // cancelled Timer cannot schedule new tasks.
                        application.setProcessingResourcesTimer(null);
                    }
                    // The logout task receives the tabs view model and the device token kept by
                    // the application object.
                    TaskHelper.performTask(TabsActivity.this, new LogoutTask(TabsActivity.this.tabsViewModel, application.getDeviceToken()));
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Creates a hasPermissions method to wrap performing checks for multiple permissions instead of
     * permission at a time.
     *
     * @param context     parameter requires a context.
     * @param permissions parameter requires the permissions to be checked against.
     * @return true if all permission(s) are granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // Returns true as soon as no permission is missing; a null context or null array also
        // gives true, and an empty array does as well, since there is nothing to check.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    //If the permission is not granted, return false.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called when "upload from gallery" option was selected.
     */
    private void onGalleryOption() {
        // Below Android 10 reading picked media needs READ_EXTERNAL_STORAGE; from Android 10 the
        // picker is opened directly.
        String[] permissions;
        // If below API level 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!TabsActivity.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_UPLOAD);
            } else {
                this.startUpload();
            }
        } else {
            startUpload();
        }
    }

    /**
     * Called when "capture" option was selected.
     */
    private void onCaptureOption() {
        // Camera and microphone are always required; Android 13+ adds the three media read
        // permissions, below Android 10 the storage pair is added, and Android 10 to 12 need only
        // the first two.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        // If API level is Android 13 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // If any permission in the list is missing, the whole list is requested under
        // REQUEST_CAMERA and recording continues from the permission callback.
        String[] neededPermissions = permissions.toArray(new String[0]);
        if (!TabsActivity.hasPermissions(this, neededPermissions)) {
            ActivityCompat.requestPermissions(this, neededPermissions, REQUEST_CAMERA);
        } else {
            startRecording();
        }
    }

    /**
     * An empty result array, as when the request is interrupted, or any single denial ends the
     * flow with no action and no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || isAnyPermissionDenied(grantResults)) {
            return;
        }
        if (requestCode == REQUEST_UPLOAD) {
            startUpload();
        } else if (requestCode == REQUEST_CAMERA) {
            startRecording();
        } else if (requestCode == REQUEST_UPLOAD_FROM_GALLERY_SHARE) {
            this.startUploadFromGalleyShare();
        }
    }

    /**
     * Returns true on the first result that is not PERMISSION_GRANTED; an empty array gives false,
     * which is why the caller checks the length first.
     */
    private boolean isAnyPermissionDenied(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field is cleared after use, so a second permission grant cannot open the same shared
     * media twice.
     */
    private void startUploadFromGalleyShare() {
        if (this.uploadFromGalleryShareUri != null) {
            this.openUploadDialogFragment(this.uploadFromGalleryShareUri, false);
            this.uploadFromGalleryShareUri = null;
        }
    }

    private void startUpload() {
        // retrieve all videos and photos
        Intent pickVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickVideoIntent.setType("*/*");
        pickVideoIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*","image/*"});
        this.startActivityForResult(pickVideoIntent, REQUEST_CODE_PICK_VIDEO);
    }

    private void startRecording() {
        Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 asks the camera app for high-quality video.
        captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // set video automatic stop after 3600 seconds
        captureVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3600);
        // Only the first resolving camera app is used for each action; with no video camera app
        // nothing is shown, and with no photo app the chooser is skipped too.
        List<ResolveInfo> videoActivities = queryIntentActivities(captureVideoIntent);
        if (!videoActivities.isEmpty()) {
            LabeledIntent videoIntent = createLabeledIntent(captureVideoIntent, videoActivities.get(0), R.string.upload_dialog_capture_video);

            // The empty images row gives the photo capture an output URI; onActivityResult uses it
            // when the result carries no data, which is how a photo result is recognised.
            this.imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
            List<ResolveInfo> photoActivities = queryIntentActivities(takePhotoIntent);
            if (!photoActivities.isEmpty()) {
                LabeledIntent photoIntent = createLabeledIntent(takePhotoIntent, photoActivities.get(0), R.string.upload_dialog_capture_photo);

                // The chooser wraps an empty intent, so its only entries are the labelled video
                // and photo intents passed as initial intents.
                Intent chooser = Intent.createChooser(new Intent(), this.getResources().getString(R.string.upload_dialog_capture_select));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {videoIntent, photoIntent});
                startActivityForResult(chooser, REQUEST_CODE_CAPTURE_VIDEO);
            }
        }
    }

    /**
     * Android 13 replaced the int flags overload with ResolveInfoFlags, so the call is split by
     * SDK level.
     */
    private List<ResolveInfo> queryIntentActivities(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return this.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
        }
        return this.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
    }

    /**
     * Setting the class name makes the passed intent explicit for the resolved activity; the label
     * and icon are what the chooser shows for that entry.
     */
    private LabeledIntent createLabeledIntent(Intent baseIntent, ResolveInfo resolveInfo, int labelResourceId) {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        baseIntent.setClassName(activityInfo.packageName, activityInfo.name);
        return new LabeledIntent(baseIntent, activityInfo.packageName, this.getResources().getString(labelResourceId), activityInfo.icon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with a data URI means a picked file or recorded video; without one, the capture
        // wrote a photo into imageUri, which then becomes videoUri so it is not deleted below.
        if (requestCode == REQUEST_CODE_CAPTURE_VIDEO || requestCode == REQUEST_CODE_PICK_VIDEO) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    this.videoUri = data.getData();
                } else {
                    this.videoUri = this.imageUri;
                    this.imageUri = null;
                }
                // After a video capture, imageUri still holds the unused photo row, which is
                // deleted here; after a photo capture it was already cleared above, so nothing is
                // deleted.
                if (requestCode == REQUEST_CODE_CAPTURE_VIDEO) {
                    if (this.imageUri != null) {
                        this.getContentResolver().delete(this.imageUri, null, null);
                    }
                    // only display gallery save dialog, when media is captured with the camera
                    this.showSaveToGalleryDialog(this.videoUri);
                } else {
                    this.openUploadDialogFragment(this.videoUri, false);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled capture removes the pre-inserted photo row so no empty entry is left
                // in the media store.
                if (this.imageUri != null) {
                    getContentResolver().delete(this.imageUri, null, null);
                    this.imageUri = null;
                }
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION) {
            // RESULT_OK means the user allowed the delete, so the deletion saved in
            // pendingDeleteUri is retried; any other result shows an error and abandons the
            // pending media.
            if (resultCode == RESULT_OK) {
                if (this.pendingDeleteUri != null) {
                    this.deleteFile(this.pendingDeleteUri);
                    this.pendingDeleteUri = null;
                }
            } else {
                ToastHelper.showToast(this,
                        R.string.delete_failed, ToastType.ERROR);
                if (this.deleteVideoDialog != null) {
                    this.deleteVideoDialog.dismiss();
                }
                this.videoUri = null;
            }
        }
    }

    /**
     * A null URI is ignored; after deleting, the media scan runs and the toast depends on
     * hasUserCancelled, a cancelled upload giving the deletion-success text.
     */
    private void deleteFile(Uri mediaUri) {
        if (mediaUri == null) return;
        try {
            this.getContentResolver().delete(mediaUri, null, null);
            FileUtils.scanMediaFiles(this, mediaUri);
            if (hasUserCancelled) {
                // if the video is deleted after the upload was canceled, show the deletion success toast message
                ToastHelper.showToast(this, R.string.toast_video_deletion_success, ToastType.INFO);
            } else {
                ToastHelper.showToast(this, R.string.delete_success, ToastType.INFO);
            }
        } catch (Exception e) {
            handleDeleteException(mediaUri, e);
        }
    }

    /**
     * From Android 10, deleting media this app does not own throws RecoverableSecurityException;
     * its consent intent is launched and the result returns under REQUEST_CODE_PERMISSION, while
     * any other exception, or any on older versions, leaves the media in place with nothing shown.
     */
    private void handleDeleteException(Uri mediaUri, Exception e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
            this.pendingDeleteUri = mediaUri;
            PendingIntent pendingIntent = ((RecoverableSecurityException) e).getUserAction().getActionIntent();
            try {
                // The zero flag values and null fill-in intent start the consent intent sender
                // unchanged.
                this.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PERMISSION, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException sendIntentException) {
                Log.e(TAG, "Error starting intent sender for result", sendIntentException);
            }
        }
    }

    /**
     * Observe the video upload process and remove the gallery entry, when the flag is set and the upload is finished.
     */
    private void observeUploadingVideos() {
        // Each emitted list is scanned in full; every FINISHED or CANCELLED entry that carries a
        // delete URI has its source media deleted.
        this.managedVideosViewModel.getUploadingVideos().observe(this, uploadingVideos -> {
            for (UploadingVideo uploadingVideo : uploadingVideos) {
                if (uploadingVideo.getState() == UploadingVideo.State.FINISHED || uploadingVideo.getState() == UploadingVideo.State.CANCELLED) {
                    // A single cancelled entry sets the flag for the rest of the list and for
                    // later deletions until an upload dialog is opened again.
                    if (uploadingVideo.getState() == UploadingVideo.State.CANCELLED) {
                        // if the upload was cancelled, the deletion toast is shown instead of the regular success message
                        hasUserCancelled = true;
                    }
                    if (uploadingVideo.getDeleteMediaUri() != null) {
                        this.deleteFile(Uri.parse(uploadingVideo.getDeleteMediaUri()));
                        this.videoUri = null;
                    }
                }
            }
        });
    }

    /**
     * Overrides the Back Button
     */
    @Override
    public void onBackPressed() {
        // Back first drops the keyboard focus, then collapses an open search, and only with search
        // closed sends the user to the home screen instead of finishing this activity.
        if (searchView.hasFocus()) {
            searchView.clearFocus();
        } else {
            if (!searchView.isIconified()) {
                closeSearch();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    public void onGooglePlayNotInstalled() {
        // Shows the Play services error dialog built by GooglePlayHelper.
        GooglePlayHelper.showErrorDialog(this);
    }

    /**
     * Utility class to instantiate tabs.
     *
     * @param <T> Fragment type.
     */
    class TabListener<T extends Fragment>
            implements ActionBar.TabListener {
        /**
         * One listener exists per tab; mTag is both the fragment-manager tag and the value
         * onTabSelected compares to decide search visibility and hint.
         */
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        /**
         * Stays null until the tab is first selected, unless the constructor found a fragment
         * already registered under the same tag.
         */
        private Fragment mFragment;

        /**
         * The constructor of <code>TabListener</code> class.
         */
        TabListener(final FragmentActivity activity,
                           final String tag, final Class<T> cls) {
            // Looking the fragment up by tag reuses a fragment restored after recreation instead
            // of adding a second one.
            this.mActivity = activity;
            this.mTag = tag;
            this.mClass = cls;

            // Look up an existing fragment with this tag
            this.mFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        }

        /**
         * Method override: onTabSelected.
         *
         * @param tab The clicked tab.
         * @param ft  The transaction.
         */
        @Override
        public void onTabSelected(final ActionBar.Tab tab,
                                  final FragmentTransaction ft) {
            // reset search bar
            if (TabsActivity.this.searchItem != null) {
                // Any open search is collapsed on a tab change, so each tab starts from its own
                // stored query rather than the previous tab's text.
                TabsActivity.this.searchItem.collapseActionView();

                // Search is hidden only for "statistics"; every other tag that is not "feed" gets
                // the managed-videos hint and query.
                TabsActivity.this.searchItem.setVisible(!this.mTag.equals("statistics"));

                if (TabsActivity.this.searchView != null) {
                    if (this.mTag.equals("feed")) {
                        TabsActivity.this.searchView.setQueryHint(TabsActivity.this.SEARCH_QUERY_HINT_VIDEO_FEED);
                        if (!TabsActivity.this.feedViewModel.getFeedQuery().equals("")) {
                            // Search query active, expand search view
                            TabsActivity.this.searchItem.expandActionView();
                            TabsActivity.this.searchView.setQuery(TabsActivity.this.feedViewModel.getFeedQuery(), false);
                            TabsActivity.this.searchView.clearFocus();
                        }
                    } else {
                        TabsActivity.this.searchView.setQueryHint(TabsActivity.this.SEARCH_QUERY_HINT_MY_VIDEOS);
                        if (!TabsActivity.this.managedVideosViewModel.getManagedVideosQuery().equals("")) {
                            // Search query active, expand search view
                            TabsActivity.this.searchItem.expandActionView();
                            TabsActivity.this.searchView.setQuery(TabsActivity.this.managedVideosViewModel.getManagedVideosQuery(), false);
                            TabsActivity.this.searchView.clearFocus();
                        }
                    }
                }
            }

            // The framework transaction passed in is unused because the tabs hold support
            // fragments, so a support-library transaction is built instead.
            androidx.fragment.app.FragmentTransaction supportTransaction = TabsActivity.this.getSupportFragmentManager()
                    .beginTransaction();

            // Check if the fragment is already initialized
            if (this.mFragment == null) {
                // If not, instantiate and add it to the activity
                this.mFragment = Fragment.instantiate(this.mActivity,
                        this.mClass.getName());
                // A new fragment replaces whatever is in the activity's content area under this
                // tab's tag; an existing detached fragment is reattached with its saved state.
                supportTransaction.replace(android.R.id.content, this.mFragment, this.mTag);
            } else if (this.mFragment.isDetached()) {
                // If it exists, simply attach it in order to show it
                supportTransaction.attach(this.mFragment);
            }

            // Pending transactions run at once, so the fragment is in place before the next tab
            // event.
            supportTransaction.commit();
            TabsActivity.this.getSupportFragmentManager()
                    .executePendingTransactions();
        }

        /**
         * Method override: onTabUnselected.
         *
         * @param tab The clicked tab.
         * @param ft  The transaction.
         */
        @Override
        public void onTabUnselected(final ActionBar.Tab tab,
                                    final FragmentTransaction ft) {
            // Detaching keeps the fragment and its state in the manager while removing its view,
            // so reselecting the tab only needs attach.
            androidx.fragment.app.FragmentTransaction supportTransaction = TabsActivity.this.getSupportFragmentManager().beginTransaction();
            if (this.mFragment != null) {
                // Detach the fragment because it is not current anymore
                supportTransaction.detach(this.mFragment);
                supportTransaction.commit();
                TabsActivity.this.getSupportFragmentManager().executePendingTransactions();
            }
        }

        /**
         * Method override: onTabReselected.
         *
         * @param tab The clicked tab.
         * @param ft  The transaction.
         */
        @Override
        public void onTabReselected(final ActionBar.Tab tab,
                                    final FragmentTransaction ft) {
            // Nothing to do here
        }

        /**
         * Gets the fragment.
         *
         * @return The fragment.
         */
        @SuppressWarnings("unused")
        public Fragment getFragment() {
            // Returns null before the tab has been selected for the first time unless a fragment
            // was found in the constructor.
            return this.mFragment;
        }
    }
}
