/*
 * Callback a dialog uses to report which button was pressed, and for which request.
 */
package unnamed;

/**
 * Receives the key of a dialog's button together with the code the dialog was shown with.
 */
public interface DialogListener {
    public void onKeyResponse(int key, int code);
}
