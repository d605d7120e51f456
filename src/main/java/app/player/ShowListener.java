package app.player;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

import app.streaming.client.adapter.PlayerAdapter;
import app.streaming.client.model.Player;

public class ShowListener implements DialogInterface.OnShowListener {
    public final PlayerSelector selector;
    public final PlayerAdapter adapter;
    public final Player[] selectedPlayer;
    public final SharedPreferences preferences;
    public final boolean[] playerChosen;

    public ShowListener(PlayerSelector playerSelector, PlayerAdapter adapter, Player[] selectedPlayer, SharedPreferences preferences, boolean[] playerChosen) {
        this.selector = playerSelector;
        this.adapter = adapter;
        this.selectedPlayer = selectedPlayer;
        this.preferences = preferences;
        this.playerChosen = playerChosen;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button p = PlayerSelector.getDialog(this.selector).getButton(-1);
        Button b = PlayerSelector.getDialog(this.selector).getButton(-2);
        p.setOnClickListener(new SetDefaultClickListener(this));
        b.setOnClickListener(new JustOnceClickListener(this));
    }
}
