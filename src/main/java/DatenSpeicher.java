/*
 * Byte-addressed data memory kept as two parallel arrays: the even byte of each word goes in hb
 * and the odd byte in lb, with the word index being the byte address shifted right by one. Every
 * access masks the address to the byte range, and every write marks the affected byte addresses in
 * veraendert so DatenSpeicherAnzeige can draw them in red until the flags are cleared. Contents
 * come from a hex file whose addresses are offset by basisAdr; reset zeroes everything and reloads
 * it.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DatenSpeicher
{
	/**
	 * hb and lb each hold laenge entries, so laenge counts 16-bit words, not bytes.
	 */
	private byte[] hb;
	private byte[] lb;
	/**
	 * One flag per byte address, hence twice the word count.
	 */
	private boolean[] veraendert;
	private DatenSpeicherAnzeige anzeige;
	private SpeicherEingabeFeld eingabe;
	private String dateiName;
	private int basisAdr;
	private int fehler;
	private int maxAdr;
	private boolean parity;
	

	public DatenSpeicher(int laenge, String mem_datei_name, int basis_adr, boolean mitParity)
	{
		hb = new byte[laenge];
		lb = new byte[laenge];
		veraendert = new boolean[laenge*2];
		dateiName = mem_datei_name;
		basisAdr = basis_adr;
		maxAdr = 2*laenge - 1;
		parity = mitParity;
										
		// Loading happens before the display and input field are built, so memory is already
		// filled when they are constructed.
		fehler = ladeSpeicher(dateiName,basisAdr,mitParity);
		anzeige = new DatenSpeicherAnzeige(this);
		eingabe = new SpeicherEingabeFeld(this);

	}
	
	
	public void reset()
	{
		for (int i = 0; i < hb.length; i++)
		{
			hb[i] = 0;
			lb[i] = 0;
			veraendert[2*i] = false;
			veraendert[2*i+1] = false;
		}
		fehler = ladeSpeicher(dateiName,basisAdr,parity);
	}
	
	
	public void aktualisiereAnzeige()
	{
		anzeige.update();
	}
	
	
	public void schreibeByte(int adresse, byte wert, boolean anzAktualisieren)
	{
		// The mask with 2*laenge - 1 wraps cleanly only when laenge is a power of two.
		adresse = adresse & maxAdr;
		
		// Even addresses hit hb and odd ones lb; e.g. address 7 writes lb[3].
		if ((adresse & 1) == 0) 
			hb[adresse >>> 1] = wert;
		else
			lb[adresse >>> 1] = wert;
			
		veraendert[adresse] = true;
		if (anzAktualisieren == true)
			anzeige.update();
	}
	
	
	public void schreibeWort(int adresse, short wert, boolean anzAktualisieren)
	{
		adresse = adresse & maxAdr;
		
		hb[adresse >>> 1] = (byte)(wert >>> 8);
		lb[adresse >>> 1] = (byte)(wert & 0xFF);
		// The low address bit is ignored for words, so schreibeWort(5, 0x1234) stores 0x12 in
		// hb[2] and 0x34 in lb[2] and flags byte addresses 4 and 5.
		veraendert[adresse & ~1] = true;
		veraendert[adresse | 1] = true;
		if (anzAktualisieren == true)
			anzeige.update();
	}
	
	
	public byte leseByte(int adresse)
	{
		adresse = adresse & maxAdr;
		if ((adresse & 1) == 0) 
			return hb[adresse >>> 1];
		else
			return lb[adresse >>> 1];
	}
	
	
	public short leseWort(int adresse)
	{
		adresse = adresse & maxAdr;
		// lb is masked to 0..255 so its sign does not spill into the high byte; hb 0x80 with lb
		// 0xFF gives 0x80FF.
		return (short)(hb[adresse >>> 1] << 8 | lb[adresse >>> 1] & 0xFF);
	}

	
	public boolean holeVeraendert(int adresse)
	{
		adresse = adresse & maxAdr;
		return veraendert[adresse];
	}
	
	
	public void loescheVeraendert(int adresse)
	{
		adresse = adresse & maxAdr;
		veraendert[adresse] = false;
	}
	
	
	public void loescheVeraendertAlle()
	{
		for (int i = 0; i < 2*hb.length; i++)
			veraendert[i] = false;
	}
	
	
	/**
	 * Returns the number of words, which is half the number of byte addresses.
	 */
	public int holeLaenge()
	{
		return hb.length;
	}
	
	
	public int holeFehlercode()
	{
		return fehler;
	}
	
	
	public SpeicherEingabeFeld holeEingabeFeld()
	{
		return eingabe;
	}
	
	
	public DatenSpeicherAnzeige holeAnzeige()
	{
		return anzeige;
	}

	
	private void fehlermeldung(String fehlertext)
	{
		System.out.println(fehlertext);
	}
	
	
	/**
	 * Returns 0 on success, 1 if the file cannot be read and 2 on a malformed word; after a 2,
	 * memory keeps whatever was stored before the bad word.
	 */
	private int ladeSpeicher(String mem_datei_name, int basis, boolean mitParity)
	{
		int zeilennr = 0;
		int adresse = 0;
		int wert;
		String zeile;
		String[] zeilenteile;
		
		try (BufferedReader mem_datei = new BufferedReader(new FileReader(mem_datei_name)))
		{
			while ((zeile = mem_datei.readLine()) != null)
			{
				zeilennr++; 
				zeilenteile = zeile.trim().split("[ \t\n\f\r]+",2); // erstes Wort vom Rest der Zeile trennen
				while (zeilenteile[0].length() != 0) // solange ein Wort gelesen wurde
				{
					if (zeilenteile[0].charAt(0) == '@') // Änderung der Adresse
						adresse = Integer.parseInt(zeilenteile[0].substring(1),16);
					else  // neue Daten lesen
						if (adresse >= basis && adresse - basis <= maxAdr) // nur Daten ab der Basisadresse im Speicher einlesen
							if (mitParity == true)
							{
								// With parity each data word must have 3 digits, and only its low
								// byte is kept, one byte per address. Words outside
								// basis..basis+maxAdr are skipped without advancing adresse.
								if (zeilenteile[0].length() != 3)
								{
									fehlermeldung("Fehler in " + mem_datei_name + 
																	", Zeile " + zeilennr +
																	": Nur 3-Digit Hex erlaubt (Parity + Byte).");
									return 2;
								}
								wert = (Integer.parseInt(zeilenteile[0],16) & 0xFF);
								if ((adresse & 1) == 0)
									hb[(adresse - basis) >>> 1] = (byte) wert;
								else
									lb[(adresse - basis) >>> 1] = (byte) wert;
								adresse++;
							}
							else  // ohne Parity
								if (zeilenteile[0].length() == 4) // 16 bit Wort
								{
									wert = Integer.parseInt(zeilenteile[0],16);
									// A 4-digit word fills the whole word that contains adresse,
									// so an odd adresse such as basis+3 still fills hb[1] and
									// lb[1], and the address then moves on by two bytes.
									hb[(adresse - basis) >>> 1] = (byte) (wert >>> 8);
									lb[(adresse - basis) >>> 1] = (byte) (wert & 0xFF);
									adresse += 2;
								}
								else // sonst 8 bit
									if (zeilenteile[0].length() == 2)
									{
										wert = Integer.parseInt(zeilenteile[0],16);
										if ((adresse & 1) == 0)
											hb[(adresse - basis) >>> 1] = (byte) wert;
										else
											lb[(adresse - basis) >>> 1] = (byte) wert;
										adresse++;
									}
									else
									{
										fehlermeldung("Fehler in " + mem_datei_name + 
																		", Zeile " + zeilennr +
																		": Nur 2-Digit oder 4-Digit Hex erlaubt.");
										return 2;
									}
					if (zeilenteile.length <= 1)
						break;
					zeilenteile = zeilenteile[1].split("[ \t\n\f\r]+",2);
				}
			}
			return 0;
		}	
		catch (IOException e) // Fehler beim Einlesen oder Datei nicht gefunden
		{
			fehlermeldung("Fehler beim Lesen von " + mem_datei_name + ".");
			return 1;
		}	
		catch (NumberFormatException e) // Wort mit Zeichen, die keine Hex-Ziffern sind
		{
			fehlermeldung("Fehler in " + mem_datei_name + ", Zeile " + zeilennr + ": Nur Hex erlaubt.");
			return 2;
		}
	}
}
