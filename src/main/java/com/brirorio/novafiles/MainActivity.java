/*
 * Runs a one-screen file manager whose views are all built in code. Folder listings, size scans,
 * searches, thumbnails and file writes run on a pool of four threads, and each posts its result
 * back to the main thread. There the result replaces the shared entries list that the list adapter
 * draws. Tabs hold either a folder or a saved search. Selection, the pending copy or move and a
 * per-path folder-size cache are fields that most actions read and reset, and each successful
 * write ends by clearing that cache and reloading the current folder. Storage-permission checks
 * decide whether listings and sizes can be trusted, and a consent check must pass before a banner
 * ad is requested.
 */
package com.brirorio.novafiles;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pool workers write only two fields, the size cache and the in-flight set, so those two are
 * concurrent collections. All other fields change on the main thread, inside posted callbacks or
 * UI listeners.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult, so the result can be told apart from other permission requests.
     */
    private static final int REQUEST_STORAGE = 710;
    /**
     * Name of the trash folder created under trashDir's base. Its leading dot makes File.isHidden
     * report it as hidden on Android, so fileComparator sorts it after the visible items of its
     * folder.
     */
    private static final String TRASH_FOLDER = ".PxlFilesTrash";

    /**
     * Palette shared by the view builders below. Folder, image, media and document colors, and the
     * coral and blue accents for search and folder tabs, are all picked from these constants.
     */
    private static final int COLOR_BG = Color.rgb(250, 251, 252);
    private static final int COLOR_SURFACE = Color.WHITE;
    private static final int COLOR_INK = Color.rgb(18, 35, 46);
    private static final int COLOR_INK_SOFT = Color.rgb(76, 93, 102);
    private static final int COLOR_MUTED = Color.rgb(112, 128, 134);
    private static final int COLOR_LINE = Color.rgb(216, 224, 230);
    private static final int COLOR_MINT = Color.rgb(0, 166, 118);
    private static final int COLOR_CORAL = Color.rgb(255, 107, 74);
    private static final int COLOR_GOLD = Color.rgb(255, 183, 3);
    private static final int COLOR_BLUE = Color.rgb(35, 110, 180);

    /**
     * Workers post through this handler to touch views, because views may only be changed on the
     * main looper's thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Listing, size scans, search, previews, copies, deletes and duplicate scans all share these
     * four threads. A fifth task waits in the queue until a thread frees up, so four long copies
     * can delay a folder listing.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    /**
     * Maps a folder's absolute path to its scanned totals. Entries stay until clear() is called,
     * which happens after every successful write and when All files access is newly granted,
     * because cached totals would then be stale.
     */
    private final Map<String, FolderStats> folderStatsCache = new ConcurrentHashMap<>();
    /**
     * Absolute paths whose size scan is queued or running. queueFolderStats checks it so a folder
     * bound by several rows, or rebound while scrolling, is scanned only once at a time.
     */
    private final Set<String> statsInFlight = Collections.synchronizedSet(new HashSet<>());
    /**
     * Rows currently shown, in adapter order. Only main-thread callbacks replace the contents
     * wholesale, so an adapter position always indexes the list the ListView was last told about.
     */
    private final ArrayList<FileEntry> entries = new ArrayList<>();
    /**
     * Open tabs, indexed by activeTab. activeTabState and closeTab keep at least one tab in this
     * list.
     */
    private final ArrayList<TabState> tabs = new ArrayList<>();

    private LinearLayout root;
    private LinearLayout tabRow;
    private LinearLayout crumbRow;
    private TextView titleText;
    private TextView subtitleText;
    private TextView statusText;
    private TextView pathText;
    private ListView listView;
    private ProgressBar busy;
    private ProgressBar storageBar;
    private HorizontalScrollView actionScroll;
    private TextView pendingText;
    private Button pasteButton;
    private Button permissionButton;
    private Button moveSelectionButton;
    private Button deleteSelectionButton;
    private Button cancelPasteButton;
    private LinearLayout previewPanel;
    private ImageView previewImage;
    private TextView selectedName;
    private TextView selectedMeta;
    private Button containingButton;
    private FrameLayout adContainer;
    private AdView bannerAd;
    private ConsentInformation consentInformation;
    private boolean adsStarted;
    private FileListAdapter adapter;

    /**
     * External storage root, or the app's files folder when that is null. Breadcrumbs start here,
     * back navigation stops here, and the trash lives directly inside it.
     */
    private File homeDir;
    /**
     * Folder being shown. It is also the root of a new search, the destination of a paste and the
     * folder reloaded after each write.
     */
    private File currentDir;
    /**
     * File tapped for preview and external opening. Listings and searches reset it to null when
     * their rows replace the list.
     */
    private File selectedFile;
    /**
     * First item of pendingFiles. hasPendingOperation treats either this or a non-empty
     * pendingFiles as a pending copy or move.
     */
    private File pendingFile;
    /**
     * True when the pending operation moves its sources instead of copying them. It also decides
     * the Paste here / Move here labels.
     */
    private boolean pendingMove;
    /**
     * Access state seen at the last check. onResume compares it with the current state to notice a
     * grant made in system settings.
     */
    private boolean hadAllFilesAccess;
    /**
     * Limits the storage dialog to one unforced showing until onResume sees access granted.
     */
    private boolean storagePromptShown;

    /**
     * Items picked by long press. While it is non-empty, a tap toggles an item instead of opening
     * it.
     */
    private final ArrayList<File> multiSelection = new ArrayList<>();
    /**
     * Copy of the sources taken when a copy or move starts, so later selection changes do not
     * alter what gets pasted.
     */
    private final ArrayList<File> pendingFiles = new ArrayList<>();
    /**
     * Index into tabs of the tab whose folder or search is on screen.
     */
    private int activeTab = 0;
    /**
     * Single slot shared by the touch listeners on the list and its wrapper, so whichever view
     * sees the finger lift can cancel the timer the other view posted.
     */
    private Runnable emptyFolderLongPressTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tuneWindow();
        // Views must exist before the later steps run, because ensureStorageAccess,
        // refreshAllChrome and the loaders write to them. initializeRoots must run before the
        // chrome and the first load, since currentDir is null until it sets it.
        buildUi();
        initializeAds();
        initializeRoots();
        installBackNavigation();
        // Passing true asks for any missing runtime permission at launch. The answer arrives later
        // in onRequestPermissionsResult, which reloads the folder.
        ensureStorageAccess(true);
        refreshAllChrome();
        loadDirectory(currentDir);
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        // shutdownNow interrupts running workers and drops queued tasks, so scans and copies do
        // not keep running for a destroyed activity.
        io.shutdownNow();
        super.onDestroy();
    }

    private void installBackNavigation() {
        // Registered as enabled, so every back press reaches handleBackNavigation first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!handleBackNavigation()) {
                    // Disabling this callback before dispatching again lets the press reach the
                    // next handler or the activity's default, instead of coming straight back
                    // here.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    // The default may only move the task to the background, so back must work
                    // again when the user returns.
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Returns true when the press was used inside the app. A search tab is handled first; then the
     * folder goes up one level; false is returned at home or at a folder with no parent. Example:
     * at /storage/emulated/0/DCIM with home /storage/emulated/0 it opens home, and at home it
     * returns false.
     */
    private boolean handleBackNavigation() {
        // With several tabs the search tab is closed and the clamped active tab is shown. With
        // only one tab, that tab becomes a plain listing of the folder it searched.
        if (activeTabState().search) {
            if (tabs.size() > 1) {
                closeTab(activeTab);
            } else {
                activeTabState().search = false;
                loadDirectory(currentDir);
            }
            return true;
        }
        // Folders outside home, such as those reached from the device root, keep climbing until
        // getParentFile returns null.
        if (currentDir != null && currentDir.getParentFile() != null && !samePath(currentDir, homeDir)) {
            openDirectory(currentDir.getParentFile());
            return true;
        }
        return false;
    }

    /**
     * Gives the status and navigation bars the white surface color with dark icons. The light
     * navigation-bar flag exists only from API 26, so older versions get only the status-bar flag.
     */
    private void tuneWindow() {
        Window window = getWindow();
        window.setStatusBarColor(COLOR_SURFACE);
        window.setNavigationBarColor(COLOR_SURFACE);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The order of root.addView calls fixes the vertical order: header, tabs, breadcrumbs, path
     * line, action bar, list, preview panel, status line, footer label and ad. The list wrapper
     * has height 0 with weight 1, so it takes whatever height the other rows leave.
     */
    private void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BG);
        setContentView(root);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(0, dp(24), 0, 0);
        top.setBackgroundColor(COLOR_SURFACE);
        root.addView(top, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, dp(8), 0);
        top.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(56)
        ));

        // Uses the same handler as system back, but shows a toast instead of leaving the app when
        // there is nowhere higher to go.
        Button backButton = makeToolbarButton("\u2039");
        backButton.setTextSize(36);
        backButton.setOnClickListener(v -> {
            if (!handleBackNavigation()) toast("Already at top");
        });
        header.addView(backButton, new LinearLayout.LayoutParams(dp(40), dp(48)));

        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title column fill the space between the back and menu
        // buttons.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        titleLp.setMargins(dp(4), 0, dp(8), 0);
        header.addView(titleBox, titleLp);

        titleText = new TextView(this);
        titleText.setText("/");
        titleText.setTextColor(COLOR_INK);
        titleText.setTextSize(19);
        titleText.setTypeface(Typeface.DEFAULT);
        titleText.setSingleLine(true);
        // Middle ellipsis keeps both the start and the last folder name of a long path visible.
        titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleBox.addView(titleText);

        subtitleText = new TextView(this);
        subtitleText.setTextColor(COLOR_MUTED);
        subtitleText.setTextSize(12);
        subtitleText.setSingleLine(true);
        subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        titleBox.addView(subtitleText);

        Button more = makeToolbarButton("\u22ee");
        more.setTextSize(28);
        more.setOnClickListener(this::showMainMenu);
        header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));

        permissionButton = makeCompactButton("Access", COLOR_CORAL, Color.WHITE);
        permissionButton.setVisibility(View.GONE);

        // Tabs sit in a horizontal scroller without a scroll bar, so many tabs scroll sideways
        // instead of shrinking.
        tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsScroll.addView(tabRow);
        root.addView(tabsScroll, scrollRowParams());

        crumbRow = new LinearLayout(this);
        crumbRow.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView crumbsScroll = new HorizontalScrollView(this);
        crumbsScroll.setHorizontalScrollBarEnabled(false);
        crumbsScroll.addView(crumbRow);
        root.addView(crumbsScroll, scrollRowParams());

        pathText = new TextView(this);
        pathText.setTextColor(COLOR_MUTED);
        pathText.setTextSize(12);
        pathText.setSingleLine(true);
        pathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        pathText.setPadding(dp(16), 0, dp(16), dp(4));
        pathText.setVisibility(View.GONE);
        root.addView(pathText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Called here so the action bar lands between the breadcrumbs and the list in root's
        // vertical order.
        buildActionBar();

        // The FrameLayout lets the busy spinner sit centered over the list. It also gets the
        // empty-folder long press, because an empty ListView may not cover the whole area.
        FrameLayout listWrap = new FrameLayout(this);
        listWrap.setLongClickable(true);
        installEmptyFolderLongPress(listWrap);
        root.addView(listWrap, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        listView = new ListView(this);
        listView.setDivider(null);
        listView.setSelector(rounded(Color.rgb(228, 239, 232), dp(14), 0, 0));
        listView.setPadding(dp(8), dp(6), dp(8), dp(6));
        // With clipToPadding off, rows scroll through the list's padding instead of being cut at
        // its edge.
        listView.setClipToPadding(false);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        // While items are multi-selected, a tap only toggles selection. Otherwise a folder opens
        // after the selection is cleared, and a file is selected for preview and then offered to
        // other apps.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            FileEntry entry = entries.get(position);
            if (hasMultiSelection()) {
                toggleMultiSelection(entry.file);
                return;
            }
            if (entry.file.isDirectory()) {
                clearSelection(true);
                openDirectory(entry.file);
            } else {
                selectFile(entry.file);
                openSelected();
            }
        });
        listView.setLongClickable(true);
        installEmptyFolderLongPress(listView);
        // A long press starts or extends the multi-selection. It is refused while a copy or move
        // is pending, and returning true consumes the press so no tap follows it.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            FileEntry entry = entries.get(position);
            if (hasPendingOperation()) {
                toast("Paste or cancel first");
                return true;
            }
            toggleMultiSelection(entry.file);
            return true;
        });
        listWrap.addView(listView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Spinner shown by setBusy, centered over the list area.
        busy = new ProgressBar(this);
        busy.setVisibility(View.GONE);
        FrameLayout.LayoutParams busyLp = new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER);
        listWrap.addView(busy, busyLp);

        buildPreviewPanel();

        statusText = new TextView(this);
        statusText.setTextColor(COLOR_MUTED);
        statusText.setTextSize(12);
        statusText.setPadding(dp(16), dp(4), dp(16), dp(8));
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(statusText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView brand = new TextView(this);
        brand.setText("studio.example");
        brand.setTextColor(Color.rgb(96, 112, 121));
        brand.setTextSize(11);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(dp(16), dp(4), dp(16), dp(8));
        // The footer label calls openBriroRio, which starts a browser view and shows a toast when
        // no app can handle it.
        brand.setOnClickListener(v -> openBriroRio());
        root.addView(brand, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Stays hidden until the banner's listener reports a loaded ad, so a failed or skipped ad
        // takes no space.
        adContainer = new FrameLayout(this);
        adContainer.setBackgroundColor(COLOR_SURFACE);
        adContainer.setVisibility(View.GONE);
        root.addView(adContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Starts the consent flow of the User Messaging Platform. Success, a form result and a failed
     * update all lead to requestAdsWhenAllowed, which itself decides whether ads may be requested.
     */
    private void initializeAds() {
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(this, params, () -> {
            // When a form is needed, the callback retries after the user answers, because consent
            // may only then permit ads.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> requestAdsWhenAllowed());
            // This immediate try covers the case where no form is needed and stored consent
            // already allows ads.
            requestAdsWhenAllowed();
        }, formError -> requestAdsWhenAllowed());
    }

    /**
     * Safe to call repeatedly: it does nothing without consent information, while ads are not
     * allowed, or once a start has been recorded.
     */
    private void requestAdsWhenAllowed() {
        if (consentInformation == null || !consentInformation.canRequestAds()) return;
        if (adsStarted) return;
        // Set before initializing so a second callback arriving during startup does not initialize
        // the Mobile Ads SDK twice.
        adsStarted = true;
        // MobileAds.initialize runs on its own thread, outside the pool. Its completion posts
        // loadBanner to the main thread, because loadBanner creates and adds views.
        new Thread(() -> MobileAds.initialize(getApplicationContext(), initializationStatus -> main.post(this::loadBanner))).start();
    }

    private void loadBanner() {
        if (adContainer == null || isFinishing()) return;
        // Posting to the container delays the work until after layout, when getWidth is known.
        // Before layout the width is 0, and the screen width in pixels is used instead.
        adContainer.post(() -> {
            if (isFinishing()) return;
            int containerWidth = adContainer.getWidth();
            if (containerWidth <= 0) {
                containerWidth = getResources().getDisplayMetrics().widthPixels;
            }
            // Adaptive banner sizes are requested in dp, so the pixel width is divided by density.
            // Example: 1080 px at density 2.75 gives 392 dp; Math.max keeps the value at least 1.
            int adWidth = Math.max(1, (int) (containerWidth / getResources().getDisplayMetrics().density));
            AdView ad = new AdView(this);
            ad.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
            ad.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth));
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adContainer.setVisibility(View.GONE);
                }
            });
            // A reload replaces any earlier banner after destroying it, and removeAllViews below
            // detaches the old view.
            if (bannerAd != null) bannerAd.destroy();
            bannerAd = ad;
            adContainer.removeAllViews();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            adContainer.addView(ad, lp);
            ad.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * True only when the consent SDK says a privacy-options entry point must be offered.
     * showMainMenu adds the Privacy choices item on that result.
     */
    private boolean isPrivacyOptionsRequired() {
        return consentInformation != null
                && consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * After the form closes, ads are tried again, since the new choice may now allow them. A form
     * error only adds a toast.
     */
    private void showPrivacyOptions() {
        UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
            if (formError != null) toast("Privacy choices unavailable");
            requestAdsWhenAllowed();
        });
    }

    private GradientDrawable headerGradient() {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(7, 21, 29), COLOR_INK, Color.rgb(0, 122, 91)}
        );
        gradient.setCornerRadius(0);
        return gradient;
    }

    private void openBriroRio() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            toast("No browser available");
        }
    }

    /**
     * Bottom panel with a thumbnail, name, detail line and a folder-tab button. It stays hidden
     * until selectFile shows it, and resetPreview hides it again.
     */
    private void buildPreviewPanel() {
        previewPanel = new LinearLayout(this);
        previewPanel.setOrientation(LinearLayout.HORIZONTAL);
        previewPanel.setGravity(Gravity.CENTER_VERTICAL);
        previewPanel.setPadding(dp(12), dp(8), dp(12), dp(8));
        previewPanel.setBackgroundColor(COLOR_SURFACE);
        previewPanel.setVisibility(View.GONE);
        root.addView(previewPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        previewImage = new ImageView(this);
        // CENTER_CROP fills the 56 dp square with a thumbnail of any aspect ratio.
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewImage.setImageResource(android.R.drawable.ic_menu_view);
        previewImage.setColorFilter(COLOR_MUTED);
        previewImage.setBackground(rounded(Color.rgb(238, 243, 239), dp(12), COLOR_LINE, 1));
        previewPanel.addView(previewImage, new LinearLayout.LayoutParams(dp(56), dp(56)));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoLp.setMargins(dp(12), 0, dp(8), 0);
        previewPanel.addView(info, infoLp);

        selectedName = new TextView(this);
        selectedName.setText("No file selected");
        selectedName.setTextColor(COLOR_INK);
        selectedName.setTextSize(15);
        selectedName.setTypeface(Typeface.DEFAULT_BOLD);
        selectedName.setSingleLine(true);
        selectedName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        info.addView(selectedName);

        selectedMeta = new TextView(this);
        selectedMeta.setText("Tap a file for instant preview, or long-press for actions.");
        selectedMeta.setTextColor(COLOR_MUTED);
        selectedMeta.setTextSize(12);
        selectedMeta.setMaxLines(2);
        selectedMeta.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(selectedMeta);

        containingButton = makeCompactButton("Folder tab", COLOR_BLUE, Color.WHITE);
        containingButton.setVisibility(View.GONE);
        // Reads selectedFile at tap time, not at build time, so it acts on whatever file is
        // previewed then.
        containingButton.setOnClickListener(v -> openContainingFolderTab(selectedFile));
        previewPanel.addView(containingButton, tightButtonParams());
    }

    /**
     * One horizontally scrolling row holds the pending label and four buttons. updatePendingState
     * decides which are visible and how the paste button and cancel button are labelled.
     */
    private void buildActionBar() {
        LinearLayout actionHolder = new LinearLayout(this);
        actionHolder.setOrientation(LinearLayout.HORIZONTAL);
        actionHolder.setGravity(Gravity.CENTER_VERTICAL);
        actionHolder.setPadding(dp(8), dp(8), dp(8), dp(8));
        actionHolder.setBackgroundColor(COLOR_SURFACE);

        actionScroll = new HorizontalScrollView(this);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.addView(actionHolder);
        actionScroll.setVisibility(View.GONE);
        root.addView(actionScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        pendingText = new TextView(this);
        pendingText.setTextColor(COLOR_INK_SOFT);
        pendingText.setTextSize(12);
        pendingText.setSingleLine(true);
        pendingText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        pendingText.setVisibility(View.GONE);
        pendingText.setPadding(dp(8), 0, dp(8), 0);
        // Fixed 86 dp width with middle ellipsis, so a long file name in "Copy: name" cannot push
        // the buttons out of view.
        actionHolder.addView(pendingText, new LinearLayout.LayoutParams(dp(86), dp(38)));

        pasteButton = makeCompactButton("Copy", COLOR_GOLD, COLOR_INK);
        pasteButton.setVisibility(View.GONE);
        // One button, two roles: while an operation is pending it pastes; otherwise it starts a
        // copy of the selection.
        pasteButton.setOnClickListener(v -> {
            if (hasPendingOperation()) pastePending();
            else beginCopy(false);
        });
        actionHolder.addView(pasteButton, actionParams());

        moveSelectionButton = makeCompactButton("Move", COLOR_CORAL, Color.WHITE);
        moveSelectionButton.setVisibility(View.GONE);
        moveSelectionButton.setOnClickListener(v -> beginCopy(true));
        actionHolder.addView(moveSelectionButton, actionParams());

        deleteSelectionButton = makeCompactButton("Delete", COLOR_CORAL, Color.WHITE);
        deleteSelectionButton.setVisibility(View.GONE);
        deleteSelectionButton.setOnClickListener(v -> deleteSelected());
        actionHolder.addView(deleteSelectionButton, actionParams());

        cancelPasteButton = makeCompactButton("Clear", COLOR_LINE, COLOR_INK);
        cancelPasteButton.setVisibility(View.GONE);
        // Cancels a pending copy or move when there is one. Otherwise it drops the
        // multi-selection.
        cancelPasteButton.setOnClickListener(v -> {
            if (hasPendingOperation()) clearPendingOperation("Operation cancelled");
            else {
                clearSelection(true);
                setStatus("Selection cleared");
            }
        });
        actionHolder.addView(cancelPasteButton, actionParams());
    }

    /**
     * Sets home and the starting folder. A fresh activity has no tabs, so one folder tab is
     * created at home. If tabs already exist, the active index is clamped and that tab's folder is
     * reopened, or home when the folder has vanished.
     */
    private void initializeRoots() {
        homeDir = Environment.getExternalStorageDirectory();
        if (homeDir == null) homeDir = getFilesDir();
        currentDir = homeDir;
        if (tabs.isEmpty()) {
            tabs.add(TabState.directory(currentDir));
        } else {
            activeTab = Math.min(activeTab, tabs.size() - 1);
            File existing = tabs.get(activeTab).dir;
            currentDir = existing.exists() ? existing : homeDir;
        }
    }

    /**
     * Makes sure a tab exists and activeTab is in range before indexing. Example: activeTab 3 with
     * two tabs is clamped to 1; an empty list gets a new home tab at index 0.
     */
    private TabState activeTabState() {
        if (tabs.isEmpty()) {
            tabs.add(TabState.directory(homeDir == null ? getFilesDir() : homeDir));
            activeTab = 0;
        }
        activeTab = Math.max(0, Math.min(activeTab, tabs.size() - 1));
        return tabs.get(activeTab);
    }

    /**
     * Refreshes hadAllFilesAccess, the status text and the storage dialog from the current access
     * state.
     */
    private void ensureStorageAccess(boolean requestPermissions) {
        // The result of a request does not ask again: a permanently denied permission would be
        // denied at once, and the request would repeat without end.
        if (requestPermissions) requestRuntimeMediaPermissions();
        boolean granted = hasAllFilesAccess();
        hadAllFilesAccess = granted;
        if (permissionButton != null) permissionButton.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (!granted) {
            setStatus("All files access required for folder contents and sizes.");
            showStorageAccessPrompt(false);
        }
    }

    /**
     * From API 30 on, full listings depend on All files access, granted in system settings. Before
     * that, the READ_EXTERNAL_STORAGE runtime permission is checked.
     */
    private boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only on API 30 and later without All files access, and only for paths under home. Null
     * or empty listings of other paths, such as system folders, are therefore not reported as a
     * permission problem.
     */
    private boolean requiresAllFilesAccess(File dir) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !hasAllFilesAccess()
                && dir != null
                && homeDir != null
                && isChildOf(dir, homeDir);
    }

    /**
     * Three cases: API 33 exactly asks for the three media permissions; versions below API 30 ask
     * for READ_EXTERNAL_STORAGE; other versions ask for nothing, since their access comes from the
     * settings screen. Only permissions not yet granted are requested, and no dialog appears when
     * none are missing.
     */
    private void requestRuntimeMediaPermissions() {
        List<String> requests = new ArrayList<>();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(requests, Manifest.permission.READ_MEDIA_IMAGES);
            addIfMissing(requests, Manifest.permission.READ_MEDIA_VIDEO);
            addIfMissing(requests, Manifest.permission.READ_MEDIA_AUDIO);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            addIfMissing(requests, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!requests.isEmpty()) {
            ActivityCompat.requestPermissions(this, requests.toArray(new String[0]), REQUEST_STORAGE);
        }
    }

    /**
     * Adds the permission only when it is not yet granted, so requests lists just the missing
     * ones.
     */
    private void addIfMissing(List<String> requests, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) requests.add(permission);
    }

    /**
     * On API 30 and later it opens the All files access screen for this package. If no activity
     * handles that intent, it opens the general all-files access list instead. Older versions
     * re-request the runtime permission.
     */
    private void openStorageSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                requestRuntimeMediaPermissions();
            }
        } catch (ActivityNotFoundException error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        }
    }

    /**
     * Returns at once when access is granted. An unforced call shows the dialog only once until
     * onResume resets the flag. The dialog is posted, and access and finishing are checked again
     * inside, because either may change before the post runs.
     */
    private void showStorageAccessPrompt(boolean force) {
        if (hasAllFilesAccess()) return;
        if (storagePromptShown && !force) return;
        storagePromptShown = true;
        main.post(() -> {
            if (isFinishing() || hasAllFilesAccess()) return;
            new AlertDialog.Builder(this)
                    .setTitle("Storage access required")
                    .setMessage("Pure File needs All files access to show files inside folders and calculate folder sizes. Without it, Android can return empty folders and 0 B sizes.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Grant access", (dialog, which) -> openStorageSettings())
                    .show();
        });
    }

    /**
     * Builds the overflow menu from the current state, then dispatches on item titles. The title
     * strings added here must match the strings compared below exactly. single is read once when
     * the menu opens and is reused by the handlers.
     */
    private void showMainMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        File single = singleSelectedFile();
        // Paste and cancel items come first while a copy or move is pending.
        if (hasPendingOperation()) {
            menu.getMenu().add(pendingMove ? "Move here" : "Paste here");
            menu.getMenu().add(pendingMove ? "Cancel move" : "Cancel copy");
        }
        if (hasMultiSelection()) {
            menu.getMenu().add("Copy selected");
            menu.getMenu().add("Move selected");
            menu.getMenu().add("Delete selected");
            menu.getMenu().add("Clear selection");
        }
        menu.getMenu().add("Search");
        menu.getMenu().add("Select all");
        menu.getMenu().add("New folder");
        menu.getMenu().add("New tab");
        menu.getMenu().add("Root tab");
        if (currentDir != null && currentDir.getParentFile() != null) menu.getMenu().add("Parent");
        menu.getMenu().add("Go to...");
        if (single != null && single.isDirectory()) menu.getMenu().add("Tab from selection");
        if (single != null && activeTabState().search) menu.getMenu().add("Containing folder");
        // Rename and Details need exactly one item. The single-item delete is added only without a
        // multi-selection, because a selection of one already gets "Delete selected" from the
        // block above, and the title would appear twice.
        if (single != null && multiSelection.size() <= 1) {
            menu.getMenu().add("Rename selected");
            menu.getMenu().add("Details");
            if (!hasMultiSelection()) menu.getMenu().add(isInTrash(single) ? "Delete selected forever" : "Delete selected");
        }
        menu.getMenu().add("Duplicate cleaner");
        if (!hasAllFilesAccess()) menu.getMenu().add("Storage access");
        if (isPrivacyOptionsRequired()) menu.getMenu().add("Privacy choices");
        if (tabs.size() > 1) menu.getMenu().add("Close current tab");

        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if ("Search".equals(title)) showAdvancedSearchDialog();
            else if ("Select all".equals(title)) selectAllVisible();
            else if ("New folder".equals(title)) showNewFolderDialog();
            else if ("New tab".equals(title)) newTabAt(currentDir, "Tab created");
            else if ("Root tab".equals(title)) newRootTab();
            else if ("Parent".equals(title)) openDirectory(currentDir == null ? null : currentDir.getParentFile());
            else if ("Go to...".equals(title)) showLocationDialog();
            else if ("Paste here".equals(title) || "Move here".equals(title)) pastePending();
            else if ("Cancel copy".equals(title) || "Cancel move".equals(title)) clearPendingOperation("Operation cancelled");
            else if ("Copy selected".equals(title)) beginCopy(false);
            else if ("Move selected".equals(title)) beginCopy(true);
            else if ("Delete selected".equals(title) || "Delete selected forever".equals(title)) deleteSelected();
            else if ("Clear selection".equals(title)) {
                clearSelection(true);
                setStatus("Selection cleared");
            }
            else if ("Tab from selection".equals(title)) newTabAt(single, "Folder tab created");
            else if ("Containing folder".equals(title)) openContainingFolderTab(single);
            else if ("Rename selected".equals(title)) {
                // renameSelected works on selectedFile, so an item picked by long press is copied
                // there first.
                selectedFile = single;
                renameSelected();
            }
            else if ("Details".equals(title)) showDetails(single);
            else if ("Duplicate cleaner".equals(title)) startDuplicateScan();
            else if ("Storage access".equals(title)) showStorageAccessPrompt(true);
            else if ("Privacy choices".equals(title)) showPrivacyOptions();
            else if ("Close current tab".equals(title)) closeTab(activeTab);
            return true;
        });
        menu.show();
    }

    /**
     * labels and dirs are parallel lists: the tapped index chooses the folder at the same
     * position.
     */
    private void showLocationDialog() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<File> dirs = new ArrayList<>();
        addLocation(labels, dirs, "Device root", new File("/"));
        addLocation(labels, dirs, "Internal storage", homeDir);
        addLocation(labels, dirs, "Downloads", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        addLocation(labels, dirs, "Pictures", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        addLocation(labels, dirs, "Movies", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        addLocation(labels, dirs, "Music", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        addLocation(labels, dirs, "Documents", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
        addLocation(labels, dirs, "Trash", trashDir());
        new AlertDialog.Builder(this)
                .setTitle("Go to")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> openDirectory(dirs.get(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Adds to both lists or to neither, so a null folder cannot shift the labels out of line with
     * their folders.
     */
    private void addLocation(List<String> labels, List<File> dirs, String name, File dir) {
        if (dir == null) return;
        labels.add(name);
        dirs.add(dir);
    }

    /**
     * Any answer to the storage request refreshes the access state and reloads the folder, because
     * newly readable files may now appear.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            ensureStorageAccess(false);
            loadDirectory(currentDir);
        }
    }

    /**
     * Coming back from system settings is when access changes. A change from denied to granted
     * clears the size cache, because earlier scans stored locked or partial totals, and reloads
     * the folder. The prompt flag is reset too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
        boolean granted = hasAllFilesAccess();
        if (permissionButton != null) permissionButton.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (granted && !hadAllFilesAccess && currentDir != null) {
            storagePromptShown = false;
            folderStatsCache.clear();
            loadDirectory(currentDir);
        } else if (!granted) {
            setStatus("All files access required for full folder contents and sizes.");
        }
        // Stored after the comparison, so the next resume compares against this state.
        hadAllFilesAccess = granted;
    }

    @Override
    protected void onPause() {
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    /**
     * Redraws the header, tabs, breadcrumbs, titles and action bar from the current fields.
     * Loaders call it after they replace entries.
     */
    private void refreshAllChrome() {
        updateStorageSummary();
        renderTabs();
        renderCrumbs();
        updateCurrentTitle();
        updatePendingState();
    }

    /**
     * A search tab shows its query (or "all items" when it is empty), its root path and the result
     * count. A folder shows its path and either the storage line or an access hint.
     */
    private void updateCurrentTitle() {
        if (currentDir == null) return;
        if (activeTabState().search) {
            SearchOptions options = activeTabState().options == null ? new SearchOptions() : activeTabState().options;
            String query = options.query.isEmpty() ? "all items" : options.query;
            titleText.setText("Search: " + query);
            subtitleText.setText(currentDir.getAbsolutePath() + " | " + entries.size() + " results");
        } else {
            titleText.setText(currentDir.getAbsolutePath());
            subtitleText.setText(requiresAllFilesAccess(currentDir) ? "Grant All files access to show contents and sizes" : storageLine());
        }
        if (pathText != null) pathText.setText("");
    }

    /**
     * Percent used is rounded: 64 GB total with 16 GB free gives 75. A total of 0 gives 0 instead
     * of dividing by zero, and a StatFs error also gives 0.
     */
    private void updateStorageSummary() {
        if (homeDir == null || storageBar == null) return;
        try {
            StatFs stat = new StatFs(homeDir.getAbsolutePath());
            long total = stat.getTotalBytes();
            long free = stat.getAvailableBytes();
            int used = total == 0 ? 0 : (int) Math.round(((total - free) * 100.0) / total);
            storageBar.setProgress(used);
        } catch (RuntimeException error) {
            storageBar.setProgress(0);
        }
    }

    /**
     * Free and total space of the volume that holds home, plus the number of rows. If StatFs
     * throws, only the row count is returned.
     */
    private String storageLine() {
        if (homeDir == null) return "Storage unavailable";
        try {
            StatFs stat = new StatFs(homeDir.getAbsolutePath());
            long total = stat.getTotalBytes();
            long free = stat.getAvailableBytes();
            return "Free " + formatBytes(free) + " of " + formatBytes(total) + " | " + entries.size() + " items";
        } catch (RuntimeException error) {
            return entries.size() + " items";
        }
    }

    /**
     * Rebuilds every tab view on each call. index is copied per iteration so each click listener
     * switches to its own tab.
     */
    private void renderTabs() {
        tabRow.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            TabState tab = tabs.get(i);
            View tabView = makeTabView(tabTitle(tab), i == activeTab, tab.search, i);
            int index = i;
            tabView.setOnClickListener(v -> switchTab(index));
            tabRow.addView(tabView, tabParams());
        }
    }

    /**
     * Examples: a search for "cv" gives "Search cv", an empty query gives "Search all", home gives
     * "Internal", "/" gives "Root", and any other folder gives its last name.
     */
    private String tabTitle(TabState tab) {
        if (tab.search) {
            SearchOptions options = tab.options == null ? new SearchOptions() : tab.options;
            return "Search " + (options.query.isEmpty() ? "all" : options.query);
        }
        if (tab.dir == null) return "Folder";
        if (homeDir != null && samePath(tab.dir, homeDir)) return "Internal";
        if ("/".equals(tab.dir.getAbsolutePath())) return "Root";
        String name = tab.dir.getName();
        return name == null || name.isEmpty() ? tab.dir.getAbsolutePath() : name;
    }

    /**
     * Builds one chip per folder from the top of the path down to currentDir. Each chip reopens
     * its folder, and chips turn coral on a search tab.
     */
    private void renderCrumbs() {
        crumbRow.removeAllViews();
        if (currentDir == null) return;
        // The path starts at home when the folder lies in it, else at "/".
        File top = isChildOf(currentDir, homeDir) ? homeDir : new File("/");
        ArrayList<File> path = new ArrayList<>();
        // Walks up from currentDir, inserting each folder at the front so the list reads top-down.
        // Example: home /storage/emulated/0 and currentDir .../DCIM/Camera give Internal, DCIM,
        // Camera.
        for (File dir = currentDir; dir != null; dir = dir.getParentFile()) {
            path.add(0, dir);
            if (samePath(dir, top)) break;
        }
        int color = activeTabState().search ? COLOR_CORAL : COLOR_BLUE;
        for (File dir : path) {
            // The loop's first element is the currentDir object itself, so the reference
            // comparison marks only the last chip as selected.
            TextView chip = makeChip(safeName(dir), dir == currentDir, color);
            chip.setOnClickListener(v -> openDirectory(dir));
            crumbRow.addView(chip, chipParams());
        }
    }

    /**
     * Shows tab index. A search tab runs its search again, and a folder tab reloads its folder, so
     * neither shows old rows.
     */
    private void switchTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        activeTab = index;
        TabState tab = tabs.get(index);
        File target = tab.dir;
        // A folder deleted since the tab was opened is replaced by home, both in the tab and on
        // screen.
        if (!target.exists()) {
            target = homeDir;
            tab.dir = target;
        }
        currentDir = target;
        if (tab.search) {
            runSearchTab(tab);
        } else {
            loadDirectory(target);
        }
    }

    /**
     * Refuses to close the last tab. After removal the active index is clamped; example: closing
     * the third of three tabs while it is active leaves index 1.
     */
    private void closeTab(int index) {
        if (tabs.size() <= 1 || index < 0 || index >= tabs.size()) {
            toast("Keep at least one tab open");
            return;
        }
        tabs.remove(index);
        activeTab = Math.max(0, Math.min(activeTab, tabs.size() - 1));
        switchTab(activeTab);
    }

    private void newRootTab() {
        newTabAt(new File("/"), "Root tab created");
    }

    /**
     * A null folder becomes home. The new tab is appended, made active and loaded at once.
     */
    private void newTabAt(File dir, String toastText) {
        File target = dir == null ? homeDir : dir;
        if (!target.exists()) target.mkdirs();
        tabs.add(TabState.directory(target));
        activeTab = tabs.size() - 1;
        currentDir = target;
        loadDirectory(currentDir);
        toast(toastText);
    }

    /**
     * A path that is not a directory is previewed as a file instead. A folder turns the active tab
     * into a plain folder tab: its search flag and options are reset.
     */
    private void openDirectory(File dir) {
        if (dir == null) return;
        if (!dir.exists()) dir.mkdirs();
        if (!dir.isDirectory()) {
            selectFile(dir);
            return;
        }
        currentDir = dir;
        TabState tab = activeTabState();
        tab.search = false;
        tab.dir = currentDir;
        tab.options = new SearchOptions();
        loadDirectory(currentDir);
    }

    /**
     * Lists dir on a worker and sorts it there. The main thread then replaces the rows, resets
     * selection and preview, redraws the chrome and queues size scans.
     */
    private void loadDirectory(File dir) {
        if (dir == null) return;
        // The storage prompt is offered before listing, since the listing would come back empty
        // without access.
        if (requiresAllFilesAccess(dir)) showStorageAccessPrompt(false);
        setBusy(true, "Loading " + safeName(dir));
        io.execute(() -> {
            ArrayList<FileEntry> loaded = new ArrayList<>();
            // listFiles returns null when the folder cannot be read or is not a folder.
            File[] children = dir.listFiles();
            // A null listing counts as denied only when missing access explains it. Any other null
            // listing shows as an empty folder.
            boolean denied = children == null && requiresAllFilesAccess(dir);
            if (children != null) {
                for (File child : children) loaded.add(new FileEntry(child));
                Collections.sort(loaded, fileComparator());
            }
            main.post(() -> {
                // A slower listing of a folder that is no longer open must not replace its rows.
                if (!samePath(dir, currentDir)) return;
                // The rows are replaced, so an old selection could point at rows that are gone;
                // selection and preview are cleared first.
                selectedFile = null;
                multiSelection.clear();
                resetPreview();
                updatePendingState();
                entries.clear();
                entries.addAll(loaded);
                adapter.notifyDataSetChanged();
                if (denied) {
                    setBusy(false, "Storage access required to read " + safeName(dir));
                    showStorageAccessPrompt(false);
                } else {
                    setBusy(false, loaded.size() + " items in " + safeName(dir));
                }
                refreshAllChrome();
                // Size scans start only after the new rows are in place, because they read
                // entries.
                queueFolderStatsForVisible();
            });
        });
    }

    /**
     * Orders folders before files, visible before hidden, then names ignoring case. Example:
     * folder "b", folder ".git", file "A.txt" sort as b, .git, A.txt.
     */
    private Comparator<FileEntry> fileComparator() {
        return (a, b) -> {
            if (a.file.isDirectory() != b.file.isDirectory()) return a.file.isDirectory() ? -1 : 1;
            if (a.file.isHidden() != b.file.isHidden()) return a.file.isHidden() ? 1 : -1;
            return a.file.getName().compareToIgnoreCase(b.file.getName());
        };
    }

    /**
     * Queues scans for the first 24 folders in the sorted rows, which are the top folder rows.
     * Other folders are queued later, when detailLine runs for their rows as they are drawn.
     */
    private void queueFolderStatsForVisible() {
        int queued = 0;
        // The loop walks a copy of entries, so the live list is not iterated directly.
        ArrayList<FileEntry> snapshot = new ArrayList<>(entries);
        for (FileEntry entry : snapshot) {
            if (queued >= 24) break;
            if (entry.file.isDirectory()) {
                queueFolderStats(entry.file);
                queued++;
            }
        }
    }

    /**
     * Schedules at most one scan per absolute path until the cache is cleared. When access is
     * missing, a locked result is cached instead, so the row shows "Access" without scanning.
     */
    private void queueFolderStats(File dir) {
        String key = dir.getAbsolutePath();
        if (folderStatsCache.containsKey(key) || statsInFlight.contains(key)) return;
        if (requiresAllFilesAccess(dir)) {
            FolderStats locked = new FolderStats();
            locked.accessDenied = true;
            folderStatsCache.put(key, locked);
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        statsInFlight.add(key);
        io.execute(() -> {
            // 25000 caps how many entries one folder's scan may count before it stops with a
            // partial total.
            FolderStats stats = scanFolderStats(dir, 25000);
            folderStatsCache.put(key, stats);
            statsInFlight.remove(key);
            // The adapter is told on the main thread so the row can redraw with the new total.
            main.post(() -> adapter.notifyDataSetChanged());
        });
    }

    /**
     * Depth-first walk using ArrayDeque as a stack. Canonical paths in visited stop symbolic-link
     * cycles, and stop a folder reached twice from being counted twice. Unreadable subfolders are
     * counted, and accessDenied is set only when the root itself cannot be listed. Passing the
     * limit returns early with truncated set and the counts so far.
     */
    private FolderStats scanFolderStats(File root, int limit) {
        FolderStats stats = new FolderStats();
        ArrayDeque<File> queue = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        queue.push(root);
        while (!queue.isEmpty()) {
            File dir = queue.pop();
            String canonical = canonicalPath(dir);
            if (!visited.add(canonical)) continue;
            File[] children = dir.listFiles();
            if (children == null) {
                if (samePath(dir, root)) stats.accessDenied = true;
                stats.unreadableFolders++;
                continue;
            }
            for (File child : children) {
                stats.entries++;
                if (stats.entries > limit) {
                    stats.truncated = true;
                    return stats;
                }
                if (child.isDirectory()) {
                    stats.folders++;
                    queue.push(child);
                } else {
                    stats.files++;
                    // Math.max keeps any negative length from lowering the total.
                    stats.bytes += Math.max(0, child.length());
                }
            }
        }
        return stats;
    }

    /**
     * Clears the multi-selection, fills the preview panel for file and starts a thumbnail load for
     * images and videos. The action bar stays visible only while a copy or move is pending, so its
     * paste button remains reachable.
     */
    private void selectFile(File file) {
        multiSelection.clear();
        selectedFile = file;
        if (previewPanel != null) previewPanel.setVisibility(View.VISIBLE);
        if (actionScroll != null) actionScroll.setVisibility(hasPendingOperation() ? View.VISIBLE : View.GONE);
        selectedName.setText(file.getName().isEmpty() ? file.getAbsolutePath() : file.getName());
        selectedMeta.setText(detailLine(file));
        if (containingButton != null) containingButton.setVisibility(activeTabState().search ? View.VISIBLE : View.GONE);
        previewImage.clearColorFilter();
        previewImage.setImageResource(iconFor(file));
        // Only images and videos get a decoded thumbnail; other files keep their type icon.
        if (isImage(file) || isVideo(file)) loadPreview(file);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private boolean hasMultiSelection() {
        return !multiSelection.isEmpty();
    }

    private boolean hasPendingOperation() {
        return !pendingFiles.isEmpty() || pendingFile != null;
    }

    private boolean isMultiSelected(File file) {
        for (File selected : multiSelection) {
            if (samePath(selected, file)) return true;
        }
        return false;
    }

    /**
     * Removes file if an entry with the same canonical path is already selected, otherwise adds
     * it. In both cases the single selection and preview are cleared and the action bar and row
     * highlights are refreshed.
     */
    private void toggleMultiSelection(File file) {
        selectedFile = null;
        resetPreview();
        for (int i = 0; i < multiSelection.size(); i++) {
            if (!samePath(multiSelection.get(i), file)) continue;
            multiSelection.remove(i);
            updatePendingState();
            if (adapter != null) adapter.notifyDataSetChanged();
            setStatus(multiSelection.isEmpty() ? "Selection cleared" : multiSelection.size() + " selected");
            return;
        }
        multiSelection.add(file);
        updatePendingState();
        if (adapter != null) adapter.notifyDataSetChanged();
        setStatus(multiSelection.size() + " selected");
    }

    /**
     * A multi-selection of exactly one counts as single; otherwise the tapped file is used, which
     * may be null.
     */
    private File singleSelectedFile() {
        if (multiSelection.size() == 1) return multiSelection.get(0);
        return selectedFile;
    }

    /**
     * Prefers the multi-selection over the tapped file. The result is a new list, so callers keep
     * it after the selection is cleared.
     */
    private ArrayList<File> selectedSourcesForOperation() {
        ArrayList<File> files = new ArrayList<>();
        if (!multiSelection.isEmpty()) {
            files.addAll(multiSelection);
            return files;
        }
        if (selectedFile != null) files.add(selectedFile);
        return files;
    }

    /**
     * Example: a count of 1 gives the item's display name; 4 gives "4 items".
     */
    private String describeFileCount(int count, File fallback) {
        if (count == 1 && fallback != null) return safeName(fallback);
        return count + " items";
    }

    /**
     * Lists at most six paths. Example: nine files give six lines and then "+ 3 more".
     */
    private String summarizeFiles(List<File> files) {
        StringBuilder builder = new StringBuilder();
        int max = Math.min(files.size(), 6);
        for (int i = 0; i < max; i++) {
            if (i > 0) builder.append('\n');
            builder.append("- ").append(files.get(i).getAbsolutePath());
        }
        if (files.size() > max) builder.append("\n+ ").append(files.size() - max).append(" more");
        return builder.toString();
    }

    /**
     * True for the trash folder itself and anything inside it.
     */
    private boolean isInTrash(File file) {
        File trash = trashDir();
        return samePath(file, trash) || isChildOf(file, trash);
    }

    /**
     * Selects every row shown, including search results. Refused while a copy or move is pending,
     * because the selection would mix with the pending sources.
     */
    private void selectAllVisible() {
        if (hasPendingOperation()) {
            toast("Paste or cancel first");
            return;
        }
        multiSelection.clear();
        selectedFile = null;
        for (FileEntry entry : entries) multiSelection.add(entry.file);
        resetPreview();
        updatePendingState();
        if (adapter != null) adapter.notifyDataSetChanged();
        setStatus(multiSelection.isEmpty() ? "Nothing to select" : multiSelection.size() + " selected");
    }

    /**
     * Creates a child of currentDir named by the user. On success the size cache is cleared and
     * the folder reloaded.
     */
    private void showNewFolderDialog() {
        if (currentDir == null || !currentDir.isDirectory()) {
            toast("Invalid folder");
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText("New folder");
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setTitle("New folder")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // Rejecting both slash characters keeps the name a single child of currentDir
                    // instead of a nested path.
                    if (name.isEmpty() || name.contains("/") || name.contains("\\")) {
                        toast("Invalid name");
                        return;
                    }
                    File target = new File(currentDir, name);
                    if (target.exists()) {
                        toast("An item already has this name");
                        return;
                    }
                    if (target.mkdirs()) {
                        // Cleared because totals cached for parent folders no longer match.
                        folderStatsCache.clear();
                        loadDirectory(currentDir);
                        toast("Folder created");
                    } else {
                        toast("Create folder failed");
                    }
                })
                .show();
    }

    /**
     * Drops both kinds of selection and the list's own choice state, hides the preview and updates
     * the action bar.
     */
    private void clearSelection(boolean refresh) {
        selectedFile = null;
        multiSelection.clear();
        if (listView != null) {
            listView.clearChoices();
            listView.clearFocus();
        }
        resetPreview();
        updatePendingState();
        if (refresh && adapter != null) adapter.notifyDataSetChanged();
    }

    // Detects a long press on an empty folder, where the list itself has no rows to press.
    private void installEmptyFolderLongPress(View view) {
        // One-element arrays act as mutable cells that the listener lambda can update between
        // events.
        final float[] downX = new float[1];
        final float[] downY = new float[1];
        final boolean[] handled = new boolean[1];
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        view.setOnTouchListener((target, event) -> {
            // Listens only while the folder has no rows; otherwise it returns false so the
            // ListView gets normal taps and long presses.
            if (!entries.isEmpty()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX[0] = event.getX();
                    downY[0] = event.getY();
                    handled[0] = false;
                    if (emptyFolderLongPressTask != null) target.removeCallbacks(emptyFolderLongPressTask);
                    // The delayed task records whether the long press was used, so the later MOVE
                    // and UP events are consumed only if it was.
                    emptyFolderLongPressTask = () -> handled[0] = handleEmptyFolderLongPress(target);
                    target.postDelayed(emptyFolderLongPressTask, ViewConfiguration.getLongPressTimeout());
                    // Returning true on DOWN is needed for this view to receive the MOVE and UP
                    // events that follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moving the finger beyond the system touch slop cancels the pending long
                    // press, because the gesture is then a scroll.
                    if (Math.abs(event.getX() - downX[0]) > touchSlop
                            || Math.abs(event.getY() - downY[0]) > touchSlop) {
                        if (emptyFolderLongPressTask != null) target.removeCallbacks(emptyFolderLongPressTask);
                    }
                    return handled[0];
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (emptyFolderLongPressTask != null) {
                        target.removeCallbacks(emptyFolderLongPressTask);
                        emptyFolderLongPressTask = null;
                    }
                    return handled[0];
                default:
                    return false;
            }
        });
    }

    /**
     * With a pending operation it shows a paste-or-cancel menu anchored on the pressed view.
     * Otherwise it just reports the empty folder. It returns false if rows have arrived since the
     * press began.
     */
    private boolean handleEmptyFolderLongPress(View anchor) {
        if (entries.isEmpty() && hasPendingOperation()) {
            PopupMenu menu = new PopupMenu(this, anchor);
            menu.getMenu().add(pendingMove ? "Move here" : "Paste here");
            menu.getMenu().add(pendingMove ? "Cancel move" : "Cancel copy");
            menu.setOnMenuItemClickListener(item -> {
                String title = item.getTitle().toString();
                if ("Paste here".equals(title) || "Move here".equals(title)) pastePending();
                else clearPendingOperation("Operation cancelled");
                return true;
            });
            menu.show();
            return true;
        }
        if (entries.isEmpty()) {
            toast("Folder is empty");
            return true;
        }
        return false;
    }

    /**
     * The action bar is hidden only when nothing is pending and nothing is multi-selected, since
     * it serves both cases.
     */
    private void resetPreview() {
        if (previewPanel != null) previewPanel.setVisibility(View.GONE);
        if (actionScroll != null && !hasPendingOperation() && !hasMultiSelection()) actionScroll.setVisibility(View.GONE);
        selectedName.setText("No file selected");
        selectedMeta.setText("Tap a file for instant preview, or long-press for actions.");
        if (containingButton != null) containingButton.setVisibility(View.GONE);
        previewImage.setImageResource(android.R.drawable.ic_menu_view);
        previewImage.setColorFilter(COLOR_MUTED);
    }

    /**
     * Shows a gallery icon while a worker decodes the file. The result is applied only if file is
     * still the selected file, so fast taps never show an old thumbnail; a null result keeps the
     * icon.
     */
    private void loadPreview(File file) {
        previewImage.setImageResource(android.R.drawable.ic_menu_gallery);
        io.execute(() -> {
            Bitmap bitmap;
            if (isImage(file)) bitmap = decodeSampledBitmap(file, 512, 512);
            else bitmap = videoFrame(file);
            main.post(() -> {
                if (!samePath(file, selectedFile) || bitmap == null) return;
                previewImage.clearColorFilter();
                previewImage.setImageBitmap(bitmap);
            });
        });
    }

    /**
     * The first pass decodes only dimensions. The second decodes with the computed sample size and
     * RGB_565, which uses two bytes per pixel instead of four for ARGB_8888.
     */
    private Bitmap decodeSampledBitmap(File file, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds, width, height);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Doubles sample while the halved size still meets both requested sides. Example: 4000x3000 at
     * 512x512 gives halves 2000x1500, then sample 2, 4, and stops because 500 < 512, returning 4
     * (decoded about 1000x750).
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sample >= reqHeight && halfWidth / sample >= reqWidth) sample *= 2;
        }
        return Math.max(1, sample);
    }

    /**
     * Returns the frame at time 0, or null when the file cannot be read. The retriever is released
     * in finally on both paths.
     */
    private Bitmap videoFrame(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void showFileMenu(View anchor, File file) {
        PopupMenu menu = new PopupMenu(this, anchor);
        if (activeTabState().search) {
            menu.getMenu().add("Folder tab");
        } else if (file.isDirectory()) {
            menu.getMenu().add("New tab here");
        }
        menu.getMenu().add("Copy");
        menu.getMenu().add("Move");
        menu.getMenu().add("Rename");
        menu.getMenu().add("Details");
        menu.getMenu().add(isInTrash(file) ? "Delete forever" : "Delete");
        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            selectedFile = file;
            if ("Folder tab".equals(title)) openContainingFolderTab(file);
            else if ("New tab here".equals(title)) newTabAt(file, "Folder tab created");
            else if ("Copy".equals(title)) beginCopy(false);
            else if ("Move".equals(title)) beginCopy(true);
            else if ("Rename".equals(title)) renameSelected();
            else if ("Details".equals(title)) showDetails(file);
            else if ("Delete".equals(title) || "Delete forever".equals(title)) deleteSelected();
            return true;
        });
        menu.show();
    }

    /**
     * Opens a new tab at the folder itself for a directory, otherwise at its parent. A file whose
     * parent is null opens home.
     */
    private void openContainingFolderTab(File file) {
        if (file == null) {
            toast("Select an item");
            return;
        }
        File folder = file.isDirectory() ? file : file.getParentFile();
        newTabAt(folder == null ? homeDir : folder, "Containing folder tab created");
    }

    /**
     * Dialog with detailLine's summary and the full path.
     */
    private void showDetails(File file) {
        String message = detailLine(file) + "\n\nPath:\n" + file.getAbsolutePath();
        new AlertDialog.Builder(this)
                .setTitle(file.getName())
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * A directory opens in place. A file is handed to other apps through the system chooser.
     */
    private void openSelected() {
        if (selectedFile == null) {
            toast("Select an item");
            return;
        }
        if (selectedFile.isDirectory()) {
            openDirectory(selectedFile);
            return;
        }
        try {
            // The content URI comes from the FileProvider whose authority is the package name plus
            // ".fileprovider". The read grant lets the receiving app open it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", selectedFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeFor(selectedFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Choose app"));
        } catch (Exception error) {
            toast("No app can open this file");
        }
    }

    /**
     * Records the sources and clears the selection so the user can browse to a destination.
     * Nothing is written until pastePending runs.
     */
    private void beginCopy(boolean move) {
        ArrayList<File> sources = selectedSourcesForOperation();
        if (sources.isEmpty()) {
            toast("Select an item");
            return;
        }
        pendingFiles.clear();
        pendingFiles.addAll(sources);
        pendingFile = pendingFiles.get(0);
        pendingMove = move;
        selectedFile = null;
        multiSelection.clear();
        resetPreview();
        updatePendingState();
        adapter.notifyDataSetChanged();
        setStatus((move ? "Move" : "Copy") + " ready: open the destination folder, then tap the button above the list.");
    }

    /**
     * Three states: nothing pending or selected hides the bar; a pending operation shows a paste
     * button and Cancel; a selection alone shows Copy, Move, Delete and Clear.
     */
    private void updatePendingState() {
        if (pasteButton == null) return;
        if (!hasPendingOperation() && !hasMultiSelection()) {
            if (pendingText != null) {
                pendingText.setVisibility(View.GONE);
                pendingText.setText("");
            }
            pasteButton.setVisibility(View.GONE);
            if (moveSelectionButton != null) moveSelectionButton.setVisibility(View.GONE);
            if (deleteSelectionButton != null) deleteSelectionButton.setVisibility(View.GONE);
            if (cancelPasteButton != null) cancelPasteButton.setVisibility(View.GONE);
            if (actionScroll != null) actionScroll.setVisibility(View.GONE);
            return;
        }
        if (actionScroll != null) actionScroll.setVisibility(View.VISIBLE);
        if (pendingText != null) pendingText.setVisibility(View.VISIBLE);
        pasteButton.setVisibility(View.VISIBLE);
        if (cancelPasteButton != null) cancelPasteButton.setVisibility(View.VISIBLE);
        if (hasPendingOperation()) {
            // If only pendingFile is set, the count is 1.
            int count = pendingFiles.isEmpty() ? 1 : pendingFiles.size();
            if (pendingText != null) pendingText.setText((pendingMove ? "Move: " : "Copy: ") + describeFileCount(count, pendingFile));
            pasteButton.setText(pendingMove ? "Move here" : "Paste here");
            if (moveSelectionButton != null) moveSelectionButton.setVisibility(View.GONE);
            if (deleteSelectionButton != null) deleteSelectionButton.setVisibility(View.GONE);
            if (cancelPasteButton != null) cancelPasteButton.setText("Cancel");
        } else {
            if (pendingText != null) pendingText.setText(multiSelection.size() + " selected");
            pasteButton.setText("Copy");
            if (moveSelectionButton != null) moveSelectionButton.setVisibility(View.VISIBLE);
            if (deleteSelectionButton != null) deleteSelectionButton.setVisibility(View.VISIBLE);
            if (cancelPasteButton != null) cancelPasteButton.setText("Clear");
        }
    }

    /**
     * Forgets the sources and move flag without touching any file.
     */
    private void clearPendingOperation(String message) {
        pendingFile = null;
        pendingFiles.clear();
        pendingMove = false;
        updatePendingState();
        setStatus(message);
    }

    /**
     * Every check runs before any file is written: all sources exist, the destination is a folder,
     * a move changes folder, and no folder goes into itself. The work then runs on a worker with
     * copies of the sources, the move flag and the destination.
     */
    private void pastePending() {
        if (!hasPendingOperation()) {
            toast("Nothing to paste");
            return;
        }
        ArrayList<File> sources = new ArrayList<>();
        if (!pendingFiles.isEmpty()) {
            sources.addAll(pendingFiles);
        } else if (pendingFile != null) {
            sources.add(pendingFile);
        }
        for (File source : sources) {
            // A single missing source abandons the whole operation and drops the pending state.
            if (!source.exists()) {
                clearPendingOperation("Source item no longer exists");
                toast("Source item no longer exists");
                return;
            }
        }
        if (currentDir == null || !currentDir.isDirectory()) {
            toast("Invalid destination folder");
            return;
        }
        if (pendingMove) {
            for (File source : sources) {
                // Moving into the same folder is refused, because uniqueTarget would only give the
                // item a numbered name in the same place.
                if (samePath(source.getParentFile(), currentDir)) {
                    setStatus("Move needs a different destination folder.");
                    toast("Open another folder, then tap Move here");
                    return;
                }
            }
        }
        for (File source : sources) {
            File target = uniqueTarget(new File(currentDir, source.getName()));
            // isChildOf(target, source) is true when the destination lies inside the source
            // folder. Example: copying /A while in /A/B gives target /A/B/A, which is under /A, so
            // the copy would recurse into its own output.
            if (source.isDirectory() && isChildOf(target, source)) {
                toast("Cannot copy a folder into itself");
                return;
            }
        }
        // Captured so that browsing or cancelling while the worker runs cannot change the job.
        boolean move = pendingMove;
        File destination = currentDir;
        setBusy(true, (move ? "Moving" : "Copying") + "...");
        io.execute(() -> {
            boolean ok = true;
            try {
                for (File source : sources) {
                    File target = uniqueTarget(new File(destination, source.getName()));
                    // Checked again because the targets are computed anew on the worker.
                    if (source.isDirectory() && isChildOf(target, source)) {
                        ok = false;
                        break;
                    }
                    if (move) ok = moveFile(source, target);
                    else ok = copyFileOrDirectory(source, target);
                    // Stops at the first failure. Items already finished stay done, and the
                    // pending state is kept on failure.
                    if (!ok) break;
                }
            } catch (IOException error) {
                ok = false;
            }
            boolean finalOk = ok;
            main.post(() -> {
                setBusy(false, finalOk ? "Operation complete" : "Operation failed");
                if (finalOk) {
                    pendingFile = null;
                    pendingFiles.clear();
                    pendingMove = false;
                    selectedFile = null;
                    multiSelection.clear();
                    resetPreview();
                    updatePendingState();
                    folderStatsCache.clear();
                    // On success the size cache is cleared and the folder shown now is reloaded,
                    // whether or not it is the destination.
                    loadDirectory(currentDir);
                } else {
                    toast("Operation failed");
                }
            });
        });
    }

    /**
     * Renames selectedFile inside its own parent folder, with the same name checks as new folders.
     */
    private void renameSelected() {
        if (selectedFile == null) {
            toast("Select an item");
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(selectedFile.getName());
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setTitle("Rename")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Rename", (dialog, which) -> {
                    String next = input.getText().toString().trim();
                    if (next.isEmpty() || next.contains("/") || next.contains("\\")) {
                        toast("Invalid name");
                        return;
                    }
                    File target = new File(selectedFile.getParentFile(), next);
                    if (target.exists()) {
                        toast("An item already has this name");
                        return;
                    }
                    // renameTo only returns a result; failure covers missing permission and a
                    // target on another file system.
                    if (selectedFile.renameTo(target)) {
                        // The reload below clears selectedFile again when its listing arrives.
                        selectedFile = target;
                        folderStatsCache.clear();
                        loadDirectory(currentDir);
                        toast("Renamed");
                    } else {
                        toast("Rename failed");
                    }
                })
                .show();
    }

    /**
     * Works on the multi-selection or the tapped file. It refuses home, the device root and the
     * trash folder, then confirms with a message that fits the mix of trashed and untrashed items.
     */
    private void deleteSelected() {
        ArrayList<File> targets = selectedSourcesForOperation();
        if (targets.isEmpty()) {
            toast("Select an item");
            return;
        }
        for (File target : targets) {
            if (samePath(target, homeDir) || samePath(target, new File("/")) || samePath(target, trashDir())) {
                toast("This location cannot be deleted");
                return;
            }
        }
        // The delete is permanent only when every target is already in the trash. In a mixed
        // selection, the worker still decides per item: trashed items are deleted and all others
        // go to the trash, and the message says so.
        boolean someTrashed = false;
        boolean alreadyTrashed = true;
        for (File target : targets) {
            if (!isInTrash(target)) {
                alreadyTrashed = false;
            } else {
                someTrashed = true;
            }
        }
        String count = describeFileCount(targets.size(), targets.get(0));
        String question = alreadyTrashed ? "Permanently delete " + count + "?"
                : someTrashed ? "Delete " + count + "? Items already in the Trash are deleted forever. The others go to the Trash, and you can recover them from the Trash shortcut."
                : "Move " + count + " to Pure File Trash? You can recover them from the Trash shortcut.";
        new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage(question + "\n\n" + summarizeFiles(targets))
                .setNegativeButton("Cancel", null)
                .setPositiveButton(alreadyTrashed ? "Delete" : "Trash", (dialog, which) -> {
                    setBusy(true, "Deleting...");
                    io.execute(() -> {
                        boolean ok = true;
                        for (File target : targets) {
                            // Decided per item when the worker runs: trashed items are deleted,
                            // all others are moved to the trash.
                            if (isInTrash(target)) {
                                ok = deleteRecursive(target);
                            } else {
                                ok = moveToTrash(target);
                            }
                            // Stops at the first failure, leaving earlier items deleted or
                            // trashed.
                            if (!ok) break;
                        }
                        boolean finalOk = ok;
                        main.post(() -> {
                            setBusy(false, finalOk ? "Deleted" : "Delete failed");
                            if (finalOk) {
                                selectedFile = null;
                                multiSelection.clear();
                                folderStatsCache.clear();
                                loadDirectory(currentDir);
                            } else {
                                toast("Delete failed");
                            }
                        });
                    });
                })
                .show();
    }

    /**
     * The spinner strings are the exact values that matchesType and sinceMillis compare against,
     * so renaming one requires the same change there.
     */
    private void showAdvancedSearchDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(8), dp(18), 0);

        EditText name = dialogInput("Search in " + safeName(currentDir));
        form.addView(name);

        Spinner type = dialogSpinner(new String[]{"All", "Folders", "Images", "Videos", "Audio", "Documents", "Archives", "APK"});
        form.addView(labeled("Type", type));

        Spinner date = dialogSpinner(new String[]{"Any date", "Today", "7 days", "30 days", "1 year"});
        form.addView(labeled("Modified", date));

        LinearLayout sizeRow = new LinearLayout(this);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        EditText minSize = dialogInput("Min MB");
        minSize.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText maxSize = dialogInput("Max MB");
        maxSize.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sizeRow.addView(minSize, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        sizeRow.addView(maxSize, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        form.addView(sizeRow);

        new AlertDialog.Builder(this)
                .setTitle("Search current folder")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Search", (dialog, which) -> {
                    SearchOptions options = new SearchOptions();
                    options.query = name.getText().toString().trim();
                    options.type = type.getSelectedItem().toString();
                    options.dateFilter = date.getSelectedItem().toString();
                    // A blank or unparsable field gives 0, which means no bound.
                    options.minBytes = parseMb(minSize.getText().toString());
                    options.maxBytes = parseMb(maxSize.getText().toString());
                    performSearch(options);
                })
                .show();
    }

    /**
     * Each search opens a new tab rooted at the current folder, leaving the previous tab as it
     * was.
     */
    private void performSearch(SearchOptions options) {
        File root = currentDir;
        TabState tab = TabState.search(root, options);
        tabs.add(tab);
        activeTab = tabs.size() - 1;
        currentDir = root;
        runSearchTab(tab);
    }

    /**
     * Searches tab's root on a worker with tab's options and sorts the results like a listing. The
     * rows are replaced only if tab is still the active tab and still a search.
     */
    private void runSearchTab(TabState tab) {
        File root = tab.dir;
        SearchOptions options = tab.options;
        setBusy(true, "Searching...");
        io.execute(() -> {
            ArrayList<FileEntry> results = new ArrayList<>();
            SearchCounter counter = new SearchCounter();
            long minTime = sinceMillis(options.dateFilter);
            // The query is lowercased once with Locale.ROOT, like each file name, so matching does
            // not depend on the device locale.
            String query = options.query.toLowerCase(Locale.ROOT);
            recursiveSearch(root, options, minTime, query, results, counter);
            Collections.sort(results, fileComparator());
            main.post(() -> {
                // Results that end after their tab was closed or left must not replace its rows.
                if (activeTabState() != tab || !tab.search) return;
                entries.clear();
                entries.addAll(results);
                selectedFile = null;
                resetPreview();
                adapter.notifyDataSetChanged();
                setBusy(false, results.size() + " results | " + counter.scanned + " items scanned");
                refreshAllChrome();
            });
        });
    }

    /**
     * Depth-first walk that skips folders already visited by canonical path and folders that
     * cannot be listed. It stops when 1500 results are found or, checked before each folder, when
     * 60000 items have been scanned; the count can pass 60000 inside the last folder listed.
     */
    private void recursiveSearch(File root, SearchOptions options, long minTime, String query, ArrayList<FileEntry> results, SearchCounter counter) {
        if (root == null || !root.exists()) return;
        ArrayDeque<File> queue = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        queue.push(root);
        while (!queue.isEmpty() && counter.scanned < 60000 && results.size() < 1500) {
            File dir = queue.pop();
            if (!visited.add(canonicalPath(dir))) continue;
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File child : children) {
                counter.scanned++;
                // Every subfolder is searched further whether or not it matches, and folders can
                // be results themselves.
                if (child.isDirectory()) queue.push(child);
                if (matchesSearch(child, options, minTime, query)) {
                    results.add(new FileEntry(child));
                    if (results.size() >= 1500) return;
                }
            }
        }
    }

    /**
     * Checks name, date, type and size in that order, rejecting at the first mismatch. Size bounds
     * apply to files only, and any bound excludes folders. Example: a minimum of 5 MB is 5242880
     * bytes, so a 4 MB file fails.
     */
    private boolean matchesSearch(File file, SearchOptions options, long minTime, String query) {
        if (!query.isEmpty() && !file.getName().toLowerCase(Locale.ROOT).contains(query)) return false;
        if (minTime > 0 && file.lastModified() < minTime) return false;
        if (!matchesType(file, options.type)) return false;
        if (!file.isDirectory()) {
            long bytes = file.length();
            if (options.minBytes > 0 && bytes < options.minBytes) return false;
            if (options.maxBytes > 0 && bytes > options.maxBytes) return false;
        } else if (options.minBytes > 0 || options.maxBytes > 0) {
            return false;
        }
        return true;
    }

    /**
     * Folders match only All and Folders. Files are judged by extension; an unknown label lets
     * everything through.
     */
    private boolean matchesType(File file, String type) {
        if ("All".equals(type)) return true;
        if ("Folders".equals(type)) return file.isDirectory();
        if (file.isDirectory()) return false;
        if ("Images".equals(type)) return isImage(file);
        if ("Videos".equals(type)) return isVideo(file);
        if ("Audio".equals(type)) return isAudio(file);
        if ("Documents".equals(type)) return isDocument(file);
        if ("Archives".equals(type)) return isArchive(file);
        if ("APK".equals(type)) return extension(file).equals("apk");
        return true;
    }

    /**
     * Cutoffs are 24 hours, 7, 30 and 365 days before now, in milliseconds. Any other label
     * returns 0, which matchesSearch treats as no date filter.
     */
    private long sinceMillis(String dateFilter) {
        long now = System.currentTimeMillis();
        if ("Today".equals(dateFilter)) return now - 86400000L;
        if ("7 days".equals(dateFilter)) return now - 604800000L;
        if ("30 days".equals(dateFilter)) return now - 2592000000L;
        if ("1 year".equals(dateFilter)) return now - 31536000000L;
        return 0L;
    }

    /**
     * root is fixed when the dialog opens, so the scan uses the folder shown then even if the user
     * navigates away.
     */
    private void startDuplicateScan() {
        File root = currentDir;
        new AlertDialog.Builder(this)
                .setTitle("Duplicate cleaner")
                .setMessage("Scan this folder for strictly identical files by size and SHA-256 fingerprint?\n\n" + root.getAbsolutePath())
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Scan", (dialog, which) -> runDuplicateScan(root))
                .show();
    }

    private void runDuplicateScan(File root) {
        setBusy(true, "Scanning duplicates...");
        io.execute(() -> {
            DuplicateResult result = findDuplicates(root);
            main.post(() -> {
                setBusy(false, result.groups.size() + " duplicate groups found");
                showDuplicateResult(result);
            });
        });
    }

    /**
     * Groups files by size first, so only files with a size in common are hashed, then splits each
     * size group by SHA-256. A file whose hash cannot be read is left out. Groups with a single
     * member are dropped, and the rest are sorted by bytes that could be freed.
     */
    private DuplicateResult findDuplicates(File root) {
        DuplicateResult result = new DuplicateResult();
        HashMap<Long, ArrayList<File>> bySize = new HashMap<>();
        collectFilesBySize(root, bySize, result);
        for (Map.Entry<Long, ArrayList<File>> entry : bySize.entrySet()) {
            ArrayList<File> files = entry.getValue();
            if (files.size() < 2 || entry.getKey() <= 0) continue;
            HashMap<String, ArrayList<File>> byHash = new HashMap<>();
            for (File file : files) {
                String hash = sha256(file);
                if (hash == null) continue;
                ArrayList<File> group = byHash.get(hash);
                if (group == null) {
                    group = new ArrayList<>();
                    byHash.put(hash, group);
                }
                group.add(file);
            }
            for (Map.Entry<String, ArrayList<File>> hashEntry : byHash.entrySet()) {
                if (hashEntry.getValue().size() <= 1) continue;
                DuplicateGroup group = new DuplicateGroup();
                group.hash = hashEntry.getKey();
                group.size = entry.getKey();
                group.files.addAll(hashEntry.getValue());
                // Newest first, because deleteDuplicateCopies keeps index 0 and trashes the rest.
                Collections.sort(group.files, Comparator.comparingLong(File::lastModified).reversed());
                result.groups.add(group);
                // Bytes freed by keeping one copy. Example: three identical 2 MB files free 2 MB x
                // 2 = 4 MB.
                result.reclaimableBytes += group.size * (group.files.size() - 1L);
            }
        }
        // Largest savings first, so the eight groups the dialog lists are the biggest.
        Collections.sort(result.groups, (a, b) -> Long.compare(b.reclaimableBytes(), a.reclaimableBytes()));
        return result;
    }

    /**
     * Collects non-empty files by byte length. The trash folder is skipped so trashed copies are
     * not matched again, and the 80000-item cap is checked before each folder.
     */
    private void collectFilesBySize(File root, HashMap<Long, ArrayList<File>> bySize, DuplicateResult result) {
        ArrayDeque<File> queue = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        queue.push(root);
        while (!queue.isEmpty() && result.scanned < 80000) {
            File dir = queue.pop();
            if (!visited.add(canonicalPath(dir))) continue;
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File child : children) {
                result.scanned++;
                if (child.isDirectory()) {
                    if (!samePath(child, trashDir())) queue.push(child);
                } else if (child.length() > 0) {
                    ArrayList<File> group = bySize.get(child.length());
                    if (group == null) {
                        group = new ArrayList<>();
                        bySize.put(child.length(), group);
                    }
                    group.add(child);
                }
            }
        }
    }

    /**
     * The message lists at most eight groups, but the Trash copies action acts on every group in
     * result, listed or not.
     */
    private void showDuplicateResult(DuplicateResult result) {
        if (result.groups.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Duplicate cleaner")
                    .setMessage("No strict duplicates found in this folder.\n\nItems scanned: " + result.scanned)
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append("Potential recovery: ").append(formatBytes(result.reclaimableBytes)).append("\n");
        message.append("Groups: ").append(result.groups.size()).append("\n");
        message.append("Keeps: the newest file in each group.\n\n");
        int shown = 0;
        for (DuplicateGroup group : result.groups) {
            if (shown >= 8) {
                message.append("... plus ").append(result.groups.size() - shown).append(" more groups.");
                break;
            }
            message.append(formatBytes(group.size)).append(" x ").append(group.files.size()).append("\n");
            for (File file : group.files) {
                message.append(file.getAbsolutePath()).append("\n");
            }
            message.append("\n");
            shown++;
        }
        new AlertDialog.Builder(this)
                .setTitle("Duplicates found")
                .setMessage(message.toString())
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Trash copies", (dialog, which) -> confirmDeleteDuplicates(result))
                .show();
    }

    private void confirmDeleteDuplicates(DuplicateResult result) {
        new AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Copies will move to Pure File Trash, not be deleted directly.\n\nPotential recovery: " + formatBytes(result.reclaimableBytes))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clean", (dialog, which) -> deleteDuplicateCopies(result))
                .show();
    }

    /**
     * Keeps the first file of each group and moves the rest to the trash. A failed move is skipped
     * rather than stopping the run, and the status reports how many succeeded.
     */
    private void deleteDuplicateCopies(DuplicateResult result) {
        setBusy(true, "Cleaning duplicates...");
        io.execute(() -> {
            int moved = 0;
            for (DuplicateGroup group : result.groups) {
                for (int i = 1; i < group.files.size(); i++) {
                    if (moveToTrash(group.files.get(i))) moved++;
                }
            }
            int finalMoved = moved;
            main.post(() -> {
                folderStatsCache.clear();
                setBusy(false, finalMoved + " copies moved to trash");
                loadDirectory(currentDir);
            });
        });
    }

    /**
     * Anything already in the trash is deleted for good. Anything else moves into the trash under
     * the current time in milliseconds, an underscore and its old name, with uniqueTarget
     * resolving a collision.
     */
    private boolean moveToTrash(File file) {
        File trash = trashDir();
        if (samePath(file, trash) || isChildOf(file, trash)) return deleteRecursive(file);
        if (!trash.exists() && !trash.mkdirs()) return false;
        String stamp = String.valueOf(System.currentTimeMillis());
        File target = uniqueTarget(new File(trash, stamp + "_" + file.getName()));
        try {
            return moveFile(file, target);
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * renameTo is tried first because it needs no copy when both paths are on the same file
     * system. Otherwise the item is copied and the source deleted. If that delete fails, false is
     * returned although the copy exists.
     */
    private boolean moveFile(File source, File target) throws IOException {
        if (source.renameTo(target)) return true;
        if (copyFileOrDirectory(source, target)) return deleteRecursive(source);
        return false;
    }

    /**
     * Copies a file or a whole tree, creating parent folders as needed. Read and write errors
     * surface as IOException; any other failure returns false.
     */
    private boolean copyFileOrDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) return false;
            File[] children = source.listFiles();
            // A source folder that cannot be listed leaves an empty target folder and still counts
            // as success.
            if (children == null) return true;
            for (File child : children) {
                File childTarget = new File(target, child.getName());
                if (!copyFileOrDirectory(child, childTarget)) return false;
            }
            // The folder's time is set after its children are written, because writing them
            // updates the folder's time.
            target.setLastModified(source.lastModified());
            return true;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        // try-with-resources closes both streams even when a read or write throws.
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        target.setLastModified(source.lastModified());
        return true;
    }

    /**
     * A missing item counts as deleted. Folders are emptied depth-first, and the walk stops at the
     * first child that cannot be deleted.
     */
    private boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursive(child)) return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Returns desired if free, else adds " (n)" before the extension. Examples: "photo.jpg"
     * becomes "photo (1).jpg"; ".nomedia" has its dot at index 0, so it becomes ".nomedia (1)".
     * After 9998 taken names the current time is used as the number.
     */
    private File uniqueTarget(File desired) {
        if (!desired.exists()) return desired;
        File parent = desired.getParentFile();
        String name = desired.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 9999; i++) {
            File next = new File(parent, base + " (" + i + ")" + ext);
            if (!next.exists()) return next;
        }
        return new File(parent, base + " (" + System.currentTimeMillis() + ")" + ext);
    }

    /**
     * Compares canonical paths, so links and ".." parts are resolved, and a path counts as inside
     * itself. The separator suffix keeps "/sdcard/DC" from matching "/sdcard/DCIM".
     */
    private boolean isChildOf(File child, File parent) {
        if (child == null || parent == null) return false;
        String childPath = canonicalPath(child);
        String parentPath = canonicalPath(parent);
        return childPath.equals(parentPath) || childPath.startsWith(parentPath + File.separator);
    }

    /**
     * Posts to the main thread, so workers can call it directly.
     */
    private void setBusy(boolean busyNow, String message) {
        main.post(() -> {
            if (busy != null) busy.setVisibility(busyNow ? View.VISIBLE : View.GONE);
            setStatus(message);
        });
    }

    private void setStatus(String message) {
        if (statusText != null) statusText.setText(message);
    }

    /**
     * Search rows show size, type and parent folder. Folder rows show cached totals, or
     * "calculating size" while a scan is queued. Every line ends with the modified time in the
     * device's short date and time format.
     */
    private String detailLine(File file) {
        if (activeTabState().search) {
            String parent = file.getParent();
            if (parent == null) parent = file.getAbsolutePath();
            String type = file.isDirectory() ? "Folder" : formatBytes(file.length()) + " | " + typeLabel(file);
            return type + " | " + parent;
        }
        StringBuilder builder = new StringBuilder();
        if (file.isDirectory()) {
            FolderStats stats = folderStatsCache.get(file.getAbsolutePath());
            if (stats != null) {
                if (stats.accessDenied) builder.append(hasAllFilesAccess() ? "Folder locked by Android" : "Storage access needed");
                else builder.append(formatBytes(stats.bytes)).append(" | ").append(stats.files).append(" files | ").append(stats.folders).append(" folders");
                if (stats.truncated || stats.unreadableFolders > 0) builder.append(" | partial");
            } else {
                builder.append("Folder | calculating size");
                // Binding a row with no cached total starts its scan here; this is how folders
                // beyond the first 24 get sizes.
                queueFolderStats(file);
            }
        } else {
            builder.append(formatBytes(file.length())).append(" | ").append(typeLabel(file));
        }
        builder.append(" | ").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(file.lastModified())));
        return builder.toString();
    }

    /**
     * Videos and audio share one icon; documents and unknown files share another.
     */
    private int iconFor(File file) {
        if (file.isDirectory()) return R.drawable.ic_px_folder;
        if (isImage(file)) return R.drawable.ic_px_image;
        if (isVideo(file) || isAudio(file)) return R.drawable.ic_px_media;
        if (isArchive(file)) return R.drawable.ic_px_archive;
        if (isDocument(file)) return R.drawable.ic_px_file;
        return R.drawable.ic_px_file;
    }

    private int colorFor(File file) {
        if (file.isDirectory()) return COLOR_GOLD;
        if (isImage(file)) return COLOR_MINT;
        if (isVideo(file) || isAudio(file)) return COLOR_CORAL;
        if (isDocument(file)) return COLOR_BLUE;
        return COLOR_MUTED;
    }

    /**
     * Unknown extensions are shown upper-cased, so "json" gives "JSON"; no extension gives "File".
     */
    private String typeLabel(File file) {
        if (file.isDirectory()) return "Folder";
        if (isImage(file)) return "Image";
        if (isVideo(file)) return "Video";
        if (isAudio(file)) return "Audio";
        if (isArchive(file)) return "Archive";
        if (isDocument(file)) return "Document";
        String ext = extension(file);
        return ext.isEmpty() ? "File" : ext.toUpperCase(Locale.ROOT);
    }

    /**
     * Types are judged by the lowercased extension alone, not by file contents.
     */
    private boolean isImage(File file) {
        String ext = extension(file);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp") || ext.equals("gif") || ext.equals("bmp") || ext.equals("heic");
    }

    private boolean isVideo(File file) {
        String ext = extension(file);
        return ext.equals("mp4") || ext.equals("mkv") || ext.equals("webm") || ext.equals("3gp") || ext.equals("mov") || ext.equals("avi");
    }

    private boolean isAudio(File file) {
        String ext = extension(file);
        return ext.equals("mp3") || ext.equals("m4a") || ext.equals("aac") || ext.equals("ogg") || ext.equals("wav") || ext.equals("flac");
    }

    private boolean isDocument(File file) {
        String ext = extension(file);
        return ext.equals("pdf") || ext.equals("txt") || ext.equals("md") || ext.equals("doc") || ext.equals("docx") || ext.equals("xls") || ext.equals("xlsx") || ext.equals("ppt") || ext.equals("pptx") || ext.equals("csv");
    }

    private boolean isArchive(File file) {
        String ext = extension(file);
        return ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("tar") || ext.equals("gz");
    }

    private String mimeFor(File file) {
        String ext = extension(file);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime == null ? "*/*" : mime;
    }

    /**
     * Lowercased text after the last dot. Examples: "A.JPG" gives "jpg", "file." and "README" give
     * "", ".bashrc" gives "bashrc".
     */
    private String extension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        if (index < 0 || index == name.length() - 1) return "";
        return name.substring(index + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Hashes the file in 128 KB chunks and returns 64 lowercase hex digits. Formatter prints a
     * negative byte as its unsigned two-digit value, so each byte gives exactly two digits. A read
     * error returns null, which leaves the file out of every group.
     */
    private String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
            return builder.toString();
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    /**
     * Megabytes to bytes, accepting a comma as the decimal mark. Example: "1,5" gives 1.5 x 1024 x
     * 1024 = 1572864. Blank or invalid text gives 0.
     */
    private long parseMb(String input) {
        try {
            String clean = input.trim().replace(',', '.');
            if (clean.isEmpty()) return 0;
            double mb = Double.parseDouble(clean);
            return (long) (mb * 1024.0 * 1024.0);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Divides by 1024 until below 1024 or TB is reached. One decimal is shown below 10 and none
     * above. Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", 15728640 gives "15 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int index = -1;
        while (value >= 1024.0 && index < units.length - 1) {
            value /= 1024.0;
            index++;
        }
        return String.format(Locale.ROOT, value >= 10 ? "%.0f %s" : "%.1f %s", value, units[index]);
    }

    /**
     * Canonical paths resolve links and "..", so two spellings of one folder compare equal. An I/O
     * error falls back to the absolute path.
     */
    private String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException ignored) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Null on either side counts as different.
     */
    private boolean samePath(File a, File b) {
        if (a == null || b == null) return false;
        return canonicalPath(a).equals(canonicalPath(b));
    }

    /**
     * Home is shown as "Internal"; a path with an empty name, such as "/", shows its full path.
     */
    private String safeName(File file) {
        if (homeDir != null && samePath(file, homeDir)) return "Internal";
        String name = file.getName();
        return name == null || name.isEmpty() ? file.getAbsolutePath() : name;
    }

    /**
     * Trash lives directly inside home, or inside the app's files folder when home is null.
     */
    private File trashDir() {
        File base = homeDir == null ? getFilesDir() : homeDir;
        return new File(base, TRASH_FOLDER);
    }

    private LinearLayout labeled(String label, View child) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(COLOR_MUTED);
        labelView.setTextSize(12);
        box.addView(labelView);
        box.addView(child);
        return box;
    }

    private EditText dialogInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextColor(COLOR_INK);
        input.setHintTextColor(COLOR_MUTED);
        return input;
    }

    /**
     * Spinner over fixed strings. getSelectedItem later returns these strings, which the search
     * code compares by value.
     */
    private Spinner dialogSpinner(String[] values) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        return spinner;
    }

    /**
     * The minimum width and height are cleared through both the TextView and the View setters, so
     * the fixed layout params (such as 72x38 dp) decide the size instead of the theme's minimums.
     */
    private Button makeCompactButton(String text, int background, int foreground) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(foreground);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        button.setSingleLine(true);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setBackground(rounded(background, dp(6), 0, 0));
        return button;
    }

    private Button makeToolbarButton(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(24);
        button.setTextColor(COLOR_INK);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * The label is numbered from 1, as in "1 Internal". A 3 dp underline marks the selected tab:
     * coral for a search, blue for a folder.
     */
    private View makeTabView(String text, boolean selected, boolean search, int index) {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setMinimumWidth(dp(92));
        tab.setPadding(dp(10), 0, dp(10), 0);
        tab.setBackgroundColor(selected ? Color.rgb(244, 248, 251) : COLOR_SURFACE);

        TextView label = new TextView(this);
        label.setText((index + 1) + " " + text);
        label.setTextColor(selected ? COLOR_INK : COLOR_INK_SOFT);
        label.setTextSize(13);
        label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        label.setGravity(Gravity.CENTER);
        label.setMaxWidth(dp(150));
        tab.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0,
                1
        ));

        View underline = new View(this);
        underline.setBackgroundColor(selected ? (search ? COLOR_CORAL : COLOR_BLUE) : Color.TRANSPARENT);
        tab.addView(underline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
        return tab;
    }

    private TextView makeChip(String text, boolean selected, int color) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        chip.setTextSize(12);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(12), 0, dp(12), 0);
        chip.setTextColor(selected ? Color.WHITE : COLOR_INK);
        chip.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        chip.setBackground(rounded(selected ? color : Color.WHITE, dp(6), selected ? 0 : COLOR_LINE, selected ? 0 : 1));
        return chip;
    }

    /**
     * strokeWidth is in dp and is converted here; 0 draws no border.
     */
    private GradientDrawable rounded(int color, int radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), stroke);
        return drawable;
    }

    private LinearLayout.LayoutParams tightButtonParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(76), dp(36));
        lp.setMargins(dp(6), 0, 0, 0);
        return lp;
    }

    private LinearLayout.LayoutParams actionParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(72), dp(38));
        lp.setMargins(dp(2), 0, dp(2), 0);
        return lp;
    }

    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(32)
        );
        lp.setMargins(dp(6), dp(4), 0, dp(4));
        return lp;
    }

    private LinearLayout.LayoutParams tabParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44)
        );
    }

    private LinearLayout.LayoutParams scrollRowParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(dp(8), 0, dp(8), 0);
        return lp;
    }

    /**
     * Example: 48 dp at density 2.625 gives 126 px, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mutable holder so recursiveSearch can report how many items it scanned to the caller's
     * status line.
     */
    private static final class SearchCounter {
        int scanned;
    }

    /**
     * Groups found, total bytes their extra copies take, and items counted while collecting by
     * size.
     */
    private static final class DuplicateResult {
        final ArrayList<DuplicateGroup> groups = new ArrayList<>();
        long reclaimableBytes;
        int scanned;
    }

    /**
     * One set of identical files: the same size and digest, sorted newest first by findDuplicates.
     */
    private static final class DuplicateGroup {
        final ArrayList<File> files = new ArrayList<>();
        String hash;
        long size;

        /**
         * Math.max keeps an empty group at 0 instead of a negative size.
         */
        long reclaimableBytes() {
            return size * Math.max(0, files.size() - 1L);
        }
    }

    /**
     * entries counts every child listed, for the scan limit; truncated marks a scan stopped at
     * that limit; unreadableFolders counts folders that could not be listed; accessDenied marks a
     * root that could not be read.
     */
    private static final class FolderStats {
        long bytes;
        int files;
        int folders;
        int entries;
        int unreadableFolders;
        boolean truncated;
        boolean accessDenied;
    }

    /**
     * dir is the folder shown, or the root of a search. options is read only when search is true.
     */
    private static final class TabState {
        File dir;
        boolean search;
        SearchOptions options;

        static TabState directory(File dir) {
            TabState tab = new TabState();
            tab.dir = dir;
            tab.search = false;
            tab.options = new SearchOptions();
            return tab;
        }

        static TabState search(File dir, SearchOptions options) {
            TabState tab = new TabState();
            tab.dir = dir;
            tab.search = true;
            tab.options = options;
            return tab;
        }
    }

    /**
     * The defaults equal the first entry of each search spinner and no size bounds, so a fresh
     * object filters nothing.
     */
    private static final class SearchOptions {
        String query = "";
        String type = "All";
        String dateFilter = "Any date";
        long minBytes;
        long maxBytes;
    }

    private static final class FileEntry {
        final File file;

        FileEntry(File file) {
            this.file = file;
        }
    }

    /**
     * Draws entries. Ids are plain positions, which is enough because the list is replaced
     * wholesale and notified.
     */
    private final class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse their child views through the RowHolder tag, so every visual
         * property is set again on each bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            View row;
            if (convertView == null) {
                holder = new RowHolder();
                LinearLayout item = new LinearLayout(MainActivity.this);
                row = item;
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dp(12), dp(6), dp(12), dp(6));
                item.setMinimumHeight(dp(62));

                ImageView icon = new ImageView(MainActivity.this);
                icon.setPadding(dp(2), dp(2), dp(2), dp(2));
                item.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));

                LinearLayout text = new LinearLayout(MainActivity.this);
                text.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                textLp.setMargins(dp(12), 0, dp(8), 0);
                item.addView(text, textLp);

                TextView name = new TextView(MainActivity.this);
                name.setTextColor(COLOR_INK);
                name.setTextSize(16);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                text.addView(name);

                TextView meta = new TextView(MainActivity.this);
                meta.setTextColor(COLOR_MUTED);
                meta.setTextSize(12);
                meta.setSingleLine(true);
                meta.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(meta);

                TextView size = new TextView(MainActivity.this);
                size.setTextColor(COLOR_MUTED);
                size.setTextSize(12);
                size.setGravity(Gravity.END);
                size.setSingleLine(true);
                item.addView(size, new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));

                holder.icon = icon;
                holder.name = name;
                holder.meta = meta;
                holder.size = size;
                item.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
                row = convertView;
            }

            File file = entries.get(position).file;
            holder.name.setText(file.getName().isEmpty() ? file.getAbsolutePath() : file.getName());
            // Search rows allow two lines so the parent path fits beside size and type.
            holder.meta.setSingleLine(!activeTabState().search);
            holder.meta.setMaxLines(!activeTabState().search ? 1 : 2);
            holder.meta.setText(detailLine(file));
            holder.size.setText(file.isDirectory() ? folderShortSize(file) : formatBytes(file.length()));
            holder.icon.setImageResource(iconFor(file));
            // A recycled row keeps the previous filter and background, so both are reset before
            // selection is applied.
            holder.icon.clearColorFilter();
            boolean selected = isMultiSelected(file) || samePath(file, selectedFile);
            if (selected) holder.icon.setColorFilter(COLOR_MINT);
            row.setBackgroundColor(selected ? Color.rgb(232, 244, 252) : COLOR_SURFACE);
            AbsListViewMargin.apply(row, position, getCount(), MainActivity.this);
            return row;
        }

        /**
         * Short size for the right column: "..." before a scan finishes, "Locked" or "Access" for
         * unreadable folders, "Partial" when nothing readable was counted, otherwise the byte
         * total.
         */
        private String folderShortSize(File dir) {
            FolderStats stats = folderStatsCache.get(dir.getAbsolutePath());
            if (stats == null) return "...";
            if (stats.accessDenied) return hasAllFilesAccess() ? "Locked" : "Access";
            if (stats.unreadableFolders > 0 && stats.bytes == 0 && stats.files == 0) return "Partial";
            return formatBytes(stats.bytes);
        }
    }

    /**
     * Child views of one row, kept in the row's tag to skip lookups when a row is reused.
     */
    private static final class RowHolder {
        ImageView icon;
        TextView name;
        TextView meta;
        TextView size;
    }

    // Spaces rows vertically, with a larger gap below the last row.
    private static final class AbsListViewMargin {
        /**
         * Sets the row's top and bottom padding, replacing the 6 dp set when the row was built.
         * Example: density 2 gives a gap of 16 px, so 8 px above and below each row, and 16 px
         * below the last one.
         */
        static void apply(View row, int position, int count, Activity activity) {
            int gap = Math.round(8 * activity.getResources().getDisplayMetrics().density);
            // A newly built row has no layout params until the list attaches it, so default params
            // are created here.
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) row.getLayoutParams();
            if (lp == null) {
                lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT
                );
            }
            row.setLayoutParams(lp);
            row.setPadding(row.getPaddingLeft(), gap / 2, row.getPaddingRight(), position == count - 1 ? gap : gap / 2);
        }
    }
}
