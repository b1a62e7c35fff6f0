/*
 * Shows one file-browser panel: it lists a regular folder or a folder inside an archive, turns
 * taps, long presses, panel buttons and popup menus into CommandType values, and carries each one
 * out in executeCommand, usually by opening a dialog or handing the work to the shared
 * TaskFragment. The lifecycle order matters: onInflate and onCreate fix the panel side and the
 * mode, onCreateView builds the views and the view manager, and onActivityCreated looks up the
 * TaskFragment and starts the first navigation. Each navigation goes through navigate, which sets
 * currentPath and starts loader 0 for folders or loader 1 for archives; onDirectoryLoaded accepts
 * a result only if it still matches currentPath. The pair currentPath/directoryElements together
 * with directoryLoaded makes up isLoading, which most handlers check before they touch the item
 * list. For protected archives, a loader thread blocks in requestPassword on a two-party barrier
 * until the UI thread answers in onPasswordEntered.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.InvalidCompressedDataException;
import com.norvovik.archivetools.RarFile;
import com.norvovik.archivetools.SevenZipFile;
import com.norvovik.archivetools.UnsupportedFormatException;
import com.norvovik.archivetools.ZipFile;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FileInfo;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.FileSnapshot;
import com.norvovik.powergrasp.file.ItemInfo;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.file.ItemSnapshot;
import com.norvovik.powergrasp.nativeio.RootShell;
import com.norvovik.powergrasp.tasks.ArchiveUser;
import com.norvovik.powergrasp.tasks.FileItem;
import com.norvovik.powergrasp.tasks.TaskCompletionListener;
import com.norvovik.powergrasp.tasks.TaskFragment;
import com.norvovik.powergrasp.tasks.TaskResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Fragment showing one file browser panel.
 */
