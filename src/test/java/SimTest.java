/*
 * Exercises the simulator window end to end: each test builds a fresh Sim and disposes it
 * afterwards, then posts synthetic action, mouse and key events and reads back register fields,
 * memory words and change marks. Every posted event is followed by an empty invokeAndWait, so
 * assertions run only after the event dispatch thread has reached it. Register fields are found by
 * their label text, and a red foreground marks a register the last step wrote. Two tests start a
 * separate Java process in a chosen working directory instead, to check the startup error line and
 * the exit status on closing.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the window of Sim, started in the repository root with the sample program, by button,
 * mouse and key events.
 */
public class SimTest {
  Sim sim;

  @Before
  public void starte() throws Exception {
    sim = new Sim();
    // Waiting for an empty task lets events queued while the window was built be dispatched before
    // a test begins.
    EventQueue.invokeAndWait(() -> {});
  }

  @After
  public void schliesse() throws Exception {
    // Disposing on the dispatch thread keeps it from racing with UI work still queued.
    EventQueue.invokeAndWait(() -> sim.dispose());
  }

  void sende(AWTEvent e) throws Exception {
    // Posting is asynchronous, so the empty task waited on below returns only after the events
    // queued ahead of it were dispatched.
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    EventQueue.invokeAndWait(() -> {});
  }

  void druecke(Button knopf, int mal) throws Exception {
    for (int i = 0; i < mal; i++)
      sende(new ActionEvent(knopf, ActionEvent.ACTION_PERFORMED, knopf.getLabel()));
  }

