package app.player;

import android.view.View;

import app.streaming.client.model.Player;

public class JustOnceClickListener implements View.OnClickListener {
    public final ShowListener listener;

    public JustOnceClickListener(ShowListener showListener) {
        this.listener = showListener;
    }

    @Override
    public void onClick(View v) {
        // With no player shown there is nothing to choose: the dialog closes as if cancelled.
        if (PlayerSelector.getPlayers(listener.selector).isEmpty()) {
            PlayerSelector.getDialog(this.listener.selector).dismiss();
            return;
        }
        // "Just Once" button clicked
        int checkedPosition = listener.adapter.getSelectedPosition();
        listener.selectedPlayers[0] = (Player) PlayerSelector.getPlayers(listener.selector).get(checkedPosition);
        this.listener.dismissed[0] = true;
        this.listener.preferences.edit().putInt("lastSelectedPlayerId", this.listener.selectedPlayers[0].getId()).apply();
        PlayerSelector.getDialog(this.listener.selector).dismiss();
    }

}