public class BrowserFragment extends Fragment implements
        View.OnClickListener, View.OnLongClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        BrowserViewManager.OnIconClickListener,
        DialogConfirmation.ConfirmationListener,
        DialogPassword.PasswordListener, ArchiveUser, Observer {
    /**
     * Set in onAttach and never cleared, so most code uses this field rather than getActivity();
     * the cast fails with ClassCastException if the host is not a FragmentActivity.
     */
    FragmentActivity activity;
    /**
     * Analytics tracker from the application; onDirectoryLoaded, onTraversalEvent and logAction
     * send their events and timings through it.
     */
    private Tracker tracker;

    /* Normal, select file, select folder */
    private Mode mode;
    /**
     * Starts as LEFT. onInflate replaces it with the layout attribute, then onCreate replaces it
     * again with the "Position" argument, so the argument wins when both are given. It picks the
     * drawer gravity and the home-folder preference key.
     */
    private Position panelPosition = Position.LEFT;
    private PanelSwitcher panelSwitcher;
    /**
     * An invisible view, created on the first item popup and added once to the content_layout
     * ancestor, then moved over the pressed item each time so a PopupMenu can be anchored there.
     */
    private View anchorView;
    private TextView pathLabel;
    private ProgressBar progressBar;

    /**
     * BrowserListManager or BrowserGridManager, chosen in onCreateView from the MainViewType
     * setting; it owns the list or grid, its checked positions and the icons.
     */
    BrowserViewManager viewManager;
    /**
     * Kept locked closed except while the ancestor list opened by UP_CHOICE is shown; its listener
     * locks it again when it closes.
     */
    DrawerLayout drawerLayout;
    /**
     * Shows the ItemPath ancestors built by UP_CHOICE; a tap navigates to the chosen path and
     * closes the drawer.
     */
    private ListView drawerList;

    /** Only set after {@link #onActivityCreated} */
    PowerGraspActivity.Clipboard clipboard;
    /**
     * Volatile because requestPassword reads it from a background thread; looked up by tag in
     * onActivityCreated.
     */
    volatile TaskFragment taskFragment;

    /**
     * True only in NORMAL mode on a tablet; it selects the two-pane layouts and fixes the panel
     * switcher to this panel's side.
     */
    private boolean dualPane;
    /**
     * Lets restoreState tell whether it can navigate at once or must leave pendingPath for
     * onActivityCreated to use.
     */
    private boolean activityCreated = false;
    /**
     * Set at the end of onDestroy; executeCommand and navigate return at once once it is true.
     */
    boolean destroyed = false;

    /**
     * Archive file of the current path.
     */
    ArchiveFile archiveFile;
    /**
     * Newest entry first (addFirst/removeFirst). Each entry is a Bundle with "Path" and, when the
     * folder had finished loading, "SelectedElement" and "SelectedElementPixelPos". saveState
     * stores the whole list as a Serializable.
     */
    private final LinkedList backStack = new LinkedList();
    /**
     * A path restored by restoreState before the activity was created; onActivityCreated uses it
     * in place of the starting path and then clears it.
     */
    private ItemPath pendingPath = null;

    /**
     * Shell to be used for file operations. Possibly {@code null}.
     */
    volatile RootShell rootShell;
    /**
     * Null when icons are turned off in the settings; every use checks for null first, because
     * onResume can drop it at any time.
     */
    IconsRetriever iconsRetriever;
    /**
     * Bound to the looper of the thread that constructs the fragment; used for the delayed icon
     * refresh after scrolling.
     */
    final Handler handler = new Handler();

    /**
     * Schedules icon retrieval once scrolling has stopped.
     */
    private final Runnable scrollIdleRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Posted 200 ms after scrolling settles (see onScrollStateChanged) and removed
                    // again if scrolling resumes before then.
                    scheduleIconsRefresh(false);
                }
            };

    /**
     * Icons received during scrolling, applied to the view manager when
     * scrolling stops.
     */
    private final Map deferredAvailability = new HashMap();

    /**
     * The last state reported to onScrollStateChanged; applyIconResults holds icons back in
     * deferredAvailability unless it is idle.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Cleared at the start of each load in onTraversalEvent, so no entry from an earlier folder
     * survives into the new one.
     */
    final Set iconsInFlight = new HashSet();

    /**
     * Goes false at the start of any load and true in onDirectoryLoaded; isLoading also needs the
     * elements to match currentPath.
     */
    private boolean directoryLoaded = false;
    /**
     * Taken from isRecursive of the loaded elements; when false, wrapListener makes completed
     * tasks reload the folder.
     */
    private boolean watchable = true;

    /**
     * Whether to play the load animation when loading is finished.
     */
    private boolean restoreSelection = false;

    /**
     * Can only become true in NORMAL mode; setSelectionMode throws otherwise.
     */
    private boolean selectionMode = false;
    /**
     * Read from the settings on each onResume and passed to the view manager and the panel
     * switcher.
     */
    boolean animationsEnabled;
    /**
     * Starts true; onResume compares it with the setting and navigates again to the current path
     * when they differ.
     */
    boolean showHiddenFiles = true;

    /**
     * Volatile because requestPassword and onPasswordEntered compare against it from other
     * threads. It is a FilePath for a regular folder and an ArchiveItemPath inside an archive,
     * which is the whole test isInArchive makes.
     */
    volatile ItemPath currentPath;
    /**
     * Read from preferences by loadHomePath, in onActivityCreated and again in refreshHome.
     */
    volatile FilePath homePath;
    /**
     * Set to null when a full load starts and replaced in onDirectoryLoaded; its getItems() is
     * null when loading failed.
     */
    DirectoryViewElements directoryElements;

    /**
     * Name and top position of the first visible item.
     */
    private String scrolledName = null;
    /**
     * Pixel top of the first visible child, together with scrolledName; saveState stores both so
     * the scroll position can be restored.
     */
    private int scrolledTop = 0;
    /**
     * Name and top of the item tapped last in onItemClick; navigate stores them in the back-stack
     * entry for the folder being left.
     */
    private String selectedName;
    private int selectedTop;
    /**
     * Set from saved state or from a back-stack entry; restorePendingSelection scrolls to this
     * name after the next load and then clears it.
     */
    private String pendingSelectedName;
    private int pendingSelectedPixelPos;
    /**
     * Reset by navigate and set after the first showElements, so the first display after a
     * navigation gets hasPreviousView false and later reloads of the same folder get true.
     */
    private boolean hasLoadedDirectory = false;

    /**
     * Two parties: the background thread blocked in requestPassword and the call to
     * onPasswordEntered; both must reach await before either goes on.
     */
    final CyclicBarrier passwordBarrier = new CyclicBarrier(2);
    /**
     * Zeroed and dropped by clearPassword; requestPassword, onPasswordEntered and getPassword
     * exchange it under the fragment's lock.
     */
    char[] passwordChars; // Access synchronized
    /**
     * The "remember" check box from the last password dialog answered for the current archive.
     */
    boolean rememberPassword;

    /**
     * Held across the document-picker round trip so onActivityResult (request code 2) can add the
     * chosen target URI; set only in pasteIntoArchive.
     */
    private ArchiveCreatingParameters pendingArchiveParams;
    /**
     * -1 means no timing is pending; FULL_LOADING_STARTED records the start and LOADING_FINISHED
     * sends the duration once and resets it.
     */
    private long loadStartMillis = -1;

    /**
     * MIME patterns handed to viewFile by the "open as" commands, so the system can offer any app
     * for that kind of content.
     */
    private static final Map openMimeTypes
        = new EnumMap(CommandType.class);

    static {
        openMimeTypes.put(CommandType.OPEN_AS_TEXT, "text/*");
        openMimeTypes.put(CommandType.OPEN_AS_IMAGE, "image/*");
        openMimeTypes.put(CommandType.OPEN_AS_AUDIO, "audio/*");
        openMimeTypes.put(CommandType.OPEN_AS_VIDEO, "video/*");
    }

    /**
     * Conditions that hide a command when not satisfied. Other conditions only
     * disable it.
     */
    private static final EnumSet mandatoryConditions = EnumSet.of(
            CommandType.Condition.NOT_IN_WATCHABLE_FOLDER,
            CommandType.Condition.NOT_IN_ARCHIVE,
            CommandType.Condition.IN_COMMENTABLE_ARCHIVE);

    /**
     * Item types offered by the "select by type" menu.
     */
    static final List<ItemType> selectableItemTypes = Arrays.asList(ItemType.AUDIO, ItemType.VIDEO,
            ItemType.IMAGE, ItemType.TEXT, ItemType.ARCHIVE, ItemType.APPLICATION, ItemType.PRESENTATION,
            ItemType.SPREADSHEET);

    /**
     * Retrieves the attributes from the layout XML declaration.
     *
     * @param activity
     *            the activity to which this fragment is attached
     * @param attrs
     *            the XML attributes to parse
     * @param savedInstanceState
     *            ignored
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
            Bundle savedInstanceState) {
        // Index 0 of the BrowserFragment styleable holds the position attribute; when the
        // attribute is missing, getInt gives 0, which fromIndex maps to LEFT.
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray ta =
                activity.obtainStyledAttributes(attrs,
                        R.styleable.BrowserFragment);
        panelPosition = Position.fromIndex(ta.getInt(0, 0));
        // Returns the TypedArray to the system pool; it must not be read after this.
        ta.recycle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
        tracker = PowerGraspApplication.getTracker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without a "Mode" argument the fragment browses normally.
        mode = args != null && args.containsKey("Mode")
                ? (Mode) args.getSerializable("Mode") : Mode.NORMAL;

        // Each mode needs a particular host: NORMAL mode later casts to PowerGraspActivity
        // (clipboard, openPath, getSnapshot) and the selection modes cast to FileSelectorActivity
        // in returnPath, so a wrong host fails here instead of at the first command.
        switch (mode) {
        case NORMAL:
            if (!(activity instanceof PowerGraspActivity)) {
                throw new IllegalArgumentException(
                        "Activity must be PowerGraspActivity in normal mode");
            }
            break;
        case SELECT_FILE:
        case SELECT_FOLDER:
            if (!(activity instanceof FileSelectorActivity)) {
                throw new IllegalArgumentException(
                        "Activity must be FileSelectorActivity"
                                + " in item selection mode");
            }
            break;
        default:
            throw new AssertionError("Unknown mode: " + mode);
        }

        // The argument takes precedence over the value read from the layout in onInflate.
        if (args != null && args.containsKey("Position")) {
            panelPosition = (Position) args.getSerializable("Position");
        }
    }

    /**
     * Configures the list view, the panel switcher and the drawer.
     *
     * @param inflater
     *            inflater for the layout inflation
     * @param container
     *            root view
     * @param savedInstanceState
     *            ignored
     * @return the layout to be shown
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        final Settings.MainViewType listSetting =
                Settings.getListSetting(activity,
                        preferences, Settings.MainViewType.class);
        int resId;

        // Two panes only in NORMAL mode; a file selector always shows a single panel, even on a
        // tablet.
        dualPane = mode == Mode.NORMAL
                && PowerGraspActivity.isTablet(activity);
        // One of four layouts, chosen by view type (list or icons) and by whether the screen is
        // dual pane.
        switch (listSetting) {
        case LIST:
            resId = dualPane ? 2130903099 : 2130903098;
            break;
        case ICONS:
            resId = dualPane ? 2130903097 : 2130903096;
            break;
        default:
            throw new AssertionError("Unknown view type: " + listSetting);
        }
        View view = inflater.inflate(resId, container, false);

        // In the selection modes the managers are created with selection support turned on.
        boolean useSelection = mode != Mode.NORMAL;

        switch (listSetting) {
        case LIST:
            viewManager = new BrowserListManager(activity,
                    this, useSelection, this);
            break;
        case ICONS:
            viewManager = new BrowserGridManager(activity,
                    this, useSelection, this);
            break;
        default:
            throw new AssertionError("Unknown view type: " + listSetting);
        }

        // In the selection modes the top panel row is replaced by the pick layout. The pick button
        // is hidden for SELECT_FILE, where tapping a file already picks it (see onItemClick); for
        // SELECT_FOLDER it can take a custom label from "PickFolderButtonText".
        switch (mode) {
        case SELECT_FILE:
        case SELECT_FOLDER:
            ViewGroup cancelContainer =
                    (ViewGroup) view.findViewById(R.id.panel_switcher_top);
            cancelContainer.removeAllViews();
            inflater.inflate(2130903103,
                    cancelContainer, true);
            TextView pickButton =
                    (TextView) cancelContainer
                            .findViewById(R.id.pick_selected_button);
            if (mode == Mode.SELECT_FILE) {
                pickButton.setVisibility(View.GONE);
            } else {
                String text =
                        getArguments().getString("PickFolderButtonText");
                if (text != null) {
                    pickButton.setText(text);
                }
            }
            break;
        }

        panelSwitcher = (PanelSwitcher) view.findViewById(R.id.panel_switcher);
        panelSwitcher.initialize();
        panelSwitcher.setOnButtonClickListener(this);
        panelSwitcher.setOnButtonLongClickListener(this);
        pathLabel = (TextView) view.findViewById(R.id.current_folder_label);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // Locked closed so the drawer cannot be swiped open; UP_CHOICE unlocks it when it opens
        // it, and the listener below locks it again once it closes.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        // From API 14 on, a change of the drawer layout's width closes a drawer that is open on
        // this panel's side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            drawerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left != oldRight - oldLeft
                            && drawerLayout.isDrawerOpen(panelPosition.gravity)) {
                        drawerLayout.closeDrawers();
                    }
                }
            });
        }
        drawerList = new ListView(activity, null, 2130771975);
        DrawerLayout.LayoutParams drawerListParams = new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The drawer slides in from the same side as the panel, so the right panel's ancestor list
        // comes from the right.
        drawerListParams.gravity = panelPosition.gravity;
        drawerList.setLayoutParams(drawerListParams);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // The adapter installed by UP_CHOICE returns ItemPath objects, so the clicked
                // entry can be navigated to directly.
                navigateTo((ItemPath) parent.getItemAtPosition(position));
                drawerLayout.closeDrawers();
            }
        });
        drawerLayout.addView(drawerList);

        // The right panel of a tablet mirrors the layout rules: the switcher moves to the right
        // edge and the drawer, progress bar and split view are placed to its left. Writing 0
        // removes a rule, and -1 is RelativeLayout.TRUE for the alignment rules.
        if (dualPane && panelPosition == Position.RIGHT) {
            RelativeLayout.LayoutParams drawerParams =
                    (RelativeLayout.LayoutParams) drawerLayout.getLayoutParams();
            drawerParams.getRules()[RelativeLayout.RIGHT_OF] = 0;
            drawerParams.getRules()[RelativeLayout.LEFT_OF] = R.id.panel_switcher;

            RelativeLayout.LayoutParams pathLabelParams =
                    (RelativeLayout.LayoutParams) pathLabel.getLayoutParams();
            pathLabelParams.getRules()[RelativeLayout.RIGHT_OF] = 0;
            pathLabelParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = -1;

            RelativeLayout.LayoutParams progressBarParams =
                    (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            progressBarParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
            progressBarParams.getRules()[RelativeLayout.LEFT_OF] =
                    R.id.panel_switcher;

            RelativeLayout.LayoutParams panelLayoutParams =
                    (RelativeLayout.LayoutParams) panelSwitcher.getLayoutParams();
            panelLayoutParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
            panelLayoutParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = -1;

            RelativeLayout.LayoutParams splitViewParams =
                    (RelativeLayout.LayoutParams) view.findViewById(
                            R.id.split_view).getLayoutParams();
            splitViewParams.getRules()[RelativeLayout.RIGHT_OF] = 0;
            splitViewParams.getRules()[RelativeLayout.LEFT_OF] =
                    R.id.panel_switcher;
        }

        return view;
    }

    /**
     * Initializes member fields and starts loading the starting path.
     *
     * @param savedInstanceState
     *            ignored
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only PowerGraspActivity offers a clipboard; as an observer, update() refreshes the
        // command availability whenever the clipboard changes.
        clipboard = activity instanceof PowerGraspActivity
                ? ((PowerGraspActivity) activity).getClipboard() : null;

        if (clipboard != null) {
            clipboard.addObserver(this);
        }

        // The TaskFragment must already be added under the tag "TaskFragment"; getRootShell is
        // called on it without a null check.
        taskFragment = (TaskFragment) getFragmentManager().findFragmentByTag("TaskFragment");
        rootShell = taskFragment.getRootShell();

        // Needs the view returned by onCreateView, which is why this runs here and not in
        // onCreate.
        viewManager.attach(this, getView());
        viewManager.getListView().setOnItemLongClickListener(this);

        homePath = loadHomePath();

        // Start path precedence: the path kept by restoreState, then the "StartingPath" argument,
        // then the home folder. A restored archive path registers this fragment as its archive
        // user at once.
        ItemPath startPath = pendingPath;
        final boolean hasPendingPath = pendingPath != null;

        if (startPath == null) {
            final Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("StartingPath")) {
                startPath =
                        (ItemPath) arguments.getParcelable("StartingPath");
            }
        } else if (startPath instanceof ArchiveItemPath) {
            taskFragment.setArchiveUser(this, startPath.asFilePath());
        }
        pendingPath = null;
        final ItemPath requestedPath = startPath;

        /* Checking the path touches the file system, so it is done off the UI thread */
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean accessible = requestedPath != null
                        && isAccessible(requestedPath, rootShell);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a path restored from saved state shows "not found"; a missing
                        // StartingPath argument silently falls back to the home folder.
                        if (requestedPath != null && !accessible && hasPendingPath) {
                            showNotFound(requestedPath);
                        }
                        navigateTo(accessible ? requestedPath : homePath);
                    }
                });
            }
        }).start();

        // Set after the check thread starts; from now on restoreState navigates directly instead
        // of filling pendingPath.
        activityCreated = true;
    }

    private FilePath loadHomePath() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        String defaultHome =
                prefs.getString(activity.getString(2131689793), null);
        String positionHome =
                prefs.getString(activity.getString(panelPosition.keyResId), defaultHome);
        final String path = positionHome == null
                ? Environment.getExternalStorageDirectory().getPath()
                : Uri.parse(positionHome).getPath();
        return new FilePath(path);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local variable of type PanelSwitcher.Position that shadows the field of the same name;
        // the field is reached through this.panelPosition.
        PanelSwitcher.Position panelPosition;

        // Inside an archive, this fragment registers again as the user of the archive file with
        // the TaskFragment when it resumes.
        if (isInArchive()) {
            taskFragment.setArchiveUser(this, currentPath.asFilePath());
        }

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        Settings.PanelPosition setting =
                Settings.getListSetting(activity, prefs,
                        Settings.PanelPosition.class);
        // In single-pane mode the settings choose whether the panel switcher sits above or below
        // the list; in dual-pane mode it stays on the panel's side.
        if (!dualPane) {
            layoutPanelBelowList(setting == Settings.PanelPosition.BELOW_LIST);
        }

        if (dualPane) {
            panelPosition = this.panelPosition == Position.RIGHT
                    ? PanelSwitcher.Position.RIGHT : PanelSwitcher.Position.LEFT;
        } else {
            panelPosition = setting == Settings.PanelPosition.BELOW_LIST
                    ? PanelSwitcher.Position.BOTTOM : PanelSwitcher.Position.TOP;
        }
        panelSwitcher.setLocation(panelPosition);
        animationsEnabled =
                Settings.getBooleanSetting(activity, prefs,
                        2131689785,
                        2131689784);
        viewManager.setAnimationsEnabled(animationsEnabled);
        panelSwitcher.setUseAnimation(animationsEnabled);

        final boolean useIcons = Settings.getBooleanSetting(activity,
                prefs, 2131689827,
                        2131689826);
        // Turning icons on creates the retriever once and requests icons for the visible rows;
        // turning them off clears the shown icons and drops the retriever.
        if (useIcons) {
            if (iconsRetriever == null) {
                iconsRetriever = new IconsRetriever(this);
                scheduleIconsRefresh(true);
            }
        } else if (iconsRetriever != null) {
            viewManager.clearIcons();
            iconsRetriever = null;
        }

        final boolean settingShowHiddenFiles =
                Settings.getBooleanSetting(activity, prefs,
                        2131689813,
                        2131689812);
        // A change of the hidden-files setting reloads the folder by navigating to it again; since
        // the path equals currentPath, no back-stack entry is added.
        if (settingShowHiddenFiles != showHiddenFiles) {
            showHiddenFiles = settingShowHiddenFiles;

            if (currentPath != null) {
                navigateTo(currentPath);
            }
        }

        // These archive library settings are static, so they apply to every panel; AUTO uses the
        // CPU count reported by the TaskFragment.
        final Settings.ThreadCount threadCount =
                Settings.getListSetting(activity, prefs,
                        Settings.ThreadCount.class);
        ArchiveFile.setThreadCount(threadCount == Settings.ThreadCount.AUTO
                ? taskFragment.getCpuCount() : threadCount.getThreadCount());
        ZipFile.setUseCyrillic(Settings.getBooleanSetting(activity, prefs,
                2131689837,
                2131689836));
        RarFile.setUseNativeUnpacker(Settings.getBooleanSetting(activity,
                prefs, 2131689857,
                2131689856));
        SevenZipFile.setSharedFlag(Settings.getBooleanSetting(activity, prefs,
                2131689852,
                2131689851));

        updatePanelCommands();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending icon jobs are cancelled while the panel is not visible; onResume requests them
        // again only when it creates a new retriever.
        if (iconsRetriever != null) {
            iconsRetriever.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the archive registration, closes the retriever and zeroes any stored password
        // before the destroyed flag stops further commands and navigation.
        if (isInArchive()) {
            taskFragment.setArchiveUser(this, null);
        }
        if (iconsRetriever != null) {
            iconsRetriever.close();
        }

        clearPassword();
        destroyed = true;
    }

    /**
     * Moves the panel switcher between the top and the bottom of a single-pane layout. Below the
     * list: the switcher is aligned to the parent bottom, the split view sits above it and the
     * drawer sits below the path label. Otherwise the switcher sits below the path label, the
     * split view is aligned to the bottom and the drawer sits below the switcher. The rule arrays
     * are edited in place, so each view asks for a layout pass.
     */
    private void layoutPanelBelowList(boolean layoutBelow) {
        int[] rules =
                ((RelativeLayout.LayoutParams) panelSwitcher.getLayoutParams()).getRules();
        rules[RelativeLayout.BELOW] = layoutBelow ? 0 : R.id.current_folder_label;
        rules[RelativeLayout.ALIGN_PARENT_BOTTOM] = layoutBelow ? -1 : 0;

        View splitView = getView().findViewById(R.id.split_view);
        rules = ((RelativeLayout.LayoutParams) splitView.getLayoutParams()).getRules();
        rules[RelativeLayout.ABOVE] = layoutBelow ? R.id.panel_switcher : 0;
        rules[RelativeLayout.ALIGN_PARENT_BOTTOM] = !layoutBelow ? -1 : 0;

        View drawer = getView().findViewById(R.id.drawer_layout);
        rules = ((RelativeLayout.LayoutParams) drawer.getLayoutParams()).getRules();
        rules[RelativeLayout.BELOW] =
                layoutBelow ? R.id.current_folder_label : R.id.panel_switcher;

        panelSwitcher.requestLayout();
        splitView.requestLayout();
        drawer.requestLayout();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Balances the addObserver in onActivityCreated so the clipboard keeps no reference to a
        // detached panel.
        if (clipboard != null) {
            clipboard.deleteObserver(this);
        }
    }

    /**
     * @param anchor
     *            the view that triggered the change, possibly {@code null}
     */
    private void setSelectionMode(boolean newSelectionMode, View anchor) {
        // Selection is refused outside NORMAL mode; turning it off is always allowed.
        if (mode != Mode.NORMAL && newSelectionMode) {
            throw new IllegalStateException(
                    "Can't use selection when not in normal mode");
        }
        // Does nothing when the mode is unchanged. Otherwise the extra row is hidden, the
        // operations panel or the main panel is shown (animated from the anchor when there is one)
        // and the command states are recomputed.
        if (selectionMode != newSelectionMode) {
            selectionMode = newSelectionMode;
            panelSwitcher.setAuxRowVisible(false);
            panelSwitcher.showPanel(newSelectionMode
                    ? PanelSwitcher.PanelType.OPERATIONS : PanelSwitcher.PanelType.MAIN, anchor);
            viewManager.setSelectionMode(newSelectionMode);
            updatePanelCommands();
        }
    }

    /**
     * Availability for the panel bar always comes from the current selection, never from a single
     * context item.
     */
    final void updatePanelCommands() {
        panelSwitcher.setCommandAvailability(computeCommandAvailability(null));
    }

    /**
     * Computes the availability of all file management commands for use with the
     * context menus or the panel switcher bars.
     *
     * @param contextMenuItem
     *            When requesting the list for a context menu, the item that was
     *            clicked to launch the menu; if it is null, the current
     *            selection is used
     */
    Map computeCommandAvailability(
            ItemInfo contextMenuItem) {
        // A context item counts as ALL_SELECTED only when the list holds exactly one entry,
        // otherwise as SOME_SELECTED; it is never NOTHING_SELECTED.
        final BrowserViewManager.SelectionState selectionState;
        if (contextMenuItem != null) {
            selectionState = viewManager.getListView().getCount() == 1
                    ? BrowserViewManager.SelectionState.ALL_SELECTED
                            : BrowserViewManager.SelectionState.SOME_SELECTED;
        } else {
            selectionState = viewManager.getSelectionState();
        }
        final Map result = new EnumMap(CommandType.class);
        boolean mandatoryTest, optionalTest, matched;

        // Every condition of a command is ANDed into optionalTest, and only the conditions in
        // mandatoryConditions are ANDed into mandatoryTest. A failed mandatory condition hides the
        // command (GONE), any other failure only disables it. For example, a command needing
        // NOT_IN_ARCHIVE and SOME_FILES_SELECTED is GONE inside an archive, and DISABLED in a
        // regular folder with nothing selected.
        for (CommandType type : CommandType.values()) {
            mandatoryTest = true;
            optionalTest = true;

            // Commands that have an icon are disabled while the folder is loading, whatever their
            // conditions say.
            if (type.hasIcon() && isLoading()) {
                optionalTest = false;
            }
            for (CommandType.Condition condition : type.getConditions()) {
                switch (condition) {
                case SOME_FILES_SELECTED:
                    matched = 
                            selectionState != BrowserViewManager.SelectionState.NOTHING_SELECTED;
                    break;
                case NOT_ALL_FILES_SELECTED:
                    matched = selectionState != BrowserViewManager.SelectionState.ALL_SELECTED;
                    break;
                case FOLDER_NOT_EMPTY:
                    matched =
                            directoryElements != null && directoryElements.getItems() != null
                                    && !directoryElements.getItems().isEmpty();
                    break;
                case FOLDER_HAS_PARENT:
                    // Inside an archive there is always a parent: goUp leaves the archive root for
                    // the folder holding the archive file.
                    matched = isInArchive() || (currentPath != null
                            && currentPath.asFilePath().getParent() != null);
                    break;
                case NOT_IN_HOME_FOLDER:
                    matched = currentPath != null
                            && !currentPath.equals(homePath);
                    break;
                case CLIPBOARD_NOT_EMPTY:
                    matched = clipboard != null && !clipboard.isEmpty();
                    break;
                case NOT_IN_WATCHABLE_FOLDER:
                    matched = isNotWatchable();
                    break;
                case NOT_IN_ARCHIVE:
                    matched = !isInArchive();
                    break;
                case IN_COMMENTABLE_ARCHIVE:
                    matched = archiveFile != null && archiveFile.supportsComments();
                    break;
                case IN_EDITABLE_ARCHIVE_OR_WITH_COMMENT:
                    matched = archiveFile != null && (!archiveFile.isReadOnly()
                            || archiveFile.supportsComments());
                    break;
                case NOT_IN_UNEDITABLE_FOLDER:
                    // && binds tighter than ||: met in any regular folder with a known path, or in
                    // an archive that is neither read-only nor locked.
                    matched =
                            currentPath != null && !isInArchive()
                            || archiveFile != null
                            && !archiveFile.isReadOnly() && !archiveFile.isLocked();
                    break;
                case FOLDER_SELECTED:
                    matched = contextMenuItem != null 
                            && contextMenuItem.isDirectory();
                    break;
                case ARCHIVE_SELECTED:
                    matched = contextMenuItem != null
                            && SimpleArchiveType
                            .fromItem(contextMenuItem) != null;
                    break;
                case NORMAL_MODE:
                    matched = mode == Mode.NORMAL;
                    break;
                default:
                    throw new AssertionError(
                            "Unknown condition: " + condition);
                }

                optionalTest = optionalTest & matched;
                // Only mandatory conditions can turn a command GONE; the others can at most
                // disable it.
                mandatoryTest = !mandatoryConditions.contains(condition)
                        ? mandatoryTest : mandatoryTest & matched;
            }

            result.put(type,
                    !mandatoryTest ? CommandType.Availability.GONE
                            : (!optionalTest ? CommandType.Availability.DISABLED
                                    : CommandType.Availability.ENABLED));
        }

        return result;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newState) {
        // While loading, a pending idle refresh is dropped. Once scrolling stops, icons are
        // requested after 200 ms and the icons held back during the scroll are applied. When
        // scrolling starts, both the pending refresh and the retriever's queued work are
        // cancelled.
        scrollState = newState;

        if (iconsRetriever == null) {
            return;
        }
        if (isLoading()) {
            handler.removeCallbacks(scrollIdleRunnable);
        } else {
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                handler.postDelayed(scrollIdleRunnable, 200);

                if (!deferredAvailability.isEmpty()) {
                    viewManager.updateIcons(deferredAvailability);
                    deferredAvailability.clear();
                }
            } else {
                handler.removeCallbacks(scrollIdleRunnable);
                iconsRetriever.cancelAll();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Records the first visible item's name and pixel offset, which saveState writes out.
        // Child 0 is the first visible row, so its top is that item's offset; while loading or
        // with no items, nothing is recorded.
        if (isLoading() || totalItemCount <= 0) {
            scrolledName = null;
            scrolledTop = 0;
        } else {
            scrolledName =
                    directoryElements.getItems().get(firstVisibleItem).getName();
            View firstChild = view.getChildAt(0);
            scrolledTop = firstChild == null ? 0 : firstChild.getTop();
        }
    }

    /**
     * Schedules the retrieval of icons for the visible items.
     *
     * @param highPriority
     *            whether to retrieve first the icons for the currently visible
     *            items
     */
    private void scheduleIconsRefresh(final boolean highPriority) {
        // The highPriority argument does not reach the retriever; the call always asks for the
        // rows visible when the posted job runs.
        if (iconsRetriever == null) {
            return;
        }

        /*
         * Posting the job to the handler ensures it is executed on the UI
         * thread.
         */
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iconsRetriever != null) {
                    // Checked again because onResume may have dropped the retriever between
                    // posting and running.
                    iconsRetriever.analyzeFiles(visibleFiles(), false);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        // Taps are ignored while loading. In selection mode a tap only refreshes the command
        // states from the new checked set.
        if (!isLoading()) {
            if (selectionMode) {
                updatePanelCommands();
            } else {
                final ItemSnapshot snapshot =
                        directoryElements.getItems().get(position);
                // Remembered so the back-stack entry for this folder can scroll back to the tapped
                // item.
                selectedName = snapshot.getName();
                selectedTop = view.getTop();

                if (snapshot.isDirectory()) {
                    navigateTo(snapshot.getItemPath());
                } else {
                    switch (mode) {
                    case NORMAL:
                        // Outside an archive, a file whose extension names a supported archive
                        // type is opened as an archive folder, except for files of type
                        // APPLICATION, which go on to the normal tap action. Inside an archive no
                        // nested archive is opened this way.
                        if (!isInArchive()) {
                            assert snapshot instanceof FileInfo;
                            if (SimpleArchiveType.fromItem(snapshot) != null
                                    && ItemType.typeOf(snapshot) != ItemType.APPLICATION) {
                                navigateTo(snapshot.getItemPath().asArchivePath());
                                break;
                            }
                        }
                        final SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(activity);
                        // The setting chooses between opening the file directly and showing its
                        // popup menu.
                        final boolean actionOnTap =
                                Settings.getBooleanSetting(activity,
                                        prefs, 2131689800,
                                        2131689799);

                        if (actionOnTap) {
                            executeCommand(new ItemsCommand(
                                    CommandType.OPEN, snapshot.getItemPath()), view);
                        } else {
                            showItemPopupMenu((BrowserItemView) view, position);
                        }
                        break;
                    // In file selection a tap picks the file; in folder selection taps on files do
                    // nothing.
                    case SELECT_FILE:
                        executeCommand(new ItemsCommand(
                                CommandType.PICK_SELECTED_FILE, snapshot.getItemPath()), view);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position,
            long id) {
        // Long presses are not handled in the selection modes; in selection mode they start a
        // drag, otherwise they open the item's popup menu.
        return mode != Mode.NORMAL ? false
                : selectionMode
                        ? startDragItem(
                                ((BrowserItemView) view).getIcon(), position)
                                : showItemPopupMenu((BrowserItemView) view, position);
    }

    /**
     * Opens the popup menu for one item, anchored over its row. Returns false while loading or
     * when no content_layout ancestor exists, and true once the menu is shown.
     */
    private boolean showItemPopupMenu(final BrowserItemView view, final int position) {
        if (isLoading()) {
            return false;
        }
        ItemInfo item = directoryElements.getItems().get(position);
        // Folders and files use different menu resources.
        final int popupId =
                item.isDirectory()
                        ? 2131820546
                        : 2131820545;
        // Walks up the parents until the view with id content_layout; a non-ViewGroup parent ends
        // the walk with null.
        ViewGroup anchorParent = view;
        do {
            ViewParent p = anchorParent.getParent();
            if (p instanceof ViewGroup) {
                anchorParent = (ViewGroup) p;
            } else {
                anchorParent = null;
            }
        } while (anchorParent != null
                && anchorParent.getId() != R.id.content_layout);
        if (anchorParent == null) {
            return false;
        }

        // The rect starts at (0,0,0,0); offsetDescendantRectToMyCoords moves it to the item's
        // top-left in the ancestor's coordinates, and only left and top are used as margins.
        Rect rect = new Rect();

        anchorParent.offsetDescendantRectToMyCoords(view, rect);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        if (anchorView == null) {
            anchorView = new View(activity);
            anchorParent.addView(anchorView, params);
        } else {
            anchorView.setLayoutParams(params);
        }

        PopupMenu popupMenu = new PopupMenu(activity, anchorView);
        popupMenu.inflate(popupId);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clicked) {
                // Menu ids without a matching CommandType, and clicks while loading, are not
                // consumed.
                CommandType type = CommandType.fromMenuId(clicked.getItemId());
                if (type == null || isLoading()) {
                    return false;
                }
                executeCommand(new ItemsCommand(type,
                        directoryElements.getItems().get(position).getItemPath()), anchorView);
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Undoes the checked highlight set on the row when the menu was shown.
                view.setChecked(false);
            }
        });
        // Availability for this one item, so conditions such as FOLDER_SELECTED and
        // ARCHIVE_SELECTED can pass.
        Map commands =
                computeCommandAvailability(item);

        applyAvailability(
                popupMenu.getMenu(), commands);

        MenuItem uploadItem =
                popupMenu.getMenu()
                        .findItem(R.id.archive_item_upload_to_server);
        // For archive files, the upload entry gets a different title when the item's type is
        // APPLICATION.
        if (uploadItem != null && SimpleArchiveType.fromItem(item) != null) {
            uploadItem.setTitle(
                    ItemType.typeOf(item) == ItemType.APPLICATION
                    ? 2131689573 : 2131689571);
        }

        // The wallpaper entry's title is formatted with the item name minus its archive extension.
        final MenuItem menuItem =
            popupMenu.getMenu().findItem(R.id.archive_item_set_as_wallpaper);
        if (menuItem != null) {
            menuItem.setTitle(getString(2131689559,
                    CompoundArchiveType.stripArchiveExtension(item.getName())));
        }

        popupMenu.show();
        view.setChecked(true);

        return true;
    }

    /** Removes the non-applicable actions from the menu
     * @param menu to modify
     * @param commandAvailability permitted commands
     */
    private void applyAvailability(Menu menu,
            Map commandAvailability) {
        // The index is not advanced after a removal, because the next item then moves into the
        // same index. Submenus are pruned first and removed when nothing is left in them. An id
        // with no CommandType gives a null key, for which EnumMap.get returns null, so the item is
        // removed as not ENABLED.
        int index = 0;

        while (index < menu.size()) {
            MenuItem menuItem = menu.getItem(index);
            final int itemId = menuItem.getItemId();

            if (menuItem.hasSubMenu()) {
                SubMenu subMenu = menuItem.getSubMenu();
                applyAvailability(subMenu, commandAvailability);

                if (subMenu.size() == 0) {
                    menu.removeItem(itemId);
                    continue;
                }
            } else if (commandAvailability.get(CommandType.fromMenuId(itemId))
                    != CommandType.Availability.ENABLED) {
                menu.removeItem(itemId);
                continue;
            }
            index++;
        }
    }

    @Override
    public boolean onIconClick(ImageView icon, int position) {
        // Only in NORMAL mode, in list view, outside selection mode and when list icons are turned
        // on: a tap on the icon enters selection mode and checks that row.
        boolean captured = false;
        if (mode == Mode.NORMAL && viewManager.getViewType()
                != Settings.MainViewType.ICONS && !selectionMode && iconsEnabledInList()) {
            logAction("icon", null);
            selectItemAt(position, true);
            captured = true;
        }
        return captured;
    }

    @Override
    public boolean onIconLongClick(ImageView icon, int position) {
        // Outside the icon grid, a long press on the icon first tries to drag; if dragging is not
        // possible (before Honeycomb, or no loaded elements) it shows the popup menu instead.
        boolean captured = false;
        if (mode == Mode.NORMAL && viewManager.getViewType()
                != Settings.MainViewType.ICONS) {
            captured = startDragItem(icon, position);
            if (captured) {
                logAction("icon_long", null);
            } else {
                captured = showItemPopupMenu(
                        (BrowserItemView) BrowserViewManager
                                .getViewAtPosition(
                                        viewManager.getListView(), position), position);
            }
        }
        return captured;
    }

    /**
     * The icon grid always shows icons; the list consults its own setting.
     */
    private boolean iconsEnabledInList() {
        return viewManager.getViewType() != Settings.MainViewType.LIST
            || Settings.getBooleanSetting(activity,
                PreferenceManager.getDefaultSharedPreferences(activity),
                2131689847, 2131689846);
    }

    /**
     * Selects one item, entering selection mode if needed.
     *
     * @param force
     *            whether to select the item even when not in selection mode
     */
    private void selectItemAt(int position, boolean force) {
        // With force, selection mode is turned on first; without force the call does nothing
        // unless selection mode is already on.
        if (force || selectionMode) {
            setSelectionMode(true, null);
            viewManager.setItemChecked(position, true);
            updatePanelCommands();
        }
    }

    /**
     * Starts the dragging of the item at the specified position, or of the
     * selection when in selection mode.
     *
     * @param icon
     *            the pressed icon
     * @param position
     *            the position of the view
     * @return {@code true} if the event has been captured, even if it was not
     *         possible to start dragging (in which case a Toast will have been
     *         displayed)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean startDragItem(ImageView icon, int position) {
        // Drag and drop needs API 11; returning false lets onIconLongClick fall back to the popup
        // menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || directoryElements == null) {
            return false;
        }

        // Pressing an unchecked item while selecting clears the other checks, so the drag carries
        // only the pressed item; selectItemAt then checks it.
        if (selectionMode && !viewManager.getCheckedPositions().get(position)) {
            viewManager.setAllItemsChecked(false);
        }

        selectItemAt(position, false);
        int folderCount, fileCount;
        ClipData clipData;
        // Availability is computed for the whole selection in selection mode, or for the pressed
        // item otherwise, then narrowed to CUT and COPY with only ENABLED entries kept. If neither
        // is left, a toast replaces the drag.
        Map allowedCommands =
                computeCommandAvailability(
                        selectionMode ? null : directoryElements.getItems().get(position));
        allowedCommands.keySet().retainAll(
                Arrays.asList(CommandType.CUT, CommandType.COPY));

        Iterator iterator = allowedCommands.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next() != CommandType.Availability.ENABLED) {
                iterator.remove();
            }
        }
        if (allowedCommands.isEmpty()) {
            Toast.makeText(activity, 2131689911,
                    Toast.LENGTH_SHORT).show();
        } else {
            Set archives = new HashSet();
            List<ItemPath> pendingPaths;

            // Counts the checked folders and files for the drag shadow, and collects the checked
            // archives for the drop target.
            if (selectionMode) {
                SparseBooleanArray checked = viewManager.getCheckedPositions();

                folderCount = 0;
                fileCount = 0;
                for (int i = 0; i < checked.size(); i++) {
                    if (!checked.valueAt(i)) {
                        continue;
                    }
                    int itemPosition = checked.keyAt(i);
                    ItemInfo item = directoryElements.getItems().get(itemPosition);

                    if (BrowserViewManager.isArchive(item)) {
                        archives.add(item.getItemPath());
                    }
                    if (item.isDirectory()) {
                        folderCount++;
                    } else {
                        fileCount++;
                    }
                }
                pendingPaths = getSelectedPaths();
            } else {
                ItemInfo item = directoryElements.getItems().get(position);

                if (BrowserViewManager.isArchive(item)) {
                    archives.add(item.getItemPath());
                }
                if (item.isDirectory()) {
                    folderCount = 1;
                    fileCount = 0;
                } else {
                    folderCount = 0;
                    fileCount = 1;
                }
                pendingPaths = Arrays.asList(item.getItemPath());
            }
            // A single item shows its own icon and name; in selection mode a count of one can only
            // be the pressed item, because pressing an unchecked item clears the others first.
            // Larger counts show the file and folder totals.
            DragShadow dragShadow = (fileCount + folderCount) == 1
                    ? DragShadow.forView(icon,
                            directoryElements.getItems().get(position).getName())
                            : DragShadow.forCounts(activity, fileCount, folderCount);
            Queue<ClipData.Item> pathItems = new LinkedList<ClipData.Item>();

            for (ItemPath path : pendingPaths) {
                pathItems.add(new ClipData.Item(path.toUri()));
            }
            // ClipData takes its first item in the constructor, so the first URI is removed from
            // the queue here and the rest are appended after.
            clipData = new ClipData("Files",
                    new String[] {ClipDescription.MIMETYPE_TEXT_URILIST},
                    pathItems.remove());
            while (!pathItems.isEmpty()) {
                clipData.addItem(pathItems.remove());
            }

            // The local state travels with the drag: the source folder, the archives being dragged
            // and the commands (CUT, COPY) a drop may use.
            BrowserViewManager.DragInfo dragInfo =
                    new BrowserViewManager.DragInfo(currentPath, archives,
                            allowedCommands.keySet());
            viewManager.getListView().startDrag(clipData,
                    dragShadow, dragInfo, 0);
        }

        // True even when only the toast was shown, so the long press is treated as consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Maps the clicked view to its command (short-press variant); views with no command are
        // ignored.
        final CommandType type = CommandType.fromView(view, false);

        if (type != null) {
            logAction("button", type);
            dispatchCommand(type, view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final CommandType type = CommandType.fromView(view, true);
        final boolean result = type != null;

        if (result) {
            logAction("button_long", type);
            dispatchCommand(type, view);
        }
        return result;
    }

    /**
     * Builds the command for a panel button. Commands without an icon carry no paths.
     * PICK_SELECTED_FILE outside an archive carries the current folder, which is how a folder is
     * picked. Every other command takes the checked paths, and outside selection mode the call is
     * logged and dropped.
     */
    private void dispatchCommand(CommandType type, View anchor) {
        Command command;
        if (!type.hasIcon()) {
            command = new Command(type);
        } else if (!isInArchive() && type == CommandType.PICK_SELECTED_FILE) {
            command = new ItemsCommand(type, currentPath);
        } else {
            List items;

            try {
                items = getSelectedPaths();
            } catch (IllegalStateException e) {
                ExceptionReporter.logException(activity,
                        "Not in multiselect mode when command " + type
                                + " received",
                                e);
                return;
            }
            command = new ItemsCommand(type, items);
        }
        executeCommand(command, anchor);
    }

    /**
     * @return the list of selected paths; only non-empty if the directory has
     *         been loaded
     */
    private List getSelectedPaths() {
        // Returns an empty list while loading, so commands never refer to positions of a list that
        // is being replaced.
        if (!selectionMode) {
            throw new IllegalStateException(
                    "Can only be called in multiselect mode");
        }
        final List items;

        if (isLoading()) {
            items = Collections.emptyList();
        } else {
            SparseBooleanArray checked = viewManager.getCheckedPositions();
            items = new ArrayList();
    
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    items.add(directoryElements.getItems().get(position).getItemPath());
                }
            }
        }
        return items;
    }

    /**
     * Executes a command.
     */
    void executeCommand(Command command, final View anchor) {
        Intent intent;

        // Commands can still arrive from dialogs or posted callbacks after onDestroy; they are
        // ignored.
        if (destroyed) {
            return;
        }

        drawerLayout.closeDrawers();
        CommandType type = command.getType();
        // Commands that need an editable folder are refused with a toast when the TaskFragment
        // reports the current path as usable and no root shell is available. ARCHIVE is exempt: in
        // pasteIntoArchive the same isPathUsable test sends archive creation through the system
        // document picker instead.
        if (type != CommandType.ARCHIVE
                && type.getConditions().contains(
                        CommandType.Condition.NOT_IN_UNEDITABLE_FOLDER)
                && taskFragment != null
                && taskFragment.isPathUsable(currentPath)) {
            if (taskFragment.getRootShell() == null) {
                Toast.makeText(activity,
                        2131689909,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        switch (type) {
        case COPY:
        case CUT:
            if (clipboard == null) {
                throw new IllegalStateException(
                        "Can't copy and cut when no clipboard");
            }

            ItemsCommand itemsCommand = (ItemsCommand) command;
            // Cutting every entry at an archive root first asks for confirmation with the deletion
            // dialog; on confirmation, onConfirmed performs the cut.
            if (canDeleteInArchive(itemsCommand)) {
                DialogConfirmation.newInstance(this,
                        getString(2131689615),
                        2131689595,
                        2131689599,
                        command).show(getFragmentManager(),
                                "DeletionFragment");
            } else {
                cutItems(itemsCommand);
            }
            break;
        case UP:
            goUp();
            break;
        case UP_CHOICE:
            // Builds the ancestor list, nearest first: the parents inside the archive, then the
            // folders above the archive file (or above the current folder), ending at the root
            // shown as "/".
            if (currentPath == null) {
                return;
            }

            final List paths = new ArrayList();
            final List names = new ArrayList();
            final List icons = new ArrayList();
            FilePath lastPath;
            if (currentPath instanceof ArchiveItemPath) {
                if (archiveFile == null) {
                    break;
                }

                final ArchiveItemPath itemPath =
                        (ArchiveItemPath) currentPath;
                lastPath = itemPath.asFilePath();

                for (ArchiveItemPath path =
                        itemPath.getParent(archiveFile); path != null; path =
                                path.getParent(archiveFile)) {
                    paths.add(path);
                    // The archive root has an empty internal path, so it is listed under the
                    // archive file's name with its own icon.
                    if (path.getName().isEmpty()) {
                        names.add(lastPath.getName());
                        icons.add(2130837699);
                    } else {
                        names.add(path.getName());
                        icons.add(2130837702);
                    }
                }
            } else {
                assert currentPath instanceof FilePath;
                lastPath = (FilePath) currentPath;
            }

            for (FilePath path = lastPath.getParent(); path != null; path =
                    path.getParent()) {
                paths.add(path);

                String pathName = path.getName();
                if (pathName.isEmpty()) {
                    pathName = "/";
                }
                names.add(pathName);
                icons.add(2130837702);
            }

            // The drawer opens only when there is at least one ancestor; it is unlocked so it can
            // be swiped shut, and the drawer listener locks it again on close.
            if (!paths.isEmpty()) {
                final BaseAdapter adapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return paths.size();
                    }
                    @Override
                    public Object getItem(int position) {
                        return paths.get(position);
                    }
                    @Override
                    public long getItemId(int position) {
                        return position;
                    }
                    @Override
                    public View getView(int position, View convertView,
                            ViewGroup parent) {
                        TextView dropDownItem;
                        // Reuses a recycled TextView when the list offers one.
                        if (convertView instanceof TextView) {
                            dropDownItem = (TextView) convertView;
                        } else {
                            dropDownItem = (TextView) LayoutInflater.from(activity).inflate(
                                    android.R.layout.simple_list_item_1, parent, false);
                        }
                        dropDownItem.setText((String) names.get(position));
                        dropDownItem.setCompoundDrawablesWithIntrinsicBounds(
                                (Integer) icons.get(position), 0, 0, 0);
                        return dropDownItem;
                    }
                };
                drawerList.setAdapter(adapter);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.openDrawer(panelPosition.gravity);
            }
            break;
        case REFRESH:
            reloadContent();
            break;
        case HOME:
            if (homePath != null) {
                navigateTo(homePath);
            }
            break;
        case SET_AS_HOME:
            if (!isInArchive() && currentPath != null) {
                DialogSetHomeFolder.newInstance(currentPath.asFilePath(),
                        panelPosition).show(getFragmentManager(),
                                "HomeDirFragment");
            }
            break;
        // Turns the clipboard's COPY or CUT into PASTE_COPY or PASTE_CUT aimed at the current
        // folder, and runs that command through executeCommand again.
        case PASTE_FROM_CLIPBOARD:
            if (clipboard == null) {
                throw new IllegalStateException(
                        "Can't paste when no clipboard");
            }
            final ItemsCommand clipboardCommand = clipboard.getCommand();
            final CommandType newType;
            switch (clipboardCommand.getType()) {
            case COPY:
                newType = CommandType.PASTE_COPY;
                break;
            case CUT:
                newType = CommandType.PASTE_CUT;
                break;
            default:
                throw new AssertionError("Unknown copying command: "
                        + clipboardCommand.getType());
            }

            executeCommand(new PasteCommand(newType,
                    clipboardCommand.getPaths(), currentPath), anchor);
            break;
        case PASTE_CUT:
        case PASTE_COPY:
            // Nothing is pasted into a read-only archive.
            if (archiveFile != null && archiveFile.isReadOnly()) {
                break;
            }

            PasteCommand pasteCommand = (PasteCommand) command;
            ItemPath resultPath = pasteCommand.getPath();

            // Only a target inside an archive has an archive type; a plain folder gets the plain
            // paste, whatever its name.
            ArchiveType archiveType = resultPath instanceof ArchiveItemPath
                    ? CompoundArchiveType.typeForFileName(resultPath.asFilePath().getName())
                    : null;
            // Archive types with packing options first ask for them in a dialog that receives this
            // fragment, the paste command and the target; other targets paste at once, provided no
            // task is running.
            if (archiveType != null && archiveType.hasPackingOptions()) {
                DialogArchiveParams.newInstance(this,
                        archiveType, pasteCommand,
                        (ArchiveItemPath) resultPath)
                        .show(getFragmentManager(), "ArchiveParamsFragment");
            } else if (checkNotBusy()) {
                List items = pasteCommand.getPaths();
                // After a cut is pasted, selection mode is left; wrapListener also reloads the
                // folder when it cannot be watched.
                TaskCompletionListener cutListener =
                        type == CommandType.PASTE_CUT
                                ? new TaskCompletionListener() {
                                    @Override
                                    public void onTaskCompleted(
                                            boolean successOrUserCancelled, TaskResult result) {
                                        setSelectionMode(false, null);
                                }
                        } : null;
                taskFragment.moveItems(items, resultPath, null,
                        pasteCommand.isCopy(), wrapListener(cutListener));
            }
            break;
        case NEW_FOLDER:
            // Without a known current folder there is nowhere to create the folder, so only a
            // toast is shown.
            if (currentPath == null) {
                Toast.makeText(activity,
                        2131689715,
                        Toast.LENGTH_SHORT).show();
            } else {
                DialogNewName folderName =
                        DialogNewName.newInstance(command,
                                2131689632, null, currentPath);
                folderName.setTargetFragment(this, 0);
                folderName.show(getFragmentManager(), "NewFolderFragment");
            }

            break;
        case SELECT:
            setSelectionMode(true, anchor);
            break;
        case CANCEL:
            setSelectionMode(false, anchor);
            break;
        case SELECT_ALL:
            // Entering selection mode first makes the panel show the operations row before all
            // items are checked.
            if (!selectionMode) {
            	setSelectionMode(true, null);
            }
            viewManager.setAllItemsChecked(true);
            updatePanelCommands();
            break;
        case SELECT_BY_TYPE:
            // Item 0 selects everything; item n selects the types at selectableItemTypes index n -
            // 1. For example, item 3 is index 2, IMAGE, and checks every row whose type is IMAGE.
            PopupMenu typesMenu = new PopupMenu(activity, anchor);
            final Menu menu = typesMenu.getMenu();
            int id = 0;

            menu.add(0, id++, 0, 2131689897);
            for (ItemType itemType : selectableItemTypes) {
                menu.add(0, id++, 0, itemType.titleId);
            }
            typesMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!selectionMode) {
                        setSelectionMode(true, anchor);
                    }
                    int itemId = item.getItemId();
                    if (itemId == 0) {
                        viewManager.setAllItemsChecked(true);
                    } else if (!isLoading()) {
                        ItemType selectedType = selectableItemTypes.get(itemId - 1);
                        List elements = directoryElements.getItems();
                        for (int i = 0; i < elements.size(); i++) {
                            if (ItemType.typeOf((ItemInfo) elements.get(i)) == selectedType) {
                                viewManager.setItemChecked(i, true);
                            }
                        }
                    }
                    updatePanelCommands();
                    return true;
                }
            });
            typesMenu.show();
            break;
        case OPEN:
            ItemsCommand normalItemCommand = (ItemsCommand) command;
            // The MIME type comes from the file name; unknown types show a toast. Files inside an
            // archive are first unpacked to the cache by runFileTask.
            final String mimeType =
                    ItemType.mimeTypeOf(normalItemCommand.getFirstPath()
                            .getName());
            if (mimeType == null) {
                Toast.makeText(activity, 2131689718,
                        Toast.LENGTH_SHORT).show();
            } else {
                runFileTask(normalItemCommand, new FileTask() {
                    @Override
                    protected void onFilesReady(List files) {
                        if (!files.isEmpty()) {
                            viewFile((FilePath) files.get(0), mimeType);
                        }
                    }
                });
            }
            break;
        case OPEN_AS_TEXT:
        case OPEN_AS_IMAGE:
        case OPEN_AS_AUDIO:
        case OPEN_AS_VIDEO:
            // Uses the wildcard MIME type of the chosen "open as" command, so the viewer is picked
            // by kind rather than by exact type.
            final String mimeTypeSpec = (String) openMimeTypes.get(type);
            runFileTask((ItemsCommand) command, new FileTask() {
                @Override
                protected void onFilesReady(List files) {
                    if (!files.isEmpty()) {
                        viewFile((FilePath) files.get(0), mimeTypeSpec);
                    }
                }
            });
            break;
        case OPEN_AS_ARCHIVE:
            // Only a regular file with a recognised archive extension is opened as an archive.
            if (!isInArchive()) {
                FilePath filePath =
                        (FilePath) ((ItemsCommand) command)
                                .getFirstPath();
                if (SimpleArchiveType.fromExtension(filePath.getName()) != null) {
                    navigateTo(filePath.asArchivePath());
                }
            }
            break;
        case OPEN_IN_OTHER_TAB:
            ItemsCommand itemCommand = (ItemsCommand) command;
            // Opens the path in the panel on the opposite side; this relies on the host being
            // PowerGraspActivity.
            Position otherPanel =
                    panelPosition == Position.LEFT
                            ? Position.RIGHT : Position.LEFT;
            ((PowerGraspActivity) activity).openPath(itemCommand.getFirstPath(),
                    otherPanel);
            break;
        case UNPACK_TO_CURRENT_FOLDER:
        case UNPACK_TO_NEW_FOLDER:
            // Unpacking works only on archive files seen from a regular folder;
            // UNPACK_TO_NEW_FOLDER targets a subfolder named after the archive without its
            // extension.
            if (isInArchive()) {
                break;
            }

            FilePath unpackSource =
                    (FilePath) ((ItemsCommand) command).getFirstPath();
            FilePath targetFolder = (FilePath) currentPath;

            if (type == CommandType.UNPACK_TO_NEW_FOLDER) {
                targetFolder =
                        targetFolder.appendPath(CompoundArchiveType
                                .stripArchiveExtension(unpackSource.getName()));
            }
            if (checkNotBusy()) {
                taskFragment.unpackArchive(unpackSource, targetFolder,
                        wrapListener((TaskCompletionListener) null));
            }
            break;
        case RENAME:
            DialogNewName renamingDialog = DialogNewName.newInstance(command, 
                    2131689642,
                    ((ItemsCommand) command).getFirstPath().getName());
            renamingDialog.setTargetFragment(this, 0);
            renamingDialog.show(getFragmentManager(), "RenamingFragment");
            break;
        case DELETE:
            // Deleting every entry at an archive root uses its own confirmation message; the
            // command travels in the dialog and comes back through onConfirmed.
            final int messageId =
                    canDeleteInArchive((ItemsCommand) command)
                    ? 2131689615
                            : 2131689616;
            DialogConfirmation.newInstance(this, getString(messageId),
                    2131689596,
                    2131689599,
                    command).show(getFragmentManager(), "DeletionFragment");
            break;
        case TO_DESKTOP:
            // Sends the launcher's install-shortcut broadcast; the shortcut views the item's URI
            // with ACTION_VIEW.
            intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

            ItemPath selectedPath =
                    ((ItemsCommand) command).getFirstPath();

            intent.putExtra("android.intent.extra.shortcut.INTENT", new Intent(
                    Intent.ACTION_VIEW, selectedPath.toUri()));
            final Parcelable shortcutIcon;

            ItemSnapshot selectedItem =
                    (ItemSnapshot) directoryElements.getSnapshotsByKey().get(selectedPath);
            // Only file snapshots get a shortcut; folders and items not found among the loaded
            // snapshots send nothing. The icon is the thumbnail when the type has one and the
            // retriever supplies it, otherwise the type's icon resource.
            if (selectedItem instanceof FileSnapshot) {
                ItemType itemType = ItemType.typeOf(selectedItem);

                if (itemType.hasThumbnail && iconsRetriever != null) {
                    shortcutIcon = iconsRetriever
                            .getThumbnail(((FileSnapshot) selectedItem).toFile());
                } else {
                    shortcutIcon = null;
                }

                if (shortcutIcon != null) {
                    intent.putExtra("android.intent.extra.shortcut.ICON",
                            shortcutIcon);
                } else {
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                            Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(),
                                    itemType.iconId));
                }
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        selectedItem.getName());

                activity.sendBroadcast(intent);
            }

            break;
        case SHARE:
            runFileTask((ItemsCommand) command, new FileTask() {
                @Override
                protected void onFilesReady(List files) {
                    if (files.isEmpty()) {
                        return;
                    }
                    FilePath file = (FilePath) files.get(0);
                    String shareType = ItemType.mimeTypeOf(file.getName());
                    activity.startActivity(new Intent().setAction(Intent.ACTION_SEND).setType(
                            shareType == null ? "*/*" : shareType).putExtra(Intent.EXTRA_STREAM,
                            file.toUri()));
                }
            });
            break;
        case PROPERTIES:
            // Archive entries need both a loaded snapshot and an entry in the open archive; if
            // either is missing, no dialog is shown.
            ItemPath path = ((ItemsCommand) command).getFirstPath();

            final DialogProperties dialog;
            if (path instanceof ArchiveItemPath) {
                if (getSnapshot(path) == null) {
                    break;
                }

                final String itemName = ((ArchiveItemPath) path).getPath();
                final ArchiveItem item;

                if (archiveFile == null || !archiveFile.exists(itemName)) {
                    break;
                }
                item = archiveFile.getItem(itemName);
                dialog = DialogProperties.newInstance(path,
                        new DialogProperties.DescriptionBuilder(
                                activity).describe(item));
            } else {
                assert path instanceof FilePath;
                dialog = DialogProperties.newInstance((FilePath)path);
            }

            dialog.show(getFragmentManager(), "PropertiesFragment");

            break;
        case ARCHIVE_COMMENT:
            // The comment dialog lets the user edit only when the archive is not read-only; format
            // and data errors are logged and shown to the user.
            try {
                String comment = archiveFile.getComment();
                boolean editable = !archiveFile.isReadOnly();

                DialogComment.newInstance(this, currentPath.asFilePath(),
                        comment, editable).show(getFragmentManager(),
                                "ArchiveCommentFragment");
            } catch (UnsupportedFormatException e) {
                ExceptionReporter.logAndShowError(activity,
                        "Exception while showing archive comment", e);
            } catch (InvalidCompressedDataException e) {
                ExceptionReporter.logAndShowError(activity,
                        "Exception while showing archive comment", e);
            }

            break;
        case ARCHIVE:
            // Archives can be created only from a regular folder. The suggested name is the item's
            // name for one item, or the parent folder's name for several (null at the root);
            // isDirectory is only checked for a single item.
            if (isInArchive()) {
                break;
            }

            ItemsCommand archivingCommand = (ItemsCommand) command;
            List items = archivingCommand.getPaths();

            FilePath archivePath = (FilePath) items.get(0);
            String requestedName = null;
            boolean isDirectory = false;

            if (items.size() == 1) {
                requestedName = archivePath.getName();
            } else {
                FilePath parent = archivePath.getParent();
                requestedName = parent == null ? null : parent.getName();
            }

            if (items.size() == 1) {
                ItemSnapshot selectedItem2 = getSnapshot(archivePath);
                isDirectory = selectedItem2 != null && selectedItem2.isDirectory();
            }

            DialogNewArchive.newInstance(this,
                    archivingCommand, (FilePath) currentPath, requestedName,
                    isDirectory).show(getFragmentManager(), "NewArchiveFragment");
            break;
        case TOGGLE_PANEL:
            panelSwitcher.setAuxRowVisible(!panelSwitcher.isAuxRowVisible());
            break;
        case PICK_SELECTED_FILE:
            // Returns the chosen path to the FileSelectorActivity; it is refused in NORMAL mode.
            if (mode != Mode.SELECT_FILE && mode != Mode.SELECT_FOLDER) {
                throw new IllegalStateException(
                        "Not in file or folder selection mode");
            }

            ItemPath selectedEntry =
                    ((ItemsCommand) command).getFirstPath();
            ((FileSelectorActivity) activity).returnPath(selectedEntry);
            break;
        default:
            throw new AssertionError("Command not supported: " + command);
        }
    }

    /**
     * Looks the path up through PowerGraspActivity when that is the host, otherwise among this
     * panel's loaded snapshots.
     */
    private ItemSnapshot getSnapshot(
            ItemPath itemPath) {
        return activity instanceof PowerGraspActivity
                ? ((PowerGraspActivity) activity).getSnapshot(itemPath)
                        : (ItemSnapshot) getSnapshots().get(itemPath);
    }

    /**
     * Executes a {@code FileTask}, unpacking to the temporary directory for
     * archives.
     *
     * @param command
     *            the command to execute
     * @param fileTask
     *            the file task
     */
    private void runFileTask(ItemsCommand command, final FileTask fileTask) {
        // Regular files need no preparation, but the callback still goes through an AsyncTask so
        // it runs on the UI thread after the current event, and it is skipped if the fragment has
        // been detached by then. Archive entries are unpacked to a cache subfolder by the
        // TaskFragment, and only when no other task is running.
        ItemPath path = command.getFirstPath();

        if (path instanceof FilePath) {
            List entriesList = command.getPaths();
            new AsyncTask<FilePath, Void, List>() {
                @Override
                protected List doInBackground(FilePath... files) {
                    return Arrays.asList(files);
                }

                @Override
                protected void onPostExecute(List files) {
                    if (getActivity() != null) {
                        fileTask.onFilesReady(files);
                    }
                }
            }.execute((FilePath[]) entriesList.toArray(new FilePath[0]));
            return;
        }

        assert path instanceof ArchiveItemPath;
        File cacheDirectory =
                PowerGraspActivity.getCacheSubdirectory(activity);

        if (cacheDirectory == null) {
            Toast.makeText(activity, 2131689721,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkNotBusy()) {
            List entriesList = command.getPaths();
            taskFragment.unpackToTemp(entriesList, new FilePath(cacheDirectory),
                    wrapListener(new TaskCompletionListener() {
                        @Override
                        public void onTaskCompleted(boolean successOrUserCancelled, TaskResult result) {
                            fileTask.onFilesUnpacked(result);
                        }
                    }));
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. A missing handler and a
     * SecurityException from the handler each produce their own toast instead of a crash.
     */
    private void viewFile(FilePath file, String mimeType) {
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = file.toUri();
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, 2131689682,
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                Toast.makeText(activity, 2131689681,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * @param command command to test the arguments of
     * @return whether all items in this archive will be deleted
     */
    private boolean canDeleteInArchive(ItemsCommand command) {
        // True only when a CUT or DELETE is applied to archive entries at the archive root and
        // covers as many paths as the folder has items, counted with getAllItems; for example, 5
        // of 5 root entries gives true and 4 of 5 gives false.
        return (command.getType() == CommandType.CUT
                || command.getType() == CommandType.DELETE)
                && (isInArchive())
                && ((ArchiveItemPath) currentPath).getPath().isEmpty()
                && directoryElements != null
                && command.getFirstPath() instanceof ArchiveItemPath
                && directoryElements.getAllItems().size() == command.getPaths().size();
    }

    @Override
    public void onConfirmed(String fragmentTag, boolean positiveButton,
            Parcelable data) {
        // Only a positive answer from the deletion dialog acts; the command that waited for it
        // comes back as the Parcelable data.
        if (!positiveButton) {
            return;
        }
        if (fragmentTag.equals("DeletionFragment")) {
            ItemsCommand deletionCommand = (ItemsCommand) data;
            switch (deletionCommand.getType()) {
            case CUT:
                cutItems(deletionCommand);
                break;
            case DELETE:
                deleteItems(deletionCommand);
                break;
            default:
                throw new AssertionError("Command "
                        + deletionCommand.getType()
                        + " is not handled by this callback");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1 comes from the information dialog shown before the document picker: it stores
        // "do not show again" and opens the picker. Request 2 is the picker's answer, whose URI
        // becomes the archive target. Cancelled results are ignored, and any other code is treated
        // as an error.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 1:
            final boolean checked = intent.getBooleanExtra("DoNotShowAgain",
                    false);
            activity.getPreferences(Context.MODE_PRIVATE).edit()
                    .putBoolean("InformationArchiveFilePickerOff", checked).apply();
            launchArchiveFilePicker();
            break;
        case 2: {
            Uri uri = intent == null ? null : intent.getData();

            if (uri != null && pendingArchiveParams != null) {
                startArchiving(pendingArchiveParams.withTarget(uri));
            }
            break;
        }
        default:
            throw new AssertionError("Unhandled request code " + requestCode);
        }
    }

    /**
     * Lets the user choose where to create the new archive.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void launchArchiveFilePicker() {
        // ACTION_CREATE_DOCUMENT lets the user choose the location, with the archive's file name
        // suggested as the title.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, pendingArchiveParams.getFileName());
        intent.setType("*/*");

        startActivityForResult(intent, 2);
    }

    private void cutItems(ItemsCommand command) {
        // Replaces the clipboard command; the clipboard then notifies its observers, so both
        // panels update their paste buttons.
        clipboard.setCommand(command);
        setSelectionMode(false, null);
    }

    private void deleteItems(ItemsCommand command) {
        // The selection is cleared even when the TaskFragment is busy and nothing is deleted.
        if (checkNotBusy()) {
            taskFragment.deleteItems(command.getPaths(),
                    wrapListener((TaskCompletionListener) null));
        }

        setSelectionMode(false, null);
    }

    /**
     * Called when a name has been entered for a new folder or for renaming.
     */
    void onNameEntered(Command command, String newName, ItemPath basePath) {
        // For a new folder the name is created under basePath; for a rename, the command's first
        // path is renamed.
        switch (command.getType()) {
        case NEW_FOLDER:
            createFolderAt(basePath, newName);
            break;
        case RENAME:
            renameItem((ItemsCommand) command, newName);
            break;
        default:
            throw new AssertionError("Invalid command: " + command.getType());
        }
    }

    void createFolder(FilePath basePath, String newName) {
        if (checkNotBusy()) {
            taskFragment.saveArchiveComment(basePath, newName, null);
        }
    }

    private void createFolderAt(ItemPath basePath, String newName) {
        if (checkNotBusy()) {
            taskFragment.createFolder(basePath, newName,
                    wrapListener((TaskCompletionListener) null));
        }
    }

    private void renameItem(ItemsCommand command, String newName) {
        if (checkNotBusy()) {
            ItemPath basePath = command.getFirstPath();
            taskFragment.renameItem(basePath, newName,
                    wrapListener((TaskCompletionListener) null));
        }
    }

    /**
     * Sums File.length over the paths' URI paths in the background and shows the formatted total;
     * a missing file counts as 0 bytes.
     */
    private void computeTotalSize(List items) {
        if (getActivity() != null) {
            new AsyncTask<List, Void, Long>() {
                @Override
                protected Long doInBackground(List... lists) {
                    long total = 0;
                    for (Object item : lists[0]) {
                        total += new File(((ItemPath) item).toUri().getPath()).length();
                    }
                    return total;
                }

                @Override
                protected void onPostExecute(Long total) {
                    if (getActivity() != null) {
                        Toast.makeText(activity, Formatter.formatFileSize(activity, total),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(new List[] {items});
        }
    }

    /**
     * Runs after the packing options have been chosen. Selection mode is left first; a paste moves
     * or copies into the archive with those options, and an archive creation goes either straight
     * to the TaskFragment or through the document picker.
     */
    void pasteIntoArchive(ItemsCommand command, ArchiveType archiveType,
            final ArchiveItemPath targetPath, Map archiveParams) {
        if (checkNotBusy()) {
            setSelectionMode(false, null);

            switch (command.getType()) {
            case PASTE_CUT:
            case PASTE_COPY:
                List items = command.getPaths();
                boolean moveOnly = command.getType() == CommandType.PASTE_COPY;
                TaskCompletionListener cutListener =
                        command.getType() == CommandType.PASTE_CUT
                                ? new TaskCompletionListener() {
                                    @Override
                                    public void onTaskCompleted(boolean successOrUserCancelled, TaskResult result) {
                                        setSelectionMode(false, null);
                                }
                        } : null;
                taskFragment.moveItems(items, targetPath, archiveParams, moveOnly,
                        wrapListener(cutListener));
                break;
            case ARCHIVE:
                ArchiveCreatingParameters parameters =
                        new ArchiveCreatingParameters(command,
                                archiveType, targetPath.asFilePath().toUri(),
                                archiveParams);
                // From KitKat on, when the TaskFragment reports the target as usable, the
                // parameters are kept and the user picks the file through the document picker,
                // after an information dialog (request code 1) unless it was turned off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && taskFragment.isPathUsable(targetPath)) {
                    pendingArchiveParams = parameters;
                    final SharedPreferences prefs =
                            activity.getPreferences(Context.MODE_PRIVATE);

                    if (prefs.getBoolean("InformationArchiveFilePickerOff", false)) {
                        launchArchiveFilePicker();
                    } else {
                        DialogInformation.newInstance(this, 1,
                                2131689725)
                                .show(getFragmentManager(), "InformationArchiveFilePicker");
                    }
                } else {
                    startArchiving(parameters);
                }
                break;
            default:
                throw new AssertionError(
                        "This command can't be used to put files into an archive: "
                                + command);
            }
        }
    }

    /**
     * Creates the archive at the target URI kept in the parameters, from a direct path or from the
     * picker.
     */
    private void startArchiving(ArchiveCreatingParameters parameters) {
        List entries = parameters.command.getPaths();
        taskFragment.createArchive(parameters.archiveType, entries,
                parameters.target, false, parameters.options,
                wrapListener((TaskCompletionListener) null));
    }

    /**
     * Called when the home folder has been updated.
     */
    void refreshHome() {
        // Called after the home folder setting changes, so NOT_IN_HOME_FOLDER is tested against
        // the new value.
        homePath = loadHomePath();
        updatePanelCommands();
    }

    /**
     * @return whether the {@link TaskFragment} is free to perform a new
     *         operation
     */
    private boolean checkNotBusy() {
        // Only one task at a time: a running task blocks the new one and shows a toast.
        if (taskFragment.isTaskRunning()) {
            Toast.makeText(activity, 2131689746,
                    Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Obtains the password for the current archive, either from the
     * {@code TaskFragment} or by asking the user and waiting for the answer.
     * Must not be called from the main thread.
     *
     * @param archivePath path of the archive
     */
    void requestPassword(final FilePath archivePath) {
        // Requests for an archive other than the one shown are ignored. A password already kept by
        // the TaskFragment is used without asking.
        if (!archivePath.equals(currentPath.asFilePath())) {
            return;
        }

        char[] password = taskFragment.getArchivePassword(currentPath.asFilePath());
        if (password != null) {
            synchronized (BrowserFragment.this) {
                passwordChars = password;
            }
            return;
        }

        // The wait below blocks until the user answers, so calling from the main thread would
        // freeze the dialog it is waiting for.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException(
                    "Method was called from the main thread");
        }

        // Resetting clears a barrier broken by an earlier attempt before the dialog is shown.
        passwordBarrier.reset();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogPassword fragment =
                        DialogPassword.newInstance(BrowserFragment.this, archivePath);
                fragment.show(getFragmentManager(), "PasswordFragment");
            }
        });

        boolean interrupted = false;
        try {
            // Waits until onPasswordEntered reaches the same barrier; an interrupt or a broken
            // barrier leaves the archive by going back to the last regular folder in the back
            // stack.
            passwordBarrier.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            interrupted = true;
        } catch (BrokenBarrierException e) {
            ExceptionReporter.logException(activity,
                    "Password barrier was broken", e);
            interrupted = true;
        }

        if (interrupted) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restoreFromBackStack();
                }
            });
        }
    }

    @Override
    public synchronized void onPasswordEntered(FilePath archivePath,
            char[] pass, boolean rememberCheckBox) {
        // The password is stored only if the dialog was for the archive still shown; a previous
        // password is zeroed first. The barrier is always reached so the waiting loader thread is
        // released either way.
        if (archivePath.equals(currentPath.asFilePath())) {
            clearPassword();

            passwordChars = pass;
            rememberPassword = rememberCheckBox;
        }

        try {
            passwordBarrier.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (BrokenBarrierException e) {
            ExceptionReporter.logException(activity,
                    "Password barrier was broken", e);
        }
    }

    synchronized char[] getPassword() {
        return passwordChars;
    }

    /**
     * Clears the current password, zeroing its characters.
     */
    final synchronized void clearPassword() {
        // Zeroes the characters before dropping the reference, so the password does not linger in
        // the array.
        if (passwordChars != null) {
            Arrays.fill(passwordChars, '\0');
            passwordChars = null;
        }
    }

    /**
     * Restores the state of this fragment.
     *
     * @param savedInstanceState
     *            the bundle created by {@link #saveState}
     */
    public void restoreState(Bundle savedInstanceState) {
        // May run before or after onActivityCreated. Before, the restored path waits in
        // pendingPath and the back stack is filled; after, the back stack is replaced and the path
        // is navigated to at once.
        if (savedInstanceState != null) {
            pendingPath = (ItemPath) savedInstanceState.getParcelable("Path");
            pendingSelectedName =
                    savedInstanceState.getString("SelectedElement");
            pendingSelectedPixelPos =
                    savedInstanceState.getInt("SelectedElementPixelPos");
            final Collection savedBackStack =
                    (Collection) savedInstanceState.getSerializable(
                            "BackStack");

            if (savedBackStack != null) {
                if (activityCreated) {
                    backStack.clear();
                }
                backStack.addAll(savedBackStack);
            }

            if (activityCreated && pendingPath != null) {
                navigateTo(pendingPath);
            }
        }
    }

    /**
     * @return a snapshot of this {@code BrowserFragment} state that can be
     *         restored with {@link #restoreState}
     */
    public Bundle saveState() {
        // The scroll position is saved only once the folder has loaded, so a half-loaded list
        // never overwrites it.
        Bundle savedState = new Bundle();

        if (currentPath != null) {
            savedState.putParcelable("Path", currentPath);
        }
        if (!isLoading() && scrolledName != null) {
            savedState.putString("SelectedElement", scrolledName);
            savedState.putInt("SelectedElementPixelPos", scrolledTop);
        }
        if (!backStack.isEmpty()) {
            savedState.putSerializable("BackStack", backStack);
        }

        return savedState;
    }

    @Override
    public void update(Observable observable, Object data) {
        updatePanelCommands();
    }

    /**
     * Called on the UI thread when the directory contents have been loaded.
     *
     * @param elements
     *            the new directory content and properties
     */
    private void onDirectoryLoaded(DirectoryViewElements elements) {
        // Accepts a load result that matches currentPath: records it, picks up its archive and
        // whether it can be watched, and shows the items. A null item list means the load failed;
        // an error message is shown and hasPreviousView is forced false.
        HitBuilders.EventBuilder builder =
                new HitBuilders.EventBuilder().setCategory("filesystem").setAction("load_dir");
        TrackerDimensions.DirectoryType.setDimension(builder, elements);
        tracker.send(builder.build());
        directoryElements = elements;
        archiveFile = elements.getArchive();
        selectedName = null;
        watchable = directoryElements.isRecursive();

        directoryLoaded = true;

        final int emptyMsg;
        final boolean hasPreviousView;

        final boolean error = directoryElements.getItems() == null;
        if (error) {
            emptyMsg = 2131689722;
            hasPreviousView = false;
        } else {
            emptyMsg = 2131689719;
            hasPreviousView = hasLoadedDirectory;
        }

        viewManager.showElements(getActivity(), directoryElements,
                emptyMsg, hasPreviousView);
        // The new rows need icons, asked for right after showElements.
        scheduleIconsRefresh(true);
        hasLoadedDirectory = true;

        updatePanelCommands();
        restorePendingSelection();

        // The load animation runs only when navigate asked for it and animations are on; a reload
        // through reloadContent does not set restoreSelection.
        if (animationsEnabled && restoreSelection) {
            viewManager.startLoadAnimation();
            restoreSelection = false;
        }

        onTraversalEvent(DirectoryTraversalEvent.LOADING_FINISHED);
    }

    /**
     * Updates the loading state and the progress bar.
     *
     * @param event
     *            the event
     */
    private void onTraversalEvent(DirectoryTraversalEvent event) {
        // FULL_LOADING_STARTED drops the shown elements, cancels icon work and starts the timer.
        // VIEWS_LOADING_STARTED (a reload) keeps the elements but marks the folder as loading.
        // LOADING_FINISHED hides the progress bar and sends the load time once.
        final int progressBarState;

        switch (event) {
        case FULL_LOADING_STARTED:
            directoryElements = null;
            iconsInFlight.clear();
            directoryLoaded = false;
            if (iconsRetriever != null) {
                iconsRetriever.cancelAll();
            }
            loadStartMillis = SystemClock.uptimeMillis();
            progressBarState = View.VISIBLE;
            break;
        case VIEWS_LOADING_STARTED:
            iconsInFlight.clear();
            directoryLoaded = false;
            progressBarState = View.VISIBLE;
            break;
        case LOADING_FINISHED:
            directoryLoaded = true;
            progressBarState = View.GONE;
            if (loadStartMillis >= 0) {
                long loadDuration = SystemClock.uptimeMillis() - loadStartMillis;
                HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
                        .setCategory("filesystem").setVariable("load_dir").setValue(loadDuration);
                TrackerDimensions.DirectoryType.setDimension(builder, directoryElements);
                TrackerDimensions.ArchiveLoading.tagFor(builder, directoryElements);
                tracker.send(builder.build());
                loadStartMillis = -1;
            }
            break;
        default:
            throw new AssertionError("Unknown event: " + event);
        }

        progressBar.setVisibility(progressBarState);
    }

    /**
     * Applies the loaded icons, deferring them while the list is scrolling.
     *
     * @param newIcons
     *            the file previews that were loaded
     */
    void applyIconResults(Map newIcons) {
        // Icons arriving while loading are discarded; during a scroll they are held and applied by
        // onScrollStateChanged when the list is idle.
        if (!isLoading()) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                viewManager.updateIcons(newIcons);
            } else {
                deferredAvailability.putAll(newIcons);
            }
        }
    }

    /**
     * @return whether the loaded elements do not belong to the current path
     */
    private boolean isDirectoryStale() {
        return isElementsStale(directoryElements);
    }

    /**
     * @param testsElements
     *            elements to test
     * @return whether the elements do not belong to the current path
     */
    private boolean isElementsStale(DirectoryViewElements testsElements) {
        // Elements are stale when absent, when no path is set, or when they describe a different
        // path than currentPath; loader results for an earlier navigation are dropped this way.
        return testsElements == null
                || currentPath == null
                || !testsElements.getSnapshot().getItemPath().equals(currentPath);
    }

    final boolean isLoading() {
        // True until elements for the current path have arrived and no reload is pending.
        return isDirectoryStale() || !directoryLoaded;
    }

    /**
     * @return whether the current directory does not accept watchers
     */
    private boolean isNotWatchable() {
        return !watchable;
    }

    /**
     * Scrolls to the pending selected item, if any.
     */
    private void restorePendingSelection() {
        // Looks for the first item with the saved name; the pending name is cleared even when no
        // item matches, so it applies to one load only.
        if (isDirectoryStale() || pendingSelectedName == null) {
            return;
        }

        final int index;
        final List elements = directoryElements.getItems();
        
        if (elements == null) {
            index = -1;
        } else {
            int result = -1;
            for (int i = 0; i < elements.size(); i++) {
                if (((ItemInfo) elements.get(i)).getName().equals(pendingSelectedName)) {
                    result = i;
                    break;
                }
            }
            index = result;
        }

        pendingSelectedName = null;
        if (index >= 0) {
            viewManager.scrollToPosition(index, pendingSelectedPixelPos);
        }
    }

    /**
     * Navigates to the parent folder, inside the archive if possible.
     */
    private void goUp() {
        // Inside an archive the parent is looked up in the archive; at its root that gives null,
        // and the folder holding the archive file is used instead.
        ItemPath targetPath = null;

        if (isInArchive() && archiveFile != null) {
            targetPath = ((ArchiveItemPath) currentPath).getParent(archiveFile);
        }
        navigateTo(targetPath == null ? currentPath.asFilePath().getParent()
                : targetPath);
    }

    /**
     * User navigation: a back-stack entry is added and the load animation is played.
     */
    void navigateTo(ItemPath requestedPath) {
        navigate(requestedPath, true, true);
    }

    /**
     * Navigates to a directory or archive.
     *
     * @param newPath
     *            unconverted path to go to
     * @param updateBackStack
     *            whether to update the backstack
     * @param setDefaultSelection
     *            whether to play the load animation when loaded
     */
    private void navigate(ItemPath newPath, boolean updateBackStack,
            boolean setDefaultSelection) {
        // The path is canonicalized first; an IOException is reported with the item's name, and a
        // null result cancels the navigation.
        final ItemPath destinationPath;

        try {
            destinationPath = newPath.canonicalize();
        } catch (IOException e) {
            String errorMessage = activity
                    .getString(2131689717, newPath.getName());
            ExceptionReporter.logAndShowError(activity, errorMessage, e);
            return;
        }
        if (destinationPath == null) {
            return;
        }

        if (destroyed) {
            return;
        }

        // Selection always ends on navigation, since positions refer to the old list.
        setSelectionMode(false, null);
        // The folder being left is pushed only when it differs from the destination; its selected
        // item is kept only if it had finished loading.
        if (updateBackStack && currentPath != null
                && !destinationPath.equals(currentPath)) {
            Bundle pathEntry = new Bundle();
            pathEntry.putParcelable("Path", currentPath);

            if (!isLoading()) {
                pathEntry.putString("SelectedElement", selectedName);
                pathEntry.putInt("SelectedElementPixelPos", selectedTop);
            }

            backStack.addFirst(pathEntry);
            pendingSelectedName = null;
        }
        hasLoadedDirectory = false;
        // Loading starts before currentPath changes, so isLoading is already true when the path
        // switches.
        onTraversalEvent(DirectoryTraversalEvent.FULL_LOADING_STARTED);
        restoreSelection = setDefaultSelection;
        updatePanelCommands();

        if (destinationPath instanceof FilePath) {
            currentPath = destinationPath;
            taskFragment.setArchiveUser(this, null);
            pathLabel.setText(currentPath.asFilePath().getDisplayPath(activity));
            updatePanelCommands();
            final FilePath newRealPath = (FilePath) destinationPath;

            // A regular folder closes any archive loader and restarts loader 0 with a new
            // RegularDirectoryLoader for the destination.
            getLoaderManager().destroyLoader(1);
            getLoaderManager().restartLoader(0,
                    null, new LoaderManager.LoaderCallbacks() {
                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    return new RegularDirectoryLoader(activity, rootShell, 
                    		newRealPath, showHiddenFiles);
                }
                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    DirectoryViewElements elements = (DirectoryViewElements) data;
                    // A result still counts only if it matches the current path at delivery time.
                    if (!isElementsStale(elements)) {
                        onDirectoryLoaded(elements);
                    }
                }
                @Override
                public void onLoaderReset(Loader loader) {
                }
            });
        } else {
            assert destinationPath instanceof 
                ArchiveItemPath;

            // Only archives with a recognised extension are opened; otherwise a toast is shown and
            // loading is marked finished without changing currentPath.
            if (SimpleArchiveType
                    .fromExtension(destinationPath.asFilePath().getName()) != null) {
                currentPath = destinationPath;
                final ArchiveItemPath itemPath =
                        (ArchiveItemPath) destinationPath;
                taskFragment.setArchiveUser(this, destinationPath.asFilePath());
                final String internalPath = itemPath.getPath();

                // The label is the archive file's name, followed by ": " and the internal path
                // when not at the root; for example "a.zip: docs/img".
                final StringBuilder builder = new StringBuilder(
                        destinationPath.asFilePath().getName());
                if (internalPath.length() != 0) {
                    builder.append(": ").append(internalPath);
                }
                pathLabel.setText(builder.toString());

                updatePanelCommands();

                loadArchive(itemPath);
            } else {
                Toast.makeText(activity, 2131689718,
                        Toast.LENGTH_SHORT).show();
                onTraversalEvent(DirectoryTraversalEvent.LOADING_FINISHED);
            }
        }
    }

    /**
     * Starts loading the contents of an archive folder.
     *
     * @param archivePath
     *            the archive path to which to navigate
     */
    private void loadArchive(final ArchiveItemPath archivePath) {
        // Does nothing after detach. Loader 0 is destroyed; an existing loader 1 is pointed at the
        // new folder, otherwise loader 1 is created with this fragment and the activity's private
        // preferences.
        if (getActivity() == null) {
            return;
        }
        getLoaderManager().destroyLoader(0);

        final ArchiveLoader loader =
                (ArchiveLoader) getLoaderManager().getLoader(1);
        if (loader != null) {
            loader.setItemPath(archivePath);
        } else {
            getLoaderManager().initLoader(1, null,
                    new LoaderManager.LoaderCallbacks() {
                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    ArchiveLoader archiveLoader = new ArchiveLoader(activity,
                            BrowserFragment.this, activity.getPreferences(Context.MODE_PRIVATE));
                    archiveLoader.setItemPath(archivePath);
                    return archiveLoader;
                }
                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    DirectoryViewElements elements = (DirectoryViewElements) data;
                    if (!isElementsStale(elements)) {
                        onDirectoryLoaded(elements);
                    }
                }
                @Override
                public void onLoaderReset(Loader loader) {
                }
            });
        }
    }

    /**
     * Navigates to the most recent regular folder of the back stack, or to
     * the folder containing the current archive if there is none.
     */
    final void restoreFromBackStack() {
        // Pops entries until one holds a regular folder, discarding archive entries on the way,
        // and navigates there without a new entry and without animation. With no such entry, the
        // folder holding the current archive is used.
        while (!backStack.isEmpty()) {
            final Bundle pathEntry = (Bundle) backStack.removeFirst();

            final ItemPath potentialParentPath =
                    (ItemPath) pathEntry.getParcelable("Path");
            if (potentialParentPath instanceof FilePath) {
                pendingSelectedName = pathEntry.getString("SelectedElement");
                pendingSelectedPixelPos = pathEntry.getInt("SelectedElementPixelPos");
                navigate(potentialParentPath, false, false);
                return;
            }
        }

        navigate(currentPath.asFilePath().getParent(), false, false);
    }

    /**
     * Reloads the current folder contents.
     */
    void reloadContent() {
        // Reloads through the active loader: loader 1 inside an archive, loader 0 otherwise. The
        // shown items stay while reloading, and nothing happens if that loader does not exist.
        final LoaderManager loaderManager = getLoaderManager();
        final Loader loader;

        if (isInArchive()) {
            loader = loaderManager.getLoader(1);
        } else {
            loader = loaderManager.getLoader(0);
        }

        if (loader != null) {
            onTraversalEvent(DirectoryTraversalEvent.VIEWS_LOADING_STARTED);
            loader.onContentChanged();
        }
    }

    /**
     * Wraps a {@code TaskCompletionListener} to reload the folder contents
     * afterwards when the current folder can't be watched.
     *
     * @param listener
     *            listener to wrap, possibly {@code null}
     * @return the wrapped listener
     */
    TaskCompletionListener wrapListener(
            final TaskCompletionListener listener) {
        // A watchable folder returns the listener unchanged, possibly null; otherwise the wrapper
        // calls it and then reloads the folder, since no watcher will report the change.
        return isNotWatchable()
            ? new TaskCompletionListener() {
                @Override
                public void onTaskCompleted(boolean successOrUserCancelled, TaskResult result) {
                    if (listener != null) {
                        listener.onTaskCompleted(successOrUserCancelled, result);
                    }

                    reloadContent();
                }
            }
            : listener;
    }

    /**
     * @return whether the file of the given path is accessible
     */
    private static boolean isAccessible(ItemPath path,
             RootShell rootShell) {
        // For an archive path the archive file itself is checked; the root shell, if any, is
        // handed to FileItem for the check.
        return isValid(FileItem.fromFilePath(path.asFilePath(), rootShell));
    }

    /**
     * @param file
     *            the {@code FileItem} to test
     * @return whether {@code file} is accessible
     */
    private static boolean isValid(FileItem file) {
        return file.exists();
    }

    /**
     * Displays a "file not found" Toast.
     *
     * @param notFoundItem
     *            formatted on the toast
     */
    private void showNotFound(ItemPath notFoundItem) {
        // The message is formatted with the path's string form.
        final String notFoundMessage =
                getString(2131689720, notFoundItem);
        Toast.makeText(activity, notFoundMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * @return whether this fragment shows an archive
     */
    final boolean isInArchive() {
        // Depends only on the type of currentPath, so it is true from the moment navigate sets an
        // archive path, before the archive has loaded.
        return currentPath instanceof ArchiveItemPath;
    }

    /**
     * @return whether the backstack is empty
     */
    public boolean isBackStackEmpty() {
        return backStack.isEmpty();
    }

    public DirectoryViewElements getDirectoryElements() {
        return directoryElements;
    }

    /**
     * @return a map of file snapshots in the current directory; empty map if
     *         there isn't one
     */
    public Map getSnapshots() {
        // An immutable empty map is returned while a full load is in progress.
        Map result = Collections.emptyMap();
        return directoryElements != null ? directoryElements.getSnapshotsByKey()
                : result;
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(panelPosition.gravity);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public void popBackStack() {
        // pollFirst returns null on an empty stack, in which case nothing happens; otherwise the
        // saved selection is restored after navigating back without adding a new entry.
        final Bundle currentEntry = (Bundle) backStack.pollFirst();
        if (currentEntry != null) {
            pendingSelectedName = currentEntry.getString("SelectedElement");
            pendingSelectedPixelPos = currentEntry.getInt("SelectedElementPixelPos");
            navigate((ItemPath) currentEntry.getParcelable("Path"), false, true);
        }
    }

    /**
     * @return the shown files that can have a thumbnail, from the first to the last visible one
     */
    private List<FileSnapshot> visibleFiles() {
        // Walks the rows from the first to the last visible position, bounded by the item count,
        // and keeps only file snapshots whose type has a thumbnail; it is empty while loading or
        // when loading failed.
        final List<FileSnapshot> files = new ArrayList<FileSnapshot>();
        final AbsListView listView = viewManager.getListView();
        if (!isLoading() && directoryElements.getItems() != null) {
            for (int i = Math.max(0, listView.getFirstVisiblePosition());
                    i <= listView.getLastVisiblePosition()
                    && i < directoryElements.getItems().size(); i++) {
                if (directoryElements.getItems().get(i) instanceof FileSnapshot
                        && ItemType.typeOf(directoryElements.getItems().get(i)).hasThumbnail) {
                    files.add((FileSnapshot) directoryElements.getItems().get(i));
                }
            }
        }
        return files;
    }

    private void logAction(String method, CommandType type) {
        // The label is the command's enum name, or none; the directory dimension is added only
        // when the elements match the current path.
        HitBuilders.EventBuilder builder =
                new HitBuilders.EventBuilder().setCategory("ui").setAction(method).setLabel(
                        type == null ? null : type.name());
        if (!isDirectoryStale()) {
            TrackerDimensions.DirectoryType.setDimension(builder, directoryElements);
        }
        tracker.send(builder.build());
    }

    /**
     * The left or the right panel: the side its drawer opens from and its home folder setting.
     */
    public enum Position {
        /**
         * The drawer gravity and the preference key for each side's home folder.
         */
        LEFT(Gravity.LEFT, R.string.preference_browse_home_internal_key),
        RIGHT(Gravity.RIGHT, R.string.preference_browse_home_external_key);

        final int gravity;
        final int keyResId;

        Position(int gravity, int keyResId) {
            this.gravity = gravity;
            this.keyResId = keyResId;
        }

        /** @param index value of the layout attribute "position" (left 0, right 1) */
        static Position fromIndex(int index) {
            // Indexes the constants directly, so any value other than 0 or 1 throws
            // ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    /** Browsing, or picking a file or a folder for FileSelectorActivity. */
    public enum Mode {
        /**
         * Chosen by the "Mode" argument in onCreate; the selection modes require a
         * FileSelectorActivity host.
         */
        NORMAL, SELECT_FILE, SELECT_FOLDER
    }
}
