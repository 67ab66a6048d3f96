/*
 * Builds an account-scoped screen, entirely in code, that lists either the account's stored files
 * or a catalog of skills read from two bundled JSON assets. The list can be narrowed by search
 * text and, for files, by category. Each file offers import, export, rename, favorite, trash,
 * conversion and handoff actions. Disk and catalog work runs as Work lambdas on one background
 * thread through task or enqueue; a failure shows the exception message, and success runs a
 * UI-thread completion that usually reloads records and calls render. Picker, save-location and
 * render-activity results return through onActivityResult under request codes 10, 11 and 12.
 * exportId and pendingRender survive recreation through the saved Bundle.
 */
package com.daltano.chatgpt.profiles;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetWorkbenchActivity extends ComponentActivity {
    /**
     * Intent extra key holding the account id; the same key passes the id on to
     * AssetPreviewActivity.
     */
    static final String ACCOUNT = "account";
    private static final int INK = Color.rgb(23, 23, 23);
    private static final int GRAY = Color.rgb(245, 245, 245);

    /**
     * A single worker thread, so Work lambdas run one at a time in submission order. onDestroy
     * shuts it down, after which enqueue silently drops new work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * mode is "assets" or "skills", fixed from the launching intent; filter holds one of the six
     * keys from the filter dialog; exportId is the asset waiting for the save-location result
     * (request 11).
     */
    private String accountId, accountName, mode = "assets", filter = "all", exportId;
    /**
     * Count of enqueued work whose UI callback has not yet run; changed only on the UI thread, in
     * enqueue and in its completion callback.
     */
    private int pendingTasks;
    /**
     * Set in onDestroy and read by available() on the worker thread, hence volatile.
     */
    private volatile boolean dead;
    /**
     * busy mirrors pendingTasks > 0, and task refuses new work while it is true. renderLaunched
     * records whether AssetRenderActivity was started for pendingRender, which decides whether the
     * prepared task is kept or cleaned up on restore and destroy.
     */
    private boolean busy, renderLaunched;
    private LinearLayout root, toolbar;
    private TextView subtitle;
    private EditText search;
    private ListView list;
    private HandoffDialog handoffDialog;
    private AssetLedger ledger;
    /**
     * Each list is replaced wholesale, often from the worker thread, and read on the UI thread;
     * volatile makes the new reference visible. shown is the filtered subset that backs the
     * adapter, and list clicks index into it.
     */
    private volatile List<JSONObject> records = new ArrayList<>(), skills = new ArrayList<>(), shown = new ArrayList<>();
    /**
     * The prepared render request; its "task" string names the cache entry and must match the task
     * returned by AssetRenderActivity.
     */
    private volatile JSONObject pendingRender;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restoring exportId lets a save-location result that arrives after recreation still find
        // its asset.
        if (state != null) {
            exportId = state.getString("exportId");
        }
        accountId = getIntent().getStringExtra(ACCOUNT);
        mode = getIntent().getBooleanExtra("skills", false) ? "skills" : "assets";
        // If the saved request was never handed to AssetRenderActivity, no result will come back,
        // so its cache entry is removed and the request dropped. Unparseable JSON leaves
        // pendingRender null.
        if (state != null && state.containsKey("pendingRender")) {
            try {
                pendingRender = new JSONObject(state.getString("pendingRender"));
                if (!(renderLaunched = state.getBoolean("renderLaunched"))) {
                    try {
                        RenderTasks.cleanup(getCacheDir(), pendingRender.getString("task"));
                    } catch (Exception ignored) {
                    }
                    pendingRender = null;
                }
            } catch (JSONException ignored) {
            }
        }
        try {
            WorkspaceState.profile(accountId);
            WorkspaceState.Account account = account();
            accountName = account.name + (account.email.isEmpty() ? "" : " · " + account.email);
        } catch (Exception error) {
            finish();
            return;
        }
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Root takes focus so the search field does not start out focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setPadding(dp(16), 0, dp(16), 0);
        setContentView(root);
        // setPadding replaces the padding set above, so the 16dp sides are re-added to the bar
        // insets. The bottom uses the larger of the bar and keyboard insets, which keeps the list
        // and search above an open keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottom = Math.max(bars.bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            view.setPadding(dp(16) + bars.left, bars.top, dp(16) + bars.right, bottom);
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(58));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button back = button("返回网页");
        header.addView(back);
        back.setOnClickListener(value -> finish());
        TextView title = text(mode.equals("assets") ? "资产" : "能力库", 22);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        title.setPadding(dp(12), 0, 0, 0);
        subtitle = text(accountName + " · 独立账号空间", 12);
        root.addView(subtitle);

        search = new EditText(this);
        search.setSingleLine(true);
        // Search is capped at 2000 characters; every change triggers render, which rescans every
        // item.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        search.setTextSize(15);
        search.setHint(mode.equals("assets") ? "搜索文件名" : "搜索 Skill 名称、分类或任务");
        search.setHintTextColor(StudioTypography.MUTED);
        search.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, StudioTypography.lineBox(this, 15, 1, 16, 54)));
        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setMinimumHeight(StudioTypography.controlHeight(this));
        HorizontalScrollView controls = new HorizontalScrollView(this);
        controls.setHorizontalScrollBarEnabled(false);
        controls.setFillViewport(true);
        controls.addView(toolbar, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // File mode gets import, handoff and filter buttons; skill mode gets only a static hint.
        if (mode.equals("assets")) {
            Button importFile = button("导入文件");
            toolbar.addView(importFile);
            importFile.setOnClickListener(value -> chooseImport());
            Button handoff = button("交给 GPT");
            toolbar.addView(handoff);
            handoff.setOnClickListener(value -> openHandoff(Collections.emptyList(), ""));
            Button filterButton = button("全部文件 ▾");
            toolbar.addView(filterButton);
            filterButton.setOnClickListener(value -> new AlertDialog.Builder(this)
                    .setTitle("查看文件")
                    .setItems(new String[]{"全部文件", "图片", "网页 / HTML", "文档 / 数据", "收藏", "回收站"}, (dialog, choice) -> {
                        // The label array, these keys and the button texts are indexed by the same
                        // choice, so they must stay in the same order; choice 4 selects "favorite"
                        // and sets the button to "收藏 ▾".
                        filter = (new String[]{"all", "image", "web", "document", "favorite", "trash"})[choice];
                        filterButton.setText((new String[]{"全部文件 ▾", "图片 ▾", "网页 / HTML ▾", "文档 / 数据 ▾", "收藏 ▾", "回收站 ▾"})[choice]);
                        render();
                    }).show());
        } else {
            TextView hint = text("120 个项目 Skill · 暂无预置智能体", 12);
            toolbar.addView(hint);
        }

        list = new ListView(this);
        list.setDividerHeight(0);
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Every keystroke re-filters through render.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { render(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        // render rebuilds shown and the adapter together, so position always maps to the row on
        // screen.
        list.setOnItemClickListener((parent, row, position, id) -> {
            JSONObject item = shown.get(position);
            if (mode.equals("skills")) showSkill(item);
            else assetActions(item);
        });
        // The first load runs through task; nothing is busy yet, so it is never rejected here.
        load();
    }

    /**
     * Rereads the workspace from the files directory on every call and throws if the account is
     * gone. Worker lambdas call it first, so an account removed in the meantime aborts the work
     * with that exception's message.
     */
    private WorkspaceState.Account account() throws Exception {
        return WorkspaceFiles.read(getFilesDir()).find(accountId);
    }

    /**
     * Passed as this::available to the ledger and conversion helpers. It turns false once the
     * activity is destroyed or the account can no longer be found; each call rereads the
     * workspace.
     */
    private boolean available() {
        if (dead) {
            return false;
        }
        try {
            account();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The worker either opens the account's ledger and lists it, or parses the bundled skill
     * catalog. The completion renders and shows any recovery notice the ledger reported.
     */
    private void load() {
        task(() -> {
            account();
            if (mode.equals("assets")) {
                ledger = new AssetLedger(getFilesDir(), accountId);
                records = ledger.list();
            } else {
                skills = new SkillCatalog(getAssets().open("capabilities/manifest.json"), getAssets().open("capabilities/skills.json")).list();
            }
        }, () -> {
            render();
            if (ledger != null && ledger.recoveryNotice != null) {
                notice(ledger.recoveryNotice);
            }
        });
    }

    /**
     * Rebuilds shown from records or skills, installs a new adapter on every call and replaces the
     * empty view. It returns early until onCreate has created the list.
     */
    private void render() {
        if (list == null) {
            return;
        }
        // The query is trimmed and lowercased with Locale.ROOT, so matching ignores case
        // regardless of device locale. An empty query matches every item, because every string
        // contains "".
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown = new ArrayList<>();
        List<JSONObject> source = mode.equals("assets") ? records : skills;
        for (JSONObject item : source) {
            if (mode.equals("assets")) {
                // The trash view shows only trashed items, and every other view shows only
                // untrashed ones. An untrashed "image/png" passes the image filter but is hidden
                // under "trash".
                boolean trash = filter.equals("trash");
                if (item.optBoolean("trashed") != trash) continue;
                String mime = item.optString("mime");
                String name = item.optString("name").toLowerCase(Locale.ROOT);
                if (filter.equals("image") && !mime.startsWith("image/")) continue;
                // web accepts an HTML MIME or a name ending in ".html". document accepts anything
                // whose MIME is neither image nor text/html, so a ".html" file with another MIME
                // appears under both.
                if (filter.equals("web") && !(mime.equals("text/html") || name.endsWith(".html"))) continue;
                if (filter.equals("document") && (mime.startsWith("image/") || mime.equals("text/html"))) continue;
                if (filter.equals("favorite") && !item.optBoolean("favorite")) continue;
            }
            // Name, category and description are joined for matching; keys an item lacks add empty
            // strings through optString.
            String text = (item.optString("name") + " " + item.optString("category") + " " + item.optString("description")).toLowerCase(Locale.ROOT);
            if (text.contains(query)) shown.add(item);
        }
        subtitle.setText(accountName + " · " + (mode.equals("assets") ? shown.size() + " 个文件" : shown.size() + " 个 Skill"));
        // The adapter's rows are built in code rather than inflated from the passed layout.
        list.setAdapter(new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                LinearLayout row;
                // A recycled view is reused only if it carries this tag. Otherwise a new two-line
                // row is built whose text1 and text2 ids the findViewById calls below rely on.
                if (view instanceof LinearLayout && "studio-asset-row".equals(view.getTag())) {
                    row = (LinearLayout) view;
                } else {
                    row = new LinearLayout(AssetWorkbenchActivity.this);
                    row.setTag("studio-asset-row");
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(dp(16), dp(12), dp(16), dp(12));
                    row.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    TextView primary = new TextView(AssetWorkbenchActivity.this);
                    primary.setId(android.R.id.text1);
                    primary.setMaxLines(2);
                    primary.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(primary);
                    TextView secondary = new TextView(AssetWorkbenchActivity.this);
                    secondary.setId(android.R.id.text2);
                    secondary.setMaxLines(mode.equals("skills") ? 3 : 2);
                    secondary.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(secondary);
                }
                JSONObject item = getItem(position);
                TextView primary = row.findViewById(android.R.id.text1);
                TextView secondary = row.findViewById(android.R.id.text2);
                primary.setTextColor(INK);
                primary.setTextSize(15);
                primary.setText(item.optString("name"));
                secondary.setTextColor(Color.DKGRAY);
                StudioTypography.text(secondary, 14);
                // Skills show "category · description". Files show the stateName label, a short
                // size from Formatter, and a favorite suffix when set.
                secondary.setText(mode.equals("skills") ? item.optString("category") + " · " + item.optString("description")
                        : stateName(item.optString("status")) + " · " + Formatter.formatShortFileSize(AssetWorkbenchActivity.this, item.optLong("size")) + (item.optBoolean("favorite") ? " · 已收藏" : ""));
                row.setMinimumHeight(dp(76));
                return row;
            }
        });
        // In file mode the ledger's recovery notice, if any, replaces the default empty message.
        String empty = mode.equals("assets") ? (ledger != null && ledger.recoveryNotice != null ? ledger.recoveryNotice
                : "这里还没有文件\n从 ChatGPT 下载或导入本机文件后，会按账号保存在这里。") : "没有匹配的 Skill";
        TextView emptyView = text(empty, 14);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(dp(20), dp(40), dp(20), dp(40));
        // The previous empty view is found by tag and removed; otherwise each render would append
        // another TextView to root.
        View previous = root.findViewWithTag("empty-assets");
        if (previous != null) root.removeView(previous);
        emptyView.setTag("empty-assets");
        root.addView(emptyView);
        list.setEmptyView(emptyView);
    }

    /**
     * Opens the system document picker for any MIME type with multiple selection; the result
     * returns as request 10. Does nothing while busy.
     */
    private void chooseImport() {
        if (busy) {
            return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(picker, 10);
        } catch (RuntimeException error) {
            notice("无法打开系统文件选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 is handled before the OK check because renderResult must also run on cancel,
        // to clear pendingRender and remove the task's cache entry.
        if (requestCode == 12) {
            renderResult(resultCode, data);
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 10) {
            // A multiple selection arrives as ClipData and a single one as getData. More than 100
            // URIs rejects the whole batch.
            List<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                    uris.add(data.getClipData().getItemAt(index).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (uris.size() > 100) {
                notice("一次最多导入 100 个文件");
                return;
            }
            // enqueue skips the busy check, so a returned picker result is queued behind running
            // work instead of being refused.
            enqueue(() -> {
                account();
                if (ledger == null) {
                    // The ledger is created lazily in case the initial load has not run yet.
                    ledger = new AssetLedger(getFilesDir(), accountId);
                }
                for (Uri uri : uris) {
                    // Only content URIs are accepted. Another scheme aborts the rest of the loop;
                    // files earlier in the batch have already been copied.
                    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        throw new IOException("请使用系统文档选择器");
                    }
                    // Fallback name, used when the provider returns no row for the display-name
                    // query.
                    String name = "导入文件";
                    try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                    }
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        ledger.importCopy(input, name, getContentResolver().getType(uri), "import", null, this::available);
                    }
                }
                records = ledger.list();
            }, () -> {
                render();
                notice("文件已复制到当前账号，原文件未修改");
            });
        } else if (requestCode == 11 && exportId != null && data.getData() != null) {
            String selected = exportId;
            // exportId is cleared before the work runs, so a later result cannot export the same
            // asset again.
            exportId = null;
            Uri destination = data.getData();
            enqueue(() -> {
                account();
                if (ledger == null) {
                    ledger = new AssetLedger(getFilesDir(), accountId);
                }
                if (!ContentResolver.SCHEME_CONTENT.equals(destination.getScheme())) {
                    throw new IOException("保存位置无效");
                }
                // The ledger supplies the source file, which is opened without following symbolic
                // links.
                File source = ledger.verifiedFile(selected);
                boolean complete = false;
                try {
                    try (InputStream input = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS);
                         OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) {
                            throw new IOException("无法写入保存位置");
                        }
                        byte[] buffer = new byte[32768];
                        // Copies in 32 KiB chunks until read returns -1.
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            output.write(buffer, 0, read);
                        }
                    }
                    complete = true;
                } finally {
                    // On any failure the partly written destination is deleted. A delete error is
                    // swallowed so that enqueue reports the copy error.
                    if (!complete) {
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), destination);
                        } catch (Exception deleteFailed) {
                            // The original failure is the one reported.
                        }
                    }
                }
            }, () -> notice("文件已导出"));
        }
    }

    /**
     * Trashed files offer restore or a confirmed permanent delete. Other files offer seven
     * actions, handled below by choice index 0 to 6.
     */
    private void assetActions(JSONObject item) {
        String assetId = item.optString("id");
        if (item.optBoolean("trashed")) {
            new AlertDialog.Builder(this).setTitle(item.optString("name"))
                    .setItems(new String[]{"恢复文件", "彻底删除"}, (dialog, choice) -> {
                        if (choice == 0) mutate(() -> ledger.trash(assetId, false));
                        else new AlertDialog.Builder(this).setTitle("彻底删除此文件？").setMessage("仅删除应用中的副本，此操作无法恢复。")
                                .setNegativeButton("取消", null).setPositiveButton("删除", (child, value) -> mutate(() -> ledger.remove(assetId))).show();
                    }).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(item.optString("name"))
                .setItems(new String[]{"预览查看", "导出副本", "转换格式", item.optBoolean("favorite") ? "取消收藏" : "收藏", "重命名", "移至回收站", "交给 GPT"}, (dialog, choice) -> {
                    if (choice == 0) startActivity(new Intent(this, AssetPreviewActivity.class).putExtra(ACCOUNT, accountId).putExtra("asset", assetId));
                    if (choice == 1) {
                        // exportId is recorded before the save picker opens so onActivityResult
                        // knows which asset to copy, and cleared again if the picker cannot be
                        // launched. The MIME type falls back to application/octet-stream.
                        exportId = assetId;
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType(item.optString("mime", "application/octet-stream"))
                                    .putExtra(Intent.EXTRA_TITLE, item.optString("name")), 11);
                        } catch (RuntimeException error) {
                            exportId = null;
                            notice("无法打开保存位置选择器");
                        }
                    }
                    if (choice == 2) convert(item);
                    // Toggles using the favorite flag captured when the dialog opened.
                    if (choice == 3) mutate(() -> ledger.favorite(assetId, !item.optBoolean("favorite")));
                    if (choice == 4) {
                        EditText name = new EditText(this);
                        name.setText(item.optString("name"));
                        // The new name is read from the field when "保存" is tapped.
                        new AlertDialog.Builder(this).setTitle("重命名应用中的副本").setView(name)
                                .setNegativeButton("取消", null).setPositiveButton("保存", (child, value) -> mutate(() -> ledger.rename(assetId, name.getText().toString()))).show();
                    }
                    if (choice == 5) mutate(() -> ledger.trash(assetId, true));
                    if (choice == 6) openHandoff(Collections.singletonList(assetId), "");
                }).show();
    }

    /**
     * Dispatch order matters. PDF goes to page images. Markdown is checked before the render and
     * document lookups so it gets its own HTML-or-PDF choice. Then any render kind, then any
     * document format, then images. Everything else gets a notice.
     */
    private void convert(JSONObject item) {
        if (busy) return;
        String type = ConversionType.of(item);
        if (type.equals("pdf")) {
            convertPdf(item);
            return;
        }
        if (type.equals("markdown")) {
            new AlertDialog.Builder(this).setTitle("选择转换格式")
                    .setItems(new String[]{"HTML", "PDF"}, (dialog, which) -> {
                        if (which == 0) convertDocument(item); else convertRender(item);
                    }).show();
            return;
        }
        if (!RenderTasks.kind(item).isEmpty()) {
            convertRender(item);
            return;
        }
        if (!DocumentConversions.formats(item).isEmpty()) {
            convertDocument(item);
            return;
        }
        if (!type.equals("image")) {
            notice("此文件暂不支持本机转换，可导出后处理");
            return;
        }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(12), dp(24), 0);
        body.addView(text("新建副本，保留原件。动图仅转换第一帧；JPEG 的透明区域使用白底。", 13));
        Spinner format = new Spinner(this);
        Spinner size = new Spinner(this);
        format.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"PNG", "JPEG", "WebP"}));
        size.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"原尺寸（最多 1600 万像素）", "长边 640", "长边 1280", "长边 2048", "长边 4096"}));
        // Index 2 preselects "长边 1280".
        size.setSelection(2);
        body.addView(text("目标格式", 12));
        body.addView(format);
        body.addView(text("目标尺寸，不放大原图", 12));
        body.addView(size);
        TextView qualityLabel = text("JPEG / WebP 质量：90", 12);
        body.addView(qualityLabel);
        SeekBar quality = new SeekBar(this);
        // Progress 0–99 is shown and used as value + 1, giving quality 1–100; the initial progress
        // 89 means 90.
        quality.setMax(99);
        quality.setProgress(89);
        body.addView(quality);
        quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                qualityLabel.setText("JPEG / WebP 质量：" + (value + 1));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        new AlertDialog.Builder(this).setTitle("转换图片副本").setView(body)
                .setNegativeButton("取消", null).setPositiveButton("开始转换", (dialog, which) -> {
                    // These arrays follow the spinner entries by position. Edge 0 stands for
                    // original size, and position 3 gives 2048.
                    String target = (new String[]{"png", "jpeg", "webp"})[format.getSelectedItemPosition()];
                    int edge = (new int[]{0, 640, 1280, 2048, 4096})[size.getSelectedItemPosition()];
                    int value = quality.getProgress() + 1;
                    // Goes through task, so it is refused while other work is running.
                    task(() -> {
                        account();
                        ImageConversions.convert(this, ledger, item.optString("id"), target, edge, value, this::available);
                        records = ledger.list();
                    }, () -> {
                        render();
                        notice("转换副本已归档，原文件未修改");
                    });
                }).show();
    }

    /**
     * Adds a label and a spinner to body and returns the spinner so the caller can read its
     * selection.
     */
    private Spinner choices(LinearLayout body, String label, String[] values, int selected) {
        body.addView(text(label, 12));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(selected);
        body.addView(spinner);
        return spinner;
    }

    private void convertRender(JSONObject item) {
        // Only one render may be pending, because the result of request 12 is matched against the
        // single pendingRender.
        if (pendingRender != null) { notice("请等待当前页面转换完成"); return; }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(12), dp(24), 0);
        body.addView(text("生成当前账号的新副本，保留原件。仅使用静态页面内容，脚本和外部资源不加载。\n"
                + "PDF 按屏幕图像分页为 A4，文字不可选择，打印专用 CSS 不生效。图片最多 1600 万像素，输入上限 2 MiB。", 13));
        // The offered formats come from the item's render kind, and the first is preselected.
        Spinner target = choices(body, "目标格式", RenderTasks.formats(RenderTasks.kind(item)).toArray(new String[0]), 0);
        Spinner width = choices(body, "排版 / 图片宽度（像素）", new String[]{"640", "1280", "2048", "4096"}, 1);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this).setTitle("页面转换副本").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("开始转换", (dialog, which) -> {
                    String format = String.valueOf(target.getSelectedItem());
                    // Maps the width spinner by position; the default index 1 gives 1280.
                    int edge = (new int[]{640, 1280, 2048, 4096})[width.getSelectedItemPosition()];
                    task(() -> {
                        account();
                        pendingRender = RenderTasks.prepare(getCacheDir(), ledger,
                                item.optString("id"), format, edge, 90, accountName, this::available);
                        // If the activity died or the account vanished during prepare, the cache
                        // entry is removed at once and the work fails. No render window is then
                        // opened for an orphaned task.
                        if (!available()) {
                            RenderTasks.cleanup(getCacheDir(), pendingRender.getString("task"));
                            pendingRender = null;
                            throw new IOException("转换已取消");
                        }
                    }, () -> {
                        try {
                            // renderLaunched is set before launching so a state save while the
                            // render window is open keeps the request. If the launch fails, it is
                            // reset and renderResult runs directly to clean up.
                            renderLaunched = true;
                            startActivityForResult(new Intent(this, AssetRenderActivity.class)
                                    .putExtra("task", pendingRender.optString("task")), 12);
                        } catch (RuntimeException error) {
                            renderLaunched = false;
                            renderResult(RESULT_CANCELED, new Intent().putExtra("error", "无法打开本机转换窗口"));
                        }
                    });
                }).show();
    }

    private void renderResult(int resultCode, Intent data) {
        // pendingRender is taken and cleared on the UI thread before the work is queued, so a
        // second result cannot reuse it. A null request means it was lost, for example dropped on
        // restore because it was never launched.
        JSONObject request = pendingRender;
        pendingRender = null;
        renderLaunched = false;
        if (request == null) {
            notice("转换已中断，原文件保留，可以重新转换");
            return;
        }
        // enqueue rather than task, so a returning result is never refused for being busy.
        enqueue(() -> {
            try {
                account();
                if (ledger == null) ledger = new AssetLedger(getFilesDir(), accountId);
                // The result is accepted only if it is RESULT_OK, has data, and carries the same
                // task id. Otherwise the error extra, or a default message, becomes the failure.
                if (resultCode != RESULT_OK || data == null || !request.getString("task").equals(data.getStringExtra("task"))) {
                    throw new IOException(data != null
                            ? (data.getStringExtra("error") == null ? "转换未完成，原件保留" : data.getStringExtra("error"))
                            : "转换已取消，原件保留");
                }
                RenderedConversions.accept(this, ledger, request, this::available);
            } finally {
                // Cleanup runs on success and on failure. The nested finally reloads records even
                // if cleanup itself throws.
                try { RenderTasks.cleanup(getCacheDir(), request.getString("task")); } finally {
                    if (ledger != null) records = ledger.list();
                }
            }
        }, () -> { render(); notice("转换副本已归档，原文件未修改"); });
    }

    /**
     * Each selected page becomes its own copy.
     */
    private void convertPdf(JSONObject item) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(12), dp(24), 0);
        body.addView(text("每个选中页生成一个副本，保留原件。支持 1,3-5，最多 20 个不同页码；已成功生成的页在中断后仍保留。", 13));
        EditText pages = new EditText(this);
        pages.setText("1");
        pages.setSingleLine(true);
        pages.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        body.addView(text("页码", 12));
        body.addView(pages);
        Spinner format = choices(body, "目标格式", new String[]{"PNG", "JPEG"}, 0);
        Spinner width = choices(body, "图片宽度（像素）", new String[]{"640", "1280", "2048", "4096"}, 1);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this).setTitle("PDF 页面转图片").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("开始转换", (dialog, which) -> {
                    // The page text is parsed inside the worker by PageSelection, so a parse error
                    // surfaces as the task's message.
                    String input = pages.getText().toString();
                    // The spinner label itself ("PNG" or "JPEG") is passed as the target.
                    String target = String.valueOf(format.getSelectedItem());
                    int edge = (new int[]{640, 1280, 2048, 4096})[width.getSelectedItemPosition()];
                    task(() -> {
                        account();
                        try {
                            RenderedConversions.pdfPages(this, ledger, item.optString("id"), PageSelection.parse(input),
                                    target, edge, 90, this::available);
                        } finally {
                            // Records are reloaded even on failure, because pages finished before
                            // the error stay in the ledger; enqueue's failure path then
                            // re-renders.
                            records = ledger.list();
                        }
                    }, () -> { render(); notice("PDF 图片副本已归档，原文件未修改"); });
                }).show();
    }

    private void convertDocument(JSONObject item) {
        // The first format DocumentConversions reports is the target, and it selects the rules
        // text and limits shown.
        String target = DocumentConversions.formats(item).get(0);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(12), dp(24), 0);
        String rules = target.equals("JSON")
                ? "保留每一列的文本值。表头不能为空或重复，各行列数必须一致。"
                : target.equals("CSV")
                ? "需要字段一致的非空对象数组，不接受嵌套对象或数组。保留数值文本，公式前缀加单引号；null 输出为空单元格。"
                : "转换标题、列表、代码块、表格和任务列表。原始 HTML 标签作为文本显示，脚本和外部资源不加载。";
        body.addView(text("生成 " + target + " 新副本并归档，原文件不变。\n\n" + rules + "\n\n"
                + (target.equals("HTML") ? "Markdown 上限 2 MiB。" : "原文件上限 8 MiB、5 万行、20 万单元格。")
                + "转换结果上限 16 MiB。", 13));
        Spinner delimiter = new Spinner(this);
        // The delimiter spinner is shown only for a JSON target.
        if (target.equals("JSON")) {
            body.addView(text("CSV 分隔符", 12));
            delimiter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"自动识别", "逗号 ,", "制表符 Tab", "分号 ;", "竖线 |"}));
            body.addView(delimiter);
        }
        new AlertDialog.Builder(this).setTitle("转换为 " + target).setView(body)
                .setNegativeButton("取消", null).setPositiveButton("开始转换", (dialog, which) -> {
                    // Position 0 ("自动识别") gives null. So does the -1 position of a spinner with no
                    // adapter, as for non-JSON targets. Otherwise the position maps onto the char
                    // array, so position 2 gives a tab.
                    Character value = delimiter.getSelectedItemPosition() <= 0 ? null
                            : (new char[]{',', '\t', ';', '|'})[delimiter.getSelectedItemPosition() - 1];
                    task(() -> {
                        account();
                        DocumentConversions.convert(getCacheDir(), ledger, item.optString("id"), target, value, this::available);
                        records = ledger.list();
                    }, () -> { render(); notice("转换副本已归档，原文件未修改"); });
                }).show();
    }

    /**
     * Builds the prompt with SkillCatalog.prompt and shows it with options to hand the skill's id
     * to GPT or copy the prompt. Any failure becomes a notice.
     */
    private void showSkill(JSONObject item) {
        try {
            String prompt = SkillCatalog.prompt(item);
            new AlertDialog.Builder(this).setTitle(item.getString("name"))
                    .setMessage(prompt)
                    .setNeutralButton("交给 GPT", (dialog, value) -> openHandoff(Collections.emptyList(), item.optString("id")))
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("复制指令", (dialog, value) -> {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Skill 任务", prompt));
                        notice("指令已复制");
                    }).show();
        } catch (Exception error) {
            notice("无法读取 Skill");
        }
    }

    private void openHandoff(List<String> selectedAssets, String selectedSkill) {
        // One-element arrays let the worker lambda pass results to the UI lambda, since captured
        // locals must be effectively final.
        WorkspaceState[] state = new WorkspaceState[1];
        SkillCatalog[] catalog = new SkillCatalog[1];
        List<JSONObject> readyAssets = new ArrayList<>();
        task(() -> {
            state[0] = WorkspaceFiles.read(getFilesDir());
            // Checks that the account still exists; a missing account fails the task before the
            // dialog is built.
            state[0].find(accountId);
            catalog[0] = new SkillCatalog(getAssets().open("capabilities/manifest.json"), getAssets().open("capabilities/skills.json"));
            readyAssets.addAll(new AssetLedger(getFilesDir(), accountId).list());
        }, () -> {
            try {
                // Any open handoff dialog is closed before the new one replaces it.
                if (handoffDialog != null) handoffDialog.close();
                handoffDialog = new HandoffDialog(this, state[0], accountId, catalog[0], readyAssets, selectedAssets, selectedSkill);
            } catch (Exception error) {
                notice("无法准备任务，请检查账号和资产库");
            }
        });
    }

    /**
     * Runs a ledger change, reloads records and re-renders. It goes through task, so it is refused
     * while busy.
     */
    private void mutate(Work work) {
        task(() -> {
            account();
            work.run();
            records = ledger.list();
        }, this::render);
    }

    /**
     * Path for user-started actions: refused with a notice while anything is pending. Results that
     * must not be lost use enqueue directly.
     */
    private void task(Work work, Runnable done) {
        if (busy) {
            notice("请等待当前操作完成");
            return;
        }
        enqueue(work, done);
    }

    /**
     * Called on the UI thread. It bumps the counter, marks the screen busy and runs work on the
     * executor. The outcome returns through runOnUiThread, where the counter drops and UI updates
     * are skipped if the activity is finishing. done runs only on success. With two items queued,
     * the first completion leaves pendingTasks at 1, so busy stays true and the "正在处理…" subtitle
     * is restored.
     */
    private void enqueue(Work work, Runnable done) {
        if (executor.isShutdown()) {
            return;
        }
        pendingTasks++;
        busy = true;
        subtitle.setText(accountName + " · 正在处理…");
        executor.execute(() -> {
            String message = null;
            try {
                work.run();
            } catch (Exception error) {
                // An exception without a message is reported as "操作未完成".
                message = error.getMessage() == null ? "操作未完成" : error.getMessage();
            }
            final String result = message;
            runOnUiThread(() -> {
                pendingTasks--;
                busy = pendingTasks > 0;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result != null) {
                    // Failed work may already have changed the ledger, so the file list is redrawn
                    // before the error is shown.
                    if (ledger != null && mode.equals("assets")) render();
                    notice(result);
                    subtitle.setText(accountName + " · " + result);
                } else {
                    done.run();
                }
                if (busy) subtitle.setText(accountName + " · 正在处理…");
            });
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        if (exportId != null) {
            state.putString("exportId", exportId);
        }
        if (pendingRender != null) {
            state.putString("pendingRender", pendingRender.toString());
            state.putBoolean("renderLaunched", renderLaunched);
        }
        super.onSaveInstanceState(state);
    }

    private Button button(String label) {
        Button button = new Button(this);
        StudioTypography.button(button);
        button.setText(label);
        button.setBackgroundTintList(ColorStateList.valueOf(GRAY));
        return button;
    }

    /**
     * Sizes below 14 are raised to 14, so text(…, 12) renders at 14.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        StudioTypography.text(view, Math.max(14, size));
        view.setTextColor(INK);
        return view;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Any status not listed, including an empty one, shows as "任务未完成".
     */
    private String stateName(String state) {
        return switch (state) {
            case "ready" -> "已归档";
            case "processing" -> "处理中";
            case "deleting" -> "删除未完成";
            case "interrupted" -> "任务已中断";
            default -> "任务未完成";
        };
    }

    private void notice(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    @Override protected void onDestroy() {
        // dead is set first so available() in running work returns false. shutdownNow then
        // interrupts the worker.
        dead = true;
        if (handoffDialog != null) handoffDialog.close();
        executor.shutdownNow();
        // A prepared render that was never launched is cleaned up here, except on a configuration
        // change, where the saved state carries it to the new instance and its onCreate removes
        // it.
        if (pendingRender != null && !renderLaunched && !isChangingConfigurations()) {
            try {
                RenderTasks.cleanup(getCacheDir(), pendingRender.getString("task"));
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Like Runnable but may throw checked exceptions, which enqueue turns into user-facing
     * messages.
     */
    private interface Work { void run() throws Exception; }
}
