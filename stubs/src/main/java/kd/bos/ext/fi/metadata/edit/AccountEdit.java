// Stand-in for the platform type kd.bos.ext.fi.metadata.edit.AccountEdit: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** The account field editor: a base-data editor. */
public class AccountEdit extends BasedataEdit {
    public AccountEdit() {
    }

    public AccountEdit(String key) {
        super(key);
    }
}
