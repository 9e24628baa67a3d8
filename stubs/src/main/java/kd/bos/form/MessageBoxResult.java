// Stand-in of the platform's answers to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), OK(1), Cancel(2), None(0);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