  void klicke(Component c, int x, int y) throws Exception {
    // Press, release and click come in the order a real click produces, so listeners on any of the
    // three fire; only the press carries the button-down mask.
    sende(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    sende(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    sende(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  // Klick in die Zeile des Listings, die zur Adresse gehoert (Zeile 0 ist die Kopfzeile)
  void klickeListe(int x, int adresse) throws Exception {
    // Rows are taken as 15 pixels high, plus 6 into the row: address 0x10 gives y = 17 * 15 + 6 =
    // 261, and address -1 gives y = 6, the header row.
    klicke(sim.listAnz, x, (adresse + 1) * 15 + 6);
  }

  // Klick auf die erste Ziffer, dann Tastendruecke; '\n' ist Enter
  void tippe(ShortHexFeld feld, String text) throws Exception {
    feld.wertText.requestFocus();
    // Focus arrives asynchronously, so this polls up to 100 times at 20 ms, about two seconds; if
    // focus never comes the keys are sent anyway.
    for (int i = 0; i < 100 && !feld.isFocusOwner(); i++)
      Thread.sleep(20);
    klicke(feld.wertText, 2, 5);
    // Each character becomes one KEY_PRESSED with its extended key code; the tests use Enter to
    // commit a value.
    for (char c : text.toCharArray())
      sende(new KeyEvent(feld.wertText, KeyEvent.KEY_PRESSED, 0, 0,
       c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c));
  }

  ShortHexFeld registerFeld(String name) {
    for (ShortHexFeld feld : sim.registerAnzeige.regFeld)
      if (feld.name.getText().equals(name))
        return feld;
    // An unknown label fails at once with the name in the message.
    throw new IllegalArgumentException(name);
  }

  int reg(String name) {
    // Masking shows a negative short as its unsigned 16-bit value, e.g. 0xFFFE as 65534, not -2.
    return registerFeld(name).holeWert() & 0xffff;
  }

  boolean rot(String name) {
    // Compares by reference with the Color.red constant.
    return registerFeld(name).wertText.getForeground() == Color.red;
  }

  /**
   * Right after construction the IP is 0001 and both memory fields already show words loaded from
   * the sample files.
   */
  @Test
  public void startLaedtDieDreiDateien() {
    assertTrue(sim.isShowing());
    assertEquals(0x0001, reg("IP"));
    assertEquals(0x0003, sim.dramSpeicherEingabe.wertText.holeWert());
    assertEquals(0xABCD, sim.eramSpeicherEingabe.wertText.holeWert() & 0xffff);
    assertEquals(0x0042, sim.em.leseWort(2));
  }

  @Test
  public void einSchrittFuehrtJeEinenBefehlAus() throws Exception {
    druecke(sim.einschrittKnopf, 4); // 0001-0004: SUB R0,R0, IMM, ADD R1,#0123, ADD R2,#5
    assertEquals(0x0123, reg("R1"));
    assertEquals(0x0005, reg("R2"));
    // Only the register written by the latest step is red; R1, written one step earlier, is not.
    assertTrue(rot("R2"));
    assertFalse(rot("R1"));
    assertEquals(0x0005, reg("IP"));
    druecke(sim.einschrittKnopf, 7); // 0005-000B: SUB, OR, SHR, MULU, MOV, DIVU, ST
    assertEquals(0x011E, reg("R1"));
    assertEquals(0x008F, reg("R3"));
    assertEquals(0x02CB, reg("MULTL"));
    assertEquals(0x02CB, reg("R4"));
    assertEquals(0x0165, reg("QUOT"));
    assertEquals(0x0001, reg("REST"));
    assertEquals(0x011E, sim.dm.leseWort(4));
    // Change marks are per byte: the word stored at 4 marks bytes 4 and 5, but not 6.
    assertTrue(sim.dm.holeVeraendert(4) && sim.dm.holeVeraendert(5) && !sim.dm.holeVeraendert(6));
    assertFalse(rot("QUOT") || rot("R1")); // ST schreibt kein Register
    druecke(sim.einschrittKnopf, 3); // 000C-000E: LD, LDE, STE
    assertEquals(0x0003, reg("R5"));
    assertEquals(0x0042, reg("R6"));
    assertEquals(0x0042, sim.em.leseWort(6));
    assertTrue(sim.em.holeVeraendert(6) && !sim.dm.holeVeraendert(4));
    assertEquals(0x000F, reg("IP"));
  }

  @Test
  public void bisHaltepunktHaeltAmGesetztenHaltepunkt() throws Exception {
    // A click at x = 5 toggles the breakpoint on that row; the tests use x = 40 to mark a row for
    // running to it.
    klickeListe(5, 0x10);
    druecke(sim.bisHaltepunktKnopf, 1);
    assertEquals(0x0010, reg("IP"));
    assertEquals(0x0042, reg("R7"));
    // Starting from the breakpoint runs past it and stops there on the next pass; R7 grows by 0x42
    // per pass, 0x42, 0x84, 0xC6.
    druecke(sim.bisHaltepunktKnopf, 1);
    assertEquals(0x0084, reg("R7"));
    klickeListe(5, 0x10); // zweiter Klick entfernt ihn wieder
    klickeListe(5, 0x12);
    druecke(sim.bisHaltepunktKnopf, 1);
    assertEquals(0x0012, reg("IP"));
    assertEquals(0x00C6, reg("R7"));
  }

  @Test
  public void bisZeileLaeuftBisZurMarkiertenZeile() throws Exception {
    druecke(sim.bisZeileKnopf, 1); // keine Zeile markiert
    assertEquals(0x0001, reg("IP"));
    klickeListe(40, -1); // Kopfzeile ohne Adresse
    druecke(sim.bisZeileKnopf, 1);
    assertEquals(0x0001, reg("IP"));
    klickeListe(40, 0x0C);
    druecke(sim.bisZeileKnopf, 1);
    assertEquals(0x000C, reg("IP"));
    assertEquals(0x011E, sim.dm.leseWort(4));
  }

  @Test
  public void resetLaedtDieSpeicherNeu() throws Exception {
    druecke(sim.einschrittKnopf, 15);
    tippe(sim.eramSpeicherEingabe.wertText, "5555\n");
    assertEquals(0x5555, sim.em.leseWort(0));
    // Reset reloads both memories from their files and clears change marks, so the typed 5555 at
    // external word 0 reverts to ABCD.
    druecke(sim.resetKnopf, 1);
    assertEquals(0x0001, reg("IP"));
    assertEquals(0x0000, sim.dm.leseWort(4));
    assertEquals(0x0000, sim.em.leseWort(6));
    assertEquals(0xABCD, sim.em.leseWort(0) & 0xffff);
    assertFalse(sim.em.holeVeraendert(0) || sim.dm.holeVeraendert(4));
    druecke(sim.einschrittKnopf, 3);
    assertEquals(0x0004, reg("IP"));
  }

  @Test
  public void listeFindetZeilenNachAdresse() throws Exception {
    assertEquals(0, sim.listAnz.setzeIPZeile(0x12));
    assertEquals(1, sim.listAnz.setzeIPZeile(0x13));
    // A click below the last row leaves holeIP at -1.
    klickeListe(40, 0x13); // hinter der letzten Zeile
    assertEquals(-1, sim.listAnz.holeIP());
  }

  @Test
  public void hexfeldNimmtNurHexziffernAnDerSchreibmarke() throws Exception {
    ShortHexFeld adr = sim.dramSpeicherEingabe.adrText;
    tippe(adr, "0x0a3"); // x aendert nichts, a zaehlt als A
    assertEquals(0x00A3, adr.holeWert());
    Point ort = adr.wertText.getLocationOnScreen(); // echter Mausklick hinter die letzte Ziffer
    // A real mouse click, which needs a display, lets the field place the caret through its own
    // mouse handling; waitForIdle waits until the robot's events are processed.
    Robot maus = new Robot();
    maus.mouseMove(ort.x + 45, ort.y + 10);
    maus.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    maus.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    maus.waitForIdle();
    sende(new KeyEvent(adr.wertText, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_7, '7'));
    assertEquals(0x00A7, adr.holeWert());
    sende(new KeyEvent(adr.wertText, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    // Enter makes an odd address even: 0xA7 becomes 0xA6.
    assertEquals(0x00A6, adr.holeWert()); // gerade gemacht
    tippe(adr, "8000\n");
    // 8000 is negative as a signed short and is set to 0.
    assertEquals(0, adr.holeWert()); // negativ: 0
  }

  @Test
  public void registerwertWirdVorDemLaufEingetragen() throws Exception {
    druecke(sim.einschrittKnopf, 4); // zuletzt ADD R2,#5: R1 nicht geschrieben
    // No Enter is typed; the next step still uses 0x1000, giving 0x1000 - 5 = 0x0FFB.
    tippe(registerFeld("R1"), "1000");
    druecke(sim.einschrittKnopf, 1); // SUB R1,R2
    assertEquals(0x0FFB, reg("R1"));
    assertTrue(rot("R1") && !rot("R2"));
  }

  @Test
  public void speicherwortLesenUndSchreiben() throws Exception {
    tippe(sim.dramSpeicherEingabe.adrText, "0002\n");
    assertEquals(0x0010, sim.dramSpeicherEingabe.wertText.holeWert());
    tippe(sim.dramSpeicherEingabe.wertText, "BEEF\n");
    assertEquals((short) 0xBEEF, sim.dm.leseWort(2));
    assertTrue(sim.dm.holeVeraendert(2));
    tippe(sim.dramSpeicherEingabe.adrText, "0800\n"); // obere Haelfte, nicht auf 0000 abgebildet
    tippe(sim.dramSpeicherEingabe.wertText, "1234\n");
    assertEquals(0x1234, sim.dm.leseWort(0x800));
    assertEquals(0x0003, sim.dm.leseWort(0));
    tippe(sim.eramSpeicherEingabe.adrText, "2001\n"); // hinter dem Ende: letzte gerade Adresse
    assertEquals(0x1FFE, sim.eramSpeicherEingabe.adrText.holeWert());
    tippe(sim.eramSpeicherEingabe.wertText, "0102\n");
    assertEquals(0x0102, sim.em.leseWort(0x1FFE));
  }

  // Startet eine Klasse in einem eigenen Prozess mit dem Ordner als Arbeitsverzeichnis
  static Process starteProzess(Path ordner, String klasse) throws Exception {
    // Absolute paths keep the classpath valid after the child's working directory changes.
    String pfad = new File("target/classes").getAbsolutePath() + File.pathSeparator
     + new File("target/test-classes").getAbsolutePath();
    // The child runs the same Java installation; stderr is merged into stdout so the error line is
    // read from one stream.
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
     "-cp", pfad, klasse).directory(ordner.toFile()).redirectErrorStream(true).start();
    // The test fails if the child runs longer than 30 seconds.
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    return p;
  }

  @Test
  public void fehlendeDateiGibtFehlerzeileOhneFenster() throws Exception {
    Path ordner = Files.createTempDirectory("tbsim");
    // Only test.mem is copied, so the child cannot find test_edata.mem.
    Files.copy(Paths.get("test.mem"), ordner.resolve("test.mem"));
    Process p = starteProzess(ordner, "Sim");
    assertEquals("Fehler beim Lesen von test_edata.mem.", new String(p.getInputStream().readAllBytes()).trim());
  }

  @Test
  public void schliessenBeendetMitStatus0() throws Exception {
    // Status 0 shows the closing handler ended the process; otherwise Schliessen exits with 3.
    assertEquals(0, starteProzess(Paths.get("."), "SimTest$Schliessen").exitValue());
  }

  public static class Schliessen {
    public static void main(String[] args) throws Exception {
      Sim sim = new Sim();
      // Posts WINDOW_CLOSING as if the user had closed the window.
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(sim, WindowEvent.WINDOW_CLOSING));
      // If closing does not end the process within 10 seconds, exit status 3 sets it apart from 0.
      Thread.sleep(10000);
      System.exit(3);
    }
  }
}
