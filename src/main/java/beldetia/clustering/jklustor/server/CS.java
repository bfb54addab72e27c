/*
 * Serves a browser interface for exploring a finished hierarchical clustering: the constructor
 * creates a Server and registers one action per path, and each request runs the matching action.
 * Page actions (overview, statistics, cluster grid, distance matrix, single cluster, single
 * structure) write HTML through HTMLCreator. They embed URLs that point back at the byte-returning
 * actions (structure PNGs, bar images, SMILES downloads), so pages and endpoints work together
 * only through links. Per-user display settings live in CSSession and are read by several pages.
 * The statistics object and the GroupCache are built once per CS and shared by every action.
 */
package beldetia.clustering.jklustor.server;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.Entity;
import beldetia.clustering.jklustor.backend.EntityGroup;
import beldetia.clustering.jklustor.backend.EntityProperties;
import beldetia.clustering.jklustor.backend.HC;
import beldetia.clustering.jklustor.backend.HierarchicEntityGroup;
import beldetia.clustering.jklustor.backend.TreeNodeEntityGroup;
import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.backend.oa.OAWrStat;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.jklustor.util.IntStat;
import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clustering server
 */
public class CS implements Server.NewSessionCallback<CS.CSSession> {
	/**
	 * Shared by all actions; the image and download actions report failures here before answering
	 * with a 404.
	 */
	static final Log log=LogFactory.getLog(CS.class);

	/**
	   Largest image width or height served, the upper limit of the image size links
	*/
	private static final int MAX_IMAGE_SIZE=10000;

	/**
	 * Both dimensions must be at most MAX_IMAGE_SIZE, so 300x10000 passes and 300x10001 fails. The
	 * image actions call this before rendering anything, and a failed check becomes a 404 response
	 * instead of an image.
	 */
	private static boolean isImageSizeInRange(int width,int height) {
		return (width<=MAX_IMAGE_SIZE)&&(height<=MAX_IMAGE_SIZE);
	}

	/**
	 * Routes request paths to the actions registered in the constructor and supplies the link
	 * transformers used by tl and tpl.
	 */
	Server srv;
	/**
	 * The clustering result every page reads: tree, levels, parent IDs, representatives and
	 * descriptors.
	 */
	Clustor clus;
	/**
	 * Supplies the descriptor, the per-leaf descriptor retriever and the per-leaf intermediate
	 * string (the SMILES text served and rendered by the leaf actions).
	 */
	ChemFormatFactory cff;
	/**
	 * Stays null until getStat first runs, then holds the computed statistics for the rest of this
	 * object's life.
	 */
	OAWrStat oawrstat=null;
	/**
	 * Kept in a field so ShowSingleCluster can reach this instance's cgt and rgt descriptors when
	 * it builds its "This in matrix" link.
	 */
	ShowMatrix showmatrix;
	ShowSingleStructure showsinglestructure;
	/**
	 * Built from the clustering's HC; it returns the group lists for a given level and mode that
	 * the matrix, the cluster grid and the bulk download all page through.
	 */
	GroupCache gc;

	/**
	 * Registers every action under its path; the empty path redirects to the overview page. clus
	 * must be non-null, because the GroupCache is built from clus.getHC() before any action
	 * exists.
	 */
	public CS(ChemFormatFactory cff,
			  Clustor clus) throws IOException {
		srv=new Server<CSSession>(this);
		this.clus=clus;
		this.cff=cff;
		this.gc=new GroupCache(clus.getHC());
		srv.setEmptyRedirect("/show/overview");
		srv.setStaticAction("show/overview",new Overview());
		srv.setStaticAction("show/stat",new ShowStatistics());
		srv.setStaticAction("show/clusters",new ShowClusterImages());
		// The matrix action is created and stored before registration so the same instance serves
		// the page and supplies descriptors for links from other pages.
		showmatrix=new ShowMatrix();
		srv.setStaticAction("show/matrix",showmatrix);
		srv.setStaticAction("show/singlecluster",new ShowSingleCluster());
		showsinglestructure=new ShowSingleStructure();
		srv.setStaticAction("show/singlestructure",showsinglestructure);
		srv.setStaticAction("get/cluster/png",new GetClusterReprImage());
		srv.setStaticAction("get/cluster/smiles",new GetClusterReprSmiles());
		srv.setStaticAction("get/allclusters/smiles",new GetAllClusterRepresentants());
		srv.setStaticAction("get/cluster/leavessmiles",new GetClusterMembersSmiles());
		srv.setStaticAction("get/leave/png",new GetLeaveImage());
		srv.setStaticAction("get/leave/smiles",new GetLeaveSmiles());
		srv.setStaticAction("generate/barimage",new GenerateBarImage());

	}

	/**
	 * Exposes the configured server so the caller can start it or reach it.
	 */
	public Server getServer() {
		return srv;
	}

	/**
	 * Passes a path through the server's page-link transformer; used for navigation links between
	 * HTML pages.
	 */
	String tpl(String l) {
		return srv.getTPageLink().encode(l);
	}

	/**
	 * Passes a path through the server's other link transformer; used for icons, static files,
	 * images, bar images and downloads.
	 */
	String tl(String l) {
		return srv.getTlink().encode(l);
	}

	/**
	   Create new session object
	*/
	@Override
	public CSSession initSession(Server server) {
		// Called by the server for each new session; the returned CSSession starts with the
		// parameter defaults declared below.
		return new CSSession(server);
	}

	/**
	   Session class to keep per user parameters
	*/
	public static class CSSession extends Server.Session {
		//table parameters
		Server.Action.IParamDescriptor tableImageSize=addIParamDescriptor("tis",150);
		/**
		 * The table defaults of 150 px images, 5 columns and 3 rows give 5*3=15 entries per page
		 * in the cluster grid and in the member table of the single-cluster view.
		 */
		Server.Action.IParamDescriptor tableCols=addIParamDescriptor("tcc",5);
		Server.Action.IParamDescriptor tableRows=addIParamDescriptor("trc",3);
		//show clusters parameters
		Server.Action.IParamDescriptor clustersShowID=addIParamDescriptor("clustersShowID",1);
		/**
		 * The show flags are treated as booleans: nonzero shows the row, and the toggle links
		 * switch the flag between 1 and 0.
		 */
		Server.Action.IParamDescriptor clustersShowSize=addIParamDescriptor("clustersShowSize",1);
		Server.Action.IParamDescriptor clustersShowCovBar=addIParamDescriptor("clustersShowCovBar",1);
		//show single clusters parameters
		Server.Action.IParamDescriptor sclusviewShowDist=addIParamDescriptor("sclusviewShowDist",1);
		/**
		 * The distance toggles only matter when a distance can be computed; ShowSingleCluster
		 * hides them otherwise.
		 */
		Server.Action.IParamDescriptor sclusviewShowDistBar=addIParamDescriptor("sclusviewShowDistBa",1);
		Server.Action.IParamDescriptor sclusviewShowID=addIParamDescriptor("sclusviewShowID",1);

		//ShowMatrix params
		Server.Action.IParamDescriptor matrixCols=addIParamDescriptor("matrixcols",10);
		/**
		 * Matrix defaults are 10 columns by 5 rows with 120 px images, independent of the table
		 * settings above.
		 */
		Server.Action.IParamDescriptor matrixRows=addIParamDescriptor("matrixrows",5);
		Server.Action.IParamDescriptor matrixImageSize=addIParamDescriptor("matriximgsize", 120);

		public CSSession(Server server) {
			super(server);
		}

		/**
		 * Builds a minus link and a plus link that set pd to its current value -1 and +1. Each
		 * target is clamped into [lowerLimit, upperLimit], so at the limit one link just repeats
		 * the current value. For example, with tableCols at 50 and an upper limit of 50, both plus
		 * targets are 50. Both links come from pd.getChangedLink with action a.
		 */
		public String plussMinusLinks(Server.Action a,Server.Action.IParamDescriptor pd,int lowerLimit,int upperLimit) {
			int cv=pd.getCurrentValue();
			int lv=cv-1;
			int hv=cv+1;
			if (lv<lowerLimit) {
				lv=lowerLimit;
			}
			if (hv>upperLimit) {
				hv=upperLimit;
			}
			return "<a href=\""+pd.getChangedLink(a,""+lv)+"\">"+CS.getIconImage("minus16.png",getServer().getTlink())+"</a>&nbsp;"
				+"<a href=\""+pd.getChangedLink(a,""+hv)+"\">"+CS.getIconImage("plus16.png",getServer().getTlink())+"</a>";
		}

		/**
		 * Zooms by a factor of 1.3 with rounding, then clamps each target into the limits.
		 * Example: at 150 the links go to 115 (150/1.3=115.4) and 195. At 10 with a lower limit of
		 * 10, the zoom-out target 8 is clamped back to 10.
		 */
		public String zoomInOutLinks(Server.Action a,Server.Action.IParamDescriptor pd,int lowerLimit,int upperLimit) {
			int lv=(int)Math.round(pd.getCurrentValue()/1.3);
			int hv=(int)Math.round(pd.getCurrentValue()*1.3);
			if (lv<lowerLimit) {
				lv=lowerLimit;
			}
			if (hv>upperLimit) {
				hv=upperLimit;
			}
			return "<a href=\""+pd.getChangedLink(a,""+lv)+"\">"+CS.getIconImage("zoom-out16.png",getServer().getTlink())+"</a>&nbsp;"
				+"<a href=\""+pd.getChangedLink(a,""+hv)+"\">"+CS.getIconImage("zoom-in16.png",getServer().getTlink())+"</a>";
		}

		/**
		   returns link for resizing clusters image size
		 */
		public String imgResizerLinks(Server.Action a) {
			// Leaf and cluster image size in tables stays between 10 and 1920 pixels.
			return zoomInOutLinks(a,tableImageSize,10,1920);
		}

		public String tableColCtLinks(Server.Action a) {
			// Column and row counts stay between 1 and 50.
			return plussMinusLinks(a,tableCols,1,50);
		}

		public String tableRowCtLinks(Server.Action a) {
			return plussMinusLinks(a,tableRows,1,50);
		}


	}

	/**
	 * Synchronized, so concurrent first requests compute the statistics only once. The result is
	 * reused by both the statistics page and appendStat on the overview.
	 */
	public synchronized OAWrStat getStat() {
		if (oawrstat==null) {
			oawrstat=new OAWrStat(2);
			oawrstat.calc(clus);
		}
		return oawrstat;
	}

