/**
 * Control unit of the processor. Each clock, the caller sets the public input fields and then
 * calls decode, setup and taktflanke in that order. setup reads values that decode computed, and
 * taktflanke latches what both prepared.
 */
public class Steuerung {
  // Eingaenge-----------------------------------------------------------------------------------------------------------
  public boolean Restart_ein = false; // Restart-Leitung, wenn true, Prozessor zurueckgesetzt
  public boolean Int_Anf = false; // Interrupt-Anforderung, true, wenn ein Interrupt angefordert wird
  public boolean Ext_Warten = false; // Schnittstelle fuer externen Speicher signalisiert Wait-State
  public short Befehl_ein = 0; // aktueller Befehl, kommt aus Befehlsspeicher
  public boolean CAS_ein = false; // Carry der Arithmetikeinheit Strom
  public boolean CSh_ein = false; // Carry der Shifteinheit Strom
  public boolean OVFL_ein = false; // Overflow der Arithmetikeinheit Strom
  public boolean Z_ein = false; // Zero Flag der Register-Verknuepfungseinheit Strom
  public boolean ZAS_ein = false; // Zero Flag der Arithmetikeinheit Strom
  public boolean S_ein = false; // Sign Flag der Register-Verknuepfungseinheit und der Arithmetikeinheit Strom
  public short Flags_ein = 0; // Flags vom letzten Program Status Register, werden zeitweise ueber den RegBus geleitet
  
  
  // Ausgaenge-----------------------------------------------------------------------------------------------------------
  private boolean springeRel = false; // true, wenn relativer Sprung ausgefuehrt
  private boolean springeNichtRel = false; // true, wenn nichtrelativer Sprung ausgefuehrt
  private boolean springeIntr = false; // true, wenn Interrupt ausgefuehrt wird
  private boolean jmp_call = false; // true, wenn ein Sprung-Call-Befehl in der Dekodierphase steht
  private byte regA_Adr = 0; // Archit. Registeradresse fuer Register A
  private boolean regWE = false; // Schreibaktivierung der Register
  private boolean imm12Laden = false; // immediate Wert des Immediate-Befehls wird in Hilfsregister geladen
  private boolean imm12Loeschen = false; // gibt an, ob immediate Wert des Immediate-Befehls in Register B geladen wird
  private boolean regB_Imm = false; // gibt an, ob Inhalt von Register B oder der immediate Wert in die ALU geht
  private boolean addiere = false; // fuehrt die Arithmetikeinheit eine Addition aus
  private boolean mitCarry = false; // gehen Flags in die ALU
  private boolean sgnd = false; // ist das rechts in der ALU eintreffende Wort negativ
  private boolean mult = false; // Multiplikationsmodus an Arithmetikeinheit
  private boolean div = false; // Polynomdivisionsmodus an Arithmetikeinheit
  private boolean sar = false; // Arith. Rechtsshift
  private boolean shc = false; // Shift mit Carry
  private byte log_op = 0; // Operation der Registerverknuepfungseinheit
  private byte MUX_Wahl1 = 0; // uebernimmt Auswahl des 1. und 2. Eingangs des RegisterMuxes (A, B, Immed., Prog.Count. sowie ALU)
  private byte MUX_Wahl2 = 0; // uebernimmt die Auswahl des 3. und 4 Eingangs des RegisterMuxes (Flags, Externer Bus und Zeiger auf ext. Speicher)
  private boolean RAMWE = false; // Schreiben in den internen Speicher
  private boolean RAMWEWort = false; // Schreiben im Wort-Modus
  private boolean ERAMLesen = false; // Lesen aus dem externen Speicher
  private boolean ERAMWE = false; // Erlaubt das Schreiben in den externen Speicher
  private boolean ERAMWEWort = false; // Schreiben im Wort-Modus in ext. Speicher
  private boolean ExtIOLesen = false; // Lesen vom externen IO-Simulator
  private boolean ExtIOSchreiben = false; // Schreiben zum externen IO-Simulator
  
