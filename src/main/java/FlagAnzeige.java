/*
 * Shows the processor flags as five disabled AWT checkboxes in one row, so they can be seen but
 * not toggled by the user. The boxes change only when setzeAnzeige copies the current value of
 * proc.holeFlags() into them.
 */
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;

public class FlagAnzeige extends Panel
	{
		Checkbox[] flags = new Checkbox[5];
		Processor proc;
		
		public FlagAnzeige(Processor p)
		{
			proc = p;
			setLayout(new GridLayout(1,5));
			flags[0] = new Checkbox("C");
			flags[0].setEnabled(false);
			flags[1] = new Checkbox("O");
			flags[1].setEnabled(false);
			flags[2] = new Checkbox("Z");
			flags[2].setEnabled(false);
			flags[3] = new Checkbox("S");
			flags[3].setEnabled(false);
			flags[4] = new Checkbox("IE");
			flags[4].setEnabled(false);
			add(flags[0]);
			add(flags[1]);
			add(flags[2]);
			add(flags[3]);
			add(flags[4]);
		}
		
		public void setzeAnzeige()
		{
			// Bits 0 to 3 drive C, O, Z and S, and IE is bit 8; e.g. flags 0x105 checks C, Z and
			// IE.
			int f = proc.holeFlags();
			flags[0].setState((f & 1) != 0);
			flags[1].setState((f & 2) != 0);
			flags[2].setState((f & 4) != 0);
			flags[3].setState((f & 8) != 0);
			flags[4].setState((f & 0x100) != 0);
		}
		
		/**
		 * Adds 8 pixels of width and 4 of height over what getMinimumSize returns.
		 */
		public Dimension getPreferredSize()
		{
			// Five equal columns, each as wide as the widest checkbox, IE.
			return new Dimension((int)flags[4].getMinimumSize().getWidth()*5+8,
				                   (int)flags[0].getMinimumSize().getHeight()+4);
		}
		
		public Dimension getMinimumSize()
		{
			return new Dimension((int)flags[4].getMinimumSize().getWidth()*5,
				                   (int)flags[0].getMinimumSize().getHeight());
		}
	}
