package com.brirorio.novafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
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
        assertEquals(List.of("alpha", "Zeta", "A.txt", "b.txt", ".a"), names());

        tap("alpha");
        settle();
        assertEquals(new File(home, "alpha").getAbsolutePath(), text("titleText"));
        assertEquals(List.of("inner"), names());

        app.onBackPressed();
        settle();
        assertEquals(home.getAbsolutePath(), text("titleText"));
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
        assertEquals(List.of("Internal", "a", "[b]"), Start.texts(Start.view(app, "crumbRow"), true));

        click("a");
        settle();
        assertEquals(new File(home, "a").getAbsolutePath(), text("titleText"));
        assertEquals(List.of("Internal", "[a]"), Start.texts(Start.view(app, "crumbRow"), true));
    }
}
