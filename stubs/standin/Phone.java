/*
 * Stand-in for the phone that runs a demo app: under Robolectric, it plugs the scanner stand-in in,
 * opens the app's HomeActivity (system property phone.app: TxHidposDemo or scandemo), prints the
 * screen, then plays one action a line from standard input and prints the screen after each.
 * Started by stubs/phone APP.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final String USAGE =
            "actions: start | stop | tap N | scan TYPE TEXT | unplug | plug | back";

    private Activity activity;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ScannerConnection.plug(false);
        activity = Robolectric.buildActivity(Class.forName("com.example." + System.getProperty("phone.app")
                + ".HomeActivity").asSubclass(Activity.class)).setup().get();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" +", 3);
            System.out.println();
            System.out.println("> " + line.trim());
            if (!act(words)) {
                System.out.println(USAGE);
                continue;
            }
            settle();
        }
    }

    private boolean act(String[] words) {
        switch (words[0] + "/" + words.length) {
            case "start/1":
                return click("start_scan");
            case "stop/1":
                return click("stop_scan");
            case "tap/2":
                ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class);
                int row = parse(words[1]);
                if (list == null || row < 0 || row >= list.getCount()) {
                    return false;
                }
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                return true;
            case "scan/3":
                if (parse(words[1]) < 0) {
                    return false;
                }
                if (ScannerConnection.current != null) {
                    ScannerConnection.current.scan(parse(words[1]), words[2]);
                }
                return true;
            case "unplug/1":
                ScannerConnection.unplug();
                return true;
            case "plug/1":
                ScannerConnection.plug(false);
                return true;
            case "back/1":
                // Only the key-down half of Back reaches the app, and it goes straight to the
                // activity's onKeyDown instead of passing through dispatchKeyEvent and the focused
                // views as on a device. Android's default Activity handling of Back acts on key-up
                // for current target SDKs, so here only an app that overrides onKeyDown reacts.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                return true;
            default:
                return false;
        }
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private boolean click(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Gives the SDK's threads time and idles the main looper, then prints the screen. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println();
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + "list: " + list.getCount() + " rows");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "  row " + i + ":");
                print(list.getAdapter().getView(i, null, list), indent + "    ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}
