package com.brirorio.novafiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Drives the app as a user does, through the start's launch, on a storage folder emptied before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** One storage folder for the whole run, as on a device: the FileProvider keeps the paths it first saw. */
    private static File storage;
    protected File home;
    protected ActivityController<? extends Activity> controller;
    protected Activity app;

    @Before
    public void makeStorage() throws IOException {
        if (storage == null) storage = new File(Files.createTempDirectory("novafiles").toFile(), "storage");
        if (storage.exists()) Files.walk(storage.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        home = storage;
        home.mkdirs();
    }

    @After
    public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected void start(boolean allFilesAccess) throws Exception {
        controller = Start.launch(home, allFilesAccess);
        app = controller.get();
    }

    protected File dir(String path) {
        File dir = new File(home, path);
        dir.mkdirs();
        return dir;
    }

    protected File file(String path, String content) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Waits until the listing has loaded and every folder size is in. */
    protected void settle() {
        Start.idleUntil(() -> Start.loaded(app));
    }

    /** Waits until the app's worker threads are idle, then until what they handed back has run. */
    protected void finishWork() {
        ThreadPoolExecutor io = (ThreadPoolExecutor) Start.field(app, "io");
        Start.idleUntil(() -> io.getActiveCount() == 0 && io.getQueue().isEmpty());
        settle();
    }

    protected String text(String field) {
        return ((TextView) Start.view(app, field)).getText().toString();
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : Start.rows(app)) names.add(row.split(" \\| ")[0]);
        return names;
    }

    protected String row(String name) {
        return Start.rows(app).get(Start.position(app, name));
    }

    /** Clicks what shows this text: the first such view, in the open dialog or else the activity, that handles clicks itself or through a parent. */
    protected void click(String text) {
        Dialog dialog = Start.dialog();
        View target = dialog == null ? null : clickable(dialog.getWindow().getDecorView(), text);
        if (target == null) target = clickable(app.getWindow().getDecorView(), text);
        assertNotNull("Nothing to click shows " + text, target);
        target.performClick();
        Start.idleUntil(() -> true);
    }

    private View clickable(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View handler = view; handler != null; handler = handler.getParent() instanceof View ? (View) handler.getParent() : null) {
                if (handler.hasOnClickListeners()) return handler;
            }
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected void tap(String name) {
        Start.tap(app, name);
    }

    protected void longPress(String name) {
        ListView list = (ListView) Start.view(app, "listView");
        int position = Start.position(app, name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** Opens the header's menu and returns its titles. */
    protected List<String> menuTitles() {
        click("\u22ee");
        List<String> titles = new ArrayList<>();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) titles.add(menu.getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    protected void menu(String title) {
        assertTrue(title + " is not offered", menuTitles().contains(title));
        pick(title);
    }

    /** Picks an item of the popup menu that is open. */
    protected void pick(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.equals(item.getTitle().toString())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        Start.idleUntil(() -> true);
    }

    /** The views of a type in the open dialog, in layout order. */
    protected <T extends View> List<T> inDialog(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(Start.dialog().getWindow().getDecorView(), type, found);
        return found;
    }

    private <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (!(view instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** Types into the open dialog's text fields in turn. */
    protected void type(String... texts) {
        List<EditText> fields = inDialog(EditText.class);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
    }

    protected String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A long press on the list while it has no rows. */
    protected void pressEmptyList() {
        View list = Start.view(app, "listView");
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    protected String dialogText() {
        return Start.dialogText();
    }

    /** The latest toast since the last call. */
    protected String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }
}
