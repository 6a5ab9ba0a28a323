// Stand-in for the outside library's folder traverser; not the real class. It visits every node
// below the given folders, not the folders themselves, and skips jcr:content subtrees.
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.PathVisitor;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class FolderTraverser implements Traverser {
    private final List<String> folders;
    private final Session session;

    public FolderTraverser(List<String> folders, Session session) {
        this.folders = folders;
        this.session = session;
    }

    @Override
    public void traverse(PathVisitor visitor) throws RepositoryException {
        for (String folder : folders) {
            visitChildren(session.getNode(folder), visitor);
        }
    }

    private void visitChildren(Node node, PathVisitor visitor) throws RepositoryException {
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            if (!child.getName().equals("jcr:content")) {
                visitor.visit(child);
                visitChildren(child, visitor);
            }
        }
    }
}
