/*
 * Shows a dialog of the video players enabled by a comma-separated flag string and gives the
 * user's pick to a PlayerCallback when the dialog closes. A player is picked by tapping the
 * already highlighted grid cell, or with the two buttons whose handlers ShowListener installs once
 * the dialog is shown. All these paths share the one-element selectedPlayer and playerChosen
 * arrays and the SharedPreferences, and each ends by dismissing the dialog. The dismiss listener
 * is the one place that calls the callback.
 */
package app.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.rapid.streamz.R;

import app.streaming.client.adapter.PlayerAdapter;
import app.streaming.client.model.Player;

import java.util.ArrayList;
import java.util.List;

public class PlayerSelector {

    public Context context;
    /**
     * Both players and dialog are replaced on each showPlayerChooser call; the static getters give
     * the button listeners whatever is current.
     */
    public List<Player> players;
    public AlertDialog dialog;

    public PlayerSelector(Context context) {
        this.context = context;
    }

    public void showPlayerChooser(String internalPlayers, final PlayerCallback playerCallback) {

        // One-element arrays let the anonymous listeners and ShowListener write results that the
        // final local references can still see.
        final boolean[] playerChosen = {false};
        final Player[] selectedPlayer = new Player[1];

        // Flag position n enables the player with id n, for n from 0 to 8, when it equals "1".
        String[] flags = internalPlayers.split(",");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose Player");
        View outerView = View.inflate(context, R.layout.player_selector_grid_layout, null);
        GridView gridview = outerView.findViewById(R.id.gridview_players);
        players = new ArrayList<>();
        try {
            if (flags[0].equals("1")) {
                players.add(new Player(0, "MX Player", R.drawable.ic_mx));
            }
            if (flags[1].equals("1")) {
                players.add(new Player(1, "XYZ Player", R.drawable.ic_xyz));
            }
            if (flags[2].equals("1")) {
                players.add(new Player(2, "VLC Player", R.drawable.ic_vlc));
            }
            if (flags[3].equals("1")) {
                players.add(new Player(3, "Android Player", R.drawable.ic_android));
            }
            if (flags[4].equals("1")) {
                players.add(new Player(4, "X Video Player", R.drawable.ic_video));
            }
            if (flags[5].equals("1")) {
                players.add(new Player(5, "Wuffy Player", R.drawable.ic_wuffy));
            }
            if (flags[6].equals("1")) {
                players.add(new Player(6, "WebVideoCast", R.drawable.ic_webcast));
            }
            if (flags[7].equals("1")) {
                players.add(new Player(7, "BubbleUPnPCast", R.drawable.ic_bubble));
            }
            if (flags[8].equals("1")) {
                players.add(new Player(8, "LocalCast", R.drawable.ic_localcast));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        final PlayerAdapter adapter = new PlayerAdapter(context, players);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of -1 means no earlier choice is stored.
        int lastSelectedPlayerId = preferences.getInt("lastSelectedPlayerId", -1);

        gridview.setAdapter(adapter);
        gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // The stored id is turned into a position in the filtered list, so the previous choice
        // opens highlighted.
        int index = findPlayerIndex(lastSelectedPlayerId);
        gridview.setSelection(index);
        adapter.setSelectedPosition(index);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The highlight is tracked by the adapter, not by the GridView's checked item.
                int checkedPosition = adapter.getSelectedPosition();
                // a second tap on the already selected player picks it
                if (checkedPosition == position) {
                    selectedPlayer[0] = players.get(checkedPosition);
                    playerChosen[0] = true;
                    preferences.edit().putInt("lastSelectedPlayerId", selectedPlayer[0].getId()).apply();
                    Log.i("mytag", "dismissing player dialog");
                    dialog.dismiss();
                } else {
                    adapter.setSelectedPosition(position);
                }
            }
        });

        // Null handlers here; ShowListener replaces the button click handlers after show, because
        // AlertDialog buttons can only be fetched once the dialog is showing.
        builder.setView(outerView).setPositiveButton("Always", null).setNegativeButton("Just Once", null);

        dialog = builder.create();
        dialog.setOnShowListener(new ShowListener(this, adapter, selectedPlayer, preferences, playerChosen));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Every dismissal passes through here, including back and outside taps; without a
                // choice the callback gets a Player with id -1.
                if (playerChosen[0]) {

                    playerCallback.onPlayerSelected(selectedPlayer[0]);

                }
                else {
                    playerCallback.onPlayerSelected(new Player(-1));

                }
            }
        });

        try {
            // If show throws, the dialog never dismisses, so the callback is not called at all.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list position of the stored id, or 0 when none is stored, the id is no longer
     * offered, or the list is empty. For example, a stored id of 2 with players holding ids [0, 2]
     * gives 1.
     */
    private int findPlayerIndex(int lastSelectedPlayerId) {
        if (lastSelectedPlayerId == -1) {
            return 0;
        } else {
            for (int i = 0; i < players.size(); ++i) {
                if (players.get(i).getId() == lastSelectedPlayerId) {
                    return i;
                }
            }
        }
        return 0;
    }

    public static List<Player> getPlayers(PlayerSelector playerSelector) {
        return playerSelector.players;
    }

    public static AlertDialog getDialog(PlayerSelector playerSelector) {
        return playerSelector.dialog;
    }

    public static Context getContext(PlayerSelector playerSelector) {
        return playerSelector.context;
    }

    public interface PlayerCallback {
        void onPlayerSelected(Player player);
    }
}
