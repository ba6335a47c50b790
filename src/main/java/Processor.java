/**
 * Simulates one processor by wiring a Befehlspfad, a Datenpfad, a Steuerung and the shared
 * IOSimulator together and clocking them in lockstep. Each cycle first copies outputs to inputs
 * and runs every setup in dependency order. Only then does it fire every clock edge. Register
 * access for the displays uses one index space: 0 to 18 go to the Datenpfad and 19 is the
 * instruction pointer. Setting or reading an index outside that space prints a message and does
 * nothing, or returns 0, "" or false.
 */
public class Processor{
    public boolean Reset_ein=false;
    public boolean Int_Anf_ein=false;
    
    private short daten_aus=0;
    private short adr_aus=0;
    private boolean adr_ausGeschrieben=false;

    private Datenpfad dp;
    private Befehlspfad bp;
    private Steuerung st;
    private IOSimulator iosim;
    private FlagAnzeige flagAnz;
    private RegAnzeige regAnz;

    public Processor(BefehlsSpeicher cm, DatenSpeicher dm, IOSimulator io){
	bp=new Befehlspfad(cm);
	dp=new Datenpfad(dm);
	st=new Steuerung();
	iosim=io;
	flagAnz=new FlagAnzeige(this);
	regAnz=new RegAnzeige(this);
    }

    public int holeNRegister(){
	return dp.regNamen.length+1;
    }

    public String holeRegisterName(int i){
	if (i <= 18){
	    return dp.regNamen[i];
	}
	if (i == 19){
	    return "IP";
	}
	fehlermeldung("holeRegisterWert: Register "+i+" kann nicht gelesen werden.");
	return "";
    }

    public short holeRegisterWert(int i){
	if (i <= 18){
	    return dp.holeRegisterWert(i);
	}
	switch (i) {
	case 19: return bp.holeIP();
	default: fehlermeldung("holeRegisterWert: Register "+i+" kann nicht gelesen werden.");
	    return 0;
	}
    }

    public boolean holeRegisterGeschrieben(int i){
	// Indices below 15 read regGeschrieben one slot higher, e.g. i = 0 reads regGeschrieben[1].
	// Indices 15 to 18 map to separate flags.
	if (i < 15){
	    return dp.regGeschrieben[i+1];
	}
	switch (i) {
	case 15: return dp.multlGeschrieben;
	case 16: return dp.multhGeschrieben;
	case 17: return dp.quotGeschrieben;
	case 18: return dp.restGeschrieben;
	case 19: return bp.ipGeschrieben;
	default: fehlermeldung("holeRegisterGeschrieben: Register "+i+" kann nicht gelesen werden.");
	    return false;
	}
    }

    public void loescheRegisterGeschrieben(int i){
	if (i < 15){
	    dp.regGeschrieben[i+1]=false;
	}
	else {
	    switch (i) {
	    case 15: dp.multlGeschrieben=false;
		break;
	    case 16: dp.multhGeschrieben=false;
		break;
	    case 17: dp.quotGeschrieben=false;
		break;
	    case 18: dp.restGeschrieben=false;
		break;
	    case 19: bp.ipGeschrieben=false;
		break;
	    default: fehlermeldung("loescheRegisterGeschrieben: Register "+i+" kann nicht gelesen werden.");
		break;
	    }
	}
    }

    public short holeIP(){
	return bp.holeIP();
    }

    public short holeFlags(){
	return st.hole_flags();
    }

    public short holeDatenAus(){
	return dp.holeDaten_aus();
    }

    public short holeAdresseAus(){
	return dp.holeAdr_aus();
    }

    public void setzeRegister(short wert,int i){
	if (i <= 18){
	    dp.setzeRegister(wert,i);
	} else if (i == 19) {
	    bp.setzeIP(wert);
	} else {
	    fehlermeldung("setzeRegisterWert: Register "+i+" kann nicht geschrieben werden.");
	}
    }

    public void setzeIP(short wert){
	bp.setzeIP(wert);
    }

    public RegAnzeige holeRegAnzeige(){
	return regAnz;
    }

    public FlagAnzeige holeFlagAnzeige(){
	return flagAnz;
    }

