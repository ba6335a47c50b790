import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs small programs through Processor.naechsterZustand. Each program is written into memory
 * files in a temporary folder and loaded through BefehlsSpeicher and DatenSpeicher.
 */
public class ProzessorTest {
  static final int MULTL = 16, MULTH = 17, QUOT = 18, REST = 19, IP = 20;

  @Rule
  public TemporaryFolder ordner = new TemporaryFolder();

  DatenSpeicher dm;
  DatenSpeicher em;
  Processor proc;
  int takte; // Takte des letzten Befehls

  String datei(String name, String inhalt) throws Exception {
    File f = new File(ordner.getRoot(), name);
    Files.writeString(f.toPath(), inhalt);
    return f.getPath();
  }

  // Befehlswoerter ab Adresse 0002, interne Datenbytes ab @10000, externe Woerter ab @0
  void lade(String daten, String edaten, int... befehle) throws Exception {
    StringBuilder mem = new StringBuilder("@2\n");
    for (int befehl : befehle)
      mem.append(String.format("0%02X 0%02X\n", befehl >> 8, befehl & 0xff));
    String memDatei = datei("test.mem", mem + "@10000 " + daten);
    dm = new DatenSpeicher(2048, memDatei, 0x10000, true);
    em = new DatenSpeicher(4096, datei("test_edata.mem", "@0 " + edaten), 0, false);
    proc = new Processor(new BefehlsSpeicher(2048, memDatei), dm, new IOSimulator(em) {
      public void taktflanke() {
        takte++;
        super.taktflanke();
      }
    });
    schritte(1); // das Wort 0000 an Adresse 0001
  }

  void schritte(int n) {
    for (int i = 0; i < n; i++) {
      takte = 0;
      proc.naechsterZustand();
    }
  }

  // Register R1-R15, dann MULTL, MULTH, QUOT, REST und IP
  int reg(int nr) {
    return proc.holeRegisterWert(nr - 1) & 0xffff;
  }

  // Ein Befehl, dann Register nr und die Flags
  void pruefe(int nr, int wert, int flags) {
    schritte(1);
    assertEquals(Integer.toHexString(wert), Integer.toHexString(reg(nr)));
    assertEquals(Integer.toHexString(flags), Integer.toHexString(proc.holeFlags()));
  }

  @Test
  public void addierenUndSubtrahierenSetzenDieFlags() throws Exception {
    lade("", "", 0xD7FF, 0x121F, 0x1211, 0x1223, 0x1025, 0x1130, 0x1331, 0x1340, 0x1412);
    schritte(1); // IMM 7FF
    pruefe(1, 0x7FFF, 0); // ADD R1,#7FFF
    pruefe(1, 0x8000, 0x000A); // ADD R1,#1: IMM gilt nur einmal; O, S
    schritte(1); // ADD R2,#3
    pruefe(2, 0xFFFE, 0x0008); // SUB R2,#5: Borgen loescht C
    pruefe(3, 0xFFFF, 0x0008); // SUB R3,#0 mit Carry: C geloescht zieht 1 ab
    pruefe(3, 0x0000, 0x0005); // ADD R3,#1 mit Carry: C, Z
    pruefe(4, 0x0001, 0); // ADD R4,#0 mit Carry: C gesetzt zaehlt 1 dazu
    pruefe(1, 0x8000, 0x0003); // Vergleich R1,#2: R1 bleibt; O, C
  }

  @Test
  public void logikSetztNurSUndZ() throws Exception {
    lade("", "", 0xD010, 0x1213, 0x2410, 0x2824, 0x1816, 0x1930, 0xDFFF, 0x1A1F, 0xDFFF, 0x1B10,
     0x1C10, 0x2430);
    schritte(2); // R1 := 0103
    pruefe(1, 0x0103, 0x0103); // Flags := R1: C, O, IE
    pruefe(2, 0x0103, 0x0103); // R2 := Flags
    pruefe(1, 0x0002, 0x0103); // AND R1,#6
    pruefe(3, 0x0000, 0x0107); // OR R3,#0: Z
    schritte(1);
    pruefe(1, 0xFFFD, 0x010B); // XOR R1,#FFFF: S
    schritte(1);
    pruefe(1, 0x000D, 0x0103); // AND NOT R1,#FFF0
    pruefe(1, 0x000D, 0x0107); // AND R1,#0 ohne Schreiben: Z
    pruefe(3, 0x0000, 0); // Flags := R3
  }

  @Test
  public void schiebenSetztCAusDemHinausgeschobenenBit() throws Exception {
    lade("", "", 0xD800, 0x1211, 0x0921, 0x0931, 0x2010, 0x2021, 0x2012, 0x2034, 0x2036);
    schritte(4); // R1, R2, R3 := 8001
    pruefe(1, 0x4000, 0x0001); // logisch rechts
    pruefe(2, 0xC000, 0x0009); // arithmetisch rechts
    pruefe(1, 0xA000, 0x0008); // rechts durch Carry
    pruefe(3, 0x0002, 0x0001); // links
    pruefe(3, 0x0005, 0); // links durch Carry
  }

