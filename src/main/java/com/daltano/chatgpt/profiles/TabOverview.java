/*
 * Shows a tab switcher as a dimmed full-screen overlay holding one panel: a header with a tab
 * count, a search box, two account filter chips, the tab list, and buttons for recently closed
 * tabs and a new tab. Every tab and account is read from the Host's WorkspaceState, and every
 * change is handed back to the Host. After a change the view calls refresh(), which rebuilds the
 * summary and chips and then calls refreshRows(). refreshRows() refills the visible list that the
 * Rows adapter draws. The filter (an account id or ALL) and the search text together decide which
 * tabs appear; filter(), query() and position() expose that state, and restoreUI puts it back.
 */
package com.daltano.chatgpt.profiles;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TabOverview extends FrameLayout {
    /**
     * Filter value meaning tabs from every account, as opposed to one account id.
     */
    private static final String ALL = "all";

    private final Host host;
    private final Rows adapter = new Rows();
    /**
     * Filtered and sorted entries that the adapter indexes by position; only refreshRows rewrites
     * it, and it notifies the adapter right after.
     */
    private final List<Entry> visible = new ArrayList<>();
    private final LinearLayout panel;
    private final ListView list;
    private final EditText search;
    private final LinearLayout filters;

    private final TextView summary;
    /**
     * Starts at the active account, so the overlay first shows only that account's tabs.
     */
    private String filter;

    TabOverview(Context context, Host host) {
        super(context);
        this.host = host;
        filter = host.state().activeAccount;
        setContentDescription("标签页面板");
        setBackgroundColor(0x44000000);
        setClickable(true);
        setFocusableInTouchMode(true);
        // Tapping the dim area around the panel dismisses the overlay.
        setOnClickListener(v -> host.done());
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // White fill, no border and 20dp corners; clipToOutline then clips the list and buttons to
        // those rounded corners.
        panel.setBackground(round(Color.WHITE, 0, 20));
        panel.setClipToOutline(true);
        // Clickable so taps on blank parts of the panel are consumed here and don't fall through
        // to the backdrop listener that calls host.done().
        panel.setClickable(true);
        addView(panel);
        var head = new LinearLayout(context);
        head.setGravity(Gravity.TOP);
        head.setPadding(dp(20), dp(20), dp(12), dp(14));
        panel.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        var titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        var title = text("标签页", 19);
        title.setTypeface(null, Typeface.BOLD);
        titles.addView(title);
        summary = text("", 13);
        StudioTypography.meta(summary);
        titles.addView(summary);
        head.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button done = button("完成");
        done.setOnClickListener(v -> host.done());
        head.addView(done, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        var searchBox = new LinearLayout(context);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(dp(10), 0, dp(8), 0);
        searchBox.setBackground(round(Color.WHITE, 0xffd4d4d4, 12));
        var searchP = new LinearLayout.LayoutParams(MATCH_PARENT, StudioTypography.lineBox(context, 15, 1, 16, 48));
        searchP.setMargins(dp(20), 0, dp(20), dp(12));
        panel.addView(searchBox, searchP);
        var icon = new ImageView(context);
        icon.setImageDrawable(new StudioIcon("search"));
        searchBox.addView(icon, new LinearLayout.LayoutParams(dp(18), dp(18)));
        search = new EditText(context);
        StudioTypography.text(search, 15);
        search.setSingleLine(true);
        search.setTextColor(StudioTypography.INK);
        search.setHintTextColor(StudioTypography.MUTED);
        search.setPadding(dp(8), dp(8), dp(8), dp(8));
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setHint("搜索标签页或账号");
        search.setContentDescription("搜索标签页或账号");
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        searchBox.addView(search, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // Each edit re-filters the in-memory tab list at once; there is no delay or background
        // work.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshRows();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        filters = new LinearLayout(context);
        filters.setPadding(dp(20), 0, dp(20), dp(12));
        panel.addView(filters, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        var content = new FrameLayout(context);
        // Zero height with weight 1 lets the list take whatever height is left between the filter
        // chips and the bottom buttons.
        panel.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new ListView(context);
        list.setDivider(null);
        list.setPadding(dp(20), 0, dp(20), dp(12));
        list.setClipToPadding(false);

        list.setAdapter(adapter);
        content.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        var empty = text("没有找到标签页，换一个名称或账号试试。", 14);
        empty.setPadding(dp(20), dp(24), dp(20), dp(24));
        empty.setGravity(Gravity.CENTER);
        content.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The ListView shows this text instead of rows whenever the adapter count is 0, for
        // example when the search matches nothing.
        list.setEmptyView(empty);
        var bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(20), dp(12), dp(20), dp(16));
        panel.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button close = button("最近关闭");
        close.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        close.setOnClickListener(v -> recent());
        bottom.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button create = button("＋ 新建标签页");
        create.setContentDescription("新建标签页");
        create.setTextColor(Color.WHITE);
        create.setBackground(round(StudioTypography.INK, 0, 12));
        var createP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        createP.topMargin = dp(8);
        bottom.addView(create, createP);
        // A new tab goes into the account being filtered on; under ALL it goes into the active
        // account.
        create.setOnClickListener(v -> host.add(filter.equals(ALL) ? host.state().activeAccount : filter));
        // Focus goes to the overlay itself rather than the search field.
        requestFocus();
        refresh();
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Sizes the panel before the normal measure pass, from the spec sizes and the
        // configuration's screen width.
        int sw = MeasureSpec.getSize(w), sh = MeasureSpec.getSize(h);
        // Wide screens show a floating side panel, narrow ones a bottom sheet.
        boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
        // On a tablet the width is 420dp, but never wider than the screen minus 24dp and never
        // negative; at density 2 with sw=1000px that is min(840, 952)=840px. Phones get full
        // width.
        int pw = tablet ? Math.max(0, Math.min(dp(420), sw - dp(24))) : MATCH_PARENT;
        // On a phone the sheet is 94% of the height, e.g. sh=2000px gives 1880px; on a tablet it
        // is full height minus the 12dp margins on each side.
        int ph = tablet ? Math.max(0, sh - dp(24)) : Math.round(sh * .94f);
        int gravity = tablet ? Gravity.TOP | Gravity.END : Gravity.BOTTOM;
        var params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // Params are replaced only when size or gravity really changes, because setLayoutParams
        // requests a new layout; otherwise every measure would request another one.
        if (params.width != pw || params.height != ph || params.gravity != gravity) {
            params = new FrameLayout.LayoutParams(pw, ph, gravity);
            if (tablet) params.setMargins(dp(12), dp(12), dp(12), dp(12));
            panel.setLayoutParams(params);
        }
        // Runs after the panel's params are updated so this pass already measures it at the new
        // size.
        super.onMeasure(w, h);
    }

    String filter() {
        return filter;
    }

    int position() {
        return list.getFirstVisiblePosition();
    }

    String query() {
        return search.getText().toString();
    }

    /**
     * savedFilter must be non-null. It is taken only if it is ALL or still names an existing
     * account; otherwise the current filter stays.
     */
    void restoreUI(String savedFilter, String query, int top) {
        if (savedFilter.equals(ALL) || host.state().accounts.stream().anyMatch(account -> account.id.equals(savedFilter))) {
            filter = savedFilter;
        }
        // setText fires the watcher, which already filters rows; refresh() then rebuilds the chips
        // for the restored filter as well.
        search.setText(query);
        refresh();
        // A negative saved position is clamped to the first row.
        list.setSelection(Math.max(0, top));
    }

    void refresh() {
        var state = host.state();
        // The count is the size of state.current()'s tab list, regardless of the filter or the
        // search.
        summary.setText(state.current().name + " · " + state.current().tabs.size() + " 个");
        // Chips are rebuilt from scratch each time so their highlight follows the filter; the
        // active account's chip comes first, then ALL.
        filters.removeAllViews();
        chip(state.activeAccount, "当前账号");
        chip(ALL, "全部账号");
        refreshRows();
    }

    private void chip(String id, String label) {
        Button b = button(label);
        // A chip is highlighted (white on ink) only when its id equals the filter, so a restored
        // filter for some other account highlights neither chip.
        b.setTextColor(id.equals(filter) ? Color.WHITE : StudioTypography.INK);
        b.setBackground(round(id.equals(filter) ? StudioTypography.INK : 0xfff4f4f4, 0, 9));
        var p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.rightMargin = dp(8);
        filters.addView(b, p);
        b.setOnClickListener(v -> {
            filter = id;
            refresh();
        });
    }

    private void refreshRows() {
        // The watcher is installed before the list field is assigned; this guard skips filtering
        // if text changes before then.
        if (list == null) return;
        // The query is trimmed and lowercased, so an empty query matches every tab, since
        // contains("") is true.
        String query = query().trim().toLowerCase(Locale.ROOT);
        visible.clear();
        for (var account : host.state().accounts) for (var tab : account.tabs) {
            if (!filter.equals(ALL) && !filter.equals(account.id)) continue;
            // The search runs over the title and account name joined by a space: tab "Notes" in
            // account "Work" matches "work", "notes" and also "notes wo".
            String text = (tab.title + " " + account.name).toLowerCase(Locale.ROOT);
            if (text.contains(query)) visible.add(new Entry(account, tab));
        }
        // Pinned tabs first; the sort is stable so the original order is kept otherwise.
        visible.sort((a, b) -> Boolean.compare(b.tab.pinned, a.tab.pinned));
        adapter.notifyDataSetChanged();
    }

    private void menu(Entry e) {
        // A one-element array lets the row callbacks refer to the sheet they belong to while it is
        // still being built.
        final StudioSheet[] sheet = new StudioSheet[1];
        sheet[0] = new StudioSheet(getContext(), "标签管理", e.tab.title);
        sheet[0].row(e.tab.pinned ? "取消固定" : "固定标签页", "", "pin", () -> {
            host.pin(e.account.id, e.tab.id);
            sheet[0].dismiss();
            refresh();
        });
        sheet[0].row("重命名", "", "edit", () -> {
            sheet[0].dismiss();
            rename(e);
        });
        // Moves pass -1 or +1 to the host; what happens at either end of the list is left to the
        // host.
        sheet[0].row("向前移动", "", "", () -> {
            host.move(e.account.id, e.tab.id, -1);
            sheet[0].dismiss();
            refresh();
        });
        sheet[0].row("向后移动", "", "", () -> {
            host.move(e.account.id, e.tab.id, 1);
            sheet[0].dismiss();
            refresh();
        });
        // The sheet is dismissed before the host closes the tab; refresh() then drops it from the
        // list and updates the count.
        sheet[0].row("关闭标签页", "", "close", () -> {
            sheet[0].dismiss();
            host.close(e.account.id, e.tab.id);
            refresh();
        });
        sheet[0].show();
    }

    private void rename(Entry e) {
        EditText input = new EditText(getContext());
        StudioTypography.text(input, 15);
        input.setText(e.tab.title);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        input.setContentDescription("标签名称");
        // A blank or whitespace-only name is ignored, but the list still refreshes either way.
        new AlertDialog.Builder(getContext()).setTitle("重命名标签页").setView(input).setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> {
            String title = input.getText().toString().trim();
            if (!title.isEmpty()) host.rename(e.account.id, e.tab.id, title);
            refresh();
        }).show();
    }

    /**
     * Lists the closed tabs of the filtered account, or of all accounts under ALL, and restores
     * one on tap.
     */
    private void recent() {
        final StudioSheet[] sheet = new StudioSheet[1];
        sheet[0] = new StudioSheet(getContext(), "最近关闭", "关闭标签页不会删除 ChatGPT 中的历史会话。");
        List<Entry> closed = new ArrayList<>();
        // Newest closed tabs first.
        for (var a : host.state().accounts) if (filter.equals(ALL) || filter.equals(a.id))
            for (int i = a.closedTabs.size() - 1; i >= 0; i--) closed.add(new Entry(a, a.closedTabs.get(i)));
        // When there is nothing to restore, a message is added to the sheet body instead of rows.
        if (closed.isEmpty()) sheet[0].body.addView(sheet[0].text("还没有最近关闭的标签页", 15));
        for (var e : closed)
            sheet[0].row(e.tab.title, e.account.name, "history", () -> {
                sheet[0].dismiss();
                host.restore(e.account.id, e.tab.id);
            });
        sheet[0].show();
    }

    /**
     * Builds a borderless icon button; the 12dp padding leaves a 20dp glyph inside the 44dp slots
     * the rows give it.
     */
    private ImageButton icon(String kind, String label) {
        var b = new ImageButton(getContext());
        b.setImageDrawable(new StudioIcon(kind));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setContentDescription(label);
        return b;
    }

    private Button button(String s) {
        Button b = new Button(getContext());
        StudioTypography.button(b);
        b.setText(s);
        b.setBackgroundColor(Color.TRANSPARENT);
        return b;
    }

    private TextView text(String s, int size) {
        TextView v = new TextView(getContext());
        v.setText(s);
        StudioTypography.text(v, size);
        v.setTextColor(StudioTypography.INK);
        return v;
    }

    /**
     * A zero stroke colour means no border; the ink colour gets a 2dp border, any
     * other 1dp.
     */
    private GradientDrawable round(int c, int stroke, int r) {
        var d = new GradientDrawable();
        d.setColor(c);
        d.setCornerRadius(dp(r));
        if (stroke != 0) d.setStroke(dp(stroke == StudioTypography.INK ? 2 : 1), stroke);
        return d;
    }

    /**
     * Converts dp to pixels through StudioTypography so all sizes here follow the same density
     * rule.
     */
    private int dp(int v) {
        return StudioTypography.dp(getContext(), v);
    }

    /**
     * Draws one row per entry in visible and builds a fresh row view on every call.
     */
    private final class Rows extends BaseAdapter {
        public int getCount() {
            return visible.size();
        }

        public Object getItem(int p) {
            return visible.get(p);
        }

        public long getItemId(int p) {
            // Ids are positions, so they are not stable across refreshes.
            return p;
        }

        public View getView(int p, View old, ViewGroup parent) {
            var e = visible.get(p);
            var row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(13), dp(8), dp(13));
            // Only one row can be active: the active account's own active tab.
            boolean active = e.account.id.equals(host.state().activeAccount) && e.tab.id.equals(e.account.activeTab);
            row.setBackground(round(active ? 0xfffafafa : Color.WHITE, 0, 14));
            // A fill of 0 is fully transparent, so the foreground draws just the outline; passing
            // INK as the stroke gives the active row a 2dp border instead of 1dp.
            row.setForeground(round(0, active ? StudioTypography.INK : 0xffdedede, 14));
            row.setContentDescription("标签页：" + e.tab.title + "，账号：" + e.account.name);
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(v -> host.activate(e.account.id, e.tab.id));
            // Returning true consumes the long press, so the row's click handler doesn't also
            // switch tabs.
            row.setOnLongClickListener(v -> {
                menu(e);
                return true;
            });
            var icon = new ImageView(getContext());
            icon.setImageDrawable(new StudioIcon(active ? "check" : "chat"));
            var iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
            iconParams.rightMargin = dp(10);
            row.addView(icon, iconParams);
            var labels = new LinearLayout(getContext());
            labels.setOrientation(LinearLayout.VERTICAL);
            var title = text(e.tab.title, 15);
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            var account = new LinearLayout(getContext());
            account.setGravity(Gravity.CENTER_VERTICAL);
            var dot = new View(getContext());
            // Color.parseColor throws IllegalArgumentException if the account colour is not a
            // string it accepts, such as "#RRGGBB".
            dot.setBackground(round(Color.parseColor(e.account.color), 0, 4));
            var dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotParams.rightMargin = dp(6);
            account.addView(dot, dotParams);
            var accountText = text(e.account.name + (e.tab.pinned ? " · 已固定" : ""), 13);
            StudioTypography.meta(accountText);
            accountText.setMaxLines(2);
            account.addView(accountText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            var accountParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            accountParams.topMargin = dp(5);
            labels.addView(account, accountParams);
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            var actions = new LinearLayout(getContext());
            actions.setOrientation(LinearLayout.VERTICAL);
            var manage = icon("more", "管理标签页：" + e.tab.title);
            manage.setOnClickListener(v -> menu(e));
            actions.addView(manage, new LinearLayout.LayoutParams(dp(44), dp(44)));
            var close = icon("close", "关闭标签页：" + e.tab.title);
            // Closing from the row skips the menu and refreshes the list and count straight away.
            close.setOnClickListener(v -> {
                host.close(e.account.id, e.tab.id);
                refresh();
            });
            actions.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
            row.addView(actions);
            // Wrapper so the row's bottom margin is kept inside the list.
            var framed = new FrameLayout(getContext());
            var params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.bottomMargin = dp(10);
            framed.addView(row, params);
            return framed;
        }
    }

    /**
     * Source of workspace state and receiver of every tab action; state() is read again each time,
     * so the view always draws current data.
     */
    interface Host {
        WorkspaceState state();

        void activate(String accountId, String tabId);

        void add(String accountId);

        void rename(String accountId, String tabId, String title);

        void move(String accountId, String tabId, int delta);

        void pin(String accountId, String tabId);

        void close(String accountId, String tabId);

        void restore(String accountId, String tabId);

        void done();
    }

    /**
     * Pairs a tab with its owning account, because every host call needs both ids.
     */
    private record Entry(WorkspaceState.Account account, WorkspaceState.Tab tab) {
    }
}
