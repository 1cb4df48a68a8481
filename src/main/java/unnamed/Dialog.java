/*
 * A form with a title, text and one or two commands, built fresh on each show. show remembers the
 * covered screen, the listener and the code. commandAction then either restores that screen, when
 * there is no listener, or turns the pressed command into a key for the listener. With a listener
 * the dialog does not leave by itself; the listener must choose the next screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * A screen with a title, a text and one or two buttons. With a listener, a button reports its key
 * and the dialog's code; without one, the button returns to the screen the dialog covered.
 */
public final class Dialog
implements CommandListener {
    public static final int ID_EXIT = 1;
    public static final int ID_BACK = 2;
    public static final int ID_OK = 31;
    /**
     * Three 30 x 16 buttons: left at x 0, right at 30, single at 60.
     */
    public static Image buttonsImage;
    private DialogListener listener;
    private int code;
    private Displayable covered;
    private Command okCommand;
    private Command backCommand;

    static {
        try {
            // A missing or unreadable resource leaves buttonsImage null; this class itself does
            // not draw it.
            buttonsImage = Image.createImage("/buttons.png");
        }
        catch (IOException e) {
        }
    }

    /**
     * A notice like showInfo; its button returns to the covered screen and tells the listener nothing.
     */
    public final void show(String title, String text, DialogListener listener) {
        this.showInfo(title, text);
    }

    public final void showInfo(String title, String text) {
        this.show(title, text, null, 0, "\u786e\u5b9a", 1);
    }

    /**
     * One button reports ID_OK; two report ID_EXIT for confirm and ID_BACK for the labelled one.
     */
    public final void show(String title, String text, DialogListener listener, int code, String buttonLabel, int buttons) {
        this.listener = listener;
        this.code = code;
        // Taken before setCurrent, so it is the screen the dialog covers.
        this.covered = Util.app.display.getCurrent();
        Form form = new Form(title);
        form.append(text);
        // Only a two-button dialog gets this extra command, and it maps to ID_EXIT.
        if (buttons > 1) {
            this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            form.addCommand(this.okCommand);
        }
        // A single button is typed OK, and the second of two is typed BACK. trim drops spaces
        // around the label.
        this.backCommand = new Command(buttonLabel.trim(), buttons > 1 ? Command.BACK : Command.OK, 2);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        Util.app.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (this.listener == null) {
            Util.app.display.setCurrent(this.covered);
            return;
        }
        // okCommand is null when only one button was added, so a press maps to ID_OK. With two
        // buttons, confirm gives ID_EXIT and the labelled one gives ID_BACK.
        this.listener.onKeyResponse(command == this.okCommand ? ID_EXIT : (this.okCommand == null ? ID_OK : ID_BACK), this.code);
    }
}
