// Stand-in for the outside library's baseline; not the real class. A baseline node holds the
// child nodes directRefs and indirectRefs, and each of their children one ref with the String
// properties coPath (the file's path) and selectedVersion (its version name).
package com.adobe.fmdita.baselines;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class Baseline {
    public List<BaselineRef> directRefs;
    public List<BaselineRef> indirectRefs;

    public static Baseline getFromNode(Node node, Session session) throws RepositoryException {
        Baseline baseline = new Baseline();
        baseline.directRefs = getRefs(node, "directRefs");
        baseline.indirectRefs = getRefs(node, "indirectRefs");
        return baseline;
    }

    private static List<BaselineRef> getRefs(Node node, String name) throws RepositoryException {
        List<BaselineRef> refs = new ArrayList<>();
        if (node.hasNode(name)) {
            for (NodeIterator it = node.getNode(name).getNodes(); it.hasNext(); ) {
                Node ref = it.nextNode();
                refs.add(new BaselineRef(ref.getProperty("coPath").getString(), ref.getProperty("selectedVersion").getString()));
            }
        }
        return refs;
    }
}
