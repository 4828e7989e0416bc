/*
 * Reads a binary script resource and turns each scene in it into a list, text, popup or text-entry
 * screen, then runs the actions the user picks. The constructor reads the header and the keypad
 * letter sets, then loads scene 5. loadScene moves a fresh stream to a scene's record and reads
 * its mode and two follow-up scenes; for screen modes it sets loadRequested so that the next
 * update calls readScene, which reads the rest of the record. Key and command handlers only set
 * request flags, which update carries out in a fixed order on the next tick. A change of game
 * state is held in resultCode and dirty until applyPending passes it to GameState.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interprets the binary screen scripts stored in resource {@code m} and
 * drives the list, text, popup and text-entry screens built from them.
 */
public final class ScriptScreen implements GameScreen {
  /**
   * Click value appended as clk to the link URL; reset to 0 when scene 5 loads scene 7.
   */
  private int clickId;
  /**
   * Nine ints read from the resource header, returned by getTable.
   */
  private static int[] table;
  /**
   * One row per visible list entry: [0] action or option variable, [1] target scene, [2] action
   * bit mask, [3] option count, [4] first label index, [5] target count, [6] first target index,
   * [7] entry state, where 1 hides the entry.
   */
  private static int[][] items;
  /**
   * Option labels of all list entries, each entry's run starting at items[n][4].
   */
  private static String[] labels;
  /**
   * Values read after each entry, used as variable/value pairs by action bit 5, each entry's run
   * starting at items[n][6].
   */
  private static int[] linkTargets;
  /**
   * Number of visible list entries, the upper bound for the selection when scrolling in mode 0.
   */
  private static int step;
  /**
   * Scenes loaded for the confirm and back paths of the current scene.
   */
  private static int okAction;
  private static int secondAction;
  /**
   * Scene mode read from the script: 0 list, 1 text, 2 popup, 3 text entry; 4 to 6 select another
   * game state and 7 redirects.
   */
  private static int mode;
  /**
   * Stays open between loadScene and readScene so that readScene continues where loadScene
   * stopped.
   */
  private static DataInputStream reader;
  /**
   * Requests set by loadScene and the key and command handlers, carried out by the next update.
   */
  private static boolean loadRequested;
  private static boolean selectRequested;
  private static boolean backRequested;
  /**
   * Pending move: -1 up, 1 down, 0 none.
   */
  private static int scroll;
  /**
   * Pending option change: -1 left, 1 right; also the step that runActions adds to an option's
   * value.
   */
  private static int advance;
  private static BusyIndicator listener;
  private static Command[] commands;
  /**
   * Game state to switch to (0 for this screen) and whether applyPending still has to apply it.
   */
  private static boolean dirty;
  private static int resultCode;
  /** Letters cycled through on each numeric key, indexed by digit. */
  private static String[] keyLetters = new String[10];
  /**
   * Text being edited in mode 3, at most 20 characters.
   */
  private StringBuffer text;
  /**
   * Digit key whose letter can still be cycled, -1 once that letter is accepted.
   */
  private int lastDigit = -1;
  private int letterIndex;
  /**
   * Time left before the open letter is accepted, counted down by update's elapsed value.
   */
  private int idleTimer;
  /**
   * False until update has accepted the last letter and redrawn the text.
   */
  private boolean committed = true;
  /**
   * GameState text slot the entry is stored in.
   */
  private int fieldIndex;
  /**
   * 1 takes digits only; other values cycle letters per key, and 0 also shows a '_' cursor after
   * accepted text.
   */
  private int fieldMode;
  /**
   * Cancel command shown in mode 3 in place of BACK commands while text is non-empty; it deletes a
   * character.
   */
  private Command backCommand;

  /**
   * Reads the header: a scene-count byte, the scene offsets (skipped here), nine ints, a skipped
   * block preceded by its short length, then for each of the ten keys a count byte followed by
   * that many letters of one byte each.
   */
  public ScriptScreen(BusyIndicator listener) {
    try {
      this.listener = listener;

      reader = new DataInputStream(getClass().getResourceAsStream("m"));

      table = new int[9];

      int sceneCount = readValue(2);
      /* skip the scene offsets */
      readValue(-(sceneCount * 2));

      for (int i = 0; i < 0x09; i++) {
        table[i] = readValue(4);
      }

      int tableLength = readValue(3);

      readValue(-tableLength);   /* skip table */

      int k = 0;

      do {
        StringBuffer entries = new StringBuffer();

        int count = readValue(2);
        for (int j = 0; j < count; j++) {
          entries.append((char) readValue(2));
        }

        keyLetters[k] = entries.toString();
      } while (++k < 0x0a);

      reader.close();

      reader = null;
      // One saved selection per scene, indexed by scene - 1.
      GameState.sceneSelections = new int[sceneCount];
      // Scene 5 is the starting scene; its body is read on the first update.
      this.loadScene(5);
    } catch (Exception e) {
    }
  }

