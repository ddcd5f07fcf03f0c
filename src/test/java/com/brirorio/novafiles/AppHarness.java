package com.brirorio.novafiles;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives the app as a user does, through the start's launch, on a storage folder of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File home;
    protected ActivityController<? extends Activity> controller;
    protected Activity app;

    @Before
    public void makeStorage() throws IOException {
        home = temp.newFolder("storage");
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

    protected String text(String field) {
        return ((TextView) Start.view(app, field)).getText().toString();
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : Start.rows(app)) names.add(row.split(" \\| ")[0]);
        return names;
    }

    protected String row(String name) {
        for (String row : Start.rows(app)) {
            if (row.startsWith(name + " | ")) return row;
        }
        throw new AssertionError("No row " + name + " in " + Start.rows(app));
    }

    /** A visible view showing exactly this text, in the activity or the open dialog. */
    protected View find(String text) {
        Dialog dialog = Start.dialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        if (found == null) found = find(app.getWindow().getDecorView(), text);
        assertNotNull("Nothing shows " + text, found);
        return found;
    }

    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected void click(String text) {
        find(text).performClick();
        Start.idleUntil(() -> true);
    }

    protected void tap(String name) {
        Start.tap(app, name);
    }

    protected void longPress(String name) {
        ListView list = (ListView) Start.view(app, "listView");
        int position = names().indexOf(name);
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
        int index = menuTitles().indexOf(title);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().getItem(index);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        Start.idleUntil(() -> true);
    }

    protected void type(String text) {
        typeInto(Start.dialog().getWindow().getDecorView(), text);
    }

    private boolean typeInto(View view, String text) {
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (typeInto(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected String dialogText() {
        Dialog dialog = Start.dialog();
        return dialog == null ? "" : String.join(" | ", Start.texts(dialog.getWindow().getDecorView(), false));
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
