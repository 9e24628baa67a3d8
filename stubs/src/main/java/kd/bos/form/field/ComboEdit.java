// Stand-in of the platform's combo field editor: the options set by a plug-in.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String display() {
        if (comboItems.isEmpty()) {
            return super.display();
        }
        StringBuilder sb = new StringBuilder("options");
        for (ComboItem i : comboItems) {
            sb.append(' ').append(i.getValue()).append('=').append(i.getCaption() == null ? "" : i.getCaption().getLocaleValue());
        }
        return sb.toString();
    }
}
