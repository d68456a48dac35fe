package x2;

/** One line of a card: its text and its colour (an Integer). model.StatusLabel is this class too. */
public class StatusLabel {
    public final Object text;
    public final Object color;

    public StatusLabel(Object text, Object color) {
        this.text = text;
        this.color = color;
    }
}
