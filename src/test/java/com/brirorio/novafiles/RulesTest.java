/*
 * Tests the file manager's rules by driving the launched activity through its own widgets and
 * checking the toasts, status and title text, listings and the files on disk that result. Each
 * test first builds files under home, then starts the activity and acts through long-presses,
 * taps, menu picks and dialog buttons. settle and finishWork are called between steps so that
 * queued work can finish. Several tests open another folder, or press back, before a running job
 * has ended, so the order of their calls is part of what they check. The search helper runs one
 * search dialog and backs out so the next call starts again from home.
 */
package com.brirorio.novafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The rules that the jobs rest on, each through the launched activity. */
public class RulesTest extends AppHarness {
    @Test
    public void copiesTakeFreeNamesNeverGoIntoThemselvesAndCanBeCancelled() throws Exception {
        // Pasting .nomedia into its own folder must give the copy the next free name, .nomedia
        // (1), and the folder a stays listed first.
        file(".nomedia", "");
        dir("a/b");
        start(true);
        longPress(".nomedia");
        click("Copy");
        click("Paste here");
        settle();
        assertEquals(List.of("a", ".nomedia", ".nomedia (1)"), names());

        longPress("a");
        click("Copy");
        // The tester opens a and then b before pasting, so the paste would put the copied folder a
        // inside itself; no a/b/a may appear on disk.
        tap("a");
        settle();
        tap("b");
        settle();
        click("Paste here");
        assertEquals("Cannot copy a folder into itself", toast());
        assertFalse(new File(home, "a/b/a").exists());
        // Cancelling the pending copy must also remove Paste here from the menu.
        menu("Cancel copy");
        assertEquals("Operation cancelled", text("statusText"));
        assertFalse(menuTitles().contains("Paste here"));
    }

    @Test
    public void aPasteLandsInTheFolderItStartedInWhenAnotherOpens() throws Exception {
        file("big.bin", "");
        // The file is 32 << 20 = 33554432 bytes, so the copy takes long enough for sub to open
        // while the paste started in dest.
        Files.write(new File(home, "big.bin").toPath(), new byte[32 << 20]);
        file("small.txt", "s");
        dir("dest/sub");
        start(true);
        longPress("big.bin");
        longPress("small.txt");
        click("Copy");
        tap("dest");
        settle();
        click("Paste here");
        tap("sub");
        finishWork();
        assertTrue(new File(home, "dest/small.txt").exists());
        // The paste must keep the folder it started in: small.txt goes to dest and sub stays
        // empty.
        assertEquals(List.of(), List.of(new File(home, "dest/sub").list()));
    }

    @Test
    public void aListingThatEndsAfterAnotherFolderOpensIsDropped() throws Exception {
        // 3000 entries make the listing of many slow enough for back to come first; the late
        // result must not replace home's listing.
        for (int i = 0; i < 3000; i++) file("many/" + i + ".txt", "");
        file("x.txt", "x");
        start(true);
        tap("many");
        app.onBackPressed();
        finishWork();
        assertEquals(home.getAbsolutePath(), text("titleText"));
        assertEquals(List.of("many", "x.txt"), names());

        // A search that ends after back has been pressed must be dropped in the same way.
        menu("Search");
        click("Search");
        app.onBackPressed();
        finishWork();
        assertEquals(List.of("many", "x.txt"), names());
    }

    @Test
    public void aMoveIntoTheSameFolderIsRefused() throws Exception {
        file("a.txt", "a");
        start(true);
        longPress("a.txt");
        click("Move");
        click("Move here");
        assertEquals("Move needs a different destination folder.", text("statusText"));
        assertEquals(List.of("a.txt"), names());
    }

