/*
 * Holds change flags as a BitSet that converts to and from an int mask; bit i of the int maps to
 * index i.
 */
package net.pelvorio.tiko;

import java.util.BitSet;

public class ChangeType extends BitSet {
	public ChangeType() {
	}
	
	public ChangeType(int bits) {
	    int index = 0;
	    for (int i = bits; i != 0; i >>>= 1, index++)
	        if (i % 2 != 0)
	            this.set(index);
	}
	
	public int getInt() {
	    long res = 0;
	    for (int i =0; i < this.length(); i++)
	        res += this.get(i)? 1L << i : 0;
	    return (int) res;
	}	
}
