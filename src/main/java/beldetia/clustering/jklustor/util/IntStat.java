package beldetia.clustering.jklustor.util;

import beldetia.common.util.IntVector;

import java.util.BitSet;

/**
 * Class to cumulate integer frequencies. Class is used to collect
 * discrete functions, or count/occurence statistics.
 *
 */
public class IntStat {
    
	/**
	 * vals is kept ascending with no duplicates, and freq[i] is the count for vals[i], so both
	 * vectors always have the same size.
	 */
	IntVector vals = new IntVector();
	IntVector freq = new IntVector();       

	/** Új elem hozzáadása a statisztikához
	 * @param v az értéke az előfordulásnak
	 */
	public void addValue(int v) {addValue(v,1);}
	/**
	 * A zero f is ignored, so no zero-count entry is created. The scan finds v or the first larger
	 * value; pos -1 means append at the end. Example: vals {2,5}, adding 3 inserts at index 1.
	 */
	public void addValue(int v,int f) {
            if(f==0)return;
            int pos=-1; boolean match = false;
            for (int i = 0; i < vals.size(); i++) {
                    int vi = vals.get(i);
                    if ( vi==v ) {
                            match=true;
                            pos=i;
                            break;
                    } else if(vi>v) {
                            match=false;
                            pos=i;
                            break;
                    }
            }
            if(match) {
               freq.set(pos, freq.get(pos)+f);
            } else {		
                    if(pos<0) {
                            vals.add(v);
                            freq.add(f);
                    } else {
                            vals.add(pos, v);
                            freq.add(pos, f); 
                    }
            }
	}
        
	/**
	 * Gets the frequency of an element or 0 if was never observed.
	 * If element was observed, it has a frequency > 0.
	 * @param v 
	 * @return The frequency of the given element or 0.
	 */
        public int getFreq(int v) {
            // Stops early because vals is sorted.
            for (int i = 0; i < vals.size(); i++) {
                if (vals.get(i)==v){
                        return freq.get(i);
                }
                if (vals.get(i)>v) {
                        return 0;
                }
            }
            return 0;
        }
        
	/**
	 * Gets a bitSet, whose bits are true by indices which was observed, else false.
	 * @return bitSet of observered indices.
	 */
	public BitSet getUsedFreqs() {
		BitSet ret = new BitSet();
		setUsedFreqs(ret);
		return ret;
	}
	
	/*
	 * Sets observed indices true for the given bitSet.
	 * @param b bitSet to set.
	 */
	public void setUsedFreqs(BitSet b) {
		// Entries whose count is zero are not set.
		for (int i=vals.size()-1; i>=0; i--) {
			  if(freq.get(i)!=0)b.set(vals.get(i));
		  }
	}          
	
	public int getFreqCount() {
		return freq.size(); 
	}
	
	public int getFreqByIndex(int i) { 
		return freq.get(i); 
	}
        
        public int getValsByIndex(int i) {
               return vals.get(i); 
        }
	
	/** Visszadja a frekvenciát.
	 * @return Visszadja az előfordulások számát.
	 */
	public int getFreq() {
		// Total of all counts, e.g. {1:2x, 4:3x} gives 5.
		int fsum = 0; 
		for (int i=0; i<freq.size(); i++) fsum += freq.get(i); 
		return fsum;
	}
	/** Formázottan adja vissza a statisztikát.
	 * @return A statisztika formázott szöveges alakja.
	 */           
	public String toString() {
		// Format example: "1:2x 4:3x".
		if(vals.isEmpty())return "EMPTY";
		StringBuilder b=new StringBuilder();
		for (int i = 0; i < vals.size() ; i++) {
			if(i!=0)b.append(' ');
			b.append(vals.get(i));
			b.append(':');
			b.append(freq.get(i));
			b.append('x');
		}
		return b.toString();
	}
}
