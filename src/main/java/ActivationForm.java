/*
 * Runs a paged activation screen: construction loads a newline-separated text table from a
 * resource and shows the first page for the given mode, then commandAction moves between pages
 * according to the current step and the pressed command. Submitting a code runs on a background
 * thread that builds a request from the entered text and a percentage taken from ten stored bytes,
 * checks it through ResourceLoader, and shows a success or failure page. Back actions can return
 * the display to the game canvas and unpause it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ActivationForm extends Form implements Runnable, CommandListener {
  private String[] texts;
  private Command okCmd;
  private Command backCmd;
  private int step;
  private int credits;
  private int slot;
  /**
   * Static, so the last code typed is prefilled on page 1 of any later form.
   */
  private static String enteredText = "";
  private int mode;
  /**
   * Set when a submit starts from page 1 and cleared at the end of run; while it is true, page-1
   * commands are ignored, so a second OK cannot start another thread.
   */
  private boolean submitting = false;

  public ActivationForm(int mode, int slot, int credits) {
    super("");
    this.slot = slot;
    this.credits = credits;
    initialize(mode);
  }

  public ActivationForm(int mode) {
    super("");
    initialize(mode);
  }

  private void initialize(int mode) {
    this.mode = mode;
    // Every title, label and message comes from this table by index, so the indices in showPage
    // depend on the line order of the resource.
    byte[] data = ResourceLoader.readFile("/s.pak", 2);
    texts = ResourceLoader.splitLines(data, '\n');
    setCommandListener(this);
    showPage(mode);
  }

  public final void show() {
    Display.getDisplay(ResourceLoader.midlet).setCurrent(this);
  }

  private static void returnToMainMenu() {
    Display.getDisplay(ResourceLoader.midlet).setCurrent(GameCanvas.instance);
    GameCanvas.paused = false;
  }

  private void showPage(int page) {
    deleteAll();
    // MIDP ignores removeCommand(null); MicroEmulator throws, so the first page skips it.
    if (okCmd != null) removeCommand(okCmd);
    if (backCmd != null) removeCommand(backCmd);
    // step lets commandAction dispatch by page, and the page number also indexes the title in
    // texts.
    step = page;
    setTitle(texts[page]);
    switch (page) {
      case 0:
        okCmd = new Command(texts[7], Command.OK, 1);
        // In mode 0, back leaves for the main menu; in other modes it leads to page 5.
        backCmd = (mode == 0) ? new Command(texts[8], Command.BACK, 1) : new Command(texts[26], Command.BACK, 1);
        addCommand(okCmd);
        addCommand(backCmd);
        append(texts[9] + "\n");
        // Credits and the slot value appear only in mode 0; the one-argument constructor leaves
        // both at zero.
        String msg = (mode == 0 ? texts[10] + credits + "\n" + texts[11] + valueAt(slot) + "\n" : "")
            + texts[12] + sumValues() + "\n" + texts[13] + getPercent();
        append(msg);
        return;
      case 1:
        // Constraint 2 is TextField.NUMERIC, limited to 13 characters.
        append(new TextField(texts[14], enteredText, 13, 2));
        okCmd = new Command(texts[15], Command.OK, 1);
        backCmd = new Command(texts[16], Command.BACK, 1);
        addCommand(okCmd);
      break;
      case 2:
        append(texts[17] + "\n" + texts[18] + texts[19]);
        okCmd = new Command(texts[22], Command.OK, 1);
        addCommand(okCmd);
        backCmd = new Command(texts[23], Command.BACK, 1);
        break;
      case 3:
        append(texts[24]);
        okCmd = new Command(texts[25], Command.OK, 1);
        backCmd = new Command(texts[23], Command.BACK, 1);
        addCommand(okCmd);
        break;
      case 4:
        String table = "";
        // One row per stored value, labelled by texts[28] to texts[37].
        for (int i = 0; i < 10; i++) {
          table += texts[27] + texts[28 + i] + texts[38] + valueAt(i) + "\n";
        }
        append(table + texts[12] + sumValues() + "\n" + texts[13] + getPercent());
        backCmd = new Command(texts[26], Command.BACK, 1);
        break;
      case 5:
        append(texts[18] + texts[19]);
        okCmd = new Command(texts[22], Command.OK, 1);
        addCommand(okCmd);
        backCmd = new Command(texts[26], Command.BACK, 1);
        break;
      case 6:
        append(texts[43]);
        backCmd = new Command(texts[23], Command.BACK, 1);
        break;
      default:
        return;
    }
    // Pages that break reach this point to add backCmd; pages 4 and 6 get only a back command.
    addCommand(backCmd);
  }

  public final void commandAction(Command cmd, Displayable disp) {
    switch (step) {
      case 0:
        if (cmd == okCmd) {
          showPage(1);
          return;
        }
        if (cmd == backCmd) {
          if (mode == 0) returnToMainMenu();
          else
            showPage(5);
        }
        return;
      case 2:
        if (cmd == okCmd) {
          ResourceLoader.openUrl(texts[21]);
          return;
        }
        if (cmd == backCmd) showPage(0);
        return;
      case 1:
        if (!submitting) {
          // Read before either command is handled, so going back also keeps the typed text.
          enteredText = ((TextField) get(0)).getString().trim();
          if (cmd == okCmd) {
            submitting = true;
            startSubmit();
            return;
          }
          if (cmd == backCmd) {
            showPage(0);
            return;
          }
        }
        return;

      case 3:
        if (cmd == okCmd) startSubmit();
        else if (cmd == backCmd) showPage(1);
        return;
      case 5:
        if (cmd == okCmd) ResourceLoader.openUrl(texts[21]);
        else if (cmd == backCmd) showPage(6);
        // showPage replaces backCmd, so this compares against the new page's command
        if (cmd == backCmd) returnToMainMenu();
        return;
      case 4:
        if (cmd == backCmd) showPage(0);
        return;
      case 6:
        break;
      default:
        return;
    }
    if (cmd == backCmd) returnToMainMenu();
  }

  public final void run() {
    // Empty input is sent as "0"; for input "123" and a percent of 45, data is texts[40] + "123
    // 45".
    String data = texts[40] + (enteredText.equals("") ? "0" : enteredText) + " " + getPercent();
    String hash2 = ResourceLoader.encode(data);
    // checksum is the first and last two characters of the encoded request
    String checksum = hash2.substring(0, 2) + hash2.substring(hash2.length() - 2);
    String url = texts[39] + data + " " + checksum + texts[41];
    int result = ResourceLoader.verify(url, texts[42]);
    // A result of 1 shows the success page 2; anything else shows page 3, whose OK retries the
    // submit.
    showPage(result == 1 ? 2 : 3);
    submitting = false;
  }

  private void startSubmit() {
    new Thread(this).start();
  }

  private static int valueAt(int index) {
    return GameCanvas.getStoredByte(2 + index);
  }

  private static int sumValues() {
    int total = 0;
    // Counts down, adding the stored bytes at indices 11 to 2.
    for (int i = 10; --i >= 0;) total += GameCanvas.getStoredByte(2 + i);
    return total;
  }

  private int getPercent() {
    // A sum of 457 gives 45; the result is kept within 0 to 100.
    int value = sumValues() / 10;
    return ResourceLoader.clamp(value, 0, 100);
  }
}
