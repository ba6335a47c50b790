/**
 * Simulates the 16-bit data path. The control unit writes the public signal fields, and setup then
 * computes every combinational result from the current registers: adder, logic unit, shifter,
 * swaps, both result multiplexers and the S, Z and ZAS flags. taktflanke then latches imm12, the
 * register write and the data memory access. setup must run before taktflanke, because the clock
 * edge uses reg_ein, regA_aus and regBplusImm from setup.
 */
public class Datenpfad
{
	// Steuersignale. Ausgang des Steuerwerks
	public short	IP_ein = 0;
	public short  ExtDaten = 0;
	public byte   RegAdrA = 0;
	public byte   RegAdrB_Imm4 = 0;
	public short  Flags_ein = 0;
	public short  Imm12_ein = 0;
	public byte   Imm4_118 = 0;
	public boolean RegWE = false;
	public boolean Imm12Laden = false;
	public boolean Imm12Loeschen = false;
	public boolean RegB_Imm = false;
	public boolean Addiere = false;
	public boolean MitCarry = false;			
	public boolean Sgnd = false;
	public boolean Mult = false;
	public boolean Div = false;
	public boolean Sar = false;
	public boolean Shc = false;
	public byte   Log_op = 0;
	public byte   MUX_Wahl1 = 0;
	public byte   MUX_Wahl2 = 0;
	public boolean RAMWE = false;
	public boolean RAMWEWort = false;
	
	public static final String[] regNamen = {"R1","R2","R3","R4","R5","R6","R7","R8","R9","R10","R11","R12","R13","R14","R15","MULTL","MULTH","QUOT","REST"};
	/**
	 * Each flag is set when its register is written and is cleared nowhere in this class.
	 */
	public boolean[] regGeschrieben = new boolean[16];
	public boolean multlGeschrieben = false;
	public boolean multhGeschrieben = false;
	public boolean quotGeschrieben = false;
	public boolean restGeschrieben = false;

	
	
	private short regA_aus = 0;
	private short regB_aus = 0;
	private short op2 = 0;
	private boolean addsub_ci = false;
	private short addsub_aus = 0;
	private short logik_aus = 0;
	private boolean sl = false;
	private short shiftr = 0;
	private short shiftl = 0;
	private short bitswap_aus = 0;
	private short byteswap_aus = 0;
	private boolean csh_aus = false;
	private boolean cas_aus = false;
	private boolean ovfl_aus = false;
	private boolean s_aus = false;
	private boolean zas_aus = false;
	private boolean z_aus = false;
	private short regBplusImm = 0;
	private short intDaten = 0;
	private short reg_ein = 0;

	
	private DatenSpeicher daten_mem;
	private short imm12 = 0;
	private short intRAM_aus = 0;
	private short[] reg = new short[16];
	private short multl = 0;
	private short multh = 0;
	private short quot = 0;
	private short rest = 0;
	
	private short multl_aus = 0;
	private short multh_aus = 0;
	private short quot_aus = 0;
	private short rest_aus = 0;
	
		
	public Datenpfad(DatenSpeicher dm)
	{
		daten_mem = dm;	
		for (int i = 0; i < 16; i++)
		{
			reg[i] = 0;
			regGeschrieben[i] = false;
		}
	}
	
	
	/**
	 * Index i below 15 maps to reg[i+1], so 0 is R1 and 14 is R15. Indexes 15..18 are MULTL,
	 * MULTH, QUOT and REST in regNamen order, and a larger index reads 0.
	 */
	public short holeRegisterWert(int i)
	{
		if (i < 15) 
			return reg[i+1];
		else
		switch (i)
		{
			case 15: return multl;
			case 16: return multh;
			case 17: return quot;
			case 18: return rest;
			default: return 0;
		}
	}
	
	
	public void setzeRegister(short wert, int i)
	{
		if (i < 15)
			reg[i+1] = wert;
		else
		switch (i)
		{
			case 15: multl = wert; break;
			case 16: multh = wert; break;
			case 17: quot = wert; break;
			case 18: rest = wert; break;
			default: break;
		}
	}
	
	
	public short holeAdr_aus()
	{
		// Gives the same sum as regBplusImm but uses the current register value; e.g. reg 0x1000,
		// imm12 0x012 and Imm4_118 3 give 0x1123.
		return (short)(reg[RegAdrB_Imm4] + (imm12 << 4) + Imm4_118);
	}

	
	public short holeDaten_aus()
	{
		return reg[RegAdrA];
	}
	

