// Stand-in of the platform's label: the text it shows.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String display() {
        return text;
    }
}
