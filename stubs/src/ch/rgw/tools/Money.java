// Stand-in for the Elexis host's Money (an amount in cents), written from the plug-in's calls.
package ch.rgw.tools;

import java.util.Locale;

public class Money {
	private final long cents;
	
	public Money(double amount){
		cents = Math.round(amount * 100);
	}
	
	public boolean isNegative(){
		return cents < 0;
	}
	
	/** The amount with two decimals and a dot, e.g. "240.00". */
	@Override
	public String toString(){
		return String.format(Locale.ROOT, "%.2f", cents / 100.0);
	}
}
