/*
 * Shows every processor register as a labelled hex field, stacked in a single-column grid with one
 * row per register index. aktualisiereAnzeige copies the processor's values into the fields, in
 * red where the register is flagged as written. aktualisiereRegister stores the field values back
 * into the processor.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;

public class RegAnzeige extends Panel{
    final int ZH=27;
    final int BREGNAME=65;
    final int BREGWERT=50;
    Processor proc;
    int nregs;
    ShortHexFeld[] regFeld;

    public RegAnzeige(Processor p){
	proc=p;
	nregs=proc.holeNRegister();
	regFeld=new ShortHexFeld[nregs];
	setLayout(new GridLayout(nregs,1));
	for (int i=0;i<nregs;i++){
	    regFeld[i]=new ShortHexFeld(proc.holeRegisterName(i),BREGNAME,BREGWERT);
	    add(regFeld[i]);
	}
    }

    public void aktualisiereRegister(){
	// For each register that is flagged as written or whose field differs, it stores the field's
	// value into the processor and then clears the flag.
	for (int i=0;i<nregs;i++){
	    // alle veraenderten oder vom Benutzer geaenderten Registerinhalte eintragen
	    if (proc.holeRegisterGeschrieben(i) || regFeld[i].holeWert()!=proc.holeRegisterWert(i)){
		proc.setzeRegister(regFeld[i].holeWert(),i);
		proc.loescheRegisterGeschrieben(i);
	    }
	}
    }

    public void aktualisiereAnzeige(){
	for (int i=0;i<nregs;i++){
	    regFeld[i].setzeWert(proc.holeRegisterWert(i));
	    if (proc.holeRegisterGeschrieben(i)){
		regFeld[i].setzeTextfarbe(Color.red);
	    }
	    else {
		regFeld[i].setzeTextfarbe(Color.black);
	    }
	}
    }


    public Dimension getPreferredSize() {
        // 27 pixels per row plus 2, e.g. 20 registers give a height of 542.
        return new Dimension(125,nregs*ZH+2);
    }

    public Dimension getMinimumSize() {
        return new Dimension(125,nregs*ZH+2);
    }
}
