/*
 * Tests crash reporting after a game launch. A launch mark is set, a fake device log is written to
 * the file named by the RE5_DEVICE_LOG environment variable, and the launcher is resumed so its
 * log reader thread runs. The first phase checks that a fatal line stamped before the mark is
 * ignored. The second checks that a fatal line after the mark opens a dialog, and that its copy
 * button puts only the lines after the mark on the clipboard. Further tests pin down fatal-line
 * detection, one-shot reading of the launch mark and tail reading of the log.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    /**
     * Built when the class loads, so an unset RE5_DEVICE_LOG makes new File throw
     * NullPointerException and fails every test in the class.
     */
    private static final File DEVICE_LOG = new File(System.getenv("RE5_DEVICE_LOG"));

    @Test
    public void crashAfterLaunchIsReportedWithItsLog() throws Exception {
        TestHost.prepare();
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();

        // A fatal line from before the launch, and only ordinary lines after it: no dialog.
        String before = stamp(System.currentTimeMillis() - 1000);
        GameSession.markStarted(c.get()); // what JOGAR does before it starts the game
        String after = stamp(System.currentTimeMillis());
        write(before + "  100  100 F libc    : Fatal signal 6 (SIGABRT)",
                after + "  200  201 I re5     : frame 1");
        // After this the launcher has read the log and its reader thread is gone, so a null dialog
        // really means "nothing reported", not "not yet reported".
        waitForReport(c);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        before = stamp(System.currentTimeMillis() - 1000);
        GameSession.markStarted(c.get());
        after = stamp(System.currentTimeMillis());
        String info = after + "  300  301 I re5     : loading stage";
        String fatal = after + "  300  302 F libc    : Fatal signal 11 (SIGSEGV)";
        // The "old run" line predates the mark, and the clipboard check below expects it to be
        // left out.
        write(before + "  100  100 I re5     : old run", info, fatal);
        waitForReport(c);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("O jogo fechou com erro", shadowOf(d).getTitle().toString());
        // The dialog message leads with the fatal line alone and a blank line; the info line from
        // the same run is not part of that head.
        assertTrue(shadowOf(d).getMessage().toString().startsWith(fatal + "\n\n"));

        assertEquals("Copiar registro", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's listener runs through the main looper, so the clipboard is read only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied log is every line since the launch, here the info line then the fatal line,
        // with the pre-launch line dropped.
        assertEquals(info + "\n" + fatal, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void findErrorKeepsOnlyTheFatalLines() {
        String p = "01-02 03:04:05.678  1234  1240 ";
        // An empty log yields null rather than an empty string.
        assertNull(GameSession.findError(""));
        // Neither an E-priority line nor a letter F inside the message text counts as fatal.
        assertNull(GameSession.findError(p + "E re5     : texture missing\n"
                + p + "I re5     : key F pressed"));
        // Four shapes that must each count as fatal: F priority, a FATAL EXCEPTION line, a Fatal
        // signal line and an Abort message line, whatever their own priority.
        String[] fatal = {
                p + "F DEBUG   : #00 pc 0001a2b4  /data/app/libmain.so",
                p + "E AndroidRuntime: FATAL EXCEPTION: main",
                p + "I crash   : Fatal signal 11 (SIGSEGV), code 1",
                p + "I DEBUG   : Abort message: 'assert failed'"};
        // The join places a warning line between each pair of fatal lines, and a buffer header and
        // an info line come first. The expected result is the four fatal lines alone, in log order
        // and joined by newlines.
        String log = "--------- beginning of crash\n" + p + "I re5     : loading\n"
                + String.join("\n" + p + "W re5     : slow frame\n", fatal);
        assertEquals(String.join("\n", fatal), GameSession.findError(log));
    }

    @Test
    public void consumeLaunchAnswersOnce() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no mark set, the answer is null.
        assertNull(GameSession.consumeLaunch(ctx));
        GameSession.markStarted(ctx);
        // The mark comes back as a logcat-style stamp, MM-dd HH:mm:ss.SSS; the null that follows
        // shows that reading it also clears it.
        assertTrue(GameSession.consumeLaunch(ctx).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertNull(GameSession.consumeLaunch(ctx));
    }

    @Test
    public void readRecentLogKeepsTheLastLines() throws Exception {
        write("01-02 03:04:05.000  1  1 I a: one", "01-02 03:04:06.000  1  1 I a: two",
                "01-02 03:04:07.000  1  1 I a: three", "01-02 03:04:08.000  1  1 I a: four");
        // With the stamp at line "two" and a limit of 2, the expected result is the last two
        // lines, three and four, joined by a newline.
        assertEquals("01-02 03:04:07.000  1  1 I a: three\n01-02 03:04:08.000  1  1 I a: four",
                GameSession.readRecentLog("01-02 03:04:06.000", 2));
    }

    private static String stamp(long millis) {
        // Same MM-dd HH:mm:ss.SSS shape as the lines the tests write; Locale.US keeps the digits
        // ASCII.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    private static void write(String... lines) throws Exception {
        DEVICE_LOG.getParentFile().mkdirs();
        // Replaces the whole log each call and ends it with a newline, so each phase sees only its
        // own lines.
        Files.write(DEVICE_LOG.toPath(), (String.join("\n", lines) + "\n").getBytes());
    }

    /** Brings the launcher back and waits for its log reader to end. */
    private static void waitForReport(ActivityController<LauncherActivity> c) {
        // The pause and resume pair sets off the launcher's log check; the wait then polls until
        // no thread named re5-crashlog is left.
        c.pause().resume();
        TestHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("re5-crashlog")));
    }
}
