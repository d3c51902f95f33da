/*
 * Drives MainActivity through Phone's tap, team and screen helpers, with a LedController on port
 * 2015 recording every frame the app sends. Each test compares the visible screen text with the
 * frames printed since the last sent() call. sent() empties the list, so the tests call it between
 * steps to drain earlier frames.
 */
import com.priridor.score.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each job through MainActivity and CommService against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The updateDesktop frame, whose payload starts with 0x03. Each accepted change ends its batch
     * with it.
     */
    private static final String DESKTOP = "display: EVEN 03";
    private LedController controller;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        controller = new LedController();
        // The controller is started before the activity, so any link the app opens finds a
        // listener.
        app = Phone.start();
    }

    @After
    public void tearDown() throws Exception {
        controller.close();
    }

    /** Taps each button in turn; each batch must have ended with the app idle. */
    private void tap(String... ids) throws Exception {
        for (String id : ids) {
            Phone.tap(app.get(), id);
            // Phone.tap waits up to 20 s for the batch to finish, so a non-zero order here means
            // the batch was still in flight when that wait gave up.
            assertEquals(0, Phone.order(app.get()));
        }
    }

    /** The frames the display got since the last call, as the stand-in printed them. */
    private List<String> sent() {
        // The controller's thread appends to this list. The copy and the clear run under the
        // list's own lock so no frame slips in between them and is lost.
        synchronized (controller.lines) {
            List<String> lines = new ArrayList<>(controller.lines);
            controller.lines.clear();
            return lines;
        }
    }

    private static String window(String rect, String text) {
        // Builds the same text LedController prints for an EVEN 06 frame: left,top, then width x
        // height, then the decoded text.
        return "display: EVEN 06 window " + rect + " " + text;
    }

    private String screen() {
        return Phone.screen(app.get());
    }

    @Test
    public void startShowsTheScreenWithTheDefaultNamesAndBindsCommService() {
        assertEquals("screen: 1 | 甲队 000  暂停0 | 乙队 000  暂停0", screen());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void resetAllZeroesTheCountsShowsThemAndSendsTheResetBatch() throws Exception {
        tap("btn_period", "btn_a_add_3", "btn_b_rule_add_1", "btn_a_stop_add_1");
        assertEquals("screen: 2 | 甲队 003  暂停1 | 乙队 000 ■ 暂停0", screen());
        sent();
        tap("btn_1");
        assertEquals("screen: 1 | 甲队 000  暂停0 | 乙队 000  暂停0", screen());
        // Scores appear as three 0x80 pairs, each 0x10 plus a digit, so 000 is [80 10] three
        // times. The batch opens with the setEvent frame and ends with DESKTOP.
        assertEquals(Arrays.asList("display: EVEN 01", window("0,0 56x16", "甲队"), window("72,0 56x16", "乙队"),
                window("0,16 44x24", "[80 10][80 10][80 10]"), window("84,16 44x24", "[80 10][80 10][80 10]"),
                window("56,0 16x16", "[80 1a][00][00][00][00]"), window("44,16 40x16", "1"),
                window("44,32 40x16", "12:00"), window("44,48 40x16", "24S"), window("0,40 44x8", ""),
                window("84,40 44x8", ""), window("0,48 44x16", "暂停0"), window("84,48 44x16", "暂停0"), DESKTOP),
                sent());
    }

    @Test
    public void teamNamesAreCheckedShownSentAndKept() throws Exception {
        Phone.team(app.get(), "湖人队伍甲", "火箭");
        assertEquals("对不起，队名字符限制4字以内", ShadowToast.getTextOfLatestToast());
        Phone.team(app.get(), "湖人", "火箭队伍乙");
        assertEquals("对不起，队名字符限制4字以内", ShadowToast.getTextOfLatestToast());
        // Refused names change nothing on the display, so no frames are sent.
        assertEquals(0, sent().size());
        // A refused team B name leaves team A's name as it was.
        tap("btn_1");
        // Index 1, because index 0 of the reset batch is the setEvent frame.
        assertEquals(window("0,0 56x16", "甲队"), sent().get(1));

        Phone.team(app.get(), "湖人", "火箭");
        assertEquals("screen: 1 | 湖人 000  暂停0 | 火箭 000  暂停0", screen());
        assertEquals(Arrays.asList(window("0,0 56x16", "湖人"), window("72,0 56x16", "火箭"), DESKTOP), sent());

        // Destroying the activity and starting a new one shows that the names were stored, not
        // just held in the view.
        app.pause().stop().destroy();
        app = Phone.start();
        assertEquals("screen: 1 | 湖人 000  暂停0 | 火箭 000  暂停0", screen());
    }

    @Test
    public void nextPeriodZeroesTheCountsAndWrapsAfterFour() throws Exception {
        tap("btn_a_add_2", "btn_b_stop_add_1");
        sent();
        tap("btn_period");
        assertEquals("screen: 2 | 甲队 000  暂停0 | 乙队 000  暂停0", screen());
        assertEquals(Arrays.asList(window("0,16 44x24", "[80 10][80 10][80 10]"),
                window("84,16 44x24", "[80 10][80 10][80 10]"), window("44,16 40x16", "2"),
                window("0,40 44x8", ""), window("84,40 44x8", ""), window("0,48 44x16", "暂停0"),
                window("84,48 44x16", "暂停0"), DESKTOP), sent());
        tap("btn_period", "btn_period", "btn_period");
        assertEquals("screen: 1 | 甲队 000  暂停0 | 乙队 000  暂停0", screen());
        // Each period change sends 8 frames, so three changes give 24. The third batch starts at
        // index 16, after the two score windows, and its period window is at index 18.
        assertEquals(window("44,16 40x16", "1"), sent().get(18));
    }

    @Test
    public void scoresAddAndSubtractButNeverGoBelowZero() throws Exception {
        for (String[] team : new String[][] {{"a", "0"}, {"b", "84"}}) {
            String rect = team[1] + ",16 44x24";
            tap("btn_" + team[0] + "_minus_1");
            assertEquals(0, sent().size());
            tap("btn_" + team[0] + "_add_1", "btn_" + team[0] + "_add_2", "btn_" + team[0] + "_add_3",
                    "btn_" + team[0] + "_minus_1");
            // The score goes 1, 3, 6, 5, so the last pair reads 0x11, 0x13, 0x16 and 0x15 in turn,
            // each frame followed by DESKTOP.
            assertEquals(Arrays.asList(window(rect, "[80 10][80 10][80 11]"), DESKTOP,
                    window(rect, "[80 10][80 10][80 13]"), DESKTOP, window(rect, "[80 10][80 10][80 16]"), DESKTOP,
                    window(rect, "[80 10][80 10][80 15]"), DESKTOP), sent());
        }
        assertEquals("screen: 1 | 甲队 005  暂停0 | 乙队 005  暂停0", screen());
    }

    @Test
    public void foulsStopAtFiveWithAToastAndNeverGoBelowZero() throws Exception {
        for (String[] team : new String[][] {{"a", "0"}, {"b", "84"}}) {
            tap("btn_" + team[0] + "_rule_minus_1");
            assertEquals(0, sent().size());
            for (int i = 0; i < 6; i++)
                tap("btn_" + team[0] + "_rule_add_1");
            assertEquals("犯规次数最多5次", ShadowToast.getTextOfLatestToast());
            List<String> frames = sent();
            // Five accepted fouls each send a window frame and DESKTOP, 10 frames in all. The
            // sixth is refused with the toast and sends none, so index 8 is the fifth foul's
            // window.
            assertEquals(10, frames.size());
            assertEquals(window(team[1] + ",40 44x8", "[80 1c][80 1c][80 1c][80 1c][80 1c]"), frames.get(8));
            tap("btn_" + team[0] + "_rule_minus_1");
            assertEquals(Arrays.asList(window(team[1] + ",40 44x8", "[80 1c][80 1c][80 1c][80 1c]"), DESKTOP), sent());
        }
        assertEquals("screen: 1 | 甲队 000 ■■■■ 暂停0 | 乙队 000 ■■■■ 暂停0", screen());
    }

    @Test
    public void timeoutsCountUpAndDownButNeverBelowZero() throws Exception {
        for (String[] team : new String[][] {{"a", "0"}, {"b", "84"}}) {
            String rect = team[1] + ",48 44x16";
            tap("btn_" + team[0] + "_stop_minus_1");
            assertEquals(0, sent().size());
            tap("btn_" + team[0] + "_stop_add_1", "btn_" + team[0] + "_stop_add_1", "btn_" + team[0] + "_stop_minus_1");
            assertEquals(Arrays.asList(window(rect, "暂停1"), DESKTOP, window(rect, "暂停2"), DESKTOP,
                    window(rect, "暂停1"), DESKTOP), sent());
        }
        assertEquals("screen: 1 | 甲队 000  暂停1 | 乙队 000  暂停1", screen());
    }

    @Test
    public void aSecondBackPressSavesTheNamesAndExits() throws Exception {
        Phone.team(app.get(), "湖人", "火箭");
        tap("back");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // The exit is stopped here, so the app ends as System.exit ends it: without onDestroy.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap("back");
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removes the manager so later tests can exit normally.
            System.setSecurityManager(null);
        }
        app = Phone.start();
        // The names survive even though onDestroy never ran, so the second back press stored them
        // before exiting.
        assertEquals("screen: 1 | 湖人 000  暂停0 | 火箭 000  暂停0", screen());
    }
}
