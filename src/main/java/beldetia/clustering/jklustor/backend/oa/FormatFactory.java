package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.backend.HC;
import beldetia.clustering.jklustor.boundary.CDescriptor;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.util.RandomAccess;

import java.io.IOException;

/**
 * Construct format formatters and their printstream creators
 */
public interface FormatFactory<R,I> {

    /**
     * Constructor that converts string into Format.
     *
     * @param	s	format string
     * @return	Constructed format, null if unknown format string
     */
    public Format construct(String s);

    /**
     * Constructor that converts string into CreatePS.
     *
     * @param	s	destination string, e.g. "out-*.sdf"
     * @return	Constructed CreatePS object
     */
    public CreatePS getPS(String s);

    /**
     * Make output action
     *
     * @param	c	Implementing class
     * @param	s	String describing output action
     * @return	Constructed output action
     */
    public OutputAction createOutputAction(Class c, String s) throws OAException;

    /**
     * Available output action classes
     *
     * @return	output action classes
     */
    public Class[] getActions();

    /**
     * Get action class by name
     *
     * @param	prefix	Prefix of action name
     * @return	Class of the action indicated by prefix
     */
    public Class getAction(String prefix) throws OAException;

    /**
     * Make output action with default parameters
     *
     * @param	c	Implementing class
     * @return	Constructed output action
     */
    public OutputAction createOutputAction(Class c) throws OAException;

    /**
     * Set associated Format to require leaves' information
     */
    public void setLeavesRequired();

    /**
     * Get requirement of leave information
     *
     * @return	true if any formatter in this class requires
     */
    public boolean isLeavesStored();

    /**
     * Set associated Format to require molecule descriptors
     */
    public void setStoreDescriptors();

    /**
     * Get requirement of descriptor information
     *
     * @return	true if any formatter in this class requires
     */
    public boolean isDescriptorsStored();

    /**
     * Get Callback that yields leaves' descriptors
     *
     * @return	Callback that gets leave's descriptor
     */
    public HC.RetrieveDescriptor getRetrieveLeaveDescriptor();

    /**
     * Set associated Format to require raw molecules
     */
    public void setStoreRawInput();

    /**
     * Get requirement of raw input
     *
     * @return	true if any formatter in this class requires
     */
    public boolean isRawStored();

    /**
     * Get Callback that yields leaves' raw input
     *
     * @return	Callback that gets leave's raw object
     */
    public HC.RetrievePropertyObject<R> getRetrieveLeaveRaw();
    
    /**
     * Set associated Format to require intermediate objects
     */
    public void setStoreIntermediate();

    /**
     * Get Callback that yields leaves' intermediate object
     *
     * @return	Callback that gets leave's intermediate object
     */
    public HC.RetrievePropertyObject<I> getRetrieveLeaveIntermediate();
    
    /**
     * Get requirement of intermediate molecule
     *
     * @return	true if any formatter in this class requires
     */
    public boolean isIntermediateStored();

    /**
     * Get common descriptor if applicable
     *
     * @return	Molecule descriptor applicable to all elements of associated HC
     */
    public ComparableDescriptor getDescriptor();

    /**
     * Construct HC.
     *
     * @param	levelCount	Number of HC levels
     * @return	Constructed HC
     */
    public HC constructHC(int levelCount);

    /**
     * Get source of Molecules
     *
     * @return	IteratorWithException that iterates on molecules
     */
    public IteratorWithException<R, IOException> iterateInputs();
    
    /**
     * Get sources of Molecules from several inputs
     *
     * @return	IteratorWithException that iterates on the inputs' iterators
     */
    public IteratorWithException<IteratorWithException<R, IOException>, IOException> iterateMultipleInputs();

    /**
     * Set batch size for batch Clustor and HC calculation
     *
     * @param	n	Number of molecules in one batch
     */
    public void setBatchSize(int n);

    /**
     * Getter for batch size for batch Clustor and HC calculation
     *
     * @return	Number of molecules in one batch
     */
    public int getBatchSize();

    /**
     * Add callback for raw molecule data
     *
     * @param	rm	Callback for raw molecule data
     */
    public void addRawDecorator(HC.Callback<R> rm);

    /**
     * Fields from descriptors
     * @return fields from descriptors
     */
    public RandomAccess<CDescriptor> getLeaveDescriptors();
}
