/*
 * Parses one configuration string into ECFP parameters and a metric, and builds the single
 * ECFPImpl used for the data set. getDescriptor calls createDescriptor only while nothing is
 * cached and returns the cached instance afterwards, whatever argument it receives. A failure
 * leaves the cache null, so a later call parses again. createDescriptor runs SimpleParser with a
 * ParseCFG callback, then sets cfp, the inherited metrics field, the summary and a normalized
 * config string, all before ECFPImpl is constructed.
 */
package beldetia.clustering.jklustor.boundary;

import beldetia.clustering.jklustor.tools.simplexml.parse.Callback;
import beldetia.clustering.jklustor.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.jklustor.tools.simplexml.parse.SimpleParser;
import beldetia.descriptors.ECFPParameters;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One factory is responsible for serving as descriptors for one data set
 */
public class ECFPDFactory extends BinaryFPFactory {

	static final Log log = LogFactory.getLog(ECFPDFactory.class);

	String cfg = null;
	String summary = null;

	/**
	 * ECFP parameters shared by every fingerprint that ECFPImpl generates; set by
	 * createDescriptor.
	 */
	ECFPParameters cfp = null;
	ECFPImpl lastdesc = null;

	/**
	 * Public constructor with empty parameters: no check.
	 */
	public ECFPDFactory() {
		if (log.isDebugEnabled()) {
			log.debug("Factory constructed.");
		}
	}

	@Override
	public ComparableDescriptor getDescriptor(String cfg) {
		try {
			// Only the first successful call parses; later cfg values are ignored even if they
			// differ.
			if (lastdesc == null) {
				lastdesc = createDescriptor(cfg);
			}
			return lastdesc;
		}
		catch (Exception e) {
			// Parser, file and unknown-metric errors all land here, so the caller gets null and no
			// descriptor is cached.
			if (log.isErrorEnabled()) {
				log.error("Exception parsing cfg " + cfg, e);
			}
			return null;
		}
	}

	@Override
	public LinearDescriptor getLinearDescriptor() {
		// Null until getDescriptor has succeeded once.
		return lastdesc;
	}

	ECFPImpl createDescriptor(String cfg) throws ParseException {
		if (log.isDebugEnabled()) {
			log.debug("getDescriptor() called; cfg: " + cfg);
		}

		ParseCFG p = new ParseCFG();
		SimpleParser pars = new SimpleParser(p);
		// A null config skips parsing, so file, XML and metric stay unset and defaults are used.
		if (cfg == null) {
			this.cfg = "";
		}
		else {
			pars.lineRead(cfg);
			pars.eof();
		}

		// A parameter file takes precedence over inline XML; if neither was given, the ECFP
		// defaults are used.
		if (p.cfparamsfile != null) {
			if (log.isTraceEnabled()) {
				log.trace("Initialize ECFPParameters from file " + p.cfparamsfile);
			}
			cfp = new ECFPParameters(new File(p.cfparamsfile));
		}
		else if (p.cfparamsxml != null) {
			if (log.isTraceEnabled()) {
				log.trace("Initialize ECFPParameters from XML content " + p.cfparamsxml);
			}
			cfp = new ECFPParameters(p.cfparamsxml);
		}
		else {
			if (log.isTraceEnabled()) {
				log.trace("Initialize default ECFPParameters");
			}
			cfp = new ECFPParameters();
		}

		summary = "ECFP fingerprint; metric: ";
		if (p.metric == null) {
			if (log.isTraceEnabled()) {
				log.trace("Default: ");
			}
			metrics = BinaryFPImpl.Metrics.tanimoto;
			summary += "default ";
		} else {
			// The enum lookup is case-sensitive: an unknown name throws IllegalArgumentException,
			// which getDescriptor turns into null.
			metrics = BinaryFPImpl.Metrics.valueOf(p.metric);
			summary += p.metric + " ";
		}
		summary += metrics.toString();

		// Example start with no metric tag: "ECFP fingerprint; metric: default tanimoto | ECFP
		// length=".
		summary += " | ECFP length=" + cfp.getLength() + "; ECFP diameter=" + cfp.getDiameter() +
				"; ECFP keepCounts=" + cfp.getKeepCounts();

		// Stores a config rebuilt from the parsed values rather than the raw input.
		this.cfg = p.toString();

		return new ECFPImpl(this);
	}

	@Override
	public String getConfigString() {
		return cfg;
	}

	@Override
	public String getSummaryString() {
		return summary;
	}

	static class ParseCFG implements Callback {
		String cfparamsfile = null;
		String cfparamsxml = null;
		String metric = null;

		/**
		 * nodeOpened at level 0 moves this to 1 or 2, and nodeClosed moves it back to 0.
		 */
		int pos = 0; // 0 nothing, 1 ecfpparams, 2 metric

		@Override
		public void nodeOpened(SimpleNode node, SimpleNode parent) {
			if (log.isTraceEnabled()) {
				log.trace("nodeOpened. node: " + node.getName() +
				          " nodedata: " + node.getData() +
				          " parent: " + (parent == null ? "null" : parent.getName()));
			}
			switch(pos) {
				case 0:
					// At top level, only parentless ecfpparams or metric elements are accepted;
					// anything else aborts the parse.
					if (parent != null) {
						throw new UnsupportedOperationException("node: " + node.getName() +
						                                        " parent: " + parent.getName());
					}
					if (node.getName().equals("ecfpparams")) {
						pos = 1;
					}
					else if (node.getName().equals("metric")) {
						pos = 2;
					}
					else {
						throw new UnsupportedOperationException("Unknown tag: " + node.getName());
					}
					break;
			}
		}

		@Override
		public void nodeClosed(SimpleNode node, SimpleNode parent) {
			if (log.isTraceEnabled()) {
				log.trace("nodeClosed. node: " + node.getName() +
				          " nodedata: " + node.getData() +
				          " parent: " + (parent == null ? "null" : parent.getName()));
			}
			switch(pos) {
				case 0:
					throw new UnsupportedOperationException();
				// Inside ecfpparams, closing configfile or xmlparameters records its text; closing
				// any other node, such as ecfpparams itself, returns to the top level.
				case 1:
					if (node.getName().equals("configfile")) {
						cfparamsfile = node.getData();
					}
					else if (node.getName().equals("xmlparameters")) {
						cfparamsxml = node.getData();
					}
					else {
						pos = 0;
					}
					break;
				case 2:
					// The metric text is kept verbatim and later resolved with valueOf.
					metric = node.getData();
					pos = 0;
					break;
			}
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			// If both a file and XML were given, only the file is written, which matches the
			// precedence in createDescriptor.
			b.append("<ecfpparams>");
			if (cfparamsfile != null) {
				b.append("<configfile>");
				b.append(cfparamsfile);
				b.append("</configfile>");
			}
			else if (cfparamsxml != null) {
				b.append("<xmlparameters>");
				b.append(cfparamsxml);
				b.append("</xmlparameters>");
			}
			b.append("</ecfpparams>");

			// Without a metric tag the default metric is used again.
			if (metric != null) {
				b.append("<metric>");
				b.append(metric);
				b.append("</metric>");
			}

			return b.toString();
		}

		@Override
		public void error(String msg) {
			// The exception aborts createDescriptor, so getDescriptor logs it and returns null.
			throw new UnsupportedOperationException("Error parsing config: " + msg);
		}
	}

}