  /**
   * Returns the nine values read from the head of the script resource.
   */
  public final int[] getTable() {
    return table;
  }

  /**
   * Opens a screen of the given mode with the given entry count and
   * commands, without reading a scene from the script.
   */
  public final void open(int mode, int step,
                         Command[] commands) {
    this.mode = mode;
    this.step = step;

    GameState.selection = 0;

    // For text entry, step is reused as the field mode and slot 0 is edited, starting from its
    // stored text.
    if (this.mode == 3) {
      if (backCommand != null) listener.removeCommand(backCommand);
      this.backCommand = new Command(Strings.get(116), Command.CANCEL, 1);
      this.fieldMode = step;
      this.fieldIndex = 0;

      String existing = GameState.getText(0);

      this.text = new StringBuffer();
      if (existing != null)
        this.text.append(existing);

      ScreenRenderer.setText(this.text.toString() + "_");
    }

    this.commands = commands;

    if (commands != null) this.updateCommands();
  }

  /**
   * Loads the specified scene.
   */
  public final void loadScene(int scene) {
    // Scene 6 is not read from the script: it runs action bit 1 of the selected entry, which ends
    // this screen with state 4.
    if (scene == 0x06) {
      this.runActions(2);
      return;
    }

    // A stream left open by the last scene (a redirect, a popup or modes 4-6) is closed first.
    try {
      reader.close();
    } catch (Exception e) {
    }
    reader = new DataInputStream(getClass().getResourceAsStream("m"));

    /* skip to the scene's offset entry */
    readValue(-(2 * scene - 1));

    int length = readValue(3);
    /* skip to scene */
    readValue(-length);

    /* read scene */
    mode = readValue(2);
    // Redirect record: after one ignored byte and a variable index comes a byte table of scenes,
    // and skipping the variable's value in bytes picks the entry, so value 2 loads the third scene
    // listed.
    if (mode == 7) {
      /* redirect: the next scene is chosen by a variable's value */
      readValue(2);

      int index = readValue(2);
      readValue(-GameState.getVariable(index));

      /* read and use this scene */
      this.loadScene(readValue(2));
    } else {
      okAction = readValue(2);
      secondAction = readValue(2);

      // Modes 4 to 6 hand over to game states 1 to 3 and read nothing more; other modes stay in
      // state 0 and leave the stream at the scene body for readScene.
      switch (mode) {
        case 4:
          resultCode = 1;
          break;
        case 5:
          resultCode = 2;
          break;
        case 6:
          resultCode = 3;
          break;
        default:
          resultCode = 0;
          loadRequested = true;
          break;
      }

      // Only a change of state marks the screen dirty, so applyPending leaves the state alone when
      // it already matches.
      if (GameState.getState() != resultCode) {
        GameState.stateApplied = false;
        dirty = true;
      }

      GameState.setScene(scene);
    }

    // Commands of the old scene are removed here; readScene creates the new ones.
    if (commands != null) {
      for (int i = 0; i < commands.length; i++) {
        if (commands[i] != null) listener.removeCommand(commands[i]);
      }
    }

    if (backCommand != null) listener.removeCommand(backCommand);
    commands = null;
    this.backCommand = null;
  }

