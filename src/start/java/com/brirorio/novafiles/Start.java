package com.brirorio.novafiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: Android's part, played by Robolectric (the host). It launches the activity that the
 * manifest's launcher intent names, on a folder that stands for the device's storage, with All
 * files access granted or not as a user would in Settings. Once the listing has loaded it prints
 * what the screen shows and saves a screenshot.
 * Arguments: storage folder, "granted" or "denied", screenshot file, and optionally a path of
 * folder rows to tap in turn from the first listing, such as "Documents/Notes".
 */
public class Start {
    private static final long WAIT_MILLIS = 15000;

    public static void main(String[] args) {
        System.setProperty("start.storage", args[0]);
        System.setProperty("start.access", args[1]);
        System.setProperty("start.screenshot", args[2]);
        System.setProperty("start.open", args.length > 3 ? args[3] : "");
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox; not a test, and the test command does not run it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            File storage = new File(System.getProperty("start.storage")).getAbsoluteFile();
            storage.mkdirs();
            Activity activity = launch(storage, "granted".equals(System.getProperty("start.access"))).get();
            for (String name : System.getProperty("start.open").split("/")) {
                if (name.isEmpty()) continue;
                tap(activity, name);
                idleUntil(() -> loaded(activity));
            }
            System.out.print(screen(activity));
            File png = new File(System.getProperty("start.screenshot"));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }
    }

    /** Starts the app from its launcher intent and waits until the first listing has loaded. */
    public static ActivityController<? extends Activity> launch(File storage, boolean allFilesAccess) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        ShadowStatFs.registerStats(storage, blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()), blocks(storage.getUsableSpace()));
        setAllFilesAccess(allFilesAccess);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        idleUntil(() -> loaded(controller.get()));
        return controller;
    }

    /** The "All files access" switch in Settings: it sets the app's MANAGE_EXTERNAL_STORAGE app op. */
    public static void setAllFilesAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Runs the main looper, letting the app's worker threads post back, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** The listing is shown, nothing is busy and no folder row is still waiting for its size. */
    public static boolean loaded(Activity activity) {
        if (view(activity, "busy").getVisibility() == View.VISIBLE) return false;
        if (((TextView) view(activity, "statusText")).getText().toString().startsWith("Loading")) return false;
        for (String row : rows(activity)) {
            if (row.endsWith("| ...")) return false;
        }
        return true;
    }

    /** Each list row as "name | detail line | size". */
    public static List<String> rows(Activity activity) {
        ListView list = (ListView) view(activity, "listView");
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.join(" | ", texts(adapter.getView(i, null, list), false)));
        return rows;
    }

    /** The position of the list row of that name. */
    public static int position(Activity activity, String name) {
        List<String> rows = rows(activity);
        for (int position = 0; position < rows.size(); position++) {
            if (rows.get(position).startsWith(name + " | ")) return position;
        }
        throw new AssertionError("No row " + name + " in " + rows);
    }

    /** Taps the list row of that name. */
    public static void tap(Activity activity, String name) {
        ListView list = (ListView) view(activity, "listView");
        int position = position(activity, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The visible texts under a view, in layout order; with marked, bold ones (a selected tab or crumb) in brackets. */
    public static List<String> texts(View view, boolean marked) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean bold = text.getTypeface() == Typeface.DEFAULT_BOLD;
            if (text.getText().length() > 0) texts.add(bold && marked ? "[" + text.getText() + "]" : text.getText().toString());
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i), marked));
        }
        return texts;
    }

    /** One of MainActivity's views, by its field name. */
    public static View view(Activity activity, String name) {
        return (View) field(activity, name);
    }

    /** One of MainActivity's fields, by its name. */
    public static Object field(Activity activity, String name) {
        try {
            Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** The latest dialog while it is showing, else null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity != null) {
            out.append("Title: ").append(((TextView) view(activity, "titleText")).getText()).append('\n');
            out.append("Subtitle: ").append(((TextView) view(activity, "subtitleText")).getText()).append('\n');
            out.append("Tabs: ").append(String.join("  ", texts(view(activity, "tabRow"), true))).append('\n');
            out.append("Crumbs: ").append(String.join(" > ", texts(view(activity, "crumbRow"), true))).append('\n');
            out.append("Status: ").append(((TextView) view(activity, "statusText")).getText()).append('\n');
            List<String> bar = texts(view(activity, "actionScroll"), false);
            if (!bar.isEmpty()) out.append("Action bar: ").append(String.join("  ", bar)).append('\n');
            for (String row : rows(activity)) out.append("  ").append(row).append('\n');
            List<String> preview = texts(view(activity, "previewPanel"), false);
            if (!preview.isEmpty()) out.append("Preview: ").append(String.join(" | ", preview)).append('\n');
        }
        if (dialog() != null) out.append("Dialog: ").append(dialogText()).append('\n');
        return out.toString();
    }

    /** The texts of the open dialog, joined by " | "; empty when none is open. */
    public static String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : String.join(" | ", texts(dialog.getWindow().getDecorView(), false));
    }

    /** The activity's window laid out at screen size, with an open dialog drawn over it. */
    static Bitmap screenshot(Activity activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, width, height);
        Dialog dialog = dialog();
        if (dialog != null) {
            canvas.drawColor(Color.argb(110, 0, 0, 0));
            View decor = dialog.getWindow().getDecorView();
            int dialogWidth = width * 9 / 10;
            decor.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            canvas.translate((width - dialogWidth) / 2f, (height - decor.getMeasuredHeight()) / 2f);
            draw(decor, canvas, dialogWidth, decor.getMeasuredHeight());
        }
        return bitmap;
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
    }
}
