package beldetia.clustering.jklustor.backend;

/**
 * Besides visits, a walk reports descent, nextGroup and ascend, so an implementation can track its
 * own depth.
 */
public interface HierarchyWalker {
        /**
         * Callback used to access the nodes and groups visited during a walk.
         */
        void visitNode(EntityGroup highnode,HierarchicEntityGroup holder,Entity node,HierarchicEntityGroup lownode,int depth);

        /**
         * Called always when more depth of hierarchy information is accessible
         */
        void descent();
        /**
         * Called when one node is popped after traversing
         */
        void nextGroup();
        /**
         * Called when the callback algorithm goes up in hierarchy.
         */
        void ascend();

        public enum WalkTypes {PREORDER,POSTORDER};
    }