    @Test
    public void emptyNamesSeparatorsAndTakenNamesAreRefused() throws Exception {
        file("a.txt", "a");
        file("b.txt", "b");
        start(true);
        // The rejected names are a blank, a forward slash and a backslash, each tried for both New
        // folder and Rename.
        for (String name : new String[]{" ", "x/y", "x\\y"}) {
            menu("New folder");
            type(name);
            click("Create");
            assertEquals("Invalid name", toast());
            longPress("a.txt");
            menu("Rename selected");
            type(name);
            click("Rename");
            assertEquals("Invalid name", toast());
            longPress("a.txt");
        }
        // Taking the name of an existing file is refused for a new folder just as it is for a
        // rename.
        menu("New folder");
        type("b.txt");
        click("Create");
        assertEquals("An item already has this name", toast());
        longPress("a.txt");
        menu("Rename selected");
        type("b.txt");
        click("Rename");
        assertEquals("An item already has this name", toast());
        assertEquals(List.of("a.txt", "b.txt"), names());
    }

    @Test
    public void homeAndTheTrashCannotBeDeleted() throws Exception {
        // The trash folder is created under home, and deleting it must be refused.
        dir(".PxlFilesTrash");
        start(true);
        longPress(".PxlFilesTrash");
        click("Delete");
        assertEquals("This location cannot be deleted", toast());
        click("Clear");
        // Parent climbs above home, where the storage entry is long-pressed; the last assertion
        // checks home survives.
        menu("Parent");
        settle();
        longPress("storage");
        menu("Delete selected");
        assertEquals("This location cannot be deleted", toast());
        assertTrue(home.isDirectory());
    }

    @Test
    public void itemsInTheTrashAreDeletedForever() throws Exception {
        file(".PxlFilesTrash/1_a.txt", "a");
        start(true);
        tap(".PxlFilesTrash");
        settle();
        tap("1_a.txt");
        menu("Delete selected forever");
        // dialogText is matched as the title, then " | ", then the message.
        assertTrue(dialogText(), dialogText().startsWith("Delete | Permanently delete 1_a.txt?"));
        click("Delete");
        settle();
        assertEquals(List.of(), names());
        // The check on disk shows the file is gone from the trash folder, not just from the
        // listing.
        assertEquals(0, new File(home, ".PxlFilesTrash").list().length);
    }

    @Test
    public void deletingTrashedAndOtherItemsTogetherWarnsThatTrashedOnesGoForever() throws Exception {
        file(".PxlFilesTrash/1_a.txt", "a");
        file("a.txt", "a");
        start(true);
        // Searching "a" from home finds both the trashed 1_a.txt and a.txt, so the selection mixes
        // trashed and untrashed items.
        menu("Search");
        type("a");
        click("Search");
        settle();
        longPress("1_a.txt");
        longPress("a.txt");
        click("Delete");
        assertTrue(dialogText(), dialogText().startsWith("Delete | Delete 2 items? Items already in the Trash are deleted forever."));
    }

    @Test
    public void searchFiltersByNameTypeDateAndSize() throws Exception {
        file("Photo.JPG", "jpg");
        file("photo.txt", "txt");
        // 10 × 86400000 ms is ten days back, outside the 7 days filter.
        file("old.txt", "old").setLastModified(System.currentTimeMillis() - 10L * 86400000L);
        // one.bin is exactly 1 MiB and two.bin 2 MiB, so a bound of 1,5 MB splits them.
        file("one.bin", "x".repeat(1024 * 1024));
        file("two.bin", "x".repeat(2 * 1024 * 1024));
        start(true);
        // Name matching ignores case, and results sort without regard to case, so Photo.JPG
        // precedes photo.txt.
        assertEquals(List.of("Photo.JPG", "photo.txt"), search("PHOTO", "All", "Any date", "", ""));
        assertEquals(List.of("Photo.JPG"), search("", "Images", "Any date", "", ""));
        assertEquals(List.of("one.bin", "Photo.JPG", "photo.txt", "two.bin"), search("", "All", "7 days", "", ""));
        // A minimum of 1,5 keeps only two.bin; the maximum below keeps every file of up to 1 MiB,
        // including the small text files.
        assertEquals(List.of("two.bin"), search("", "All", "Any date", "1,5", ""));
        assertEquals(List.of("old.txt", "one.bin", "Photo.JPG", "photo.txt"), search("", "All", "Any date", "", "1,5"));
    }