  /**
   * Reads the body of the current scene from the stream and sets up
   * the screen for it.
   */
  private void readScene() {
    int background = readValue(2);
    int title = readValue(3);

    // A single row is enough for text and popup scenes, which use only items[0].
    items = new int[1][8];

    if (mode == 2) {
      // Popups fill the screen less 14 on each side and read nothing further from the record.
      ScreenRenderer.setupPopup(14, 14, GameMIDlet.screenWidth - 28, GameMIDlet.screenHeight - 28, 255, background, new int[] {-1, -1, -1});
      ScreenRenderer.setText(Strings.get(title));
      return;
    }

    Image backgroundImage = Strings.getImage(readValue(4));
    String string = Strings.get(title);
    // A non-zero flag byte drops the title for script-built lists and text screens.
    if (readValue(1) != 0) string = null;

    int commandCount = readValue(2);
    commands = new Command[commandCount];

    for (int i = 0; i < commandCount; i++) {
      // Each command is a label string id followed by its Command type.
      commands[i] = new Command(Strings.get(readValue(3)), readValue(2), 1);
    }

    if (mode == 0) {
      step = 0;

      // Scene 22 lists languages from Strings instead of script entries; its selection starts at
      // variable 2.
      if (GameState.getScene() == 22) {
        /* language selection list */
        String[] names = Strings.getLanguageNames();

        ScreenRenderer.setupList(names.length, backgroundImage, Strings.get(title), background, 0, 0, -1, -1, null);

        for (int i = 0; i < names.length; i++) {
          ScreenRenderer.setItem(i, null, names[i], 0);
          step++;
        }

        // Selection starts at the language stored in variable 2 and is saved as scene 22's
        // selection.
        GameState.selection = GameState.sceneSelections[21] = GameState.getVariable(2);
        ScreenRenderer.scroll(0);
      } else {
        int entryCount = readValue(2);

        ScreenRenderer.setupList(entryCount, backgroundImage, string, background, 0, 0, -1, -1, null);

        items = new int[entryCount][8];
        // Counts of option labels and target values for the whole scene come before the entries.
        labels = new String[readValue(2)];
        linkTargets = new int[readValue(2)];

        int k = 0;
        int l = 0;

        for (int i = 0; i < entryCount; i++) {
          int action = readValue(2);

          int value;
          // A non-zero flag byte takes the entry's state from GameState.getItemState, keyed by its
          // action byte; otherwise the state is 0.
          if ((value = readValue(2)) != 0) {
            value = GameState.getItemState(action);
          }
          // Rows are indexed by step, the count of visible entries so far, so hidden entries take
          // no row.
          items[step][7] = value;

          // Hidden entries are skipped byte for byte: 8 bytes of label, icon, scene and mask, then
          // the variable byte and two bytes per option, then the targets; with 3 options that is
          // 2*3+1 = 7 bytes.
          if (value == 1) {
            /* hidden entry: skip its record */
            readValue(-8);

            int actionCount = readValue(2);
            readValue(-((actionCount * 2) + Math.min(1, actionCount)));

            int choiceLength = readValue(2);
            readValue(-choiceLength);
          } else {
            items[step][0] = action;

            String label = Strings.get(readValue(3));
            Image icon = Strings.getImage(readValue(4));

            items[step][1] = readValue(2);
            items[step][2] = readValue(2);
            int optionCount = readValue(2);

            items[step][3] = optionCount;
            items[step][4] = k;

            // An entry with options replaces its action with the variable that holds the chosen
            // option, and shows that option's label: with k = 4 and variable value 1 it shows
            // labels[5].
            if (optionCount > 0) {
              items[step][0] = readValue(2);

              /* label of the option currently stored in the variable */
              int p = k + GameState.getVariable(items[step][0]);

              for (int o = 0; o < optionCount; o++) {
                labels[k] = label + " [" + Strings.get(readValue(3)) + "]";
                k++;
              }

              label = labels[p];
            }

            int targetCount = readValue(2);

            items[step][5] = targetCount;
            items[step][6] = l;

            if (targetCount > 0) {
              for (int o = 0; o < targetCount; o++) {
                linkTargets[l] = readValue(2);
                l++;
              }
            }

            ScreenRenderer.setItem(step, icon, label, value);
            step++;
          }
        }
      }
    } else {
      String string1 = null;

      if (mode == 3) {
        this.backCommand = new Command(Strings.get(116), Command.CANCEL, 1);
        this.fieldIndex = readValue(2);
        this.fieldMode = readValue(2);

        String existing = GameState.getText(fieldIndex);

        this.text = new StringBuffer();

        if (existing != null)
          this.text.append(existing);

        string1 = this.text.toString();
        // Set false so that the first update shows the loaded text with its cursor.
        this.committed = false;
      } else if (mode == 1) {
        string1 = Strings.get(readValue(3));
      }

      // Non-list scenes use items[0] as their only entry: the confirm scene, the action mask byte
      // and the target count.
      items[0][7] = 0;
      items[0][1] = okAction;
      items[0][2] = readValue(2);

      int count = readValue(2);
      items[0][5] = count;
      // Targets are read into the start of linkTargets, where items[0][6], left at 0, points.
      linkTargets = new int[count * 2];

      for (int i = 0; i < count; i++) {
        linkTargets[i] = readValue(2);
      }

      ScreenRenderer.setupText(backgroundImage, string, background, 0, 0, -1, -1, null);
      ScreenRenderer.setText(string1);
    }

    try {
      reader.close();
    } catch (Exception e) {
    }

    reader = null;

    // Restores the selection this scene had when it was last left, indexed by scene - 1.
    GameState.selection = GameState.sceneSelections[GameState.getScene() - 1];
    updateCommands();
    ScreenRenderer.scroll(0);
  }

