/*
 * Draws the DatenSpeicher as a hex dump on an AWT canvas, 16 bytes per row with a 4-digit byte
 * address at the start of each row, and shows bytes flagged as changed in red.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

public class DatenSpeicherAnzeige extends Canvas
{
	DatenSpeicher speicher;
	private final int zeilenhoehe = 15; 
	
	
	public DatenSpeicherAnzeige(DatenSpeicher sp)
	{
		speicher = sp;
	}
	
	
	public void paint(Graphics g)
	{
		int zeile, spalte;
		Font font = new Font("Monospaced",Font.PLAIN,10);
		
		g.setFont(font);
		g.setColor(Color.white);
		// A row holds 16 bytes, which is 8 words, so holeLaenge()/8 gives the number of rows.
		g.fillRect(0,0,320,speicher.holeLaenge()/8*zeilenhoehe);
		
		zeile = -2;
		spalte = 5;
		for (int i = 0; i < 2*speicher.holeLaenge(); i++)
		{
			g.setColor(Color.black);
			if ((i & 0xF) == 0)
			{
				zeile = zeile + zeilenhoehe;
				// Adding 0x20000 and dropping the first digit pads to four digits; e.g. 0x1A
				// prints as 001A.
				g.drawString(Integer.toHexString(i + 0x20000).substring(1).toUpperCase() + ":", 5, zeile);
				spalte = 40;
			}
			
			if (speicher.holeVeraendert(i)==true)
				g.setColor(Color.red);
				
			// The signed byte plus 0x200 lies in 0x180..0x27F, so dropping the first digit leaves
			// two: -1 prints FF and 5 prints 05.
			String zahl = Integer.toHexString(speicher.leseByte(i) + 0x200).substring(1).toUpperCase();
			g.drawString(zahl,spalte,zeile);
			
			// The wider gap after odd bytes groups the dump into words.
			if ((i & 1) == 0)
				spalte += 14;
			else
				spalte += 22;
		}
	}
	
	
	public void update()
	{
		Graphics g = getGraphics();
		paint(g);
		g.dispose();
	}
	
	
	public Dimension getPreferredSize()
	{
		return new Dimension(320,speicher.holeLaenge()/8*zeilenhoehe);
	}
	
	
	public Dimension getMinimumSize()
	{
		return new Dimension(320,speicher.holeLaenge()/8*zeilenhoehe);
	}
	
	
	public Dimension getMaximumSize()
	{
		return new Dimension(320,speicher.holeLaenge()/8*zeilenhoehe);
	}
}