  // 1-Bit-Register-----------------------------------------------------------------------------------------------------
  private boolean cflag = false; // hier wird das Carry Flag der Register-Verknuepfungs-Einheit gehalten
  private boolean oflag = false; // hier wird das Overflow Flag der Arithmetik-Einheit gehalten
  private boolean zflag = false; // hier wird das Zero Flag der Register-Verknuepfungs-Einheit gehalten
  private boolean sflag = false; // hier wird das Sign Flag der Register-Verknuepfungs-Einheit gehalten
  private boolean ieflag = false; // hier wird das Interrupt-Freischaltbit des Program Status Registers gehalten
  private boolean intr_takt = false; // hier wird Print-Reg-Sw-Interrupt gespeichert
  private boolean ld_warten = true; // ist gesetzt, wenn ein Load-Befehl in der Warteelegung eintrifft
  
  // Hilfsvariablen
  private byte haupt_befehl; // ob es sich um eine 1-, 2- oder 3-Operanden-Operation handelt
  private byte unter_befehl; // Unterbefehl von Befehlsbit 11 bis 8
  private byte haupt_befehl1513; // die 3 hoeherwertigsten Bits des Hauptbefehls
  private boolean unter_befehl3; // Bit 3 des Unterbefehls
  private boolean ld_befehl; // ist gesetzt, wenn ein Load-Befehl aus dem Programm eintrifft
  private boolean imm_befehl; // ist gesetzt, wenn ein IMM12-Befehl in der Dekodierphase steht 
  private boolean flags_logik_setzen; // Flags werden durch Logikbefehl gesetzt bei gesetzter Load-Flag-Regiter-Adresse
  private boolean flags_addsub_setzen; // Flags werden durch Addier- oder Subtrahierbefehl gesetzt bei gesetzter Load-Flag-Regiter-Adresse
  private boolean flags_shift_setzen; // Flags werden durch Schiebebefehl gesetzt bei gesetzter Load-Flag-Regiter-Adresse
  private boolean ld_warten_neu; // ld_warten, das am naechsten Takt ins Warteregister geladen wird
  private boolean warten; // gibt an, ob gerade ein Ewigwarte-Statezustand ansteht 
  private boolean n_intr_takt; // hier wird print_reg_sw-Interrupt generiert
  
  // Methoden-----------------------------------------------------------------------------------------------------------
  public boolean hole_weiter() {
    // && binds tighter than ||, so Restart_ein always forces progress. Otherwise the processor
    // advances only when no wait state and no interrupt cycle is pending.
    return Restart_ein || !warten && !n_intr_takt;
  }
  
  public boolean hole_springeRel() {
    return springeRel;
  }

  public boolean hole_springeNichtRel() {
    return springeNichtRel;
  }
  
  public boolean hole_springeIntr() {
    return springeIntr;
  }
  
  public boolean hole_jmp_call() {
    return jmp_call;
  }
  
  public byte hole_regA_Adr() {
    return regA_Adr;
  }
  
  public boolean hole_regWE() {
    return regWE;
  }
  
  public boolean hole_imm12Laden() {
    return imm12Laden;
  }
  
  public boolean hole_imm12Loeschen() {
    return imm12Loeschen;
  }

  public boolean hole_regB_Imm() {
    return regB_Imm;
  }
  
  public boolean hole_addiere() {
    return addiere;
  }
  
  public boolean hole_mitCarry() {
    return mitCarry;
  }
  
  public boolean hole_sgnd() {
    return sgnd;
  }

  public boolean hole_mult() {
    return mult;
  }
  
  public boolean hole_div() {
    return div;
  }
  
  public boolean hole_sar() {
    return sar;
  }
  
  public boolean hole_shc() {
    return shc;
  }
  
  public byte hole_log_op() {
    return log_op;
  }
  
  public byte hole_MUX_Wahl1() {
    return MUX_Wahl1;
  }
  
  public byte hole_MUX_Wahl2() {
    return MUX_Wahl2;
  }
  
  public boolean hole_RAMWE() {
    return RAMWE;
  }
  
  public boolean hole_RAMWEWort() {
    return RAMWEWort;
  }
  
  /**
   * Flag word layout: carry is bit 0, overflow bit 1, zero bit 2, sign bit 3 and interrupt enable
   * bit 8. Carry and zero with interrupts enabled give 0x0105. taktflanke reads Flags_ein with the
   * same layout.
   */
  public short hole_flags() {
    short flags = 0;
    if (cflag) flags |= 0x0001;
    if (oflag) flags |= 0x0002;
    if (zflag) flags |= 0x0004;
    if (sflag) flags |= 0x0008;
    if (ieflag) flags |= 0x0100;
    return flags;
  }
  