  @Test
  public void multiplizierenDividierenUndTransfers() throws Exception {
    lade("", "", 0xDFFF, 0x121E, 0x1223, 0x2D12, 0x2C12, 0x2E12, 0x3E10, 0x2830, 0x2841, 0x2852,
     0x2863, 0x1271, 0x2875, 0xD123, 0x1284, 0x2886);
    schritte(4); // R1 := FFFE, R2 := 3, R1 * R2 mit Vorzeichen
    assertEquals(0xFFFF, reg(MULTH));
    assertEquals(0xFFFA, reg(MULTL));
    schritte(1); // ohne Vorzeichen
    assertEquals(0x0002, reg(MULTH));
    assertEquals(0xFFFA, reg(MULTL));
    schritte(1);
    assertEquals(0x5554, reg(QUOT));
    assertEquals(0x0002, reg(REST));
    schritte(1); // durch 0
    assertEquals(0xFFFF, reg(QUOT));
    assertEquals(0xFFFE, reg(REST));
    assertEquals(0xFFFE, reg(1));
    schritte(4);
    assertArrayEquals(new int[] {0x0002, 0xFFFA, 0xFFFF, 0xFFFE}, new int[] {reg(3), reg(4), reg(5), reg(6)});
    schritte(2);
    assertEquals(0x8000, reg(7)); // Bits gespiegelt
    schritte(3);
    assertEquals(0x3412, reg(8)); // Bytes getauscht
  }

  @Test
  public void spruengeUndCall() throws Exception {
    lade("", "", 0x1211, 0xCE02, 0xCF02, 0x1221, 0xAA00, 0, 0, 0, 0xAF80, 0, 0, 0, 0, 0x1231, 0x1432,
     0xCFFE);
    schritte(2);
    assertEquals(0x0004, reg(IP)); // BZ nicht gesprungen
    schritte(1);
    assertEquals(0x0006, reg(IP)); // BNZ +2
    schritte(1);
    assertEquals(0x000A, reg(IP)); // JMP 000A
    schritte(1);
    assertEquals(0x000F, reg(IP)); // CALL 000F
    assertEquals(0x000B, reg(8));
    schritte(3);
    assertEquals(0x000F, reg(IP)); // BNZ -2
    schritte(3);
    assertEquals(0x0012, reg(IP));
    assertEquals(0x0002, reg(3));
    assertEquals(0x0000, reg(2));
  }

  @Test
  public void ladenWartetUndBytesWaehlenDieHaelfte() throws Exception {
    lade("000 000 012 034", "0000 ABCD", 0x6210, 0x7220, 0xF050, 0xB760, 0xD001, 0x7320, 0x1241,
     0x5410, 0x5710, 0x9410, 0x9710);
    schritte(1);
    assertEquals(2, takte);
    assertEquals(0x1234, reg(1));
    schritte(1);
    assertEquals(2, takte);
    assertEquals(0xABCD, reg(2));
    pruefe(5, 0xABCD, 0x0005); // RECV: zuletzt extern gelesenes Wort
    pruefe(6, 0x0007, 0x0005); // R6 := R0 + 7
    schritte(2); // IMM 001, extern laden von 0012
    assertEquals(0x0000, reg(3));
    pruefe(4, 0x0001, 0); // IMM gilt nach dem Warten nicht mehr
    assertEquals(1, takte);
    schritte(4);
    assertEquals(0x1200, dm.leseWort(4));
    assertEquals(0x0034, dm.leseWort(6));
    assertEquals(0x1200, em.leseWort(4));
    assertEquals(0x0034, em.leseWort(6));
  }

  @Test
  public void ladenDerSpeicherdateien() throws Exception {
    assertEquals(1, new BefehlsSpeicher(16, datei("fehlt", "") + "x").holeFehlercode());
    assertEquals(2, new BefehlsSpeicher(16, datei("a.mem", "@0 12 34")).holeFehlercode());
    assertEquals(1, new DatenSpeicher(16, datei("fehlt", "") + "x", 0, false).holeFehlercode());
    assertEquals(2, new DatenSpeicher(16, datei("b.mem", "@10 12"), 0x10, true).holeFehlercode());
    assertEquals(2, new DatenSpeicher(16, datei("c.mem", "123"), 0, false).holeFehlercode());
    DatenSpeicher mitParity = new DatenSpeicher(16, datei("d.mem", "@0 12\n@10 0AB 1CD"), 0x10, true);
    assertEquals(0, mitParity.holeFehlercode());
    assertEquals((short) 0xABCD, mitParity.leseWort(0));
    DatenSpeicher ohneParity = new DatenSpeicher(16, datei("e.mem", "@0 1234 56\n@10 ABCD"), 0, false);
    assertArrayEquals(new short[] {0x1234, 0x5600, (short) 0xABCD},
     new short[] {ohneParity.leseWort(0), ohneParity.leseWort(2), ohneParity.leseWort(0x10)});
    // Einrueckung und mehrere Leerzeichen trennen Woerter; Daten hinter dem Speicher entfallen
    BefehlsSpeicher eingerueckt = new BefehlsSpeicher(16, datei("f.mem", "  @2  012 034\n\t056  078 "));
    assertEquals(0x5678, eingerueckt.leseBefehl(3));
    DatenSpeicher uebervoll = new DatenSpeicher(16, datei("g.mem", " @1E  1234 5678\n  9A"), 0, false);
    assertEquals(0, uebervoll.holeFehlercode());
    assertEquals((short) 0x1234, uebervoll.leseWort(0x1E));
  }
}
