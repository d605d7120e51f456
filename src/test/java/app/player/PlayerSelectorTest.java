package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.rapid.streamz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.streaming.client.adapter.PlayerAdapter;
import app.streaming.client.model.Player;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerSelectorTest {
    Activity activity;
    SharedPreferences prefs;
    PlayerSelector selector;
    List<Player> chosen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        selector = new PlayerSelector(activity);
    }

    GridView show(String flags) {
        selector.showPlayerChooser(flags, chosen::add);
        shadowOf(Looper.getMainLooper()).idle();
        return selector.dialog.findViewById(R.id.gridview_players);
    }

    List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Player) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void alwaysStoresTheSelectedPlayerAsDefault() {
        prefs.edit().putInt("lastSelectedPlayerId", 3).apply();
        GridView grid = show("1,0,1,1,0,0,0,0,0");
        assertEquals(List.of("MX Player", "VLC Player", "Android Player"), names(grid));
        assertEquals(2, ((PlayerAdapter) grid.getAdapter()).getSelectedPosition());

        selector.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(selector.dialog.isShowing());
        assertEquals(1, chosen.size());
        assertEquals(3, chosen.get(0).getId());
        assertEquals("3", prefs.getString(activity.getString(R.string.key_default_player), null));
        assertEquals(3, prefs.getInt("lastSelectedPlayerId", -1));
        assertEquals("Video player can be changed in the app settings", ShadowToast.getTextOfLatestToast());
    }

    void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapMovesTheSelectionAndJustOnceStoresOnlyTheLastPlayer() {
        GridView grid = show("1,0,1,1,0,0,0,0,0");
        assertEquals(0, ((PlayerAdapter) grid.getAdapter()).getSelectedPosition());

        tap(grid, 1);
        assertEquals(1, ((PlayerAdapter) grid.getAdapter()).getSelectedPosition());
        assertEquals(0, chosen.size());
        selector.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, chosen.get(0).getId());
        assertEquals(2, prefs.getInt("lastSelectedPlayerId", -1));
        assertNull(prefs.getString(activity.getString(R.string.key_default_player), null));
    }

    @Test
    public void aSecondTapOnTheSelectedCellPicksIt() {
        GridView grid = show("1,1,1,1,1,1,1,1,1");
        tap(grid, 8);
        tap(grid, 8);

        assertFalse(selector.dialog.isShowing());
        assertEquals(8, chosen.get(0).getId());
        assertEquals(8, prefs.getInt("lastSelectedPlayerId", -1));
    }

    @Test
    public void withNoPlayerShownEitherButtonChoosesNone() {
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            show("0,0,0,0,0,0,0,0,0");
            selector.dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(selector.dialog.isShowing());
        }
        assertEquals(List.of(-1, -1), List.of(chosen.get(0).getId(), chosen.get(1).getId()));
    }

    @Test
    public void shortFlagsShowTheirPlayersAndCancellingChoosesNone() {
        GridView grid = show("0,1,0,0,1");
        assertEquals(List.of("XYZ Player", "X Video Player"), names(grid));

        selector.dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, chosen.get(0).getId());
        assertEquals(-1, prefs.getInt("lastSelectedPlayerId", -1));
    }
}
