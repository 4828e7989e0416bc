/*
 * Walks the user through sending a text message as a chain of steps: an intro screen (3), a form
 * for the recipient's number (4), a success (5) or error (6) screen, and a return step (2). Key
 * and command handlers and the sending thread only set requestedStep; update shows that step
 * through showState on the game thread and then clears it. Text screens are drawn through the
 * script screen in text mode, and step 2 queues menu choice 2 so that applyPending makes the
 * script screen load returnScene. setOptions has to be called before activate.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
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
    /**
     * Scene loaded when the flow ends; reset to 5 after each use.
     */
    public int returnScene = 0x05;
    private ScriptScreen screen;
    private BusyIndicator canvas;
    private GameMIDlet midlet;
    private Command[] commands;
    private Command cancel;
    private Command send;
    /**
     * Step to show on the next update (0 for none), the step last shown, and the step that BACK
     * goes to.
     */
    private int requestedStep;
    private int shownStep;
    private int backStep;
    /**
     * 2 while the return to the script screen is pending.
     */
    private int pendingMenuChoice = 0;
    private boolean selectRequested;
    /**
     * Extra text for the next shown step, cleared once it is shown.
     */
    private String message = "";
    /**
     * Message text, both shown on the number form and sent.
     */
    public String smsBody;
    private Form numberForm;
    private TextField destAddress;

    public final void setOptions(GameMIDlet midlet, ScriptScreen screen, BusyIndicator canvas) {
        this.midlet = midlet;
        this.screen = screen;
        this.canvas = canvas;
    }

    /**
     * Shows the screen for requestedStep and stores it in shownStep so the next select knows where
     * to go.
     */
    private void showState() {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) canvas.removeCommand(commands[i]);
        }
        commands = null;
        // BACK returns to step 2 unless the step below changes it.
        backStep = 2;
        int title = 0;
        switch (requestedStep) {
            case 0x03: {
                title = 0x48;
                message = Strings.get(0x49);
                commands = new Command[] {new Command(Strings.get(12), Command.OK, 1),
                                          new Command(Strings.get(14), Command.BACK, 1)};
                break;
            }
            case 0x04: {
                /* ask for the recipient's number */
                canvas.setActive(false);
                // The field takes at most 15 characters of phone-number input; the form replaces
                // the canvas until it is dismissed.
                this.destAddress = new TextField(Strings.get(0x4f), "", 15, TextField.PHONENUMBER);
                numberForm = new Form(Strings.get(0x50));
                numberForm.append(this.destAddress);
                numberForm.append(this.smsBody);
                this.send = new Command(Strings.get(0x51), Command.SCREEN, 1);
                numberForm.addCommand(this.send);
                this.cancel = new Command(Strings.get(0x0F), Command.BACK, 1);
                numberForm.addCommand(this.cancel);
                numberForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(numberForm);
                return;
            }
            case 0x05: {
                title = 74;
                message = Strings.get(75);
                commands = new Command[] {new Command(Strings.get(12), Command.OK, 1)};
                break;
            }
            case 0x06: {
                title = 76;
                // The error screen appends any pending message, such as the empty-number text, and
                // BACK from it returns to the number form.
                message = Strings.get(77) + "\\n\\n" + message;
                backStep = 4;
                commands = new Command[] {new Command(Strings.get(14), Command.BACK, 1)};
                break;
            }
            case 0x02: {
                // Step 2 shows nothing of its own; it queues menu choice 2 for applyPending.
                pendingMenuChoice = 2;
                break;
            }
            default:
                break;
        }

        // Mode 1 with one entry reuses the script screen's text layout and command handling.
        this.screen.open(1, 1, commands);

        ScreenRenderer.setupText(null, Strings.get(title), 0, 0, 0, -1, -1, null);

        ScreenRenderer.setText(message);
        message = "";

        // requestedStep is cleared by update right after this call.
        shownStep = requestedStep;
    }

    public final void applyPending() {
        int i;

        if (pendingMenuChoice != 0) {
            if (commands != null) {
                for (i = 0; i < commands.length; i++) canvas.removeCommand(commands[i]);
            }

            // The script screen's second action is set to returnScene before the choice, then
            // returnScene goes back to 5.
            this.screen.setAction(2, returnScene);
            this.screen.onMenuChoice(pendingMenuChoice);
            this.screen.applyPending();
            returnScene = 0x05;
            pendingMenuChoice = 0;
        }
    }

    public final void activate() {
        requestedStep = 3;
    }

    public final void update(int elapsed, int now) {
        if (requestedStep != 0) {
            showState();
            requestedStep = 0;
        }
        if (selectRequested) {
            // Select moves the intro on to the number form and the success screen on to the return
            // step; while a select is pending, the script screen is not updated that tick.
            if (shownStep == 0x03) requestedStep = 4;
            else if (shownStep == 5) requestedStep = 2;
            selectRequested = false;
        } else {
            this.screen.update(elapsed, now);
        }
    }

    public final void paint(Graphics g, boolean mustPaint) {
        // Nothing is drawn while the return is pending, so the empty step-2 screen never shows.
        if (pendingMenuChoice != 2) ScreenRenderer.paint(g);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        // Key 5 and fire count as select here; other keys go to the script screen, which scrolls
        // the text.
        if (keyCode == '5' || gameAction == Canvas.FIRE) {
            selectRequested = true;
        } else {
            this.screen.keyPressed(keyCode, gameAction);
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public final void handleCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.BACK: {
                // BACK goes to step 2 from most screens and to step 4 from the error screen.
                requestedStep = backStep;
                break;
            }
            case Command.OK: {
                selectRequested = true;
                break;
            }
            default:
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        String destNumber = "sms://" + destAddress.getString();

        if (command == this.cancel) {
            // Cancel keeps the form (step 4 again) only when the number is empty and the cancel
            // label is the same String object as text 0x0E; otherwise the form is dropped and the
            // flow returns to step 2.
            if (destAddress != null && destAddress.getString().equals("") && this.cancel.getLabel() == Strings.get(0x0E)) {
                requestedStep = 4;
                return;
            }

            numberForm = null;
            destAddress = null;
            requestedStep = 2;
            canvas.setActive(true);
        } else if (command == send) {
            try {
                // The form is emptied first, so that while sending it shows only the progress
                // text.
                numberForm.removeCommand(send);
                numberForm.removeCommand(cancel);
                numberForm.deleteAll();
            } catch (Exception e) {}

            // An empty number goes straight to the error screen with its own message.
            if (destNumber.equals("sms://")) {
                message = Strings.get(0x52);
                requestedStep = 6;
                canvas.setActive(true);
            } else {
                // The thread keeps its own reference, since numberForm is cleared right after the
                // thread starts.
                final Form form = numberForm;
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
                            // Success shows step 5 and hands the screen back to the canvas.
                            requestedStep = 5;
                            canvas.setActive(true);
                        } catch (Exception e) {
                            // Any failure to open, build or send ends on the error screen, with
                            // the connection closed.
                            try {
                                messageConnection.close();
                            } catch (Exception e2) {}
                            requestedStep = 6;
                            canvas.setActive(true);
                        }
                    }
                }.start();
            }

            numberForm = null;
            destAddress = null;
        }
    }
}
