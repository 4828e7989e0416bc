import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsComposer implements GameScreen, CommandListener {
    public int timeout = 0x05;
    private ScriptScreen screen;
    private BusyIndicator spec;
    private GameMIDlet GameMIDlet;
    private Command[] wtf;
    private Command cancel;
    private Command send;
    private int writingProgress;
    private int input2;
    private int input;
    private int pendingMenuChoice = 0;
    private boolean leave;
    private String message = "";
    public String smsBody;
    private Form changePhoneNumber;
    private TextField destAddress;

    public final void setOptions(GameMIDlet midlet, ScriptScreen screen, BusyIndicator spec) {
        this.GameMIDlet = midlet;
        this.screen = screen;
        this.spec = spec;
    }

    /**
     * Shows the screen for writingProgress and stores it in input2 so the next select knows where
     * to go.
     */
    private void showState() {
        if (wtf != null) {
            for (int i = 0; i < wtf.length; i++) spec.removeCommand(wtf[i]);
        }
        wtf = null;
        input = 2;
        int string = 0;
        switch (writingProgress) {
            case 0x03: {
                // The first screen offers OK to go on and BACK to leave.
                string = 0x48;
                message = Strings.get(0x49);
                wtf = new Command[] {new Command(Strings.get(12), Command.OK, 1),
                                     new Command(Strings.get(14), Command.BACK, 1)};
                break;
            }
            case 0x04: {
                /* ask for the recipient's number */
                spec.setActive(false);
                // The number field allows up to 15 digits.
                this.destAddress = new TextField(Strings.get(0x4f), "", 15, TextField.PHONENUMBER);
                changePhoneNumber = new Form(Strings.get(0x50));
                changePhoneNumber.append(this.destAddress);
                // The message body is shown under the number.
                changePhoneNumber.append(this.smsBody);
                this.send = new Command(Strings.get(0x51), Command.SCREEN, 1);
                changePhoneNumber.addCommand(this.send);
                this.cancel = new Command(Strings.get(0x0F), Command.BACK, 1);
                changePhoneNumber.addCommand(this.cancel);
                changePhoneNumber.setCommandListener(this);
                Display.getDisplay(GameMIDlet).setCurrent(changePhoneNumber);
                return;
            }
            case 0x05: {
                string = 74;
                message = Strings.get(75);
                wtf = new Command[] {new Command(Strings.get(12), Command.OK, 1)};
                break;
            }
            case 0x06: {
                string = 76;
                message = Strings.get(77) + "\\n\\n" + message;
                // BACK on the error screen reopens the number form.
                input = 4;
                wtf = new Command[] {new Command(Strings.get(14), Command.BACK, 1)};
                break;
            }
            case 0x02: {
                // Leaving is deferred to applyPending, which hands control back to the script
                // screen.
                pendingMenuChoice = 2;
                break;
            }
            default:
                break;
        }

        this.screen.open(1, 1, wtf);

        ScreenRenderer.setupText(null, Strings.get(string), 0, 0, 0, -1, -1, null);

        ScreenRenderer.setText(message);
        message = "";

        // writingProgress is cleared by update right after this call.
        input2 = writingProgress;
    }

    public final void applyPending() {
        int i;

        if (pendingMenuChoice != 0) {
            if (wtf != null) {
                for (i = 0; i < wtf.length; i++) spec.removeCommand(wtf[i]);
            }

            // The script screen's second action is set to timeout before the choice, then timeout
            // goes back to 5.
            this.screen.setAction(2, timeout);
            this.screen.onMenuChoice(pendingMenuChoice);
            this.screen.applyPending();
            timeout = 0x05;
            pendingMenuChoice = 0;
        }
    }

    public final void activate() {
        writingProgress = 3;
    }

    public final void update(int x, int y) {
        if (writingProgress != 0) {
            showState();
            writingProgress = 0;
        }
        if (leave) {
            // Select goes from the first screen to the number form and from the success screen out
            // of this flow.
            if (input2 == 0x03) writingProgress = 4;
            else if (input2 == 5) writingProgress = 2;
            leave = false;
        } else {
            this.screen.update(x, y);
        }
    }

    public final void paint(Graphics g, boolean mustPaint) {
        // Nothing is drawn while leaving, so the old text is not repainted.
        if (pendingMenuChoice != 2) ScreenRenderer.paint(g);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (keyCode == '5' || gameAction == 0x08) {
            leave = true;
        } else {
            this.screen.keyPressed(keyCode, gameAction);
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public final void handleCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.BACK: {
                writingProgress = input;
                break;
            }
            case Command.OK: {
                leave = true;
                break;
            }
            default:
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Built before the cancel check, so destAddress must be non-null when a command arrives.
        String destNumber = (new StringBuffer()).append("sms://").append(destAddress.getString()).toString();

        if (command == this.cancel) {
            // Label compare is by reference against one resource string.
            if (destAddress != null && destAddress.getString().equals("") && this.cancel.getLabel() == Strings.get(0x0E)) {
                writingProgress = 4;
                return;
            }

            changePhoneNumber = null;
            destAddress = null;
            writingProgress = 2;
            spec.setActive(true);
        } else if (command == send) {
            try {
                changePhoneNumber.removeCommand(send);
                changePhoneNumber.removeCommand(cancel);
                changePhoneNumber.deleteAll();
            } catch (Exception e) {}

            // An empty number shows the error screen without sending.
            if (destNumber.equals("sms://")) {
                message = Strings.get(0x52);
                writingProgress = 6;
                spec.setActive(true);
            } else {
                final Form form = changePhoneNumber;
                // Sent on a thread of its own, so a permission prompt or a slow network does not
                // hold up the event thread.
                new Thread() {
                    public void run() {
                        MessageConnection messageConnection = null;
                        try {
                            form.append(Strings.get(0x53));
                            messageConnection = (MessageConnection) Connector.open(destNumber);
                            TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);

                            textMessage.setAddress(destNumber);
                            textMessage.setPayloadText(smsBody);

                            messageConnection.send(textMessage);
                            messageConnection.close();
                            writingProgress = 5;
                            spec.setActive(true);
                        } catch (Exception e) {
                            // Any failure to open, build or send ends on the error screen, with
                            // the connection closed.
                            try {
                                messageConnection.close();
                            } catch (Exception e2) {}
                            writingProgress = 6;
                            spec.setActive(true);
                        }
                    }
                }.start();
            }

            changePhoneNumber = null;
            destAddress = null;
        }
    }
}
