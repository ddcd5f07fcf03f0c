/*
 * Tests that drive the launched app the way a user does, on the storage folder AppHarness empties
 * before each test. Each test builds its files before start, so the first listing already sees
 * them. It then taps rows, long-presses, picks menu items and clicks dialog buttons, and checks
 * the screen texts, tabs, toasts, started intents and the files on disk. settle follows each
 * navigation because listings and folder sizes arrive from worker threads.
 */
package com.brirorio.novafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** One test a job of the app, each through the launched activity as a user drives it. */
public class JobsTest extends AppHarness {
    @Test
    public void browseSortsRowsOpensFoldersAndGoesBackToHome() throws Exception {
        dir("Zeta");
        dir("alpha/inner");
        file("b.txt", "b");
        file("A.txt", "a");
        file(".a", "hidden");
        start(true);
        assertEquals(home.getAbsolutePath(), text("titleText"));
        assertTrue(text("subtitleText"), text("subtitleText").matches("Free .+ of .+ \\| 5 items"));
        // Folders come before files, and names compare without regard to case, so alpha sorts
        // before Zeta. The dot-file comes last, yet the subtitle's count of 5 still includes it.
        assertEquals(List.of("alpha", "Zeta", "A.txt", "b.txt", ".a"), names());

        tap("alpha");
        settle();
        assertEquals(new File(home, "alpha").getAbsolutePath(), text("titleText"));
        assertEquals(List.of("inner"), names());

        app.onBackPressed();
        settle();
        assertEquals(home.getAbsolutePath(), text("titleText"));
        // The ‹ control at the home folder only toasts and stays put.
        click("\u2039");
        assertEquals("Already at top", toast());
    }

    @Test
    public void breadcrumbsShowThePathAndOpenTheTappedFolder() throws Exception {
        dir("a/b");
        start(true);
        tap("a");
        settle();
        tap("b");
        settle();
        // With marked true, bold texts are bracketed, so [b] is the current crumb; the home crumb
        // reads Internal.
        assertEquals(List.of("Internal", "a", "[b]"), Start.texts(Start.view(app, "crumbRow"), true));

        // Folder b is empty, so the only visible view showing "a" is its crumb.
        click("a");
        settle();
        assertEquals(new File(home, "a").getAbsolutePath(), text("titleText"));
        assertEquals(List.of("Internal", "[a]"), Start.texts(Start.view(app, "crumbRow"), true));
    }

    @Test
    public void folderRowsShowSizeAndCountsOnceScanned() throws Exception {
        file("docs/a.txt", "12345");
        file("docs/sub/b.txt", "123");
        start(true);
        // docs holds 5 bytes in a.txt and 3 in sub/b.txt, so the scan reports 5 + 3 = 8 B, 2 files
        // and 1 folder, counted through subfolders. The size column repeats 8 B.
        assertTrue(row("docs"), row("docs").startsWith("docs | 8 B | 2 files | 1 folders | "));
        assertTrue(row("docs").endsWith(" | 8 B"));
    }

