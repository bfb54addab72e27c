/*
 * Renders leaves and clusters of a clustering as SDF records or SMILES text lines, choosing by the
 * fixed format. setClustor must be called before getLeaf or getCluster, because it supplies the
 * cluster-representative retrievers and the short name used in SDF property keys. Leaf retrievers
 * are taken from the factory on each call. The SDF paths set name and properties on a clone of the
 * retrieved molecule, then export it.
 */
package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.Entity;
import beldetia.clustering.jklustor.backend.EntityGroup;
import beldetia.clustering.jklustor.backend.HC;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

public class ChemFormat implements beldetia.clustering.jklustor.backend.oa.Format<String> {

@Override
public String toString() {
    // Returns the keyword of the chosen format.
    switch(format) {
        case sdf: return "sdf";
        case smiles: return "smiles";
    }
    return null;
}

@Override
public String getHelpString() {
    throw new UnsupportedOperationException("Not supported yet.");
}

private HC.RetrievePropertyObject<String> clusterRepSmilesRetriever = null;
private HC.RetrievePropertyObject<Molecule> clusterRepMolRetriever = null;
private final Format format;
private final ChemFormatFactory factory;
private Clustor<?,?> clustor;

/**
 * Caches both representative retrievers and the clustor, whose short name later builds property
 * keys.
 */
public void setClustor(Clustor clustor) {
    this.clusterRepSmilesRetriever = clustor.getClusterRepresentantIntermediate();
    this.clusterRepMolRetriever = clustor.getClusterRepresentantRaw();
    this.clustor = clustor;
}

static enum Format {
    smiles, sdf;
}

ChemFormat(ChemFormatFactory factory, Format format) {
    this.format = format;
    this.factory = factory;
}

/**
 * id becomes the molecule name and the CLUSTERID value; g supplies the cluster size and
 * representative. Example in SMILES mode: id 7 in a group of 3 yields the leaf SMILES, a tab, then
 * "GID: 7 GSIZE: 3" and a newline.
 */
public String getLeaf(int id, EntityGroup g, Entity e) {
    HC.RetrievePropertyObject<String> leafSmilesRetriever = factory.getRetrieveLeaveIntermediate();
    HC.RetrievePropertyObject<Molecule> leafMolRetriever = factory.getRetrieveLeaveRaw();
    switch(format) {
        case sdf: {
            Molecule molecule = leafMolRetriever.getPropertyObject(e);
            molecule = molecule.clone();
            molecule.setName(""+id);
            // Property keys have the form BELDETIA.<clustor short name>.CLUSTERID. The SMILES
            // stored on a leaf is the cluster representative's SMILES, not the leaf's own.
            molecule.setProperty("BELDETIA."+clustor.getShortName()+".CLUSTERID",""+id);
            molecule.setProperty("BELDETIA."+clustor.getShortName()+".CLUSTERSIZE", ""+g.size());
            molecule.setProperty("BELDETIA."+clustor.getShortName()+".CLUSTERSMILES", clusterRepSmilesRetriever.getPropertyObject(g.properties()));
            return MolExporter.toFormat(molecule, "sdf");
        }
        case smiles: {
            String molSmiles = leafSmilesRetriever.getPropertyObject(e);
            return molSmiles+"\tGID: "+id+" GSIZE: "+g.size()+"\n";
        }
    }
    return null;
}

/**
 * Uses the group's own index as the cluster id.
 */
public String getCluster(EntityGroup g) {
    return getCluster(g.getIndex(), g);
}
public String getCluster(int id, EntityGroup g) {
    // Fetched before the switch because both formats use the representative SMILES. Example in
    // SMILES mode: id 2 and size 5 give that SMILES, a tab, then "ID: 2 SIZE: 5" and a newline.
    String clusterSmiles = clusterRepSmilesRetriever.getPropertyObject(g.properties());
    switch(format) {
        case sdf: {
            Molecule molecule = clusterRepMolRetriever.getPropertyObject(g.properties());
            molecule = molecule.clone();
            molecule.setName(""+id);
            molecule.setProperty("BELDETIA."+clustor.getShortName()+".CLUSTERID",""+id);
            molecule.setProperty("BELDETIA."+clustor.getShortName()+".CLUSTERSIZE", ""+g.size());
            molecule.setProperty("BELDETIA."+clustor.getShortName()+".CLUSTERSMILES", clusterSmiles);
            return MolExporter.toFormat(molecule, "sdf");
        }
        case smiles: {
            return clusterSmiles+"\tID: "+id+" SIZE: "+g.size()+"\n";
        }
    }
    return null;
}
}