    /**
     * Each pass of the loop is one clock cycle. It repeats until bp.Weiter reads true after the
     * edges, and it always returns 0.
     */
    public int naechsterZustand(){
	int rueckgabe_wert = 0;
	do{
	    st.Befehl_ein=bp.holeBefehl();
	    st.decode();
	    dp.IP_ein=bp.holeRuecksprungAdr();
	    // Fields of the instruction word, e.g. 0x1234 gives Imm12 0x234, Imm4_118 2 and
	    // RegAdrB_Imm4 4.
	    dp.Imm12_ein=(short)(bp.holeBefehl()&0xfff);
	    dp.Imm4_118=(byte)((bp.holeBefehl()>>8)&0xf);
	    dp.RegAdrB_Imm4=(byte)(bp.holeBefehl()&0xf);
	    dp.RegAdrA=st.hole_regA_Adr();
	    // Taken before st.setup, so the datapath sees the flags left by the previous edge.
	    dp.Flags_ein=st.hole_flags();
	    dp.RegWE=st.hole_regWE();
	    dp.Imm12Laden=st.hole_imm12Laden();
	    dp.RegB_Imm=st.hole_regB_Imm();
	    dp.Addiere=st.hole_addiere();
	    dp.MitCarry=st.hole_mitCarry();
	    dp.Sgnd=st.hole_sgnd();
	    dp.Mult=st.hole_mult();
	    dp.Div=st.hole_div();
	    dp.Sar=st.hole_sar();
	    dp.Shc=st.hole_shc();
	    dp.Log_op=st.hole_log_op();
	    dp.MUX_Wahl1=st.hole_MUX_Wahl1();
	    dp.MUX_Wahl2=st.hole_MUX_Wahl2();
	    dp.RAMWE=st.hole_RAMWE();
	    dp.RAMWEWort=st.hole_RAMWEWort();
	    iosim.ERAMLesen=st.hole_ERAMLesen();
	    iosim.ERAMWE=st.hole_ERAMWE();
	    iosim.ERAMWEWort=st.hole_ERAMWEWort();
	    iosim.ExtIOLesen=st.hole_ExtIOLesen();
	    iosim.ExtIOSchreiben=st.hole_ExtIOSchreiben();
	    iosim.Reset=Reset_ein;
	    iosim.Adresse_ein=dp.holeAdr_aus();
	    iosim.Daten_ein=dp.holeDaten_aus();
	    // Must run before dp.setup, because ExtDaten is fed into the datapath. holeWort still
	    // returns the word latched at an earlier edge.
	    iosim.setup();
	    dp.ExtDaten=iosim.holeWort();
	    dp.setup();
	    st.Restart_ein=Reset_ein;
	    st.Int_Anf=Int_Anf_ein;
	    st.Ext_Warten=iosim.holeWarten();
	    st.CAS_ein=dp.holeCAS_aus();
	    st.CSh_ein=dp.holeCSh_aus();
	    st.OVFL_ein=dp.holeOVFL_aus();
	    st.Z_ein=dp.holeZ_aus();
	    st.ZAS_ein=dp.holeZAS_aus();
	    st.S_ein=dp.holeS_aus();
	    st.Flags_ein=dp.holeDaten_aus();
	    // Runs after dp.setup because it consumes the datapath's condition outputs. Imm12Loeschen
	    // and all Befehlspfad inputs are read only after it.
	    st.setup();
	    dp.Imm12Loeschen=st.hole_imm12Loeschen();
	    bp.Restart=Reset_ein;
	    bp.SpringeRel=st.hole_springeRel();
	    bp.SpringeNichtRel=st.hole_springeNichtRel();
	    bp.SpringeIntr=st.hole_springeIntr();
	    bp.SetzeAdr=st.hole_jmp_call();
	    bp.Weiter=st.hole_weiter();
	    bp.Adr_ein=dp.holeAdr_aus();
	    bp.setup();
	    // All setups finish before any edge, so every unit latches inputs from this same cycle.
	    st.taktflanke();
	    bp.taktflanke();
	    dp.taktflanke();
	    iosim.taktflanke();
	} while(bp.Weiter!=true);
	return rueckgabe_wert;
    }

    private void fehlermeldung(String fehlertext){
	System.out.println(fehlertext);
    }
}
