/*
 * Base for the app's Robolectric tests: it resets process-wide state before each test, launches
 * MainActivity and acts as the user's hands. Views are found by text, hint or content description
 * and then tapped, typed into or chosen. Lookups walk the view tree of every shown window, mostly
 * from the last dialog back to the activity, so text on a dialog is found before the same text
 * behind it. After each action pump() advances the main looper and sleeps briefly so background
 * work can post results; until() repeats pump() for slower work, and workspace() reads back what
 * the app saved.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AndroidKeyStoreStandIn;
import host.ShadowHostWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

/** What every test of the app shares: the host's stand-ins, a fresh process and the user's hands. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by launch(); currentWeb() and tests that tear the activity down read it.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        AndroidKeyStoreStandIn.install();
        for (Class<?> type : new Class<?>[] {BrowserMemory.class, HandoffRuntime.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopApp() {
        // Stops the keepalive service if a test left it running, then lets its shutdown messages
        // run.
        if (KeepaliveService.running()) KeepaliveService.disable(RuntimeEnvironment.getApplication());
        pump();
    }

    protected static android.content.Context context() { return RuntimeEnvironment.getApplication(); }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent intent) {
        intent.setClassName(context(), MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible; the following
        // pump() lets work started there settle.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump();
        return controller.get();
    }

    /** Lets the main looper and the app's background threads move on a little. */
    protected static void pump() {
        // Five rounds of 20 ms of virtual main-looper time, each followed by a 5 ms real sleep for
        // other threads, then a final idle that runs whatever is due now.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void until(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds of wall-clock time; each failed check costs one pump(), at
        // least 25 ms of real sleep.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pump();
        }
    }

    protected static WorkspaceState workspace() throws Exception {
        // Loads from the files directory on every call, so the result is what the app has written,
        // not an object it holds in memory.
        return new StateStore(context().getFilesDir()).load();
    }

    /** Every shown window's root: the activity's and the dialogs' on top of it. */
    protected static List<View> roots(android.app.Activity activity) {
        List<View> roots = new ArrayList<>();
        // The activity's root comes first, then each dialog still showing, so searches that run
        // from the end of this list look at dialogs before the activity.
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    protected static TextView find(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree. A TextView matches on its exact text
        // or its content description; children are tried last to first, so the one drawn on top
        // wins.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof TextView && text.equals(String.valueOf(root.getContentDescription()))) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int index = ((ViewGroup) root).getChildCount() - 1; index >= 0; index--) {
                TextView found = find(((ViewGroup) root).getChildAt(index), text);
                if (found != null) return found;
            }
        return null;
    }

    protected static TextView find(android.app.Activity activity, String text) {
        List<View> roots = roots(activity);
        // Roots are tried from last to first, so a dialog's text is found before the same text on
        // the activity.
        for (int index = roots.size() - 1; index >= 0; index--) {
            TextView found = find(roots.get(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether some text on screen holds this fragment. */
    protected static boolean shows(android.app.Activity activity, String fragment) {
        for (View root : roots(activity)) if (holds(root, fragment)) return true;
        return false;
    }

    private static boolean holds(View view, String fragment) {
        // Unlike find, this matches part of the text, ignores content descriptions and only
        // reports whether any match exists.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(fragment)) return true;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                if (holds(((ViewGroup) view).getChildAt(index), fragment)) return true;
        return false;
    }

    /** Taps the control described for accessibility by these words. */
    protected static void tapDescribed(android.app.Activity activity, String description) {
        List<View> found = new ArrayList<>();
        // findViewsWithText appends matches root by root, so the last match, from the last root,
        // is the one clicked.
        for (View root : roots(activity)) root.findViewsWithText((java.util.ArrayList<View>) found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull("nothing is described as " + description, found.isEmpty() ? null : found.get(0));
        found.get(found.size() - 1).performClick();
        pump();
    }

    /** Adds an account from the header's account switcher, which then shows it. */
    protected static void addAccount(android.app.Activity activity, String current, String name) {
        // current is the text the account switcher shows for the active account; tapping it opens
        // the menu holding the add entry.
        tap(activity, current);
        tap(activity, "添加账号");
        type(activity, "账号名称", name);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into the field that shows this hint, on the topmost window first. */
    protected static void type(android.app.Activity activity, String hint, String text) {
        input(activity, hint).setText(text);
        pump();
    }

    /**
     * Fails the test when no window has a field whose hint equals the text exactly; the return
     * after fail is never reached.
     */
    protected static android.widget.EditText input(android.app.Activity activity, String hint) {
        List<View> roots = roots(activity);
        for (int index = roots.size() - 1; index >= 0; index--) {
            android.widget.EditText field = field(roots.get(index), hint);
            if (field != null) return field;
        }
        fail("no field " + hint);
        return null;
    }

    private static android.widget.EditText field(View root, String hint) {
        if (root instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) root).getHint())))
            return (android.widget.EditText) root;
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                android.widget.EditText found = field(((ViewGroup) root).getChildAt(index), hint);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view that shows this text (or its clickable row), on the topmost window first. */
    protected static void tap(android.app.Activity activity, String text) {
        TextView view = find(activity, text);
        assertNotNull("nothing on screen says " + text, view);
        View target = view;
        // Climbs from the matched text to the nearest clickable ancestor, but stops at a direct
        // child of a ListView; for example a TextView inside a list row climbs to the row itself.
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof ListView))
            target = (View) target.getParent();
        // A list row goes through performItemClick with its position and id, so the list's item
        // click listener runs; performClick on the row would not reach it.
        if (target.getParent() instanceof ListView) {
            ListView list = (ListView) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else target.performClick();
        pump();
    }

    /** Picks a row of the newest list dialog by its words. */
    protected static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertNotNull("the newest dialog has no list", list);
        // Rows are matched by the exact String.valueOf of each adapter item, and the first match
        // wins.
        for (int index = 0; index < list.getAdapter().getCount(); index++) {
            if (String.valueOf(list.getAdapter().getItem(index)).equals(item)) {
                shadowOf(dialog).clickOnItem(index);
                pump();
                return;
            }
        }
        fail("no row " + item);
    }

    /** Picks a position in the n-th drop-down list of the newest dialog. */
    protected static void select(int spinner, int position) {
        List<View> found = new ArrayList<>();
        // Drop-downs are counted in tree order, so select(1, 3) sets the fourth entry of the
        // second drop-down.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.Spinner.class, found);
        ((android.widget.Spinner) found.get(spinner)).setSelection(position);
        pump();
    }

    /** The first text field of the newest dialog. */
    protected static android.widget.EditText dialogField() {
        List<View> found = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class, found);
        return (android.widget.EditText) found.get(0);
    }

    protected static void collect(View view, Class<?> type, List<View> found) {
        // Depth-first in child order, a view before its children; select and dialogField rely on
        // that order in found.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), type, found);
    }

    protected static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        pump();
    }

    protected WebView currentWeb() {
        return currentWeb(controller.get());
    }

    protected static WebView currentWeb(MainActivity activity) {
        WebView shown = null;
        for (View root : roots(activity)) shown = shown != null ? shown : visibleWeb(root);
        return shown;
    }

    private static WebView visibleWeb(View view) {
        // Alpha must be exactly 1, so a WebView that is visible but faded does not count as shown.
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                WebView found = visibleWeb(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        return null;
    }

    /** What a page's file input asks of the chooser: several files of these types. */
    protected static android.webkit.WebChromeClient.FileChooserParams multipleFiles(String... accept) {
        // Open-multiple mode with the accept strings passed through as given; title, file name
        // hint and intent are all null.
        return new android.webkit.WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Plays the page: waits for a script that holds this text and answers it with what the page returns. */
    protected static String answer(WebView web, String fragment, Object value) {
        // Waits until the page shadow has been asked a script containing the fragment, then
        // answers it. A JSONObject goes as a quoted JSON string, so {"a":1} becomes "{\"a\":1}",
        // while other values go as String.valueOf, so 3 stays 3.
        ShadowHostWebView page = Shadow.extract(web);
        until("the page to be asked " + fragment, () -> page.asked(fragment));
        String json = value instanceof JSONObject ? JSONObject.quote(value.toString()) : String.valueOf(value);
        String script = page.answer(fragment, json);
        pump();
        return script;
    }
}
