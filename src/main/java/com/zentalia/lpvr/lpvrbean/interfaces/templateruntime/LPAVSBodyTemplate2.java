/*
 * Template holding the inherited type and title, a text field and one image.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate2 extends LPAVSMessage {
    private String textField;
    private ImageBean image;

    public String getTextField() {
        return textField;
    }

    public ImageBean getImage() {
        return image;
    }
}
