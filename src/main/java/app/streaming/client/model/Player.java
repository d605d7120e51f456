package app.streaming.client.model;

public class Player {

    public int id;
    public String name;
    public int icon;

    public Player(int id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    // the "nothing chosen" answer uses id -1
    public Player(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
