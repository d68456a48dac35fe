/*
 * Groups the three EditTexts of a device form into one immutable holder, so code reading the form
 * gets all three together.
 */
package model;

import android.widget.EditText;

/** The IP, port and comm-key fields of a device form. */
public final class IpFormFields {
    public final EditText ipField;
    public final EditText portField;
    public final EditText keyField;

    public IpFormFields(EditText ipField, EditText portField, EditText keyField) {
        this.ipField = ipField;
        this.portField = portField;
        this.keyField = keyField;
    }
}
