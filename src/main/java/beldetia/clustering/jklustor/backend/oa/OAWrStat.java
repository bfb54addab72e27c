/*
 * Computes and prints cluster-size statistics for every hierarchy level in brief, normal, full or
 * XML form. The constructor turns a format name and an output target into the format code and a
 * stream factory. perform opens a single stream and calls calc, which fills the public per-level
 * arrays that every output method reads, so calc must run before getAllSizes or performXML. Output
 * is then either the XML tree from performXML or a plain-text report whose sections grow with the
 * format code. The columns of cluster sizes come from the used-frequency bitset taken from the
 * first level's statistics after the other levels' statistics have been given it.
 */
package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.TreeNodeEntityGroup;
import beldetia.clustering.jklustor.logging.VLog;
import beldetia.clustering.jklustor.tools.simplexml.create.NodeData;
import beldetia.clustering.jklustor.tools.simplexml.create.Printer;
import beldetia.clustering.jklustor.tools.simplexml.create.PrinterPrintStream;
import beldetia.clustering.jklustor.tools.simplexml.create.SimpleXMLNode;
import beldetia.clustering.jklustor.tools.simplexml.create.XMLNode;
import beldetia.clustering.jklustor.util.IntStat;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.ArrayUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAWrStat implements OutputAction {
	final static Log log=LogFactory.getLog(OAWrStat.class);
	
	CreatePS<PrintStreamWrapper> cps=null;
	// Formatting
  // 0: brief
  // 1: normal
  // 2: full
  // 3: XML
	public static final int FORMAT_XML=3;
	/**
	 * Format codes: 0 brief, 1 normal, 2 full, FORMAT_XML xml; 1 is the default when no parameter
	 * is given.
	 */
	int format=1;
	// Calculated data
	public TreeNodeEntityGroup []mg=null;
	public IntStat []stat=null;
	/**
	 * stct holds the size of level group 1, and lvct holds the hierarchy's leaf count.
	 */
	public int stct=0,lvct=0;
	/**
	 * Array index i describes level i+1. cc holds all clusters, sc holds clusters of size 1, rc
	 * holds cc minus sc, and ccov holds the percentage of stct not in singletons.
	 */
	public int []cc=null,sc=null,rc=null;
	public double []ccov=null;
	public int levelCount=0,preferredLevel=0;
	
	OAWrStat() {
	}
	
	public OAWrStat(int format) { this.format=format; }
	
	public OAWrStat(FormatFactory<?,?> ff,String []params) throws OAException {
		if(log.isDebugEnabled())
			log.debug("Construct OAWrStat ff: "+ff.toString()+" params: "+ArrayUtils.sel(params));
		if(params.length>0) {
			// Names are compared ignoring case, and an empty name selects normal.
			if(params[0].equalsIgnoreCase("brief"))
				format=0;
			else if(params[0].equalsIgnoreCase("")||params[0].equalsIgnoreCase("normal"))
				format=1;
			else if(params[0].equalsIgnoreCase("full"))
				format=2;
			else if(params[0].equalsIgnoreCase("xml"))
				format=FORMAT_XML;
			else
				throw new OAException("Unknown wrstat format \""+params[0]+"\" in -o wrstat"+ArrayUtils.sel(params));
		}
		if(params.length>1) {
			cps=ff.getPS(params[1]);
		} else
			// Not specified: default
			cps=ff.getPS("-");
		
		if(params.length>2)
			throw new OAException("Too many wrstat parameters in -o wrstat "+ArrayUtils.sel(params));
	}
	
	@Override
	public String toString() {
		String level="unknown";
		switch(format) {
		case 0:
			level="brief";
			break;
		case 1:
			level="normal";
			break;
		case 2:
			level="full";
			break;
		case FORMAT_XML:
			level="xml";
			break;
		default:
			break;
		}
		return "Write "+level+" cluster size statistics to "+cps.toString();
	}
	
	/**
	 * Calculate data needded for output
	 */
	@SuppressWarnings("unchecked")
	public void calc(Clustor clust) {
		// Levels 1 to levelCount are reported. For example, a hierarchy with 5 levels gives arrays
		// of length 4 covering levels 1 to 4.
		levelCount=clust.getHC().getLevelCount()-1;
		lvct=clust.getHC().getLeavesCount();
		preferredLevel=clust.getPreferredLevel().getLevel(clust.getHC().getLevelCount());
		mg=new TreeNodeEntityGroup[levelCount];
		stat=new IntStat[levelCount];
		cc=new int[levelCount];
		sc=new int[levelCount];
		rc=new int[levelCount];
		ccov=new double[levelCount];
		
		// Get structure count
		stct=clust.getHC().getLevelGroup(1).size();
		
		for(int i=0;i<levelCount;i++) {
			// Get the statisctics
			mg[i]=clust.getHC().getLevelGroup(i+1);
			stat[i]=mg[i].getSubtreeSizeStat(true);

			cc[i]=stat[i].getFreq();
			sc[i]=stat[i].getFreq(1);
			rc[i]=stat[i].getFreq()-stat[i].getFreq(1);
			// Example: stct 100 with 20 singletons gives 80.0% coverage.
			ccov[i]=(100.0*(stct-sc[i]))/stct;
		}
	}
	
	/**
	 * This action needs only the hierarchy's statistics, not the leaf entities.
	 */
	public boolean isLeavesRequested() {
		return false;
	}

	/**
	 * Passes the first level's used-size bitset to every later level's statistics, then lists its
	 * set bits in ascending order. For example, bits 1, 3 and 7 give {1,3,7}.
	 */
	public int []getAllSizes() {
		// Calculate the cluster sizes used, as a bitset
		BitSet freq=stat[0].getUsedFreqs();
		for(int i=1;i<levelCount;i++)
			stat[i].setUsedFreqs(freq);
		
		// Get the cluster sizes actually used
		int []ret=new int[freq.cardinality()];
		int p=0;
		for(int i=freq.nextSetBit(0);i>=0;i=freq.nextSetBit(i+1))
			ret[p++]=i;

		return ret;
	}

	
	/**
	 * Adds three sections under root in order: info, coverage per level, then statistics with the
	 * used cluster sizes and each level's size/frequency pairs. Each node is closed before its
	 * next sibling is added.
	 */
	void performXML(Clustor clust,SimpleXMLNode root) {
		XMLNode info=new SimpleXMLNode<>("info",true);
		info.hintAttributesDone();

		root.addChild(info);
		
		info.addChild(new NodeData("structures",new String[]{"value",""+stct}));
		info.addChild(new NodeData("levelCount",new String[]{"value",""+levelCount}));
		info.addChild(new NodeData("preferredLevel",new String[]{"value",""+preferredLevel,"textual",clust.getPreferredLevel().toString()}));
		
		info.close();
		
		XMLNode coverage=new SimpleXMLNode<>("coverage",true);
		coverage.hintAttributesDone();
		root.addChild(coverage);
		
		for(int i=0;i<levelCount;i++) {
			XMLNode level=new SimpleXMLNode<>("level",true);
			level.addAttribute("level",""+(i+1));
			// Only the level equal to preferredLevel is marked true.
			level.addAttribute("preferred",""+(i+1==preferredLevel));
			level.addAttribute("totalClusterCount",""+cc[i]);
			level.addAttribute("singletonCount",""+sc[i]);
			level.addAttribute("realClusterCount",""+rc[i]);
			level.addAttribute("clusteringCoverage",TextUtils.formatNumber(ccov[i],0,4,2)+"%");
			level.close();
			coverage.addChild(level);
		}
		coverage.close();
		
		// Calculate the cluster sizes used, as a bitset
		BitSet freq=stat[0].getUsedFreqs();
		for(int i=1;i<levelCount;i++)
			stat[i].setUsedFreqs(freq);

		XMLNode statistics=new SimpleXMLNode<>("statistics",true);
		statistics.hintAttributesDone();
		root.addChild(statistics);
		
		// Get the cluster sizes actually used
		XMLNode clustersizes=new SimpleXMLNode<>("clustersizes",true);
		clustersizes.hintAttributesDone();
		statistics.addChild(clustersizes);
		// Print all possible cluster sizes
		for(int i=freq.nextSetBit(0);i>=0;i=freq.nextSetBit(i+1)) {
			clustersizes.addChild(new NodeData("size",new String[]{"value",""+i}));
		}
		clustersizes.close();
		
		// Print per level statistics
		for(int i=0;i<levelCount;i++) {
			XMLNode level=new SimpleXMLNode<>("level",true);
			level.addAttribute("level",""+(i+1));
			level.addAttribute("preferred",""+(i+1==preferredLevel));
			level.addAttribute("totalClusterCount",""+cc[i]);
			level.addAttribute("singletonCount",""+sc[i]);
			level.addAttribute("realClusterCount",""+rc[i]);
			level.addAttribute("clusteringCoverage",TextUtils.formatNumber(ccov[i],0,4,2)+"%");
			// Unlike the coverage level nodes, these get child elements, so attributes are
			// declared finished before children are added.
			level.hintAttributesDone();
			statistics.addChild(level);
			
			// Print all possible sizes found
			for(int j=0;j<stat[i].getFreqCount();j++) {
				// One element per distinct size found at this level, read by index j from that
				// level's statistics.
				level.addChild(new NodeData("clusters",new String[]{"size",""+stat[i].getValsByIndex(j),"frequency",""+stat[i].getFreqByIndex(j)}));
			}
			level.close();
		}
		statistics.close();
	}

	@SuppressWarnings("unchecked")
	public void perform(Clustor clust,VLog vlog) throws IOException {
		// Zero parameters means the name pattern is never split, so one stream receives
		// everything.
		cps.setMaxParamCount(0); // No filestems
		PrintStreamWrapper psw=cps.getPS();
		PrintStream ps=psw.getUnderlying();
		// Calculate the statisctics
		calc(clust);
		
		if(format==FORMAT_XML) {
			Printer pps=new PrinterPrintStream(ps);
			SimpleXMLNode<Printer> root=new SimpleXMLNode<Printer>("statistics",true);
			root.hintAttributesDone();
			SimpleXMLNode.Updater<Printer> updater=new SimpleXMLNode.Updater<Printer>(root,pps);
			// The XML declaration is printed before the updater is pinged and before any child
			// node is added, so it comes first in the output.
			ps.println("<?xml version=\"1.0\"?>");
			updater.ping();
			performXML(clust,root);
			root.close();
			psw.close();
			// The XML path closes the stream and returns, skipping every plain-text section.
			return;
		}
		

		ps.println("Cluste size statistics");
		ps.println();
		ps.println("[INFO]");
		ps.println("Structure count: "+stct);
		ps.println("Level count:     "+levelCount);
		ps.println("Preferred level: "+clust.getPreferredLevel().toString());
			

		ps.println();
		ps.println("[COVERAGE]");
		// Each level column is 9 characters wide: 3 marker characters, a 3-wide centered number,
		// then 3 more marker characters. This matches the nine dashes below, and the preferred
		// level is framed by "***".
		ps.print("Level:                          ");
		for(int i=0;i<levelCount;i++) {
			if(i!=0) ps.print('|');
			if(i+1==preferredLevel)
				ps.print("***");
			else			
				ps.print("   ");
			ps.print(formatNumberCenter(i+1,3,' '));
			if(i+1==preferredLevel)
				ps.print("***");
			else
				ps.print("   ");
		}
		ps.println();
		ps.print("                                ");
		for(int i=0;i<levelCount;i++) {
			if(i!=0) ps.print('+');
			ps.print("---------");
		}
		ps.println();
		
		ps.print("Total cluster count:            ");
		for(int i=0;i<levelCount;i++) {
			if(i!=0) ps.print('|');
			// An 8-wide number plus a space keeps these rows on the same 9-character columns as
			// the header.
			ps.print(TextUtils.formatNumber(cc[i],8,' '));
			ps.print(' ');
		}
		ps.println();
		ps.print("Singleton cluster/struct count: ");
		for(int i=0;i<levelCount;i++) {
			if(i!=0) ps.print('|');
			ps.print(TextUtils.formatNumber(sc[i],8,' '));
			ps.print(' ');
		}
		ps.println();
		ps.print("Real cluster count:             ");
		for(int i=0;i<levelCount;i++) {
			if(i!=0) ps.print('|');
			ps.print(TextUtils.formatNumber(rc[i],8,' '));
			ps.print(' ');
		}
		ps.println();
		ps.print("Clustering coverage (%):        ");
		for(int i=0;i<levelCount;i++) {
			if(i!=0) ps.print('|');
			ps.print(TextUtils.formatNumber(ccov[i],8,4,2)+"%");
		}
		ps.println();
		
		BitSet freq=null;
		// Brief output stops after coverage. Normal adds the per-size frequency table, and full
		// also adds the size-frequency section, which reuses freq from this block.
		if(format>=1) {
			// Calculate the cluster sizes used, as a bitset
			freq=stat[0].getUsedFreqs();
			for(int i=1;i<levelCount;i++)
				stat[i].setUsedFreqs(freq);
			
  		ps.println();
  		ps.println("[STATISTICS]");
			
			boolean b=false;
			ps.print("Cluster size:           ");
			for(int i=freq.nextSetBit(0);i>=0;i=freq.nextSetBit(i+1)) {
				if(b)
					ps.print('|');
				else
					b=true;
				// Size columns are 6 characters wide, matching the "------" separators below.
				ps.print(formatNumberCenter(i,6,' '));
			}
  		ps.println();

			b=false;
  		ps.print("                        ");
			for(int i=freq.nextSetBit(0);i>=0;i=freq.nextSetBit(i+1)) {
				if(b)
					ps.print('+');
				else
					b=true;
				ps.print("------");
			}
  		ps.println();
  		
  		for(int i=0;i<levelCount;i++) {
  			ps.print("Frequency at level ");
  			
  			if(i+1==preferredLevel)
  				ps.print("*");
  			else
  				ps.print(" ");
  			ps.print(TextUtils.formatNumber(i+1,2));
  			if(i+1==preferredLevel)
  				ps.print("*");
  			else
  				ps.print(" ");
  			ps.print(" ");

  			b=false;
  			for(int j=freq.nextSetBit(0);j>=0;j=freq.nextSetBit(j+1)) {
  				if(b)
  					ps.print('|');
  				else
  					b=true;
  				// A size that never occurs at this level prints as six blanks instead of 0.
  				int freqValue=stat[i].getFreq(j);
  				if(freqValue==0)
  					ps.print("      ");
  				else
  					ps.print(TextUtils.formatNumber(freqValue,6,' ',"  "));
  			}
  			ps.println();
  		}
		}
		
		if(format>=2) {
  		ps.println();
  		ps.println("[Cluster size-frequency]");
  		ps.println("  excluding singletons");
  		ps.println("========================");

  		ps.print("Level:                ");
			for(int i=0;i<levelCount;i++) {
				if(i!=0) ps.print('|');
  			if(i+1==preferredLevel)
  				ps.print("     *****");
  			else
  				ps.print("          ");
  			ps.print(formatNumberCenter(i+1,7,' '));
  			if(i+1==preferredLevel)
  				ps.print("*****     ");
  			else
  				ps.print("          ");
  		}
  		ps.println();
  		
  		ps.print("                      ");
			for(int i=0;i<levelCount;i++) {
				if(i!=0) ps.print('|');
  			ps.print(" Freq.:Single:Cumul.:Clust.");
  		}
  		ps.println();  			
  		
  		ps.print("                      ");
			for(int i=0;i<levelCount;i++) {
				if(i!=0) ps.print('|');
  			ps.print("      :cover.:cover.:count ");
  		}
  		ps.println();  			

  		ps.print("                      ");
  		for(int i=0;i<levelCount;i++) {
  			if(i!=0) ps.print('+');
  			ps.print("======+======+======+======");
  		}
  		ps.println();
  		
  		// Running totals per level, filled from the largest size downward: prevsifi sums size
  		// times frequency, and prevfi sums cluster counts. They feed the cumulative columns.
  		int []prevsifi=new int[levelCount];
  		int []prevfi=new int[levelCount];
  		// Walk the cluster sizes downwards, stopping before singletons
  		for(int i=freq.length()-1;i>=0 && i!=1;i=freq.length()-1) {
  			ps.print("Cluster size:  ");
  			ps.print(TextUtils.formatNumber(i,6,' '));
  			ps.print(' ');
  			for(int j=0;j<levelCount;j++) {
  				if(j!=0) ps.print('|');
  				int fi=stat[j].getFreq(i);
  				if(fi==0)
  					ps.print("      :      :      :      ");
  				else {
  					int si=i;
  					prevsifi[j]+=si*fi;
  					prevfi[j]+=fi;
  					ps.print(TextUtils.formatNumber(fi,6,' ',"  "));
  					ps.print(':');
  					// Share of structures in clusters of this size. For example, size 7 occurring
  					// 2 times with stct 100 gives 14%.
  					ps.print(TextUtils.formatNumber(100.0*(si*fi)/stct,5,4,2));
  					ps.print("%:");
  					ps.print(TextUtils.formatNumber(100.0*prevsifi[j]/stct,5,4,2));
  					ps.print("%:");
  					// Percentage of this level's non-singleton clusters counted so far, from the
  					// largest size down to this one.
  					ps.print(TextUtils.formatNumber(100.0*prevfi[j]/rc[j],5,4,2));
  					ps.print("%");
  				}
  			}
  			ps.println();
  			freq.clear(i);
  		}
		}
		
  	psw.close();
	}
	
	/**
	 * Pad an integer value to be centered in a string
	 * of specified length
	 */
	private static String formatNumberCenter(int number,int digits,char paddingChar) {
		StringBuilder b=new StringBuilder(digits);
		String s=Integer.toString(number);
		// Any odd padding character goes on the right. For example, 12 in width 7 gives 2 left and
		// 3 right. A number longer than the width gets no padding.
		int lpc=(digits-s.length())/2;
		int rpc=digits-s.length()-lpc;
		for(int i=0;i<lpc;i++)
			b.append(paddingChar);
		b.append(s);
		for(int i=0;i<rpc;i++)
			b.append(paddingChar);
		return b.toString();
	}
	
	@Override
	public String getShortName() {
		return "wrstat";
	}
	
	/**
	 * Statistics need no extra data from the clustor or the format factory, so both setup calls do
	 * nothing.
	 */
	public void setupClustor(Clustor clust) {}
	public void setupFF(FormatFactory ff) {}
}
