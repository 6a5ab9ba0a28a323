// Stand-in for the outside library's path visitor; not the real class. It collects the paths of
// the nodes it visits under "paths".
package com.adobe.fmdita.visitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class PathVisitor {
    private final List<String> paths = new ArrayList<>();

    public void visit(Node node) throws RepositoryException {
        paths.add(node.getPath());
    }

    public Map<String, Object> getObj() {
        Map<String, Object> obj = new HashMap<>();
        obj.put("paths", paths);
        return obj;
    }
}
