// Stand-in of the platform's text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name, String kind) {
        super(name, kind);
    }
}
