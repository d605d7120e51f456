package app.player;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

import app.streaming.client.adapter.PlayerAdapter;
import app.streaming.client.model.Player;

public class ShowListener implements DialogInterface.OnShowListener {
    public final PlayerSelector selector;
    public final PlayerAdapter adapter;
    public final Player[] selectedPlayers;
    public final SharedPreferences preferences;
    public final boolean[] dismissed;

    public ShowListener(PlayerSelector playerSelector, PlayerAdapter adapter, Player[] selectedPlayers, SharedPreferences preferences, boolean[] dismissed) {
        this.selector =  playerSelector;
        this.adapter = adapter;
        this.selectedPlayers = selectedPlayers;
        this.preferences = preferences;
        this.dismissed = dismissed;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button p = PlayerSelector.getDialog(this.selector).getButton(-1);
        Button b = PlayerSelector.getDialog(this.selector).getButton(-2);
        p.setOnClickListener(new SetDefaultClickListener(this));
        b.setOnClickListener(new JustOnceClickListener(this));
    }
}
