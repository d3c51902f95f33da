import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priridor.score.CommService;
import com.priridor.score.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the README's start command (mvn exec:exec -Dtaps="..."): starts the
 * controller stand-in and MainActivity in Robolectric, makes each tap (a button id; btn_team takes
 * the next two words as the names its dialogs ask for; back is the back key; restart closes the app
 * and opens it again), waits until the app is idle again, and prints the screen and any new toast.
 * The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        System.setProperty("taps", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LedController controller = new LedController();
        try {
            ActivityController<MainActivity> app = start();
            System.out.println(screen(app.get()));
            String[] taps = System.getProperty("taps", "").split("\\s+");
            for (int i = 0; i < taps.length; i++) {
                if (taps[i].isEmpty())
                    continue;
                int toasts = ShadowToast.shownToastCount();
                String tap = taps[i];
                if (tap.equals("btn_team"))
                    team(app.get(), taps[++i], taps[++i]);
                else if (tap.equals("restart")) {
                    app.pause().stop().destroy();
                    app = start();
                } else
                    tap(app.get(), tap);
                System.out.println("tap " + tap + " -> " + screen(app.get()));
                if (ShadowToast.shownToastCount() > toasts)
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            app.pause().stop().destroy();
        } finally {
            controller.close();
        }
    }

    /** Binds CommService's real binder, as Android would, and opens MainActivity. */
    static ActivityController<MainActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        CommService service = Robolectric.setupService(CommService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CommService.class), service.onBind(null));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return app;
    }

    /** Taps a button by its id (or presses the back key), then waits until the app is idle. */
    static void tap(MainActivity activity, String id) throws Exception {
        if (id.equals("back"))
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        else
            activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
        waitIdle(activity);
    }

    /** Taps btn_team and answers its two dialogs with the names, then waits until idle. */
    static void team(MainActivity activity, String a, String b) throws Exception {
        activity.findViewById(com.priridor.score.R.id.btn_team).performClick();
        for (String name : new String[] {a, b}) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing())
                break; // the first name was refused
            EditText editText = editText(dialog.getWindow().getDecorView());
            editText.setText(name);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        waitIdle(activity);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The screen's texts: period | team A's name, score, fouls, timeouts | team B's. */
    static String screen(MainActivity activity) {
        StringBuilder sb = new StringBuilder("screen:");
        for (String id : new String[] {"tv_period", "tv_a_teamname", "tv_a_score", "tv_a_rule", "tv_a_stop",
                "tv_b_teamname", "tv_b_score", "tv_b_rule", "tv_b_stop"}) {
            int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            sb.append(id.endsWith("teamname") ? " | " : " ")
                    .append(((TextView) activity.findViewById(res)).getText());
        }
        return sb.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what other threads post to the main thread until no batch is in flight (20 s at most). */
    static void waitIdle(MainActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            idle();
            Thread.sleep(20);
        } while (order(activity) != 0 && System.currentTimeMillis() < end);
        idle();
    }

    /** MainActivity's g_all.order: non-zero while a batch is in flight. */
    static int order(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("g_all");
        field.setAccessible(true);
        Object group = field.get(activity);
        Field order = group.getClass().getField("order");
        return order.getInt(group);
    }
}
