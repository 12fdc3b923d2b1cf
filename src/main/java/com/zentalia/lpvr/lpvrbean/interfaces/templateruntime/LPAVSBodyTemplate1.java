/*
 * Text-only template: the inherited type and title plus one text field.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate1 extends LPAVSMessage {
    private String textField;

    public String getTextField() {
        return textField;
    }
}
