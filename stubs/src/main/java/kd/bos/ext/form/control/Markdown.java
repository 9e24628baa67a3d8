// Stand-in of the platform's markdown control: the text it shows.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String display() {
        return text;
    }
}
