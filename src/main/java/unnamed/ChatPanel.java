/*
 * Keeps the table's recent chat lines and shows them on a form whose last item is a text field.
 * Sending wraps the typed text in a CHAT_LINE message for the connection. Lines come in through
 * addLine from GameContext even while the form is closed, so reopening rebuilds the form from the
 * stored lines. Closing the form is reported to the canvas through onDialogResult with 2, and each
 * incoming line with 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat: keeps the recent lines and shows them with a field to send a line.
 */
public final class ChatPanel
implements CommandListener {
    private MilitaryChessCanvas canvas;
    private Display display;
    private GameContext gameContext;
    /**
     * Formatted lines, oldest first. setVisible replays them when it builds the form.
     */
    private Vector lines = new Vector();
    /**
     * Non-null only while the chat form is built; addLine uses it to decide whether to add the new
     * line to the screen.
     */
    private Form form;
    private TextField textField;
    private Command sendCommand;
    private Command backCommand;

    public ChatPanel(MilitaryChessCanvas canvas, Display display, GameContext gameContext) {
        this.canvas = canvas;
        this.display = display;
        this.gameContext = gameContext;
        this.sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
        this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
    }

    public final void setVisible(boolean visible) {
        if (!visible) {
            this.form = null;
            this.canvas.onDialogResult(2);
            return;
        }
        this.form = new Form("\u804a\u5929\u5ba4");
        int i = 0;
        while (i < this.lines.size()) {
            this.form.append((String)this.lines.elementAt(i));
            ++i;
        }
        this.textField = new TextField(null, "", 60, TextField.ANY);
        this.form.append(this.textField);
        this.form.addCommand(this.sendCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        // Records on the canvas the screen the form is about to cover, before setCurrent replaces
        // it.
        this.canvas.previousDisplayable = this.display.getCurrent();
        this.display.setCurrent(this.form);
    }

    /**
     * Keeps the last 20 lines and tells the canvas that a line came in.
     */
    public final void addLine(String name, String text) {
        String line = name + "\uff1a" + text + "\n";
        this.lines.addElement(line);
        if (this.lines.size() > 20) {
            this.lines.removeElementAt(0);
        }
        if (this.form != null) {
            // Inserts before the last item, the text field, so the field stays at the bottom. For
            // example, a form holding one line and the field has size 2, so the new line goes at
            // index 1.
            this.form.insert(this.form.size() - 1, new StringItem(null, line));
        }
        this.canvas.onDialogResult(1);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.setVisible(false);
            return;
        }
        String text = this.textField.getString();
        // An empty line, or no connection after leaving the table, sends nothing and keeps the
        // typed text.
        if (text.length() == 0 || this.gameContext.network == null) {
            return;
        }
        byte[] bytes = GameContext.utf8(text);
        // Layout is the code at 0, the text's byte length at 4 and the UTF-8 bytes from 8. For
        // example, "hi" gives a 10-byte message with 2 at offset 4.
        Message message = new Message(8 + bytes.length);
        message.putInt(0, GameContext.CHAT_LINE);
        message.putInt(4, bytes.length);
        message.putBytes(8, bytes, bytes.length);
        // -1 awaits no answer, so no timeout is armed for a chat line.
        this.gameContext.network.send(message, -1);
        this.textField.setString("");
    }
}
