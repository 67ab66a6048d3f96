/*
 * Holds the in-memory model of account spaces, each with open tabs, recently closed tabs and its
 * own storage id, plus a queue of storage ids awaiting deletion. The mutators edit the lists in
 * place and keep the active account and tab ids pointing at existing entries. json and parse
 * convert to and from schema-1 JSON, and both run validate, so a state is only written or loaded
 * when its ids, counts, label lengths, colors and tab URLs pass. copy gives an independent deep
 * copy by round-tripping through JSON.
 */
package com.daltano.chatgpt.profiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkspaceState {
    /**
     * Enforced by addAccount and addTab, and again by parse and validate.
     */
    public static final int MAX_ACCOUNTS = 30;
    public static final int MAX_TABS = 30;
    /**
     * validate rejects any account color outside this list. addAccount does not check it, so a bad
     * color only surfaces when json or validate runs.
     */
    public static final String[] COLORS = {"#797979", "#688BAD", "#8A7AAA", "#B58A63", "#799A89", "#AB788B"};

    public String activeAccount;
    public final List<Account> accounts = new ArrayList<>();
    /**
     * Holds storage ids from cleared or removed accounts. Each must be well formed, distinct, and
     * not still used by a live account.
     */
    public final List<String> pendingDeletes = new ArrayList<>();

    public static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Example: a valid id "0a1b2c3d-…" becomes "profile-0a1b2c3d-…". Anything else throws, so
     * callers never build a name from an unchecked string.
     */
    public static String profile(String storageId) {
        if (!validId(storageId)) throw new IllegalArgumentException("Invalid profile ID");
        return "profile-" + storageId;
    }

    /**
     * The pattern allows only lowercase hex in the 8-4-4-4-12 layout. UUID.randomUUID().toString()
     * produces lowercase, so ids from id() pass, while an uppercase copy of the same UUID fails.
     */
    private static boolean validId(String value) {
        return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    public static WorkspaceState fresh() {
        WorkspaceState state = new WorkspaceState();
        Account account = new Account();
        state.accounts.add(account);
        state.activeAccount = account.id;
        return state;
    }

    /**
     * Throws rather than returning null when activeAccount matches no account.
     */
    public Account current() {
        return accounts.stream().filter(a -> a.id.equals(activeAccount)).findFirst().orElseThrow(() -> new IllegalStateException("Missing account or tab"));
    }

    public Account find(String id) {
        return accounts.stream().filter(a -> a.id.equals(id)).findFirst().orElseThrow(() -> new IllegalStateException("Missing account or tab"));
    }

    /**
     * name and email are trimmed and null becomes "". A blank name passes here, but validate
     * rejects it later. The new account becomes the active one.
     */
    public Account addAccount(String name, String email, String color) {
        if (accounts.size() >= MAX_ACCOUNTS) throw new IllegalStateException("最多 30 个账号空间");
        Account account = new Account();
        account.name = label(name, 40);
        account.email = label(email, 120);
        account.color = color;
        accounts.add(account);
        activeAccount = account.id;
        return account;
    }

    /**
     * The new tab becomes the account's active tab.
     */
    public Tab addTab(Account account) {
        if (account.tabs.size() >= MAX_TABS) throw new IllegalStateException("每个账号最多 30 个标签页");
        Tab tab = new Tab();
        account.tabs.add(tab);
        account.activeTab = tab.id;
        return tab;
    }

    /**
     * The closed tab is kept in closedTabs, capped at 10 entries. If the active tab is closed, the
     * tab that slides into its position becomes active, or the new last tab if it was at the end.
     * With [A,B,C], closing active B makes C active, and closing active C makes B active
     * (min(2,1)=1).
     */
    public void closeTab(Account account, String tabId) {
        Tab closed = account.tabs.stream()
                .filter(t -> t.id.equals(tabId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing account or tab"));
        account.closedTabs.add(closed);
        // Tabs are appended, so index 0 is the oldest closed tab and is the one dropped.
        if (account.closedTabs.size() > 10) account.closedTabs.remove(0);
        // The position must be read before removal, because it picks the replacement active tab.
        int position = account.tabs.indexOf(closed);
        account.tabs.remove(closed);
        // Keeps the rule that an account always has at least one open tab, so the get below has an
        // index to use.
        if (account.tabs.isEmpty()) account.tabs.add(new Tab());
        if (account.activeTab.equals(tabId)) {
            account.activeTab = account.tabs.get(Math.min(position, account.tabs.size() - 1)).id;
        }
    }

    /**
     * Keeps the account's id, name, email and color, but moves it to a fresh storage id. The old
     * id is queued for deletion, and the tabs reset to one default tab.
     */
    public void clearAccount(Account account) {
        pendingDeletes.add(account.storageId);
        account.storageId = id();
        account.tabs.clear();
        account.closedTabs.clear();
        Tab tab = new Tab();
        account.tabs.add(tab);
        account.activeTab = tab.id;
    }

    public void removeAccount(Account account) {
        // Refuses to remove the last account, since validate requires at least one. A removed
        // active account hands focus to the first remaining one.
        if (accounts.size() == 1) throw new IllegalStateException("请至少保留一个账号空间");
        pendingDeletes.add(account.storageId);
        accounts.remove(account);
        if (activeAccount.equals(account.id)) activeAccount = accounts.get(0).id;
    }

    /**
     * Only JSONException is wrapped. An IllegalArgumentException from validate inside json
     * propagates unchanged.
     */
    public WorkspaceState copy() {
        try {
            return parse(json().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject json() throws JSONException {
        validate();
        JSONArray accountValues = new JSONArray();
        JSONArray pendingValues = new JSONArray();
        for (Account a : accounts) accountValues.put(a.json());
        for (String id : pendingDeletes) pendingValues.put(id);
        return new JSONObject()
                .put("schema", 1)
                .put("activeAccount", activeAccount)
                .put("accounts", accountValues)
                .put("pendingDeletes", pendingValues);
    }

    /**
     * Every field except customTitle is required. Missing keys or wrong types throw JSONException
     * through getString, getInt and getJSONArray.
     */
    public static WorkspaceState parse(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        if (root.getInt("schema") != 1) throw new IllegalArgumentException("Unsupported state version");
        WorkspaceState state = new WorkspaceState();
        state.activeAccount = root.getString("activeAccount");
        JSONArray accountValues = root.getJSONArray("accounts");
        if (accountValues.length() > MAX_ACCOUNTS) throw new IllegalArgumentException("Too many accounts");
        for (int i = 0; i < accountValues.length(); i++) {
            JSONObject value = accountValues.getJSONObject(i);
            Account account = new Account();
            // The Account constructor adds a default tab, which is cleared here so only stored
            // tabs remain. The constructor's random ids are overwritten just below.
            account.tabs.clear();
            account.id = value.getString("id");
            account.storageId = value.getString("storageId");
            account.name = value.getString("name");
            account.email = value.getString("email");
            account.color = value.getString("color");
            account.activeTab = value.getString("activeTab");
            readTabs(value.getJSONArray("tabs"), account.tabs, MAX_TABS);
            readTabs(value.getJSONArray("closedTabs"), account.closedTabs, 10);
            state.accounts.add(account);
        }
        JSONArray pending = root.getJSONArray("pendingDeletes");
        // Caps the deletion queue at 1000 entries before reading it.
        if (pending.length() > 1000) throw new IllegalArgumentException("Too many pending profiles");
        for (int i = 0; i < pending.length(); i++) state.pendingDeletes.add(pending.getString(i));
        // Validating after the build enforces uniqueness across accounts, the active ids and URL
        // checks that the per-field reads cannot.
        state.validate();
        return state;
    }

    private static void readTabs(JSONArray values, List<Tab> tabs, int limit) throws JSONException {
        if (values.length() > limit) throw new IllegalArgumentException("Too many tabs");
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            Tab tab = new Tab();
            tab.id = value.getString("id");
            tab.url = value.getString("url");
            tab.title = value.getString("title");
            tab.pinned = value.getBoolean("pinned");
            // customTitle is optional, but when present it must be a real JSON boolean. This stops
            // the lenient optBoolean below from accepting a value such as the string "true".
            if (value.has("customTitle")) {
                Object custom = value.get("customTitle");
                if (!(custom instanceof Boolean)) {
                    throw new IllegalArgumentException("Invalid custom title flag");
                }
            }
            tab.customTitle = value.optBoolean("customTitle", false);
            tabs.add(tab);
        }
    }

    /**
     * The checks run in order and stop at the first failure. Account ids and storage ids must each
     * be unique across all accounts.
     */
    public void validate() {
        if (accounts.isEmpty() || accounts.size() > MAX_ACCOUNTS) throw new IllegalArgumentException("Invalid account count");
        Set<String> accountIds = new HashSet<>();
        Set<String> storage = new HashSet<>();
        for (Account account : accounts) {
            if (
                    !validId(account.id)
                            || !accountIds.add(account.id)
                            || !validId(account.storageId)
                            || !storage.add(account.storageId)
                            || account.name.trim().isEmpty()
                            || account.name.length() > 40
                            || account.email.length() > 120
                            || !Arrays.asList(COLORS).contains(account.color)
                            || account.tabs.isEmpty()
                            || account.tabs.size() > MAX_TABS
                            || account.closedTabs.size() > 10
            ) throw new IllegalArgumentException("Invalid account");

            // One id set covers both open and closed tabs of an account, so a closed tab cannot
            // reuse an open tab's id. activeTab is checked before closed tabs are added, so it
            // must name an open tab.
            Set<String> tabs = new HashSet<>();
            for (Tab tab : account.tabs) {
                validateTab(tab, tabs);
            }
            if (!tabs.contains(account.activeTab)) throw new IllegalArgumentException("Missing active tab");
            for (Tab tab : account.closedTabs) {
                validateTab(tab, tabs);
            }
        }
        if (!accountIds.contains(activeAccount)) throw new IllegalArgumentException("Missing active account");
        Set<String> pending = new HashSet<>();
        for (String id : pendingDeletes) {
            // A queued id may not be a live storage id, so a profile still in use is never queued
            // for deletion.
            if (!validId(id) || storage.contains(id) || !pending.add(id)) {
                throw new IllegalArgumentException("Invalid deletion queue");
            }
        }
    }

    private static void validateTab(Tab tab, Set<String> tabs) {
        // Tab ids must be well formed and unique within the account, the URL must pass
        // NavigationPolicy.chat, and the title may be at most 120 characters.
        if (
                !validId(tab.id)
                        || !tabs.add(tab.id)
                        || !NavigationPolicy.chat(tab.url)
                        || tab.title.length() > 120
        ) throw new IllegalArgumentException("Invalid tab");
    }

    /**
     * Trims before measuring, so "  abc  " counts as 3 characters. Only the upper bound is checked
     * here.
     */
    private static String label(String value, int limit) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() > limit) throw new IllegalArgumentException("备注过长");
        return clean;
    }

    /**
     * A new Account starts with fresh ids, the default name, the first color and one active tab,
     * so it already satisfies validate.
     */
    public static final class Account {
        public String id = id();
        public String storageId = id();
        public String name = "个人账号";
        public String email = "";
        public String color = COLORS[0];
        public final List<Tab> tabs = new ArrayList<>();
        public final List<Tab> closedTabs = new ArrayList<>();
        public String activeTab;

        public Account() {
            Tab tab = new Tab();
            tabs.add(tab);
            activeTab = tab.id;
        }

        public Tab current() {
            return tabs.stream().filter(t -> t.id.equals(activeTab)).findFirst().orElseThrow(() -> new IllegalStateException("Missing account or tab"));
        }
        /**
         * closedTabs are written oldest first, matching the order closeTab relies on when
         * trimming.
         */
        JSONObject json() throws JSONException {
            JSONArray tabValues = new JSONArray();
            JSONArray closedValues = new JSONArray();
            for (Tab t : tabs) tabValues.put(t.json());
            for (Tab t : closedTabs) closedValues.put(t.json());
            return new JSONObject()
                    .put("id", id)
                    .put("storageId", storageId)
                    .put("name", name)
                    .put("email", email)
                    .put("color", color)
                    .put("activeTab", activeTab)
                    .put("tabs", tabValues)
                    .put("closedTabs", closedValues);
        }

    }

    public static final class Tab {
        public boolean customTitle;
        public boolean pinned;
        public String id = id();
        public String url = "https://chatgpt.com/";
        public String title = "ChatGPT";
        /**
         * customTitle is written only when true. parse treats its absence as false, so the value
         * round-trips.
         */
        JSONObject json() throws JSONException {
            JSONObject object = new JSONObject()
                    .put("id", id)
                    .put("url", url)
                    .put("title", title)
                    .put("pinned", pinned);
            if (customTitle) object.put("customTitle", true);
            return object;
        }
    }
}