	/**
	 * Uses a non-breaking space between links, which suits a horizontal layout; the matrix passes
	 * "<BR>" through the other overload for a vertical one.
	 */
	public String getPageLinks(Server.Action a,Server.Action.IParamDescriptor p,int size,int count) {
		return getPageLinks(a,p,size,count,"&nbsp;");
	}
	/**
	 * Builds the pager for a list of count items shown size at a time, where p holds the current
	 * start offset s. The output is: first and previous icons, up to four leading ranges, five
	 * slots centred on s, four trailing ranges, then next and last icons. Example with size=10,
	 * count=100, s=50: the leading ranges are 1-10 to 31-40, the bold current range is 51-60, the
	 * trailing ranges are 61-70 to 91-100, next goes to 60 and last goes to 90.
	 */
	public String getPageLinks(Server.Action a,Server.Action.IParamDescriptor p,int size,int count,String sep) {
		StringBuilder seek=new StringBuilder();
		seek.append("<center>");
		int s=p.getCurrentValue();
		if (s>0) {
			seek.append("<a href=\""+p.getChangedLink(a,0)+"\">"+getIconImage("first16.png")+"</a>");
			seek.append(sep);
		}
		// The previous icon appears only when s is more than one page in; at s=10 with size 10,
		// the first icon alone covers going back.
		if (s>size) {
			seek.append("<a href=\""+p.getChangedLink(a,s-size)+"\">"+getIconImage("previous16.png")+"</a>");
			seek.append(sep);
		}
		// The leading loop emits ranges starting at 0, size, 2*size and 3*size, but only those
		// that start before s.
		int tmps=0;
		// <<< ...>><< ...>>|<< ...>><< ...><< ...>|<< ...>>|...
		for (int i=0;i<4;i++) {//first views
			if (tmps<s) {
				seek.append("<a href=\""+p.getChangedLink(a,tmps)+"\">"+(tmps+1)+"-"+(tmps+size)+"</a>");
				seek.append(sep);
			}
			tmps+=size;
		}
		// The centre slots start two pages before s, so slot i==2 is exactly s.
		tmps=s-size*2;
		for (int i=0;i<5;i++) { //center views
			// A centre slot is skipped (empty branch) when its range already appears among the
			// leading links (before s and within the first four pages) or the trailing links. A
			// negative start, which happens when s is near 0, always falls into the first case, so
			// no range like -19--10 is printed.
			if (((tmps<s)&&(tmps<=(size*4)))||
				((tmps>s)&&(tmps>=(count-(size*4))))) {
			}else {
				// The current page is bold and not a link. Its upper bound is capped at count, so
				// s=95 with count=100 shows 96-100.
				if (i==2) {
					seek.append("<b>"+(tmps+1)+"-"+(Math.min(tmps+size,count))+"</b>");
					seek.append(sep);
				}else {
					seek.append("<a href=\""+p.getChangedLink(a,tmps)+"\">"+(tmps+1)+"-"+(tmps+size)+"</a>");
					seek.append(sep);
				}
			}
			tmps+=size;
		}
		// The trailing loop emits the last four page starts, counted back from count, and only
		// those after s.
		tmps=count-size*4;
		for (int i=0;i<4;i++) { //last views
			if (tmps>s) {
				seek.append("<a href=\""+p.getChangedLink(a,tmps)+"\">"+(tmps+1)+"-"+(tmps+size)+"</a>");
				seek.append(sep);
			}
			tmps+=size;
		}
		// The next icon is left out on the second-to-last page because the last icon already
		// reaches there. Example: s=80, size=10, count=100 gives 90<90, which is false.
		if (s+size<count-size) {
			seek.append("<a href=\""+p.getChangedLink(a,s+size)+"\">"+getIconImage("next16.png")+"</a>");
			seek.append(sep);
		}
		// The last-page link targets count-size, so the final view is always a full page ending at
		// the last item.
		if ((count-size)>s) {
			seek.append("<a href=\""+p.getChangedLink(a,count-size)+"\">"+getIconImage("last16.png")+"</a>");
			seek.append(sep);
		}
		seek.append("</center>");
		return seek.toString();
	}

	/**
	 * Plain icon without alt text, resolved through the server's static-link transformer.
	 */
	String getIconImage(String name) {
		return getIconImage(name,srv.getTlink());
	}

	/**
	 * Static so CSSession, a static nested class, can build icons by passing its server's
	 * transformer.
	 */
	static String getIconImage(String name,Server.LinkTransformer t) {
		return "<img src=\""+
			t.encode("/static/icons/"+name)+"\" border=\"0\" style=\"vertical-align:middle;\"/>";
	}

	String getIconImage(String name,String alt) {
		return getIconImage(name,alt,srv.getTlink());
	}

	/**
	 * Uses the alt text as the tooltip title as well.
	 */
	static String getIconImage(String name,String alt,Server.LinkTransformer t) {
		return getIconImage(name,alt,alt,t);
	}

	static String getIconImage(String name,String alt,String title,Server.LinkTransformer t) {
		return "<img src=\""+
			t.encode("/static/icons/"+name)+"\" border=\"0\" style=\"vertical-align:middle;\""+
			" alt=\""+alt+"\""+
			" title=\""+title+"\"/>";
	}


	/**
	 * Writes the logo (linked to an external site) and the navigation bar that every HTML page
	 * starts with. The font-size links come from the requesting session, and the section links go
	 * through the page-link transformer.
	 */
	void appendHeader(HTMLCreator p,Server.Action a) {
		p.text("<div id=\"headerimg\"><A HREF=\"https://www.vendor.example\"><img src=\""
			   +tl("/static/1-powered_100px.gif")+"\" border=\"0\"/></A>"
			   +"</div>"
			   +"<div id=\"header\">"
			   +a.getSession().fontSizeChangeLinks(a)
			   +"&nbsp;"
			   +"<A HREF=\""+tpl("/show/overview")+"\">Overview</A>&nbsp;|&nbsp;"
			   +"<A HREF=\""+tpl("/show/stat")+"\">Statistics</A>&nbsp;|&nbsp;"
			   +"<A HREF=\""+tpl("/show/clusters")+"\">Clusters</A>&nbsp;|&nbsp;"
			   +"<A HREF=\""+tpl("/show/matrix")+"\">Matrix</A>&nbsp;|&nbsp;"
			   +"<A HREF=\""+tpl("/exit")+"\">Exit</A>"
			   +"<BR>"
			   +"</div>");
	}

	/**
	 * Distance matrix page: column items and row items are each either filtered level-1 clusters
	 * or the members of one group, and each cell shows the descriptor distance between a column
	 * and a row with a bar. cst and rst are the start offsets of the visible window along each
	 * axis.
	 */
	public class ShowMatrix extends Server.Action<CSSession> {
		Server.Action.IAParamDescriptor cgt=addIAParamDescriptor("cgt",new int[]{0,0},true);//column source: {0,mode} filtered clusters, {1,group ID} members of a group
		Server.Action.IParamDescriptor cst=addIParamDescriptor("cst",0);//cluster start view
		/**
		 * Same two-element encoding as cgt, applied to the rows.
		 */
		Server.Action.IAParamDescriptor rgt=addIAParamDescriptor("rgt",new int[]{0,0},true);
		Server.Action.IParamDescriptor rst=addIParamDescriptor("rst",0);

		@Override
		public Server.Action initClone() {
			// Returns a fresh instance whose parameters start from their declared defaults.
			return new ShowMatrix();
		}

		/**
		 * Emits the seven list modes in three groups: All (0 natural, 1 descending size, 2
		 * ascending size), No singletons (3-5) and Singletons (6). These codes match the mode
		 * numbers of ShowClusterImages. The current mode is bold only while gt selects a filtered
		 * list ({0,mode}); in group-members view ({1,id}) all seven are links that return to a
		 * list.
		 */
		String appendClusterSelector(Server.Action.IAParamDescriptor gt,String sep,String gsep) {
			StringBuilder b=new StringBuilder();
			int[] cv=gt.getCurrentValue();
			String s;
			int i;
			b.append("<b>All</b>");
			b.append(sep);
			s="natural";i=0;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(sep);
			s="desc.s.";i=1;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(sep);
			s="asc.s.";i=2;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(gsep);
			b.append("<b>No singletons</b>");
			b.append(sep);
			s="natural";i=3;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(sep);
			s="desc.s.";i=4;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(sep);
			s="asc.s.";i=5;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(gsep);
			b.append("<b>Singletons</b>");
			b.append(sep);
			s="natural";i=6;
			if ((cv[0]==0)&&(cv[1]==i)) {
				b.append("<b>");
				b.append(s);
				b.append("</b>");
			}else {
				b.append("<a href=\""+gt.getChangedLink(new int[]{0,i})+"\">"+s+"</a>");
			}
			b.append(sep);
			return b.toString();
		}

