/*
 * Checks the import rules directly, without any screen. Archive extraction must refuse unsafe,
 * duplicate or doubled paths and must merge an installer's support tree. Readiness is decided per
 * edition from the files present. GameContent.install must refuse bad input and clean up after a
 * failure. Archives come from Screen.zip, where each file entry holds its own name, so reading an
 * extracted file shows which source entry won. refusal and installRefusal turn an expected
 * IOException into its message and fail the test if nothing is thrown.
 */
package com.velbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GameDataZip, GameContent and GogInstaller: what an import accepts, refuses and leaves behind. */
public class ImportRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Extracts into a fresh folder named after the temporary ZIP, so several refusals in one test
     * never share an output folder.
     */
    private String refusal(String edition, String... names) throws IOException {
        File zip = Screen.zip(folder.newFile(), names);
        try {
            GameDataZip.extract(zip, new File(folder.getRoot(), "out-" + zip.getName()), edition);
        } catch (IOException refused) {
            return refused.getMessage();
        }
        // Reached only when extract returns normally, which means input that should have been
        // refused was accepted.
        throw new AssertionError("accepted " + Arrays.toString(names));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test public void unsafeAndDuplicatePathsAndTwoCopiesAreRefused() throws IOException {
        // Covers a parent step at the start, an absolute path, a drive-prefixed path, and a parent
        // step that climbs out after entering a folder. All four must give the same message.
        for (String unsafe : new String[] {"../DATA/GENERAL.TXT", "/DATA/GENERAL.TXT", "C:DATA/GENERAL.TXT", "DATA/../../x"})
            assertEquals(unsafe, "Invalid archive path", refusal("original", unsafe));
        // The two names differ only in case and count as one path. The message quotes the second
        // name as given.
        assertEquals("Duplicate archive path: data/general.txt",
                refusal("original", "DATA/GENERAL.TXT", "data/general.txt"));
        // Places the complete original file set twice, under A/ and B/. For 4 names this gives 8
        // entries and two complete copies, which must be refused rather than merged.
        String[] two = new String[Screen.ORIGINAL.length * 2];
        for (int i = 0; i < Screen.ORIGINAL.length; i++) {
            two[i] = "A/" + Screen.ORIGINAL[i];
            two[i + Screen.ORIGINAL.length] = "B/" + Screen.ORIGINAL[i];
        }
        assertTrue(refusal("original", two).startsWith("Multiple copies of Carmageddon found"));
    }

    @Test public void gogSupportTreeIsMergedAndMusicAboveDataKeepsItsNames() throws IOException {
        File out = new File(folder.getRoot(), "out");
        // The data tree lacks KEYMAP_0.TXT and CARS, and only the __support/app tree supplies
        // them. The music folder sits beside the game folder, above DATA.
        GameDataZip.extract(Screen.zip(folder.newFile(), "Carma/CARMA/DATA/GENERAL.TXT", "Carma/CARMA/DATA/RACES/CITYA1.TXT",
                "Carma/__support/app/CARMA/DATA/GENERAL.TXT", "Carma/__support/app/CARMA/DATA/KEYMAP_0.TXT",
                "Carma/__support/app/CARMA/DATA/CARS/", "Carma/Music/Track01.ogg"), out, "original");
        assertTrue(GameDataZip.isReady(out, "original"));
        // GENERAL.TXT exists in both trees. Its content is the support path, so the support tree's
        // copy overwrote the plain one.
        assertEquals("Carma/__support/app/CARMA/DATA/GENERAL.TXT", read(new File(out, "DATA/GENERAL.TXT")));
        // The music file lands in MUSIC/ with its file name unchanged, although its source folder
        // was "Music".
        assertEquals("Carma/Music/Track01.ogg", read(new File(out, "MUSIC/Track01.ogg")));
    }

    @Test public void unpackedInstallerFolderWithSupportAtItsRootAndMusicBesideData() throws IOException {
        File installer = folder.newFolder("installer");
        for (String name : new String[] {"DATA/GENERAL.TXT", "DATA/RACES/CASTLE.TXT", "DATA/RACES/CASTLE2.TXT",
                "__support/app/CARSPLAT/DATA/KEYMAP_0.TXT", "__support/app/CARSPLAT/DATA/CARS/EAGLE.TXT", "Music/Splat.ogg"}) {
            File file = new File(installer, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
        }
        File out = new File(folder.getRoot(), "out");
        // Here the installer's own folder is the root: DATA, __support and Music sit directly
        // inside it, and the support files sit under the other edition's folder name.
        GameDataZip.extractDirectory(installer, out, "splat");
        assertTrue(GameDataZip.isReady(out, "splat"));
        assertTrue(new File(out, "MUSIC/Splat.ogg").isFile());
    }

    /**
     * Readiness builds up one file at a time. GENERAL, KEYMAP_0 and CITYA1 alone are not enough
     * for original; adding the CARS folder makes it ready. Adding CASTLE.TXT makes original not
     * ready again, and splat is still missing CASTLE2.TXT. Once CASTLE2.TXT is added, splat is
     * ready even though CITYA1.TXT is still present.
     */
    @Test public void readinessFollowsTheEdition() throws IOException {
        File root = folder.getRoot();
        for (String name : new String[] {"DATA/GENERAL.TXT", "DATA/KEYMAP_0.TXT", "DATA/RACES/CITYA1.TXT"}) {
            new File(root, name).getParentFile().mkdirs();
            new File(root, name).createNewFile();
        }
        assertFalse(GameDataZip.isReady(root, "original"));
        new File(root, "DATA/CARS").mkdir();
        assertTrue(GameDataZip.isReady(root, "original"));
        assertFalse(GameDataZip.isReady(root, "splat"));
        new File(root, "DATA/RACES/CASTLE.TXT").createNewFile();
        assertFalse(GameDataZip.isReady(root, "original"));
        assertFalse(GameDataZip.isReady(root, "splat"));
        new File(root, "DATA/RACES/CASTLE2.TXT").createNewFile();
        assertTrue(GameDataZip.isReady(root, "splat"));
    }

    private String installRefusal(InputStream source, String edition) {
        try {
            GameContent.install(source, folder.getRoot(), edition);
        } catch (IOException refused) {
            return refused.getMessage();
        }
        throw new AssertionError("installed");
    }

    @Test public void installRefusesUnknownEditionsInstalledDataAndOtherFiles() throws IOException {
        // An unknown edition key is refused; the empty stream shows this needs no input bytes.
        assertEquals("Unknown game selection", installRefusal(new ByteArrayInputStream(new byte[0]), "Carmageddon"));
        // These bytes start like an image file, so they are neither a ZIP nor an EXE and are
        // refused by content.
        assertEquals("Choose a game ZIP or supported GOG offline installer EXE",
                installRefusal(new ByteArrayInputStream("GIF89a".getBytes()), "original"));
        File save = new File(GameContent.directory(folder.getRoot(), "splat"), "SAVE.DAT");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "progress".getBytes());
        // An existing edition folder holding a save file blocks the install, and the line after
        // checks that the save's content is unchanged.
        assertEquals("Splat Pack data is already installed; existing data and saves are preserved.",
                installRefusal(new FileInputStream(Screen.zip(folder.newFile(), Screen.SPLAT)), "splat"));
        assertEquals("progress", read(save));
    }

    @Test public void installRemovesLeftoverInputsAndStagingAfterAFailure() throws IOException {
        // The first two names match leftover-import patterns and must be deleted by the failed
        // install. notes.zip does not match and must survive.
        File archive = folder.newFile("carma-archive-1.zip"), installer = folder.newFile("carma-gog-2.exe"),
                other = folder.newFile("notes.zip");
        String failure = installRefusal(new FileInputStream(Screen.zip(folder.newFile("in.tmp"),
                "DATA/GENERAL.TXT", "DATA/RACES/CITYA1.TXT")), "original");
        // The archive lacks KEYMAP_0.TXT and the CARS folder, so the install fails as incomplete
        // after staging has begun.
        assertTrue(failure, failure.startsWith("Incomplete Carmageddon data"));
        assertFalse(archive.exists() || installer.exists());
        assertTrue(other.exists());
        // A failure must leave neither the staging folder nor a partly filled edition folder
        // behind.
        assertFalse(new File(folder.getRoot(), "import-staging-original").exists()
                || GameContent.directory(folder.getRoot(), "original").exists());
    }

    @Test public void gogInstallerWithoutExtractorIsUnavailable() throws IOException {
        try {
            // A null third argument makes extraction unavailable, and the call must say so rather
            // than try to unpack the "MZ" bytes.
            GogInstaller.extract(new ByteArrayInputStream("MZ".getBytes()), new File(folder.getRoot(), "out"), null);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("GOG installer extraction is unavailable in this build."));
        }
    }
}
