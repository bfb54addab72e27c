/*
 * Exercises the containers under the cluster tree. It grows a stretching entity store to many
 * thousands of entities and adds properties afterwards. It checks that the SimpleIntegerSet
 * iterator carries on after remove. It also checks the errors that MRTree and its groups raise on
 * wrong calls. Each test builds its own objects, so no state passes between them.
 */
package beldetia.clustering.jklustor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.clustering.jklustor.util.IntegerIterator;
import beldetia.clustering.jklustor.util.SimpleIntegerSet;

import org.junit.Test;

/**
 * The chunked store behind leaves and groups.
 */
public class EntityStoreTest {

    @Test
    public void storeGrownPastOneChunkKeepsItsProperties() {
        StretchingEntityStore s = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 0);
        EPropDesc name = s.properties().addProperty(PropertyTypes.STRINGPROP, "name", -1);
        // n = 2^14 + 5 = 16389 entities; the last one, index 16388, is the one read back after all
        // later growth.
        int n = (1 << 14) + 5;
        for (int i = 0; i < n; i++) {
            s.add().properties().getProperty(name).setStringValue("m" + i);
        }
        // properties registered after the store stretched, of a type it had none of
        EPropDesc parent = s.properties().getOrAddProperty(PropertyTypes.INTPROP, "parent", 0);
        EPropDesc mol = s.properties().getOrAddProperty(PropertyTypes.OBJECTPROP, "mol", 0);
        s.getEntity(n - 1).properties().getProperty(parent).setIntValue(7);
        // The object property is set here through its name and read below through its descriptor,
        // so both lookups must reach the same slot.
        s.getEntity(n - 1).properties().getProperty("mol").setValue("x");

        assertEquals(n, s.size());
        assertEquals("m3", s.getEntity(3).properties().getProperty("name").getStringValue());
        // flatProperties reads the same string through its numeric property index, a second path
        // to the value set in the loop.
        assertEquals("m" + (n - 1), s.getEntity(n - 1).flatProperties().getStringProperty(name.getPropertyIndex()));
        assertEquals(7, s.getEntity(n - 1).properties().getProperty(parent).getIntValue());
        assertEquals("x", s.getEntity(n - 1).properties().getProperty(mol).getValue());
        assertEquals(0, s.getEntity(1).properties().getProperty(parent).getIntValue());
        assertNull(s.getEntity(1).properties().getProperty(mol).getValue());
    }

    @Test
    public void memberSetIteratorGoesOnAfterRemove() {
        SimpleIntegerSet set = new SimpleIntegerSet();
        set.add(1);
        set.add(2);
        IntegerIterator it = set.iterator();
        // After the first element is removed through the iterator, iteration must go on with 2 and
        // then stop, neither skipping nor repeating an element.
        it.nextInteger();
        it.remove();
        assertEquals(2, it.nextInteger());
        assertFalse(it.hasNext());
    }

    @Test
    public void misuseIsRefused() {
        MRTree tree = new MRTree(false, false, true);
        tree.getLeavesProperties().getOrAddProperty(PropertyTypes.STRINGPROP, "smiles", 0);
        try {
            // one name, two types: a lookup by name could not tell them apart
            tree.getLeavesProperties().getOrAddProperty(PropertyTypes.OBJECTPROP, "smiles", 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty tree has no leaf 0, so the lookup is expected to throw
            // IndexOutOfBoundsException.
            tree.getLeaf(0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // A selection code of 4 is expected to be refused with IllegalArgumentException.
            tree.select(4, true, "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        EntityGroup phantom = tree.select(MRTree.SELECT_EMPTY_PHANTOM, true, "p");
        // The phantom group accepts a null member and counts it. It refuses remove with
        // UnsupportedOperationException, so it tracks a size only.
        phantom.add(null);
        assertEquals(1, phantom.size());
        try {
            phantom.remove(null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
