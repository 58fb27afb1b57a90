// Stand-in for the platform (see README): the edit control of an attachment field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class AttachmentEdit extends Control {
    public AttachmentModel getAttachmentModel() {
        return new AttachmentModel();
    }
}
