package app.player;

import android.view.View;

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
        listener.selectedPlayer[0] = PlayerSelector.getPlayers(listener.selector).get(checkedPosition);
        this.listener.playerChosen[0] = true;
        this.listener.preferences.edit().putInt("lastSelectedPlayerId", this.listener.selectedPlayer[0].getId()).apply();
        PlayerSelector.getDialog(this.listener.selector).dismiss();
    }

}