	public boolean holeCAS_aus()
	{
		return cas_aus;
	}
	
	
	public boolean holeCSh_aus()
	{
		return csh_aus;
	}
	
	
	public boolean holeOVFL_aus()
	{
		return ovfl_aus;
	}
	
	
	public boolean holeZ_aus()
	{
		return z_aus;
	}
	
	
	public boolean holeZAS_aus()
	{
		return zas_aus;
	}
	
	
	public boolean holeS_aus()
	{
		return s_aus;
	}
	
	
	public void setup()
	{
		regA_aus = reg[RegAdrA];
		regB_aus = reg[RegAdrB_Imm4];
	
		regBplusImm = (short)(regB_aus + (imm12 << 4) + Imm4_118);
		
		if (RegB_Imm == true)
			op2 = (short)((imm12 << 4) + RegAdrB_Imm4);
		else
			op2 = regB_aus;
		
		sl = ((MUX_Wahl1 & 1) != 0); 
		// Without MitCarry the carry-in is 0 for addition and 1 for subtraction, so a plain
		// subtraction needs no borrow correction.
		addsub_ci = (MitCarry == true) ? ((Flags_ein & 1) != 0) : (Addiere == false);
		addsub_aus = addsub();
		
		bitswap_aus = bitswap();
		byteswap_aus = byteswap();
		// mul and div store into multl, multh, quot and rest directly, so these change during
		// setup rather than at the clock edge.
		mul();
		div();
		
		logik_aus = logik();
		shifter();

		// A selector outside 0..7 matches no case and leaves intDaten, and below that reg_ein,
		// unchanged.
		switch (MUX_Wahl2)
		{
			case 0: intDaten = multh; break;
			case 1: intDaten = multl; break;
			case 2: intDaten = quot; break;
			case 3: intDaten = rest; break;
			case 4: intDaten = Flags_ein; break;
			case 5: intDaten = bitswap_aus; break;
			case 6: intDaten = byteswap_aus; break;
			case 7: intDaten = intRAM_aus; break;
		}
		
		switch (MUX_Wahl1)
		{
			case 0: reg_ein = addsub_aus; break;
			case 1: reg_ein = logik_aus; break;
			case 2: reg_ein = shiftr; break;
			case 3: reg_ein = shiftl; break;
			case 4: reg_ein = intDaten; break;
			case 5: reg_ein = IP_ein; break;
			case 6: reg_ein = ExtDaten; break;
			case 7: reg_ein = regBplusImm; break;
		}
	
		s_aus = (reg_ein < 0);
		z_aus = (reg_ein == 0);
		zas_aus = (addsub_aus == 0);
	}
	
	
	public void taktflanke()
	{
		if (Imm12Loeschen == true)
			imm12 = 0;
		else
			if (Imm12Laden == true)
				imm12 = Imm12_ein;

		if (RegWE == true)
		{
			reg[RegAdrA] = reg_ein;
			regGeschrieben[RegAdrA] = true;
		} 
		
		// The word is read before any write and latched, so the next setup sees it through
		// MUX_Wahl2 7 as it was before this edge's write.
		intRAM_aus = daten_mem.leseWort(regBplusImm);
		
		// A byte write takes the matching half of regA_aus: with regA_aus 0x1234, an even address
		// gets 0x12 and an odd one 0x34. Passing false leaves the display unrefreshed.
		boolean RAMWELowByte = ((RAMWEWort == true) || ((RAMWE==true) && ((regBplusImm & 1) != 0)));
		boolean RAMWEHighByte = ((RAMWEWort == true) || ((RAMWE==true) && ((regBplusImm & 1) == 0)));
		
		if (RAMWEWort == true)
		 	daten_mem.schreibeWort(regBplusImm,regA_aus,false);
		else
			if (RAMWELowByte == true)  
				daten_mem.schreibeByte(regBplusImm,(byte)regA_aus,false);
			else
				if (RAMWEHighByte == true)
					daten_mem.schreibeByte(regBplusImm,(byte) (regA_aus >> 8),false);

		if (Mult == true)
		{
			multl_aus = multl;
			multh_aus = multh;
			multlGeschrieben = true;
			multhGeschrieben = true;
		}
		if (Div == true)
		{
			quot_aus = quot;
			rest_aus = rest;
			quotGeschrieben = true;
			restGeschrieben = true;
		}
	}
	
	
	private short addsub()
	{
		int erg;
		int ia, ib;

		ia = regA_aus;
		ib = op2;
		if (Addiere == true)
		{
			erg = ia + ib;
			if (addsub_ci == true) erg++;
		}
		else
		{
			erg = ia - ib;
			if (addsub_ci == false) erg--;
		}
		// Overflow is judged on the signed result; e.g. 0x7FFF + 1 gives 32768 and sets ovfl_aus,
		// while the unsigned sum stays below 65536 and leaves cas_aus clear.
		ovfl_aus = ((erg < -32768) | (erg > 32767));

		ia = (regA_aus >= 0) ? regA_aus : regA_aus+65536;
		ib = (op2 >= 0) ? op2 : op2+65536;
		if (Addiere == true)
		{
			erg = ia + ib;
			if (addsub_ci == true) erg++;
			cas_aus = (erg >= 65536);
		}
		else
		{
			// For subtraction the carry means no borrow: 3 - 5 gives -2 and clears cas_aus, while
			// 5 - 3 sets it.
			erg = ia - ib;
			if (addsub_ci == false) erg--;
			cas_aus = (erg >= 0);
		}
		return (short) erg;
	}

	
	private short logik()
	{
		// 0: AND, 1: OR, 2: XOR, sonst: AND mit invertiertem Operanden
		switch (Log_op)
		{
			case 0: return (short)(regA_aus & op2);
			case 1: return (short)(regA_aus | op2); 
			case 2: return (short)(regA_aus ^ op2); 
			default: return (short)(regA_aus & (~op2)); 
		}
	}
	

