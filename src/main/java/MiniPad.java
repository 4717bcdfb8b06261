/*
 * A MIDP note pad in which each note is a record store named by its title, whose record 1 holds
 * the text. The implicit list shows "<New Entry>" followed by every store name. Choosing an item
 * loads that store into the editor, or leaves the editor blank when no such store exists. Saving
 * moves to the title box, whose OK writes the text and then returns to the list, or to the editor
 * when nStatus is 9. Discard, and Delete through it, reload the list unless nStatus is 9.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MiniPad extends MIDlet
        implements CommandListener {

  private RecordStore rs = null;
  static int MAX_TEXT = 2000;
  /**
   * Two-byte placeholder that gives an empty store its first record, so that record 1 exists
   * before it is overwritten.
   */
  static byte[] bDummy = {0, 0};

  static String header = "MiniPad by PadWriter";


  private Command
      cmExit = new Command("Exit", Command.EXIT, 4),
      cmSaveE = new Command("Save&Exit", Command.SCREEN, 0),
      cmLine = new Command("Insert NewLine", Command.SCREEN, 1),
      cmSaveC = new Command("Save&Continue", Command.SCREEN, 3),
      cmDelete = new Command("Delete Entry", Command.SCREEN, 5),
      cmDisc = new Command("Discard", Command.SCREEN, 7),
      cmOK = new Command("OK", Command.EXIT, 6),
      cmCancel = new Command("Cancel", Command.EXIT, 7);

  private Display display;
  /**
   * Being implicit, choosing an item sends List.SELECT_COMMAND to commandAction, which handles it
   * in the final else branch.
   */
  private List list = new List(header, Choice.IMPLICIT);
  private Alert alert = new Alert(header);
  private TextBox
      editor = new TextBox(header, "", MAX_TEXT, TextField.ANY),
      fname = new TextBox("Entry Title", "", 32, TextField.ANY);

  /**
   * Set to 9 by Save&Continue so that the title box's OK or Cancel returns to the editor; it is
   * reset to 0 after either.
   */
  private byte nStatus = 0;
  private byte sStatus = 0;

  public void initList() {
    int i = list.size();
    // Deletes from the last index down, so the remaining indices stay valid while the list
    // shrinks.
    while (i > 0) {
      i--;
      list.delete(i);
    }
    list.append("<New Entry>", null);

    try {
      String[] as = RecordStore.listRecordStores();

      for (i = 0; i < as.length; i++) list.append(as[i], null);
    } catch (Exception e) {
    }
  }

  public MiniPad() {
    display = Display.getDisplay(this);
  }

  protected void startApp() {
    initList();
    display.setCurrent(list);
    list.addCommand(cmExit);
    list.setCommandListener(this);

    editor.addCommand(cmSaveE);
    editor.addCommand(cmSaveC);
    editor.addCommand(cmDisc);
    editor.addCommand(cmDelete);
    editor.addCommand(cmLine);
    fname.addCommand(cmOK);
    fname.addCommand(cmCancel);
  }

  public void commandAction(Command c, Displayable s) {
    byte[] b;
    String s1;
    if (c == cmExit) {
      destroyApp(false);
    } else if (c == cmOK || c == cmCancel || c == cmDisc) {
      if (c == cmOK) { // save
        try {
          s1 = fname.getString();
          // A title starting with '<' is refused and the title box stays shown, so no store can be
          // named like the "<New Entry>" item.
          if (s1.charAt(0) == '<') return;
          rs = RecordStore.openRecordStore(s1, true);
          // In a new store the first added record gets ID 1, so setRecord(1, ...) on the next line
          // has a record to replace.
          if (rs.getNumRecords() == 0) rs.addRecord(bDummy, 0, 2);
          b = editor.getString().getBytes();
          rs.setRecord(1, b, 0, b.length);
          sStatus = 1;
        } catch (RecordStoreException e) {
          // Storage failed: say so and stay on the title box, as for a '<' title, so the text is kept.
          try { rs.closeRecordStore(); } catch (Exception e1) {}
          alert.setString("Not saved: " + e.getMessage());
          display.setCurrent(alert, fname);
          return;
        } catch (Exception e) {
        }
        try {
          // Runs even after an empty title; if rs is still null or already closed, the exception is
          // ignored.
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
      if (nStatus == 9 || c == cmCancel) {
        display.setCurrent(editor);
        editor.setCommandListener(this);
      }
      else {
        initList();
        display.setCurrent(list);
        list.setCommandListener(this);
      }
      nStatus = 0;
    } else if (c == cmSaveE || c == cmSaveC) {
      if (c == cmSaveC) nStatus = 9; // save then continue
      display.setCurrent(fname);
      fname.setCommandListener(this);
    } else if (c == cmDelete) {
      // The title box holds the name of the opened entry, or "" for a new one; deleting "" fails
      // and the failure is ignored.
      s1 = fname.getString();
      try {
        RecordStore.deleteRecordStore(s1);
      } catch (Exception e) {
      }
      // Reuses the Discard path to refresh the list and switch screens.
      commandAction(cmDisc, null);
    }
    else if (c == cmLine) {
      editor.insert("\n", editor.getCaretPosition());
    }
    else {
      // open file
      s1 = list.getString(list.getSelectedIndex());

      // Clearing both boxes first means a failed open, such as "<New Entry>" with create set to
      // false, leaves a blank new note.
      fname.setString("");
      editor.setString("");
      try {
        // in case s1 not exist
        rs = RecordStore.openRecordStore(s1, false);
        fname.setString(s1);
        // Decodes with the platform default encoding, the same one getBytes used when saving.
        editor.setString(new String(rs.getRecord(1)));
      } catch (Exception e) {
      }
      // If the open failed, rs may be an earlier, already closed store, and the resulting
      // exception is ignored.
      try { rs.closeRecordStore(); } catch (Exception e) {}
      display.setCurrent(editor);
      editor.setCommandListener(this);
      sStatus = 0;
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
