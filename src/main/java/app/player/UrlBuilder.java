package app.player;

import android.content.Context;

/**
 * Builds a stream URL's query from a stream id and a token value. The value starts at the stream
 * id's number, since stream ids are numbers, as in a stream URL's "?id=".
 */
public class UrlBuilder {

    public Context context;
    public String streamId;
    public int value;

    public UrlBuilder(Context c, String streamId) {
        this.context = c;
        this.streamId = streamId;
        this.value = Integer.parseInt(streamId);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "?id=" + streamId + "&token=" + value;
    }
}
