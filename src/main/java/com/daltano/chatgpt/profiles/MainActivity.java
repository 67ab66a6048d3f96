/*
 * Hosts one Android WebView per open browser tab, grouped into accounts whose pages share a
 * WebView profile derived from the account's storage id, and keeps the saved tab workspace in step
 * with them. Live pages, popup links, page epochs and helpers sit in the application-held
 * BrowserMemory, so onCreate and onResume rebind whatever pages an earlier Activity instance left
 * behind. Every edit of the workspace goes through change(), which edits a copy, saves it through
 * StateStore and only then replaces the field. Startup must load state, apply pending profile
 * deletions, attach page recovery and rebind pages before ready is set and the current tab is
 * shown. Handoff jobs arrive by intent and start only once the Activity is resumed and ready; the
 * controller then drives a page through the HandoffController.Host methods.
 */
package com.daltano.chatgpt.profiles;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the runtime WebView instances and the saved browser workspace.
 */
public final class MainActivity extends ComponentActivity implements HandoffController.Host {
  static volatile HandoffFixture handoffFixture;
  private static final int INK = Color.rgb(23, 23, 23);
  private static final int GRAY = Color.rgb(244, 244, 244);

  /**
   * taskBanner shows the job last reported through changed(); undoBar is non-null only while an
   * undo prompt is on screen.
   */
  private LinearLayout root, header, taskBanner, tabs, undoBar;
  private FrameLayout browserArea;
  private FrameLayout content;
  /**
   * Written by the insets listener in buildLayout; below API 30 it is only a guess from the size
   * of the bottom inset.
   */
  private boolean keyboardVisible;
  private ProgressBar progress;
  private TextView tabCounter;
  private HorizontalScrollView tabScroll;
  private TextView taskText;
  private TextView taskAction;
  private JSONObject bannerJob;

  /**
   * These empty maps are replaced in onCreate by the maps held in BrowserMemory, so every Activity
   * instance reads and writes the same table of live pages keyed by tab id.
   */
  private Map<String, WebView> views = new HashMap<>();
  /**
   * Maps a popup tab's id to the id of the tab whose page opened it; navigateBack closes such tabs
   * instead of leaving the app.
   */
  private Map<String, String> popupOwners = new HashMap<>();
  /**
   * Per-tab counter raised on every onPageStarted; epoch() hands it to the handoff controller,
   * which can compare values to notice that a page navigated away.
   */
  private Map<String, Long> pageEpochs = new HashMap<>();
  /**
   * Tab id to an elapsedRealtime deadline ten minutes after the tab was closed; showing the tab
   * again removes its entry, and BrowserMemory prunes expired ones.
   */
  private LinkedHashMap<String, Long> recentClosed = new LinkedHashMap<>();

  private StateStore store;
  /**
   * The last successfully saved snapshot; it is replaced only after a save succeeds, or when
   * onResume reloads it from the store.
   */
  private WorkspaceState state;
  /**
   * ready turns true only at the end of a successful onCreate; fatal is set by fail() and is never
   * cleared here, so afterwards change() refuses every edit and most UI entry points return early.
   */
  private boolean ready;
  private boolean fatal;
  /**
   * True between onResume and onPause; error screens and handoffs are only shown or started while
   * it holds.
   */
  private boolean resumed;
  /**
   * Raised for every undo bar shown, so a delayed hide scheduled for an older bar can tell that it
   * has been replaced.
   */
  private long undoSerial;
  /**
   * A handoff job id and token kept from the intent until drainHandoff can start them.
   */
  private String pendingJob;
  private String pendingJobToken;
  private TabOverview overview;
  private HandoffRuntime handoffs;
  private PageRecoveryManager recovery;
  private AssetDownloads assetDownloads;
  private DownloadHelper downloadHelper;
  /**
   * At most one file chooser and one media permission request wait at a time; cancelRequests
   * answers whichever is pending.
   */
  private ValueCallback<Uri[]> fileCallback;
  private String fileOwner;
  private PermissionRequest mediaRequest;
  private String mediaOwner;

  /**
   * Runs the undo-bar timeout on the UI thread; onDestroy drops its pending callbacks.
   */
  private final Handler recentHandler = new Handler(Looper.getMainLooper());

