/*
 * Pairs an address field with a value field for editing one data memory word by word. Enter in the
 * address field clamps and word-aligns the address, then loads the word stored there. Enter in the
 * value field writes the value back at the current address and refreshes the memory display. Both
 * listeners reach the shared fields and memory through the panel passed to them.
 */
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class SpeicherEingabeFeld extends Panel {
  DatenSpeicher speicher; // Referenz auf zugehoerigen Speicher
  ShortHexFeld adrText;
  ShortHexFeld wertText;

  public SpeicherEingabeFeld(DatenSpeicher sp) {
    speicher = sp;
    setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
    adrText = new ShortHexFeld("Adr", 30, 50);
    add(adrText);
    wertText = new ShortHexFeld("Wert", 40, 50);
    // The value field starts out showing the word at address 0.
    wertText.setzeWert(speicher.leseWort(0));
    add(wertText);
    adrText.registriereEnterBearbeiter(new EnterAdr(this));
    wertText.registriereEnterBearbeiter(new EnterWert(this));
    setSize(180,28);
  }
  
  // Eventlistener fuer Enter in Adressfeld:
  static class EnterAdr extends KeyAdapter {
    private final SpeicherEingabeFeld feld;
    
    EnterAdr(SpeicherEingabeFeld feld) {
      this.feld = feld;
    }
    
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Addresses are byte addresses over 2 * holeLaenge() bytes. With a length of 2048, an
        // entry of 5000 clamps to 4095 and the mask then gives 4094, while a negative entry
        // becomes 0.
        if (feld.adrText.holeWert() < 0)
          feld.adrText.setzeWert((short)0);
	if (feld.adrText.holeWert() >= 2 * feld.speicher.holeLaenge())
          feld.adrText.setzeWert((short)(2 * feld.speicher.holeLaenge() - 1));
        feld.adrText.setzeWert((short)(feld.adrText.holeWert() & 0xfffe));
        feld.adrText.setzeMarkierung(0, 0);
	feld.wertText.setzeWert(feld.speicher.leseWort
	 (feld.adrText.holeWert()));
      }
    }
  }
  
  // Eventlistener fuer Enter im Wertfeld:
  static class EnterWert extends KeyAdapter {
    private final SpeicherEingabeFeld feld;
    
    EnterWert(SpeicherEingabeFeld feld) {
      this.feld = feld;
    }
    
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Writes to whatever address the address field currently holds, then refreshes the
        // memory's display so the change shows at once.
        feld.speicher.schreibeWort(feld.adrText.holeWert(),
         feld.wertText.holeWert(), false);
	feld.speicher.aktualisiereAnzeige();
        feld.wertText.setzeMarkierung(0, 0);
      }
    }
  }
}
