// Stand-in of the platform's tab page.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class TabPage extends Control {
}
