package app.streaming.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rapid.streamz.R;

import app.streaming.client.model.Player;

import java.util.List;

public class PlayerAdapter extends BaseAdapter {

    public Context context;
    public List<Player> players;
    public int selectedPosition = 0;

    public PlayerAdapter(Context context, List<Player> players) {
        this.context = context;
        this.players = players;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // the selected cell is drawn apart, so every cell is redrawn when it changes
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Player getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return players.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_player, parent, false);
        }
        Player player = players.get(position);
        ((ImageView) view.findViewById(R.id.player_icon)).setImageResource(player.getIcon());
        ((TextView) view.findViewById(R.id.player_name)).setText(player.getName());
        view.setBackgroundColor(position == selectedPosition
                ? context.getResources().getColor(R.color.player_selected) : Color.TRANSPARENT);
        return view;
    }
}
