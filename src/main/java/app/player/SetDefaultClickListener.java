/*
 * Handles the "Always" button. It stores the highlighted player as the default player and as the
 * last selection, shows a toast, then marks a choice as made and dismisses, so the dismiss
 * listener delivers that player.
 */
package app.player;

import android.view.View;
import android.widget.Toast;

import com.rapid.streamz.R;

public class SetDefaultClickListener implements View.OnClickListener {
    public final ShowListener listener;

    public SetDefaultClickListener(ShowListener showListener) {
        this.listener = showListener;
    }

    @Override
    public void onClick(View v) {
        // With no player shown there is nothing to choose: the dialog closes as if cancelled.
        if (PlayerSelector.getPlayers(listener.selector).isEmpty()) {
            PlayerSelector.getDialog(this.listener.selector).dismiss();
            return;
        }
        int checkedPosition = this.listener.adapter.getSelectedPosition();
        this.listener.selectedPlayer[0] = PlayerSelector.getPlayers(listener.selector).get(checkedPosition);
        // The default is saved as the id in string form under a resource-defined key, for example
        // id 7 becomes "7", while lastSelectedPlayerId stays an int. Both are written in one
        // apply.
        this.listener.preferences.edit().putString(PlayerSelector.getContext(listener.selector).getString(R.string.key_default_player), this.listener.selectedPlayer[0].getId()+"").putInt("lastSelectedPlayerId", this.listener.selectedPlayer[0].getId()).apply();
        Toast.makeText(PlayerSelector.getContext(this.listener.selector), "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
        // This must be set before dismiss, because the dismiss listener reads it to choose between
        // this player and the id -1 fallback.
        this.listener.playerChosen[0] = true;
        PlayerSelector.getDialog(this.listener.selector).dismiss();
    }
}
