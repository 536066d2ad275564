/*
 * Drives the home screen as a user would, with the import picker, the edition chooser and the Play
 * button, and checks what the screen and the started game show afterwards. Each import test builds
 * a ZIP or installer in a temporary folder and hands it to the app through Screen.pick. It then
 * waits with Screen.await until a status starting with "●" or "Import failed" appears. The game
 * tests start VelbetroActivity and check the error-log session files it writes, or the text its
 * touch overlay produces.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Gives each test its own temporary folder, removed afterwards, for the archives and
     * installers it hands to the picker.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Taps Import and picks the file in the system picker. */
    private static void pickImport(Activity launcher, File file) {
        // The button label includes the label of the currently stored edition, so this finds the
        // Import button for whichever edition the preferences select. Screen.pick then asserts
        // that an open-document picker was started and returns the file to it.
        Screen.pick(launcher, "Import " + GameContent.label(VelbetroActivity.editionPreference(launcher)) + " ZIP or GOG installer",
                Intent.ACTION_OPEN_DOCUMENT, file);
    }

    /** Imports the file as a user does; returns the status that follows. */
    static String importFile(Activity launcher, File file) throws Exception {
        pickImport(launcher, file);
        // A finished import shows a status starting with "●" and a refused one starts with "Import
        // failed". Either ends the wait, so a failure is returned as text rather than timing out.
        return Screen.await(launcher, "●", "Import failed");
    }

    @Test public void importedZipShowsInstalledInTheChooser() throws Exception {
        Activity launcher = Screen.launch();
        assertEquals("●  Ready to race", importFile(launcher, Screen.zip(folder.newFile("c.zip"), Screen.ORIGINAL)));
        Screen.tap(launcher, "Game: Carmageddon  ›");
        // The chooser lists each edition with its install state: item 0 is the edition just
        // imported and item 1 is the other edition, which still needs an import.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals("Carmageddon — Installed", items.getItem(0));
        assertEquals("Splat Pack — Import needed", items.getItem(1));
    }

    @Test public void importGoesOnThroughARotationAndHoldsTheEdition() throws Exception {
        // Built through a controller so that this same activity can be put through a configuration
        // change later in the test.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity launcher = controller.get();
        File zip = Screen.zip(folder.newFile("c.zip"), Screen.ORIGINAL);
        synchronized (GameContent.class) { // holds the import back while the screen turns
            pickImport(launcher, zip);
            Screen.tap(launcher, "Game: Carmageddon  ›");
            // While the import is held, opening the chooser shows this refusal instead of the
            // list, which proves the import is still running when the screen turns.
            Screen.find(launcher, "Wait for the import to finish."::equals);
            Configuration portrait = new Configuration(launcher.getResources().getConfiguration());
            portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
            // configurationChange recreates the activity, so from here on the test reads the new
            // instance, which must pick up the import that is already running.
            launcher = controller.configurationChange(portrait).get();
        }
        // The extra prefix also ends the wait if the recreated screen lost track of the import and
        // shows the plain import prompt. The assertion then fails with that text instead of a
        // 30-second timeout.
        assertEquals("●  Ready to race", Screen.await(launcher, "●", "Import failed", "Import Carmageddon data"));
    }

    @Test public void zipOfTheOtherEditionFails() throws Exception {
        String status = importFile(Screen.launch(), Screen.zip(folder.newFile("s.zip"), Screen.SPLAT));
        // The ZIP holds only the other edition's files, so importing it for the selected original
        // edition is refused as incomplete.
        assertTrue(status, status.startsWith("Import failed\nCannot find complete Carmageddon DATA"));
    }

    @Test public void gogPickReachesInnoextract() throws Exception {
        File libraries = folder.newFolder("lib");
        // Links a library-named file in the temporary folder to the system binary. Pointing
        // nativeLibraryDir at that folder on the next line lets the EXE pick run a real extractor.
        Files.createSymbolicLink(new File(libraries, "libinnoextract.so").toPath(), new File("/usr/bin/innoextract").toPath());
        Screen.app().getApplicationInfo().nativeLibraryDir = libraries.getPath();
        File installer = folder.newFile("setup.exe");
        // The bytes start with "MZ", the header of a Windows executable, so the file is routed to
        // the installer path, but the rest is not a valid installer.
        Files.write(installer.toPath(), "MZ this is no installer".getBytes());
        String status = importFile(Screen.launch(), installer);
        assertTrue(status, status.startsWith("Import failed\nCannot unpack this GOG installer")
                && status.contains("Not a supported Inno Setup installer"));
    }

    @Test public void playOpensTheGameWithAnErrorSession() throws Exception {
        Context app = Screen.app();
        // Error logging has to be switched on before the game starts, or no session folder is
        // written for the checks below.
        Screen.preferences("diagnostics").edit().putBoolean("error_logging", true).commit();
        Screen.preferences("game").edit().putString("edition", "splat").commit();
        Activity launcher = Screen.launch();
        Screen.tap(launcher, "PLAY Splat Pack  ›");
        // With no data installed, Play starts no activity and only shows the import prompt.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        Screen.find(launcher, "Import Splat Pack data to begin"::equals);
        // Extracts the ZIP straight into the edition's data folder, skipping the import screens,
        // so the second tap finds the data ready.
        GameDataZip.extract(Screen.zip(folder.newFile("s.zip"), Screen.SPLAT), GameContent.directory(app.getFilesDir(), "splat"), "splat");

        Screen.tap(launcher, "PLAY Splat Pack  ›");
        Intent play = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VelbetroActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<VelbetroActivity> game = Robolectric.buildActivity(VelbetroActivity.class, play).setup();
        // Takes element 0 of the sessions array under the error-log root as the session this game
        // wrote.
        File session = ErrorLogStore.sessions(ErrorLogs.root(app))[0];
        assertTrue(Screen.read(new File(session, "metadata.json")).contains("\"Splat Pack\""));
        // The pause, stop and destroy steps produce the lifecycle entries that are read below.
        game.pause().stop().destroy();
        String lifecycle = Screen.read(new File(session, "lifecycle.log"));
        assertTrue(lifecycle, lifecycle.contains("game.start") && lifecycle.contains("game.pause"));
    }

    @Test public void touchOnGasReachesTheEngine() {
        VelbetroActivity game = Robolectric.buildActivity(VelbetroActivity.class).setup().get();
        // Idling runs the layout pass, so the overlay has a size before Screen.gas measures it.
        Screen.idle();
        TouchOverlayView overlay = Screen.view(game.getWindow().getDecorView(), TouchOverlayView.class);
        Screen.touch(overlay, MotionEvent.ACTION_DOWN, Screen.gas(overlay)[0], Screen.gas(overlay)[1]);
        // Mask 1 is the gas bit, and steering 0 shows that no steering input was sent with it.
        Screen.find(game, text -> text.startsWith("Engine stand-in") && text.endsWith("Input mask 1, steering 0"));
    }
}
