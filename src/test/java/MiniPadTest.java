/*
 * Runs the MiniPad MIDlet inside a headless emulator host and checks its screens and what it keeps
 * in record stores. Helpers read the current screen once the display queue has drained. They also
 * fire commands by label straight at the MIDlet's listener, open list rows, and enter a title in
 * the "Entry Title" box. The list shows one row per store name after a fixed "<New Entry>" row,
 * and each entry's text is read back from record 1 of the store named by its title.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MiniPadTest {
  /**
   * This title is expected on both the entry list and the editor box.
   */
  static String header = "MiniPad by PadWriter";
  MIDlet midlet;

  @Before
  public void start() {
    Headless.main(new String[] {"MiniPad"});
    // The host is started anew before each test, and its current MIDlet is kept so every helper
    // can reach its display and listener.
    midlet = MIDletBridge.getCurrentMIDlet();
  }

  // The host sets screens through its event queue: wait for what is queued, then read.
  Displayable screen() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs only after events already queued, so when the latch opens, earlier screen
    // changes have happened; five seconds bounds the wait.
    Display.getDisplay(midlet).callSerially(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    return Display.getDisplay(midlet).getCurrent();
  }

  TextBox box(String title) throws Exception {
    TextBox t = (TextBox) screen();
    assertEquals(title, t.getTitle());
    return t;
  }

  Set<String> set(String... a) {
    return new HashSet<String>(Arrays.asList(a));
  }

  /**
   * Checks the header and the fixed first row, then collects the other rows into a set so their
   * order does not matter; an empty set means only "<New Entry>" is shown.
   */
  Set<String> items() throws Exception {
    List l = (List) screen();
    assertEquals(header, l.getTitle());
    assertEquals("<New Entry>", l.getString(0));
    Set<String> s = set();
    for (int i = 1; i < l.size(); i++) s.add(l.getString(i));
    return s;
  }

  Set<String> stores() {
    String[] a = RecordStore.listRecordStores();
    // listRecordStores returns null when no store exists, so null maps to an empty set.
    return a == null ? set() : set(a);
  }

  String stored(String title) throws Exception {
    // The store is opened without being created, so a missing title throws instead of reading as
    // empty.
    return new String(RecordStore.openRecordStore(title, false).getRecord(1));
  }

  void press(String label) throws Exception {
    Displayable d = screen();
    // getCommands is read through reflection with access forced, and the first command whose label
    // matches goes to the MIDlet as if a key were pressed.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Iterable<?>) m.invoke(d)) {
      if (((Command) c).getLabel().equals(label)) {
        ((CommandListener) midlet).commandAction((Command) c, d);
        return;
      }
    }
    fail("no command " + label);
  }

  TextBox pick(String title) throws Exception {
    List l = (List) screen();
    // Searches upward from the last row, so the title must be listed. For example, with rows "<New
    // Entry>", "a", "b", pick("a") starts at index 2 and stops at 1.
    int i = l.size() - 1;
    while (!l.getString(i).equals(title)) i--;
    l.setSelectedIndex(i, true);
    ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, l);
    return box(header);
  }

  void save(String how, String title) throws Exception {
    press(how);
    box("Entry Title").setString(title);
    press("OK");
  }

  void add(String title, String text) throws Exception {
    pick("<New Entry>").setString(text);
    save("Save&Exit", title);
  }

  @Test
  public void startListsEntries() throws Exception {
    assertEquals(set(), items());
    RecordStore.openRecordStore("a", true).closeRecordStore();
    RecordStore.openRecordStore("b", true).closeRecordStore();
    // The stores were made behind the MIDlet's back, so starting it again makes it rebuild the
    // list.
    MIDletBridge.getMIDletAccess(midlet).startApp(); // as the host does on resume
    assertEquals(set("a", "b"), items());
  }

  @Test
  public void newEntryIsEmpty() throws Exception {
    add("a", "one");
    pick("a");
    press("Discard");
    // After "a" was opened and discarded, a new entry shows neither its text nor its title.
    assertEquals("", pick("<New Entry>").getString());
    press("Save&Exit");
    assertEquals("", box("Entry Title").getString());
  }

  @Test
  public void openShowsTextAndTitle() throws Exception {
    add("a", "one");
    add("b", "two");
    assertEquals("two", pick("b").getString());
    press("Save&Exit");
    assertEquals("b", box("Entry Title").getString());
  }

  @Test
  public void insertNewLineAtCaret() throws Exception {
    pick("<New Entry>").setString("ab"); // the caret stands after the text
    press("Insert NewLine");
    assertEquals("ab\n", box(header).getString());
  }

  @Test
  public void saveAndExitStoresAndLists() throws Exception {
    add("a", "one");
    add("b", "two");
    assertEquals(set("a", "b"), items());
    pick("a").setString("three");
    save("Save&Exit", "a");
    assertEquals(set("a", "b"), items());
    assertEquals("three", stored("a"));
    assertEquals("two", stored("b"));
    RecordStore r = RecordStore.openRecordStore("b", false);
    // The empty record is added first, so the store still holds a record after record 1 is
    // deleted.
    r.addRecord(null, 0, 0);
    r.deleteRecord(1); // record 1 gone: saving to "b" fails
    pick("a");
    save("Save&Exit", "b");
    assertTrue(screen() instanceof Alert);
  }

  @Test
  public void saveAndContinueStaysInEditor() throws Exception {
    pick("<New Entry>").setString("one");
    save("Save&Continue", "c");
    assertEquals("one", box(header).getString());
    assertEquals("one", stored("c"));
  }

  @Test
  public void cancelStoresNothing() throws Exception {
    pick("<New Entry>").setString("one");
    // Each save command is cancelled, and the editor returns with its text unchanged.
    for (String how : new String[] {"Save&Exit", "Save&Continue"}) {
      press(how);
      press("Cancel");
      assertEquals("one", box(header).getString());
    }
    assertEquals(set(), stores());
    save("Save&Exit", "y");
    assertEquals(set("y"), items());
  }

  @Test
  public void refusedTitlesStoreNothing() throws Exception {
    pick("<New Entry>").setString("one");
    // A title starting with "<" is refused and leaves the title box open, and an empty title is
    // refused as well.
    save("Save&Exit", "<x");
    box("Entry Title").setString("");
    press("OK");
    assertEquals(set(), items());
    assertEquals(set(), stores());
  }

  @Test
  public void discardStoresNothing() throws Exception {
    add("a", "one");
    pick("a").setString("two");
    press("Discard");
    assertEquals(set("a"), items());
    assertEquals("one", stored("a"));
  }

  @Test
  public void deleteRemovesOpenedEntry() throws Exception {
    add("a", "one");
    add("b", "two");
    pick("a");
    press("Delete Entry");
    assertEquals(set("b"), items());
    // Deleting an entry that was never saved leaves the stores as they were.
    pick("<New Entry>");
    press("Delete Entry");
    assertEquals(set("b"), stores());
  }

  @Test
  public void exitEndsMidlet() throws Exception {
    press("Exit");
    // After Exit, the host no longer reports this MIDlet as current.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