    @Test
    public void tappingAFileShowsItsPreviewAndOffersAppsToOpenIt() throws Exception {
        File photo = new File(home, "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start(true);
        tap("photo.png");
        ImageView thumbnail = (ImageView) Start.view(app, "previewImage");
        // Waits until the thumbnail's drawable was not created from a resource id, which shows
        // that one built from the file has replaced it.
        Start.idleUntil(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1);
        List<String> preview = Start.texts(Start.view(app, "previewPanel"), false);
        assertEquals("photo.png", preview.get(0));
        // The detail line starts with the PNG's exact byte length, then its kind.
        assertTrue(preview.get(1), preview.get(1).startsWith(photo.length() + " B | Image | "));

        // The same tap also starts a chooser that wraps ACTION_VIEW on a content URI of the app's
        // FileProvider, not a file path.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.brirorio.novafiles.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void longPressAndSelectAllSelectRowsAndClearDropsThem() throws Exception {
        file("a.txt", "a");
        file("b.txt", "b");
        file("c.txt", "c");
        start(true);
        longPress("a.txt");
        longPress("c.txt");
        // Each long press adds a row to the selection rather than replacing it.
        assertEquals("2 selected", text("statusText"));
        // The action bar's texts in layout order: the count label, then its four actions.
        assertEquals(List.of("2 selected", "Copy", "Move", "Delete", "Clear"), Start.texts(Start.view(app, "actionScroll"), false));

        // Select all covers all three rows, not only the two already picked.
        menu("Select all");
        assertEquals("3 selected", text("statusText"));
        click("Clear");
        assertEquals("Selection cleared", text("statusText"));
        assertEquals(View.GONE, Start.view(app, "actionScroll").getVisibility());
    }

    @Test
    public void copiedItemsArePastedInAnotherFolderUnderFreeNames() throws Exception {
        file("a.txt", "new");
        file("pics/p.jpg", "jpg");
        file("dest/a.txt", "old");
        start(true);
        longPress("a.txt");
        longPress("pics");
        click("Copy");
        tap("dest");
        settle();
        // The copy stays pending while the user opens dest, where the bar then offers Paste here.
        click("Paste here");
        settle();
        // dest already had a.txt, so the copy gets the free name a (1).txt. The space (32) sorts
        // before the dot (46), which puts a (1).txt ahead of a.txt. pics comes first because
        // folders lead.
        assertEquals(List.of("pics", "a (1).txt", "a.txt"), names());
        assertEquals("new", read(new File(home, "dest/a (1).txt")));
        assertEquals("jpg", read(new File(home, "dest/pics/p.jpg")));
        assertTrue(new File(home, "a.txt").exists());
    }

    @Test
    public void movedItemsLeaveTheirFolder() throws Exception {
        file("a.txt", "a");
        dir("dest");
        start(true);
        longPress("a.txt");
        click("Move");
        tap("dest");
        settle();
        click("Move here");
        settle();
        // The listing is now dest's, where the moved file sits.
        assertEquals(List.of("a.txt"), names());
        assertFalse(new File(home, "a.txt").exists());
    }

    @Test
    public void renameSelectedRenamesOnDisk() throws Exception {
        file("old.txt", "x");
        start(true);
        longPress("old.txt");
        menu("Rename selected");
        // type fills the rename dialog's first text field.
        type("new.txt");
        click("Rename");
        settle();
        assertEquals(List.of("new.txt"), names());
        assertFalse(new File(home, "old.txt").exists());
    }

    @Test
    public void deleteMovesItemsIntoTheTrashAfterConfirming() throws Exception {
        file("a.txt", "a");
        start(true);
        longPress("a.txt");
        click("Delete");
        // The dialog's title and message, joined by " | ".
        assertTrue(dialogText(), dialogText().startsWith("Delete | Move a.txt to Pure File Trash?"));
        click("Trash");
        settle();
        // The trash folder is made at the storage root and is the only row left.
        assertEquals(List.of(".PxlFilesTrash"), names());
        String[] trashed = new File(home, ".PxlFilesTrash").list();
        assertEquals(1, trashed.length);
        // A trashed file is named with digits, an underscore, then its original name.
        assertTrue(trashed[0], trashed[0].matches("\\d+_a\\.txt"));
    }

    @Test
    public void newFolderIsCreatedAndListed() throws Exception {
        start(true);
        menu("New folder");
        type("Photos");
        click("Create");
        settle();
        // toast also clears the toast, so later calls see only new ones.
        assertEquals("Folder created", toast());
        assertEquals(List.of("Photos"), names());
        assertTrue(new File(home, "Photos").isDirectory());
    }

    @Test
    public void tabsOpenSwitchAndClose() throws Exception {
        dir("music");
        start(true);
        menu("New tab");
        settle();
        // New tab and Root tab leave three tabs: two on home and one on "/".
        menu("Root tab");
        settle();
        assertEquals("/", text("titleText"));
        click("1 Internal");
        settle();
        assertEquals(home.getAbsolutePath(), text("titleText"));
        longPress("music");
        menu("Tab from selection");
        settle();
        // Tab from selection opens music as tab 4 and makes it current.
        assertEquals(List.of("1 Internal", "2 Internal", "3 Root", "[4 music]"), Start.texts(Start.view(app, "tabRow"), true));
        menu("Close current tab");
        settle();
        // Closing tab 4 makes tab 3 current, and its title is "/".
        assertEquals(List.of("1 Internal", "2 Internal", "[3 Root]"), Start.texts(Start.view(app, "tabRow"), true));
        assertEquals("/", text("titleText"));
    }

    @Test
    public void searchOpensATabOfMatchesThatBackCloses() throws Exception {
        file("notes/Report.txt", "r");
        file("report.pdf", "p");
        file("other.txt", "o");
        start(true);
        menu("Search");
        type("report");
        click("Search");
        settle();
        assertEquals(List.of("1 Internal", "[2 Search report]"), Start.texts(Start.view(app, "tabRow"), true));
        // Matches come from subfolders too and ignore case; other.txt does not match.
        assertEquals(List.of("report.pdf", "Report.txt"), names());
        // A result row's detail line names the folder that holds the file.
        assertTrue(row("Report.txt"), row("Report.txt").contains(" | Document | " + new File(home, "notes")));

        tap("Report.txt");
        // Opening the result's folder adds a third tab on notes.
        click("Folder tab");
        settle();
        assertEquals(new File(home, "notes").getAbsolutePath(), text("titleText"));
        click("2 Search report");
        settle();
        // Back on the search tab closes it, so the notes tab is renumbered 2 and becomes current.
        app.onBackPressed();
        settle();
        assertEquals(List.of("1 Internal", "[2 notes]"), Start.texts(Start.view(app, "tabRow"), true));
    }

    @Test
    public void goToOpensACommonFolder() throws Exception {
        start(true);
        menu("Go to...");
        AlertDialog dialog = (AlertDialog) Start.dialog();
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(list.getAdapter().getItem(i).toString());
        assertEquals(List.of("Device root", "Internal storage", "Downloads", "Pictures", "Movies", "Music", "Documents", "Trash"), labels);
        // Picks by position with no view: index 2 is Downloads.
        list.performItemClick(null, 2, 2);
        settle();
        // Downloads lies under home because Start.launch pointed the shadowed public storage
        // there.
        assertEquals(new File(home, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), text("titleText"));
    }

    @Test
    public void detailsShowTheDetailLineAndPath() throws Exception {
        File file = file("a.txt", "abc");
        start(true);
        longPress("a.txt");
        menu("Details");
        // The .+ covers the varying rest of the detail line. A blank line and the full path
        // follow, then the OK button.
        assertTrue(dialogText(), dialogText().matches("a\\.txt \\| 3 B \\| Document \\| .+\n\nPath:\n" + file + " \\| OK"));
    }

    @Test
    public void duplicateCleanerTrashesAllButTheNewestCopy() throws Exception {
        File older = file("a/copy.txt", "same");
        // older is backdated by a minute, so modification time decides which copy counts as
        // newest.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = file("b/copy.txt", "same");
        file("c.txt", "diff");
        start(true);
        menu("Duplicate cleaner");
        click("Scan");
        settle();
        // c.txt is also 4 bytes but differs in content, so only the two "same" files form a group.
        // Keeping one of them recovers 4 B.
        assertTrue(dialogText(), dialogText().startsWith("Duplicates found | Potential recovery: 4 B\nGroups: 1\n"));
        // The group reads size x count, then lists the newest path before the older one.
        assertTrue(dialogText().contains("4 B x 2\n" + newer + "\n" + older));
        click("Trash copies");
        click("Clean");
        settle();
        assertTrue(newer.exists());
        assertFalse(older.exists());
        // The removed copy goes to the trash under a name ending in its own.
        assertTrue(new File(home, ".PxlFilesTrash").list()[0].endsWith("_copy.txt"));
    }

    @Test
    public void longPressOnAnEmptyFolderOffersTheWaitingPaste() throws Exception {
        file("a.txt", "a");
        dir("empty");
        start(true);
        longPress("a.txt");
        click("Copy");
        tap("empty");
        settle();
        // The folder has no rows, so no item listener can be called. Instead a real touch is held
        // past the long-press timeout, and the popup that opens offers the pending paste.
        pressEmptyList();
        pick("Paste here");
        settle();
        assertEquals(List.of("a.txt"), names());
    }

    @Test
    public void withoutAllFilesAccessTheAppAsksAndReloadsOnceGranted() throws Exception {
        file("docs/a.txt", "abc");
        start(false);
        // Without All files access the app asks on launch.
        assertTrue(dialogText(), dialogText().startsWith("Storage access required | "));
        click("Grant access");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The Settings screen is opened for this app's package.
        assertEquals("package:com.brirorio.novafiles", settings.getDataString());
        // Without access, folder sizes cannot be scanned, so the size column reads Access.
        assertTrue(row("docs"), row("docs").endsWith("| Access"));

        Start.setAllFilesAccess(true);
        // Pausing and resuming stands for returning from Settings; the reload then scans docs to 3
        // B.
        controller.pause().resume();
        settle();
        assertTrue(row("docs"), row("docs").endsWith("| 3 B"));
    }

    @Test
    public void consentLetsTheBannerInAndPrivacyChoicesShowTheForm() throws Exception {
        start(true);
        FrameLayout ads = (FrameLayout) Start.view(app, "adContainer");
        // The banner is added later, so this waits until the container holds one child.
        Start.idleUntil(() -> ads.getChildCount() == 1);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ads.getVisibility());
        menu("Privacy choices");
        assertTrue(dialogText(), dialogText().startsWith("Privacy choices | "));
    }

    @Test
    public void studioLineOpensTheStudioSite() throws Exception {
        start(true);
        // The studio line is clickable and opens its https address with ACTION_VIEW.
        click("studio.example");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://studio.example", intent.getDataString());
    }
}