  private BrowserMemory memory;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    WebView.setWebContentsDebuggingEnabled(false);
    // Live WebViews are kept in an application-owned holder so they survive
    // Activity recreation and are rebound to the new instance.
    memory = BrowserMemory.get(this);
    // Taking the shared maps, not copies, means pages created here are still found by a later
    // instance after recreation.
    views = memory.views; popupOwners = memory.popupOwners;
    pageEpochs = memory.epochs; recentClosed = memory.recentClosed;
    memory.attach(this);
    // Either helper may still be null at this point; assetDownloads() and downloads() create them
    // on first use.
    assetDownloads = memory.assetDownloads; downloadHelper = memory.downloads;
    buildLayout();
    // navigateBack handles web history, popup tabs and moving to the background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { navigateBack(); }
    });

    // A RuntimeException from the feature check is treated like an unsupported WebView; the early
    // return then leaves ready false, so the guarded methods do nothing and only the update
    // message is shown.
    boolean supported;
    try {
      supported = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
    } catch (RuntimeException ignored) {
      supported = false;
    }
    if (!supported) {
      showMessage("请更新 Android System WebView",
          "此设备的网页组件不支持独立账号空间。请更新 Android System WebView / Chrome 后重新打开。",
          "打开更新页", () -> openExternal(
              "https://play.google.com/store/apps/details?id=com.google.android.webview"));
      return;
    }

    // Any exception from loading, profile cleanup, rebinding or showing ends in fail(), which
    // marks the Activity fatal.
    try {
      store = new StateStore(getFilesDir());
      state = store.load();
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
        throw new IllegalStateException("WebView 多档案能力不可用，请重新打开应用");
      }
      // Each storage id waiting for deletion gets one attempt; the ones removed are dropped from a
      // copied state that is saved before it replaces the field, so a failed save leaves the
      // tombstones to retry.
      List<String> deleted = new ArrayList<>();
      for (String id : state.pendingDeletes) {
        try {
          ProfileStore.getInstance().deleteProfile(WorkspaceState.profile(id));
          deleted.add(id);
        } catch (IllegalStateException ignored) {
          // The profile is still in use; keep the tombstone for the next load.
        }
      }
      if (!deleted.isEmpty()) {
        WorkspaceState next = state.copy();
        next.pendingDeletes.removeAll(deleted);
        store.save(next);
        state = next;
      }
      // If the recovery manager cannot be created, recovery stays null and every recovery call in
      // this class is skipped, while browsing keeps working.
      try {
        // Keep the recovery manager application-owned so it survives
        // Activity recreation.
        if (memory.recovery == null) {
          memory.recovery = new PageRecoveryManager(this);
        }
        recovery = memory.recovery;
        recovery.attach(this);
      } catch (Exception ignored) {
        toast("本地页面恢复暂不可用，网页可继续使用。请手动备份草稿。");
      }

      // Read before rebindLivePages, which can discard stale pages; it is true only when the
      // process kept pages from an earlier Activity, the one case in which overview UI state is
      // restored.
      boolean retainedWorkspace = !views.isEmpty();
      rebindLivePages();
      // ready has to be set before showCurrent, which returns at once otherwise; the handoff
      // intent is taken afterwards, and drainHandoff still waits for onResume because resumed is
      // false here.
      ready = true;
      showCurrent();
      acceptHandoffIntent(getIntent());
      // Tab identity belongs to the saved workspace; only the overview's
      // filter, query and position are restored from the bundle.
      if (retainedWorkspace && saved != null && saved.getBoolean("tabsOverview")) {
        showTabOverview();
        overview.restoreUI(saved.getString("tabFilter", "all"),
            saved.getString("tabQuery", ""), saved.getInt("tabPosition", 0));
      }
    } catch (Exception e) {
      fail("无法读取账号记录", e);
    }
  }

  /**
   * Stacks the header, a 2dp progress bar, the hidden task banner and browserArea, which gets all
   * remaining height; content holds the pages and message screens, while overlays such as the tab
   * overview and undo bar are added to browserArea above content.
   */
  private void buildLayout() {
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    // Pad for system bars, cutouts and the keyboard, and track whether the
    // keyboard is visible.
    root.setOnApplyWindowInsetsListener((target, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets system = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        // The bottom padding takes the larger of the navigation bar and keyboard insets, so the
        // page area shrinks to sit above the keyboard instead of under it.
        target.setPadding(system.left, system.top, system.right,
            Math.max(system.bottom, ime.bottom));
        keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
      } else {
        target.setPadding(insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
        // Below API 30 a bottom inset larger than 150dp counts as a keyboard; a 48dp navigation
        // bar alone does not.
        keyboardVisible = insets.getSystemWindowInsetBottom() > dp(150);
      }
      return insets;
    });

    header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(10), dp(6), dp(8), dp(6));
    header.setMinimumHeight(dp(56));
    header.setBackgroundColor(Color.WHITE);
    root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(INK));
    progress.setVisibility(View.INVISIBLE);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

    taskBanner = new LinearLayout(this);
    taskBanner.setGravity(Gravity.CENTER_VERTICAL);
    taskBanner.setBackgroundColor(GRAY);
    taskBanner.setVisibility(View.GONE);
    root.addView(taskBanner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    taskText = text("", 12);
    taskText.setMaxLines(3);
    taskText.setPadding(dp(10), dp(6), dp(6), dp(6));
    taskBanner.addView(taskText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    taskAction = button("停止", "停止自动任务");
    taskBanner.addView(taskAction, new LinearLayout.LayoutParams(WRAP_CONTENT,
        StudioTypography.controlHeight(this)));
    TextView taskHistory = button("任务", "查看网页任务");
    taskBanner.addView(taskHistory, new LinearLayout.LayoutParams(WRAP_CONTENT,
        StudioTypography.controlHeight(this)));
    taskHistory.setOnClickListener(v -> showHandoffHistory());
    // For an active job the button cancels it for the current account; for a finished job it only
    // hides the banner, since taskAction then reads as close.
    taskAction.setOnClickListener(v -> {
      if (bannerJob == null) return;
      if (HandoffStore.active(bannerJob.optString("status"))) {
        try {
          handoffs.cancel(bannerJob.optString("id"), state.activeAccount);
        } catch (Exception e) {
          toast("无法停止任务，请查看任务记录");
        }
      } else {
        taskBanner.setVisibility(View.GONE);
      }
    });

    browserArea = new FrameLayout(this);
    root.addView(browserArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    content = new FrameLayout(this);
    browserArea.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);
  }

  private ImageButton iconButton(String icon, String description) {
    ImageButton button = new ImageButton(this);
    button.setImageDrawable(new StudioIcon(icon));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(dp(13), dp(13), dp(13), dp(13));
    button.setContentDescription(description);
    button.setMinimumHeight(dp(48));
    return button;
  }

  /**
   * Rebuilds the whole header from the current account on every call; the guard matters because
   * state is null until onCreate has loaded it.
   */
  private void renderHeader() {
    if (!ready || fatal) return;
    WorkspaceState.Account account = state.current();
    header.removeAllViews();
    LinearLayout identity = new LinearLayout(this);
    identity.setGravity(Gravity.CENTER_VERTICAL);
    identity.setPadding(dp(6), 0, dp(6), 0);
    identity.setMinimumHeight(dp(48));
    identity.setClickable(true);
    identity.setFocusable(true);
    identity.setContentDescription("切换账号，当前：" + account.name);
    identity.setOnClickListener(v -> chooseAccount());
    View dot = new View(this);
    GradientDrawable dotShape = new GradientDrawable();
    dotShape.setColor(Color.parseColor(account.color));
    dotShape.setShape(GradientDrawable.OVAL);
    dot.setBackground(dotShape);
    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
    dotParams.rightMargin = dp(8);
    identity.addView(dot, dotParams);
    TextView name = text(account.name, 15);
    name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    name.setTypeface(null, Typeface.BOLD);
    name.setMaxLines(2);
    name.setEllipsize(TextUtils.TruncateAt.END);
    identity.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    ImageView switchIcon = new ImageView(this);
    switchIcon.setImageDrawable(new StudioIcon("chevron"));
    LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(dp(14), dp(14));
    switchParams.leftMargin = dp(7);
    identity.addView(switchIcon, switchParams);
    header.addView(identity, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

    // A tap opens the tab overview and a long press opens the menu for the active tab of the
    // active account.
    tabCounter = button("标签 " + account.tabs.size(), "标签页：" + account.current().title + "，查看标签页");
    tabCounter.setBackground(round(GRAY));
    tabCounter.setOnClickListener(v -> showTabOverview());
    tabCounter.setOnLongClickListener(v -> {if (ready && !fatal) showTabMenu(state.activeAccount, state.current().activeTab); return true;});
    LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    counterParams.leftMargin = dp(8);
    header.addView(tabCounter, counterParams);

    ImageButton more = iconButton("more", "更多功能");
    more.setOnClickListener(v -> showAccountMenu());
    header.addView(more, new LinearLayout.LayoutParams(dp(44), StudioTypography.controlHeight(this)));
  }

  /**
   * Called from onCreate and whenever onResume finds another instance owning BrowserMemory.
   */
  private void rebindLivePages() {
    int restored = 0;
    // Retained WebViews outlive the Activity. Rebind each one whose tab still
    // exists to this Activity and drop the rest.
    for (String id : new ArrayList<>(views.keySet())) {
      String owner = memory.accounts.get(id);
      String storage = memory.storage.get(id);
      WorkspaceState.Account retained = null;
      for (WorkspaceState.Account candidate : state.accounts) {
        // A page is kept only if its account id and storage id both still match and its tab is
        // open or recently closed, so clearing an account drops its old pages; closed tabs keep
        // their page so undo can bring it back.
        if (candidate.id.equals(owner) && candidate.storageId.equals(storage)
            && (candidate.tabs.stream().anyMatch(tab -> tab.id.equals(id))
            || candidate.closedTabs.stream().anyMatch(tab -> tab.id.equals(id)))) {
          retained = candidate;
          break;
        }
      }
      if (retained == null) {
        memory.destroy(id);
        continue;
      }
      WebView web = views.get(id);
      // The wrapper created in makeWebView is pointed at this Activity, so the page no longer
      // refers to the destroyed one.
      if (web.getContext() instanceof MutableContextWrapper) {
        ((MutableContextWrapper) web.getContext()).setBaseContext(this);
      }
      // Passing false skips recovery.bind, which is only called when a page is first created.
      configureWebView(web, owner, id, storage, false);
      restored++;
    }
    if (restored > 0) {
      memory.diagnostics.event("activity-retained", null, null, "pages:" + restored);
    }
  }

  /**
   * The old page is checkpointed and its pending picker or permission request cancelled before
   * anything switches; the shown tab then loses its recently-closed entry.
   */
  private void showCurrent() {
    if (!ready || fatal) return;
    if (recovery != null) recovery.checkpointVisible();
    cancelRequests();
    renderHeader();
    WorkspaceState.Account account = state.current();
    WorkspaceState.Tab tab = account.current();
    recentClosed.remove(tab.id);
    pruneRecent();

    try {
      // This loop covers every retained page, closed tabs included, so no previously shown page
      // stays selected.
      for (Map.Entry<String, WebView> entry : views.entrySet())
        selectPage(entry.getValue(), entry.getKey().equals(tab.id));
      memory.refreshExecutionPolicy();
      WebView web = views.get(tab.id);
      // A tab without a live page gets one now, created in the account's profile and loading the
      // tab's saved URL.
      if (web == null) { web = makeWebView(account.id, tab.id, account.storageId); web.loadUrl(tab.url); }
      // Keep the pages of all open tabs attached to the content area; only the
      // selected one is shown.
      for (WorkspaceState.Account candidate : state.accounts) for (WorkspaceState.Tab item : candidate.tabs) {
        WebView parked = views.get(item.id);
        if (parked == null) continue;
        // showMessage empties content and so detaches the pages; they are re-added here, first
        // leaving any other parent because a view can have only one.
        if (parked.getParent() != content) {
          if (parked.getParent() instanceof ViewGroup) ((ViewGroup) parked.getParent()).removeView(parked);
          content.addView(parked, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        selectPage(parked, item.id.equals(tab.id));
      }
      web.bringToFront();
      // Focus is taken only when no overview covers the page; onResume runs on every call.
      if (overview == null) web.requestFocus(); web.onResume();
      // A page that has already finished loading will not raise onPageFinished again, so recovery
      // is told directly that it is ready.
      if (recovery != null) { if (web.getProgress() == 100) recovery.ready(web); recovery.visible(); }
      if (overview != null) overview.refresh();
    } catch (Exception e) {
      fail("标签页暂时无法打开", e);
    }
  }

  /**
   * RetainedWebView handles showing and input itself and blocks input while the overview is open;
   * a plain WebView is hidden with INVISIBLE, which keeps its laid-out size.
   */
  private void selectPage(WebView page, boolean selected) {
    if (page instanceof RetainedWebView) {
      RetainedWebView retained = (RetainedWebView) page;
      retained.blockInput(overview != null);
      retained.selectPage(selected);
    } else {
      page.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void showTabOverview() {
    if (!ready || fatal || overview != null) return;
    // An automatic send run by this Activity is stopped, because the overview covers its page and
    // valid() demands an uncovered one.
    if (handoffs != null && handoffs.controller() != null
        && handoffs.controller().ownedBy(this)) {
      handoffs.controller().cancel("已打开标签总览，自动发送已停止，请检查目标对话");
    }
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(root.getWindowToken(), 0);
    overview = new TabOverview(this, new TabOverview.Host() {
      @Override public WorkspaceState state() { return state; }

      @Override public void activate(String accountId, String tabId) {
        // Each host action saves through change(); when the save fails the overview stays open and
        // nothing is switched.
        if (!change(next -> {
          next.activeAccount = accountId;
          next.find(accountId).activeTab = tabId;
        })) return;
        closeOverview();
        showCurrent();
      }

      @Override public void add(String accountId) {
        if (!change(next -> {
          next.activeAccount = accountId;
          next.addTab(next.find(accountId));
        })) return;
        closeOverview();
        showCurrent();
      }

      @Override public void close(String accountId, String tabId) {
        closeTab(accountId, tabId);
      }

      @Override public void restore(String accountId, String tabId) {
        restoreTab(accountId, tabId);
      }

      // Pinning, renaming and moving leave the selected tab unchanged, so only the header and
      // overview are redrawn.
      @Override public void pin(String accountId, String tabId) {
        if (!change(next -> {
          WorkspaceState.Tab tab = next.find(accountId).tabs.stream()
              .filter(item -> item.id.equals(tabId)).findFirst().get();
          tab.pinned = !tab.pinned;
        })) return;
        refreshTabs();
      }

      @Override public void rename(String accountId, String tabId, String title) {
        if (!change(next -> {
          WorkspaceState.Tab tab = next.find(accountId).tabs.stream()
              .filter(item -> item.id.equals(tabId)).findFirst().get();
          tab.title = title; tab.customTitle = true;
        })) return;
        refreshTabs();
      }

      @Override public void move(String accountId, String tabId, int direction) {
        if (!change(next -> {
          WorkspaceState.Account account = next.find(accountId);
          int index = -1;
          for (int item = 0; item < account.tabs.size(); item++) {
            if (account.tabs.get(item).id.equals(tabId)) index = item;
          }
          // The target slot must lie inside the list; moving the first tab by -1 gives -1, so
          // nothing is swapped, though the copied state is still saved.
          int destination = index + direction;
          if (index >= 0 && destination >= 0 && destination < account.tabs.size()) {
            Collections.swap(account.tabs, index, destination);
          }
        })) return;
        refreshTabs();
      }

      @Override public void done() { closeOverview(); }
    });
    // The overview covers the pages; selecting the current page again applies the input block that
    // RetainedWebView takes from the non-null overview.
    browserArea.addView(overview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    WebView current = currentWeb();
    if (current != null) selectPage(current, true);
  }

  private void closeOverview() {
    if (overview == null) return;
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(overview.getWindowToken(), 0);
    // Clearing the field before re-selecting the page lifts that page's input block.
    browserArea.removeView(overview); overview = null;
    WebView current = currentWeb();
    if (current != null) { selectPage(current, true); current.requestFocus(); }
  }

  private void refreshTabs() { renderHeader(); if (overview != null) overview.refresh(); }

  private void restoreTab(String accountId, String tabId) {
    // Reaching MAX_TABS, or a tab that is no longer among the closed ones, throws inside change(),
    // which reports it in a toast and saves nothing.
    if (!change(next -> {
      WorkspaceState.Account account = next.find(accountId);
      if (account.tabs.size() >= WorkspaceState.MAX_TABS) throw new IllegalStateException("标签页已达上限");
      WorkspaceState.Tab tab = account.closedTabs.stream()
          .filter(item -> item.id.equals(tabId)).findFirst().get();
      account.closedTabs.remove(tab); account.tabs.add(tab);
      account.activeTab = tabId; next.activeAccount = accountId;
    })) return;
    if (undoBar != null) { browserArea.removeView(undoBar); undoBar = null; }
    closeOverview(); showCurrent();
  }

  /**
   * Only one undo bar exists at a time; a new one replaces the old before it is added.
   */
  private void showUndo(String accountId, String tabId, String title) {
    if (undoBar != null) browserArea.removeView(undoBar);
    undoBar = new LinearLayout(this); undoBar.setGravity(Gravity.CENTER_VERTICAL);
    undoBar.setPadding(dp(14), dp(3), dp(4), dp(3));
    undoBar.setBackground(round(INK));
    TextView message = text("已关闭 " + title, 12); message.setTextColor(Color.WHITE);
    message.setMaxLines(2); undoBar.addView(message, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView action = button("撤销", "撤销关闭标签页"); action.setTextColor(Color.WHITE);
    undoBar.addView(action, new LinearLayout.LayoutParams(dp(56), dp(44)));
    action.setOnClickListener(v -> restoreTab(accountId, tabId));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
    params.setMargins(dp(16), 0, dp(16), dp(overview != null ? 72 : 14));
    browserArea.addView(undoBar, params);
    // Closing two tabs within six seconds gives serials 1 and 2, so the first timer sees 1 != 2
    // and leaves the newer bar in place.
    long serial = ++undoSerial;
    LinearLayout bar = undoBar;
    recentHandler.postDelayed(() -> {
      if (serial != undoSerial || undoBar != bar) return;
      browserArea.removeView(bar); undoBar = null;
    }, 6000);
  }

  /**
   * Builds a plain-text report of platform, WebView package, retained page count, background state
   * and power settings, followed by recent diagnostic events.
   */
  private void showDiagnostics() {
    String webView = "未知";
    try {
      PackageInfo info = WebView.getCurrentWebViewPackage();
      if (info != null) webView = info.packageName + " " + info.versionName;
    } catch (RuntimeException ignored) { }
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    StringBuilder report = new StringBuilder()
        .append("Android ").append(Build.VERSION.RELEASE)
        .append(" / API ").append(Build.VERSION.SDK_INT)
        .append("\nWebView：").append(webView)
        .append("\n保留的网页：").append(views.size())
        .append("\n页面执行：").append(memory.retainsExecution() ? "保持活跃" : "跟随系统调度")
        .append("\n后台任务：").append(KeepaliveService.running() ? "运行中" : "未开启")
        .append("\n省电模式：").append(power.isPowerSaveMode() ? "开启" : "关闭")
        .append("\n系统休眠：").append(power.isDeviceIdleMode() ? "是" : "否")
        .append("\n电池优化豁免：")
        .append(power.isIgnoringBatteryOptimizations(getPackageName()) ? "已允许" : "未允许")
        .append("\n\n");
    JSONArray events = memory.diagnostics.snapshot();
    DateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
    // Walks the snapshot from its end, so at most the newest 18 events are listed, newest first.
    for (int index = events.length() - 1, shown = 0; index >= 0 && shown < 18; index--, shown++) {
      JSONObject event = events.optJSONObject(index);
      report.append(format.format(new Date(event.optLong("time")))).append(" · ")
          .append(BrowserDiagnostics.label(event.optString("type")));
      String owner = event.optString("account");
      if (state != null) for (WorkspaceState.Account account : state.accounts) {
        if (account.id.equals(owner)) { report.append(" · ").append(account.name); break; }
      }
      String tab = event.optString("tab");
      // Only the first six characters of a tab id are shown.
      if (!tab.isEmpty()) report.append(" · 标签 ").append(tab.substring(0, 6));
      if (event.has("detail")) report.append(" (").append(event.optString("detail")).append(")");
      report.append('\n');
    }
    report.append("\n诊断不记录网页正文、完整网址、Cookie 或处理指令。锁屏省电、系统回收与网页服务本身仍可能中断连接；不会为恢复连接自动重发消息。");
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(20), 0, dp(20), 0);
    TextView reportText = text(report.toString(), 12);
    reportText.setTextIsSelectable(true);
    ScrollView scroller = new ScrollView(this); scroller.addView(reportText);
    panel.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, dp(Math.min(280,
        getResources().getConfiguration().screenHeightDp / 3))));
    TextView copy = button("复制诊断信息", "复制诊断信息");
    copy.setOnClickListener(v -> {
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
          .setPrimaryClip(ClipData.newPlainText("浏览器诊断", report));
      toast("诊断已复制，不含网页登录内容");
    });
    panel.addView(copy);
    TextView permission = button("打开系统电池设置", "打开系统电池设置");
    permission.setOnClickListener(v -> {
      try {
        // If the battery optimisation list cannot be opened, the app's own details screen is
        // opened instead.
        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
      } catch (RuntimeException ignored) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())));
      }
    });
    panel.addView(permission);
    // The button label and its action are both chosen from KeepaliveService.enabled when the
    // dialog is built; enabling first asks for confirmation in a second dialog.
    new AlertDialog.Builder(this).setTitle("保活与诊断").setView(panel)
        .setNegativeButton("关闭", null)
        .setPositiveButton(KeepaliveService.enabled(this) ? "关闭后台任务" : "开启后台任务", (dialog, button) -> {
          if (KeepaliveService.enabled(this)) { KeepaliveService.disable(this); toast("已关闭后台任务模式，网页仍保留"); return; }
          new AlertDialog.Builder(this).setTitle("在后台继续网页任务")
              .setMessage("开启后显示常驻通知，可从通知停止。此模式会增加耗电，系统省电或进程回收时仍可能断开；不会在后台自动发送处理指令。")
              .setNegativeButton("取消", null)
              .setPositiveButton("开启", (confirm, which) -> enableKeepalive()).show();
        }).show();
  }

  /**
   * On API 33 and above, a missing notification permission is requested under code 30 and the
   * method returns; onRequestPermissionsResult calls it again once permission is granted.
   */
  private void enableKeepalive() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 30);
      return;
    }
    try {
      KeepaliveService.enable(this); toast("后台任务模式已开启，可从通知停止");
    } catch (RuntimeException e) {
      // If the service refuses to start, its enabled flag is reset so onResume does not keep
      // retrying, and the exception class is logged.
      KeepaliveService.disable(this); memory.diagnostics.event("background-error", null, null, e.getClass().getSimpleName());
      toast("系统未允许后台任务，请查看保活与诊断");
    }
  }

  /**
   * Each page runs in the profile named from its account's storage id, so tabs of one account
   * share cookies and storage while other accounts stay apart.
   */
  private WebView makeWebView(String accountId, String tabId, String storageId) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))
      throw new IllegalStateException("WebView 不支持独立账号空间");
    // The wrapper starts from the application context and uses this Activity as its base, so a
    // later instance can swap the base in rebindLivePages.
    MutableContextWrapper context = new MutableContextWrapper(getApplicationContext());
    context.setBaseContext(this);
    WebView web = new RetainedWebView(context);
    // The profile has to be set before the page is registered or used; on failure the new page is
    // destroyed and the exception passed on, so nothing half-built is kept.
    try {
      WebViewCompat.setProfile(web, WorkspaceState.profile(storageId));
    } catch (RuntimeException exception) {
      web.destroy();
      throw exception;
    }
    memory.register(tabId, accountId, storageId, web);
    configureWebView(web, accountId, tabId, storageId, true);
    return web;
  }

  /**
   * Runs both for new pages and for rebound ones, so the clients always capture the current
   * Activity together with the tab's account and storage ids.
   */
  private void configureWebView(WebView web, String accountId, String tabId, String storageId,
      boolean attachRecovery) {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSafeBrowsingEnabled(true);
    settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    web.setBackgroundColor(Color.WHITE);
    web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT,
        false);
    // putIfAbsent keeps an existing epoch when a page is rebound, so a running handoff can still
    // match its recorded value.
    pageEpochs.putIfAbsent(tabId, 0L);
    if (attachRecovery && recovery != null) {
      recovery.bind(web, accountId, storageId, tabId);
    }

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Subframe navigations load inside the page only when they use HTTPS and are cancelled
        // otherwise.
        if (!request.isForMainFrame()) return !NavigationPolicy.https(url);
        if (NavigationPolicy.internal(url)) return false;
        // Only user-initiated HTTPS links are offered to the system browser;
        // any other external navigation is logged and blocked.
        if (request.isForMainFrame() && request.hasGesture() && NavigationPolicy.https(url)) {
          askExternal(url);
        } else if (request.isForMainFrame()) {
          memory.diagnostics.event("unsupported-link", accountId, tabId, Uri.parse(url).getScheme());
        }
        // Every main-frame URL that is not internal is cancelled here, whether or not the user was
        // offered the system browser.
        return true;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each page start raises the tab's epoch by one, from 0 on the first load.
        pageEpochs.put(tabId, pageEpochs.getOrDefault(tabId, 0L) + 1L);
        if (recovery != null) recovery.navigating(view);
        memory.diagnostics.event("page-load", accountId, tabId, null);
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Both the finished load and history updates store the URL, so in-page route changes are
        // also saved for restore.
        rememberURL(accountId, tabId, url);
        if (recovery != null) recovery.ready(view);
      }

      @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        rememberURL(accountId, tabId, url);
        if (recovery != null) recovery.ready(view);
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
          memory.diagnostics.event("page-error", accountId, tabId, "code:" + error.getErrorCode());
        }
        // Main-frame failures of the visible tab get a native retry screen.
        if (request.isForMainFrame() && active(tabId) && resumed) {
          showMessage("网页暂时无法加载", "请检查网络后重试。账号登录数据仍保留。", "重试", () -> {
            // Retry shows the tab again and reloads the URL last saved for the current tab.
            showCurrent(); currentWeb().loadUrl(state.current().current().url);
          });
        }
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate errors are always cancelled, never passed through; only the visible tab of a
        // resumed Activity gets an error screen.
        handler.cancel();
        memory.diagnostics.event("ssl-error", accountId, tabId, null);
        if (active(tabId) && resumed) {
          showMessage("连接证书校验失败", "请检查设备时间与网络，确认后重新打开。", "重试",
              () -> { showCurrent(); currentWeb().reload(); });
        }
      }

      // Returning true keeps the app alive after the renderer exits; the dead page is destroyed,
      // so the next showCurrent creates a new one that loads the saved URL.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        memory.diagnostics.event(detail.didCrash() ? "renderer-crash" : "renderer-reclaimed",
            accountId, tabId, "priority:" + detail.rendererPriorityAtExit());
        memory.destroy(tabId);
        if (overview != null) overview.refresh();
        if (active(tabId) && resumed) {
          showMessage("网页进程已退出",
              "重新加载后会尝试恢复最近保存的阅读位置和草稿；网页附件及生成任务需手动检查。", "重新加载",
              MainActivity.this::showCurrent);
        }
        return true;
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onReceivedTitle(WebView view, String title) {
        // Titles are cut to 120 characters; a custom title or one equal to the stored text causes
        // no save, so repeated titles do not write the workspace again.
        if (title == null || title.trim().isEmpty() || !exists(accountId, tabId)) return;
        if (state.find(accountId).tabs.stream().anyMatch(tab -> tab.id.equals(tabId)
            && (tab.customTitle || tab.title.equals(title.substring(0, Math.min(120, title.length())))))) return;
        if (change(next -> next.find(accountId).tabs.stream()
            .filter(tab -> tab.id.equals(tabId)).findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing account or tab"))
            .title = title.substring(0, Math.min(120, title.length())))
            && active(tabId)) renderHeader();
      }

      @Override public void onProgressChanged(WebView view, int value) {
        // Only the visible tab drives the shared progress bar, which hides once progress reaches
        // 100.
        if (!active(tabId)) return;
        progress.setProgress(value); progress.setVisibility(value >= 100 ? View.INVISIBLE : View.VISIBLE);
      }

      @Override public boolean onCreateWindow(WebView opener, boolean dialog, boolean user, Message message) {
        // Only popups opened by a user gesture from an open tab become new tabs; returning false
        // lets the page's request fail.
        if (!user || !exists(accountId, tabId) || fatal) return false;
        if (!change(next -> next.addTab(next.find(accountId)))) return false;
        // The new tab is read back as the account's current tab after the state change that added
        // it.
        WorkspaceState.Account account = state.find(accountId);
        WorkspaceState.Tab tab = account.current();
        try {
          WebView popup = makeWebView(accountId, tab.id, account.storageId);
          // The popup gets its own page in the opener's profile, and the opener tab is recorded so
          // back can close the popup.
          views.put(tab.id, popup); popupOwners.put(tab.id, tabId);
          ((WebView.WebViewTransport) message.obj).setWebView(popup); message.sendToTarget();
          if (state.activeAccount.equals(accountId)) showCurrent();
          return true;
        } catch (RuntimeException e) {
          // If the popup page cannot be built, the tab just added is closed again.
          closeTab(accountId, tab.id); toast("无法创建登录弹窗，请重试"); return false;
        }
      }

      // When the page closes its own window, its tab is closed as if by the user.
      @Override public void onCloseWindow(WebView window) { if (exists(accountId, tabId)) closeTab(accountId, tabId); }

      @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // A running handoff serves the chooser of its own page; otherwise only
        // the visible tab may open a picker, replacing any pending request.
        HandoffController controller = handoffs == null ? null : handoffs.controller();
        if (controller != null && controller.owns(web)) {
          return controller.chooser(web, callback, params);
        }
        if (!active(tabId)) return false;
        // Any earlier chooser or permission request is answered first, so no callback is left
        // waiting.
        cancelRequests(); fileCallback = callback; fileOwner = tabId;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        String[] acceptedTypes = params.getAcceptTypes();
        if (acceptedTypes.length > 0 && !acceptedTypes[0].trim().isEmpty()) {
          // Pass the page's accepted types as extra MIME types. Extensions such as ".pdf" are
          // mapped to their MIME type; one the device does not know leaves the picker open to any
          // file.
          LinkedHashSet<String> mimeTypes = new LinkedHashSet<>();
          for (String accepted : String.join(",", acceptedTypes).split(",")) {
            String type = accepted.trim().toLowerCase(Locale.ROOT);
            if (type.isEmpty()) continue;
            if (type.startsWith(".")) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
            if (type == null || !type.contains("/")) { mimeTypes.clear(); break; }
            mimeTypes.add(type);
          }
          if (!mimeTypes.isEmpty()) picker.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        try {
          // Code 10 routes the result to onActivityResult; returning true tells the WebView that
          // this callback will be answered.
          startActivityForResult(picker, 10);
        } catch (ActivityNotFoundException e) {
          cancelRequests(); toast("设备没有可用的文件选择器");
        }
        return true;
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        // The decision and dialog run on the UI thread.
        runOnUiThread(() -> requestMedia(request, tabId));
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Only the pending fields are cleared; the WebView has already withdrawn the request.
        if (mediaRequest == request) { mediaRequest = null; mediaOwner = null; }
      }
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Location requests are always refused and the refusal is not retained.
        callback.invoke(origin, false, false);
      }
    });

    // Downloads are offered only from the visible tab; saving to the library checks again, when
    // chosen, that the tab is still open.
    web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      if (!active(tabId)) return;
      new AlertDialog.Builder(this).setTitle("下载文件")
          .setMessage(state.find(accountId).name + " · 请选择保存方式。资产库中的副本按账号归档。")
          .setNegativeButton("取消", null)
          .setNeutralButton("另存为…", (dialog, button) ->
              downloads().choose(web, url, userAgent, contentDisposition, mimetype))
          .setPositiveButton("保存到资产库", (dialog, button) -> {
            if (exists(accountId, tabId)) assetDownloads().start(web, accountId, state.find(accountId).name,
                url, userAgent, contentDisposition, mimetype);
          }).show();
    });
  }

  /**
   * Created once with the application context and kept in BrowserMemory, so running asset
   * downloads survive Activity recreation.
   */
  private AssetDownloads assetDownloads() {
    if (memory.assetDownloads == null) memory.assetDownloads = new AssetDownloads(getApplicationContext());
    assetDownloads = memory.assetDownloads;
    return assetDownloads;
  }

  /**
   * Reattached to this Activity on every use because it starts the save picker, whose result comes
   * back through onActivityResult.
   */
  private DownloadHelper downloads() {
    if (memory.downloads == null) memory.downloads = new DownloadHelper(this);
    else memory.downloads.attach(this);
    downloadHelper = memory.downloads;
    return downloadHelper;
  }

  /**
   * Each row dismisses the sheet before acting; opening the asset or skill library passes the
   * active account id.
   */
  private void showAccountMenu() {
    if (!ready || fatal) { toast("账号正在准备，请稍候"); return; }
    StudioSheet sheet = new StudioSheet(this, "更多", "");
    sheet.row("新建标签页", "", "plus", () -> {sheet.dismiss(); if (change(next -> next.addTab(next.current()))) showCurrent();});
    sheet.row("资产库", "", "folder", () -> {sheet.dismiss();
      startActivity(new Intent(this, AssetWorkbenchActivity.class)
          .putExtra("account", state.activeAccount));});
    sheet.row("能力库", "", "spark", () -> {sheet.dismiss();
      startActivity(new Intent(this, AssetWorkbenchActivity.class)
          .putExtra("account", state.activeAccount).putExtra("skills", true));});
    sheet.row("处理记录", "", "file", () -> {sheet.dismiss(); showHandoffHistory();});
    sheet.row("账号管理", "", "account", () -> {sheet.dismiss(); manageAccount();});
    sheet.row("保活与诊断", "", "history", () -> {sheet.dismiss(); showDiagnostics();});
    sheet.show();
  }

  /**
   * Builds one row per account with its colour dot inserted first and a check mark on the active
   * one; switching also closes any open overview.
   */
  private void chooseAccount() {
    StudioSheet sheet = new StudioSheet(this, "切换账号", "");
    for (WorkspaceState.Account account : state.accounts) {
      LinearLayout row = sheet.row(account.name, account.email, "", () -> {sheet.dismiss();
        if (change(next -> next.activeAccount = account.id)) { closeOverview(); showCurrent(); }});
      View dot = new View(this); GradientDrawable shape = new GradientDrawable();
      shape.setColor(Color.parseColor(account.color)); shape.setShape(GradientDrawable.OVAL);
      dot.setBackground(shape); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
      params.rightMargin = dp(12); row.addView(dot, 0, params);
      if (account.id.equals(state.activeAccount)) {
        ImageView check = new ImageView(this); check.setImageDrawable(new StudioIcon("check"));
        row.addView(check, new LinearLayout.LayoutParams(dp(20), dp(20)));
      }
    }
    sheet.action("添加账号", true, () -> {sheet.dismiss(); editAccount(null);});
    sheet.action("管理当前账号", false, () -> {sheet.dismiss(); manageAccount();});
    sheet.show();
  }

  /**
   * A null id adds an account, anything else edits that account.
   */
  private void editAccount(String id) {
    WorkspaceState.Account existing = id == null ? null : state.find(id);
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(8), dp(24), 0);
    EditText name = field("账号名称", existing == null ? "" : existing.name, 40);
    EditText email = field("邮箱备注（可选）", existing == null ? "" : existing.email, 120);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    layout.addView(name); layout.addView(email);
    LinearLayout colors = new LinearLayout(this); layout.addView(colors);
    // A new account gets the colour at the account count modulo the palette size; with three
    // accounts and five colours that is index 3.
    String[] selected = {existing == null
        ? WorkspaceState.COLORS[state.accounts.size() % WorkspaceState.COLORS.length]
        : existing.color};
    List<RadioButton> buttons = new ArrayList<>();
    for (String color : WorkspaceState.COLORS) {
      // One radio button per color; picking one unchecks all others.
      RadioButton choice = new RadioButton(this);
      choice.setContentDescription("账号色点 " + color);
      choice.setButtonTintList(ColorStateList.valueOf(Color.parseColor(color)));
      choice.setChecked(color.equals(selected[0]));
      choice.setGravity(Gravity.CENTER);
      colors.addView(choice, new LinearLayout.LayoutParams(0, dp(48), 1));
      buttons.add(choice);
      choice.setOnClickListener(v -> {
        selected[0] = color;
        for (int index = 0; index < buttons.size(); index++) {
          // Works because buttons and COLORS are filled in the same order within one loop.
          buttons.get(index).setChecked(WorkspaceState.COLORS[index].equals(color));
        }
      });
    }
    ScrollView scroll = new ScrollView(this); scroll.addView(layout);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(existing == null ? "添加账号" : "编辑账号").setView(scroll)
        .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
    // The click listener is replaced after the dialog shows, so an empty name keeps the dialog
    // open with an error instead of dismissing it.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> {
          if (name.getText().toString().trim().isEmpty()) { name.setError("请填写名称"); return; }
          if (change(next -> {
            if (id == null) next.addAccount(name.getText().toString(), email.getText().toString(),
                selected[0]);
            else {
              WorkspaceState.Account item = next.find(id);
              item.name = name.getText().toString().trim(); item.email = email.getText().toString().trim();
              item.color = selected[0];
            }
          })) { dialog.dismiss(); showCurrent(); }
        }));
    dialog.show();
  }

  private void manageAccount() {
    String id = state.activeAccount;
    new AlertDialog.Builder(this).setTitle(state.current().name)
        .setItems(new String[] {"编辑名称与邮箱备注", "向前移动账号", "向后移动账号", "清除本机登录数据", "移除账号", "本机草稿"}, (dialog, choice) -> {
          if (choice == 5) { showLocalDraft(); return; }
          if (choice == 0) { editAccount(id); return; }
          if (choice == 1 || choice == 2) {
            if (change(next -> {
              int index = next.accounts.indexOf(next.find(id));
              int target = index + (choice == 1 ? -1 : 1);
              if (target >= 0 && target < next.accounts.size())
                Collections.swap(next.accounts, index, target);
            })) renderHeader();
            return;
          }
          new AlertDialog.Builder(this)
              .setTitle(choice == 3 ? "清除本机登录数据？" : "移除此账号？")
              .setMessage("此账号的本机标签、登录和本地恢复草稿将清除，云端对话不受影响。旧浏览器档案在下次启动时清理，其他账号保持独立。"
                  + (choice == 3 ? "资产库文件保留。" : "移除前需先导出并清空此账号资产。"))
              .setNegativeButton("取消", null).setPositiveButton("确认", (d, b) -> {
                // The last account can never be removed.
                if (choice == 4 && state.accounts.size() == 1) {
                  toast("请至少保留一个账号空间"); return;
                }
                try {
                  // Removal runs inside AssetLedger.withEmptyAccount; an exception from it or from
                  // the account change shows its message, or a generic one if it has none.
                  if (choice == 4) AssetLedger.withEmptyAccount(getFilesDir(), id,
                      () -> finishAccountChange(id, true));
                  else finishAccountChange(id, false);
                } catch (Exception e) {
                  toast(e.getMessage() == null ? "账号操作未完成" : e.getMessage());
                }
              }).show();
        }).show();
  }

  /**
   * Tab ids are collected first because the state is replaced below; downloads, recovery data and
   * storage revocation are handled before the pages and the saved record change.
   */
  private void finishAccountChange(String id, boolean remove) {
    List<String> removedTabs = new ArrayList<>();
    for (WorkspaceState.Tab tab : state.find(id).tabs) removedTabs.add(tab.id);
    for (WorkspaceState.Tab tab : state.find(id).closedTabs) removedTabs.add(tab.id);
    if (assetDownloads != null) assetDownloads.cancel(id);
    try {
      if (recovery != null) recovery.clear(id, state.find(id).storageId);
      else new PageRecoveryStore(getFilesDir(), DevicePayloadKeys.recoveryCipher(getApplicationContext()))
          .clear(id, state.find(id).storageId);
      store.revoke(state.find(id).storageId);
    } catch (Exception e) {
      // A failure here ends in fail() before any page or saved record has been touched.
      fail("无法保护账号清除记录", e);
      return;
    }
    cancelRequests();
    for (String tab : removedTabs) destroyView(tab);
    // The account's pages are already destroyed when it is removed or cleared, so a failed save
    // can only end in the fatal screen.
    if (change(next -> {
      if (remove) next.removeAccount(next.find(id));
      else next.clearAccount(next.find(id));
    })) showCurrent();
    else fail("账号记录无法保存", new IllegalStateException("已停止使用旧空间，请重新打开应用"));
  }

  private void showTabMenu(String accountId, String tabId) {
    WorkspaceState.Tab tab = state.find(accountId).tabs.stream()
        .filter(item -> item.id.equals(tabId)).findFirst()
        .orElseThrow(() -> new IllegalStateException("Missing account or tab"));
    new AlertDialog.Builder(this).setTitle(tab.title)
        .setItems(new String[] {tab.pinned ? "取消固定" : "固定标签页", "向前移动", "向后移动", "关闭标签页"},
            (dialog, choice) -> {
              // Choices 0 to 3 are pin toggle, move forward, move backward and close; moves past
              // either end save without swapping.
              if (choice == 3) { closeTab(accountId, tabId); return; }
              if (change(next -> {
                WorkspaceState.Account account = next.find(accountId);
                WorkspaceState.Tab item = account.tabs.stream().filter(candidate -> candidate.id.equals(tabId))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Missing account or tab"));
                if (choice == 0) { item.pinned = !item.pinned; return; }
                int index = account.tabs.indexOf(item); int target = index + (choice == 1 ? -1 : 1);
                if (target < 0 || target >= account.tabs.size()) return;
                Collections.swap(account.tabs, index, target);
              })) renderHeader();
            }).show();
  }

  private void closeTab(String accountId, String tabId) {
    WorkspaceState.Account account = state.find(accountId);
    String storageId = account.storageId;
    // With ten closed tabs already stored, closing another evicts the oldest at index 0; its id is
    // read from the state before the change.
    String expired = account.closedTabs.size() >= 10 ? account.closedTabs.get(0).id : null;
    if (change(next -> next.closeTab(next.find(accountId), tabId))) {
      // The tab is marked recently closed for ten minutes (600000 ms).
      recentClosed.put(tabId, SystemClock.elapsedRealtime() + 600_000);
      showCurrent(); pruneRecent();
      // The title comes from the account object read before the change, where the tab is still
      // open.
      showUndo(accountId, tabId, account.tabs.stream().filter(tab -> tab.id.equals(tabId))
          .findFirst().map(tab -> tab.title).orElse("标签页"));
      // Release the oldest closed tab only after the change has been saved.
      if (expired != null) { destroyView(expired); if (recovery != null) recovery.forget(accountId, storageId, expired); }
    }
  }

  private void destroyView(String tabId) { memory.destroy(tabId); }

  private void pruneRecent() { memory.pruneRecent(); }

  // Used by the page recovery manager.
  WebView recoveryCurrentWeb() { return currentWeb(); }

  /**
   * Valid only while the page is still the one registered for the tab, the storage id is unchanged
   * and the tab is open or closed; any exception, such as a removed account, counts as invalid.
   */
  boolean recoveryValid(String accountId, String storageId, String tabId, WebView web) {
    try {
      WorkspaceState.Account account = state.find(accountId);
      return ready && !fatal && views.get(tabId) == web && account.storageId.equals(storageId)
          && (account.tabs.stream().anyMatch(tab -> tab.id.equals(tabId))
          || account.closedTabs.stream().anyMatch(tab -> tab.id.equals(tabId)));
    } catch (Exception ignored) { return false; }
  }

  void recoveryNotice(String message) { if (!isFinishing() && !isDestroyed()) toast(message); }

  private void showLocalDraft() {
    if (recovery == null) { toast("本地恢复暂不可用，请手动备份网页内容。"); return; }
    recovery.localDraft(record -> {
      if (isFinishing() || isDestroyed()) return;
      if (record == null) { toast("当前页面没有本地恢复草稿。"); return; }
      // An alternative draft is preferred over the plain draft when the record has one.
      String draft = record.optString("alternativeDraft", record.optString("draft"));
      if (draft.isEmpty()) { toast("当前页面没有本地恢复草稿。"); return; }
      // The dialog shows at most 4000 characters with a note, while the copy button puts the whole
      // draft on the clipboard.
      String preview = draft.length() > 4000 ? draft.substring(0, 4000)
          + "\n\n预览已截短，复制会包含完整草稿。" : draft;
      new AlertDialog.Builder(this).setTitle("本地恢复草稿 · " + state.current().name).setMessage(preview)
          // The full draft is copied and marked sensitive on the clipboard.
          .setNegativeButton("关闭", null).setPositiveButton("复制草稿", (d, b) -> {
            ClipData clip = ClipData.newPlainText("本地恢复草稿", draft);
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extras);
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(clip);
            toast("完整草稿已复制，请在网页确认后粘贴。");
          }).show();
    });
  }

  /**
   * The one path for workspace edits: the update runs on a copy, the copy is saved, and only then
   * does it become state; an exception from either step leaves state as it was, shows a toast and
   * returns false, so callers skip their UI follow-up.
   */
  private boolean change(Consumer<WorkspaceState> update) {
    if (fatal) return false;
    try {
      WorkspaceState next = state.copy();
      update.accept(next);
      store.save(next);
      state = next;
      return true;
    } catch (Exception e) {
      toast("操作未保存：" + e.getMessage());
      return false;
    }
  }

  /**
   * Checks open tabs only; closed tabs do not count.
   */
  private boolean exists(String accountId, String tabId) {
    return !fatal && state.accounts.stream().anyMatch(account -> account.id.equals(accountId)
        && account.tabs.stream().anyMatch(tab -> tab.id.equals(tabId)));
  }

  private boolean active(String tabId) { return ready && !fatal && state.current().activeTab.equals(tabId); }

  /**
   * May return null even when ready, if the active tab's page was destroyed or not yet created.
   */
  private WebView currentWeb() { return !ready || fatal ? null : views.get(state.current().activeTab); }

  private void requestMedia(PermissionRequest request, String owner) {
    // Only the visible tab and an origin passing NavigationPolicy.chat may ask; any resource other
    // than microphone or camera denies the whole request.
    if (!active(owner) || !NavigationPolicy.chat(request.getOrigin().toString())) {
      request.deny(); return;
    }
    List<String> androidPermissions = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        androidPermissions.add(Manifest.permission.RECORD_AUDIO);
      else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        androidPermissions.add(Manifest.permission.CAMERA);
      else { request.deny(); return; }
    }
    if (androidPermissions.isEmpty()) { request.deny(); return; }
    // Android permissions are requested only after the user allows the page's request.
    cancelRequests(); mediaRequest = request; mediaOwner = owner;
    new AlertDialog.Builder(this).setTitle("允许网页使用麦克风 / 摄像头？")
        .setMessage("来源：" + request.getOrigin() + "\n账号：" + state.current().name)
        .setNegativeButton("拒绝", (d, b) -> cancelRequests())
        .setOnCancelListener(d -> cancelRequests())
        .setPositiveButton("允许", (d, b) -> {
          if (mediaRequest == request && active(owner)) {
            requestPermissions(androidPermissions.toArray(new String[0]), 20);
          }
        }).show();
  }

  /**
   * Code 30 belongs to the keepalive notification permission and code 20 to page media requests.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == 30) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) enableKeepalive();
      else { KeepaliveService.disable(this); toast("未开启通知，后台任务模式未启动"); }
      return;
    }
    if (code != 20 || mediaRequest == null) return;
    // Media access is granted only if the tab is still visible and every permission was granted;
    // an empty result, as from a cancelled prompt, denies.
    boolean granted = active(mediaOwner) && results.length > 0;
    for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
    // The pending fields are cleared before answering, so the request is answered once.
    PermissionRequest request = mediaRequest; mediaRequest = null; mediaOwner = null;
    if (granted) request.grant(request.getResources()); else request.deny();
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == 10 && fileCallback != null) {
      List<Uri> uris = new ArrayList<>();
      // A result arriving after the tab lost visibility returns no files; several picks come
      // through ClipData and a single one through getData.
      if (result == RESULT_OK && data != null && active(fileOwner)) {
        if (data.getClipData() != null) {
          for (int index = 0; index < data.getClipData().getItemCount(); index++) {
            uris.add(data.getClipData().getItemAt(index).getUri());
          }
        } else if (data.getData() != null) uris.add(data.getData());
      }
      // Only content URIs are passed to the page; an empty list becomes null, which the WebView
      // reads as a cancelled choice.
      uris.removeIf(uri -> !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()));
      ValueCallback<Uri[]> callback = fileCallback; fileCallback = null; fileOwner = null;
      callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }
    if (code == DownloadHelper.REQUEST_SAVE && downloadHelper != null) downloadHelper.onResult(result, data);
  }

  /**
   * Answers every pending picker and permission request, so no page is left waiting after a tab
   * switch or teardown.
   */
  private void cancelRequests() {
    if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; fileOwner = null; }
    if (mediaRequest != null) { mediaRequest.deny(); mediaRequest = null; mediaOwner = null; }
    if (downloadHelper != null) downloadHelper.cancelSelection();
  }

  /**
   * Order: close the overview, then go back in web history, then close a popup tab, and only then
   * move the task to the background.
   */
  private void navigateBack() {
    if (overview != null) { closeOverview(); return; }
    WebView web = currentWeb();
    if (web != null && web.canGoBack()) { web.goBack(); return; }
    // A popup tab without history is closed instead of leaving the app.
    if (ready && !fatal && popupOwners.containsKey(state.current().activeTab)) {
      closeTab(state.activeAccount, state.current().activeTab);
      return;
    }
    moveTaskToBack(true);
  }

  @Override protected void onResume() {
    super.onResume(); resumed = true;
    // Another Activity instance owned the shared memory; reload the saved state
    // and rebind its pages to this instance.
    if (memory != null && memory.owner() != this && ready) {
      memory.attach(this);
      try {
        state = store.load(); rebindLivePages(); showCurrent();
      } catch (Exception e) { fail("无法读取账号记录", e); }
    }
    // All pages are resumed, not just the visible one.
    for (WebView web : views.values()) web.onResume(); if (recovery != null) recovery.resume();
    // If background mode is enabled but its service is not running, it is started again.
    if (ready && !fatal && KeepaliveService.enabled(this) && !KeepaliveService.running()) {
      enableKeepalive();
    }
    drainHandoff();
  }

  @Override protected void onPause() {
    // An automatic send owned by this Activity is stopped, since valid() needs a resumed Activity.
    if (recovery != null) recovery.pause();
    resumed = false;
    if (handoffs != null && handoffs.controller() != null && handoffs.controller().ownedBy(this))
      handoffs.controller().cancel("应用已离开前台，已停止自动发送；请检查目标对话");
    // While the keepalive service runs, pages keep executing; otherwise pause them.
    if (!KeepaliveService.running()) for (WebView web : views.values()) web.onPause();
    super.onPause();
  }

  @Override protected void onStop() {
    try {
      // Flush the cookies of every profile in use.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))
        for (WebView v : views.values()) WebViewCompat.getProfile(v).getCookieManager().flush();
    } catch (RuntimeException ignored) { }
    super.onStop();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    // Only an open overview's UI state goes into the bundle.
    if (overview != null) {
      out.putBoolean("tabsOverview", true);
      out.putString("tabFilter", overview.filter());
      out.putString("tabQuery", overview.query());
      out.putInt("tabPosition", overview.position());
    }
    super.onSaveInstanceState(out);
  }

  @Override protected void onDestroy() {
    if (handoffs != null && handoffs.controller() != null && handoffs.controller().ownedBy(this))
      handoffs.controller().cancel("窗口已关闭，未确认的发送不会自动重试");
    // Pending undo timeouts refer to views of this instance and are dropped.
    recentHandler.removeCallbacksAndMessages(null);
    cancelRequests();
    if (memory != null && memory.owner() == this) {
      // Keep the pages for a recreated Activity or while the keepalive service
      // runs; release them after a fatal error or a final finish.
      if (fatal || (isFinishing() && !KeepaliveService.running())) memory.clear();
      else memory.detach(this);
    }
    ready = false;
    super.onDestroy();
  }

  /**
   * fatal is set before the pages are destroyed, so change() and most UI paths stop at once; the
   * remaining screen only offers to finish the Activity.
   */
  private void fail(String title, Exception exception) {
    closeOverview();
    KeepaliveService.disable(this); fatal = true; ready = false;
    cancelRequests();
    for (String id : new ArrayList<>(views.keySet())) destroyView(id);
    header.removeAllViews();
    String message = exception.getMessage() == null ? "请保留应用数据并反馈。" : exception.getMessage();
    showMessage(title, message, "关闭", MainActivity.this::finish);
  }

  /**
   * Stores the restorable form of the URL, and only when it differs from the saved one, so
   * repeated events for one page do not write the workspace again.
   */
  private void rememberURL(String accountId, String tabId, String url) {
    if (!exists(accountId, tabId)) return;
    String restorable = NavigationPolicy.restorable(url);
    WorkspaceState.Tab tab = state.find(accountId).tabs.stream()
        .filter(item -> item.id.equals(tabId)).findFirst().orElse(null);
    if (tab != null && !tab.url.equals(restorable)) {
      change(next -> next.find(accountId).tabs.stream().filter(item -> item.id.equals(tabId))
          .findFirst().orElseThrow(IllegalStateException::new).url = restorable);
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent); acceptHandoffIntent(intent);
  }

  private void acceptHandoffIntent(Intent intent) {
    if (intent == null || !intent.hasExtra("handoffJob")) return;
    try {
      pendingJob = intent.getStringExtra("handoffJob");
      pendingJobToken = intent.getStringExtra("handoffToken");
      // Both values are passed through WorkspaceState.profile as a check; if it throws, the job is
      // dropped with a toast.
      WorkspaceState.profile(pendingJob); WorkspaceState.profile(pendingJobToken);
    } catch (Exception e) { pendingJob = null; pendingJobToken = null;
      toast("任务授权参数无效"); }
    // Removing the extras from the kept intent stops a recreated Activity, which reads getIntent()
    // in onCreate, from taking the same job again.
    intent.removeExtra("handoffJob"); intent.removeExtra("handoffToken"); drainHandoff();
  }

  private void drainHandoff() {
    if (!resumed || !ready || fatal || pendingJob == null) return;
    // The pending job is cleared before starting, so a failed start is not retried on the next
    // resume.
    String job = pendingJob, token = pendingJobToken; pendingJob = null; pendingJobToken = null;
    try { handoffs = HandoffRuntime.get(this); handoffs.start(this, job, token); }
    catch (Exception e) { toast("任务无法启动或已有任务正在运行，请查看任务记录"); }
  }

  /**
   * Refuses unless resumed and ready, and unless both accounts still use the storage ids recorded
   * in the job; it then opens a new tab in the target account and returns its page, which
   * showCurrent has just created.
   */
  @Override public HandoffController.Page open(JSONObject job) throws Exception {
    if (!resumed || !ready || fatal) throw new IllegalStateException("应用不可用");
    closeOverview();
    String targetAccount = job.getString("targetAccountId");
    if (!state.find(targetAccount).storageId.equals(job.getString("targetStorageId"))
        || !state.find(job.getString("sourceAccountId")).storageId.equals(job.getString("sourceStorageId")))
      throw new IllegalStateException("账号空间已改变");
    String[] newTab = new String[1];
    if (!change(next -> { next.activeAccount = targetAccount;
      newTab[0] = next.addTab(next.find(targetAccount)).id; }))
      throw new IllegalStateException("无法创建标签页");
    showCurrent();
    WebView web = views.get(newTab[0]);
    if (web == null) throw new IllegalStateException("目标标签不可用");
    return new HandoffController.Page(newTab[0], web);
  }

  /**
   * The page must still be the active tab of the target account, shown and interactive with no
   * overview on top, and both accounts must keep their recorded storage; any exception means
   * invalid.
   */
  @Override public boolean valid(JSONObject job, HandoffController.Page page) {
    try {
      return resumed && ready && !fatal && overview == null
          && state.activeAccount.equals(job.getString("targetAccountId"))
          && state.current().activeTab.equals(page.tab) && views.get(page.tab) == page.web
          // The page must be attached, shown, opaque and enabled.
          && page.web.getParent() == content && page.web.isShown()
          && page.web.getAlpha() == 1f && page.web.isEnabled()
          && state.find(job.getString("sourceAccountId")).storageId.equals(job.getString("sourceStorageId"))
          && state.find(job.getString("targetAccountId")).storageId.equals(job.getString("targetStorageId"));
    } catch (Exception e) { return false; }
  }

  /**
   * A tab with no recorded epoch gives -1, which no loaded page reaches.
   */
  @Override public long epoch(HandoffController.Page page) { return pageEpochs.getOrDefault(page.tab, -1L); }

  /**
   * Updates the banner text and sets its button to stop for active jobs or close for finished
   * ones.
   */
  @Override public void changed(JSONObject job) {
    if (isFinishing() || isDestroyed()) return;
    bannerJob = job;
    taskText.setText(HandoffStatus.name(job.optString("status")) + " · " + job.optString("label")
        + "\n" + job.optString("sourceName") + " → " + job.optString("targetName"));
    taskAction.setText(HandoffStore.active(job.optString("status")) ? "停止" : "关闭");
    taskBanner.setVisibility(View.VISIBLE);
  }

  @Override public void failed(String message) { if (!isFinishing() && !isDestroyed()) toast(message); }

  private void showHandoffHistory() {
    if (!ready || fatal) return;
    try {
      handoffs = HandoffRuntime.get(this);
      // Lists only the jobs of the active account; each label shows status, label and the source
      // and target names.
      List<JSONObject> jobs = handoffs.store.list(state.activeAccount);
      String[] labels = new String[jobs.size()];
      for (int index = 0; index < jobs.size(); index++) {
        JSONObject job = jobs.get(index);
        labels[index] = HandoffStatus.name(job.optString("status")) + " · " + job.optString("label")
            + "\n" + job.optString("sourceName") + " → " + job.optString("targetName");
      }
      if (jobs.isEmpty()) {
        new AlertDialog.Builder(this).setTitle("网页处理任务")
            .setMessage("当前账号还没有任务。从资产库选择文件或从 Skill 能力库发起。")
            .setPositiveButton("关闭", null).show();
        return;
      }
      new AlertDialog.Builder(this).setTitle("当前账号的网页任务")
          .setItems(labels, (dialog, choice) -> showHandoffJob(jobs.get(choice)))
          .setNegativeButton("关闭", null).show();
    } catch (Exception e) { toast("任务记录不可读，已停止自动发送，请保留应用数据"); }
  }

  private void showHandoffJob(JSONObject summary) {
    try {
      // The full job is read again from the store by the id in its summary, and its attachments
      // are listed by upload name.
      JSONObject job = handoffs.store.get(summary.getString("id"));
      StringBuilder detail = new StringBuilder(job.optString("sourceName")).append(" → ")
          .append(job.optString("targetName")).append("\n\n").append(job.optString("message"))
          .append("\n\n附件：\n");
      JSONArray files = job.getJSONArray("files");
      for (int index = 0; index < files.length(); index++) detail.append("- ")
          .append(files.getJSONObject(index).getString("uploadName")).append('\n');
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(HandoffStatus.name(job.getString("status")) + " · " + job.optString("label"))
          .setMessage(detail.toString()).setNegativeButton("关闭", null)
          .setPositiveButton("打开目标对话", (dialog, choice) -> openHandoffJob(job));
      if (HandoffStore.active(job.getString("status"))) builder.setNeutralButton("停止自动处理",
          (dialog, choice) -> {try { handoffs.cancel(job.optString("id"), state.activeAccount); }
            catch (Exception e) { toast("任务已结束或无法停止，请检查目标页"); }});
      builder.show();
    } catch (Exception e) { toast("无法读取任务，请保留数据"); }
  }

  /**
   * Opens the job's target tab if it is still open; otherwise it opens the saved conversation URL
   * in a new tab of the target account, refusing when the account's storage has changed.
   */
  private void openHandoffJob(JSONObject job) {
    try {
      String accountId = job.getString("targetAccountId");
      if (!state.find(accountId).storageId.equals(job.getString("targetStorageId")))
        throw new IllegalStateException();
      String tabId = job.optString("tabId");
      String conversation = job.optString("conversationURL");
      boolean tabExists = state.find(accountId).tabs.stream().anyMatch(tab -> tab.id.equals(tabId));
      if (!tabExists && conversation.isEmpty()) {
        toast("目标标签页已关闭，请手动检查原对话");
        return;
      }
      if (change(update -> {
        update.activeAccount = accountId;
        WorkspaceState.Account account = update.find(accountId);
        if (tabExists) account.activeTab = tabId;
        else update.addTab(account).url = conversation;
      })) {
        showCurrent();
        // The conversation is loaded only when the shown page's restorable URL differs from it, so
        // an open tab already showing it is not reloaded.
        if (!conversation.isEmpty() && !NavigationPolicy.restorable(currentWeb().getUrl() == null ? ""
            : currentWeb().getUrl()).equals(conversation)) currentWeb().loadUrl(conversation);
      }
    } catch (Exception e) { toast("目标账号已改变或清理，不能在新的登录空间自动打开旧任务"); }
  }

  /**
   * Replaces everything in content, including the pages, which showCurrent later re-attaches.
   */
  private void showMessage(String title, String content, String action, Runnable callback) {
    this.content.removeAllViews(); progress.setVisibility(View.INVISIBLE);
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER); layout.setPadding(dp(28), dp(24), dp(28), dp(24));
    TextView titleView = text(title, 20); titleView.setTypeface(null, Typeface.BOLD);
    layout.addView(titleView);
    TextView body = text(content, 14); body.setPadding(0, dp(16), 0, dp(24));
    body.setTextColor(Color.DKGRAY);
    layout.addView(body);
    TextView button = button(action, action); button.setBackground(round(INK));
    button.setTextColor(Color.WHITE); button.setPadding(dp(24), 0, dp(24), 0);
    button.setOnClickListener(v -> callback.run());
    layout.addView(button, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    this.content.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  private void askExternal(String url) {
    new AlertDialog.Builder(this).setTitle("在系统浏览器中打开？")
        .setMessage(Uri.parse(url).getHost()).setNegativeButton("取消", null)
        .setPositiveButton("打开", (d, b) -> openExternal(url)).show();
  }

  private void openExternal(String url) {
    // The HTTPS check is repeated here because the update link in onCreate also reaches this
    // method.
    if (!NavigationPolicy.https(url)) return;
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (ActivityNotFoundException e) { toast("没有可用的浏览器"); }
  }

  private EditText field(String hint, String value, int maximum) {
    EditText view = new EditText(this); view.setTextColor(INK); view.setTextSize(15);
    view.setHint(hint); view.setText(value); view.setSingleLine(true);
    view.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maximum)});
    return view;
  }

  private TextView text(String value, int spSize) {
    TextView view = new TextView(this); view.setText(value); view.setTextColor(INK);
    // Text is never smaller than 14sp; asking for 12 gives 14.
    StudioTypography.text(view, Math.max(14, spSize));
    view.setGravity(Gravity.CENTER); return view;
  }

  private TextView button(String value, String description) {
    TextView button = text(value, 14); button.setContentDescription(description);
    button.setGravity(Gravity.CENTER); button.setPadding(dp(8), dp(8), dp(8), dp(8));
    button.setMinHeight(StudioTypography.controlHeight(this)); button.setClickable(true); button.setFocusable(true);
    button.setBackgroundResource(android.R.drawable.list_selector_background);
    return button;
  }

  private GradientDrawable round(int color) {
    GradientDrawable shape = new GradientDrawable(); shape.setColor(color);
    shape.setCornerRadius(dp(10)); return shape;
  }

  /**
   * Rounds density-scaled pixels; 10dp at density 2.75 gives 27.5, rounded to 28.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  interface HandoffFixture {
    WebResourceResponse response(String url, WebResourceRequest request);
  }
}