		@Override
		public void execute(ServerConnection conn) {
			HTMLCreator c=conn.respondHTMLCreator("Matrix view");
			appendHeader(c,this);
			// The window size and image size come from the session, so they persist across matrix
			// visits.
			int cols=getSession().matrixCols.getCurrentValue();
			int rows=getSession().matrixRows.getCurrentValue();
			int imgsize=getSession().matrixImageSize.getCurrentValue();

			// May be null; then group columns keep a null descriptor, and no distance cells are
			// emitted for them.
			HC.RetrievePropertyObject<CDescriptor> crepr=clus.getClusterRepresentantDescriptor();
			ComparableDescriptor desc=cff.getDescriptor();
			HC.RetrieveDescriptor dr=cff.getRetrieveLeaveDescriptor();

			// Item counts of the chosen sources, used for clamping offsets and for paging.
			int colgsize=0;
			int rowgsize=0;
			RAIterator<EntityGroup> colg=null;
			RAIterator<Entity> colsg=null;
			// Exactly one of colg and colsg is set; later code tests colg==null to tell group
			// columns from member columns.
			if (cgt.getCurrentValue()[0]==0) {
				// The matrix always lists clusters of level 1; only the mode comes from the
				// parameter.
				colg=gc.getFilteredGroup(1, cgt.getCurrentValue()[1]);
				colgsize=colg.size();
			}else {
				colsg=clus.getHC().getTree().getGroup(cgt.getCurrentValue()[1]).iterator();
				colgsize=colsg.size();
			}

			RAIterator<EntityGroup> rowg=null;
			RAIterator<Entity> rowsg=null;
			if (rgt.getCurrentValue()[0]==0) {
				rowg=gc.getFilteredGroup(1, rgt.getCurrentValue()[1]);
				rowgsize=rowg.size();
			}else {
				rowsg=clus.getHC().getTree().getGroup(rgt.getCurrentValue()[1]).iterator();
				rowgsize=rowsg.size();
			}

			// An offset past the end jumps to the last full window, and a negative result resets
			// to 0. Example: 23 items, 10 columns, cst=30 gives 13, which shows items 14-23. With
			// 4 items, 4-10=-6 becomes 0.
			if (cst.getCurrentValue()>=colgsize) {
				cst.setCurrentValue(colgsize-cols);
			}
			if (cst.getCurrentValue()<0) {
				cst.setCurrentValue(0);
			}
			if (rst.getCurrentValue()>=rowgsize) {
				rst.setCurrentValue(rowgsize-rows);
			}
			if (rst.getCurrentValue()<0) {
				rst.setCurrentValue(0);
			}
			HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
			// The first cell spans 3 columns and 3 or 4 rows, matching the header rows that
			// follow. The size row exists only for group columns.
			HTMLCreator.TableRow r=t.row();
			//navigation
			r.ecell(3, colg==null?3:4, HTMLCreator.HAlign.center, "Columns:&nbsp"+getSession().plussMinusLinks(this, getSession().matrixCols, 1,50)+
					"&nbsp;Rows:&nbsp"+getSession().plussMinusLinks(this, getSession().matrixRows, 1,50)+
					"<BR>ImgSize:&nbsp"+getSession().zoomInOutLinks(this, getSession().matrixImageSize, 30,1000));
			//column cursors
			StringBuilder cscell=new StringBuilder();
			cscell.append(appendClusterSelector(cgt,"&nbsp;","&nbsp;|&nbsp;"));
			cscell.append(" ");
			if (colg==null) {
				cscell.append("<b>Group&nbsp;"+cgt.getCurrentValue()[1]+"&nbsp;members:</b>&nbsp;");
			}
			// Columns page one window (cols items) at a time over colgsize.
			cscell.append(getPageLinks(null, cst, cols, colgsize));
			r.hcell(cols, 1, HTMLCreator.HAlign.center, cscell.toString());
			r.close();
			// Filled once from the column headers and reused for every row's distance cells.
			CDescriptor[] cd=new CDescriptor[cols];
			int[] ci=new int[cols];
			EntityGroup[] cg=new EntityGroup[cols];
			Entity[] ce=new Entity[cols];
			//column headers
			r=t.row();
			// Stops at the end of the source, so the trailing array slots stay null and get no
			// cells.
			for (int i=0;i<cols;i++) {
				int idx=i+cst.getCurrentValue();
				if (idx>=colgsize) {
					break;
				}
				if (colg!=null) {
					cg[i]=colg.get(idx);
					if (crepr!=null)cd[i]=crepr.getPropertyObject(cg[i].properties());
					ci[i]=cg[i].properties().indexOfEntity();
					r.hcell(HTMLCreator.HAlign.center, "<b>("+(idx+1)+") Group ID: "+ci[i]+"</b>");
				} else {
					ce[i]=colsg.get(idx);
					cd[i]=dr.getDescriptor(ce[i]);
					ci[i]=ce[i].getIndex();
					r.hcell(HTMLCreator.HAlign.center, "<b>("+(idx+1)+") Node ID: "+ci[i]+"</b>");
				}
			}
			r.close();
			r=t.row();
			for (int i=0;i<cols;i++) {
				int idx=i+cst.getCurrentValue();
				if (idx>=colgsize) {
					break;
				}
				if (colg!=null) {
					// Clicking a column cluster image sets cgt to {1,id}, which switches the
					// columns to that group's members.
					r.hcell(HTMLCreator.HAlign.center, "<a href=\""+cgt.getChangedLink(new int[]{1,ci[i]})+"\"><img src=\""
							+tl("/get/cluster/png?id="+ci[i]+"&w="+ getSession().matrixImageSize.getCurrentValue()+"&h="+ getSession().matrixImageSize.getCurrentValue())
							+"\" alt=\"Cluster representant image\" border=\"0\"/></a>");

				} else {
					r.hcell(HTMLCreator.HAlign.center, "<img src=\""
							+tl("/get/leave/png?id="+ci[i]+"&w="+ getSession().matrixImageSize.getCurrentValue()+"&h="+ getSession().matrixImageSize.getCurrentValue())
							+"\" alt=\"Cluster element image\" border=\"0\"/>");
				}
			}
			r.close();
			// The size row appears only for group columns; leaf members have no size.
			if (colg!=null) {
				r=t.row();
				for (int i=0;i<cols;i++) {
					int idx=i+cst.getCurrentValue();
					if (idx>=colgsize) {
						break;
					}
					if (colg!=null) r.hcell(HTMLCreator.HAlign.center, "size: "+cg[i].size());
				}
				r.close();
			}


			CDescriptor[] rd=new CDescriptor[rows];
			int[] ri=new int[rows];
			EntityGroup[] rg=new EntityGroup[rows];
			Entity[] re=new Entity[rows];
			for (int i=0;i<rows;i++) {
				int idx=i+rst.getCurrentValue();
				if (idx>=rowgsize) {
					break;
				}
				r=t.row();
				StringBuilder rscell;
				// The row selector and pager are emitted once, in the first data row, spanning all
				// visible rows as a vertical sidebar.
				if (i==0) {
					rscell=new StringBuilder();
					rscell.append(appendClusterSelector(rgt,"<br>","<br><hr><br>"));
					rscell.append("<BR><BR><BR>");
					if (rowg==null) {
						rscell.append("<b>Group&nbsp;"+rgt.getCurrentValue()[1]+"&nbsp;members:</b><BR><BR><BR>");
					}
					rscell.append(getPageLinks(null, rst, rows, rowgsize,"<BR>"));
					r.hcell(1, rows, HTMLCreator.HAlign.center, rscell.toString());
				}
				if (rowg!=null) {//groups as rows
					rg[i]=rowg.get(idx);
					ri[i]=rg[i].properties().indexOfEntity();
					if (crepr!=null) rd[i]=crepr.getPropertyObject(rg[i].properties());
					r.hcell(HTMLCreator.HAlign.center, "<B>("+(idx+1)+")<BR><BR>Group ID:<BR>"+ri[i]+"<BR><BR>size:<BR>"+rg[i].size());
					// Clicking a row cluster image switches the rows to that group's members, just
					// as the column images do.
					r.hcell(HTMLCreator.HAlign.center,"<a href=\""+rgt.getChangedLink(new int[]{1,ri[i]})+"\"><img src=\""+
							tl("/get/cluster/png?id="+ri[i]+"&w="+ getSession().matrixImageSize.getCurrentValue()+"&h="+ getSession().matrixImageSize.getCurrentValue())
							+"\" alt=\"Cluster representant image\" border=\"0\"/></a>");
				}else {//node leaves as rows
					re[i]=rowsg.get(idx);
					ri[i]=re[i].getIndex();
					rd[i]=dr.getDescriptor(re[i]);
					r.hcell(HTMLCreator.HAlign.center, "<B>("+(idx+1)+")<BR><BR>Node ID:<BR>"+ri[i]);
					r.hcell(HTMLCreator.HAlign.center,
							"<img src=\""+
							tl("/get/leave/png?id="+ri[i]+"&w="+ getSession().matrixImageSize.getCurrentValue()+"&h="+ getSession().matrixImageSize.getCurrentValue())
							+"\" alt=\"Cluster representant image\" border=\"0\"/>");
				}
				// One distance cell per visible column, skipped where the column descriptor is
				// null. The bar width equals the image size. GenerateBarImage fills only for
				// 0<b1<=1, so a distance outside that range shows an empty framed bar.
				for (int j=0;j<cols;j++) {
					if (cd[j]!=null) {
						double d=desc.calcDistance(cd[j], rd[i]);
						r.cell(HTMLCreator.HAlign.center, TextUtils.formatNumber(d, 2)
						+"<BR><BR><BR><img src=\""+
							   tl("/generate/barimage?w="+getSession().matrixImageSize.getCurrentValue()+"&h=7&b1="+d)+"\" />");
					}
				}
				r.close();
			}

			t.close();
			c.close();
		}
	}

	/**
	 * Page for one stored leaf: the chain of enclosing clusters, the structure image, downloads,
	 * the SMILES text and the descriptor in serialized and human-readable form. id is the leaf
	 * index and imgsiz the image size.
	 */
	public class ShowSingleStructure extends Server.Action<CSSession> {
		@Override
		public Server.Action initClone() {
			return new ShowSingleStructure();
		}
		Server.Action.IParamDescriptor id=addIParamDescriptor("id",0);
		Server.Action.IParamDescriptor imgsiz=addIParamDescriptor("imgsiz",200);

