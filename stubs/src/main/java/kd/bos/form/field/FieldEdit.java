// Stand-in of the platform's field editor: a control bound to a field, with its must-input flag.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String display() {
        return mustInput ? "must-input" : null;
    }
}