  public boolean hole_ERAMLesen() {
    return ERAMLesen;
  }
  
  public boolean hole_ERAMWE() {
    return ERAMWE;
  }
  
  public boolean hole_ERAMWEWort() {
    return ERAMWEWort;
  }

  public boolean hole_ExtIOLesen() {
    return ExtIOLesen;
  }

  public boolean hole_ExtIOSchreiben() {
    return ExtIOSchreiben;
  }
  
  // Dekodiere Befehl und setze die
  // dementsprechenden Ausgaenge der Steuereinheit
  public void decode() {
    // During an interrupt cycle the main opcode is forced to 0xa, and further down regA_Adr is
    // forced to 0xe. The sub-opcode and the remaining bits still come from Befehl_ein.
    haupt_befehl = intr_takt ? //es muss CALL 4FEB ausgefuehrt werden
      (byte) 0xa : (byte) ((Befehl_ein >> 12) & 0xf);
    // Bits 15 to 13 of the instruction select the group. For 0xD123 the main opcode is 0xd and the
    // group is 6; the mask removes the sign extension of the short shift.
    haupt_befehl1513 = (byte) (haupt_befehl >> 1);
    unter_befehl = (byte) ((Befehl_ein >> 8) & 0xf);
    unter_befehl3 = (unter_befehl & 8) != 0;
    // Division is group 1 with sub-opcode 14 or 15; multiplication, further down, is group 1 with
    // sub-opcode 12 or 13.
    div = (haupt_befehl1513 == 1) && ((unter_befehl >> 1) == 7);
    ld_befehl = (haupt_befehl1513 == 3);
    imm_befehl = (haupt_befehl == 0xd);
    jmp_call = (haupt_befehl == 0xa);
    // Setze Enable, wenn ein Load-Befehl noch nicht ausgefuehrt wurde: 
    if (ld_befehl && !ld_warten)
      ld_warten_neu = true;
    else
      ld_warten_neu = false;
    // A load stalls for exactly one cycle. ld_warten_neu is set only while ld_warten is clear, and
    // taktflanke copies it into ld_warten. In the next cycle the same load finds ld_warten set and
    // proceeds, and any non-load cycle clears ld_warten again.
    warten = ld_warten_neu || Ext_Warten; // Wait-State aktiviert, wenn
    // vorher bereits Load-Befehl stand oder externer Wait-State angefordert wird
    MUX_Wahl1 = 4; // 100
    if (haupt_befehl1513 == 0) // Wenn Befehl ein 3-Operanden-Befehl
      // gesetzt -> Reg MUX geht geht auf ALR
      MUX_Wahl1 = 0; // 0000
    if ((haupt_befehl1513 == 1) && !unter_befehl3) // Bei 2-Operanden-Befehl-Operation
      // gesetzt -> Reg MUX kommt von ALR Straight oder Swap
      MUX_Wahl1 = 0; // 0000
    if ((haupt_befehl1513 == 1) && !unter_befehl3) // Bei 2-Operanden-Befehl-Operation
      // gesetzt -> Reg MUX Bit 1 Swap durch Bit 2
      MUX_Wahl1 |= 2; // xx10
    if (haupt_befehl == 0x7) // Bei MOV rx,(ry)-Befehl setzt Reg MUX auf ERAM
      MUX_Wahl1 |= 2; // xx10
    if (haupt_befehl == 0xb) // Bei MOV R0,PFSR-Befehl setzt Reg MUX auf Flags
      MUX_Wahl1 |= 2; // xx10
    if (haupt_befehl == 0xf) // Bei RECV-Befehl setzt Reg MUX auf RAM
      MUX_Wahl1 |= 2; // xx10
    if ((haupt_befehl1513 == 0) && unter_befehl3) // Wenn Befehl ein Logikbefehl
      // gesetzt -> Reg MUX Mitte Verknuepfungsmux
      MUX_Wahl1 |= 1; // xxx1
    if ((haupt_befehl1513 == 1) && !unter_befehl3 && ((Befehl_ein & 4) != 0)) // Wenn 2-Operanden-Befehl mit Schieben gefolgt von Swap
      // gesetzt -> Reg MUX Mitte Verknuepfungsmux
      MUX_Wahl1 |= 1; // xxx1
    if (haupt_befehl1513 == 5) // Wenn Shift-Befehl MUX1Reg MUX Mitte Verknuepfungsmux
      MUX_Wahl1 |= 1; // xxx1
    // For groups 0 and 1, a set bit 2 in the sub-opcode suppresses the register write.
    regWE = false;
    if (haupt_befehl1513 == 0 && ((unter_befehl & 4) == 0)) // Wenn Befehl ein 3-Operanden-Befehl und Adr gesetzt
      // gesetzt -> kein Register-Load-Flag
      regWE = true;
    if (haupt_befehl1513 == 1 && ((unter_befehl & 4) == 0)) // Wenn Befehl ein 2-Operanden-Befehl-Operation und Adr gesetzt
      // gesetzt -> kein Register-Load-Flag
      regWE = true;
    if (haupt_befehl1513 == 3) // Wenn Befehl ein Load-Befehl ist
      // gesetzt -> Register-Load-Flag wird gesetzt
      regWE = true;
    // Bit 7 of an opcode 0xa instruction selects a register write. setup uses bit 7 clear to
    // recognise the call that sets interrupt enable.
    if (haupt_befehl == 0xa && ((Befehl_ein & 0x80) != 0)) // Wenn Befehl ein MOV rx, Pfsr oder rx, Reg B ist
      regWE = true;
    if (haupt_befehl == 0xb) // Wenn Befehl ein MOV R0, PFSR ist
      // gesetzt -> Register-Load-Flag wird gesetzt
      regWE = true;
    if (haupt_befehl == 0xf) // Wenn Befehl ein Recv ist
      // gesetzt -> Register-Load-Flag wird gesetzt
      regWE = true;
    if (intr_takt) // Wenn Befehl ein gespeichter CALL ist
      // gesetzt -> Register-Load-Flag wird gesetzt
      regWE = true;
    regA_Adr = intr_takt ? //es muss CALL 4FEB ausgefuehrt werden
      (byte) 0xe : (byte) ((Befehl_ein >> 4) & 0xf);
    regB_Imm = (haupt_befehl & 1) != 0;
    // mitCarry and sgnd are both taken from bit 0 of the sub-opcode, so they always match.
    addiere = (unter_befehl & 2) != 0;
    mitCarry = (unter_befehl & 1) != 0;
    sgnd = (unter_befehl & 1) != 0;
    log_op = (byte) (unter_befehl & 3);
    // With instruction bit 14 set the value is always 7; otherwise it is the low three bits. So
    // 0x0123 gives 3 and 0x4123 gives 7.
    MUX_Wahl2 = (Befehl_ein & 0x4000) != 0 ?
      (byte) 7 : (byte) (Befehl_ein & 7);
    imm12Laden = imm_befehl;
    // Start-multiplikation
    mult = (haupt_befehl1513 == 1 && (unter_befehl >> 1 == 6));
    sar = (Befehl_ein & 1) != 0;
    shc = (Befehl_ein & 2) != 0;
    // Groups 2 and 4 (opcodes 4, 5 and 8, 9) write internal and external memory respectively. An
    // even opcode writes a word and an odd one writes a byte.
    RAMWE = haupt_befehl1513 == 2; // Schreiben in den internen Speicher
    RAMWEWort = RAMWE && (haupt_befehl & 1) == 0; // im Wort-Modus
    ERAMWE = haupt_befehl1513 == 4; // Schreiben in den externen Speicher
    ERAMWEWort = ERAMWE && (haupt_befehl & 1) == 0; // im Wort-Modus
    ERAMLesen = haupt_befehl == 0x7; // Lesen vom externen Speicher
    ExtIOLesen = haupt_befehl == 0xf; // Lesen vom ext. IO-Simulator
    ExtIOSchreiben = haupt_befehl == 0xe; // Schreiben zum ext. IO-Simulator
  }
  
