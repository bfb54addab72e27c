package beldetia.clustering.jklustor.backend;

import java.util.Iterator;
import java.util.Vector;

/**
 * Property registry of a store that iterates over all registered descriptors. Lookup by name
 * returns null when absent. getOrAddProperty is the form PropertyProjection uses to make sure a
 * matching target exists. Bit counts matter only for bit array properties, and -1 marks any other
 * type.
 */
public interface StoreProperties extends Iterable<EPropDesc>
{
	/**
	 * Adds properties to the store
	 * @param propertyType
	 * @param names
	 * @param bitsetSizes bit array description. Use -1 if property is not a bitArray
	 * @return The added properties
	 */
	public EPropDesc [] addProperties(final PropertyTypes propertyType,final String [] names,final int []bitsetSizes);
	
	/**
	 * Alias for adding a single property 
	 * @param propertyType
	 * @param name
	 * @param bitsetSize
	 * @return The added property
	 */
	public EPropDesc	addProperty(final PropertyTypes propertyType,final String name,final int bitsetSize);

	/**
	 * @param name
	 * @return The requested property, if it was previously registered. null otherwise 
	 */
	public EPropDesc getProperty(final String name);
	
	/**
	 * Retrieve the number of properties of type propertyType handled by the store
	 * @param propertyType
	 * @return The number of properties of the given type
	 */
	public int getPropertyCount(PropertyTypes propertyType);

	/**
	 * Retrieve the requested property desc
	 * @param propertyType
	 * @param propertyIndex
	 * @return Property desc for propertyIndex. Null if not exists
	 */
	public EPropDesc	getProperty(final PropertyTypes propertyType,final int propertyIndex);
	
	/**
	 * Get the property desc of specific type and name. Add the property if not exists
	 * 
	 * @param type
	 * @param name
	 * @param bitsetSize Size of the bit array
	 */
	public EPropDesc getOrAddProperty(final PropertyTypes type, final String name, final int bitsetSize);
	
	
	/**
	 * @return The registered property descriptors
	 */
	public Vector<EPropDesc> getProperties();
	
	/**
	 * Retrieve the properties of a given type
	 * @param type
	 * @return The properties of the given type
	 */
	public Vector<EPropDesc> getProperties(PropertyTypes type);
	
		
	/**
	 * Retrieve the properties of a given type
	 * @param type
	 * @return An iterator over the properties of the given type
	 */
	public Iterator<EPropDesc> iterator(PropertyTypes type);

}
