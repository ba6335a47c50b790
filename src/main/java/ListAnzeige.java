/*
 * Shows the lines of a listing file on a canvas, with a red breakpoint mark and a blue arrow for
 * the current instruction in the left margin. A line counts as code only if its first four
 * characters are hex digits, and these are taken as the line's address. Mouse clicks left of x0
 * toggle a breakpoint on the clicked line. Clicks elsewhere mark that line for holeIP. Breakpoints
 * live in a singly linked list of Haltepunkt nodes headed by ersterHaltepunkt. Each node keeps
 * both the address, used by istIPHaltepunkt, and the line, used for drawing.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ListAnzeige extends Canvas {
    private final int zeilenhoehe=15;
    private final int x0=30;
    private final int y0=13;
    private String zeilen[];
    private int maxZeilenLaenge;
    private static final Font font = new Font("Monospaced",Font.PLAIN,10);
    /**
     * Set from the font metrics in paint, so it is 0 until the first paint and the size methods
     * report only x0 for the text width.
     */
    private static int zeichenbreite;

    private Haltepunkt ersterHaltepunkt;
    private boolean zeileMarkiert=false;
    private int markierteZeile;
    private int zeileIP;
    private ListAnzeige laZeiger;
    private int fehler;

    public ListAnzeige(String listDateiName){
	fehler = ladeDatei(listDateiName);
	laZeiger=this;
	addMouseListener(new MausKlickBearbeiter(this));
    }

    public void paint(Graphics g){
	int y=y0;
	Haltepunkt hp=ersterHaltepunkt;
	g.setFont(font);
	zeichenbreite=g.getFontMetrics().charWidth('W');
	g.setColor(Color.white);
	g.fillRect(0,0,maxZeilenLaenge*zeichenbreite+x0+5,zeilen.length*zeilenhoehe+5);
	g.setColor(Color.black);
	for (int zeilennr=0;zeilennr<zeilen.length;zeilennr++){
	    if (zeileMarkiert&(zeilennr==markierteZeile)){
		g.setColor(Color.lightGray);
		g.fillRect(x0-2,y-zeilenhoehe+3,maxZeilenLaenge*zeichenbreite+2,zeilenhoehe);
		g.setColor(Color.black);
		g.drawString(zeilen[zeilennr],x0,y);
	    } else {
		g.drawString(zeilen[zeilennr],x0,y);
	    }
	    y+=zeilenhoehe;
	}
	while(hp!=null){
	    maleHaltepunkt(hp.zeile,Color.red);
	    hp=hp.naechsterHaltepunkt;
	}
	// Drawn last so the arrow sits on top of the highlight and the breakpoint marks.
	maleZeileIP(zeileIP,Color.blue);
    }

    public void update(){
	Graphics g = getGraphics();
	paint(g);
	g.dispose();
    }

    public void update(Graphics g){
	paint(g);
    }

    public int holeFehlercode(){
	return fehler;
    }

    /**
     * Finds the first line whose four-hex-digit prefix equals ip, e.g. "01A0 ..." for ip 416. It
     * then moves the arrow there, clears the line marking and repaints, returning 0. It returns 1
     * if no line matches. The line must be longer than four characters.
     */
    public int setzeIPZeile(int ip){
	String beginn;
	for(int zeilennr=0;zeilennr<zeilen.length;zeilennr++){
	    if (zeilen[zeilennr].length()>4){
		beginn=zeilen[zeilennr].substring(0,4);
		if (beginn.matches("[0-9a-fA-F]{4}")){
		    if (Integer.parseInt(beginn,16)==ip){
			zeileIP=zeilennr;
			zeileMarkiert=false;
			update();
			return 0;
		    }
		}
	    }
	}
	return 1;
    }

    /**
     * Returns -2 when no line is marked. Returns -1 when the marked line is out of range or lacks
     * a hex prefix. Unlike setzeIPZeile, a line of exactly four characters is accepted here.
     */
    public int holeIP(){
	String beginn;
	if(!zeileMarkiert){
	    return -2;
	}
	if (markierteZeile>=zeilen.length || zeilen[markierteZeile].length()<4){
	    return -1;
	}
	beginn=zeilen[markierteZeile].substring(0,4);
	if (beginn.matches("[0-9a-fA-F]{4}")){
	    return Integer.parseInt(beginn,16);
	} else {
	    return -1;
	}
    }

    /**
     * Appends a node at the tail, so breakpoints stay in insertion order. Nothing is checked for
     * duplicates; callers avoid them via istZeileHaltepunkt. Returns -1 for an out-of-range line
     * or one without a hex address.
     */
    public int setzeHaltepunkt(int zeile){
	String beginn;
	Haltepunkt hpv=null;
	Haltepunkt hp=ersterHaltepunkt;
	if (zeile<zeilen.length && zeilen[zeile].length()>4){
	    beginn=zeilen[zeile].substring(0,4);
	    if (beginn.matches("[0-9a-fA-F]{4}")){
		if (ersterHaltepunkt == null){
		    hp=new Haltepunkt();
		    ersterHaltepunkt=hp;
		} else {
		    while(hp!=null){
			hpv=hp;
			hp=hp.naechsterHaltepunkt;
		    }
		    hp=new Haltepunkt();
		    hpv.naechsterHaltepunkt=hp;
		}
		hp.ip=Integer.parseInt(beginn,16);
		hp.zeile=zeile;
		maleHaltepunkt(zeile,Color.red);
		return 0;
	    }
	}
	return -1;	
    }

    /**
     * Unlinks only the first node with this line and paints its mark over in white.
     */
    public void loescheHaltepunkt(int zeile){
	Haltepunkt hpv=null;
	for(Haltepunkt hp=ersterHaltepunkt;hp!=null;hp=hp.naechsterHaltepunkt){
	    if (hp.zeile==zeile){
		if (hpv==null){
		    ersterHaltepunkt=hp.naechsterHaltepunkt;
		} else {
		    hpv.naechsterHaltepunkt=hp.naechsterHaltepunkt;
		}
		maleHaltepunkt(zeile,Color.white);
		return;
	    }
	    hpv=hp;
	}
    }

    public boolean istIPHaltepunkt(int ip){
	for(Haltepunkt hp=ersterHaltepunkt;hp!=null;hp=hp.naechsterHaltepunkt){
	    if (hp.ip==ip) {
		return true;
	    }
	}
	return false;
    }

    private boolean istZeileHaltepunkt(int zeile){
	for(Haltepunkt hp=ersterHaltepunkt;hp!=null;hp=hp.naechsterHaltepunkt){
	    if (hp.zeile==zeile) {
		return true;
	    }
	}
	return false;
    }

    public Dimension getMinimumSize(){
	return new Dimension(maxZeilenLaenge*zeichenbreite+x0,zeilen.length*zeilenhoehe+5);
    }

    public Dimension getPreferredSize(){
	return new Dimension(maxZeilenLaenge*zeichenbreite+x0,zeilen.length*zeilenhoehe+5);
    }

    private void maleHaltepunkt(int zeile,Color farbe){
	int xr[]={1,1,5,10,14,14,10,5};
	int yr[]={10,5,1,1,5,10,14,14};
	int x[]=new int[8];
	int y[]=new int[8];
	Graphics g = getGraphics();
	g.setColor(farbe);
	for(int i=0;i<8;i++){
	    x[i]=xr[i];
	    y[i]=yr[i]+(zeile-1)*zeilenhoehe+y0+3;
	}
	g.fillPolygon(x,y,8);
	g.setColor(Color.black);
	g.dispose();
    }

    private void maleZeileIP(int zeile,Color farbe){
	int xr[]={1,1,11};
	int yr[]={1,15,8};
	int x[]=new int[3];
	int y[]=new int[3];
	Graphics g = getGraphics();
	g.setColor(farbe);
	for(int i=0;i<3;i++){
	    // The offset of 15 places the arrow at x 16..26, between the breakpoint mark and the text
	    // at x0.
	    x[i]=xr[i]+15;
	    y[i]=yr[i]+(zeile-1)*zeilenhoehe+y0+3;
	}
	g.fillPolygon(x,y,3);
	g.setColor(Color.black);
	g.dispose();
    }

    static class MausKlickBearbeiter extends MouseAdapter{
	private final ListAnzeige listAnzeige;

	MausKlickBearbeiter(ListAnzeige listAnzeige){
	    this.listAnzeige=listAnzeige;
	}

	public void mouseClicked(MouseEvent e){
	    int zeile=(e.getY()-listAnzeige.y0+8)/listAnzeige.zeilenhoehe;
	    if(e.getX()<listAnzeige.x0){
		if(listAnzeige.istZeileHaltepunkt(zeile)){
		    listAnzeige.loescheHaltepunkt(zeile);
		}
		else {
		    listAnzeige.setzeHaltepunkt(zeile);
		}
	    } else {
		listAnzeige.markierteZeile=zeile;
		listAnzeige.zeileMarkiert=true;
		// Repaints the whole canvas so the previous highlight disappears.
		listAnzeige.laZeiger.update();
	    }
	}
    }
	    
    

    /**
     * Reads the file twice: first only to count lines, then to fill an array of exactly that size
     * while tracking the longest line. On an IOException it prints a message and returns 1, which
     * the constructor stores for holeFehlercode.
     */
    private int ladeDatei(String listDateiName){
	BufferedReader datei;
	String zeile;
	int zeilennr=0;
	int adresse=0;
	try{
	    datei = new BufferedReader(new FileReader(listDateiName));
	    while((zeile = datei.readLine())!=null){
		zeilennr++;
	    }
	    zeilen=new String[zeilennr];
	    datei.close();
	    datei = new BufferedReader(new FileReader(listDateiName));
	    for(zeilennr=0;zeilennr<zeilen.length;zeilennr++){
		zeilen[zeilennr]=datei.readLine();
		if (zeilen[zeilennr].length() > maxZeilenLaenge){
		    maxZeilenLaenge=zeilen[zeilennr].length();
		}
	    }
	    datei.close();
	}catch(IOException e) {
	    System.out.println("Fehler beim Lesen von "+listDateiName+".");
	    return 1;
	}
	return 0;
    }

    class Haltepunkt{
	int ip;
	int zeile;
	Haltepunkt naechsterHaltepunkt;
    }
}