  /**
   * warten is recomputed here so that an Ext_Warten change made after decode still counts, and
   * imm12Loeschen, which depends on it, is computed here for that reason.
   */
  public void setup() {
    if (Restart_ein)
      ld_warten = false;
    warten = ld_warten_neu || Ext_Warten;
    // The held immediate is kept while the pipeline is stalled and while an IMM instruction itself
    // is being decoded.
    imm12Loeschen = !warten && !imm_befehl;
    // Bits 15 and 14 set with bit 12 clear match opcodes 0xc and 0xe. The sub-opcode is the
    // condition, tested against flags latched at earlier clock edges.
    springeRel = ((Befehl_ein & 0x8000) != 0) &&
                    ((Befehl_ein & 0x4000) != 0) &&
                    ((Befehl_ein & 0x1000) == 0) &&
                    testeSprungbedingung(unter_befehl);
    // This is bit 13 of the instruction alone, so it is true for opcodes 2, 3, 6, 7, 0xa, 0xb, 0xe
    // and 0xf and is not limited to jumps.
    springeNichtRel = (haupt_befehl1513 & 1) == 1;
    springeIntr = intr_takt;
    // An interrupt is accepted only when enabled, and never during an IMM instruction, a stall or
    // a jump/call. ieflag is read here before it is updated below: a restart or the interrupt
    // cycle clears it, an opcode 0xa with bit 7 clear and low nibble 0xe sets it, and taktflanke
    // may overwrite it from Flags_ein.
    n_intr_takt = Int_Anf && ieflag && !imm_befehl && !warten && !jmp_call;
    
    // Interrupt-Freischaltbit setzen bzw. auf 0 zuruecksetzen:
    if (Restart_ein || intr_takt)
      ieflag = false;
    else if (jmp_call &&
             ((Befehl_ein & 0x80) == 0) &&
             ((Befehl_ein & 0xf) == 0xe)) // CALL 4FEB
      ieflag = true;
    // These flags are computed here and consumed only at the next taktflanke.
    flags_logik_setzen = (haupt_befehl1513 == 0) && unter_befehl3; // Flags werden durch Logikbefehl gesetzt
    flags_addsub_setzen = (haupt_befehl1513 == 0) && !unter_befehl3; // Flags werden durch Addier- oder Subtrahierbefehl gesetzt
    flags_shift_setzen = (haupt_befehl1513 == 1) && !unter_befehl3; // Flags werden durch Schiebebefehl gesetzt 
  }
  