  /**
   * Removes the screen's commands and adds back the ones that apply.
   */
  private void updateCommands() {
    // Every command is removed and added again so the order stays the same; in mode 3 with
    // non-empty text, BACK-type commands are left out and backCommand is shown instead, so the
    // back key deletes rather than leaves.
    if (backCommand != null) listener.removeCommand(backCommand);
    for (int i = 0; i < commands.length; i++) {
      listener.removeCommand(commands[i]);
      if (mode != 3 || text.length() == 0 || commands[i].getCommandType() != Command.BACK) {
        listener.addCommand(commands[i], null);
      }
    }
    if (mode == 3 && text.length() != 0) listener.addCommand(backCommand, null);
  }

  /**
   * Runs the actions whose bits are set in the given mask, highest bit
   * first, for the selected entry.
   *
   * @param         choice
   *                bit mask of the actions to run
   */
  private void runActions(int choice) {
    // Bits are tested from 7 down by comparing with each power and subtracting it, so choice must
    // be below 256; 5 runs bit 2 and then bit 0. Bits with no case are consumed and do nothing.
    for (int i = 7; i >= 0; i--) {
      int power = 1 << i;

      if (choice >= power) {
        // For bits 0 and 1, items[selection][1] is the target scene.
        int action = items[GameState.selection][1];

        switch (i) {
          case 0:
            if (GameState.getScene() == 5 && action == 7) {
              clickId = 0;
            }

            // The target scene opens at its first entry.
            GameState.sceneSelections[action - 1] = 0;

            this.loadScene(action);
            break;

          case 1:
            // Only scene 7 opens a link: the query values are appended to the stored URL, joined
            // with '&' unless it already ends in '?', and the canvas is deactivated and the sound
            // reset before the platform request.
            if (GameState.getScene() == 7) {
              GameMIDlet midlet = GameMIDlet.getInstance();
              String url;

              if ((url = GameState.linkUrl) != null) {
                if (url.charAt(url.length() - 1) != '?') url += "&";

                url += "aid=APP_ID";
                url += "&clk=" + clickId;
                String carrier = GameState.carrier;
                if (carrier != null) url += "&car=" + carrier;

                String[] languages = Strings.getLanguageCodes();
                url += "&lng=" + languages[GameState.getVariable(2)];
                midlet.canvas.setActive(false);
                midlet.sound.reset();

                /* start web browsing */
                try {
                  midlet.platformRequest(url);
                } catch (Exception e) {
                }
              }
            }

            // Every bit 1 action ends with game state 4, applied by applyPending.
            resultCode = 4;
            dirty = true;
            break;

          case 2: {
            /* cycle the entry's option */
            int next = (GameState.getVariable(items[GameState.selection][0]) + advance) % items[GameState.selection][3];
            if (next < 0) next = items[GameState.selection][3] - 1;

            GameState.setVariable(items[GameState.selection][0], next);
            ScreenRenderer.setItem(GameState.selection, null, labels[items[GameState.selection][4] + next], 0);
            ScreenRenderer.scroll(0);
            break;
          }

          case 5: {
            /* apply variable assignments stored as pairs */
            int count = items[GameState.selection][5];
            int base = items[GameState.selection][6];

            for (int k = 0; k < count; k += 2) {
              GameState.setVariable(linkTargets[base + k], linkTargets[base + k + 1]);
            }
            break;
          }

          default:
            break;
        }

        choice -= power;
      }
    }
  }

  /**
   * Handler for the menu choice: resets the state and loads the scene
   * for the first or second action.
   */
  public final void onMenuChoice(int choice) {
    // State 0 is this screen; choice 1 loads the confirm scene, 2 the back scene, and any other
    // choice only resets the state.
    GameState.setState(0);

    switch (choice) {
      case 1:
        loadScene(okAction);
        return;
      case 2:
        loadScene(secondAction);
        break;
      default:
        break;
    }
  }

