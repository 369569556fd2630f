// Stand-in for the platform type kd.bos.form.ShowType: not the real platform, only what the general ledger calls.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating, NewWindow, ConfirmPanel
}
