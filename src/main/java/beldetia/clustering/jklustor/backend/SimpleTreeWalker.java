/*
 * Walks an EntityGroup tree recursively and calls the walker's hooks in a fixed order for each
 * group: an optional visit, descent, the group's contents, ascend, an optional visit, then
 * nextGroup. The recursion goes as deep as the hierarchy.
 */
package beldetia.clustering.jklustor.backend;

/**
 * Depth-first walk over a group hierarchy that reports what it finds to a HierarchyWalker.
 * <ul>
 * <li>a group: visitNode(group, the hierarchic group holding it, null, the group if it is
 * hierarchic or else null, depth); the start group is visited at depth 0 with no holder.
 * <li>an entity: visitNode(the group holding it, the nearest hierarchic group, entity, null,
 * depth). Entities are the singletons of hierarchic groups and the members of other groups that
 * support get; a group that keeps no members (a phantom) shows none.
 * </ul>
 * Preorder visits a group before its contents, postorder after them. The contents of a group
 * are enclosed in descent() and ascend(), and nextGroup() follows each group once it is done.
 * Contents come in the group's own order: singletons, then subtrees.
 */
public class SimpleTreeWalker {

    private SimpleTreeWalker() {
    }

    public static void walk(HierarchyWalker.WalkTypes type, EntityGroup root, HierarchyWalker walker) {
        walkGroup(type, root, null, walker, 0);
    }

    private static void walkGroup(HierarchyWalker.WalkTypes type, EntityGroup g, HierarchicEntityGroup holder,
            HierarchyWalker walker, int depth) {
        // Only hierarchic groups have singletons and subtrees, and h is also passed on as the
        // holder of each child.
        HierarchicEntityGroup h = g.isHierarchic() ? g.getHierarchic() : null;
        if (type == HierarchyWalker.WalkTypes.PREORDER) walker.visitNode(g, holder, null, h, depth);
        walker.descent();
        if (h != null) {
            for (int i = 0; i < h.getSingletonCount(); i++) {
                walker.visitNode(h, h, h.getSingleton(i), null, depth + 1);
            }
            for (int i = 0; i < h.getSubtreeCount(); i++) {
                walkGroup(type, h.getSubtree(i), h, walker, depth + 1);
            }
        } else if (g.isGetSupported()) {
            // A non-hierarchic group has no subtrees here, so the walk ends at its members. A
            // group that does not support get is entered and left with nothing between descent and
            // ascend.
            for (int i = 0; i < g.size(); i++) {
                walker.visitNode(g, holder, g.get(i), null, depth + 1);
            }
        }
        walker.ascend();
        if (type == HierarchyWalker.WalkTypes.POSTORDER) walker.visitNode(g, holder, null, h, depth);
        walker.nextGroup();
    }
}