  /**
   * Applies a pending state change, if any.
   */
  public final void applyPending() {
    if (dirty) {
      // Runs only after loadScene or an action has changed resultCode; it clears the renderer and
      // hands the state to GameState once.
      ScreenRenderer.clear();
      GameState.setState(resultCode);

      dirty = false;
    }
  }

  public final void activate() {
  }

  /**
   * Updates the screen state:
   * - once the idle time after a key press has passed, the entered
   *   letter is accepted; and
   * - queued scene loads, scrolling, option changes, selections and
   *   back requests are carried out.
   */
  public final void update(int elapsed, int now) {
    /* auto accept character */
    this.idleTimer -= elapsed;
    // The timer never goes below 0, so a letter is accepted on the first tick with no time left.
    this.idleTimer = Math.max(0, this.idleTimer);
    // Accepting a letter ends cycling on that key, so its next press adds a new letter; the check
    // stops at 20 characters.
    if (this.idleTimer == 0 &&
        !this.committed &&
        mode == 3 &&
        this.text.length() < 20) {
      this.lastDigit = -1;

      if (this.fieldMode == 0) {
        ScreenRenderer.setText(this.text.toString() + "_");
      } else {
        ScreenRenderer.setText(this.text.toString());
      }
      ScreenRenderer.scroll(0);
      this.committed = true;
    }

    // Reading a scene discards any input queued for the previous scene.
    if (loadRequested) {
      this.readScene();
      loadRequested = false;

      scroll = 0;
      advance = 0;
      selectRequested = false;
    }

    if (scroll != 0) {
      // List moves stay within the visible entries and are saved per scene.
      if (mode == 0) {
        if ((GameState.selection + scroll >= 0) &&
            (GameState.selection + scroll < step)) {
          GameState.selection += scroll;
          ScreenRenderer.scroll(scroll);
          GameState.sceneSelections[GameState.getScene() - 1] = GameState.selection;
        }
      } else if (mode == 2 && scroll == 1 && ScreenRenderer.isScrolledToEnd()) {
        ScreenRenderer.clear();
        this.loadScene(secondAction);
      } else {
        ScreenRenderer.scroll(scroll);
      }

      scroll = 0;
    }

    if (advance != 0) {
      // Left and right only change entries that are not hidden and whose mask is exactly 4, the
      // option-cycling bit.
      if (mode == 0 && GameState.selection < items.length
          && items[GameState.selection][2] == 4
          && items[GameState.selection][7] == 0) {
        runActions(4);
      }

      advance = 0;
    }

    if (selectRequested) {
      selectRequested = false;

      // Selecting in a popup dismisses it; in scene 22 the selected row becomes the language in
      // variable 2 before the confirm scene loads.
      if (mode == 2) {
        ScreenRenderer.clear();
        this.loadScene(secondAction);
      } else if (GameState.getScene() == 22) {
        GameState.setVariable(2, GameState.selection);

        ScreenRenderer.clear();
        this.loadScene(okAction);
      } else if (items[GameState.selection][7] == 0) {
        if (items[GameState.selection][2] == 4) {
          advance = 1;
          runActions(items[GameState.selection][2]);
          advance = 0;
        } else {
          runActions(items[GameState.selection][2]);
        }
      }
    }

    if (backRequested) {
      // Back loads the scene's back scene.
      loadScene(secondAction);
      backRequested = false;
    }
  }

  /**
   * Draws the screen.
   *
   * @param         graphics
   *                graphics object to use for drawing
   * @param         repaint
   *                true if a full repaint is necessary
   */
  public final void paint(Graphics graphics, boolean repaint) {
    ScreenRenderer.paint(graphics);
  }

