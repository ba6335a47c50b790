/**
 * Simulates an external memory port one clock cycle at a time: the caller fills the public inputs,
 * calls setup, reads holeWarten and holeWort, then calls taktflanke, which latches reads and
 * writes words or bytes into the DatenSpeicher.
 */
public class IOSimulator {
    public short Adresse_ein=0;
    public short Daten_ein=0;
    public boolean ERAMLesen=false;
    public boolean ERAMWE=false;
    public boolean ERAMWEWort=false;
    public boolean ExtIOLesen=false;
    public boolean ExtIOSchreiben=false;
    public boolean Reset=false;

    private boolean warten=false;
    /**
     * Previous cycle's wait, so a read held over two cycles waits only in the first and then
     * returns the word latched at the first edge.
     */
    private boolean warten_alt=false;

    private short daten_aus=0;

    private DatenSpeicher edaten_mem;

    public IOSimulator(DatenSpeicher em){
	edaten_mem=em;
    }
    
    public void setup(){
	if (ERAMLesen && !warten_alt){
	    warten=true;
	}
    }

    public void taktflanke(){
	if (ERAMLesen && warten){
	    daten_aus=edaten_mem.leseWort(Adresse_ein);
	}
	if (ERAMWE){
	    // Example: without ERAMWEWort, an odd address such as 0x0101 stores the low byte of
	    // Daten_ein, while an even one such as 0x0100 stores Daten_ein >> 8.
	    boolean ERAMWELowByte=( (ERAMWEWort) || (ERAMWE && ((Adresse_ein&1)!=0) ) );
	    boolean ERAMWEHighByte=( (ERAMWEWort) || (ERAMWE && ((Adresse_ein&1)==0) ) );
	    if (ERAMWEWort){
		edaten_mem.schreibeWort(Adresse_ein,Daten_ein,false);
	    }
	    else if (ERAMWELowByte){
		edaten_mem.schreibeByte(Adresse_ein,(byte)Daten_ein,false);
	    }
	    else if (ERAMWEHighByte){
		edaten_mem.schreibeByte(Adresse_ein,(byte)(Daten_ein >> 8),false);
	    }
	}
	warten_alt=warten;
	warten=false;
    }

    public boolean holeWarten(){
	return warten;
    }
    public short holeWort(){
	return daten_aus;
    }
}
