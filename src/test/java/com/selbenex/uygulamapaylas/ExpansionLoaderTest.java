package com.selbenex.uygulamapaylas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExpansionLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The static value in force before the test, restored in restoreObbDir so that later tests do
     * not write into a deleted temp folder.
     */
    private String savedObbDir;
    private File obb;

    @Before
    public void pointObbDir() throws Exception {
        savedObbDir = ExpansionLoader.obbDir;
        obb = tmp.newFolder("obb");
        ExpansionLoader.obbDir = obb.getPath();
    }

    @After
    public void restoreObbDir() {
        ExpansionLoader.obbDir = savedObbDir;
    }

    /** Opens the uri as a file manager does, answers yes to the move question and returns the next dialog. */
    private static Dialog open(Uri uri) {
        // Paused before setup so that the move question is read before any background work runs;
        // idle below then runs the copy.
        TestApps.pauseBackground();
        Robolectric.buildActivity(ExpansionLoader.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.doYouWantToMove), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        // After idle, the latest dialog is the result of the copy: moved, already exists, or
        // failed.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the title view used by the AppCompat AlertDialog layout.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        TestApps.idle();
    }

    @Test
    public void fileUriMovedWithProgressThenSourceRemoved() throws Exception {
        // The name has the main.<version>.<package>.obb shape, so the target below lands in
        // obbDir/com.example.game/.
        File source = new File(tmp.newFolder("download"), "main.3.com.example.game.obb");
        // 2 MiB plus 100 bytes; the test expects the progress dialog to end at 2 of 2 for this
        // size.
        TestApps.write(source, 2 * 1024 * 1024 + 100, 7);
        byte[] data = Files.readAllBytes(source.toPath());
        Dialog moved = open(Uri.fromFile(source));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.expansionFileMovedToPath), title(moved));
        // Index 1: the first shown dialog is the move question, the second is the copy progress.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        assertFalse(progress.isShowing());
        File target = new File(obb, "com.example.game/main.3.com.example.game.obb");
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        press(moved, AlertDialog.BUTTON_POSITIVE);
        // The dialog after the moved message is answered yes; the title that follows reports the
        // source as removed.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.sourceFileSuccessfullyRemoved), title(ShadowDialog.getLatestDialog()));
        assertFalse(source.exists());
        assertTrue(target.exists());
    }

    @Test
    public void contentUriCopiedSameSizeTargetExistsSourceRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File source = new File(app.getFilesDir(), "apks/main.2.com.example.game.obb");
        source.getParentFile().mkdirs();
        TestApps.write(source, 3000, 5);
        // The authority used is the app's package name, so the manifest's provider must be
        // registered under that name for this call to work.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName(), source);
        // The FileProvider answers the name and size; the bytes come without a file descriptor,
        // which this JVM does not let Robolectric make.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(source);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Dialog moved = open(uri);
        assertEquals(app.getString(R.string.expansionFileMovedToPath), title(moved));
        File target = new File(obb, "com.example.game/main.2.com.example.game.obb");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        // Opening the same uri again, now that the target exists with the same content, gives the
        // already-exists title instead of a second copy.
        assertEquals(app.getString(R.string.expansionFileAlreadyExist), title(open(uri)));
        press(moved, AlertDialog.BUTTON_POSITIVE);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(source.exists());
    }

    @Test
    public void nameClimbingOutOfObbDirFails() throws Exception {
        // With "main.1." and ".obb" taken off, the package part is "..", which would resolve to
        // obbDir's parent.
        File source = new File(tmp.newFolder("download"), "main.1....obb");
        TestApps.write(source, 100, 1);
        Dialog failed = open(Uri.fromFile(source));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.copyExpansionFileFailed), title(failed));
        // Nothing is written next to obbDir, and the source is left in place because the copy
        // failed.
        assertFalse(new File(obb.getParentFile(), "main.1....obb").exists());
        assertTrue(source.exists());
    }

    @Test
    public void fileNotNamedAsAnExpansionFileIsNotOffered() throws Exception {
        File source = new File(tmp.newFolder("download"), "game.obb");
        TestApps.write(source, 100, 1);
        TestApps.pauseBackground();
        ExpansionLoader loader = Robolectric.buildActivity(ExpansionLoader.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(source))).setup().get();
        // A name without the main.<version>.<package> shape makes the loader finish without asking
        // anything.
        assertTrue(loader.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