  public final void keyPressed(int keyCode, int gameAction) {
    // In text entry, digit keys type and the other keys handled here only end the open letter.
    if (mode == 3) {
      if (keyCode >= 0x30 && keyCode <= 0x39) {
        int index = keyCode - 0x30;

        if (this.fieldMode == 1) {    /* digits only */
          editText((char) (index + '0'));
        } else {    /* letters cycled per key */
          // A repeat of the same key before the letter is accepted replaces the last character
          // with the key's next letter, wrapping: with 3 letters, the fourth press shows the first
          // again.
          if (index == lastDigit) {
            letterIndex = (letterIndex + 1) % keyLetters[index].length();
            text.setCharAt(text.length() - 1, keyLetters[index].charAt(letterIndex));
            GameState.setText(fieldIndex, text.toString());
          } else {
            letterIndex = 0;
            editText(keyLetters[index].charAt(letterIndex));
          }
        }

        // The first character makes updateCommands swap BACK for the delete command.
        if (this.text.length() == 1) updateCommands();

        lastDigit = index;
        // Each key press restarts the 1200 wait after which update accepts the letter.
        this.idleTimer = 1200;
        ScreenRenderer.setText(this.text.toString());
        ScreenRenderer.scroll(0);
      } else if (keyCode == '#' || keyCode == '8' || gameAction == Canvas.DOWN) {
        this.idleTimer = 0;
        this.lastDigit = -1;
      }

      this.committed = false;

      /* Delete character */
      if (keyCode == -8 && mode == 3 && this.text.length() != 0) {
        editText('\0');
        return;
      }
    } else {
      // Outside text entry, keypad 2 and 8 scroll, 5 selects and 4 and 6 change options; game
      // actions are used only for keys other than digits, '#' and '*', so a keypad digit never
      // maps twice.
      if (keyCode == Canvas.KEY_NUM2) {
        scroll = -1;
      } else if (keyCode == Canvas.KEY_NUM8) {
        scroll = 1;
      } else if (keyCode == Canvas.KEY_NUM5) {
        selectRequested = true;
      } else if (keyCode == Canvas.KEY_NUM4) {
        advance = -1;
      } else if (keyCode == Canvas.KEY_NUM6) {
        advance = 1;
      } else if (!(keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*')) {
        if (gameAction == Canvas.UP) {
          scroll = -1;
        } else if (gameAction == Canvas.DOWN) {
          scroll = 1;
        } else if (gameAction == Canvas.FIRE) {
          selectRequested = true;
        } else if (gameAction == Canvas.LEFT) {
          advance = -1;
        } else if (gameAction == Canvas.RIGHT) {
          advance = 1;
        }
      }
    }
  }

  public final void keyReleased(int keyCode, int gameAction) {
  }

  /**
   * Handles a command chosen by the user.
   *
   * @param         command
   *                command to handle
   */
  public final void handleCommand(Command command) {
    switch (command.getCommandType()) {
      case Command.BACK:
        // BACK is ignored in popups and in modes other than list, text and text entry, where it
        // queues loading the back scene.
        if (mode != 0 && mode != 1 && mode != 3) {
          break;
        }
        backRequested = true;
        return;

      case Command.CANCEL:
        // In text entry CANCEL deletes a character; in other modes it does nothing here.
        if (mode == 3 && text.length() != 0) {
          editText('\0');
          return;
        }
        break;

      case Command.OK:
        selectRequested = true;
        return;

      case Command.EXIT:
        // EXIT runs action bit 1, which ends this screen with state 4.
        this.runActions(2);
        break;

      default:
        break;
    }
  }

  /**
   * Edits the text and stores it in the game state. A '\0' deletes the
   * last character.
   */
  private void editText(char character) {
    // Deleting reopens editing, and emptying the text puts the BACK commands back.
    if (character == '\0') {
      text.deleteCharAt(text.length() - 1);
      committed = false;
      // The next digit starts a new letter.
      lastDigit = -1;

      if (text.length() == 0)
        updateCommands();
    } else {
      /* append character, or replace the last one when full */
      if (text.length() < 20) {
        text.append(character);
      } else {
        text.setCharAt(text.length() - 1, character);
      }
    }

    // Every edit is stored at once, so the text is found again when the field is reopened.
    GameState.setText(fieldIndex, text.toString());
  }

  /**
   * Reads a value of the given kind: 1 signed byte, 2 unsigned byte,
   * 3 short, 4 int; a negative argument skips that many bytes.
   */
  private static int readValue(int numBytes) {
    // Any read error, end of stream included, yields 0, so a short resource reads as zeros instead
    // of failing.
    int result = 0;

    try {
      switch (numBytes) {
        case 2:
          result = reader.readUnsignedByte();
          break;

        case 1:
          result = reader.readByte();
          break;

        case 3:
          result = reader.readShort();
          break;

        case 4:
          result = reader.readInt();
          break;

        default:
          // The skip count is the negated argument; an argument of 0 skips nothing.
          reader.skipBytes(-numBytes);
          break;
      }
    } catch (Exception e) {
    }

    return result;
  }

  public final void setAction(int type, int value) {
    // Type 1 sets the confirm scene; any other type sets the back scene.
    switch (type) {
      case 1:
        okAction = value;
        return;

      default:
        secondAction = value;
        return;
    }
  }
}
