/*
 * Presents stdout or stderr as one output target without indexed streams: the int-indexed getPS
 * variants always throw IndexOutOfBoundsException, and close does nothing, so the process streams
 * stay open.
 */
package beldetia.clustering.jklustor.backend.oa;

import java.io.PrintStream;

public class ConsolePS implements CreatePS<PrintStreamWrapper> {

	PrintStreamWrapper ps;
	String s;

	/**
	 * The stream is wrapped as given, and s is kept unchanged for toString.
	 */
	public ConsolePS(PrintStream ps, String s) {
		this.ps = new PrintStreamWrapper(ps, false);
		this.s = s;
	}
	public ConsolePS(String s) {
		// Any spec starting with "-2" selects stderr and becomes "-2"; every other spec selects
		// stdout and becomes "-".
		if(s.startsWith("-2")){
			ps=new PrintStreamWrapper(System.err, false);
			this.s="-2";
		} else {
			ps=new PrintStreamWrapper(System.out, false);
			this.s="-";
		}
	}

	@Override
	public PrintStreamWrapper getPS() {
		return ps;
	}

	@Override
	public PrintStreamWrapper getPS(int i) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public PrintStreamWrapper getPS(int i, int j) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getHelpString() {
		throw new java.lang.UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getParamCount() {
		return 0;
	}

	@Override
	public void setMaxParamCount(int i) {
		//nothing to do
	}

	@Override
	public String toString() {
		return s;
	}

	@Override
	public PrintStreamWrapper getPS(int[] param) {
		// A null or empty index array means the default stream.
		if(param==null || param.length==0) {
			return ps;
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public void close() {
	}
}
