// Stand-in for the platform (see README): a label control.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state.put("text", text);
    }
}