    private List<String> search(String name, String type, String date, String minMb, String maxMb) {
        menu("Search");
        type(name, minMb, maxMb);
        // Each spinner is scanned for either label, so one pass sets both the type and the date
        // filter; a spinner with no matching entry keeps its selection.
        for (Spinner spinner : inDialog(Spinner.class)) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).equals(type) || spinner.getItemAtPosition(i).equals(date)) spinner.setSelection(i);
            }
        }
        click("Search");
        settle();
        List<String> found = names();
        // Backing out restores home's listing before the next search.
        app.onBackPressed();
        settle();
        return found;
    }

    @Test
    public void duplicatesIgnoreEmptyFiles() throws Exception {
        // The two empty files have identical content, yet they must not be reported as duplicates.
        file("a.txt", "");
        file("b.txt", "");
        file("c.txt", "c");
        start(true);
        menu("Duplicate cleaner");
        click("Scan");
        settle();
        assertTrue(dialogText(), dialogText().startsWith("Duplicate cleaner | No strict duplicates found in this folder."));
    }

    @Test
    public void backLeavesSearchBeforeClimbingAndTheLastTabStays() throws Exception {
        file("a/x.txt", "x");
        start(true);
        // With only one tab open, closing it is not offered.
        assertFalse(menuTitles().contains("Close current tab"));
        tap("a");
        settle();
        menu("Search");
        click("Search");
        settle();
        // The first back only leaves the search, staying in a with one tab labelled [1 a].
        app.onBackPressed();
        settle();
        assertEquals(List.of("[1 a]"), Start.texts(Start.view(app, "tabRow"), true));
        assertEquals(new File(home, "a").getAbsolutePath(), text("titleText"));
        app.onBackPressed();
        settle();
        assertEquals(home.getAbsolutePath(), text("titleText"));

        // Back at home hands over to Android, which may only move the app to the background.
        app.onBackPressed();
        tap("a");
        settle();
        // After back has been handed to Android, the activity still responds, and back from a
        // returns to home.
        app.onBackPressed();
        settle();
        assertEquals(home.getAbsolutePath(), text("titleText"));
    }

    @Test
    public void theStoragePromptCanBeShownAgainFromTheMenu() throws Exception {
        start(false);
        // Later dismisses the storage prompt, leaving no dialog text.
        click("Later");
        assertEquals("", dialogText());
        menu("Storage access");
        // The menu entry must bring the storage prompt back; idleUntil waits until it shows.
        Start.idleUntil(() -> dialogText().startsWith("Storage access required"));
    }

    @Test
    public void aDeniedPermissionIsNotAskedForAgain() throws Exception {
        start(false);
        // Android 13 asks for the media permissions; the user has denied them for good.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to the Android 13 value so the result takes the media-permission path,
        // and it is restored in finally so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        try {
            app.onRequestPermissionsResult(710, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // After the denial, no further permission request may be made.
        assertNull(shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void selectionRules() throws Exception {
        file("a.txt", "a");
        dir("d");
        start(true);
        longPress("a.txt");
        // While an item is selected, tapping d adds it to the selection instead of opening it.
        tap("d");
        assertEquals("2 selected", text("statusText"));
        click("Copy");
        // While a copy is pending, starting a new selection is refused.
        longPress("a.txt");
        assertEquals("Paste or cancel first", toast());
        menu("Cancel copy");
        pressEmptyList();
        tap("d");
        settle();
        // Pressing the list of the empty folder d reports that it is empty.
        pressEmptyList();
        assertEquals("Folder is empty", toast());
    }

    @Test
    public void studioLineWithoutABrowserSaysSo() throws Exception {
        start(true);
        // With checkActivities on, Robolectric fails a start whose intent no activity resolves,
        // standing for a device without a browser.
        shadowOf(app.getApplication()).checkActivities(true);
        click("studio.example");
        assertEquals("No browser available", toast());
    }
}
