/*
 * Holds the program memory as an int array of 16-bit instruction words, filled from a hex text
 * file at construction and again on reset. ladeSpeicher reads whitespace-separated words: an @
 * word sets the word address, and data words come in pairs that form one instruction. The code it
 * returns (0 loaded, 1 file unreadable, 2 bad format) is kept for holeFehlercode, and leseBefehl
 * is the read path.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class BefehlsSpeicher
{
	private int[] sp;
	private String dateiName;
	private int fehler;
	
	
	public BefehlsSpeicher(int laenge, String mem_datei_name)
	{
		sp = new int[laenge];
		dateiName = mem_datei_name;
		fehler = ladeSpeicher(mem_datei_name);
	}
	
	
	public void reset()
	{
		for (int i = 0; i < sp.length; i++)
			sp[i] = 0;
		// Zeroing first means words the file does not name read as 0 after the reload.
		fehler = ladeSpeicher(dateiName);
	}
	
	
	public int leseBefehl(int adresse)
	{
		// Only the low 16 bits of the address count, so a short IP of -1 reads index 0xFFFF.
		return sp[adresse & 0xFFFF];
	}
	
	
	public int holeLaenge()
	{
		return sp.length;
	}
	
	
	public int holeFehlercode()
	{
		return fehler;
	}
	
	
	private void fehlermeldung(String fehlertext)
	{
		System.out.println(fehlertext);
	}
	
	
	private int ladeSpeicher(String mem_datei_name)
	{
		int zeilennr = 0;
		int adresse = 0;
		boolean highbyte_gelesen = false;
		int highbyte = 0;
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
						if (adresse < sp.length) // nur Adressen innerhalb des Speichers
						{
							// Data words at or past the end are skipped without being checked or
							// advancing adresse, so only an @ word can bring loading back into
							// range.
							if (zeilenteile[0].length() != 3)
							{
								fehlermeldung("Fehler in " + mem_datei_name + 
																", Zeile " + zeilennr +
																": Nur 3-Digit Hex erlaubt (Parity+Byte).");
								return 2;
							}
							if (highbyte_gelesen == true)
							{
								// The first of the three digits is dropped by the 0xFF mask; e.g.
								// 1AB followed by 0CD stores 0xABCD and moves on by one word.
								sp[adresse] = (highbyte << 8) + (Integer.parseInt(zeilenteile[0],16) & 0xFF);
								adresse++;
								highbyte_gelesen = false;											
							}
							else
							{
								highbyte = (Integer.parseInt(zeilenteile[0],16) & 0xFF);
								highbyte_gelesen = true;
							}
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
