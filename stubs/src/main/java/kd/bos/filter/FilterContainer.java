// Stand-in of the platform's filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
}