		@Override
		public void execute(ServerConnection conn) {
			// The leaf, its SMILES and its descriptor are fetched before the HTML response is
			// started.
			Entity e=clus.getHC().getTree().getLeaf(id.getCurrentValue());
			String smi=cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
			HC.RetrieveDescriptor retr=cff.getRetrieveLeaveDescriptor();
			ComparableDescriptor desc=cff.getDescriptor();
			CDescriptor dd=retr.getDescriptor(e);
			HTMLCreator c=conn.respondHTMLCreator("Structure");
			appendHeader(c,this);
			c.h1("Single structure view");
			boolean parentsDisplayed=false;
			// The parent section appears only when leaf parent IDs are stored and this leaf's
			// value is nonzero; zero means no parent.
			if ((clus.isLeavesFirstParentIDStored())&&(clus.getLeavesFirstParentID().getPropertyInt(e)!=0)) {
				parentsDisplayed=true;
				c.h2("Parent cluster(s)");
				c.p("Here the clusters containing the selected structure are displayed. The last cluster is the immediate parent of this structure. The firs displayed cluster is the one assigned to the highest hierarchy level.");
				int pi=clus.getLeavesFirstParentID().getPropertyInt(e);
				EntityGroup g=clus.getHC().getTree().getGroup(pi);
				// Index 0 holds the immediate parent; later entries are successively higher
				// ancestors, with their sizes kept in parallel in fpsiz.
				IntVector fps=new IntVector();
				IntVector fpsiz=new IntVector();
				fps.add(pi);
				fpsiz.add(g.size());
				if ((clus.isFirstParentIDStored())&&(clus.getFirstParentID().getPropertyInt(g.properties())!=0))
				{
					EntityGroup gg=g;
					// Climbs first-parent IDs until a zero is met or 20 entries are collected,
					// counting the immediate parent.
					while (fps.size()<20) {
						int fpi=clus.getFirstParentID().getPropertyInt(gg.properties());
						if (fpi==0) {
							break;
						}
						fps.add(fpi);
						gg=clus.getHC().getTree().getGroup(fpi);
						fpsiz.add(gg.size());
					}
				}
				HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
				HTMLCreator.TableRow r=t.row();
				r.hcell(fps.size(),1,HTMLCreator.HAlign.center,"Parents");
				r.close();
				r=t.row();
				// Printed in reverse so the highest-level ancestor is on the left and the
				// immediate parent on the right.
				for (int i=fps.size()-1;i>=0;i--) {
					r.hcell(HTMLCreator.HAlign.center,"ID="+fps.get(i)+" Size="+fpsiz.get(i));
				}
				r.close();
				r=t.row();
				for (int i=fps.size()-1;i>=0;i--) {
					r.cell(HTMLCreator.HAlign.center,
						   "<a href=\""+tl("/show/singlecluster?id="+fps.get(i))+"\"><img src=\""+
						   tl("/get/cluster/png?id="+fps.get(i))+
						   "&w=" + getSession().tableImageSize.getCurrentValue()+"&h="+getSession().tableImageSize.getCurrentValue()
						   +"\" border=\"0\" /></a>");
				}
				r.close();
				t.close();
			}
			if (parentsDisplayed) {
				c.h2("Selected structure");
			}
			HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
			HTMLCreator.TableRow r=t.row();
			// The image cell spans the four rows of ID, download and image-size information on its
			// right.
			r.hcell(1,4,HTMLCreator.HAlign.center,"<img src=\""+tl("/get/leave/png?id="+ id.getCurrentValue()+"&w="+imgsiz.getCurrentValue()+"&h="+imgsiz.getCurrentValue())+"\" alt=\"Structure\" border=\"0\"/>");
			r.hcell(HTMLCreator.HAlign.left,"Id");
			r.cell(""+ id.getCurrentValue());
			r.close();
			r=t.row();
			r.hcell(1,2,HTMLCreator.HAlign.left,"Download");
			r.cell("<a href=\""+tl("/get/leave/smiles?id="+ id.getCurrentValue())+"\">smiles</a>");
			r.close();
			r=t.row();
			String smie=smi;
			try {
				smie=URLEncoder.encode(smi, StandardCharsets.UTF_8);
			}catch(Exception ex) {if (log.isErrorEnabled()) log.error("Exception processing smiles",ex);}

			r.close();
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Image size");
			// The zoom range ends at MAX_IMAGE_SIZE, so these links stay within what GetLeaveImage
			// accepts.
			r.cell(HTMLCreator.HAlign.center, getSession().zoomInOutLinks(null,imgsiz,10,MAX_IMAGE_SIZE));
			r.close();
			t.close();
			c.p("");
			t=c.table(HTMLCreator.HAlign.left,"100%");
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"SMILES");
			r.cell(HTMLCreator.HAlign.left,smi);
			r.close();
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Descriptor (serialized)");
			// Long descriptor strings get spaces so the browser can wrap them inside the table.
			r.cell(HTMLCreator.HAlign.left,makeWrappable(desc.toString(dd)));
			r.close();
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Descriptor (human readable)");
			r.cell(HTMLCreator.HAlign.left,makeWrappable(desc.toHumanReadableString(dd)));
			r.close();
			t.close();
		}
	}
	/**
	 * Applies only one rule. If tabs are present, each becomes a space and pipes are left as they
	 * are; otherwise each pipe gets spaces around it. Examples: "a\tb|c" becomes "a b|c", and
	 * "1|0|1" becomes "1 | 0 | 1".
	 */
	public static String makeWrappable(String s) {
		if (s.indexOf('\t')>=0) {
			return s.replace('\t', ' ');
		}
		if (s.indexOf('|')>=0) {
			return s.replace("|", " | ");
		}
		return s;
	}

	/**
	 * Page for one group: parent chain, summary and settings, direct subtrees, and a paged table
	 * of member leaves with optional distance to the cluster representative. startno is the first
	 * member shown.
	 */
	public class ShowSingleCluster extends Server.Action<CSSession> {
		Server.Action.IParamDescriptor id=addIParamDescriptor("id",0);
		Server.Action.IParamDescriptor imgsiz=addIParamDescriptor("imgsiz",200);
		Server.Action.IParamDescriptor startno=addIParamDescriptor("startno",0);//current view start
		Server.Action.IParamDescriptor ststartno=addIParamDescriptor("ststartno",0);

		@Override
		public Server.Action initClone() {
			return new ShowSingleCluster();
		}

		@Override
		public void execute(ServerConnection conn) {
			// A distance needs the per-leaf descriptor, the representative descriptor and the
			// clustering's descriptor; if any of them is null, all distance toggles and rows are
			// omitted.
			HC.RetrieveDescriptor ld=cff.getRetrieveLeaveDescriptor();
			HC.RetrievePropertyObject<CDescriptor> gd=clus.getClusterRepresentantDescriptor();
			ComparableDescriptor desc=clus.getDesc();
			boolean distAvailable=(ld!=null)&&(gd!=null)&&(desc!=null);

			HTMLCreator c=conn.respondHTMLCreator("Clusters");
			appendHeader(c,this);
			c.h1("Single cluster view");

			EntityGroup g=clus.getHC().getTree().getGroup(id.getCurrentValue());
			boolean parentsDisplayed=false;
			// Starts from the group's own first parent and climbs at most 20 levels, stopping at
			// ID 0.
			if ((clus.isFirstParentIDStored())&&(clus.getFirstParentID().getPropertyInt(g.properties())!=0)) {
				parentsDisplayed=true;
				c.h2("Parent nodes");
				c.p("Here all the enclosing clusters are displayed. These clusters are the \"parents\" of the selected cluster. The first (leftmost) displayed cluster is at the "+
					"highest level meaning that it is the widest one enclosing the selected cluster."+
				" This representation can be considered as the route from a root cluster to the displayed one. (Note that each cluster displayed in this table represents a different level in the clustering hierarchy.)");
				IntVector fps=new IntVector();
				IntVector fpsiz=new IntVector();
				EntityGroup gg=g;
				while (fps.size()<20) {
					int fpi=clus.getFirstParentID().getPropertyInt(gg.properties());
					if (fpi==0) {
						break;
					}
					fps.add(fpi);
					gg=clus.getHC().getTree().getGroup(fpi);
					fpsiz.add(gg.size());
				}

				HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
				HTMLCreator.TableRow r=t.row();
				r.hcell(fps.size(),1,HTMLCreator.HAlign.center,"Parents");
				r.close();
				r=t.row();
				for (int i=fps.size()-1;i>=0;i--) {
					r.hcell(HTMLCreator.HAlign.center,"ID="+fps.get(i)+" Size="+fpsiz.get(i));
				}
				r.close();
				r=t.row();
				for (int i=fps.size()-1;i>=0;i--) {
					r.cell(HTMLCreator.HAlign.center,
						   "<a href=\""+tl("/show/singlecluster?id="+fps.get(i))+"\"><img src=\""+
						   tl("/get/cluster/png?id="+fps.get(i))+
						   "&w=" + getSession().tableImageSize.getCurrentValue()+"&h="+getSession().tableImageSize.getCurrentValue()
						   +"\" border=\"0\" /></a>");
				}
				r.close();
				t.close();

			}
			// Without stored leaves the member table and the leaf settings rows are replaced by a
			// note.
			boolean sl=clus.getHC().isStoringLeaves();
			if (parentsDisplayed) {
				c.h2("Currently selected cluster");
			}
			c.p("The followng table shows the currently selected cluster, cluster informations and download links.");
			HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
			CDescriptor gdesc=null;
			if (distAvailable) {
				gdesc=gd.getPropertyObject(g.properties());
			}
			HTMLCreator.TableRow r;
			r=t.row();
			// The image cell spans the 7 info rows, plus the 4 settings rows that exist only when
			// leaves are stored.
			r.hcell(1, 7+(sl?4:0), HTMLCreator.HAlign.def, "<a href=\""+
					tl("/get/cluster/smiles?id="+ id.getCurrentValue())+"\"><img src=\""+
					tl("/get/cluster/png?id="+ id.getCurrentValue()+ "&w="+ imgsiz.getCurrentValue()+ "&h="+ imgsiz.getCurrentValue())
					+"\" alt=\"Cluster representant image\" border=\"0\"/></a>");
			r.hcell(HTMLCreator.HAlign.left,"Cluster ID");
			r.cell(HTMLCreator.HAlign.left,""+id.getCurrentValue());
			r.close();
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Hierarchy:");
			String hs=null;
			if (g.isHierarchic()) {
				hs="Subtree count: "+g.getHierarchic().getSubtreeCount();
			}else {
				hs="No";
			}
			r.cell(HTMLCreator.HAlign.left,hs);
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Cluster size");
			r.cell(HTMLCreator.HAlign.left,""+g.size());
			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Cluster coverage");
			// Percentage of all stored leaves. Example: a 25-member group among 1000 leaves shows
			// 2.50 %.
			r.cell(HTMLCreator.HAlign.left,TextUtils.formatNumber(g.size()*100.0/clus.getHC().getLeavesCount(),2)+" %");
			r=t.row();
			r.hcell(1,2,HTMLCreator.HAlign.left,"Download");
			r.cell("<a href=\""+tl("/get/cluster/smiles?id="+ id.getCurrentValue())+"\">Cluster representant</a>");
			r=t.row();
			r.cell("<a href=\""+tl("/get/cluster/leavessmiles?id="+ id.getCurrentValue())+"\">Cluster members</a>");
			r=t.row();
			r.cell(1,1,HTMLCreator.HAlign.left,"Cluster image size");
			// These links scale the size by 0.66 and 1.5 without clamping, so 200 becomes 132 or
			// 300; sizes above MAX_IMAGE_SIZE are refused by the image action.
			r.cell(1,1,HTMLCreator.HAlign.center,"<a href=\""+ imgsiz.getChangedLink((int)Math.round(imgsiz.getCurrentValue()*0.66))+"\">"
						   +getIconImage("zoom-out16.png")+"</a>&nbsp;"
					+"<a href=\""+ imgsiz.getChangedLink((int)Math.round(imgsiz.getCurrentValue()*1.5))+"\">"
						   +getIconImage("zoom-in16.png")+"</a>");
			r.close();

			if (sl) {
				r=t.row();
				r.cell(1,1,HTMLCreator.HAlign.left,"Leaf image size");
				r.cell(1,1,HTMLCreator.HAlign.center, getSession().imgResizerLinks(this));
				r.close();
				r=t.row();
				r.cell(1,1,HTMLCreator.HAlign.left,"Columns");
				r.cell(1,1,HTMLCreator.HAlign.center,getSession().tableColCtLinks(this));
				r.close();
				r=t.row();
				r.cell(1,1,HTMLCreator.HAlign.left,"Rows");
				r.cell(1,1,HTMLCreator.HAlign.center,getSession().tableRowCtLinks(this));
				r.close();
				r=t.row();
				r.cell(1,1,HTMLCreator.HAlign.left,"Show/hide");
				StringBuilder sb=new StringBuilder();
				Server.Action.IParamDescriptor ipd;
				String ms;
				boolean on;
				ipd=getSession().sclusviewShowID;
				ms="IDs";
				on=ipd.getCurrentValue()!=0;
				if (on) {
					ms="<b>"+ms+"</b>";
				}
				// Each toggle link writes 1 when the flag is 0 and 0 otherwise; an active flag is
				// shown in bold.
				sb.append("<a href=\""+ipd.getChangedLink(this,ipd.getCurrentValue()==0?"1":"0")+"\">"+ms+"</a>");sb.append("&nbsp;");
				if (distAvailable) {
					ipd=getSession().sclusviewShowDist;
					ms="Distance";
					on=ipd.getCurrentValue()!=0;
					if (on) {
						ms="<b>"+ms+"</b>";
					}
					sb.append("<a href=\""+ipd.getChangedLink(this,ipd.getCurrentValue()==0?"1":"0")+"\">"+ms+"</a>");sb.append("&nbsp;");
					ipd=getSession().sclusviewShowDistBar;
					ms="DistanceBar";
					on=ipd.getCurrentValue()!=0;
					if (on) {
						ms="<b>"+ms+"</b>";
					}
					sb.append("<a href=\""+ipd.getChangedLink(this,ipd.getCurrentValue()==0?"1":"0")+"\">"+ms+"</a>");
				}
				r.cell(1,1,HTMLCreator.HAlign.center,sb.toString());
				// Links to the matrix with both axes set to {1,id}, so the cluster's members are
				// compared with each other pairwise.
				ShowMatrix sm=showmatrix;
				r.cell(1,1,HTMLCreator.HAlign.center,
					   "<a href=\""+
					   sm.getLink(new Server.Action.ParamDescriptor[]{sm.cgt,sm.rgt},new String[]{
						sm.cgt.getChangedLink(new int[]{1,id.getCurrentValue()}),
						sm.rgt.getChangedLink(new int[]{1,id.getCurrentValue()})
				})+"\">This in matrix</a>");

				r.close();
			}

			t.close();

			if ((g.isHierarchic())&&(g.getHierarchic().getSubtreeCount()>0)) {
				c.h2("Direct subtrees");
				c.p("The following table shows the immediate subtrees of the currently dispalyed cluster. These clusters represents the next partition of the current cluster."+
				" It is possible that some or all of these further partitions are singletons representing one structure."+
					" (Not that all of the displayed clusters here are assigned to the same level in the hierarchy.)");
				HierarchicEntityGroup hg=g.getHierarchic();
				int co=getSession().tableCols.getCurrentValue();
				int n=hg.getSubtreeCount();
				// The column count is capped at the subtree count, so the header span fits a
				// cluster with few subtrees.
				if (n<co) {
					co=n;
				}
				t=c.table(HTMLCreator.HAlign.center);
				r=t.row();
				r.hcell(co,1,HTMLCreator.HAlign.center,"Subtrees");
				r.close();
				// Subtrees are laid out co per row, with an optional ID/size row above each image
				// row.
				for (int p=0;p<n;p+=co) {
					if (getSession().sclusviewShowID.getCurrentValue()!=0) {
						r=t.row();
						for (int x=0;(x<co)&&((p+x)<n);x++) {
							EntityGroup gx=hg.getSubtree(p+x);
							r.cell(HTMLCreator.HAlign.center,"ID="+gx.getIndex()+" size="+gx.size());
						}
						r.close();
					}
					r=t.row();
					for (int x=0;(x<co)&&((p+x)<n);x++) {
						EntityGroup gx=hg.getSubtree(p+x);
						r.cell(HTMLCreator.HAlign.center,
							   "<a href=\""+tl("/show/singlecluster?id="+gx.getIndex())+"\"><img src=\""+
								tl("/get/cluster/png?id="+gx.getIndex()+"&w="+
								   getSession().tableImageSize.getCurrentValue()+"&h="+getSession().tableImageSize.getCurrentValue()
								)+
							   "\" border=\"0\" /></a>");
					}
					r.close();
				}

				t.close();

			}

			if (!sl) {
				c.p("<B>Individual input structures are not stored.</B>");
			}else {
				c.h2("Represented structures");
				c.p("Here all of the structures which are represented by the current cluster are accessible."+
					" If subtrees are associated to the current cluster then they represent a narrowe grouping of the input structures."+
					" (Note that the displayed structures are on the same, bottom hierarchy level regardless of the position of the displayed cluster.)");
				// A page holds rows*cols members. The offset is clamped as in the matrix: past the
				// end it moves to the last full page, and below zero it resets to 0. Example: 40
				// members, 15 per page, startno 30 gives 25. With 10 members, -5 becomes 0.
				int ts=getSession().tableRows.getCurrentValue()*getSession().tableCols.getCurrentValue();
				int n=g.size();
				int ro=getSession().tableRows.getCurrentValue();
				int co=getSession().tableCols.getCurrentValue();

				if ((startno.getCurrentValue()+ts)>n) {
					startno.setCurrentValue( n-ts );
				}
				if (startno.getCurrentValue()<0) {
					startno.setCurrentValue( 0 );
				}
				//links
				int s=startno.getCurrentValue();
				// Same pager algorithm as getPageLinks, written inline with ts as the page size
				// and driven by startno.
				StringBuilder seek=new StringBuilder();
				seek.append("<center>");
				if (s>0) {
					seek.append("<a href=\""+startno.getChangedLink(0)+"\">"+
							getIconImage("first16.png")+"</a>&nbsp;");
				}
				if (s>ts) {
					seek.append("<a href=\""+startno.getChangedLink(s-ts)+"\">"+
							getIconImage("previous16.png")+"</a>&nbsp;");
				}
				int tmps=0;
				// <<< ...>><< ...>>|<< ...>><< ...><< ...>|<< ...>>|...
				for (int i=0;i<4;i++) {//first views
					if (tmps<s) {
						seek.append("<a href=\""+startno.getChangedLink(tmps)+"\">"+(tmps+1)+"-"+(tmps+ts)+"</a>&nbsp;");
					}
					tmps+=ts;
				}
				tmps=s-ts*2;
				for (int i=0;i<5;i++) { //center views
					if (((tmps<s)&&(tmps<=(ts*4)))||
						((tmps>s)&&(tmps>=(n-(ts*4))))) {
					}else {
						if (i==2) {
							seek.append("<b>"+(tmps+1)+"-"+(Math.min(tmps+ts,n))+"</b>&nbsp;");
						}else {
							seek.append("<a href=\""+startno.getChangedLink(tmps)+"\">"+(tmps+1)+"-"+(tmps+ts)+"</a>&nbsp;");
						}
					}
					tmps+=ts;
				}
				tmps=n-ts*4;
				for (int i=0;i<4;i++) { //last views
					if (tmps>s) {
						seek.append("<a href=\""+startno.getChangedLink(tmps)+"\">"+(tmps+1)+"-"+(tmps+ts)+"</a>&nbsp;");
					}
					tmps+=ts;
				}
				if (s+ts<n-ts) {
					seek.append("<a href=\""+startno.getChangedLink(s+ts)+"\">"+
							getIconImage("next16.png")+"</a>&nbsp;");
				}
				if ((n-ts)>s) {
					seek.append("<a href=\""+startno.getChangedLink(n-ts)+"\">"+
							getIconImage("last16.png")+"</a>&nbsp;");
				}
				seek.append("</center>");
				c.p(seek.toString());

				t=c.table(HTMLCreator.HAlign.center);
				// Each table row starts at member s+y*co; rows stop once that start reaches the
				// group size.
				for (int y=0;(y<ro)&&((y*co+s)<n);y++) {
					int ids[]=new int[co];
					double dists[]=new double[co];
					if (getSession().sclusviewShowID.getCurrentValue()!=0) {
						r=t.row();
						for (int x=0;(x<co);x++) {
							int p=s+y*co+x;
							if (p>=n) {
								break;
							}
							// IDs are taken again in the image row below, so the images do not
							// depend on the ID row being shown.
							ids[x]=g.get(p).getIndex();
							r.hcell(HTMLCreator.HAlign.center,"("+(p+1)+") ID="+ids[x]);
						}
						r.close();
					}
					r=t.row();
					for (int x=0;(x<co);x++) {
						int p=s+y*co+x;
						if (p>=n) {
							break;
						}
						ids[x]=g.get(p).getIndex();
						r.cell(HTMLCreator.HAlign.center,
							   "<a href=\""+tl("/show/singlestructure?id="+ids[x])+"\"><img src=\""+
							   tl("/get/leave/png?id="+ids[x]+
								"&w="+
								 getSession().tableImageSize.getCurrentValue()+"&h="+getSession().tableImageSize.getCurrentValue())
							   +
							   "\" border=\"0\" /></a>");
					}
					r.close();

					// The distances are computed once per table row and shared by the number row
					// and the bar row.
					if (distAvailable&&((getSession().sclusviewShowDist.getCurrentValue()!=0)||
							(getSession().sclusviewShowDistBar.getCurrentValue()!=0))) {
						//DIST
						for (int x=0;(x<co);x++) {
							int p=s+y*co+x;
							if (p>=n) {
								break;
							}
							// Distance between the cluster representative descriptor and this
							// member's own descriptor.
							dists[x]=desc.calcDistance(gdesc, ld.getDescriptor(g.get(p)));
						}
						if (getSession().sclusviewShowDist.getCurrentValue()!=0) {
							//Distance
							r=t.row();
							for (int x=0;(x<co);x++) {
								int p=s+y*co+x;
								if (p>=n) {
									break;
								}
								r.cell(HTMLCreator.HAlign.center,TextUtils.formatNumber(dists[x],2));
							}
							r.close();
						}
						//DistBar
						if (getSession().sclusviewShowDistBar.getCurrentValue()!=0) {
							r=t.row();
							for (int x=0;(x<co);x++) {
								int p=s+y*co+x;
								if (p>=n) {
									break;
								}
								r.cell(HTMLCreator.HAlign.center,"<img src=\""+
									   tl("/generate/barimage?w="+getSession().tableImageSize.getCurrentValue()+"&h=7&b1="+dists[x])+"\" />");
							}
							r.close();
						}
					} //DIST END
				}

				t.close();
			}
		}
	}

	/**
	 * Paged grid of cluster representatives at one level, filtered and ordered by mode. Each cell
	 * links to the single-cluster page and can show ID, size and a coverage bar. startid is the
	 * offset of the first cluster shown.
	 */
	public class ShowClusterImages extends Server.Action<CSSession> {
		Server.Action.IParamDescriptor startid=addIParamDescriptor("sid",0);
		Server.Action.IParamDescriptor mode=addIParamDescriptor("mode",0);//0-2 all clusters, 3-5 no singletons, 6 only singletons
		Server.Action.IParamDescriptor level=addIParamDescriptor("level",1);

		@Override
		public Server.Action initClone() {
			return new ShowClusterImages();
		}

		@Override
		public void execute(ServerConnection conn) {
			HTMLCreator c=conn.respondHTMLCreator("Clusters - level: "+level.getCurrentValue());
			appendHeader(c,this);
			StringBuilder hs=new StringBuilder("Clusters view - level:");
			// Levels are listed from the highest down to 1; level 0 is never offered. The current
			// level is italic.
			for (int i=gc.getLevelCount()-1;i>=1;i--) {
				if (i==level.getCurrentValue()) {
					hs.append(" <i>"+i+"</i>");
				}else {
					hs.append(" <a href=\""+level.getChangedLink(i)+"\">"+i+"</a>");
				}
			}
			c.h1(hs.toString());

			RAIterator<EntityGroup> cc=gc.getFilteredGroup(level.getCurrentValue(), mode.getCurrentValue());
			//configuration links and bars
			int ts=getSession().tableRows.getCurrentValue()*getSession().tableCols.getCurrentValue();
			if ((startid.getCurrentValue()+ts)>cc.size()) {
				startid.setCurrentValue( cc.size()-ts );
			}
			if (startid.getCurrentValue()<0) {
				startid.setCurrentValue( 0 );
			}
			// The header row and the control row below must keep matching column spans: three
			// modes, a gap, three modes, a gap, one mode, two gaps, three sizers, two gaps, three
			// toggles.
			HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
			HTMLCreator.TableRow r=t.row();
			r.hcell(3, 1, HTMLCreator.HAlign.center, "All clusters");
			r.ecell(1, 1, null, null);
			r.hcell(3, 1, HTMLCreator.HAlign.center, "No singletons");
			r.ecell(1, 1, null, null);
			r.hcell(1, 1, HTMLCreator.HAlign.center, "Only singletons");
			r.ecell(1, 1, null, null);
			r.ecell(1, 1, null, null);
			r.hcell(1, 1, HTMLCreator.HAlign.center, "Image size");
			r.hcell(1, 1, HTMLCreator.HAlign.center, "Columns");
			r.hcell(1, 1, HTMLCreator.HAlign.center, "Rows");
			r.ecell(1, 1, null, null);
			r.ecell(1, 1, null, null);
			r.hcell(3, 1, HTMLCreator.HAlign.center, "Show/hide");
			r.close();
			r=t.row();
			int v=0;
			String ms="Natural";
			// Each mode cell carries a download link with the same type and level, so the file
			// lists the same clusters in the same order as the grid.
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			v=1;
			ms="Desc. size";
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			v=2;
			ms="Asc. size";
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			r.ecell(1, 1, null, null);
			v=3;
			ms="Natural";
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			v=4;
			ms="Desc. size";
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			v=5;
			ms="Asc. size";
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			r.ecell(1, 1, null, null);
			v=6;
			ms="Natural";
			r.cell(HTMLCreator.HAlign.center,
					(mode.getCurrentValue()==v?"<b>"+ms+"</b>":"<a href=\""+mode.getChangedLink(v)+"\">"+ms+"</a>")
					+"&nbsp;"
					+"<a href=\""+tl("/get/allclusters/smiles?type="+v+"&level="+level.getCurrentValue())+"\">"+getIconImage("save16.png", "Download cluster representants")+"</a>");
			r.ecell(1, 1, null, null);
			r.ecell(1, 1, null, null);

			r.cell(1,1,HTMLCreator.HAlign.center,getSession().imgResizerLinks(this));
			r.cell(1,1,HTMLCreator.HAlign.center,getSession().tableColCtLinks(this));
			r.cell(1,1,HTMLCreator.HAlign.center,getSession().tableRowCtLinks(this));
			r.ecell(1, 1, null, null);
			r.ecell(1, 1, null, null);
			Server.Action.IParamDescriptor ipd;
			ipd=getSession().clustersShowID;
			ms="ID";
			boolean on=ipd.getCurrentValue()!=0;
			if (on) {
				ms="<b>"+ms+"</b>";
			}
			r.cell(1,1,HTMLCreator.HAlign.center, "<a href=\""+ipd.getChangedLink(this,ipd.getCurrentValue()==0?"1":"0")+"\">"+ms+"</a>");
			ipd=getSession().clustersShowSize;
			ms="Size";
			on=ipd.getCurrentValue()!=0;
			if (on) {
				ms="<b>"+ms+"</b>";
			}
			r.cell(1,1,HTMLCreator.HAlign.center, "<a href=\""+ipd.getChangedLink(this,ipd.getCurrentValue()==0?"1":"0")+"\">"+ms+"</a>");
			ipd=getSession().clustersShowCovBar;
			ms="Coverage bar";
			on=ipd.getCurrentValue()!=0;
			if (on) {
				ms="<b>"+ms+"</b>";
			}
			r.cell(1,1,HTMLCreator.HAlign.center, "<a href=\""+ipd.getChangedLink(this,ipd.getCurrentValue()==0?"1":"0")+"\">"+ms+"</a>");
			r.close();
			t.close();

			//links
			c.tag("center",getPageLinks(null, startid, ts,cc.size()));
			//Main table
			t=c.table(HTMLCreator.HAlign.center);
			// Reused for every grid row. The fill at the start of each row clears them, so a short
			// last row leaves trailing nulls that produce no cells.
			EntityGroup[] gg=new EntityGroup[getSession().tableCols.getCurrentValue()];
			int[] no=new int[getSession().tableCols.getCurrentValue()];
			// ii walks the filtered list continuously across rows, and no[x] keeps each cluster's
			// position for its "(n)" label.
			int ii=startid.getCurrentValue();
			for (int y=0;y<getSession().tableRows.getCurrentValue();y++) {
				Arrays.fill(gg, null);
				if (ii>=cc.size()) {
					break;
				}
				for (int x=0;x<getSession().tableCols.getCurrentValue();x++) {
					if (ii<cc.size()) {
						no[x]=ii;
						gg[x]=cc.get(ii);
						ii++;
					}
				}
				if (getSession().clustersShowID.getCurrentValue()!=0) {
					//Clustr ID
					r=t.row();
					for (int x=0;x<getSession().tableCols.getCurrentValue();x++) {
						if (gg[x]!=null) {
							// The group's entity index is the ID used in every cluster URL.
							int id=gg[x].properties().indexOfEntity();
							r.hcell(HTMLCreator.HAlign.center, "("+(no[x]+1)+")"+" Group ID: "+id);
						}
					}
					r.close();
				}
				//Cluster representant image
				r=t.row();
				for (int x=0;x<getSession().tableCols.getCurrentValue();x++) {
					if (gg[x]!=null) {
						int id=gg[x].properties().indexOfEntity();
						r.cell(HTMLCreator.HAlign.center,
								"<a href=\""+tpl("/show/singlecluster?id="+id)+"\">"
								+"<img src=\""+
								tl("/get/cluster/png?id="+id+
								   "&w="+ getSession().tableImageSize.getCurrentValue()+
								   "&h="+ getSession().tableImageSize.getCurrentValue())
								+"\" alt=\"Cluster representant image\" border=\"0\"/></a>");
					}
				}
				r.close();
				if (getSession().clustersShowSize.getCurrentValue()!=0) {
					//Cluster size and downlaod cluster smiles
					r=t.row();
					for (int x=0;x<getSession().tableCols.getCurrentValue();x++) {
						if (gg[x]!=null) {
							int id=gg[x].properties().indexOfEntity();
							String stc="";
							// Hierarchic groups with subtrees show the subtree count before the
							// size. Example: "Size: 3/42 (4.20 %)" for 3 subtrees and 42 members
							// among 1000 leaves.
							if ((gg[x].isHierarchic())&&(gg[x].getHierarchic().getSubtreeCount()>0)) {
								stc="<span title=\"subtree count\"><b>"+gg[x].getHierarchic().getSubtreeCount()+"</b></span>/";
							}
							r.cell(HTMLCreator.HAlign.center,"Size: "+stc+gg[x].size()+" ("+TextUtils.formatNumber(gg[x].size()*100.0/clus.getHC().getLeavesCount(),2)+" %)"
									+" <a href=\""+tl("/get/cluster/leavessmiles?id="+id)+"\">"
									+getIconImage("save16.png","Save members")
									+"</a>");
						}
					}
					r.close();
				}
				if (getSession().clustersShowCovBar.getCurrentValue()!=0) {
					//coverage bar
					r=t.row();
					for (int x=0;x<getSession().tableCols.getCurrentValue();x++) {
						if (gg[x]!=null) {
							int id=gg[x].properties().indexOfEntity();

							// The bar fraction is group size divided by stored leaves, always
							// within (0,1] for a non-empty group.
							r.cell(HTMLCreator.HAlign.center,"<img src=\""+
									tl("/generate/barimage?w="+
									getSession().tableImageSize.getCurrentValue()+"&h=5"+
								"&b1="+((double)gg[x].size())/clus.getHC().getLeavesCount()
								)
								+"\" />");
						}
					}
					r.close();
				}

			}
			t.close();
		}
	}

	/**
	 * Returns a PNG of one leaf structure: check the size, then load the leaf's SMILES text and
	 * import it. An empty string renders a blank Molecule. Any exception is logged and answered
	 * with a 404 carrying the message.
	 */
	public class GetLeaveImage extends Server.Action {
		Server.Action.IParamDescriptor id=addIParamDescriptor("id",0);
		Server.Action.IParamDescriptor w=addIParamDescriptor("w",300);
		Server.Action.IParamDescriptor h=addIParamDescriptor("h",300);

		@Override
		public Server.Action initClone() {
			return new GetLeaveImage();
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				if (!isImageSizeInRange(w.getCurrentValue(),h.getCurrentValue())) {
					conn.respondError( 404, "Error: image size out of range");
					return;
				}
				Entity e=clus.getHC().getTree().getLeaf(id.getCurrentValue());
				String smi=cff.getRetrieveLeaveIntermediate().getPropertyObject(e);
				Molecule m;
				if (smi.isEmpty()) {
					m=new Molecule();
				} else {
					m=MolImporter.importMol(smi);
				}
				// The export format string carries height and width, so w and h must have passed
				// the range check above.
				conn.respondByteArray("image/png", MolExporter.toBinFormat(m, "png:h"+h.getCurrentValue()+",w"+w.getCurrentValue()));
			}catch(Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * Plain-text download of a single leaf: its SMILES text, a tab and "LEAFID_" with the ID, for
	 * example "...\tLEAFID_7".
	 */
	public class GetLeaveSmiles extends Server.Action {
		Server.Action.IParamDescriptor id=addIParamDescriptor("id",0);

		@Override
		public Server.Action initClone() {
			return new GetLeaveSmiles();
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				Entity e=clus.getHC().getTree().getLeaf(id.getCurrentValue());
				conn.respondGeneric("text/plain", cff.getRetrieveLeaveIntermediate().getPropertyObject(e)+
				"\tLEAFID_"+ id.getCurrentValue());
			}catch(Exception e) {
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * Plain-text download of a cluster representative's SMILES text, tagged with "CLUSTERID_" and
	 * the group ID. A lookup failure becomes a 404.
	 */
	public class GetClusterReprSmiles extends Server.Action {
		Server.Action.IParamDescriptor id=addIParamDescriptor("id",0);

		@Override
		public Server.Action initClone() {
			return new GetClusterReprSmiles();
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				HC.RetrievePropertyObject<String> rs=clus.getClusterRepresentantIntermediate();
				String smi=rs.getPropertyObject(clus.getHC().getTree().getGroup(id.getCurrentValue()).properties());
				smi=smi+"\tCLUSTERID_"+id.getCurrentValue();
				conn.respondGeneric("text/plain", smi);
			}catch(Exception e) {
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * One line per cluster in the same filtered list as the cluster grid, each tagged with
	 * "CLUSTERID_<id>_CLUSTERSIZE_<size>" after a tab. type uses the mode codes 0-6.
	 */
	public class GetAllClusterRepresentants extends Server.Action {
		Server.Action.IParamDescriptor type=addIParamDescriptor("type",0);
		Server.Action.IParamDescriptor level=addIParamDescriptor("level",1);

		@Override
		public Server.Action initClone() {
			return new GetAllClusterRepresentants();
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				RAIterator<EntityGroup> cc=gc.getFilteredGroup(level.getCurrentValue(),type.getCurrentValue());
				HC.RetrievePropertyObject<String> rs=clus.getClusterRepresentantIntermediate();
				StringBuffer ret=new StringBuffer();
				for (int i=0;i<cc.size();i++) {
					EntityGroup gi=cc.get(i);
					EntityProperties gip=gi.properties();
					String smi=rs.getPropertyObject(gip);
					smi=smi+"\tCLUSTERID_"+gip.indexOfEntity()+"_CLUSTERSIZE_"+gi.size();
					ret.append(smi);
					ret.append('\n');
				}
				conn.respondGeneric("text/plain", ret);
			}catch(Exception e) {
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * One line per member of the group, tagged with both the cluster ID and the leaf index.
	 */
	public class GetClusterMembersSmiles extends Server.Action {
		Server.Action.IParamDescriptor id=addIParamDescriptor("id",0);

		@Override
		public Server.Action initClone() {
			return new GetClusterMembersSmiles();
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				EntityGroup g=clus.getHC().getTree().getGroup(id.getCurrentValue());
				StringBuffer resp=new StringBuffer();
				for (int i=0;i<g.size();i++) {
					Entity e=g.get(i);
					resp.append(cff.getRetrieveLeaveIntermediate().getPropertyObject(e)+
					"\tCLUSTERID_"+id.getCurrentValue()+"_LEAFID_"+e.getIndex());
					resp.append("\n");
				}
				conn.respondGeneric("text/plain", resp);
			}catch(Exception e) {
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * Draws a framed horizontal bar as a PNG and uses no state of CS, which is why it can be
	 * static. b1 and b2 are fractions that default to -1, meaning no bar; ct above 1 splits the
	 * frame into an upper b1 bar and a lower b2 bar.
	 */
	public static class GenerateBarImage extends Server.Action {
		Server.Action.IParamDescriptor w=addIParamDescriptor("w",100);
		Server.Action.IParamDescriptor h=addIParamDescriptor("h",15);
		Server.Action.DParamDescriptor b1=addDParamDescriptor("b1",-1.0);
		Server.Action.DParamDescriptor b2=addDParamDescriptor("b2",-1.0);
		Server.Action.IParamDescriptor ct=addIParamDescriptor("ct",1);

		@Override
		public Server.Action initClone() {
			return new GenerateBarImage();
		}

		/**
		 * Takes inclusive corners. Example: (1,1)-(50,8) fills a 50x8 block, because the width is
		 * x2-x1+1.
		 */
		public void fillRect(Graphics2D g2d,int x1,int y1,int x2, int y2) {
			g2d.fillRect(x1, y1, x2-x1+1,y2-y1+1);
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				int width=w.getCurrentValue();
				int height=h.getCurrentValue();
				if (!isImageSizeInRange(width,height)) {
					conn.respondError( 404, "Error: image size out of range");
					return;
				}
				BufferedImage img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d=img.createGraphics();
				g2d.setColor(Color.WHITE);
				g2d.fillRect(0, 0, width,height);
				g2d.setColor(Color.BLACK);
				// The 1-pixel border leaves an inner area from x=1..width-2 and y=1..height-2 for
				// the bars.
				g2d.drawRect(0,0,width-1,height-1);
				//result bar
				if ((b1.getCurrentValue()>0.0)&&(b1.getCurrentValue()<=1.0)) {
					g2d.setColor(Color.BLUE);
					int x1=1;
					int y1=1;
					// Example: width 100 with b1=0.5 gives x2=round(98*0.5)=49, so 49 of the 98
					// inner columns are filled; b1=1 fills all 98.
					int x2=(int)Math.round((width-2)*b1.getCurrentValue());
					int y2=height-2;
					// With ct>1 the blue bar uses only the top half, from y=1 to height/2-1.
					if (ct.getCurrentValue()>1) {
						y2=height/2-1;
					}
					fillRect(g2d, x1, y1, x2, y2);

					if (ct.getCurrentValue()>1) {
						y1=y2+1;
						y2=height-2;
						// The second bar grows leftward from the right edge. Example: width 150
						// with b2=0.25 gives x1=round(148*0.75)=111, filling x=111..148. The
						// statistics page draws cumulative group percentage this way under
						// cumulative coverage.
						x1=(int)Math.round((width-2)*(1.0-b2.getCurrentValue()));
						x2=width-2;

						g2d.setColor(Color.GRAY);
						fillRect(g2d, x1, y1, x2, y2);
					}

				}
				// Releases the graphics context before the image is encoded.
				g2d.dispose();
				ByteArrayOutputStream ba=new ByteArrayOutputStream();
				ImageIO.write(img, "png", ba);
				conn.respondByteArray("image/png", ba.toByteArray());
			}catch(Exception e) {
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * Cluster representative PNG. Unlike the other actions it keeps id, w and h as plain fields,
	 * fills them in setParam and restores the same defaults in reset.
	 */
	public class GetClusterReprImage extends Server.Action {
		int w=300;
		int h=300;
		int id=5;

		@Override
		public void reset() {
			super.reset();
			w=300;
			h=300;
			id=5;
		}

		@Override
		public Server.Action initClone() {
			return new GetClusterReprImage();
		}

		@Override
		public boolean setParam(String name, String value) {
			// The base class sees the parameter first; a value that is not a number is logged,
			// false is returned and the field keeps its previous value.
			super.setParam(name, value);
			if (log.isTraceEnabled()) {
				log.trace("Param name: "+name+" Value: "+value);
			}
			try {
				if (name.equals("id")) {
					id=Integer.parseInt(value);
					return true;
				}else if ((name.equals("w"))) {
					w=Integer.parseInt(value);
					return true;
				}else if ((name.equals("h"))) {
					h=Integer.parseInt(value);
					return true;
				}else {
					return false;
				}
			}catch(Exception e) {
				log.error("name: "+name+" value: "+value+" "+e.getMessage(),e);
				return false;
			}
		}

		@Override
		public void execute(ServerConnection conn) {
			try {
				if (!isImageSizeInRange(w,h)) {
					conn.respondError( 404, "Error: image size out of range");
					return;
				}
				HC.RetrievePropertyObject<String> rs=clus.getClusterRepresentantIntermediate();
				// The group ID selects the representative SMILES text; an empty string renders a
				// blank Molecule.
				String smi=rs.getPropertyObject(clus.getHC().getTree().getGroup(id).properties());
				Molecule m;
				if (smi.isEmpty()) {
					m=new Molecule();
				} else {
					m=MolImporter.importMol(smi);
				}
				byte[] img=null;
				// Export failure is caught separately so it can be logged with the SMILES text. A
				// null or empty result then gives a plain "Error." 404.
				try {
					img=MolExporter.toBinFormat(m, "png:h"+h+",w"+w);
				}catch(Exception e) {
					if (log.isErrorEnabled()) {
						log.error("Exception in "+getLink()+" smi="+smi,e);
					}
				}
				if ((img!=null)&&(img.length!=0)) {
					conn.respondByteArray("image/png", img);
				}else {
					if (log.isErrorEnabled()) {
						log.error("Error in "+getLink()+" smi="+smi);
					}
					conn.respondError( 404, "Error.");
				}
			}catch(Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e);
				}
				conn.respondError( 404, "Error: "+e.getMessage());
			}
		}
	}

	/**
	 * Table of real cluster sizes from largest to smallest, per level: frequency, coverage of one
	 * cluster of that size, coverage of all clusters of that size, and the running totals of
	 * coverage, cluster count and percentage of real clusters. Each numeric row is followed by a
	 * row of bars.
	 */
	public class ShowStatistics extends Server.Action {
		@Override
		public Server.Action initClone() {
			return new ShowStatistics();
		}

		@Override
		public void execute(ServerConnection conn) {
			OAWrStat stat=getStat();
			HTMLCreator c=conn.respondHTMLCreator("Statistics");
			appendHeader(c,this);
			c.h1("Clustering size / coverage statistics");
			appendStat(c);
			HTMLCreator.TablePrinter t=c.table(HTMLCreator.HAlign.center);
			HTMLCreator.TableRow r=t.row();
			r.hcell(1,3,HTMLCreator.HAlign.center,"Size");
			// The preferred level, which levels count from 1, is marked with stars.
			for (int i=0;i<stat.levelCount;i++) {
				String ll="LEVEL "+(i+1);
				if (stat.preferredLevel==(i+1)) {
					ll="* "+ll+" *";
				}
				// Each level occupies six columns: a frequency column spanning two rows, three
				// coverage columns and two cumulative ones.
				r.hcell(6,1,HTMLCreator.HAlign.center,ll);
			}
			r=t.row();
			for (int i=0;i<stat.levelCount;i++) {
				r.hcell(1,2,HTMLCreator.HAlign.center,"Frequency");
				r.hcell(3,1,HTMLCreator.HAlign.center,"Coverage");
				r.hcell(2,1,HTMLCreator.HAlign.center,"Cumulative");
			}
			r.close();
			r=t.row();
			for (int i=0;i<stat.levelCount;i++) {
				r.hcell(1,1,HTMLCreator.HAlign.center,"Single");
				r.hcell(1,1,HTMLCreator.HAlign.center,"This size");
				r.hcell(1,1,HTMLCreator.HAlign.center,"All");
				r.hcell(1,1,HTMLCreator.HAlign.center,"Count");
				r.hcell(1,1,HTMLCreator.HAlign.center,"Percentage");
			}
			r.close();
			// Running totals per level: prevsifi sums size*frequency (members covered) and prevfi
			// sums cluster counts, both from the largest size down.
			int[] prevsifi=new int[stat.levelCount];
			int[] prevfi=new int[stat.levelCount];
			int sizes[]=stat.getAllSizes();
			// Walks the size array from its end and stops at size 1, so the array is taken as
			// ascending and singleton sizes are never listed.
			for (int i=sizes.length-1;i>=0;i--) {
				int si=sizes[i];
				if (si==1) {
					break;
				}
				r=t.row();
				r.hcell(1,2,HTMLCreator.HAlign.right,""+si);
				for (int j=0;j<stat.levelCount;j++) {
					IntStat is=stat.stat[j];
					int fi=is.getFreq(sizes[i]);
					// A size missing at this level gets one blank cell spanning 6 columns and both
					// rows, so the bar loop below skips it.
					if (fi==0) {
						r.cell(6, 2, HTMLCreator.HAlign.center, "");
					}else {
						// Totals are updated before use, so the cumulative values include this
						// size. Example with stct=1000 and rc=30: size 50 with frequency 2 shows
						// 5%, 10%, 10%, count 2, 6.6667%; the next size 20 with frequency 5 shows
						// 2%, 10%, 20%, count 7, 23.3333%.
						prevsifi[j]+=si*fi;
						prevfi[j]+=fi;
						r.cell(1,2,HTMLCreator.HAlign.right,""+fi);
						double singlecov=((double)si)/stat.stct;
						double tsizcov=((double)(si*fi))/stat.stct;
						double cumscov=((double)prevsifi[j])/stat.stct;
						// Real clusters, stat.rc for this level, are the denominator, so the final
						// percentage reaches 100% once all real clusters are counted.
						double cumgroupct=((double)prevfi[j])/stat.rc[j];
						//Single
						r.cell(1,1,HTMLCreator.HAlign.right,TextUtils.formatNumber(100.0*singlecov,4) +"&nbsp;%");
						//this
						r.cell(1,1,HTMLCreator.HAlign.right,TextUtils.formatNumber(100.0*tsizcov,4) +"&nbsp;%");
						//All
						r.cell(1,1,HTMLCreator.HAlign.right,TextUtils.formatNumber(100.0*cumscov,4) +"&nbsp;%");
						//Count
						r.cell(1,1,HTMLCreator.HAlign.right,""+prevfi[j]);
						//Percentage
						r.cell(1,1,HTMLCreator.HAlign.right,TextUtils.formatNumber(100.0*cumgroupct,4) +"&nbsp;%");
					}
				}
				r.close();
				r=t.row();
				// The bar row recomputes the same fractions; prevsifi and prevfi already include
				// this size. Its cells span 1+1+3 columns beside the two-row frequency cell.
				for (int j=0;j<stat.levelCount;j++) {
					IntStat is=stat.stat[j];
					int fi=is.getFreq(sizes[i]);
					if (fi!=0) {
						double singlecov=((double)si)/stat.stct;
						double tsizcov=((double)(si*fi))/stat.stct;
						double cumscov=((double)prevsifi[j])/stat.stct;
						double cumgroupct=((double)prevfi[j])/stat.rc[j];
						//Single

						r.cell(1,1,HTMLCreator.HAlign.center,
								"<img src=\""+
								tl("/generate/barimage?w=100&h=10&b1="+singlecov)
								+"\" />");
						//this
						r.cell(1,1,HTMLCreator.HAlign.center,
								"<img src=\""+
								tl("/generate/barimage?w=100&h=10&b1="+tsizcov)
								+"\" />");
						//All & freq
						r.cell(3,1,HTMLCreator.HAlign.center,
								"<img src=\""+
								tl("/generate/barimage?w=150&h=10&b1="+cumscov+"&b2="+cumgroupct+"&ct=2")
								+"\" />");
					}
				}
				r.close();
			}//for
			t.close();
		}
	}

	/**
	 * Writes the summary tables shared by the overview and statistics pages. The view and download
	 * links use mode 0 for all clusters, 6 for singletons and 3 for real clusters, which matches
	 * ShowClusterImages and GetAllClusterRepresentants.
	 */
	public void appendStat(HTMLCreator c) {
		OAWrStat stat=getStat();
		c.h2("Statistics");
		HTMLCreator.TablePrinter t=c.table();
		HTMLCreator.TableRow r;
		r=t.row();
		r.hcell(HTMLCreator.HAlign.center,"Structure count");
		r.cell(HTMLCreator.HAlign.right,""+stat.stct);
		r=t.row();
		r.hcell(HTMLCreator.HAlign.center,"Clustering level count");
		r.cell(HTMLCreator.HAlign.right,""+stat.levelCount);
		t.close();
		t=c.table();
		r=t.row();
		r.cell("");
		// Each level spans three columns: the count, a view link and a download link.
		for (int i=0;i<stat.levelCount;i++) {
			String ll="Level "+(i+1);
			if (i+1==stat.preferredLevel) {
				ll="* "+ll+" *";
			}
			r.hcell(3,1,HTMLCreator.HAlign.center,ll);
		}

		//link to data
		r=t.row();
		r.hcell(HTMLCreator.HAlign.center,"Total cluster count (including singletons)");
		for (int i=0;i<stat.levelCount;i++) {
			r.cell(HTMLCreator.HAlign.right,""+stat.cc[i]);
			r.cell(HTMLCreator.HAlign.center,
				   "<a href=\""+ tpl("/show/clusters?mode=0&level="+(i+1))+"\">"+
					getIconImage("eye16.png","View clusters")+"</a>");
			r.cell(HTMLCreator.HAlign.center,
					"<a href=\""+tl("/get/allclusters/smiles?type=0&level="+(i+1))+"\">"+
					getIconImage("save16.png","Download cluster representants")+"</a>");
		}

		r=t.row();
		r.hcell(HTMLCreator.HAlign.center,"Singleton cluster (structure) count");
		for (int i=0;i<stat.levelCount;i++) {
			r.cell(HTMLCreator.HAlign.right,""+stat.sc[i]);
			r.cell(HTMLCreator.HAlign.center,
				   "<a href=\""+ tpl("/show/clusters?mode=6&level="+(i+1))+"\">"+
					getIconImage("eye16.png","View clusters")+"</a>");
			r.cell(HTMLCreator.HAlign.center,
					"<a href=\""+tl("/get/allclusters/smiles?type=6&level="+(i+1))+"\">"+
					getIconImage("save16.png","Download cluster representants")+"</a>");
		}


		r=t.row();
		r.hcell(HTMLCreator.HAlign.center,"Real cluster count");
		for (int i=0;i<stat.levelCount;i++) {
			r.cell(HTMLCreator.HAlign.right,""+stat.rc[i]);
			r.cell(HTMLCreator.HAlign.center,
				   "<a href=\""+ tpl("/show/clusters?mode=3&level="+(i+1))+"\">"+
					getIconImage("eye16.png","View clusters")+"</a>");
			r.cell(HTMLCreator.HAlign.center,
					"<a href=\""+tl("/get/allclusters/smiles?type=3&level="+(i+1))+"\">"+
					getIconImage("save16.png","Download cluster representants")+"</a>");
		}


		r=t.row();
		r.hcell(1,2,HTMLCreator.HAlign.center,"Clustering coverage");
		for (int i=0;i<stat.levelCount;i++) {
			r.cell(2,1,HTMLCreator.HAlign.right,TextUtils.formatNumber(stat.ccov[i],4)+"");
			r.cell(HTMLCreator.HAlign.center,"%");
		}
		r=t.row();
		for (int i=0;i<stat.levelCount;i++) {
			// stat.ccov holds percentages, so it is divided by 100 to give the bar its 0..1
			// fraction.
			r.cell(3,1,HTMLCreator.HAlign.center,"<img src=\""+tl("/generate/barimage?w=100&h=14&b1="+(stat.ccov[i]/100.0))+"\" />");
		}
		r.close();
		t.close();
	}

	/**
	 * Landing page: clustering method names, the descriptor summary (N/A without a descriptor),
	 * imported versus stored leaf counts, group and leaf counts per level, then the shared
	 * statistics tables.
	 */
	public class Overview extends Server.Action {
		@Override
		public Server.Action initClone() {
			return new Overview();
		}

		@Override
		public void execute(ServerConnection conn) {
			HTMLCreator c=conn.respondHTMLCreator("Overview");
			appendHeader(c,this);
			c.h1("Clustering process overview");
			c.p("This page shows a general overview of the clustering session");
			HTMLCreator.TablePrinter t=c.table();
			HTMLCreator.TableRow r=t.row();
			r.hcell(1,3,HTMLCreator.HAlign.left,"Clustering method");
			r.cell(clus.getShortName());
			r=t.row();
			r.cell(clus.getLongName());
			r=t.row();
			r.cell(clus.getClusteringSummary());

			r=t.row();
			r.hcell(HTMLCreator.HAlign.left ,"Molecular descriptor used");
			ComparableDescriptor desc=clus.getDesc();
			r.cell(desc==null?"N/A":desc.getFactory().getSummaryString());

			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Total imported count");
			r.cell(""+clus.getHC().getImportedCount());

			r=t.row();
			r.hcell(HTMLCreator.HAlign.left,"Stored leaves");
			r.cell(""+clus.getHC().getLeavesCount());

			t.close();

			c.h2("Tree size");
			t=c.table();
			r=t.row();
			r.hcell(HTMLCreator.HAlign.center,"Level");
			r.hcell(HTMLCreator.HAlign.center,"Group count");
			r.hcell(HTMLCreator.HAlign.center,"Referenced leaves");

			// Starts at level 1, so level 0 is left out of the tree size table, as it is in the
			// cluster view's level links.
			for (int i=1;i<clus.getHC().getLevelCount();i++) {
				TreeNodeEntityGroup g=clus.getHC().getLevelGroup(i);
				r=t.row();
				r.hcell(HTMLCreator.HAlign.center,""+i);
				r.cell(HTMLCreator.HAlign.center,""+g.getSubtreeCount());
				r.cell(HTMLCreator.HAlign.center,""+g.size());
			}
			t.close();

			appendStat(c);

		}
	}

}
