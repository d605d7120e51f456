package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.GridView;

import com.rapid.streamz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.streaming.client.adapter.PlayerAdapter;
import app.streaming.client.model.Player;

/**
 * How a screen uses app.player, under Robolectric: shows the "Choose Player" dialog for -Dflags,
 * presses -Dplayer and then -Dbutton ("Always" or "Just Once"), then encrypts -Dtext with a random
 * key and decrypts it back, and computes the expiry token of -Dstream at the HTTP date -Ddate.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        PlayerSelector selector = new PlayerSelector(activity);
        selector.showPlayerChooser(System.getProperty("flags", "1,0,1,1,0,0,0,0,0"),
                player -> System.out.println("callback got: " + player.getId() + " " + player.getName()));
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = selector.dialog.findViewById(R.id.gridview_players);
        PlayerAdapter adapter = (PlayerAdapter) grid.getAdapter();
        String wanted = System.getProperty("player", "VLC Player");
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Player player = (Player) adapter.getItem(i);
            System.out.println("grid: " + player.getName() + (i == adapter.getSelectedPosition() ? " (selected)" : ""));
            if (player.getName().equals(wanted)) position = i;
        }
        // a tap on the selected cell would pick it at once, so only another cell is tapped
        if (position >= 0 && position != adapter.getSelectedPosition()) {
            grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
        }
        int button = System.getProperty("button", "Always").equals("Always") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        selector.dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("lastSelectedPlayerId: " + prefs.getInt("lastSelectedPlayerId", -1));
        System.out.println("default player: " + prefs.getString(activity.getString(R.string.key_default_player), null));

        String text = System.getProperty("text", "hello");
        String encrypted = AesCipher.encryptWithRandomKey(text);
        byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
        byte[] decrypted = AesCipher.decryptBytes(Arrays.copyOfRange(all, 48, all.length),
                Arrays.copyOfRange(all, 0, 32), Arrays.copyOfRange(all, 32, 48));
        System.out.println("encrypted: " + encrypted);
        System.out.println("decrypted: " + new String(decrypted));

        System.out.println("token: " + TokenUtil.computeExpiryToken(activity, System.getProperty("stream", "5000"),
                System.getProperty("date", "Mon, 14 Dec 2026 10:00:00 GMT"), 0));
    }
}