  public void taktflanke() {
    ld_warten = ld_warten_neu; // n_ld_warten wird in ld_warten-Flip-Flop geladen
    intr_takt = n_intr_takt; // Interruptanforderung wird in Flip-Flop geladen
    // Sub-opcodes 4 to 7 in group 1 also satisfy flags_shift_setzen, so this branch must stay
    // first to load all five flags. Logic instructions leave carry and overflow unchanged, and
    // shifts leave overflow unchanged.
    if (haupt_befehl1513 == 1 && (unter_befehl >> 2) == 1) { // Flags werden durch MOV PFSR,Ry gesetzt
      cflag = (Flags_ein & 0x0001) != 0;
      oflag = (Flags_ein & 0x0002) != 0;
      zflag = (Flags_ein & 0x0004) != 0;
      sflag = (Flags_ein & 0x0008) != 0;
      ieflag = (Flags_ein & 0x0100) != 0;
    }
    else if (flags_addsub_setzen) {
      sflag = S_ein;
      zflag = ZAS_ein;
      oflag = OVFL_ein;
      cflag = CAS_ein;
    }
    else if (flags_logik_setzen) {
      sflag = S_ein;
      zflag = Z_ein;
    }
    else if (flags_shift_setzen) {
      cflag = CSh_ein;
      sflag = S_ein;
      zflag = Z_ein;
    }
  }
  
  // Funktion: Feststellen, ob die Sprungbedingung des Programmbefehls erfuellt wurde
  private boolean testeSprungbedingung(byte bedingung) {
    switch (bedingung) {
      case 0x0: return !cflag | zflag; // BE
      case 0x1: return cflag; // BC
      case 0x2: return !cflag; // BNC
      case 0x3: return cflag & !zflag; // BH
      case 0x4: return (sflag ^ oflag) | zflag; // BLE
      case 0x5: return !(sflag ^ oflag); // BGE
      case 0x6: return sflag ^ oflag; // BL
      case 0x7: return !(sflag ^ oflag) & !zflag; // BGR  
      case 0x8: return sflag; // BN
      case 0x9: return !sflag; // BNN
      case 0xa: return oflag; // BV
      case 0xb: return !oflag; // BNV
      case 0xe: return zflag; // BZ
      case 0xf: return !zflag; // BNZ
      default: return false;
    }
  }
}
