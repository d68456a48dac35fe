/*
 * Immutable pairing of a line's text with its colour as an int.
 */
package model;

/** One line of a card: its text and its colour. */
public final class StatusLabel {
    public final String text;
    public final int color;

    public StatusLabel(String text, int color) {
        this.text = text;
        this.color = color;
    }
}
