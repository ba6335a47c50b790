/**
 * Models the instruction pointer and the current instruction word. The control unit sets the
 * public signal fields, setup computes the next address combinationally, and taktflanke then
 * latches it and fetches the instruction at that address from the BefehlsSpeicher. The next
 * address is chosen in this order: SpringeIntr gives 0, then SetzeAdr gives Adr_ein, and otherwise
 * the adder result is used. The adder adds the sign-extended low byte of the instruction when
 * SpringeRel is set without SpringeNichtRel, and 1 otherwise.
 */
public class Befehlspfad
{
	// Steuersignale. Ausgang des Steuerwerks
	public boolean Restart = false;
	public boolean Weiter  = false;
	public boolean SpringeRel = false; // IP = IP + displ
	public boolean SpringeNichtRel = false; // unterdrückt SpringeRel
	public boolean SetzeAdr  = false; // IP = Adr_ein
	public boolean SpringeIntr = false; // IP = 0
	
	// Daten Eingänge.
	public short Adr_ein = 0;
	
	
	private byte  edisp = 0;
	private short adr_addierer_aus = 0;
	private short adr_mux_aus = 0;
	
	private short ip = 1;
	private short befehl = 0;
	public boolean ipGeschrieben = false;
		
	private BefehlsSpeicher code_mem;
	
	
	public 	Befehlspfad(BefehlsSpeicher cm)
	{
		code_mem = cm;
		ip = 1;
	}
	
	
	public short holeRuecksprungAdr()
	{
		return (short) (ip + 1);
	}
	
	
	public short holeIP()
	{
		return ip;
	}
	
	
	public void setzeIP(short wert)
	{
		ip = wert;
		befehl = (short) code_mem.leseBefehl(wert);
	}
	
	
	public short holeBefehl()
	{
		if (Restart == true) 
			return 0;
		else
			return befehl;
	}
	
	
	public void setup()
	{
		// The byte cast sign-extends the low 8 bits; e.g. instruction 0x12FE gives -2, so with ip
		// 0x0040 the relative target is 0x003E.
		edisp = (byte)befehl;
		
		if ((SpringeRel == true) && (SpringeNichtRel == false))
			adr_addierer_aus = (short)(ip + edisp);
		else
			adr_addierer_aus = (short)(ip + 1);
			
		
		if (SpringeIntr == true)
			adr_mux_aus = 0;
		else
		if (SetzeAdr == true)
			adr_mux_aus = Adr_ein;
		else
			adr_mux_aus = adr_addierer_aus;
	}


	public void taktflanke()
	{
		// Restart wins and puts ip at 1; befehl is cleared only when Weiter is also set, but
		// holeBefehl reports 0 while Restart holds anyway.
		if (Restart == true)
		{
			ip = 1;
			ipGeschrieben = true;
		}
		else
		if (Weiter == true)
		{
			ip = adr_mux_aus;
			ipGeschrieben = true;
		}
		
		if (Weiter == true)
			if (Restart == true)
				befehl = 0;
			else
				befehl = (short)code_mem.leseBefehl(adr_mux_aus);
	}
}
