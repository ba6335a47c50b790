/*
 * Shows a 16-bit value as a label and four hex digits in a non-editable text field. Typed hex
 * digits replace the digit at the caret in the stored value and turn the text blue. setzeWert
 * shows a value set by the program without changing the colour.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ShortHexFeld extends Panel{
	/**
	 * Minimum and maximum sizes allow one pixel less or more than this height.
	 */
	final int hoehe=28;
	int bname=20;
	int bwert=40;
	private short wert;
	TextField wertText;
	Label name;
	ShortHexFeld shf=this;

    	public ShortHexFeld(String n, int bname, int bwert){
		// Children are placed by absolute coordinates: the label at x 1, the text field 3 pixels
		// right of it.
		setLayout(null);
		name=new Label(n);
		this.bname=bname;
		this.bwert=bwert;
		name.setSize(bname,hoehe);
		name.setLocation(1,1);
		add(name);
		wertText=new TextField("0000",4);
		wertText.setBackground(Color.white);
		wertText.setSize(bwert,hoehe);
		wertText.setLocation(bname+3,1);
		wertText.addKeyListener(new Tastatur(this));
		wertText.addMouseListener(new Maus(this));
		add(wertText);
		setSize(bname+3+bwert+2,hoehe);
		wertText.setEditable(false);
	}

	public short holeWert(){
		return wert;
	}
	public void setzeWert(short wert){
		// Adding 0x20000 and dropping the first digit always yields four digits, e.g. -1 gives
		// "1ffff", which becomes "FFFF", and 0x1A gives "001A".
		wertText.setText(Integer.toHexString(0x20000+wert).substring(1).toUpperCase());
		this.wert=wert;
	}

	public void setzeTextfarbe(Color c){
		wertText.setForeground(c);
	}

	public void setzeMarkierung(int s, int e){
		wertText.select(s,e);
	}

	public boolean isFocusOwner(){
                return wertText.isFocusOwner();
	}

        public void registriereEnterBearbeiter(KeyListener k){
                wertText.addKeyListener(k);
        }

	public Dimension getPreferredSize() {
	        return new Dimension(bname+3+bwert+2,hoehe);
	}
	public Dimension getMinimumSize() {
		return new Dimension(bname+3+bwert+2,hoehe-1);
	}
	public Dimension getMaximumSize() {
		return new Dimension(bname+3+bwert+2,hoehe+1);
	}

	static class Tastatur extends KeyAdapter{
	        private final ShortHexFeld feld;

	        Tastatur(ShortHexFeld feld){
	            this.feld=feld;
	        }

		public void keyPressed(KeyEvent e){
			char taste=Character.toUpperCase(e.getKeyChar());
			int i;
			int pos=feld.wertText.getCaretPosition();
			// Only Enter is left unconsumed, for listeners added through
			// registriereEnterBearbeiter.
			if (e.getKeyCode() != KeyEvent.VK_ENTER){
			        	e.consume();
			}
			// Only hex digits count. Any other key changes nothing.
			if (taste>='0' & taste<='9'){
			    i=taste-'0';
			} else {
			    if (taste>='A' & taste<='F'){
				i=taste-'A'+10;
			    } else {
				return;
			    }
			}
			// Replaces one nibble, e.g. value 0x1234 with caret 2 and key B gives (0x1234 &
			// 0xff0f) | 0xB0 = 0x12B4. A caret past 3 changes nothing.
			switch(pos) {
				case 0: feld.wert=(short)((feld.wert&0xfff)|(i<<12)); break;
				case 1: feld.wert=(short)((feld.wert&0xf0ff)|(i<<8)); break;
				case 2: feld.wert=(short)((feld.wert&0xff0f)|(i<<4)); break;
				case 3: feld.wert=(short)((feld.wert&0xfff0)|i); break;
			}
			feld.wertText.setText(Integer.toHexString(0x20000+feld.wert).substring(1).toUpperCase());
			feld.wertText.setForeground(Color.blue);
			// Selects the edited digit, or the last digit when the caret was past the text.
			if(pos>3){
			    feld.wertText.select(3,4);
			} else {
			    feld.wertText.select(pos,pos+1);
			}
		}
	}

	static class Maus extends MouseAdapter{
		private final ShortHexFeld feld;

	        Maus(ShortHexFeld feld){
	           this.feld=feld;
	        }

		/**
		 * Clamps the caret to the last digit, so a click past the text still leaves one digit to
		 * replace. Nothing is selected, as a selection would move the caret past the clicked digit.
		 */
		public void mouseClicked(MouseEvent e){
			int pos=feld.wertText.getCaretPosition();
			if(pos>3){
			    feld.wertText.setCaretPosition(3);
			}
			e.consume();
		}
	}
}
