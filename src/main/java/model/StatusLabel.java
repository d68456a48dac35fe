package model;

/** x2.StatusLabel (a line's text and its colour) under the name the admin panel uses. */
public final class StatusLabel extends x2.StatusLabel {
    public StatusLabel(String text, Integer color) {
        super(text, color);
    }
}
