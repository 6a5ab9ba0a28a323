// Stand-in for the outside library's traverser type; not the real interface.
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.PathVisitor;

import javax.jcr.RepositoryException;

public interface Traverser {
    void traverse(PathVisitor visitor) throws RepositoryException;
}
