/*
 * Builds the simulator window. It loads the instruction memory, the internal data memory and the
 * external memory from files, connects the external memory to an I/O simulator and the processor,
 * and lays out the register, flag, listing and memory displays around four control buttons. Each
 * button press advances the processor through naechsterZustand and then refreshes the displays,
 * which come from the processor and memories themselves. Construction returns early, before the
 * window is shown, when a memory or the listing reports a nonzero error code.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

public class Sim extends Frame {
  /**
   * Reported as the minimum width by getMinimumSize, paired with minHges.
   */
  static int minBges = 350; // Minimale Breite des Simulator-Fensters
  
  static int r0;

  BefehlsSpeicher cm; // Befehlsspeicher
  DatenSpeicher dm; // DatenSpeicher
  DatenSpeicher em; // externer Speicher
  Processor proc; // Prozessor
  IOSimulator iosim; // Ein/Ausgabe-Simulator
  RegAnzeige registerAnzeige; // Registeranzeige
  ScrollPane regAnzScroll; // Scrollbereich für Registeranzeige
  FlagAnzeige flagAnzeige; // Flaganzeige
  ListAnzeige listAnz; // Anzeige der Liste vom Assembler
  ScrollPane listAnzScroll; // Scrollbereich für Listanzeige
  Button resetKnopf = new Button("Reset");
  Button einschrittKnopf = new Button("Ein Schritt");
  Button bisZeileKnopf = new Button("Bis Zeile");
  Button bisHaltepunktKnopf = new Button("Bis Haltepunkt");
  SpeicherEingabeFeld dramSpeicherEingabe; // Eingabefeld fuer Speicher
  DatenSpeicherAnzeige dramAnzeige; // Speicheranzeige
  ScrollPane dramAnzScroll; // Scrollbereich für Speicheranzeige
  SpeicherEingabeFeld eramSpeicherEingabe; // Eingabefeld fuer ext. Speicher
  DatenSpeicherAnzeige eramAnzeige; // Speicheranzeige fuer ext. Speicher
  ScrollPane eramAnzScroll; // Scrollbereich für Speicheranzeige
  
  Sim simZeiger = this; // Referenz auf sich selber
  
  public static void main(String[] args) {
    // Sets the default locale for the whole JVM before any component exists, so default-locale
    // formatting follows German conventions from the start.
    Locale.setDefault(new Locale("de", "DE"));
    new Sim();
  }
  
  public Sim() {
    super("TBSim");
    Panel reg_flags = new Panel(new BorderLayout());
    Panel dram = new Panel(new BorderLayout());
    Panel eram = new Panel(new BorderLayout());
    Panel dram_eram = new Panel(new GridLayout(2, 1));
    Panel list_strg = new Panel(new BorderLayout());
    // Each file is checked before the next object is built; a nonzero error code returns from the
    // constructor at once, leaving the frame unshown and the later fields null.
    cm = new BefehlsSpeicher(2048, "test.mem");
    if (cm.holeFehlercode() != 0)
      return;
    // The data memory reads the same test.mem as the instruction memory; the remaining arguments
    // are passed as they stand.
    dm = new DatenSpeicher(2048, "test.mem", 65536, true);
    if (dm.holeFehlercode() != 0)
      return;
    // The external memory reaches the processor only through the IOSimulator, not as a direct
    // constructor argument.
    em = new DatenSpeicher(4096, "test_edata.mem", 0, false);
    if (em.holeFehlercode() != 0)
      return;
    iosim = new IOSimulator(em);
    proc = new Processor(cm, dm, iosim);
    // The displays are taken from their owners rather than created here, so refreshes done through
    // the processor and memories update the same components that are laid out below.
    registerAnzeige = proc.holeRegAnzeige();
    flagAnzeige = proc.holeFlagAnzeige();
    dramSpeicherEingabe = dm.holeEingabeFeld();
    dramAnzeige = dm.holeAnzeige();
    eramSpeicherEingabe = em.holeEingabeFeld();
    eramAnzeige = em.holeAnzeige();
    listAnz = new ListAnzeige("test.lst");
    if (listAnz.holeFehlercode() != 0)
      return;
    setLayout(new BorderLayout());
    // Each display sits in its own scroll pane whose initial size follows the display's preferred
    // size, with scroll step sizes set per pane.
    regAnzScroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    regAnzScroll.add(registerAnzeige);
    regAnzScroll.getVAdjustable().setUnitIncrement(27);
    regAnzScroll.setSize(
     ((int)registerAnzeige.getPreferredSize().getWidth()) + 20,
     (int)registerAnzeige.getPreferredSize().getHeight());
    dramAnzScroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    dramAnzScroll.add(dramAnzeige);
    dramAnzScroll.getVAdjustable().setUnitIncrement(15);
    dramAnzScroll.setSize(
     ((int)dramAnzeige.getPreferredSize().getWidth()) + 20,
     (int)dramAnzeige.getPreferredSize().getHeight());
    eramAnzScroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    eramAnzScroll.add(eramAnzeige);
    eramAnzScroll.getVAdjustable().setUnitIncrement(15);
    eramAnzScroll.setSize(
     ((int)eramAnzeige.getPreferredSize().getWidth()) + 20,
     (int)eramAnzeige.getPreferredSize().getHeight());
    listAnzScroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    listAnzScroll.add(listAnz);
    listAnzScroll.getHAdjustable().setUnitIncrement(10);
    listAnzScroll.getVAdjustable().setUnitIncrement(15);
    listAnzScroll.setSize(
     ((int)listAnz.getPreferredSize().getWidth()) + 20,
     ((int)listAnz.getPreferredSize().getHeight()) + 5);
    Panel steuerpanel = new Panel();
    steuerpanel.setLayout(new GridLayout(1, 4));
    steuerpanel.add(einschrittKnopf);
    steuerpanel.add(bisHaltepunktKnopf);
    steuerpanel.add(bisZeileKnopf);
    steuerpanel.add(resetKnopf);
    // Every button gets its own SteuerknopfBearbeiter instance; the handler tells the buttons
    // apart by comparing the event source with the button fields.
    einschrittKnopf.addActionListener(new SteuerknopfBearbeiter());
    bisHaltepunktKnopf.addActionListener(new SteuerknopfBearbeiter());
    bisZeileKnopf.addActionListener(new SteuerknopfBearbeiter());
    resetKnopf.addActionListener(new SteuerknopfBearbeiter());
    dram.add(dramSpeicherEingabe,"North");
    dram.add(dramAnzScroll,"Center");
    eram.add(eramSpeicherEingabe,"North");
    eram.add(eramAnzScroll,"Center");
    list_strg.add(listAnzScroll,"Center");
    list_strg.add(steuerpanel,"South");
    reg_flags.add(regAnzScroll,"Center");
    reg_flags.add(flagAnzeige,"South");
    dram_eram.add(dram);
    dram_eram.add(eram);
    addWindowListener(new FensterSchliessen(this));
    setBackground(Color.lightGray);
    // Registers and flags go west, the listing with the control row goes in the center, and the
    // two memory panes are stacked east.
    add(reg_flags,"West");
    add(list_strg,"Center");
    add(dram_eram,"East");
    setSize(800, 650);
    
    setVisible(true);
    
    // initiale Anzeigen:
    listAnz.setzeIPZeile(proc.holeIP());
    // Runs once after the window is shown, so register values appear before the first button
    // press.
    registerAnzeige.aktualisiereAnzeige();
  }

  /**
   * Each stepping branch keeps one order: clear the memories' change state and call
   * aktualisiereRegister, advance the processor, then refresh the memories, registers, flags and
   * the listing's IP line.
   */
  class SteuerknopfBearbeiter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == einschrittKnopf) {
        dm.loescheVeraendertAlle();
        em.loescheVeraendertAlle();
        registerAnzeige.aktualisiereRegister();
	proc.naechsterZustand();
	dm.aktualisiereAnzeige();
	em.aktualisiereAnzeige();
        registerAnzeige.aktualisiereAnzeige();
	flagAnzeige.setzeAnzeige();
        listAnz.setzeIPZeile(proc.holeIP());
      }
      else if (e.getSource() == bisHaltepunktKnopf) {
        dm.loescheVeraendertAlle();
        em.loescheVeraendertAlle();
        registerAnzeige.aktualisiereRegister();
        // The do-while always runs at least one state before testing, so pressing while on a
        // breakpoint moves past it; the loop ends only when the listing reports the new IP as a
        // breakpoint.
        do {
	  proc.naechsterZustand();
	} while (!listAnz.istIPHaltepunkt(proc.holeIP()));
	dm.aktualisiereAnzeige();
	em.aktualisiereAnzeige();
        registerAnzeige.aktualisiereAnzeige();
	flagAnzeige.setzeAnzeige();
        listAnz.setzeIPZeile(proc.holeIP());
      }
      else if (e.getSource() == bisZeileKnopf) {
        // A negative value from the listing makes the press do nothing; otherwise at least one
        // state runs, and stepping continues until the IP equals the target exactly.
        int bisIP = listAnz.holeIP();
        if (bisIP >= 0) {
          dm.loescheVeraendertAlle();
          em.loescheVeraendertAlle();
          registerAnzeige.aktualisiereRegister();
          do {
	    proc.naechsterZustand();
	  } while (bisIP != proc.holeIP());
	  dm.aktualisiereAnzeige();
	  em.aktualisiereAnzeige();
          registerAnzeige.aktualisiereAnzeige();
	  flagAnzeige.setzeAnzeige();
          listAnz.setzeIPZeile(proc.holeIP());
        }
      }
      else if (e.getSource() == resetKnopf) {
        // Reset_ein is true for exactly one naechsterZustand call, after all three memories are
        // reset, and is then cleared, so the processor sees the reset for a single state.
        proc.Reset_ein = true;
        cm.reset();
        dm.reset();
        em.reset();
        proc.naechsterZustand();
        proc.Reset_ein = false;
        dm.aktualisiereAnzeige();
        em.aktualisiereAnzeige();
        registerAnzeige.aktualisiereAnzeige();
	flagAnzeige.setzeAnzeige();
        listAnz.setzeIPZeile(2);
      }
    }
  }

  static class FensterSchliessen extends WindowAdapter {
    private final Sim sim;
    
    FensterSchliessen(Sim sim) {
      this.sim = sim;
    }
    
    /**
     * Hides and disposes the window, then ends the JVM with status 0.
     */
    public void windowClosing(WindowEvent e) {
      e.getWindow().setVisible(false);
      e.getWindow().dispose();
      System.exit(0);
    }
  }

  /**
   * minHges is declared below, but as a static field it is set when the class loads, before any
   * frame exists.
   */
  public Dimension getMinimumSize() {
    return new Dimension(minBges, minHges);
  }
  
  static int minHges = 300; // Minimale Hoehe des Simulator-Fensters
}
