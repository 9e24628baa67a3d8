// Stand-in of the platform's client proxy of a view: actions sent to the client (closeWindow closes the view).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
