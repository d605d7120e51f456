/*
 * Carries the selector, adapter, shared result holders and preferences to the two button
 * listeners, and attaches those listeners once the dialog is showing.
 */
package app.player;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

import app.streaming.client.adapter.PlayerAdapter;
import app.streaming.client.model.Player;

public class ShowListener implements DialogInterface.OnShowListener {
    public final PlayerSelector selector;
    public final PlayerAdapter adapter;
    /**
     * selectedPlayer and playerChosen are the same arrays the selector's dismiss listener reads,
     * so writes by the button listeners reach the callback.
     */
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
        // Replacing the buttons' click listeners stops the dialog from closing on its own, so each
        // new listener dismisses it explicitly after recording the choice.
        Button alwaysButton = PlayerSelector.getDialog(this.selector).getButton(DialogInterface.BUTTON_POSITIVE);
        Button justOnceButton = PlayerSelector.getDialog(this.selector).getButton(DialogInterface.BUTTON_NEGATIVE);
        alwaysButton.setOnClickListener(new SetDefaultClickListener(this));
        justOnceButton.setOnClickListener(new JustOnceClickListener(this));
    }
}
