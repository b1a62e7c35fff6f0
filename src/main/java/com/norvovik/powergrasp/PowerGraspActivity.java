/*
 * Hosts two file-browser panes, either side by side or as the two pages of a view pager, and sends
 * back presses, menu actions, page changes and opened paths to the right pane. A retained task
 * fragment is found by tag in onCreate and shared with the clipboard, which registers as a user of
 * any archive a cut or copy command refers to. onCreate restores the clipboard, the per-session
 * cache folder name and each pane's state from the keys that onSaveInstanceState writes. A banner
 * ad loads only after a donation check, and a network-time lookup hides it for a week after an ad
 * click. Settings changes and UI actions are reported to the analytics tracker.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.file.ItemSnapshot;
import com.norvovik.powergrasp.tasks.ArchiveUser;
import com.norvovik.powergrasp.tasks.FileUtils;
import com.norvovik.powergrasp.tasks.TaskCompletionListener;
import com.norvovik.powergrasp.tasks.TaskFragment;
import com.norvovik.powergrasp.tasks.TaskResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class PowerGraspActivity extends ActionBarActivity
        implements DialogSetHomeFolder.HomeFolderChangeListener {

    /**
     * Holds at most one cut or copy command and notifies observers whenever it is set or cleared.
     * While the command points into an archive, the clipboard is registered with the task fragment
     * as that archive's user.
     */
    public static final class Clipboard extends Observable implements ArchiveUser {

        /**
         * Shared with the activity; this is the retained fragment found or created in onCreate, so
         * the registration outlives a configuration change.
         */
        private final TaskFragment taskFragment;

        /**
         * Null means the clipboard is empty; any other value has type COPY or CUT, which
         * setCommand enforces.
         */
        private ItemsCommand       command;

        Clipboard(final TaskFragment taskFragment) {
            this.taskFragment = taskFragment;
        }

        public ItemsCommand getCommand() {
            return this.command;
        }

        /**
         * Accepts null, which empties the clipboard. Any command that is neither COPY nor CUT is
         * rejected before any state changes, so observers are never told about a rejected command.
         */
        public void setCommand(final ItemsCommand command) {
            if (command != null && command.getType() != CommandType.COPY
                    && command.getType() != CommandType.CUT) {
                throw new IllegalArgumentException(
                        "Clipboard only works with cut or copy commands, actual command type: "
                                + command.getType());
            }

            // Register as a user of the command's archive, if it has one.
            if (command != null && command.getArchiveFilePath() != null) {
                this.taskFragment.setArchiveUser(this, command.getArchiveFilePath());
            }
            else {
                detachFromTask();
            }
            // setChanged is required before notifyObservers, or Observable sends nothing.
            this.command = command;
            setChanged();
            notifyObservers();
        }

        public void clear() {
            detachFromTask();
            this.command = null;
            setChanged();
            notifyObservers();
        }

        /**
         * Releases the archive registration only if the current command has an archive path, so
         * calling it on an empty clipboard or a plain-file command does nothing. onDestroy calls
         * it so the task fragment does not keep a reference to a clipboard whose activity has been
         * destroyed.
         */
        final void detachFromTask() {
            if (this.command != null && this.command.getArchiveFilePath() != null) {
                this.taskFragment.setArchiveUser(this, null);
            }
        }

        public boolean isEmpty() {
            return this.command == null;
        }

        private void saveState(final Bundle bundle) {
            // Stored under the same key that restoreState reads back; a null command is saved as
            // null.
            bundle.putParcelable("ClipboardCommand", this.command);
        }

        /**
         * A null bundle (fresh start) leaves the clipboard untouched. A bundle without the key
         * gives a null command, which still notifies observers that the clipboard is empty.
         */
        final void restoreState(final Bundle bundle) {
            if (bundle != null) {
                setCommand((ItemsCommand) bundle.getParcelable("ClipboardCommand"));
            }
        }
    }

    /**
     * True from API 11 onward, with the screen size checked only from API 13. Examples: any API 12
     * device returns true; an API 21 phone whose smallest width is 360dp returns false; a 600dp
     * API 21 device returns true.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isTablet(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 || context
                        .getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * Gives a new randomly named file path for temporary data. For this activity the path sits
     * inside the session's own subdirectory, which clearOldCacheFiles skips when it cleans up. In
     * that branch new File never yields null, so only another context without external cache
     * storage gets null back.
     */
    public static File getCacheSubdirectory(final Context context) {
        final File rootDir;
        if (context instanceof PowerGraspActivity) {
            rootDir = new File(context.getExternalCacheDir(),
                    ((PowerGraspActivity) context).cacheSubdirectory);
        }
        else {
            rootDir = context.getExternalCacheDir();
        }

        return rootDir == null ? null : new File(rootDir, FileUtils.randomName());
    }

    /**
     * This folder name is the second one that clearOldCacheFiles skips, so thumbnails survive
     * between sessions.
     */
    public static File getThumbnailDir(final Context context) {
        final File rootDir = context.getExternalCacheDir();
        return new File(rootDir, "thumbnails");
    }

    /**
     * Maps pager positions 0 (left) and 1 (right) to the tags the fragment manager gave the pages.
     * instantiateItem fills it, and getLeftFragment and getRightFragment read it in pager mode. It
     * is static, so its entries outlive a recreated activity.
     */
    static final SparseArray<String> fragmentTags = new SparseArray<String>(2);

    /**
     * A random name made once per session and kept across recreation through the saved state, so
     * files already written there remain valid.
     */
    private String                   cacheSubdirectory;

    /**
     * Null when the layout shows both panes side by side; many methods use this to choose between
     * pager and two-pane behaviour.
     */
    private ViewPager                viewPager;

    private FileSystemViewsAdapter   pagerAdapter;
    private Clipboard                clipboard;
    /**
     * Either taken from the layout or built in onCreate for the action bar; null when neither
     * applies, and every use checks that first.
     */
    AdView                           adView;
    /**
     * Kept in step by the page listener set in onCreate and read by onBackPressed to pick the
     * visible pane.
     */
    int                              currentPage  = 0;
    /**
     * Null until the first onResume, so the first resume records the view type without rebuilding
     * any fragments.
     */
    private Settings.MainViewType    mainViewType = null;

    /**
     * Kept in a field because the preferences object does not hold a strong reference to
     * registered listeners; a listener created inline could be garbage collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                                                                            @Override
                                                                                            public void onSharedPreferenceChanged(
                                                                                                    final SharedPreferences sharedPreferences,
                                                                                                    final String key) {
                                                                                                // Reads the raw stored value of any type, so
                                                                                                // String.valueOf turns it into the event label; a
                                                                                                // removed key gives the label "null".
                                                                                                final Object value = sharedPreferences
                                                                                                        .getAll()
                                                                                                        .get(key);
                                                                                                tracker.send(new HitBuilders.EventBuilder()
                                                                                                        .setCategory("settings_change")
                                                                                                        .setAction(key)
                                                                                                        .setLabel(String
                                                                                                                .valueOf(value))
                                                                                                        .build());
                                                                                                // Turning usage tracking off must reach the
                                                                                                // analytics opt-out straight away, not only at the
                                                                                                // next launch.
                                                                                                if (key.equals(getString(R.string.setting_key_track_usage_stats))) {
                                                                                                    updateAnalyticsOptOut(sharedPreferences);
                                                                                                }
                                                                                            }
                                                                                        };
    /**
     * elapsedRealtime of the last back press that showed the exit hint; 0 before any such press.
     */
    private long                     lastBackPressTime;
    Tracker                          tracker;

    /**
     * Set in onDestroy so an ad check that finishes after destruction does not load into a
     * destroyed view.
     */
    boolean                          adDestroyed  = false;

    private boolean                  showAdInActionBar;

    /**
     * Stays null on launches that show the welcome dialog; onDestroy checks for that before
     * unbinding.
     */
    DonationTracker                  donationTracker;

    public PowerGraspActivity() {
        this.lastBackPressTime = 0;
        this.donationTracker = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and before any view is inflated, or it
        // would not take effect.
        Settings.Theme.applyTheme(this, Settings.Theme.ActivityStyle.NORMAL);
        super.onCreate(savedInstanceState);

        final FragmentManager manager = getSupportFragmentManager();

        // Find the task fragment that holds the worker task and will persist
        // through restarts
        TaskFragment taskFragment = (TaskFragment) manager.findFragmentByTag("TaskFragment");

        // If the task fragment has not been created, create it and add it
        if (taskFragment == null) {
            // The fragment has no view and is added by tag, so after recreation the lookup above
            // finds the same instance and its running work continues.
            taskFragment = new TaskFragment();
            manager.beginTransaction().add(taskFragment, "TaskFragment").commit();
        }

        // The clipboard needs the task fragment before restoring, because a restored archive
        // command registers with it at once.
        this.clipboard = new Clipboard(taskFragment);
        this.clipboard.restoreState(savedInstanceState);

        // Set up a per-session directory.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("ExternalCacheSubdirectory")) {
            this.cacheSubdirectory = savedInstanceState.getString("ExternalCacheSubdirectory");
        }
        else {
            this.cacheSubdirectory = FileUtils.randomName();
        }

        setContentView(R.layout.activity_multi_view_container);
        this.viewPager = (ViewPager) findViewById(R.id.pager);

        // Start with whatever the layout specifies.
        this.adView = (AdView) findViewById(R.id.adView);

        // On a tablet whose layout has no ad view, show the ad in the action
        // bar.
        this.showAdInActionBar = this.adView == null && isTablet(this);
        // The ad view built here is only placed as a custom action bar view; layouts with their
        // own ad view skip this branch.
        if (this.showAdInActionBar) {
            this.adView = new AdView(this);
            this.adView.setAdSize(AdSize.BANNER);
            this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setCustomView(this.adView);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        if (this.adView != null) {
            // Hidden until onAdLoaded makes it visible, so no empty banner space appears while no
            // ad is loaded or ads are suppressed.
            this.adView.setVisibility(View.GONE);
        }

        // Remove cache files left over from earlier sessions.
        if (savedInstanceState == null && getIntent() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            clearOldCacheFiles(this.cacheSubdirectory);
        }

        Settings.initDefaults(this);

        // isNewVersion also records the current version code, so it is called once here and the
        // welcome dialog shows only on the first launch of each version.
        if (isNewVersion()) {
            showWelcomeDialog();
        }
        else {
            // Only check donations if not displaying other dialogs on startup.
            this.donationTracker = new DonationTracker(this,
                    new DonationTracker.BillingEventListener() {
                        @Override
                        public void onConnectionChecked(final boolean available) {
                            // Load the ad unless the donation check found a
                            // donation.
                            if (!available || !PowerGraspActivity.this.donationTracker.hasDonated()) {
                                loadAd();
                            }
                        }

                        @Override
                        public void onDonationsChanged() {
                            // If the user made a donation after ads have been
                            // loaded, hide the ad.
                            if (PowerGraspActivity.this.adView != null
                                    && PowerGraspActivity.this.donationTracker.hasDonated()) {
                                PowerGraspActivity.this.adView.setVisibility(View.GONE);
                            }
                        }
                    });
            // The listener above runs only after the binding is in place; onDestroy unbinds.
            this.donationTracker.bind();
        }

        BrowserFragment leftFragment = getLeftFragment();
        BrowserFragment rightFragment = getRightFragment();

        // Panes that the fragment manager restored by itself get their saved state back under the
        // same keys that saveFragmentStates writes.
        if (savedInstanceState != null) {
            if (leftFragment != null) {
                leftFragment.restoreState(savedInstanceState.getBundle("LeftFragmentState"));
            }

            if (rightFragment != null) {
                rightFragment.restoreState(savedInstanceState.getBundle("RightFragmentState"));
            }
        }

        // If the layout has a view pager, show both browsers as its pages.
        if (this.viewPager != null) {
            // The adapter keeps the saved state so that pages it creates later restore the right
            // pane's state.
            this.pagerAdapter = new FileSystemViewsAdapter(savedInstanceState);
            this.viewPager.setAdapter(this.pagerAdapter);

            final PageIndicator indicator = (PageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(this.viewPager);
            indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int newPage) {
                    PowerGraspActivity.this.currentPage = newPage;
                    // this.tracker is assigned only at the end of onCreate; the listener reads it
                    // later, when a page change happens.
                    PowerGraspActivity.this.tracker.send(new HitBuilders.EventBuilder().setCategory("ui")
                            .setAction("pager").build());
                }
            });
        }
        else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // Panes are added only when the manager did not restore them, so recreation does not
            // stack a second fragment in a container.
            if (leftFragment == null) {
                fragmentManager.beginTransaction()
                        .add(R.id.leftPaneContainer,
                                createBrowserFragment(0, savedInstanceState)).commit();
            }
            if (rightFragment == null) {
                fragmentManager.beginTransaction()
                        .add(R.id.rightPaneContainer,
                                createBrowserFragment(1, savedInstanceState)).commit();
            }
        }
        // Assigned before the preference listener is registered, because that listener sends
        // events through it.
        this.tracker = PowerGraspApplication.getTracker();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        updateAnalyticsOptOut(prefs);

        // A restart request is turned into a fresh launch with ACTION_MAIN, so the new instance
        // starts with no saved state and also runs the cache cleanup.
        if ("com.norvovik.powergrasp.ACTION_RESTART".equals(getIntent().getAction())) {
            final Intent intent = new Intent(this, PowerGraspActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The stored setting means "track usage", so opting out is its negation; with nothing stored,
     * the default from resources applies.
     */
    private void updateAnalyticsOptOut(final SharedPreferences prefs) {
        final boolean optOut = !Settings.getBooleanSetting(this, prefs,
                R.string.setting_key_track_usage_stats, R.string.setting_default_track_usage_stats);
        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(optOut);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance((Context) this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.adView != null) {
            this.adView.resume();
        }

        final View drawerListView = findViewById(R.id.drawerList);

        // Ad rules are changed only for an ad view inside the layout next to the drawer list; an
        // ad in the action bar has no such layout parameters.
        if (!this.showAdInActionBar && this.adView != null && drawerListView != null) {
            // getRules returns the live rule array of the layout parameters, so writing into it
            // changes the layout directly; requestLayout below applies the change.
            final int[] adRules = ((RelativeLayout.LayoutParams) this.adView.getLayoutParams())
                    .getRules();
            final int[] listRules = ((RelativeLayout.LayoutParams) drawerListView.getLayoutParams())
                    .getRules();

            final ViewGroup adContainer = (ViewGroup) this.adView.getParent();

            final Settings.PanelPosition position = Settings.getListSetting(this, PreferenceManager
                    .getDefaultSharedPreferences(this), Settings.PanelPosition.class);

            switch (position) {
                // Pins the ad to the parent's bottom and places the list above it; -1 is the value
                // RelativeLayout uses for a true rule and 0 clears a rule.
                case ABOVE_LIST:
                    adRules[RelativeLayout.ALIGN_PARENT_BOTTOM] = -1;
                    adRules[RelativeLayout.ALIGN_PARENT_TOP] = 0;
                    listRules[RelativeLayout.ABOVE] = this.adView.getId();
                    listRules[RelativeLayout.BELOW] = 0;
                    break;
                // The reverse: the ad is pinned to the top and the list sits below it. Each case
                // clears the opposite rules, so switching back and forth leaves no conflicting
                // rules.
                case BELOW_LIST:
                    adRules[RelativeLayout.ALIGN_PARENT_BOTTOM] = 0;
                    adRules[RelativeLayout.ALIGN_PARENT_TOP] = -1;
                    listRules[RelativeLayout.ABOVE] = 0;
                    listRules[RelativeLayout.BELOW] = this.adView.getId();
                    break;
                default:
                    throw new AssertionError("Unknown panel position: " + position);
            }

            adContainer.requestLayout();
        }

        // If main view type changes, replace existing fragments with fragments
        // of the appropriate type.
        final Settings.MainViewType newViewType = Settings.getListSetting(this,
                PreferenceManager.getDefaultSharedPreferences(this), Settings.MainViewType.class);

        // When the view type changes, each pane is rebuilt from its saved state, so the open
        // folders survive the switch.
        if (this.mainViewType != null && newViewType != this.mainViewType) {
            final Bundle savedState = new Bundle();
            saveFragmentStates(savedState);
            // In two-pane mode, replace swaps each container's fragment for a new one built from
            // the saved bundle.
            if (this.viewPager == null) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final BrowserFragment leftFragment = createBrowserFragment(0, savedState);
                fragmentManager.beginTransaction()
                        .replace(R.id.leftPaneContainer, leftFragment)
                        .commit();
                final BrowserFragment rightFragment = createBrowserFragment(1, savedState);
                fragmentManager.beginTransaction()
                        .replace(R.id.rightPaneContainer, rightFragment)
                        .commit();
            }
            else {
                // Replace the adapter so that the pages are recreated with the
                // new view type.
                this.pagerAdapter = new FileSystemViewsAdapter(savedState);
                this.viewPager.setAdapter(this.pagerAdapter);
            }
        }
        this.mainViewType = newViewType;
        // onPrepareOptionsMenu re-reads the exit-button setting, which may have changed in the
        // settings screen.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, while the activity is still fully running.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance((Context) this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the clipboard's archive registration on the retained task fragment, which outlives
        // this activity.
        this.clipboard.detachFromTask();
        if (this.donationTracker != null) {
            this.donationTracker.unbind();
        }
        if (this.adView != null) {
            this.adDestroyed = true;
            this.adView.destroy();
        }
    }

    /**
     * Runs on a plain background thread because the walk and deletes can take a while. Every entry
     * in the external cache except the current session's folder and the thumbnails folder is
     * collected through FileUtils.collectFiles and then deleted.
     */
    private void clearOldCacheFiles(final String keptSubdirectory) {
        new Thread() {
            @Override
            public void run() {
                // Null when external storage is not available, in which case nothing is deleted.
                final File externalDir = getExternalCacheDir();

                if (externalDir != null) {
                    final List<File> oldFiles = new ArrayList<File>();

                    // Collect everything except the current session's
                    // directory and the thumbnails.
                    final File[] contents = externalDir.listFiles();
                    for (final File file : contents) {
                        final String filename = file.getName();
                        if (!filename.equals(keptSubdirectory)
                                && !filename.equals("thumbnails")) {
                            FileUtils.collectFiles(file, oldFiles);
                        }
                    }

                    for (final File file : oldFiles) {
                        file.delete();
                    }
                }
            }
        }.start();
    }

    /**
     * Fetches network time on a background task, because the device clock can be changed by the
     * user, and shows the ad only when no ad click is recorded within the last week. Does nothing
     * when there is no ad view.
     */
    final void loadAd() {
        if (this.adView != null) {
            new AsyncTask<String, Void, AdCheckResult>() {
                // Click time in network milliseconds as stored by onAdOpened; 0 if none is stored
                // yet.
                private long lastAdClickTime;
                private long ntpTime;

                // Offset between elapsed realtime and NTP time.
                long         clockOffset;

                @Override
                protected void onPreExecute() {
                    // Read on the UI thread before the background work starts, so doInBackground
                    // only compares numbers.
                    this.lastAdClickTime = getPreferences(MODE_PRIVATE).getLong(
                            "LastTimeAdClicked", 0L);
                }

                @Override
                protected AdCheckResult doInBackground(final String... params) {
                    final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                    final boolean isConnected = activeNetwork != null
                            && activeNetwork.isConnectedOrConnecting();

                    final AdCheckResult result;
                    if (isConnected) {
                        final SntpClient sntp = new SntpClient();

                        boolean success = false;
                        // Up to three rounds over all configured servers with a 5000 ms timeout
                        // each, stopping at the first reply. With two servers that are both
                        // unreachable, that is six attempts and up to about 30 seconds.
                        for (int i = 0; i < 3 && !success; ++i) {
                            for (final String serverAddress : params) {
                                if (sntp.requestTime(serverAddress, 5000)) {
                                    success = true;
                                    break;
                                }
                            }
                        }

                        if (!success) {
                            result = AdCheckResult.NO_PRECISE_TIME;
                        }
                        else {
                            final long sntpTime = sntp.getTicksAtSync();
                            long fullNetworkTime = sntp.getNetworkTime();
                            this.ntpTime = fullNetworkTime;
                            this.clockOffset = this.ntpTime - sntpTime;

                            // The window is 1000*60*60*24*7 = 604,800,000 ms, which fits in an
                            // int. Example: a click stored two days earlier gives diff
                            // 172,800,000, so CLICKED_RECENTLY. No stored click (0) or a stored
                            // time later than now gives SHOW_AD.
                            final long diff = this.ntpTime - this.lastAdClickTime;
                            // Make sure that the last click is found and it was
                            // clicked less than a week ago.
                            if (diff >= 0 && diff < 1000 * 60 * 60 * 24 * 7) {
                                result = AdCheckResult.CLICKED_RECENTLY;
                            }
                            else {
                                result = AdCheckResult.SHOW_AD;
                            }
                        }
                    }
                    else {
                        result = AdCheckResult.NO_CONNECTION;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(final AdCheckResult result) {
                    // Each outcome is reported with its enum label, including the cases where no
                    // ad is shown.
                    PowerGraspActivity.this.tracker.send(new HitBuilders.EventBuilder().setCategory("ad")
                            .setAction(result.analyticsLabel).build());

                    final boolean show = result == AdCheckResult.SHOW_AD;
                    // adDestroyed covers the task finishing after onDestroy has destroyed the
                    // view.
                    if (PowerGraspActivity.this.adView != null && show
                            && !PowerGraspActivity.this.adDestroyed) {
                        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                        // The listener shows the banner only once an ad has actually loaded and
                        // hides it again as soon as it is opened.
                        PowerGraspActivity.this.adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                PowerGraspActivity.this.adView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdOpened() {
                                PowerGraspActivity.this.adView.setVisibility(View.GONE);

                                // The stored click time makes the next loadAd return
                                // CLICKED_RECENTLY for a week.
                                getPreferences(MODE_PRIVATE).edit()
                                        .putLong("LastTimeAdClicked",
                                                SystemClock.elapsedRealtime() + clockOffset)
                                        .apply();

                                PowerGraspActivity.this.tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("ui").setAction("ad_click").build());
                            }
                        });
                        PowerGraspActivity.this.adView.loadAd(adRequestBuilder.build());
                    }
                }
            }.execute(getResources().getStringArray(R.array.ntp_servers));
        }
    }

    /**
     * Has a side effect: when the installed version code differs from the stored one, the new code
     * is saved, so a second call returns false. A first install compares against the default 0. If
     * the package info cannot be read, it returns false and nothing is written.
     */
    public boolean isNewVersion() {
        boolean newVersion = false;
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int lastVersionCode = preferences.getInt("EulaVersionCode", 0);
            newVersion = info.versionCode != lastVersionCode;
            if (newVersion) {
                preferences.edit().putInt("EulaVersionCode", info.versionCode).apply();
            }
        }
        catch (final PackageManager.NameNotFoundException e) {
            ExceptionReporter.logException(this, "Couldn't find package info", e);
        }
        return newVersion;
    }

    /**
     * Falls back to an empty version name if the package info cannot be read; the dialog still
     * shows.
     */
    private void showWelcomeDialog() {
        String versionName = "";
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
            ExceptionReporter.logException(this, "Couldn't find package info", e);
        }

        final DialogWelcome eula = DialogWelcome.newInstance(versionName);

        eula.show(getSupportFragmentManager(), "WelcomeFragment");
    }

    /**
     * Position 0 builds the left pane and any other value the right pane. The same method serves
     * the two-pane layout, the pager adapter and the view-type rebuild in onResume.
     */
    private BrowserFragment createBrowserFragment(int position, Bundle savedState) {
        BrowserFragment fragment = new BrowserFragment();

        // Restore the saved state of this pane, if any.
        if (savedState != null) {
            // A saved bundle without this pane's key gives null, which is passed on to
            // restoreState.
            fragment.restoreState(savedState.getBundle(position == 0 ? "LeftFragmentState"
                    : "RightFragmentState"));
        }

        final Bundle args = new Bundle();

        args.putSerializable("Position",
                position == 0 ? BrowserFragment.Position.LEFT : BrowserFragment.Position.RIGHT);

        Intent intent = getIntent();
        // Only the left pane on a fresh start opens the file from the launching intent. When that
        // path cannot be resolved, a folder picker is launched with request code 1, and
        // onActivityResult then copies the data there.
        if (position == 0 && savedState == null && intent != null && intent.getData() != null) {
            final ItemPath startingPath = getIntentPath();
            if (startingPath == null) {
                final Intent pickFolderIntent = new Intent(this,
                        FileSelectorActivity.class);
                pickFolderIntent.setAction("com.norvovik.powergrasp.PICK_FOLDER");
                pickFolderIntent.putExtra(
                        "com.norvovik.powergrasp.extra.PICK_FOLDER_BUTTON_TEXT",
                        getString(R.string.copy_to_folder));
                startActivityForResult(pickFolderIntent, 1);
            }
            else {
                args.putParcelable("StartingPath", startingPath);
            }
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a local path only for ACTION_VIEW intents with data; any other intent gives null.
     */
    private ItemPath getIntentPath() {
        ItemPath startingPath = null;
        Uri data = null;

        final Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            data = intent.getData();
        }

        if (data != null) {
            // A content URI is turned into a file path through the MediaStore DATA column. A
            // missing row, a null column or a provider exception all give null, which makes the
            // caller offer the folder picker.
            if (data.getScheme().equals("content")) {
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(data,
                            new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                        data = Uri.parse(cursor.getString(0)).buildUpon().scheme("file").build();
                    }
                    else {
                        data = null;
                    }
                }
                catch (final RuntimeException e) {
                    data = null;
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (data != null) {
                startingPath = new FilePath(data);

                // If the file to be browsed is an archive, open the browser to
                // the archive internals.
                if (CompoundArchiveType.typeForFileName(((FilePath) startingPath).getName()) != null) {
                    startingPath = new ArchiveItemPath((FilePath) startingPath, "");
                }
            }
        }
        return startingPath;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys that onCreate and createBrowserFragment read back.
        saveFragmentStates(outState);

        this.clipboard.saveState(outState);
        outState.putString("ExternalCacheSubdirectory", this.cacheSubdirectory);
    }

    private void saveFragmentStates(final Bundle outState) {
        final BrowserFragment leftFragment = getLeftFragment();
        if (leftFragment != null) {
            outState.putBundle("LeftFragmentState", leftFragment.saveState());
        }
        final BrowserFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            outState.putBundle("RightFragmentState", rightFragment.saveState());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Read here and not in onCreateOptionsMenu so the setting applies each time the menu is
        // prepared, including after the invalidate in onResume.
        final boolean showExit = Settings.getBooleanSetting(this, PreferenceManager
                .getDefaultSharedPreferences(this), R.string.setting_key_exit_button,
                R.string.setting_default_exit_button);
        menu.findItem(R.id.action_exit).setVisible(showExit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays null for items this activity does not handle; that alone decides the return value,
        // so fragments still receive their own menu items.
        String actionId = null;
        switch (item.getItemId()) {
            case R.id.action_sort:
                new DialogSorting().show(getSupportFragmentManager(), "SortingFragment");
                actionId = "sort";
                break;
            case R.id.action_about:
                new DialogAbout().show(getSupportFragmentManager(), "AboutFragment");
                actionId = "about";
                break;
            case R.id.action_eula:
                showWelcomeDialog();
                actionId = "welcome";
                break;
            case R.id.action_settings: {
                final Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
                settingsIntent.setClass(this, SettingsActivity.getSettingsActivityClass());
                startActivity(settingsIntent);
                actionId = "settings";
                break;
            }
            case R.id.action_exit:
                finish();
                actionId = "exit";
                break;
            default:
                break;
        }

        final boolean handled;
        if (actionId != null) {
            this.tracker.send(new HitBuilders.EventBuilder().setCategory("ui").setAction("menu_item")
                    .setLabel(actionId).build());
            handled = true;
        }
        else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Hands the results of the fragments' requests (the archive's save document) to them.
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from createBrowserFragment's folder picker. On success the
        // launching intent's data is saved into the picked folder and the activity finishes once
        // the task completes; on cancel it finishes at once, since there is no file to browse.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final TaskFragment taskFragment = (TaskFragment) getSupportFragmentManager()
                        .findFragmentByTag("TaskFragment");
                taskFragment.saveFile(getIntent().getData(), new FilePath(
                        data.getData()), new TaskCompletionListener() {
                    @Override
                    public void onTaskCompleted(final boolean isRollbackNeeded,
                            final TaskResult taskResult) {
                        finish();
                    }
                });
            }
            else {
                finish();
            }
        }
    }

    /**
     * Reloading each pane's content is how its selection is dropped; a pane that does not exist
     * yet is skipped.
     */
    void clearSelections() {
        final BrowserFragment leftFragment = getLeftFragment();
        if (leftFragment != null) {
            leftFragment.reloadContent();
        }
        final BrowserFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.reloadContent();
        }
    }

    /**
     * Both panes refresh, whichever pane changed the setting; the old path and position are not
     * used.
     */
    @Override
    public void onHomeFolderChanged(final FilePath previousPath,
            final BrowserFragment.Position oldPosition) {
        for (final BrowserFragment fragment : Arrays.asList(getLeftFragment(), getRightFragment())) {
            if (fragment != null) {
                fragment.refreshHome();
            }
        }
    }

    @Override
    public void onDismissed() {
    }

    /**
     * Always false in two-pane mode, since there is no pager.
     */
    boolean hasPreviousPage() {
        return this.viewPager != null && this.viewPager.getCurrentItem() > 0;
    }

    void goToPreviousPage() {
        if (hasPreviousPage()) {
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * With the fixed count of 2, a next page exists only while page 0 is shown.
     */
    boolean hasNextPage() {
        return this.viewPager != null
                && this.viewPager.getCurrentItem() < this.viewPager.getAdapter().getCount() - 1;
    }

    void goToNextPage() {
        if (hasNextPage()) {
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Order: open drawers are closed first; otherwise the visible or focused pane goes back one
     * step, then any other pane with history, and only with no history anywhere does the
     * double-press exit apply.
     */
    @Override
    public void onBackPressed() {
        final BrowserFragment left = getLeftFragment();
        final BrowserFragment right = getRightFragment();
        final boolean anyDrawerOpen = (left != null && left.isDrawerOpen())
                || (right != null && right.isDrawerOpen());

        if (anyDrawerOpen) {
            if (left != null) {
                left.closeDrawer();
            }
            if (right != null) {
                right.closeDrawer();
            }
        }
        else {
            BrowserFragment candidate = null;
            // In two-pane mode the pane holding focus is used, with the right pane checked first;
            // with no focus, fallback below picks a pane.
            if (this.viewPager == null) {
                // Use the pane that has the focus.
                if (right != null && right.getView().findFocus() != null) {
                    candidate = right;
                }
                else if (left != null && left.getView().findFocus() != null) {
                    candidate = left;
                }
                else {
                    candidate = null;
                }
            }
            else if (right != null && this.currentPage == 1) {
                candidate = right;
            }
            else if (this.currentPage == 0) {
                candidate = left;
            }

            // When the chosen pane has no history, the left and then the right pane are tried, and
            // the pager moves to that pane so the user sees what went back.
            if (candidate == null || candidate.isBackStackEmpty()) {
                if (left != null && !left.isBackStackEmpty()) {
                    candidate = left;
                    if (this.viewPager != null) {
                        this.viewPager.setCurrentItem(0);
                    }
                }
                else if (right != null && !right.isBackStackEmpty()) {
                    candidate = right;
                    if (this.viewPager != null) {
                        this.viewPager.setCurrentItem(1);
                    }
                }
                else {
                    candidate = null;
                }
            }
            this.tracker .send(new HitBuilders.EventBuilder().setCategory("ui").setAction("back").build());

            if (candidate != null) {
                candidate.popBackStack();
            }
            else {
                // Exit needs two presses within 5 seconds. Example: a press at 10,000 ms shows the
                // hint; a press at 12,000 ms (2,000 later) exits; a press at 16,000 ms (6,000
                // later) shows the hint again and restarts the window.
                final long now = SystemClock.elapsedRealtime();
                if (now - this.lastBackPressTime > 5 * 1000) {
                    this.lastBackPressTime = now;
                    Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                }
                else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        final boolean handled;
        // A long back press exits at once, skipping history and the exit hint.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            this.tracker.send(new HitBuilders.EventBuilder().setCategory("ui").setAction("back_long").build());
            finish();
            handled = true;
        }
        else {
            handled = super.onKeyLongPress(keyCode, event);
        }
        return handled;
    }

    /**
     * In two-pane mode the pane is found by container; in pager mode by the tag stored when the
     * page was instantiated. Returns null if that page has not been created.
     */
    private BrowserFragment getLeftFragment() {
        return (BrowserFragment) (this.viewPager == null ? getSupportFragmentManager()
                .findFragmentById(R.id.leftPaneContainer) : getSupportFragmentManager()
                .findFragmentByTag(fragmentTags.get(0)));
    }

    private BrowserFragment getRightFragment() {
        return (BrowserFragment) (this.viewPager == null ? getSupportFragmentManager()
                .findFragmentById(R.id.rightPaneContainer) : getSupportFragmentManager()
                .findFragmentByTag(fragmentTags.get(1)));
    }

    public Clipboard getClipboard() {
        return this.clipboard;
    }

    /**
     * Looks in the left pane's snapshots first, then the right; the first match wins and null
     * means neither pane has one.
     */
    public ItemSnapshot getSnapshot(final ItemPath path) {
        ItemSnapshot snapshot = null;
        for (final BrowserFragment fragment : Arrays
                .asList(getLeftFragment(), getRightFragment())) {
            snapshot = (ItemSnapshot) fragment.getSnapshots().get(path);
            if (snapshot != null) {
                break;
            }
        }
        return snapshot;
    }

    /**
     * Moves the pager to the target pane first (a no-op in two-pane mode) and then navigates that
     * pane. LEFT goes back one page and RIGHT forward one.
     */
    public void openPath(final ItemPath archivePath, final BrowserFragment.Position newPosition) {
        final BrowserFragment fragment;

        switch (newPosition) {
            case LEFT:
                fragment = getLeftFragment();
                goToPreviousPage();
                break;
            case RIGHT:
                fragment = getRightFragment();
                goToNextPage();
                break;
            default:
                throw new AssertionError("Unknown position: " + newPosition);
        }

        fragment.navigateTo(archivePath);
    }

    /**
     * Pages 0 and 1 are the left and right browser panes. FragmentPagerAdapter calls getItem only
     * when the fragment manager holds no fragment for a position, so restored pages are reused as
     * they are.
     */
    public class FileSystemViewsAdapter extends FragmentPagerAdapter {
        private final Bundle savedState;

        public FileSystemViewsAdapter(final Bundle savedState) {
            super(PowerGraspActivity.this.getSupportFragmentManager());
            this.savedState = savedState;
        }

        @Override
        public Fragment getItem(final int position) {
            return createBrowserFragment(position, this.savedState);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final BrowserFragment fragment = (BrowserFragment) super.instantiateItem(container,
                    position);
            // Records the tag the fragment manager gave this page, which is the only way
            // getLeftFragment and getRightFragment can find it in pager mode.
            fragmentTags.put(position, fragment.getTag());
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Outcome of loadAd's background check; only SHOW_AD leads to an ad request.
     */
    enum AdCheckResult {
        SHOW_AD("shown"), CLICKED_RECENTLY(
                "not_shown_clicked_recently"), NO_PRECISE_TIME("not_shown_no_precise_time"), NO_CONNECTION(
                "not_shown_no_connection");

        /**
         * Sent as the analytics action in loadAd's onPostExecute.
         */
        final String analyticsLabel;

        AdCheckResult(final String analyticsLabel) {
            this.analyticsLabel = analyticsLabel;
        }
    }
}