	private void shifter()
	{
		shiftl = (short)(regA_aus << 1);
		shiftr = (short)(regA_aus >> 1);
		
		// Clearing bit 15 makes the right shift logical; with Sar the sign bit stays.
		if (Sar == false)
			shiftr = (short)(shiftr & 0x7FFF);

		if ((Shc == true) && ((Flags_ein & 1) != 0))
		{  
			shiftl = (short)(shiftl | 1);
			shiftr = (short)(shiftr | 0x8000);
		}
		
		// sl is bit 0 of MUX_Wahl1, which is set for the left-shift selection 3, so the carry is
		// the bit shifted out: bit 15 for a left shift and bit 0 for a right shift.
		if (sl == true)
			csh_aus = ((regA_aus & 0x8000) != 0);
		else
			csh_aus = ((regA_aus & 1) != 0);
	}


	private short bitswap()
	{
		short b = 0;
		int ia = 1;
		int ib = 0x8000;
		// ia walks bits 0 to 15 while ib walks bits 15 to 0, reversing the bit order; e.g. 0x0001
		// becomes 0x8000.
		do
		{
			if ((regA_aus & ia) != 0) b = (short)(b + ib);
			ia = ia << 1;
			ib = ib >> 1;
		}
		while (ia != 0x10000);
		return b;
	}
	private short byteswap()
	{
		// Masking after >> 8 drops the sign extension, so 0x8012 becomes 0x1280.
		return  (short)(((regA_aus & 0xFF) << 8) | ((regA_aus >> 8) & 0xFF));
	}


	private void mul()
	{
		long uprod; 
		int um1, um2;
		
		if (Mult == true)
		{
			if (Sgnd == true)
			{
				// Both factors are shorts, so their product fits in an int; e.g. -2 times 3 gives
				// 0xFFFFFFFA, stored as multh 0xFFFF and multl 0xFFFA.
				multh = (short)((regA_aus * op2) >> 16);	
				multl = (short)(regA_aus * op2);
			}
			else  // Unsigned
			{
				um1 = (regA_aus >= 0) ? regA_aus : regA_aus+65536;
				um2 = (op2 >= 0) ? op2 : op2+65536;
				uprod = um1 * um2;
				multh = (short)(uprod >> 16);
				multl = (short)uprod;
			}
		}	
	}
	
	
	private void div()
	{
		int udividend;
		int udivisor;
		if (Div == true)
		{
			// Division ignores Sgnd and works unsigned; e.g. 0xFFFF divided by 2 gives quot 0x7FFF
			// and rest 1. A zero divisor yields quot 0xFFFF and leaves the dividend in rest.
			udividend = (regA_aus >= 0) ? regA_aus : regA_aus+65536;
			udivisor = (op2 >= 0) ? op2 : op2+65536;
			if (udivisor == 0)
			{
				quot = -1;
				rest = regA_aus;
			}
			else
			{
				quot = (short)(udividend / udivisor);
				rest = (short)(udividend % udivisor);
			}
		}
	}
}
